/*
 * Runs one worker thread that drives a soft-phone terminal over a text MEGACO link carried in TPKT
 * frames on TCP. Requests posted to a queue by other threads and callbacks are handled one per
 * loop pass, and then the thread reads at most one chunk of an incoming frame. Each complete frame
 * goes to HandleMgcoPls, which answers with a Reply, passes the hex down codes in Signals data to
 * Decode and its HandleDw handlers, and starts, stops or reconnects RTP on one of two audio
 * launchers. Those handlers drive the display, tones and login through the listener, and answer
 * with hex up codes in Notify messages through SendIptUpCode. A RASAgent thread, keep-alive timing
 * and a health-check timer decide registration, failback and when the link counts as dead; Init
 * must run before start().
 */
package com.selletor.uclient.mgcopls;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.selletor.uclient.MegacoManager;
import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.media.RtcpCommunicator;
import com.selletor.uclient.media.UCClientAudioLauncher;
import com.selletor.uclient.media.UCClientAudioLauncherListener;
import com.selletor.uclient.media.UCClientAudioManager;
import com.selletor.uclient.media.UCClientSoundManager;
import com.selletor.uclient.media.UCClientSoundManagerListener;
import com.selletor.uclient.util.CMyAdapter;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MemoryUtility;
import com.selletor.uclient.util.MyQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the RAS, sound manager and audio launcher listener interfaces, so their callbacks
 * arrive on those components' threads; most of them only forward to mgcoPlsAgtListener or put a
 * request on the queue, and the real work is left to run().
 */
public class MgcoPlsAgent extends Thread implements RASAgentListener,
		UCClientSoundManagerListener, UCClientAudioLauncherListener {
	/**
	 * Context, event request id and transaction id of the last request parsed by HandleMgcoPls;
	 * SendNotify copies all three into each outgoing Notify, so every up code refers to the most
	 * recent request from the server.
	 */
	private String mContextId;
	private String mRequestId;
	private String mStreamId;
	private int mTransactionId;

	private UCClientSoundManager m_SoundMan;
	/**
	 * Two launchers, indexed by PRI_VOICEAUDIO and SCD_VOICEAUDIO. HandleMgcoPls picks one by
	 * checking whether the command text contains RTP1.
	 */
	private UCClientAudioLauncher[] audio_app;
	/**
	 * Payload type read from the last m=audio line. HandleMgcoPls accepts only the three constants
	 * below and drops the whole request for any other value.
	 */
	private int m_nPayloadType;
	static private final int PCMU_8000_PT  = 0;
	static private final int PCMA_8000_PT = 8;
	static private final int G729A_8000_PT = 18; // Fixed Payload Type Number for G.729

	/**
	 * Set from Mode= in the last Media block. HandleMgcoPls starts voice only for SENDRECV and
	 * SENDONLY.
	 */
	private int mRtpMode;

	public MgcoPlsAttributes m_MgcoPlsAttrs;
	private Socket mSocket;	
	private InputStream inStream = null;
	private OutputStream outStream = null;
	/**
	 * Recvn sets this on the first negative read, so a dead link is reported as SOCKET_ERROR only
	 * once. Later failures return SOCKET_ERROR_PEND until a successful read clears the flag.
	 * START_REQ resets it for each new socket.
	 */
	private boolean socketErrorFlag = false;
	/**
	 * Null while no RAS thread exists. StartRasEx and StartSendURQ create it, and StopRasEx joins
	 * the thread and clears the field.
	 */
	private RASAgent m_pRas;

	private Context appContext;

	private MgcoPlsAgentListener mgcoPlsAgtListener;

	private HealthChkTimer m_healthChkTimer;
	/**
	 * Non-null only while a ring-back tone is waiting to be registered with the sound manager.
	 */
	private Timer mRBTDelayTimer = null;

	/**
	 * Cursor shared with ExtractStr. After a match it points just past the closing delimiter, and
	 * HandleMgcoPls slices from there. A failed match leaves it unchanged.
	 */
	private int extractStrPosition;
	private boolean isVoiceStarted = false;
	/**
	 * Non-null only while StopAudioDevice is waiting for a tone to finish before it resets the
	 * audio mode.
	 */
	private Timer mWaitStopToneTimer = null;
	
	/**
	 * Other threads post requests here; only run() takes them off, so each request is handled on
	 * the agent thread in the order it was posted.
	 */
	private MyQueue<Integer> mgcoPlsProcReqQue;
	/**
	 * True after a logout with reason 0 or 2. A receive error after that is only logged and does
	 * not start a health check.
	 */
	private boolean isWaitLogoutCompleted = false;

	/**
	 * Time in seconds of the last AA keep-alive request, with 0 meaning none yet. setKaTime holds
	 * the smoothed gap between such requests, and the health check doubles it to get the next
	 * interval.
	 */
	private long preKaTime;
	private double setKaTime;

	/**
	 * m_CountryToneType stays UNKNOWN until a D8-10 code arrives. Until then the country code from
	 * DA selects the tones.
	 */
	private int m_CountryCode = USA_COUNTRYCODE; // USA
	private int m_CountryToneType = UNKNOWN_COUNTRY_TONETYPE;

//	*******************************************************************
	private static final String UP_NULL = "FF";

	/**
	 * HandleMgcoPls sizes its scratch buffer tmpMsg from this value: 128 / 8 = 16 bytes.
	 */
	public static final int UP_IP_CODE_MAXSIZE 	= 128;
	/**
	 * Fixed hex up codes that SendIptUpCode places unchanged in the data string of a Notify. They
	 * are not built or checked here.
	 */
	public static final String UP_IP_TERMINALINFO = "FA0414050101FA050405010101";
	public static final String UP_IP_LOGIN_NOPASS = "FA051205000100";
	/**
	 * SendLoginPassword writes PASSWD1, then a two-digit length, then PASSWD2, and then the
	 * hex-encoded password.
	 */
	public static final String UP_IP_LOGIN_PASSWD1 = "FA";
	public static final String UP_IP_LOGIN_PASSWD2 = "12050101";
	
	public static final String UP_IP_LOGIN_CANCELPASS = "FA051205000100";
	public static final String UP_IP_DOWNLOAD_NG = "FA03A00100";
	public static final String UP_IP_BACKUP_NG = "FA03A10100";
	public static final String UP_HARD_INFORMATION = "346F";

	/**
	 * MGCOPLS_SEND_LICENSE_MODE_REQ sends TRIAL when MegacoManager.getLicenseMode() equals "trial"
	 * and FULL for any other value, null included.
	 */
	public static final String UP_IP_LICENSE_MODE_INFO_TRIAL = "FA03210600";
	public static final String UP_IP_LICENSE_MODE_INFO_FULL = "FA03210601";

	public static final String UP_SOFTIPT_DISPVERSION = "312E322E36";
	public static final String UP_SOFTIPT_DISPNAME	  = "434D4D566F4950";

/**
 * Key up codes. MakeMegacoCall maps each dialled character 0-9, * and # to one of the UP_DIAL
 * codes.
 */
public static final String UP_DIAL_1 = "18";
public static final String UP_DIAL_2 = "20";
public static final String UP_DIAL_3 = "28";
public static final String UP_DIAL_4 = "19";
public static final String UP_DIAL_5 = "21";
public static final String UP_DIAL_6 = "29";
public static final String UP_DIAL_7 = "1A";
public static final String UP_DIAL_8 = "22";
public static final String UP_DIAL_9 = "2A";
public static final String UP_DIAL_0 = "23";
public static final String UP_DIAL_POUND	= "2B";
public static final String UP_DIAL_ASTERISK = "1B";
public static final String UP_DIAL_ON		= "36";
public static final String UP_DIAL_OFF		= "37";
public static final String UP_HOLD			= "06";
public static final String UP_FK_1			= "05";
public static final String UP_FK_2			= "0D";
public static final String UP_FK_3			= "15";
public static final String UP_FK_4			= "1D";
public static final String UP_FK_5			= "25";
public static final String UP_FK_6			= "00";
public static final String UP_FK_7			= "01";
public static final String UP_FK_8			= "02";
public static final String UP_FK_9			= "03";
public static final String UP_FK_10			= "04";
public static final String UP_FK_11			= "08";
public static final String UP_FK_12			= "09";
public static final String UP_FK_13			= "0A";
public static final String UP_FK_14			= "0B";
public static final String UP_FK_15			= "0C";
public static final String UP_FK_16			= "10";
public static final String UP_FK_17			= "11";
public static final String UP_FK_18			= "12";
public static final String UP_FK_19			= "13";
public static final String UP_FK_20			= "14";
public static final String UP_LOWERVOLBTN_ON = "24";
public static final String UP_REDIAL		= "0E";
public static final String UP_LOWERVOLBTN_OFF = "26";
public static final String UP_SK2_PAGE		= "27";
public static final String UP_SPKR_ON		= "2C";
public static final String UP_MIC_ON		= "2D";
public static final String UP_SPKR_OFF		= "2E";
public static final String UP_SK3_SCRLON	= "2F";
public static final String UP_MIC_OFF		= "30";
public static final String UP_SCRL_LR_OFF	= "31";
public static final String UP_SK4_FUNCTION	= "33";
public static final String UP_UPPERVOLBTN_ON = "1C";
public static final String UP_UPPERVOLBTN_OFF = "32";
public static final String UP_SPEED_DIAL	= "4F";
public static final String UP_SK_5			= "70";
public static final String UP_SK_6			= "71";
public static final String UP_SK_7			= "72";
public static final String UP_SK_8			= "73";
public static final String UP_SK_9			= "74";
public static final String UP_SK_10			= "75";
public static final String UP_SK1_MODE		= "1F";
public static final String UP_OFFHOOK		= "0F";
public static final String UP_ONHOOK			= "07";
public static final String UP_CONF_ON		= "16";
public static final String UP_CONF_OFF		= "17";

public static final String UP_MSG			= "1E";

/**
 * HandleDwReqLocale sends this code in answer to a DF 02 request.
 */
public static final String UP_LOCALE		= "E5";	//ISOLocaleName
public static final String UP_LOCALE_JP		= "E5";

/**
 * Default country code. HandleDwCountryCode also falls back to it when the masked code is above
 * COUNTRYCODE_MAX.
 */
public static final int USA_COUNTRYCODE = 0;
public static final int UNKNOWN_COUNTRY_TONETYPE = -1;
/**
 * HandleDwIpToneType logs and ignores tone types above this value.
 */
public static final int COUNTRY_TONETYPE_MAX = 6;

public static final int COUNTRYCODE_MAX = 6;

/**
 * ASCII2String shows these display codes as > and <. Every other code outside the printable range
 * becomes a space.
 */
private static final byte LCD_ARROW_L			= 0x7F;
private static final byte LCD_ARROW_R			= 0x7E;
	
	// RTP Mode Value
	public static final int RTP_MODE_SENDRECV 	= 0;
	/**
	 * Values taken from Mode=. Only SENDRECV and SENDONLY let HandleMgcoPls start voice on the
	 * channel.
	 */
	public static final int RTP_MODE_SENDONLY 	= 1;
	public static final int RTP_MODE_RECVONLY 	= -1;
	public static final int RTP_MODE_INACTIVE 	= 2;

	/**
	 * Events carried by mgcoPlsProcReqQue. NO_REQ stands for an empty queue.
	 */
	public static final int MGCOPLS_NO_REQ 				   = 0;
	public static final int MGCOPLS_INIT_REQ 			   = 1;
	public static final int MGCOPLS_EXIT_REQ 			   = 2;
	public static final int MGCOPLS_START_REQ 			   = 3;
	public static final int MGCOPLS_HEALTHCHK_REQ	 	   = 4;
	public static final int MGCOPLS_RESTART_REQ  		   = 5;
	public static final int MGCOPLS_STOP_REQ		 	   = 6;
	public static final int MGCOPLS_LOGOUT_COMP_REQ		   = 7;
	public static final int MGCOPLS_DISCONNECT_BY_NORTP_REQ= 8;
	public static final int MGCOPLS_SEND_LICENSE_MODE_REQ  = 9;
//**********************************************

	public static final int REG_SRV_UNKNOWN	 = 0;
	/**
	 * Server the terminal registered through. SetRasRegModeToRegSrvKind and
	 * SetRegSrvKindToRasRegMode keep it in step with the registration mode of RASAgent.
	 */
	public static final int REG_SRV_PRIMARY	 = 1;
	public static final int REG_SRV_SECONDARY = 2;
	public static final int REG_SRV_LAN		 = 3;
	
	/**
	 * Each frame is a four-byte header followed by the text message. The header holds version 3, a
	 * zero byte, and a two-byte big-endian total length that includes the header. Bodies larger
	 * than MEGACO_MAX_DATA_SIZE are read and thrown away.
	 */
	public static final int TPKT_SIZE = 4;
	public static final int TPKT_VERSION = 3;
	public static final int MEGACO_MAX_DATA_SIZE = 1500;

	/**
	 * Number of challenge bytes that HandleDwIpPassword reads, at two hex characters each.
	 */
	public static final int CHALLENGE_STR_DATA_SIZE = 8;
	public static final int ENCODE_PASSWORD_DATA_SIZE = 52;
	/**
	 * Two characters, which is one hex byte: the step used to skip a code byte.
	 */
	public static final int LENOF_UNKNOWN_DOWNCODE = 2;

	/**
	 * Decode stops once fewer than this many characters remain.
	 */
	private static final int DEFAULT_DOWNCODE_LEN = 4;
	/**
	 * AD requests and unknown DF requests advance 2 + 2 = 4 characters.
	 */
	private static final int DOWN_REQUEST_STATUS_LENGTH	= 2;
	/**
	 * Reason byte values read by HandleDwIpLogout. Only LOGIN_PROMPT and WRONGPASS mark the agent
	 * as waiting for the logout to complete.
	 */
	public static final int LOGOUT_REASON_LOGIN_PROMPT = 0;
	public static final int LOGOUT_REASON_WRONGPASS	= 2;
	public static final int LOGOUT_REASON_LICENSE_FULL = 4;
	public static final int LOGOUT_REASON_DNBUSY		= 6;
	
	/**
	 * Milliseconds that run() sleeps before each receive attempt.
	 */
	public static final int MGCOPLS_PROC_MSECWIAT	 	= 10;
	public static final int MGCOPLS_PASSWD_MAXLEN		= 53;

	// Down Request Up
	private static final String DOWN_REQUEST_UP 		= "AA";
	/**
	 * Down code prefixes that Decode matches at the current position. A D8 code is followed by a
	 * length byte and then one of the DOWN_IP sub-codes below.
	 */
	private static final String DOWN_NOP1				= "AE";
	private static final String DOWN_NOP2				= "AF00";
	private static final String DOWN_REQUEST_LOCALE 	= "02";
	private static final String DOWN_REQUEST_HARD		= "00";
	private static final String DOWN_REQUEST_SPKR		= "01";
	private static final String DOWN_REQUEST_MIC		= "02";
	private static final String DOWN_REQUEST_STATUS1	= "AD";
	private static final String DOWN_REQUEST_STATUS2	= "DF";
	private static final String DOWN_REQUEST_STATUS		= "DF";
	private static final String DOWN_REQUEST_HOOK		= "00";
	private static final String DOWN_REQUEST_DIAL		= "01";
	// Down SELECT
	private static final String DOWN_SEL_CONTROL 	= "A00";
	private static final String DOWN_BOV1_CONTROL	= "A10";
	private static final String DOWN_BOV1_OFF		= "7";
	private static final String DOWN_BOV2_CONTROL	= "DC";
	private static final String DOWN_BOV2_RECALL	= "03";
	private static final String DOWN_CLEAR			= "AC";
	private static final String DOWN_COUNTRY_CODE	= "DA";
	private static final String DOWN_IP				= "D8";//iptUp
	private static final String DOWN_LCD_CONTROL	= "C0";
	private static final String DOWN_LCD_WRITE		= "C1";
	private static final String DOWN_LCD_STORE_BUFFER		= "C2";
	private static final String DOWN_LCD_STORE_BUFFER_4		= "C3";
	private static final String DOWN_LCD_STORE_BUFFER_8		= "C4";
	private static final String DOWN_LCD_STORE_BUFFER_NOKANA= "C5";
	private static final String DOWN_LCD_SELECT_ROW			= "C6";
	private static final String DOWN_LCD_SELECT_COLUMN		= "C7";
	private static final String DOWN_LCD_SCROLL				= "C8";
	private static final String DOWN_LCD_BUFFER				= "C9";
	private static final String DOWN_LCD_BUFFER_LINE		= "CA";
	private static final String DOWN_LCD_BUFFER_LINE_2		= "CB";
	private static final String DOWN_LCD_INDICATE_ROW		= "CC";
	/**
	 * One-character prefixes, so Decode tests them after all the longer codes. The next character
	 * holds flags and the two characters after it hold a value.
	 */
	private static final String DOWN_LED_CONTROL		= "8";
	private static final String DOWN_LED_CONTROL2		= "E";
	private static final String DOWN_LCD_KEYSTRIP		= "DB";

	/**
	 * Possible values of the two characters after C0, dispatched by HandleDwLCDControl.
	 */
	private static final String DOWN_LCD_CONTROL_CLEAR_ALL		= "00";
	private static final String DOWN_LCD_CONTROL_POINTER_LEFT	= "0A";
	private static final String DOWN_LCD_CONTROL_POINTER_RIGHT	= "0B";
	private static final String DOWN_LCD_CONTROL_POINTER_BACK	= "0C";

	private static final String DOWN_LCD_CONTROL_INDICATE_ALL	= "1A";
	private static final String DOWN_LCD_CONTROL_INDICATE		= "18";
	private static final String DOWN_LCD_CONTROL_CLEAR			= "19";

	private static final String DOWN_LCD_CONTROL_BACK_SPACE		= "0D";
	private static final String DOWN_LCD_CONTROL_SHIFT_RIGHT	= "09";
	private static final String DOWN_LCD_CONTROL_4_BLANK		= "0F";
	private static final String DOWN_LCD_CONTROL_2_BLANK		= "0E";
	
//ip Code
	private static final String DOWN_IP_TONETYPE		 = "10";
	/**
	 * Sub-codes found four characters into a D8 code, after its two-character length.
	 */
	private static final String DOWN_IP_PASSWORD		 = "12";
	private static final String DOWN_IP_LOGOUT			 = "13";
	private static final String DOWN_IP_DOWNLOAD		 = "A0";
	private static final String DOWN_IP_BACKUP			 = "A1";
	private static final String DOWN_IP_TONE			 = "02";
	private static final String DOWN_IP_PB				 = "03";
	private static final String DOWN_IP_DTMFTONEMODE	 = "0E";
	private static final String DOWN_IP_QOS				 = "A6";
	private static final String DOWN_IP_LIBRASVRINFO	 = "0C";
	private static final String DOWN_IP_SPLEVELPAT		 = "A7";
	private static final String DOWN_IP_TERMINALINFO	 = "04";
	private static final String DOWN_IP_NOLICENSE	 	 = "AB";
	private static final String DOWN_IP_DTMFCONFIG	 	 = "15";
	private static final String DOWN_IP_LINK_INFO	 	 = "19";
	
	//IP DATA Digit
	private static final String DOWN_IP_DATA			 = "A3";

	/**
	 * Text that ASCII2String emits for a blank and for the two arrow codes.
	 */
	private static final String STRING_SPACE		= " ";
	private static final String STRING_ARROW_L		= "<";
	private static final String STRING_ARROW_R		= ">";
	
	/**
	 * Two audio launchers: PRI is index 0 and SCD is index 1.
	 */
	public static final int NUMOF_VOICEAUDIO	= 2;
	public static final int SCD_VOICEAUDIO		= 1;
	public static final int PRI_VOICEAUDIO		= 0;

	/**
	 * Read timeout set on the socket. A read with no data ends after 100 ms, so run() can serve
	 * the queue between reads; Recvn turns the timeout into SOCKET_ERROR_PEND or a partial count.
	 */
	public static final int SOCK_RCV_TIMEOUT_MSEC	= 100; // ms
	/**
	 * Recvn results. SOCKET_ERROR is reported once per run of failures and makes run() start a
	 * health check. SOCKET_ERROR_PEND is treated as no data yet.
	 */
	public static final int SOCKET_ERROR			= -1;
	public static final int SOCKET_ERROR_PEND		= -2;

	/**
	 * Direction character for each keystrip half, indexed by keystrip code / 2, which gives 0..9.
	 */
	private int[] directionLCD;
	/**
	 * Rows of raw hex text with two characters per display character. A full row holds 48
	 * characters, or 24 display characters, built from the 24-character left and right halves.
	 * run() allocates the rows.
	 */
	private byte KeystripsBuffer[][];
	private byte RightKeystripsBuffer[][];
	private byte LeftKeystripsBuffer[][];
	
	/**
	 * Stays REG_SRV_UNKNOWN until set from RAS or by SetRegSrvKind. RESTART_REQ sets it back to
	 * that value.
	 */
	private int mReg_ServerKind = REG_SRV_UNKNOWN;
	
	/**
	 * Passed on to RASAgent. While it is false, RAS rejections such as onTermExcluded queue a
	 * STOP_REQ.
	 */
	private boolean m_fAutoLogin = true;// megacoPlsProc Init State without linkup

	public static final boolean UC_DEBUG = false;
	private String log;
	/**
	 * Initial delay and repeat period of the ring-back poll in SetRBTDelayTimer.
	 */
	static private  long RBT_START_DELAY_TIME = 100; //100ms

	/**
	 * Poll period used while waiting for a tone to finish before the audio mode is reset.
	 */
	static private  long WAIT_STOP_TONE_TIME = 50; //50ms

	/**
	 * Init sets it, and run() loops while it is true.
	 */
	private boolean running = false;

	/**
	 * MGCOPLS control class Constructor
	 * 
	 */
	public MgcoPlsAgent(Context context) {
		// Only stores the context. Init must follow before the thread starts, because run() needs
		// the queue, the launchers and the attributes that Init creates.
		appContext = context;
	}
	
	/**
	 * Creates the attributes, the sound manager and both launchers, and queues INIT_REQ so that
	 * the first pass of run() starts RAS.
	 */
	public void Init(MgcoPlsAgentListener mmPlsListener) {
		mgcoPlsAgtListener = mmPlsListener;
		mTransactionId = 1;
		mRequestId = "1";
		mContextId = "-";
		mSocket = null;
		m_pRas = null;
		m_healthChkTimer = null;
		// Create mgcoPlsAttrs Instance of MgcoPlsAttributes.
		m_MgcoPlsAttrs = new MgcoPlsAttributes();
		mRtpMode = RTP_MODE_SENDRECV;
		
		// Sound Generator
		m_SoundMan = new UCClientSoundManager(appContext, this);
		// The sound manager's own thread starts here, before run() begins. StopSoundMan stops it
		// again on EXIT.
		m_SoundMan.start();
		audio_app = new UCClientAudioLauncher[NUMOF_VOICEAUDIO];
		for (int i = 0; i < audio_app.length; i++) {
			audio_app[i] = new UCClientAudioLauncher(appContext, this);
			audio_app[i].setSoundManager(m_SoundMan);
		}
		// Only the primary launcher is linked to the sound manager; both launchers hold a
		// reference to the sound manager.
		m_SoundMan.setAudioLauncher(audio_app[0]);

		UCClientCodecs.init();
		
		mgcoPlsProcReqQue = new MyQueue<Integer>();
		// INIT_REQ goes first, so StartRas runs before any START_REQ that RAS later causes through
		// onStartMegaco.
		mgcoPlsProcReqQue.enqueue(MGCOPLS_INIT_REQ);
		 
		preKaTime = 0;
		// The keep-alive average starts from the configured interval, so the first health check
		// has a value to double.
		setKaTime = m_MgcoPlsAttrs.m_KeepAliveInterval;
		running = true;
		
		setIsWaitLogoutCompleted(false);
		log = "MgcoPlsAgent Init";
		CMyLogger.writeTrace(log + System.getProperty("line.separator"));

	}

	/**
	 * main routine of Megaco Agent Thread
	 * 
	 */
	@Override
	public void run() {
        // nRxDataCompleted counts body bytes already stored in data. nHeaderRemaining counts
        // header bytes already received. nDataRemaining counts body bytes still expected. Together
        // they let one frame arrive over several 100 ms reads.
        int nRxDataCompleted = 0;
        int nHeaderRemaining = 0, nDataRemaining = 0;
        // True while an oversized body is being read and thrown away.
        boolean illegalDataSizeFlag = false;
        byte header[] = new byte[TPKT_SIZE];
        byte data[] = new byte[MEGACO_MAX_DATA_SIZE];
        // Receives each chunk before it is copied into header or data at the right offset.
        byte tmpBuf[] = new byte[MEGACO_MAX_DATA_SIZE];
        MemoryUtility.memset(header, 0, header.length);
        MemoryUtility.memset(data, 0, data.length);
        // Allocated on the agent thread before any frame is decoded, because the DB keystrip
        // handlers write into these arrays.
        KeystripsBuffer = new byte[5][48];
    	RightKeystripsBuffer = new byte[5][24];
    	LeftKeystripsBuffer = new byte[5][24];
    	directionLCD = new int[10];
        mSocket = null;
		// Decode answers keep-alive requests and starts media on this thread, so it runs at audio
		// priority.
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);// -16
		
		log = "MEGACO Thread Start: Thread ID = " + this.getId(); 
		CMyLogger.writeTrace(log + System.getProperty("line.separator"));
		System.out.println(log);
		while(running ==  true){
			// Each pass takes at most one request. Cases that end in continue skip the sleep and
			// the receive step. START_REQ and an empty queue fall through to both.
			int ev = MGCOPLS_NO_REQ;
			try {
				// an empty queue yields null, which is handled as no request.
				ev = mgcoPlsProcReqQue.dequeue().intValue();
			}catch(NullPointerException e){

			}
			switch(ev){
			case MGCOPLS_INIT_REQ:
				log = "MEGACO EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> MGCOPLS_INIT_REQ"; 
				CMyLogger.writeTrace(log + System.getProperty("line.separator"));
				System.out.println(log);
               	// m_fAutoLogin is used here, so a value set through SetAutoLogin before start()
               	// applies to the first RAS thread.
               	StartRas(m_fAutoLogin); // This is Tread Create
				continue;
				
			case MGCOPLS_EXIT_REQ:
				
				log = "MEGACO EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> MGCOPLS_EXIT_REQ"; 
				CMyLogger.writeTrace(log + System.getProperty("line.separator"));
				System.out.println(log);

				// Teardown order: first the health timer, so it cannot queue more checks, then the
				// socket, then media, then RAS (which is joined), then the sound manager.
				// Returning ends the thread.
				stopHealthCheckProc();

				try {
					if (mSocket != null) {
						mSocket.close();
					}
					
				}
				catch (IOException e){
				}
				mSocket = null;
				
				StopAudio();
				StopRtp();				
				StopRas();
				// destroy UCClientSoundMan
				StopSoundMan();
                
				return;
				
			case MGCOPLS_START_REQ:
				log = "MEGACO EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> MGCOPLS_START_REQ"; 
				CMyLogger.writeTrace(log + System.getProperty("line.separator"));
				System.out.println(log);

				// A new connection clears the logout wait, so socket errors lead to a health check
				// again.
				setIsWaitLogoutCompleted(false);
				
				// The local address goes into every message header this agent sends.
				m_MgcoPlsAttrs.mMyAddress = CMyAdapter.GetMyIpAddress();
				
				try {
					String remoteIPUAdr = m_MgcoPlsAttrs.mIpuAddress;
					// Each new socket starts with a clear error streak.
					socketErrorFlag = false;
					// Blocking connect. On failure RAS is stopped, the listener is told, and the
					// agent thread ends.
					mSocket = new Socket(remoteIPUAdr, m_MgcoPlsAttrs.mIpuCallCtrlPort);		
				}
				catch (IOException e) {
					CMyLogger.writeError("MEGACO Create Socket NG.\n");
					StopRas();
					// Notify to display and trigger for restart
					mgcoPlsAgtListener.onConnectError();
					return;
				}
				
				// Set socket option
				try {
					// The 100 ms read timeout is what lets the receive step come back to the
					// queue.
					mSocket.setReuseAddress(true);
					mSocket.setSoTimeout(SOCK_RCV_TIMEOUT_MSEC);
				}
				catch ( SocketException e ){
					log = "MEGACO Set Socket Option NG";
					CMyLogger.writeError(log + System.getProperty("line.separator"));
					// Notify to display and trigger for restart
					mgcoPlsAgtListener.onConnectError();
					return;
				}
				
				// The local TCP port becomes the call control port written into each message
				// header and passed to RASAgent.Init.
				m_MgcoPlsAttrs.mMyCallCtrlPort = mSocket.getLocalPort();
				// A Socket reports -1 as its local port when it is not bound.
				if (m_MgcoPlsAttrs.mMyCallCtrlPort == -1){
					log = "MEGACO Get Socket local port NG";
					CMyLogger.writeError(log + System.getProperty("line.separator"));
					// Notify to display and trigger for restart
					mgcoPlsAgtListener.onConnectError();
					return;
				}
				log = "MEGACO Success to connect server: ServerIP(" + m_MgcoPlsAttrs.mIpuAddress + "), Local Port(" + m_MgcoPlsAttrs.mMyCallCtrlPort + ")";
				CMyLogger.writeTrace(log + System.getProperty("line.separator"));

				try {
					// Recvn and the senders use these streams. They stay null if getting them
					// fails.
					inStream = mSocket.getInputStream();
					outStream = mSocket.getOutputStream();
				}
				catch ( IOException e ) {
				}

				// Registration bookkeeping, the ServiceChange and the listener notice all happen
				// before the health timer starts.
				ExecutePostRasProc();
				
				// Keep-alive statistics start fresh for each connection.
				preKaTime = 0;
				setKaTime = m_MgcoPlsAttrs.m_KeepAliveInterval;
				startHealthCheckProc();
				break;
				
			case MGCOPLS_HEALTHCHK_REQ:

				// A socket error that already closed the link still reaches here, because mSocket
				// stays non-null after that close.
				if (mSocket != null) {

					// HandleMgcoPls sets m_bKeepAlive after each reply it sends. If a reply went
					// out since the last check, the flag is cleared for the next round and the
					// interval is recomputed. The cast happens before the doubling: an average gap
					// of 30.7 s gives 30 * 2 = 60, which is then kept within MIN_KEEPALIVE_TIMER
					// and MAX_KEEPALIVE_TIMER.
					if (m_MgcoPlsAttrs.m_bKeepAlive){
						// Set the flag which is false status.
						m_MgcoPlsAttrs.m_bKeepAlive = false;
						// Extend Timer value
						int timerVal = (int) setKaTime*2;

						// keep the interval between 20 and 120
						if (timerVal < m_MgcoPlsAttrs.MIN_KEEPALIVE_TIMER) {
							timerVal = m_MgcoPlsAttrs.MIN_KEEPALIVE_TIMER;
						}
						else if (timerVal > m_MgcoPlsAttrs.MAX_KEEPALIVE_TIMER) {
							timerVal = m_MgcoPlsAttrs.MAX_KEEPALIVE_TIMER;
						}

						// The new interval is stored in the attributes before the timer restart is
						// requested.
						m_MgcoPlsAttrs.m_KeepAliveInterval = timerVal;
						
						if (m_healthChkTimer != null) {
							m_healthChkTimer.requestStartHcTimer();
						}
					}
					else  // Call Control Packet is no longer sent
					{
						// No reply since the last check, so the link counts as dead and the socket
						// is closed.
						try {
							mSocket.close();
						}
						catch (IOException e){
						}
						// When idle, everything is torn down. During a call, RTP keeps running in
						// speech path survivability mode until onRtpSessionTimeout ends it.
						if(IsCallStatusIdle()) {
							StopComponents();
							mgcoPlsAgtListener.onKeepAlivePacketStop();
							log = "MEGACO Keep-Alive packet stop...";
							CMyLogger.writeTrace(log + System.getProperty("line.separator"));
						}
						else {
							// Only the first failed check turns survivability on and notifies the
							// listener.
							if( !m_MgcoPlsAttrs.m_bSpeechPathSurvivability){
								m_MgcoPlsAttrs.m_bSpeechPathSurvivability = true;
								for (int i = 0; i < audio_app.length; i++) {
									audio_app[i].setSpeechPathSurvivability(true);
								}
								mgcoPlsAgtListener.onSpeechPathSurvivability();
								log = "MEGACO Speech Path Survivability !!";
								CMyLogger.writeTrace(log + System.getProperty("line.separator"));
							}
						}
					}
				}
				continue;
				
			case MGCOPLS_RESTART_REQ:

			    // Stops everything here and lets the listener decide how the client restarts.
			    StopComponents();
			    
                // Cleared so the next StartRasEx takes the registration mode from RAS instead of
                // pushing the old server kind to it.
                mReg_ServerKind = REG_SRV_UNKNOWN;
                
                mgcoPlsAgtListener.onRestartUCClient();
			    continue;
			    
			case MGCOPLS_STOP_REQ:
                // Queued by the RAS rejection callbacks when auto-login is off.
                StopComponents();
			    continue;
			    
			case MGCOPLS_LOGOUT_COMP_REQ:
				// Queued by onLogoutCompleted, so teardown runs here and not on the RAS thread.
				StopComponents();
				mgcoPlsAgtListener.onLogoutCompleted();
				continue;
				
			case MGCOPLS_DISCONNECT_BY_NORTP_REQ:
				// Queued by onRtpSessionTimeout once survivability ends.
				mgcoPlsAgtListener.onDisconnectByNoRTPReceived();
				continue;

		    case MGCOPLS_SEND_LICENSE_MODE_REQ:
				log = "MEGACO EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> MGCOPLS_SEND_LICENSE_MODE_REQ";

				// The license Notify needs an open connection. Without one the request is logged
				// and dropped, not retried.
				if(mSocket == null) {
					log += " : megaco has not started yet.";
					System.out.println(log);
					CMyLogger.writeTrace(log + System.getProperty("line.separator"));
					continue;
				}

				// String.equals puts the constant first, so a null license mode selects FULL.
				if("trial".equals(MegacoManager.getLicenseMode())){
					SendIptUpCode(UP_IP_LICENSE_MODE_INFO_TRIAL);
				}else{
					SendIptUpCode(UP_IP_LICENSE_MODE_INFO_FULL);
				}
			    continue;
				
				default:

				break;
			}
		    //Wait for inter process.
	        try {
		        // A short pause per pass. Together with the 100 ms socket timeout it sets how
		        // often the queue is checked.
		        Thread.sleep(MGCOPLS_PROC_MSECWIAT);
			} catch (InterruptedException e) {
			}
//	        Receive
			if (mSocket != null) {
				
				// Header phase: ask only for the header bytes still missing. For example, after 1
				// byte has arrived the next call asks for 3.
				if (nDataRemaining == 0) {			//Header
	                int tRecvMsgSize = Recvn(inStream, tmpBuf, TPKT_SIZE - nHeaderRemaining);
	                // A result of 0 or less delivers nothing. SOCKET_ERROR_PEND (a timeout with no
	                // data) is simply retried on the next pass.
	                if (tRecvMsgSize <= 0) {
		    			// socket error
                		if (tRecvMsgSize == SOCKET_ERROR){
                			log = "MEGACO link is down by receiving " + tRecvMsgSize;
                			CMyLogger.writeTrace(log + System.getProperty("line.separator"));
							if (isWaitLogoutCompleted == false) {
								// When receiving the unexpected socket error occurred, 
								// Information through the request channel.
								m_MgcoPlsAttrs.m_bKeepAlive = false;
								requestHealthCheck();
							}else {
								log = "MEGACO link is down after sending "+"URQ";
								CMyLogger.writeTrace(log + System.getProperty("line.separator"));
								System.out.println(log);
							}
                		}

						continue;
	                }
                
	                // Appended after the bytes already held, so header keeps a partial header
	                // across passes.
	                System.arraycopy(tmpBuf, 0, header, nHeaderRemaining, tRecvMsgSize);
	                
	                // A short read only adds to the count. The header is checked once all four
	                // bytes are present.
	                if(tRecvMsgSize != TPKT_SIZE - nHeaderRemaining) {
	                	nHeaderRemaining += tRecvMsgSize;
					}
	                else
	                {
	                	// A wrong version byte drops the collected header, and reading starts a
	                	// new header at the next byte. This is how the reader gets back in step.
	                	if (header[0] != TPKT_VERSION) {
	                		nHeaderRemaining = 0;
	                		for (int i = 0; i < header.length; i++)
								header[i] = 0;
	                		continue;
	                	}
	                	// Body length is the total length minus 4. For example, header 03 00 01 2C
	                	// gives 300 - 4 = 296 body bytes.
	                	nDataRemaining = ((header[2] & 0xff) * 256 + (header[3] & 0xff)) - TPKT_SIZE;
	                	nHeaderRemaining = 0;
	                	// An oversized body is not stored. The flag sends the following passes to
	                	// the drain step.
	                	if(nDataRemaining > MEGACO_MAX_DATA_SIZE) {
	                    	log = "Too big megaco data " + nDataRemaining;
	                    	CMyLogger.writeTrace(log + System.getProperty("line.separator"));
	                    	illegalDataSizeFlag = true;
	                    }
	                }
				}

				// Oversized body: read up to one buffer at a time and throw the bytes away.
				if (illegalDataSizeFlag) {
					// discard the oversized data, a buffer at a time
					int tRecvMsgSize = Recvn(inStream, data, Math.min(nDataRemaining, data.length));
					// Link loss during the drain is handled the same way as in the header phase.
					if (tRecvMsgSize <= 0) {
	                    // socket error
                		if (tRecvMsgSize == SOCKET_ERROR){
                			log = "MEGACO link is down by receiving " + tRecvMsgSize;
                			CMyLogger.writeTrace(log + System.getProperty("line.separator"));
                			System.out.println(log);
							if (isWaitLogoutCompleted == false) {
								// When receiving the unexpected socket error occurred,
								// Information through the request channel.
								m_MgcoPlsAttrs.m_bKeepAlive = false;
								requestHealthCheck();
							}else {
								log = "MEGACO link is down after sending "+"URQ";
								CMyLogger.writeTrace(log + System.getProperty("line.separator"));
								System.out.println(log);
							}
                		}
                        continue;
	                }
	                // When the whole oversized body has been read, the flag clears and the next
	                // pass reads a header again.
	                nDataRemaining -= tRecvMsgSize;
	                if(nDataRemaining == 0) {
	                	illegalDataSizeFlag = false;
	                }
	                // The drained bytes are wiped so they cannot show up in the next real message.
	                MemoryUtility.memset(data, 0, data.length);
					continue;
				}
				
				// Body phase. It runs in the same pass when the header arrived complete just now.
				if (nDataRemaining > 0) {
	                // After a timeout Recvn may return fewer bytes than asked. The remainder is
	                // requested on the next pass.
	                int tRecvMsgSize = Recvn(inStream, tmpBuf, nDataRemaining);
	                if (tRecvMsgSize <= 0) {
	                    // socket error
                		if (tRecvMsgSize == SOCKET_ERROR){
                			log = "MEGACO link is down by receiving " + tRecvMsgSize;
                			CMyLogger.writeTrace(log + System.getProperty("line.separator"));
                			System.out.println(log);
							if (isWaitLogoutCompleted == false) {
								// When receiving the unexpected socket error occurred,
								// Information through the request channel.
								m_MgcoPlsAttrs.m_bKeepAlive = false;
								requestHealthCheck();
							}else {
								log = "MEGACO link is down after sending "+"URQ";
								CMyLogger.writeTrace(log + System.getProperty("line.separator"));
								System.out.println(log);
							}
                		}
                        continue;
	                }
	                // Data is appended at nRxDataCompleted, so a body split over several passes is
	                // rebuilt in order.
	                System.arraycopy(tmpBuf, 0, data, nRxDataCompleted, tRecvMsgSize);
                    if (tRecvMsgSize == nDataRemaining) {
						try {
							// The body becomes text with the platform default charset. Any
							// exception from parsing is logged here, so a malformed message does
							// not end the thread.
							HandleMgcoPls(new String(data));
						}
						catch (Exception e){
							log = "Catch Exception of HandleMgcoPls";
							CMyLogger.writeError(log + System.getProperty("line.separator"));
							System.out.println(log);
							log = Log.getStackTraceString(e);
							CMyLogger.writeError(log + System.getProperty("line.separator"));
							System.out.println(log);
							String errorMsg = new String(data);
							if(errorMsg != null) {
								CMyLogger.writeError(errorMsg + System.getProperty("line.separator"));
								System.out.println(errorMsg);
							}
						}
						// new String(data) covers all 1500 bytes, so without this clearing,
						// leftovers of a longer earlier message would be parsed after the next
						// one.
						MemoryUtility.memset(data, 0, data.length);
                    	nDataRemaining = 0;
                    	nRxDataCompleted = 0;
                    }
                    else {
                    	// Partial body: keep the counts for the next pass.
                    	nDataRemaining -= tRecvMsgSize;
                    	nRxDataCompleted += tRecvMsgSize;
                    }
				}
			}// if socket has opened
		}	
	}

	/**
	 * MegacoCommunication start<br>
	 * Start Megaco connecting process
	 * 
	 * @param ipAdress - IPU address
	 * @param portNum - IPU call control port
	 */
	private void startMegacoCommunication(byte[] ipAdress, int portNum) {
		// Called from onStartMegaco on the RAS thread. It only records address and port and queues
		// START_REQ, so the connect happens on the agent thread.
		m_MgcoPlsAttrs.mIpuAddress = new String(ipAdress);
	    m_MgcoPlsAttrs.mIpuCallCtrlPort = portNum;
		
        mgcoPlsProcReqQue.enqueue(MGCOPLS_START_REQ);			
	}
	
	/**
	 * MegacoCommunication end<br>
	 * stop Megaco call control
	 */
	public boolean stopMegacoCommunication() {
		// Always returns true. The teardown happens later, when run() takes EXIT_REQ.
		mgcoPlsProcReqQue.enqueue(MGCOPLS_EXIT_REQ);
		return true;
	}

	
	/**
	 * Disconnect from Megaco<br>
	 * Close socket 
	 */
	public void StopComponents(){
		// Stops the health timer, closes the socket, stops media and RAS, and clears the logout
		// wait. The RESTART, STOP and LOGOUT_COMP handlers call it, and so does a failed health
		// check while idle.
		stopHealthCheckProc();
		if (mSocket != null) {
			
			try {
				mSocket.close();
				mSocket = null;//and clear
			}
			catch ( IOException e ) {
			}
		}
		
		StopAudio();// audio && rtp
		StopRtp();// audio && rtp
		StopRas();
		setIsWaitLogoutCompleted(false);
	}
	
	/** 
	 * Inform config Update
	 */
	public void SetConfigUpdated() {
		// Only suspends the timer if one exists. Nothing happens before the first connection.
		if (m_healthChkTimer != null) {
			m_healthChkTimer.requestSuspendHcTimer();			
		}
	}

	/** 
	 * Set Reg_ServerKind to RAS's Reg Mode
	 */
	public void SetRegSrvKindToRasRegMode() {
	    // Pushes the stored server kind to RAS. REG_SRV_UNKNOWN leaves the RAS mode as it is.
	    if (m_pRas != null) {
	        switch (mReg_ServerKind) {
	        case REG_SRV_PRIMARY:
	            m_pRas.SetRegistrationMode(RASAgent.PRIMARY_MODE);
	            break;
	        case REG_SRV_SECONDARY:
	            m_pRas.SetRegistrationMode(RASAgent.SECONDARY_MODE);
	            break;
	        case REG_SRV_LAN:
	        	m_pRas.SetRegistrationMode(RASAgent.BROADCAST_MODE);
	            break;
			default:
				break;
	        }
		}
	}
	
	/** 
	 * Set RAS's Reg Mode to Reg_Server Kind
	 */
	public void SetRasRegModeToRegSrvKind() {
	    // The reverse mapping. A RAS mode that matches none of the three cases leaves
	    // mReg_ServerKind unchanged.
	    if (m_pRas != null) {
	        int nRegMode = m_pRas.GetRegistrationMode();
	        switch (nRegMode) {
	        case RASAgent.PRIMARY_MODE:
	            mReg_ServerKind = REG_SRV_PRIMARY;
	            break;
	        case RASAgent.SECONDARY_MODE:
	            mReg_ServerKind = REG_SRV_SECONDARY;
	            break;
	        case RASAgent.BROADCAST_MODE:
	        	mReg_ServerKind = REG_SRV_LAN;
	        	break;
			default:
				break;
	        }
		}
	}
	
	/** 
	 * Set Reg_Server Kind from Upper Class
	 * 
	 * @param nRegSrvKind
	 */
	public void SetRegSrvKind(int nRegSrvKind) {
	    mReg_ServerKind = nRegSrvKind;
	}
	
	/** 
	 * Get Reg_Server Kind from Upper Class
	 */
	public int GetRegSrvKind() {
	    return mReg_ServerKind;
	}
	
	/** 
	 * Set Login with vmFlgAutoLogin
	 * 
	 * @param vmFlgAutoLogin
	 */
	public void SetAutoLogin(boolean vmFlgAutoLogin) {
	    m_fAutoLogin = vmFlgAutoLogin;
	}
	
	/** 
	 * Start RAS Client 
	 * 
	 * @return true if the RAS client was started
	 */
	public boolean StartRas(boolean flgDoAutoLogin) {
        m_fAutoLogin = flgDoAutoLogin;
		return StartRasEx();
	}
	private boolean StartRasEx() {
	    boolean started = false;
		 
        // Returns false without doing anything while mMyCallCtrlPort is 0. If a RAS thread already
        // exists, it also returns false and writes a trace.
        if (m_MgcoPlsAttrs.mMyCallCtrlPort!=0) {
            if (m_pRas == null) {
               	m_pRas = new RASAgent();
               	// Auto-login must be set before Init and start, so RAS sees it from its first
               	// step.
               	m_pRas.SetAutoLogin(m_fAutoLogin);// Transfer into RAS Functional Blocks
               	m_pRas.Init(m_MgcoPlsAttrs.mMyCallCtrlPort, this);
                // If no server kind is known yet, RAS supplies it. Otherwise the known kind is
                // pushed into the new RAS instance.
                if (mReg_ServerKind == REG_SRV_UNKNOWN) {
                    SetRasRegModeToRegSrvKind();
                }
                else {
                    SetRegSrvKindToRasRegMode();
                }
                // The register request is sent only after the RAS thread has started.
                m_pRas.start();				//RAS Thread Start
                m_pRas.requestSendRegister();
                started = true;
            }
            else {
                log = "MEGACO StartRasEx: RAS process is already running.";
                CMyLogger.writeTrace(log + System.getProperty("line.separator"));
                System.out.println(log);
            }
		}

		return started;
	}
	/** 
	 * Stop RAS Client 
	 */
	public void StopRas() {
		StopRasEx();			
	}
	private void StopRasEx() {
	    // Stop, then interrupt to wake a blocked wait, then join, so the RAS thread has ended
	    // before m_pRas is cleared. If the caller is interrupted during the join, the field is
	    // still cleared.
	    if (m_pRas != null) {
            m_pRas.Stop();
            m_pRas.interrupt();
            try {
				m_pRas.join();
			} catch (InterruptedException e) {
				System.out.println("MgcoPlsAgent : StopRasEx fail to join by exception");
				e.printStackTrace();
			}
            m_pRas = null;
	    }
	}
	/** start HealthCheck Proc */
	public void startHealthCheckProc() {

		// stopHealthCheckProc drops a stopped timer, so this creates a new one after each stop. A
		// timer that is still alive is left running.
		if (m_healthChkTimer == null) {
			m_healthChkTimer = new HealthChkTimer();
		}

		// for restart mode ...
		if (m_healthChkTimer.isAlive() == false) {
			// The timer gets this agent before it starts.
			m_healthChkTimer.Init(this);
			m_healthChkTimer.start();
		}		
	}
	
	/** stop HealthCheck Proc */
	public void stopHealthCheckProc() {
		// stop and make null ...
		if (m_healthChkTimer != null) {
			if (m_healthChkTimer.isAlive()) {
				m_healthChkTimer.Stop();
			}
			// Cleared even if the timer had already ended, so the next start always gets a new
			// timer.
			m_healthChkTimer = null;
		}
	}

	/**
	 * Makes sure a local port and a RAS thread exist, then asks RAS to send URQ to the given
	 * address. An existing RAS thread is interrupted first.
	 */
	public void StartSendURQ(String connectedIPUAdr) {
		if (m_MgcoPlsAttrs.mMyCallCtrlPort==0) {
			// Without a connection yet, the default port from MgcoPlsAttributes is used.
			m_MgcoPlsAttrs.mMyCallCtrlPort = MgcoPlsAttributes.DEFAULT_LOCAL_CALL_CTRL_PORT;
		}
		// RAS thread's should be restarted if it do not.
		if (m_pRas == null){
        	m_pRas = new RASAgent();
           	m_pRas.Init(m_MgcoPlsAttrs.mMyCallCtrlPort, this);

           	m_pRas.start();				//RAS Main Thread Start
		}
		else {
			m_pRas.interrupt();
        }
		m_pRas.StartSendURQ(connectedIPUAdr);
	}

	/**
	 * Cancels a pending ring-back, opens the channel's RTP socket, and on the primary channel sets
	 * the packet time and stops any sound. It switches to in-call mode unless a tone is still
	 * playing, then starts the device and the RTP session. A socket setup failure is only logged,
	 * and the result of startRtpCommunication is returned.
	 */
	public boolean StartVoice(int nVoiceAudioIndex) {

		CancelRBTDelayTimer();

		try {
			audio_app[nVoiceAudioIndex].setupRtpSocket(
					m_MgcoPlsAttrs.mRtpLocalPort[nVoiceAudioIndex],
					m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex],
					m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex],m_MgcoPlsAttrs.m_DiffServ);
			System.out.println("StartVoice : setupRtpSocket");
		}
		catch (Exception e)
		{
			CMyLogger.writeError("MgcoPlsAgent : Failed to create RTP socket. Msg=" + e.getMessage() + System.getProperty("line.separator"));
		}

		// Packet time and sound stop apply only to the primary channel, because only that launcher
		// is linked to the sound manager.
		if (nVoiceAudioIndex == PRI_VOICEAUDIO)
		{
			//Set pTime Parameter
			m_SoundMan.setPTime(m_MgcoPlsAttrs.m_AudioParam.PacketTime);
			// stop rbt sender thread
			m_SoundMan.stopSound();
		}
		
		//Audio Device
		if (!m_SoundMan.isTonePlay()){
			UCClientAudioManager.setModeInCall();
		}
		UCClientAudioManager.startAudioDevice();
		UCClientAudioManager.setAudioDevice(UCClientAudioManager.UCCLIENT_AUDIO_DEFAULT);//this triggers to restart audio recoder/player
		return audio_app[nVoiceAudioIndex].startRtpCommunication(
				m_MgcoPlsAttrs.mRtpLocalPort[nVoiceAudioIndex],
				m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex],
				m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex],
				m_MgcoPlsAttrs.m_DiffServ, 
				mRtpMode, m_nPayloadType,
				m_MgcoPlsAttrs.m_AudioParam.PacketTime);
	}

	public void StopVoice(int nVoiceAudioIndex) {

		CancelRBTDelayTimer();
		if (audio_app[nVoiceAudioIndex] != null) {
			// Stop Rtp Session
			audio_app[nVoiceAudioIndex].stopRtpCommunication();
		}
	}
	
	/**
	 * Idle only when both launchers report isRunning() == 0.
	 */
	public boolean IsCallStatusIdle() {
		if (audio_app[PRI_VOICEAUDIO].isRunning() ==0 && audio_app[SCD_VOICEAUDIO].isRunning() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Sends the MIC_ON code and then the MIC_OFF code, one right after the other.
	 */
	public void OnFtBtn2(){
    SendIptUpCode(UP_MIC_ON);
	SendIptUpCode(UP_MIC_OFF);
	}
	
	/**
	 * Stop Sound Manager
	 * 
	 */
	public void StopSoundMan() {
		// The sound is stopped before the manager itself is stopped.
		m_SoundMan.stopSound();
		m_SoundMan.stop();
	}
	
	
	// not used
	public void StartSound(String strMediaFile, int nVoiceOutDevID) {
		
    }
	
	// not used
	public void StopSound() {
		
    }
	
	// This code is not need for Android.
	public void ChangeSpeakerVol(float fSpeakerVolume) {
	}


	/**
	 * StopAudioDevice runs after each channel but acts only once both are idle. The second call
	 * may release the device again, but it does not create a second wait timer.
	 */
	public void StopAudio() {
		for(int i = 0; i< NUMOF_VOICEAUDIO; i++) {
			StopVoice(i);
			StopAudioDevice();
		}

	}

	
	public void StopRtp() {
	}
	
	/**
	 * Send ServiceChange Request Message. <br>
	 * (Send to IPU)
	 * 
	 * @return false if sending failed
	 */
	public boolean SendServiceChange() {

		// Sends the fixed Restart ServiceChange on transaction 1 and context -, naming this end as
		// [address]:port. ExecutePostRasProc sends it right after the connect.
		String sMsg = "MEGACO/1 [";
		sMsg += m_MgcoPlsAttrs.mMyAddress + "]:";
		sMsg += String.valueOf(m_MgcoPlsAttrs.mMyCallCtrlPort) + "\n";
		sMsg += "Transaction" + " = ";
		sMsg += "1 {\n";
		sMsg += "Context = - {\n";
		sMsg += "ServiceChange = ROOT {\n";
		sMsg += "Services {\n";
		sMsg += "Method = Restart\n";
		sMsg += " }\n";
		sMsg += " }\n";
		sMsg += " }\n";
		sMsg += " }\n";
		// Add Tpkt Header
		int sndSize = sMsg.length();
		// Length bytes: a 150-character message gives 154 = 0x009A, so bytes 2 and 3 are 0x00 and
		// 0x9A.
		byte sndData[] = new byte[TPKT_SIZE];
		sndData[0] = (byte)TPKT_VERSION;
		sndData[1] = (byte)0;
		sndData[2] = (byte)((sndSize+TPKT_SIZE) >>8);
		sndData[3] = (byte)((sndSize+TPKT_SIZE) & 0xff);
		
		try {
			// Nothing is written, and true is still returned, when the streams were not obtained.
			if (outStream != null) {
				outStream.write(sndData);
				outStream.write(sMsg.getBytes());
			}
		}
		catch (IOException e) {
			log = "MEGACO SendServiceChange: Send NG to " +  m_MgcoPlsAttrs.mIpuAddress;
			CMyLogger.writeError(log + System.getProperty("line.separator"));
			return false;
		}


		return true;
	}

	/**
	 * Reads until len bytes are in buf or the read ends early. It returns the full count, or a
	 * partial count when the 100 ms timeout hits after some data. It returns SOCKET_ERROR for the
	 * first end of stream in a run of failures, and SOCKET_ERROR_PEND for a timeout with no data
	 * or a repeated failure.
	 */
	private int Recvn(InputStream in, byte[] buf, int len)
    {
        int nRecvTotal = 0;

        while (nRecvTotal < len) {
			try {
				int rcvmsg = in.read(buf, nRecvTotal, len - nRecvTotal);
				// Any data ends the current error run, so the next failure is reported again.
				if (rcvmsg > 0) {
					// Success of receiving packet.
					// Release the socket error flag.
					if(socketErrorFlag) {
						socketErrorFlag = false;
					}
					nRecvTotal += rcvmsg;
				} else if ( rcvmsg == 0 ) {
					System.out.println("Recvn: connection closed by peer");
					nRecvTotal = SOCKET_ERROR_PEND;
					break;
				}
				else { // socket error occurred
					// check the previous socket state
					if( !socketErrorFlag){
						// The first negative read since the last success is reported as
						// SOCKET_ERROR. Later ones return SOCKET_ERROR_PEND, so run() does not
						// queue a health check on every pass.
						socketErrorFlag = true;
						nRecvTotal = SOCKET_ERROR;
						break;
					}
					nRecvTotal = SOCKET_ERROR_PEND;
					break;
				}
            } catch (IOException e) {
            	// Timeouts and other I/O errors keep the data already read. With nothing read they
            	// count as SOCKET_ERROR_PEND, which run() does not treat as link loss.
            	nRecvTotal = (nRecvTotal > 0) ? nRecvTotal : SOCKET_ERROR_PEND;
				break;
            }
        }
        return nRecvTotal;
    }
	
	/**
	 * Handle Received Megaco/PLS message
	 * 
	 * @param msg received message
	 */
	private void HandleMgcoPls(String msg) {
		// Removes all spaces, builds the Reply text in repMsg command by command, sends it, sets
		// m_bKeepAlive, and only then starts, stops or reconnects RTP. Requests without
		// Transaction are ignored. An unknown payload type returns before any reply is sent.
		// Number parsing failures throw to the caller in run().
		String stripped;
		int isRTPStartRequested = 0,    /* 1=RTPStart is needed otherwise 0 */
			isRTPStopRequested = 0,     /* 1=RTPStop is needed otherwise 0 */
			nVoiceAudioIndex = 0;
		boolean isRTPReConnectRequested = false;    /* true=RTPReConnect is needed */
		String terminationId = "";
		String rPort = "";
		byte replyMsg[] = new byte[MEGACO_MAX_DATA_SIZE];
		// Zeroed several times below but not read. The reply is built in repMsg.
		byte tmpMsg[] = new byte[UP_IP_CODE_MAXSIZE/8];
		byte downCode[] = new byte[MEGACO_MAX_DATA_SIZE];
		
		MemoryUtility.memset(replyMsg, 0, MEGACO_MAX_DATA_SIZE);//clear
		MemoryUtility.memset(tmpMsg, 0, UP_IP_CODE_MAXSIZE/8);

		// **********************************************************************
		// delete \0x20: white space
		// **********************************************************************
		 
        stripped = RemoveSP(msg);
		// Messages without a transaction get no reply and do not count as proof of life for the
		// health check.
		if(stripped.indexOf("Transaction") == -1) return;

		// The reply is written with its own spacing; only the received text was stripped.
		String repMsg = "MEGACO/1 [";
		repMsg += m_MgcoPlsAttrs.mMyAddress + "]:";

		repMsg += String.valueOf(m_MgcoPlsAttrs.mMyCallCtrlPort) + "\n";
		
		//////////////////////////////// Transaction //////////////////////////////

		String tid = ExtractStr(this, stripped, "Transaction=", "{");
		// With spaces removed, "Transaction = 12 {" becomes "Transaction=12{", so tid is "12". An
		// empty tid makes parseInt throw.
		repMsg += "Reply = " + tid + " {\n";
		// Kept for the Notify messages sent after this request.
		mTransactionId = Integer.parseInt(tid);

		//////////////////////////////// ContextId ////////////////////////////////

		String rest = stripped.substring(extractStrPosition);
		// The search starts after the transaction, so a "Context=" inside the header is not
		// matched.
		mContextId = ExtractStr(this, rest, "Context=", "{");
		
		// CONTEXT: "$" (any context) is answered as context 1
		if (mContextId.compareTo("$") == 0) {
			// "$" asks this end to pick the context, and the reply always names context 1.
			mContextId = "1";
		} 
		repMsg += "Context = " + mContextId + " {\n";
		// Moves past "Context=...{" and then past the rest of that text line, so rest starts at
		// the first command.
		rest = rest.substring(extractStrPosition);
		rest = rest.substring(rest.indexOf("\n") + 1);
		
		// Counts handled commands, so each command after the first is separated from the one
		// before by a comma in the reply.
		int i = 0;
		
		// Commands must start exactly at the beginning of rest. Anything else ends the command
		// list and closes the reply.
		while((rest.indexOf("Modify") == 0) || (rest.indexOf("ADD") == 0)
				|| (rest.indexOf("Add") == 0) || (rest.indexOf("Subtract") == 0)) {
			if (i != 0) {
				repMsg += ",";
			}
			//****** 1. Modify Method ***************
			if (rest.indexOf("Modify") == 0) {
				// Primary channel when RTP1 appears anywhere in the remaining text, later commands
				// included; otherwise the secondary channel.
				nVoiceAudioIndex = PRI_VOICEAUDIO;
				if (rest.indexOf("RTP1") == -1) nVoiceAudioIndex = SCD_VOICEAUDIO;
				
				repMsg += "Modify = " + ExtractStr(this, rest, "Modify=", "{");
				rest = rest.substring(extractStrPosition);
				rest = rest.substring(rest.indexOf("\n") + 1);
				// Each block is optional, but they are only recognised in the order Events,
				// Signals, Media.
				if(rest.indexOf("Events") == 0) {

					mRequestId = ExtractStr(this, rest, "Events=", "{");
					// Skips past the Events block, either "}," and the rest of that text line or
					// "}\n,\n". If neither is found, the command loop ends and the reply is closed
					// with what it already has.
					extractStrPosition = rest.indexOf("},");
					
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition + 2);
						rest = rest.substring(rest.indexOf("\n") + 1);
					} else {
						extractStrPosition = rest.indexOf("}\n,\n");
						if (extractStrPosition == -1) break;
						rest = rest.substring(extractStrPosition + 4);
					}
				}
				if(rest.indexOf("Signals") == 0) {					
					String dCode = ExtractStr(this, rest, "data=", "}");
					
					// Removes the first and last character, which are the quotes around the hex
					// text.
					dCode = dCode.substring(1,dCode.length()-1);

					MemoryUtility.memset(downCode, 0, downCode.length);
					
					// downCode is replaced by the text bytes, one byte per hex character, which is
					// the form that Decode and Character2Int read.
					downCode = dCode.getBytes();
					int size = dCode.length();
					// Decoding happens before the reply is sent, so up codes that Decode sends go
					// out ahead of this Reply.
					Decode(downCode, size);
					extractStrPosition = rest.indexOf("},");
					
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition + 2);
						rest = rest.substring(rest.indexOf("\n") + 1);
					} else {
						extractStrPosition = rest.indexOf("}\n,\n");
						if (extractStrPosition == -1) break;
						rest = rest.substring(extractStrPosition + 4);
					}
				}
				if(rest.indexOf("Media") == 0) {
					// Called only to move extractStrPosition past "Media{".
					ExtractStr(this, rest, "Media", "{");
					rest = rest.substring(extractStrPosition);
			        // rest now starts at the stream id, so the Mode and Remote searches below look
			        // only inside this Media block and what follows it.
			        extractStrPosition = rest.indexOf("Stream=");
					rest = rest.substring(extractStrPosition);
					
					mStreamId = ExtractStr(this, rest, "Stream=", "{");
					rest = rest.substring(extractStrPosition);
					// Without a Mode entry the previous mode stays in effect.
					extractStrPosition = rest.indexOf("Mode");
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition);
						String csMode = ExtractStr(this, rest, "Mode=", "}");
						if( csMode.compareTo("SendOnly") == 0){
							mRtpMode = RTP_MODE_SENDONLY;
						}
						else if( csMode.compareTo("ReceiveOnly") == 0){
							mRtpMode = RTP_MODE_RECVONLY;
						}
						else if( csMode.compareTo("Inactive") == 0){
							mRtpMode = RTP_MODE_INACTIVE;
						}
						else {
							mRtpMode = RTP_MODE_SENDRECV;
						}
					}
					extractStrPosition = rest.indexOf("Remote");
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition);
						// After space removal, "c=IN IP4 addr" reads "c=INIP4addr", so the address
						// runs from there to the end of the text line.
						extractStrPosition = rest.indexOf("c=INIP4");
						if (extractStrPosition != -1) {
							String csTmp = ExtractStr(this, rest, "c=INIP4", "\n");

							// Compared with the address stored by the last Modify or Add, before
							// it is overwritten below. Any change asks for an RTP reconnect.
							if ((m_MgcoPlsAttrs.mRemoteAddressPre[nVoiceAudioIndex]).compareTo(csTmp) != 0) {//0 is No Diff
								isRTPReConnectRequested = true;
							} else {
								isRTPReConnectRequested = false;
							}
							// Stores the address as both current and previous for the next
							// comparison.
							SetRTPReConRemoteAddr(csTmp,nVoiceAudioIndex);
						}
						
						// add for PTime
						extractStrPosition = rest.indexOf("a=ptime");
						// Without an a=ptime entry the previous packet time stays.
						if (extractStrPosition != -1) {
							
							String csTmp = ExtractStr(this, rest, "a=ptime:", "\n");
							m_MgcoPlsAttrs.m_AudioParam.PacketTime = Integer.parseInt(csTmp);

							log = "Audio frame len = " +  String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) + "\n";
							CMyLogger.writeTrace(log);
						}
						// portNum,IP
						extractStrPosition = rest.indexOf("m=audio");
						
						if (extractStrPosition != -1) {
					         
							String audioPart = rest.substring(extractStrPosition);
							// The port lies between "m=audio" and "RTP". For example,
							// "m=audio5004RTP/AVP0" gives "5004".
							rPort = ExtractStr(this, audioPart, "m=audio", "RTP");
					         
					        m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex] = Integer.parseInt(rPort);
					        	 
					        // A port change also asks for a reconnect and becomes the new
					        // reference value.
					        if (m_MgcoPlsAttrs.mRtpRemotePortPre[nVoiceAudioIndex] != m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex])
							{
								m_MgcoPlsAttrs.mRtpRemotePortPre[nVoiceAudioIndex] = m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex];
					        	isRTPReConnectRequested = true;
							}
					        
//					         Codec Select
					         rest = audioPart.substring(extractStrPosition);
					         // After "AVP" comes the payload type up to the end of the text line.
					         // For example, the "/AVP0" left after "RTP" gives "0".
					         String cPayloadType = ExtractStr(this, rest, "AVP", "\n");
					         m_nPayloadType = Integer.parseInt(cPayloadType);
					         switch( m_nPayloadType ) {
					         case PCMU_8000_PT:
					         case PCMA_8000_PT:
					         case G729A_8000_PT:

					        	 break;

					         default:
					        	log = "<MEGACO audio RTP/AVP> Illegal Codec: " + String.valueOf(m_nPayloadType);
		     					CMyLogger.writeError(log);
					        	 
								// No reply is sent for an unsupported payload type, and no RTP
								// action is taken.
								return;
					         }

						}
//					     Codec Select End

					}
					//***** End of Media *****
				}
				// The SDP is added only when a reconnect is needed: local part with this address
				// and the channel's local RTP port, then the remote part as received.
				if( isRTPReConnectRequested ) {
					repMsg += " {\nMedia { Stream = " + mStreamId + " {\nLocal {\nv=0\nc=IN IP4 " ;
					repMsg += m_MgcoPlsAttrs.mMyAddress + "\n";

					repMsg += "m=audio ";

					repMsg += String.valueOf(m_MgcoPlsAttrs.mRtpLocalPort[nVoiceAudioIndex]);
					
					if (m_nPayloadType == G729A_8000_PT){					
						repMsg += " RTP/AVP " + String.valueOf(m_nPayloadType) + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime)+"\n },\n";
					}
					else {
						
						repMsg += " RTP/AVP " + m_nPayloadType + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) +"\n },\n";
					}
					MemoryUtility.memset(tmpMsg, 0, tmpMsg.length);

					repMsg += " Remote {\nv=0\nc=IN IP4 ";
					repMsg += m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex] + "\nm=audio ";
					repMsg += rPort;
					if (m_nPayloadType == G729A_8000_PT){					
						repMsg += " RTP/AVP " + String.valueOf(m_nPayloadType) + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime)+"\n }}}}";
					}
					else {
						repMsg += " RTP/AVP " + m_nPayloadType + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) +"\n }}}}";
					}
				}
			}
				
		//****** 2. ADD Method ***************
			while ((rest.indexOf("ADD") == 0) || (rest.indexOf("Add") == 0)) {
				// RTPx Get
				if( rest.indexOf("ADD") == 0)
				{
					// Both spellings of the command are accepted.
					terminationId = ExtractStr(this, rest, "ADD=", "{");
				}
				if( rest.indexOf("Add") == 0)
				{
					terminationId = ExtractStr(this, rest, "Add=", "{");
				}
				
				// A "$" in the name asks this end to choose the termination.
				int pos = terminationId.indexOf("$");
				MemoryUtility.memset(tmpMsg, 0, tmpMsg.length);
			    // Uses the first channel that is already running, or the primary one.
			    nVoiceAudioIndex  = GetVoiceAudioIndex();

				if (pos > 0) {
					// For example, "X/$" gives pos 2 and "Add = X = RTP1": both the "$" and the
					// character before it are dropped.
					repMsg += "Add = " + terminationId.substring(0, pos - 1) + " = ";
					// RTP
					terminationId = "RTP" + Integer.toString(nVoiceAudioIndex + 1);
					repMsg += terminationId;
				}
				else if (pos == 0) {
	                // A bare "$" names the chosen RTP termination directly, on a new line, with a
	                // comma first when the reply already holds an Add.
	                terminationId = "RTP" + Integer.toString(nVoiceAudioIndex + 1);
		            if (repMsg.indexOf("Add =") >= 0) {
		            	repMsg += ",";
	            	}
		            repMsg += "\nAdd = " + terminationId;
	            } else {
	            	repMsg += "Add = " + terminationId;
	            }
				// The channel is worked out again from the final termination name, so an explicit
				// RTP2 selects the secondary channel.
				nVoiceAudioIndex = PRI_VOICEAUDIO;
				if (terminationId.indexOf("RTP1") == -1) nVoiceAudioIndex =  SCD_VOICEAUDIO;

				////////////////// START : ADD //////////////////
				
				rest = rest.substring(extractStrPosition);
		        // Skips the rest of the Add line so that rest starts at its first block.
		        rest = rest.substring(rest.indexOf("\n") + 1);
				if(rest.indexOf("Events") == 0) {
					mRequestId = ExtractStr(this, rest, "Events=", "{");
					extractStrPosition = rest.indexOf("},");
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition + 2);
						rest = rest.substring(rest.indexOf("\n") + 1);
					} else {
						extractStrPosition = rest.indexOf("}\n,\n");
						if (extractStrPosition == -1) {
							break;
						}
						rest = rest.substring(extractStrPosition + 4);
					}
				}
				
				if(rest.indexOf("Signals") == 0) {
					
					String dCode = ExtractStr(this, rest, "data=", "}");
					dCode = dCode.substring(1, dCode.length()-1);
					
					MemoryUtility.memset(downCode, 0, downCode.length);
					
					downCode = dCode.getBytes();
					int size = dCode.length();
					Decode(downCode, size);
					extractStrPosition = rest.indexOf("},");
					
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition + 2);
						rest = rest.substring(rest.indexOf("\n") + 1);
					} else {
						extractStrPosition = rest.indexOf("}\n,\n");
						if (extractStrPosition == -1) break;
						rest = rest.substring(extractStrPosition + 4);
					}
				}
				// Same Media parsing as in Modify, except that the address is stored without a
				// reconnect check, because a new session is started below anyway.
				if (rest.indexOf("Media") == 0) {
					ExtractStr(this, rest, "Media", "{");
					rest = rest.substring(extractStrPosition);
					extractStrPosition = rest.indexOf("Stream=");
					rest = rest.substring(extractStrPosition);
					mStreamId = ExtractStr(this, rest, "Stream=", "{");
					rest = rest.substring(extractStrPosition);
					
					extractStrPosition = rest.indexOf("Mode");
					if (extractStrPosition != -1) {
						rest = rest.substring(extractStrPosition);
						String csMode = ExtractStr(this, rest, "Mode=", "}");
						if( csMode.compareTo("SendOnly") == 0){
							mRtpMode = RTP_MODE_SENDONLY;
						}
						else if( csMode.compareTo("ReceiveOnly") == 0){
							mRtpMode = RTP_MODE_RECVONLY;
						}
						else if( csMode.compareTo("Inactive") == 0){
							mRtpMode = RTP_MODE_INACTIVE;
						}
						else {
							mRtpMode = RTP_MODE_SENDRECV;
						}
					}
					
					extractStrPosition = rest.indexOf("Remote");
					//////////////////////////////
					if (extractStrPosition != -1)
					{
						rest = rest.substring(extractStrPosition);
						extractStrPosition = rest.indexOf("c=INIP4");
						if (extractStrPosition != -1) {
							String csTmp = ExtractStr(this, rest, "c=INIP4", "\n");
							// Updates both the current and the previous address for this channel.
							SetRemoteAddr(csTmp,nVoiceAudioIndex);
						}
						extractStrPosition = rest.indexOf("a=ptime");
						if (extractStrPosition != -1) {
							String csTmp = ExtractStr(this, rest, "a=ptime:", "\n");
							
							m_MgcoPlsAttrs.m_AudioParam.PacketTime = Integer.parseInt(csTmp);
							
							log = "Audio frame len = " +  String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) + "\n";
							CMyLogger.writeTrace(log);
						}
						// portNum,IP
						extractStrPosition = rest.indexOf("m=audio");
						
						if (extractStrPosition != -1) {
					         
							String audioPart = rest.substring(extractStrPosition);
							rPort = ExtractStr(this, audioPart, "m=audio", "RTP");
					         
					        // Both the current and the previous port are set, so a later Modify
					        // with the same port does not reconnect.
					        m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex] = Integer.parseInt(rPort);
					        m_MgcoPlsAttrs.mRtpRemotePortPre[nVoiceAudioIndex] = m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex];
					        	 
//					         Codec Select
					         rest = audioPart.substring(extractStrPosition);
					         String cPayloadType = ExtractStr(this, rest, "AVP", "\n");
					         m_nPayloadType = Integer.parseInt(cPayloadType);
					         switch( m_nPayloadType ) {
					         case PCMU_8000_PT:
					         case PCMA_8000_PT:
					         case G729A_8000_PT:
					        	 break;
	  
					         default:
	      						log = "<MEGACO audio RTP/AVP> Illegal codec:" + String.valueOf(m_nPayloadType) + "\n";
								CMyLogger.writeError(log);
					        	 
					        	return;
					         }					         
						}
					}
//					 Codec Select End
				}
				// ***** End Of Media *****
					if (m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex] != 0) {
						// Only an Add that leaves a remote port set answers with SDP and asks for
						// an RTP start. The port stays nonzero from an earlier Add until a
						// Subtract resets it.
						repMsg += " {\nMedia { Stream = " + mStreamId +" {\nLocal {\nv=0\nc=IN IP4 " ;
						
				    	repMsg += m_MgcoPlsAttrs.mMyAddress + "\n";
				    	repMsg += "m=audio " ;
				        
				        repMsg += Integer.toString(m_MgcoPlsAttrs.mRtpLocalPort[nVoiceAudioIndex]);
// Codec Select					        
						if (m_nPayloadType == G729A_8000_PT){					
							repMsg += " RTP/AVP " + String.valueOf(m_nPayloadType) + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime)+"\n },\n";
						}
						else if (m_nPayloadType == PCMA_8000_PT) {
							// The local part writes 8 for PCMA and 0 for any other type that is
							// not G.729.
							repMsg += " RTP/AVP 8\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) +"\n },\n";
						}
						else {
							repMsg += " RTP/AVP 0\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) +"\n },\n";
						}
						MemoryUtility.memset(tmpMsg, 0, tmpMsg.length);

						repMsg += " Remote {\nv=0\nc=IN IP4 ";
				        repMsg += m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex]+ "\nm=audio ";
				        
						 repMsg += rPort;
// Codec Select					        
						if (m_nPayloadType == G729A_8000_PT){					
							repMsg += " RTP/AVP " + String.valueOf(m_nPayloadType) + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime)+"\n }}}}";
						}
						else {
							repMsg += " RTP/AVP " + m_nPayloadType + "\na=ptime:" + String.valueOf(m_MgcoPlsAttrs.m_AudioParam.PacketTime) +"\n }}}}";
						}
						/////////////////// END : ADD ///////////////////
						rest = rest.substring(extractStrPosition);
						rest = rest.substring(rest.indexOf("\n") + 1);
						// The start happens after the reply is sent, on the channel chosen last.
						isRTPStartRequested = 1;
					}
				}//******fin While(ADD)******* 

			 // ****** 3. Subtract Method ***************

				if (rest.indexOf("Subtract") == 0) {
					// A comma means more commands follow this Subtract.
					extractStrPosition = rest.indexOf(",");
					isRTPStopRequested = 1;
					nVoiceAudioIndex = PRI_VOICEAUDIO;
					if (rest.indexOf("RTP1") == -1) nVoiceAudioIndex =  SCD_VOICEAUDIO;

					if (extractStrPosition == -1) {
						repMsg += "\nSubtract = "
								+ ExtractStr(this, rest, "Subtract=", "}");
						// Statistics are added unless the last four characters of the reply
						// contain IPT. A Subtract whose termination name ends in IPT therefore
						// gets no statistics.
						if (repMsg.indexOf("IPT", repMsg.length() - 4) == -1)
						{
							repMsg +=  AddStatisticsInfo(nVoiceAudioIndex);
						}
						// Last command: leaves the command loop.
						break;
					} else {
						// Adds a separator unless the reply is within three characters of its last
						// '{', that is, when nothing has been written into the current block yet.
						if ( (repMsg.length() - repMsg.lastIndexOf('{')) > 3) {
							repMsg += ",\n";
						}
						repMsg += "Subtract = "
								+ ExtractStr(this, rest, "Subtract=", ",");
						if (repMsg.indexOf("IPT", repMsg.length() - 4) == -1)
						{
							repMsg +=  AddStatisticsInfo(nVoiceAudioIndex);
						}
						rest = rest.substring(extractStrPosition);
						rest = rest.substring(rest.indexOf("\n") + 1);
					}
				}
				// Counts commands for the comma placed before the next Modify.
				i++;
			}
		
		// REPLY
		repMsg = repMsg + ("\n }\n }\n");
		
		// The header has the same layout as in SendServiceChange: the length is the text length
		// plus 4.
		int sndSize = repMsg.length();

		byte tpktMsg[] = new byte[TPKT_SIZE];
		tpktMsg[0] = (byte)TPKT_VERSION;
		tpktMsg[1] = (byte)0;
		tpktMsg[2] = (byte)((sndSize+TPKT_SIZE) >>8);
		tpktMsg[3] = (byte)((sndSize+TPKT_SIZE) & 0xff);

		try {
			if (outStream != null) {
				// Locks outStream so that a Notify written from another thread cannot fall between
				// this header and this body.
				synchronized (outStream) {
   				outStream.write(tpktMsg);
				outStream.write(repMsg.getBytes());
				}
			}
		}
		catch (IOException e) {
			log = "Send Megaco NG for Transaction = " + tid + ": repMsg = " + repMsg;
			CMyLogger.writeError(log + System.getProperty("line.separator"));
			// A failed send returns before m_bKeepAlive is set and before any RTP action.
			return;
		}
		
		// Proof of life for the health check, set only after a reply has been written.
		m_MgcoPlsAttrs.m_bKeepAlive = true; //responsed contolmsg

		if ( isRTPStartRequested == 1 ) {
			
			mgcoPlsAgtListener.onStartVoice();
			
			// The channel is stopped first, so a running session is replaced and not duplicated.
			StopVoice(nVoiceAudioIndex);

            // Receive-only and inactive streams get no StartVoice.
            if ((mRtpMode != RTP_MODE_INACTIVE) && (mRtpMode != RTP_MODE_RECVONLY)) {
				StartVoice(nVoiceAudioIndex);
			}
		}

		// *************** Stop Process *****************
		if ( isRTPStopRequested == 1 ) {

			mgcoPlsAgtListener.onRtpStopReqed();

			StopVoice(nVoiceAudioIndex);

			// RAS runs on only while failback is on (ExecutePostRasProc)
			if(GetRegSrvKind() == REG_SRV_SECONDARY && m_pRas != null) {
				m_pRas.PrepareForFailback();//from Secondary then run failback mode
			}

			// Zeroing both ports makes the next Modify see a port change and reconnect. A later
			// Add without media then answers with no SDP and starts nothing.
			m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex] = 0;
			m_MgcoPlsAttrs.mRtpRemotePortPre[nVoiceAudioIndex] = 0;

		}
		// RTP ReConnect Process
		if(isRTPReConnectRequested) {

			// Runs after any start or stop above, on the same channel index.
			mgcoPlsAgtListener.onRtpReconnectReqed();

			// Stop Rtp Session and Set RTP Start Information.
			StopVoice(nVoiceAudioIndex);
			if ((mRtpMode != RTP_MODE_INACTIVE) && (mRtpMode != RTP_MODE_RECVONLY)) {
				StartVoice(nVoiceAudioIndex);
			}
		}
	}

    /**
     * Removes every space character. Tabs and newlines stay, so the parser can still move from
     * line to line with indexOf("\n"). replaceAll removes all spaces in one pass, so the loop body
     * runs at most once.
     */
    private String RemoveSP(String incstr) {
    	String str = incstr;
        // **********************************************************************
        // delete \0x20: white space
        // **********************************************************************
        while (str.indexOf(" ") != -1 ) {
               str = str.replaceAll(" ","");
        }
		return str;
    }
	/**
	 * Returns the text between the first "from" and the first "to" after it, and moves the agent's
	 * extractStrPosition just past "to". For example, "Transaction=12{" with "{" gives "12" and
	 * position 15. If either marker is missing, it returns an empty string and leaves the position
	 * unchanged.
	 */
	private String ExtractStr(MgcoPlsAgent mgcoplsAgent, String msg, String from, String to) {
		String msgExtract = "";

	    int pos1 = msg.indexOf(from);
	    // The search for "to" starts after "from", so a "to" that appears earlier is not matched.
	    int pos2 = msg.indexOf(to,from.length() + pos1);

	    if (pos1 != -1 && pos2 != -1) {
	        pos1 += from.length();
	        msgExtract = msg.substring(pos1, pos2) ;
	        mgcoplsAgent.extractStrPosition = pos2 + to.length();
	    }
	    return msgExtract;
	}

	/*
	 * Convert IP Code (character) to Data Code
	 * 
	 * @param aCode	character of IP Code
	 * @param len	length of aCode
	 */
	void Decode(byte[] aCode, int len)
	{
		// Walks the hex text of one Signals data value from the start. It matches the code prefix
		// at pos, and each handler returns the next position. Unknown codes advance two
		// characters.
		int pos;
		String aCodeStr = new String(aCode);

		// At least DEFAULT_DOWNCODE_LEN characters must remain. With len 10 the loop runs for pos
		// 0 to 6.
		for (pos = 0; pos < len - DEFAULT_DOWNCODE_LEN + 1; ) {
            // IP Code(AA) at the end of the code: keep-alive request
            if (aCodeStr.regionMatches(pos + len - DOWN_REQUEST_UP.length(), DOWN_REQUEST_UP, 0, DOWN_REQUEST_UP.length()))
            {
            	// The test above can only be true at pos 0, where it looks at the last two
            	// characters; for any larger pos the offset is past the end and regionMatches
            	// returns false. So data that ends in AA is answered at once as a keep-alive, and
            	// nothing else in it is decoded.
            	long curKaTime = System.currentTimeMillis()/1000;
	            // The first request only records its time. After that, each gap moves the average
	            // 1/16 of the way toward the new sample: an average of 30 s and a gap of 46 s give
	            // 31. If the average is zero, the first sample replaces it.
	            if (preKaTime > 0) {
	                long tmpKaTime;
	                tmpKaTime = curKaTime - preKaTime;
	                if (tmpKaTime < 0) {
	                   tmpKaTime = Long.MAX_VALUE - tmpKaTime;
	                }
	                if (setKaTime == 0) {
	                	setKaTime = tmpKaTime;
	                } else {
	                	setKaTime += (tmpKaTime - setKaTime)/16;
	                }
	            }
	            preKaTime = curKaTime;
		
				pos = HandleDwReqUp(pos, aCode);
				break;
			}
			// IP Code(AA)
			else if (aCodeStr.regionMatches(pos, DOWN_REQUEST_UP, 0, DOWN_REQUEST_UP .length()))
			{
				pos = HandleDwReqUp(pos, aCode);
			}
			// IP Code(AD)
			else if (aCodeStr.regionMatches(pos, DOWN_REQUEST_STATUS1, 0, DOWN_REQUEST_STATUS1 .length()))
			{
				// terminal status requests are not answered
				if (aCodeStr.regionMatches(pos + 2, DOWN_REQUEST_HARD, 0, DOWN_REQUEST_HARD.length())) {
				} else if (aCodeStr.regionMatches(pos + 2, DOWN_REQUEST_SPKR, 0, DOWN_REQUEST_SPKR.length())) {
				} else if (aCodeStr.regionMatches(pos + 2, DOWN_REQUEST_MIC, 0, DOWN_REQUEST_MIC.length())) {
				}
				// AD status requests are skipped as four characters, with no reply.
				pos += (LENOF_UNKNOWN_DOWNCODE + DOWN_REQUEST_STATUS_LENGTH);

			}
			// IP Code(DF)
			else if (aCodeStr.regionMatches(pos, DOWN_REQUEST_STATUS2, 0, DOWN_REQUEST_STATUS2 .length()))
			{
				if (aCodeStr.regionMatches(pos + 2, DOWN_REQUEST_HARD, 0, DOWN_REQUEST_HARD.length())) {
					// DF 00 is the hardware request that completes login.
					pos = HandleDwReqHard(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 2, DOWN_REQUEST_LOCALE, 0, DOWN_REQUEST_LOCALE.length())) {
					pos = HandleDwReqLocale(pos, aCode);
				} else {
					// unKnow code.
					pos += (LENOF_UNKNOWN_DOWNCODE + DOWN_REQUEST_STATUS_LENGTH);
				}

			}
			// IP Code(A00)
			else if (aCodeStr.regionMatches(pos, DOWN_SEL_CONTROL, 0, DOWN_SEL_CONTROL.length())) {
				// The total length is passed along, so the handler can check that four characters
				// are left.
				pos = HandleDwSELControl(pos, aCode, len);
			}
			// IP Code(A10)
			else if (aCodeStr.regionMatches(pos, DOWN_BOV1_CONTROL, 0, DOWN_BOV1_CONTROL.length())) {
				pos = HandleDwBOV1Control(pos, aCode);
			}
			// IP Code(DC)
			else if (aCodeStr.regionMatches(pos, DOWN_BOV2_CONTROL, 0, DOWN_BOV2_CONTROL.length()))	{
				pos = HandleDwBOV2Control(pos, aCode, len);
			}
			// IP Code(DA)
			else if (aCodeStr.regionMatches(pos, DOWN_COUNTRY_CODE, 0, DOWN_COUNTRY_CODE.length())) {
				pos = HandleDwCountryCode(pos, aCode);
			}
			// IP Code(D8)
			else if (aCodeStr.regionMatches(pos, DOWN_IP, 0, DOWN_IP.length()))
			{
				// D8 codes: two characters of length at pos+2, then the sub-code at pos+4.
				if (aCodeStr.regionMatches(pos+4, DOWN_IP_TONETYPE, 0, DOWN_IP_TONETYPE.length())) {
					pos = HandleDwIpToneType(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_PASSWORD, 0, DOWN_IP_PASSWORD.length())) {
					pos = HandleDwIpPassword(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_LOGOUT, 0, DOWN_IP_LOGOUT.length())) {
					pos = HandleDwIpLogout(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_DOWNLOAD, 0, DOWN_IP_DOWNLOAD.length())) {
					pos = HandleDwIpDownload(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_BACKUP, 0, DOWN_IP_BACKUP.length())) {
					pos = HandleDwIpBackup(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_TONE, 0, DOWN_IP_TONE.length())) {
					pos = HandleDwIpTone(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_PB, 0, DOWN_IP_PB.length())) {
					pos = HandleDwIpPB(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_DTMFTONEMODE, 0,	DOWN_IP_DTMFTONEMODE.length())) {
					pos = HandleDwIpDTMFToneMode(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_QOS, 0, DOWN_IP_QOS.length())) {
					pos = HandleDwIpQoS(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_LIBRASVRINFO, 0, DOWN_IP_LIBRASVRINFO.length())) {
					pos = HandleDwIpLibraSvrInfo(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_SPLEVELPAT, 0, DOWN_IP_SPLEVELPAT.length())) {
					pos = HandleDwIpSplevelPat(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_TERMINALINFO, 0, DOWN_IP_TERMINALINFO.length())) {
					pos = HandleDwIpTerminalInfo(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_NOLICENSE, 0, DOWN_IP_NOLICENSE.length())) {
					// After the no-license code the socket is closed, so decoding stops here.
					HandleDwIpNoLicense(pos, aCode);
					break;
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_DTMFCONFIG, 0, DOWN_IP_DTMFCONFIG.length())) {
					pos = HandleDwIpDTMFConfig(pos, aCode);
				} else if (aCodeStr.regionMatches(pos + 4, DOWN_IP_LINK_INFO, 0, DOWN_IP_LINK_INFO.length())){
					pos = HandleDwIpLinkInfo(pos, aCode);
				} else {
					// Unknown D8 sub-code: skip its stated length. For example, length 03 advances
					// 4 + 3*2 = 10 characters.
					pos = pos + 4 + (Character2Int(aCode, pos + 2, 2) * 2);
				}
			}
			// IP Code(AC)
			else if (aCodeStr.regionMatches(pos, DOWN_CLEAR, 0, DOWN_CLEAR.length()))
			{
				pos = HandleDwClear(pos, aCode);
			}
			// IP Code(AE)
			else if (aCodeStr.regionMatches(pos, DOWN_NOP1, 0, DOWN_NOP1.length()))
			{
				pos = HandleDwNOP1(pos, aCode);
			}
			// IP Code(AF)
			else if (aCodeStr.regionMatches(pos, DOWN_NOP2, 0, DOWN_NOP2.length()))
			{
				// Skipped as four characters.
				pos += 4;
			}
			// IP Code(C0)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_CONTROL, 0, DOWN_LCD_CONTROL .length()))
			{
				pos = HandleDwLCDControl(pos, aCode);
			}
			// IP Code(C1)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_WRITE, 0, DOWN_LCD_WRITE .length()))
			{
				pos = HandleDwLCDWrite(pos, aCode);
			}
			// IP Code(C2)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_STORE_BUFFER, 0, DOWN_LCD_STORE_BUFFER.length()))
			{
				pos = HandleDwLCDStoreBuffer(pos, aCode);
			}
			// IP Code(C3)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_STORE_BUFFER_4, 0, DOWN_LCD_STORE_BUFFER_4.length()))
			{
				// Unsupported.
				pos += 4;
			}
			// IP Code(C5)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_STORE_BUFFER_NOKANA, 0, DOWN_LCD_STORE_BUFFER_NOKANA.length()))
			{
				// Unsupported.
				pos += 4;
			}
			// IP Code(C6)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_SELECT_ROW, 0, DOWN_LCD_SELECT_ROW.length()))
			{
				pos = HandleDwLCDSelectRow(pos, aCode);
			}

			// IP Code(DB)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_KEYSTRIP, 0, DOWN_LCD_KEYSTRIP.length()) &&
					 ((Character2Int(aCode, pos + 2, 2) >= 0x20 && Character2Int(aCode, pos + 2, 2) <= 0x33) || Character2Int(aCode, pos + 2, 2) == 0x5c))
			{
				// DB counts as a keystrip code only for argument bytes 0x20 to 0x33 or 0x5C. Other
				// DB codes go on to the later tests and, if none match, skip two characters.
				pos = HandleDwLCDKeystripBuffer(pos, aCode, len);
			}
			// IP Code(C7)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_SELECT_COLUMN, 0, DOWN_LCD_SELECT_COLUMN.length()))
			{
				pos = HandleDwLCDSelectColumn(pos, aCode);
			}
			// IP Code(C8)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_SCROLL, 0, DOWN_LCD_SCROLL.length())) {
				// C8 (scroll) is skipped as four characters.
				pos += 4;
			}
			// IP Code(C9)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_BUFFER, 0,
					DOWN_LCD_BUFFER.length())) {
				pos = HandleDwLCDBuffer(pos, aCode, len);
			}
			// IP Code(CA)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_BUFFER_LINE, 0, DOWN_LCD_BUFFER_LINE.length())) {
				pos = HandleDwLCDBufferLine(pos, aCode, len);
			}
			// IP Code(CC)
			else if (aCodeStr.regionMatches(pos, DOWN_LCD_INDICATE_ROW, 0, DOWN_LCD_INDICATE_ROW.length())) {
				pos = HandleDwLCDIndicateRow(pos, aCode);
			}

			// IP Code(8)
			else if (aCodeStr.regionMatches(pos, DOWN_LED_CONTROL, 0, DOWN_LED_CONTROL.length())) {
				// Any code that starts with 8 and was not matched above ends up here.
				pos = HandleDwLEDControl(pos, aCode);
			}

			// IP Code(E)
			else if (aCodeStr.regionMatches(pos, DOWN_LED_CONTROL2, 0, DOWN_LED_CONTROL2.length()))	{
				pos = HandleDwLEDControl2(pos, aCode);
			} else {
				// Unknown Code.
				pos = pos + 2;//At least, This nextPos
			}
		}

	}
	
	/*
	 * Add Statistics Information.<br>
	 *  
	 * @param nVoiceAudioIndex voice audio index
	 * @return statistics part of the reply, or an empty string
	 */
	private String AddStatisticsInfo(int nVoiceAudioIndex) {
		// Builds a Statistics block from the channel's RTP counters. It returns an empty string
		// for a missing launcher, for missing statistics, or for an index other than 0 or 1.
		String nSendBuf = "";
		// The loss rate uses the default locale's number format with at most one fraction digit,
		// so the decimal and grouping separators follow the device locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 1 );

		 RtcpCommunicator.RtpStatistics st = null;
		 switch (nVoiceAudioIndex) {
		 case PRI_VOICEAUDIO:
		 case SCD_VOICEAUDIO:
			 if( audio_app[nVoiceAudioIndex] == null) {
				 nSendBuf = "";
				 break;
			 }
			st = audio_app[nVoiceAudioIndex].getRtpStatistics();
			if(st == null) {
				nSendBuf = "";
			} else {
				nSendBuf = "{\nStatistics{\n";
			 	nSendBuf += "rtp/ps=" + st.nSendPkt +",\n";
				nSendBuf += "rtp/pr=" + st.nRecvPkt +",\n";
				nSendBuf += "rtp/pl=" + nf.format(st.lossRate) +",\n";
				nSendBuf += "rtp/jit=" + st.jitter +",\n";
				nSendBuf += "rtp/delay=" + st.delay +",\n";
				nSendBuf += "nt/dur=" + st.duration +",\n";
				nSendBuf += "nt/os=" + st.nSendOct +",\n";
				nSendBuf += "nt/or=" + st.nRecvOct +"\n";
				nSendBuf += "}\n}\n";
			}
			 break;
		 default:
			 nSendBuf = "";
			 break;
		 }

		 return nSendBuf;
	}
	
	/*
	 * Convert Hex digits to Decimal Number
	 *
	 * @param aCode		Code string
	 * @param pos		Start position of buffer to get Character Code
	 * @param aDigit	buffer size of Character Code (unit: character)
	 * @return int		Decimal number
	 */
	private int Character2Int(byte[] aCode, int pos, int aDigit) // for AscNumber
	{
		// Reads aDigit uppercase hex characters from pos, most significant first: "1A" gives 1*16
		// + 10 = 26. Any other character, lowercase included, adds 0 for its digit. A negative pos
		// gives 0. The caller must keep pos + aDigit inside the array.
		int ret = 0, i = 0;
		
		if( pos >= 0 ) {
			for (i = pos; i < pos + aDigit; i++)
			{
				ret *= 16;

				if (('0' <= aCode[i]) && (aCode[i] <= '9'))
				{
					ret += aCode[i] - '0';
				}
				else if (('A' <= aCode[i]) && (aCode[i] <= 'F'))
				{
					ret += aCode[i] - 'A' + 10;
				}
			}
			return ret;
		}
		return ret;
	}
	
	/*
	 * Convert ASCII to String
	 *
	 * @param aCharacter	ASCII
	 * @param pos		Start position of buffer to get Character Code
	 * @param aDigit	Num of character
	 * @return string
	 */
	private String ASCII2String(byte[] aCharacter, int pos, int aDigit) {
		// Turns aDigit hex pairs into one display character each. 7E and 7F become > and <; codes
		// above space and below '}' are kept; everything else becomes a space. For example,
		// "41427E" with aDigit 3 gives "AB>".
		int i = 0;
		int charCode = 0;
		String ret= "";
		
		if (pos >= 0)
		{
			for (i = 0; i < aDigit; i++) {
				charCode = Character2Int(aCharacter, i*2 + pos, 2);

				if ( charCode == LCD_ARROW_R) {
					ret += STRING_ARROW_R;
				}
				else if ( charCode == LCD_ARROW_L) {
					ret += STRING_ARROW_L;
				}
				else if ((charCode > ' ') && (charCode < '}'))
				{
					ret += Character.toString((char)charCode);
				}
				else {
					ret += STRING_SPACE;
				}
			}
			return ret;
		}
		return "";
	}
	
	///////////////////////////////////////////////////////////////////
	
	public boolean SendLoginPassword(String encPasswd, int aPasswordLen, boolean isCancelPass) {
		// When isCancelPass is false, or the length is zero, it sends the fixed no-password code.
		// Otherwise it builds FA, a length byte, the second prefix, each password character as two
		// hex digits and a 00 terminator, all in uppercase. A 4-character password gives a length
		// of 2 + 4 + 3 = 9, written as "09". aPasswordLen must not exceed encPasswd.length(), and
		// a character above 0xFF would produce more than two digits.
		boolean retval = true;
		int passwdLen = aPasswordLen;
		String passData = "";
		
		if(isCancelPass == false) {
			retval =  SendIptUpCode(UP_IP_LOGIN_NOPASS);
		}else {
			
			if (passwdLen>0) {
				int	aTreatmentLen	= 2 + passwdLen;
				String pTtreatment = String.format("%02x", aTreatmentLen+3);
				passData = UP_IP_LOGIN_PASSWD1 + pTtreatment + UP_IP_LOGIN_PASSWD2;
				
				String passHex = "";
				for (int i = 0; i < passwdLen; i++) {
					char chr = encPasswd.charAt(i);
					passHex += String.format("%02x", (int) chr);
				}
				passData += passHex;
				// Uppercasing covers the lowercase %02x output of both the length and the password
				// bytes.
				passData = passData.toUpperCase();
				passData += "00";	//'\0'

				// the password itself is kept out of the trace log
				log = "MEGACO SendIptUpCode: Code = " + UP_IP_LOGIN_PASSWD1 + pTtreatment + UP_IP_LOGIN_PASSWD2 + "****";
				// The trace shows the lowercase length, because it is built from pTtreatment and
				// not from the uppercased passData.
				CMyLogger.writeTrace(log + System.getProperty("line.separator"));
				return SendNotify(passData);
			}
			retval =  SendIptUpCode(UP_IP_LOGIN_NOPASS);

		}
		return retval;
	}

	private boolean SendNotify(String IptCode) 
	{
		// Wraps an up code in a Notify on termination IPT, reusing the transaction, context and
		// request id of the last received request, and frames it with a TPKT header like the reply
		// in HandleMgcoPls.
		String sMsg = "MEGACO/1 [";
		sMsg += m_MgcoPlsAttrs.mMyAddress + "]:";
		sMsg += Integer.toString(m_MgcoPlsAttrs.mMyCallCtrlPort) + "\n";
		sMsg += "Transaction" + " = ";
		sMsg += Integer.toString(mTransactionId) + " {\n";
		sMsg += "Context = " + mContextId + " {\n";
		sMsg += "Notify = IPT {\n";
		sMsg += "ObservedEvents = ";
		sMsg += mRequestId + " {dkt/up{data=\"";
		sMsg += IptCode + "\"}}\n";
		sMsg += " }\n";
		sMsg += " }\n";
		sMsg += " }\n";
		// Add Tpkt Header
		int sndSize = sMsg.length();

		byte sndData[] = new byte[TPKT_SIZE];
		
		sndData[0] = (byte)TPKT_VERSION;
		sndData[1] = (byte)0;
		sndData[2] = (byte)((sndSize+TPKT_SIZE) >>8);
		sndData[3] = (byte)((sndSize+TPKT_SIZE) & 0xff);

		try {
			if (outStream != null) {
				// Uses the same lock as the reply write, so header and body from different senders
				// stay together. Callers include the agent thread, MakeMegacoCall and the sound
				// manager's onPBEODEvent.
				synchronized (outStream) {
				outStream.write(sndData);
				outStream.write(sMsg.getBytes());
				}
			}
		}
		catch (IOException e) {
			log = "Send Notify NG IPU:" +  m_MgcoPlsAttrs.mIpuAddress + "\n";
			CMyLogger.writeError(log);
			return false;
		}

		return true;
	}

	/*
	 * Send Up Code
	 * 
	 * @param	aCode		Code
	 * @return	bool		true=success false=fail
	 */
	public boolean SendIptUpCode(String aCode) {
		// The comparison is by reference, so the trace is skipped only for the UP_NULL constant
		// itself. HandleDwReqUp sends that constant for every keep-alive request.
		if (aCode != UP_NULL) {
			log = "MEGACO SendIptUpCode: Code = " + aCode;
			CMyLogger.writeTrace(log + System.getProperty("line.separator"));
		}
		
		return SendNotify(aCode);
	}

	// not used
	public void SetSoundOutDeviceID(int nSoundOutDevID){
	}
	
	// not used
	public int SetVoiceInDeviceID(int nVoiceAudioIndex,	int nVoiceInDevID){
		return 0;
	}

	// not used
	public int SetVoiceOutDeviceID(int nVoiceAudioIndex, int nVoiceOutDevID){
		return 0;
	}

	// not used
	public int GetVoiceOutDeviceID(int nVoiceAudioIndex) {
		return 0;
	}

	public boolean IsVoiceAudioUsed(int nVoiceAudioIndex) {
		// Indices other than PRI_VOICEAUDIO and SCD_VOICEAUDIO count as not used, without touching
		// the array.
		boolean isUsed;
	
		switch (nVoiceAudioIndex) {
	       case PRI_VOICEAUDIO :
	       case SCD_VOICEAUDIO :
	    	   if ( !(audio_app[nVoiceAudioIndex].isRunning() == 0) ) {// Running State
	    		   isUsed = true;
	    	   }
	    	   else {
	    		   isUsed = false;
	    	   }
              break;

	       default:
	           isUsed = false;
	    }

		return isUsed;
	}
	
	/*
	 * Change Voice Audio DeviceID (not used)
	 */
	public boolean ChangeVoiceAudioDev(int nVoiceAudioIndex, int nOutDevID, int nInDevID) {
		return true;
	}

	public boolean ControlMicMute(int nSpkPhoneInDevID, boolean bMute) {

		// Only the primary channel is muted. The device id is not used.
		audio_app[PRI_VOICEAUDIO].setMute(bMute);

		return true;
	}
	
	public boolean isMicMuteOn() {
		return audio_app[PRI_VOICEAUDIO].isMuteOn();
	}
	
	public void ReStartAudioSound() {
		m_SoundMan.restartAudioSound();	
	}

	/**
	 * Queued so the check runs on the agent thread. Receive errors in run() also queue it, after
	 * clearing m_bKeepAlive.
	 */
	public void requestHealthCheck() {
		mgcoPlsProcReqQue.enqueue(MGCOPLS_HEALTHCHK_REQ);
	}

	public void requestRestartMegaco() {
		mgcoPlsProcReqQue.enqueue(MgcoPlsAgent.MGCOPLS_RESTART_REQ);
	}
	
	public void requestInitMegaco() {
		mgcoPlsProcReqQue.enqueue(MGCOPLS_INIT_REQ);
	}

	private int HandleDwReqUp(int  pos, byte[] aCode){
		// Every AA request is answered with the UP_NULL code and takes two characters.
		SendIptUpCode(UP_NULL);
		pos += 2;
		return pos;
	}

	private int  HandleDwReqHard(int pos, byte[] aCode){
		// A DF 00 request marks login as complete, queues the license mode Notify and answers with
		// the hardware information code. The queued Notify goes out on a later pass of run(),
		// after this answer.
		mgcoPlsAgtListener.onLoginCompleted();
		sendLicenseModeReq();
		SendIptUpCode(UP_HARD_INFORMATION);
		return pos + 4;
	}
	
	private int  HandleDwReqLocale(int pos, byte[] aCode){
		// Answered with the fixed locale code; the request takes four characters.
		SendIptUpCode(UP_LOCALE);

		return pos + 4;

	}
	
	private int HandleDwSELControl(int pos, byte[] aCode, int maxCode)	{
		// Needs four characters from pos, otherwise it skips two. The mode is the single hex digit
		// at pos+3, so "A002" gives 2.
		if(maxCode < pos + 4) {
			return pos + LENOF_UNKNOWN_DOWNCODE;
		}
		
		int aMode = Character2Int(aCode, pos + 3, 1);
		
		mgcoPlsAgtListener.onCtrlSel(aMode);

		return pos + 4;
	}

	// Softkey or BOV-1 Down Code...
	private int HandleDwBOV1Control(int pos, byte[] aCode)
	{
		String aCodeStr = new String(aCode);
		// Only "A107" reports BOV1 off. Every A10 code advances four characters.
		if (aCodeStr.regionMatches(pos + DOWN_BOV1_CONTROL.length(), DOWN_BOV1_OFF, 0, DOWN_BOV1_OFF.length())) {
			mgcoPlsAgtListener.onDownBOV1Off();
		}

		return pos + 4;
	}

	private int HandleDwBOV2Control(int pos, byte[] aCode, int maxCode){
		
		String aCodeStr = new String(aCode);

		//Recall function
		if (aCodeStr.regionMatches(pos + DOWN_BOV2_CONTROL.length(), DOWN_BOV2_RECALL, 0, DOWN_BOV2_RECALL.length())) {
			// Only "DC03" reports recall. Every DC code advances four characters.
			mgcoPlsAgtListener.onDownBOV2Recall();
		}

		return pos+4;
	}

    private int  HandleDwCountryCode(int pos, byte[] aCode){

        int nCountryCode;

        // The country code is the byte after DA, masked to its low three bits. "0F" gives 15 & 7 =
        // 7, which is above COUNTRYCODE_MAX, so USA_COUNTRYCODE is used.
        nCountryCode = Character2Int(aCode, pos + DOWN_COUNTRY_CODE.length(), 2);
        
        nCountryCode = nCountryCode & 0x07;
        
        if(nCountryCode > COUNTRYCODE_MAX){
        	CMyLogger.writeTrace("Illegal Country Code = " + String.valueOf(nCountryCode) + " \n");
        	nCountryCode = USA_COUNTRYCODE;
        }
        m_CountryCode = nCountryCode;
        
        // Applied to the tones only while no tone type has been received. After that, the tone
        // type from D8-10 takes precedence.
        if(m_CountryToneType == UNKNOWN_COUNTRY_TONETYPE) {
        	 m_SoundMan.setCountryToneType(m_CountryCode);
        }
    	
        return pos + 4;
    }

	// Handling Of TONE_TYPE Of "D8-10"
	private int HandleDwIpToneType(int pos, byte[] aCode) {

		int nLen = 0;
		int ctyToneType = 0;
		
		// Total length in characters is the length byte * 2 + 4, counting the D8 and length
		// characters. For example, 05 gives 14.
		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		
		ctyToneType = Character2Int(aCode, pos + 8, 2);
		
		if(ctyToneType > COUNTRY_TONETYPE_MAX){
        	CMyLogger.writeTrace("Illegal Country Tone Type = " + String.valueOf(ctyToneType) + " \n");
		}else{
			// A valid tone type is passed to the sound manager only when it differs from the
			// current one.
			if(m_CountryToneType == UNKNOWN_COUNTRY_TONETYPE || m_CountryToneType != ctyToneType) {
				m_CountryToneType = ctyToneType;
		        m_SoundMan.setCountryToneType(m_CountryToneType);
			}
		}
		
		return pos + nLen;
	}

	private int HandleDwIpPassword(int pos, byte[] aCode) {

		int nLen = 0, i = 0;

		byte szChallengeStr[] = new byte[CHALLENGE_STR_DATA_SIZE];

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		MemoryUtility.memset(szChallengeStr, 0, szChallengeStr.length);
		
		for (i = 0; i < CHALLENGE_STR_DATA_SIZE; i++) {
			// Each challenge byte is two hex characters starting at pos+10, so "3F" becomes 63.
			szChallengeStr[i] = (byte) Character2Int(aCode, pos + 10 + i * 2, 2);
		}

		// The listener gets the raw challenge. The encoded answer comes back later through
		// SendLoginPassword.
		mgcoPlsAgtListener.onHandleLoginPasswd(szChallengeStr);
		
		pos += nLen;
		
		if (m_pRas != null) {
		    // Without a RAS thread, only the listener is told.
		    m_pRas.SetRasSeqKind(RASAgent.RAS_SEQ_MOBILITY_AUTH);// Send Login after Sending TerminalInfo...
		}
	
		return pos;
	}
	
	private int HandleDwIpLogout(int pos, byte[] aCode) {

		int nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		
		// Stop RTP Session
		mgcoPlsAgtListener.onStartLogout();
				
		// Reason Codes:
		//	 0: Login prompt
		//	 2: Wrong Password
		//	 4: Too many concurrent users
		//	 6: DN in use
		int nReason = Character2Int(aCode, pos + 8, 2);
		
		switch(nReason) {
		case LOGOUT_REASON_LOGIN_PROMPT:
			// Set only for these two reasons, so a connection drop that follows is logged and not
			// treated as link failure.
			setIsWaitLogoutCompleted(true);
			mgcoPlsAgtListener.onLogoutRequest();
			break;
		case LOGOUT_REASON_WRONGPASS:
			setIsWaitLogoutCompleted(true);
			mgcoPlsAgtListener.onLogoutWrongPass();
			break;
		case LOGOUT_REASON_LICENSE_FULL:
			mgcoPlsAgtListener.onLogoutLicenseFull();
			break;
		case LOGOUT_REASON_DNBUSY:
			mgcoPlsAgtListener.onLogoutDNBusy();
			break;
		default:
			break;				
		}
		
		log = "Logout request reason:" + String.valueOf(nReason) + "\n";
		CMyLogger.writeTrace(log);
		
		return pos + nLen;
	}

	// Down Download... Immediately Send "Download NG".
	private int HandleDwIpDownload(int pos, byte[] aCode) {

		int nLen = 0;
		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		// Downloads are always refused, and the request's length is skipped.
		SendIptUpCode(UP_IP_DOWNLOAD_NG);
		return pos + nLen;
	}

	// Down Backup... Immediately Send "No backup".
	private int HandleDwIpBackup(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		SendIptUpCode(UP_IP_BACKUP_NG);
		return pos + nLen;

	}

	// IP Tone (D8-02)
	private int HandleDwIpTone(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		// The tone kind is the first data byte. The next three bytes go with it to the sound
		// manager.
		int kind = Character2Int(aCode, pos + 8, 2);

		mgcoPlsAgtListener.onPlayTone(kind);
		
		// Kinds 0x11 to 0x1A are only passed to the listener.
		if(kind == 0x19
				|| kind == 0x1a
				|| kind == 0x11
				|| kind == 0x12
				|| kind == 0x13
				|| kind == 0x14
				|| kind == 0x15
				|| kind == 0x16
				|| kind == 0x17
				|| kind == 0x18) {
			// ignore for text to speech
		}else {
			// Kind 7 waits in SetRBTDelayTimer until audio routing is ready, instead of being
			// registered at once.
			if (kind == 7) { // ring back tone
				//Have to call this method before call startSound because it will use ringer instance.
				SetRBTDelayTimer(kind, Character2Int(aCode, pos + 10, 2),
							Character2Int(aCode, pos + 12, 2), Character2Int(aCode, pos + 14, 2));
	            UCClientAudioManager.setModeOnRingingTone();
	            UCClientAudioManager.startAudioDevice();
			} else {
				// Kind 1, the kind that stopToneSound registers, cancels a waiting ring-back
				// without changing the audio mode.
				if (kind != 1) {
			        //Have to call this method before call startSound because it will use ringer instance.
			        UCClientAudioManager.setModeOnRingingTone();
			        UCClientAudioManager.startAudioDevice();
				} else {
					CancelRBTDelayTimer();
				}			
				
				//Other Tone Sound
				m_SoundMan.registerToneJob(Character2Int(aCode, pos + 8, 2), 
											Character2Int(aCode, pos + 10, 2), 
											Character2Int(aCode, pos + 12, 2), 
											Character2Int(aCode, pos + 14, 2));
			}
		}
		return pos + nLen;
	}

	// IP PB(D8-03):TelephoneNumbers
	private int HandleDwIpPB(int pos, byte[] aCode) {

		// Effect sound（PB）
		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		// One job per digit. The data holds the sub-code and one more byte, six shared parameter
		// bytes at pos+8 to pos+19, then the digits, so the digit count is length - 8. Length 0A
		// gives 2 digits and a step of 24 characters.
		for (int j = 0; j < Character2Int(aCode, pos + 2, 2) - 8; j++) {
			m_SoundMan.registerPBJob(Character2Int(aCode, pos + 8, 2), 
										Character2Int(aCode, pos + 10, 2), 
										Character2Int(aCode, pos + 12, 2), 
										Character2Int(aCode, pos + 14, 2), 
										Character2Int(aCode, pos + 16, 2), 
										Character2Int(aCode, pos + 18, 2), 
										Character2Int(aCode, pos + 20 + j * 2, 2));
		}
		return pos + nLen;
	}

	// DTMF tone mode: 2 = RFC2833 with the given payload type, otherwise negotiation
	private int HandleDwIpDTMFToneMode(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		int type = Character2Int(aCode, pos + 8, 2);
		
		// Type 2 selects RFC 2833 events with the payload type from the next byte. Any other type
		// sends DTMF in band with payload 255.
		if (type == 2) {
			audio_app[PRI_VOICEAUDIO].setDTMFType(UCClientAudioLauncher.DTMFTYPE_RFC2833);
			audio_app[PRI_VOICEAUDIO].setDTMFPayloadType(Character2Int(aCode, pos + 10, 2));
		} else {
			audio_app[PRI_VOICEAUDIO].setDTMFType(UCClientAudioLauncher.DTMFTYPE_INBAND);
			audio_app[PRI_VOICEAUDIO].setDTMFPayloadType(255);
		}		
		return pos + nLen;

	}

	/**
	 * Set QoS (DiffServ value for audio)
	 * @param pos offset
	 * @param aCode decoded data
	 * @return next offset
	 */
	private int HandleDwIpQoS(int pos, byte[] aCode) {
		
		int nLen = 0;
		int set_diffserv = 0;
		
		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		
		// The byte at pos+14 replaces m_DiffServ only when the byte at pos+12 is nonzero.
		// StartVoice uses the value for RTP sockets it opens later.
		set_diffserv = Character2Int(aCode, pos + 12, 2);

		if (set_diffserv != 0) {
			m_MgcoPlsAttrs.m_DiffServ = Character2Int(aCode, pos + 14, 2);
		}
		
		return pos + nLen;
	}
	
	// Unapplicable
	private int HandleDwIpLibraSvrInfo(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		return pos + nLen;
	}
	
	// SPLEVELPAT: skipped
	int HandleDwIpSplevelPat(int pos, byte[] aCode) {
		
		int nLen = 0;
		
		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		
		return pos + nLen;
	}

	
	// Handling Of " D8-04": TERMINALINFO
	private int HandleDwIpTerminalInfo(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		// Answers with two Notifies: first the fixed terminal info code, then one that carries a
		// display version string.
		SendIptUpCode(UP_IP_TERMINALINFO);

	    String lDispVersion = "434D4D566F49502D312E322E3600";
	    // The length byte is the string length / 2 + 2: 28 characters give 16, written as "10".
	    int  iSize = lDispVersion.length() / 2 + 2;
	    String sIpUpTerminalInfo = "FA" + String.format("%02X", iSize) + "A506" + lDispVersion;
	    
		SendIptUpCode(sIpUpTerminalInfo);


		return pos + nLen;
	}

	private int HandleDwIpNoLicense(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		CMyLogger.writeTrace("No more softphone license" + System.getProperty("line.separator"));
		try {
			// Closes the link and stops audio here, and Decode stops after this code.
			mSocket.close();
		}
		catch (IOException e){
		}
		mSocket = null;
		StopAudio();
		mgcoPlsAgtListener.onDownIpNoLicense();

		return pos + nLen;
	}	

  	// DTMF Configuration
	private int HandleDwIpDTMFConfig(int pos, byte[] aCode) {
  		
		int nLen = 0;
		int dtmfPayloadType = 0;
		int dtmfTxMode = 0;
		
		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;
		
		// The opcode is the byte at pos+6, and only 6 is accepted. Other opcodes are logged and
		// skipped by their length.
		int nOpCode = Character2Int(aCode, pos + 6, 2);
		
		if(nOpCode != 0x06) // OpCode should be 6 to set this.
		{
			log = "CMgcoPls::HandleDwIpDTMFConfig: Invalid OpCode. opCode = " + String.valueOf(nOpCode);
			CMyLogger.writeError(log + System.getProperty("line.separator"));
			return pos + nLen;
		}
		
		// The mode from pos+8 is passed to the primary launcher.
		dtmfTxMode = Character2Int(aCode, pos + 8, 2);
		
		dtmfPayloadType = Character2Int(aCode, pos + 10, 2);

		// Set audioLauncher.
		audio_app[PRI_VOICEAUDIO].setDTMFConfig(dtmfTxMode);

		return pos + nLen;

  	}

	/**
	 * retrieve LinkInfo and answer with the station id
	 */
	private int HandleDwIpLinkInfo(int pos, byte[] aCode) {

		int nLen = 0;

		nLen = Character2Int(aCode, pos + 2, 2) * 2 + 4;

		// Only opcode 4 is answered. Others are logged and skipped by their length.
		int nOpCode = Character2Int(aCode, pos + 6, 2);
		
		if(nOpCode != 0x04) // OpCode should be 4 to get this.
		{
			log = "CMgcoPls::HandleDwIpLinkInfo: Invalid OpCode. opCode = " + String.valueOf(nOpCode);
			CMyLogger.writeError(log + System.getProperty("line.separator"));
			return pos + nLen;
		}else{
			System.out.println("Receive IP Linkinfo GetRequest");
		}
		
		/* LinkInfo UP format is "FA LEN OP SSID 00" */
		String sIpUpLinkInfo = "FA";
		// The length byte counts the station id plus three: a 5-character id gives 8, written as
		// "08". The id bytes follow as hex.
		int iSize = RASAttributes.mStationId.length() + 3;
		sIpUpLinkInfo += String.format("%02X", iSize);
		sIpUpLinkInfo += "1905";
		sIpUpLinkInfo += RASAttributes.byte2HexBinaryStirng(RASAttributes.mStationId.getBytes()) + "00";

		SendIptUpCode(sIpUpLinkInfo);
		System.out.println("Send IP Linkinfo GetResponse:" + sIpUpLinkInfo);
		
		return pos + nLen;

  	}


	// Handling Of "AC" (Clear) Down Code
	private int HandleDwClear(int pos, byte[] aCode) {
		// Argument byte after AC. Two hex characters give 0 to 255, and only 0 to 127 trigger a
		// clear.
		int clearArg = Character2Int(aCode, pos + LENOF_UNKNOWN_DOWNCODE, 2);
		if (clearArg >= 0 && clearArg <= 127) {
			mgcoPlsAgtListener.onClear();
		}
		return pos + 4;
	}

 	/**
 	 * AE takes two characters.
 	 */
 	private int HandleDwNOP1(int pos, byte[] aCode){
 	// Dummy
		return pos + 2;
	}
 	
 	private int HandleDwLCDControl(int pos, byte[] aCode) {

		// Every C0 code, recognised or not, advances 2 + 2 = 4 characters.
		int nLen = 2;

		String aCodeStr = new String(aCode);
		// the control code follows "C0"
		int ctrlPos = pos + DOWN_LCD_CONTROL.length();
		
		// Clear the LCD Buffer Max Row.
		if ( aCodeStr.regionMatches( ctrlPos, DOWN_LCD_CONTROL_CLEAR_ALL, 0, DOWN_LCD_CONTROL_CLEAR_ALL.length()) ){
			mgcoPlsAgtListener.onClearBufferMaxRow();
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// Shift the LCD Buffer to the Right.
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_SHIFT_RIGHT,0, DOWN_LCD_CONTROL_SHIFT_RIGHT.length()) ) {
			mgcoPlsAgtListener.onShiftBufferRight();
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// Cursor
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_POINTER_LEFT, 0, DOWN_LCD_CONTROL_POINTER_LEFT.length())) {
			mgcoPlsAgtListener.onSetPointerLeft();
			nLen += LENOF_UNKNOWN_DOWNCODE;
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_POINTER_RIGHT,0, DOWN_LCD_CONTROL_POINTER_RIGHT.length())) {
			mgcoPlsAgtListener.onSetPointerRight();
			nLen += LENOF_UNKNOWN_DOWNCODE;
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_POINTER_BACK,0, DOWN_LCD_CONTROL_POINTER_BACK.length())) {
			mgcoPlsAgtListener.onSetPointerBack();
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// Back Space
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_BACK_SPACE,0, DOWN_LCD_CONTROL_BACK_SPACE.length()) ) {
			mgcoPlsAgtListener.onWriteBackSpace();
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// 2-space Character
		} else if ( (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_2_BLANK, 0, DOWN_LCD_CONTROL_2_BLANK.length())) ) {
			mgcoPlsAgtListener.onWriteBlank(2);
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// 4-space Character
		} else if (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_4_BLANK,0, DOWN_LCD_CONTROL_4_BLANK.length())) {
			mgcoPlsAgtListener.onWriteBlank(4);
			nLen += LENOF_UNKNOWN_DOWNCODE;
			// Refresh LCD
		} else if ( (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_INDICATE, 0, DOWN_LCD_CONTROL_INDICATE.length())) ) {
			//Write LCD
			mgcoPlsAgtListener.onBuffer2LCD();
			nLen += LENOF_UNKNOWN_DOWNCODE;
		} else if ( (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_CLEAR, 0, DOWN_LCD_CONTROL_CLEAR.length())) ) {
			mgcoPlsAgtListener.onClearBufferRow();
			nLen += LENOF_UNKNOWN_DOWNCODE;
		} else if ( (aCodeStr.regionMatches(ctrlPos, DOWN_LCD_CONTROL_INDICATE_ALL, 0, DOWN_LCD_CONTROL_INDICATE_ALL.length())) ) {
			mgcoPlsAgtListener.onClearBuffer2LCDAll();
			nLen += LENOF_UNKNOWN_DOWNCODE;
		} else {
			// Code wasn't recognised.
			nLen += LENOF_UNKNOWN_DOWNCODE;
		}

		return pos + nLen;
	}
 	
	/**
	 * One character from the byte after C1: "C141" writes "A".
	 */
	private int HandleDwLCDWrite(int pos, byte[] aCode) {
		mgcoPlsAgtListener.onDownLCDWrite(ASCII2String(aCode, pos + DOWN_LCD_WRITE.length(), 1));

		return pos + 4;

	}

	// IP Code(C2)
	private int	HandleDwLCDStoreBuffer(int pos, byte[] aCode) {
		// Stores one character in the buffer without refreshing the display. C0 18 or CC does the
		// refresh.
		mgcoPlsAgtListener.onWriteBuffer(ASCII2String(aCode, pos + DOWN_LCD_STORE_BUFFER.length(), 1));
 	    return pos + 4;
	}

	private int HandleDwLCDKeystripBuffer(int pos, byte[] aCode, int maxCode) {
		int moji_code;
		int set_direction;

		String BLANK_ROW;
		int keystrip_len = 10;
		int lcd_max_row = 9;
		int i;
		int j;
		int keystripCode;
		int t;
		int rightCode;

		BLANK_ROW = "                        ";
		// limit datalength
		if(16 > maxCode - pos){
			// With fewer than 16 characters left, the code is skipped as two characters.
			return (pos + 2);
		}
		
		// 5C fills display rows 4 to 8 with blanks and resets both half buffers to '0' characters.
		if (Character2Int(aCode, pos + 2, 2) == 0x5c) { // clear keystrip
			for (j = 4; j < lcd_max_row; j++) {
				mgcoPlsAgtListener.onSelectBufferRow(j);

				mgcoPlsAgtListener.onSelectBufferCol(0);

				mgcoPlsAgtListener.onWriteBuffer(BLANK_ROW);

				// Write LCD
				mgcoPlsAgtListener.onBuffer2LCD();
			}
			for(i=0;i<5;i++){
				for(j=0;j<24;j++){
					LeftKeystripsBuffer[i][j] = 0x30;
					RightKeystripsBuffer[i][j] = 0x30;
				}
			}
		} else {
			// The argument minus 0x20 selects the strip: 0 to 9 is left, 10 to 19 is right. Even
			// codes carry the first 14 characters of a half row, odd codes the last 10. For
			// example, 0x2C gives 12: right half, row 1.
			moji_code = Character2Int(aCode, pos + 2, 2) - 0x20;
			keystripCode = moji_code;
			if (moji_code <= 9) { /*display left*/
				if ((moji_code & 1) == 0) {
					/*It keeps data*/
					directionLCD[(moji_code) >> 1] = aCode[pos + 5];

					// Raw hex characters from pos+6 are copied as they are, not converted to
					// values.
					for (t = 0; t < 14; t++) {
						LeftKeystripsBuffer[(moji_code) >> 1][t] = aCode[pos + t + 6];
					}
					/*Judge Left or Right Scroll.  bit 1 determines*/
					set_direction = Character2Int(aCode, pos + 5, 1);
					// If bit 1 of the direction digit is clear, the tail is filled with '0' and
					// the row is shown now. Otherwise the row is shown when the odd code brings
					// its tail.
					set_direction = set_direction & 2;
					if (set_direction == 0) {
						/*Left Scroll*/

						for (t = 0; t < keystrip_len; t++) {
							LeftKeystripsBuffer[(moji_code) >> 1][t + 14] = 0x30;
						}
						SendLCDKeystripsBuffer(moji_code, keystripCode);
					}
				} else {
					for (t = 0; t < keystrip_len; t++) {
						LeftKeystripsBuffer[(moji_code) >> 1][t + 14] = aCode[pos + t + 6];
					}
					SendLCDKeystripsBuffer(moji_code, keystripCode);
				}
			} else if (moji_code <= 19) {
				rightCode = moji_code - 10;
				/*display Right*/
				if ((rightCode & 1) == 0) {
					// For right strips the direction is stored at keystripCode / 2, entries 5 to
					// 9, while the buffers use rightCode / 2, rows 0 to 4.
					directionLCD[(keystripCode) >> 1] = aCode[pos + 5];

					for (t = 0; t < 14; t++) {
						RightKeystripsBuffer[(rightCode) >> 1][t] = aCode[pos + t + 6];
					}
					set_direction = Character2Int(aCode, pos + 5, 1);
					set_direction = set_direction & 2;

					if (set_direction == 0) {
						/*Left Scroll*/

						for (t = 0; t < keystrip_len; t++) {
							RightKeystripsBuffer[(rightCode) >> 1][t + 14] = 0x30;
						}
						SendLCDKeystripsBuffer(rightCode, keystripCode);
					}
				} else {
					for (t = 0; t < keystrip_len; t++) {
						RightKeystripsBuffer[(rightCode) >> 1][t + 14] = aCode[pos + t + 6];
					}
					SendLCDKeystripsBuffer(rightCode, keystripCode);
				}
			}
		}
		
		// Both the clear and the write branches advance ten characters.
		return pos + 10;
	}
	
	/**
	 * Joins the left and right halves of row sideCode / 2 into one 48-character row and writes it
	 * to a display row between 8 and 4, with buffer row 0 going to display row 8.
	 */
	private void SendLCDKeystripsBuffer(int sideCode, int keystripCode) {
		int j = 0;
		int[] KeystripsParser = new int[5];
		KeystripsParser[0] = 8;
		KeystripsParser[1] = 7;
		KeystripsParser[2] = 6;
		KeystripsParser[3] = 5;
		KeystripsParser[4] = 4;
		
		int i=0;
		
		// When the low bit of the stored direction character is clear, the half row is
		// right-aligned. While its last pair reads 00, all pairs move one place right and "20", a
		// space, enters at the front. After at most twelve shifts a "20" reaches the end, so the
		// loop ends.
		if ((keystripCode >= 10) && ((directionLCD[(keystripCode) >> 1] & 1) == 0)) { /*RightScroll*/
			while (Character2Int(RightKeystripsBuffer[(sideCode) >> 1], 22, 2) == 0) {
				for (i = 23; i >= 3; i -= 2) {
					RightKeystripsBuffer[(sideCode) >> 1][i] = RightKeystripsBuffer[(sideCode) >> 1][i - 2];
					RightKeystripsBuffer[(sideCode) >> 1][i - 1] = RightKeystripsBuffer[(sideCode) >> 1][i - 3];
				}
				RightKeystripsBuffer[(sideCode) >> 1][1] = 0x30;
				RightKeystripsBuffer[(sideCode) >> 1][0] = 0x32;
			}
		}

		for (i = 0; i < 24; i++) {
			KeystripsBuffer[(sideCode) >> 1][i + 24] = RightKeystripsBuffer[(sideCode) >> 1][i];
		}
		if ((keystripCode < 10) && ((directionLCD[(keystripCode) >> 1] & 1) == 0)) { /*RightScroll*/
			while (Character2Int(LeftKeystripsBuffer[(sideCode) >> 1], 22, 2) == 0) {
				for (i = 23; i >= 3; i -= 2) {
					LeftKeystripsBuffer[(sideCode) >> 1][i] = LeftKeystripsBuffer[(sideCode) >> 1][i - 2];
					LeftKeystripsBuffer[(sideCode) >> 1][i - 1] = LeftKeystripsBuffer[(sideCode) >> 1][i - 3];
				}
				LeftKeystripsBuffer[(sideCode) >> 1][1] = 0x30;
				LeftKeystripsBuffer[(sideCode) >> 1][0] = 0x32;
			}
		}
		for (j = 0; j < 24; j++) {
			KeystripsBuffer[(sideCode) >> 1][j] = LeftKeystripsBuffer[(sideCode) >> 1][j];
		}
		mgcoPlsAgtListener.onSelectBufferRow(KeystripsParser[(sideCode) >> 1]);
		mgcoPlsAgtListener.onSelectBufferCol(0);
		// 24 display characters made from the 48 hex characters.
		mgcoPlsAgtListener.onWriteBuffer(ASCII2String(KeystripsBuffer[(sideCode) >> 1], 0, 24));

		// Write LCD
		mgcoPlsAgtListener.onBuffer2LCD();
	}

	 // Code C6 "Specifies Line Number"
	private int HandleDwLCDSelectRow(int pos, byte[] aCode) {

		mgcoPlsAgtListener.onSelectBufferRow(Character2Int(aCode, pos + DOWN_LCD_SELECT_ROW.length(), 2));

		return pos + 4;

	}

	private int HandleDwLCDSelectColumn(int pos, byte[] aCode) {

		mgcoPlsAgtListener.onSelectBufferCol(Character2Int(aCode, pos + DOWN_LCD_SELECT_COLUMN.length(), 2));

		return pos + 4;

	}

	private int HandleDwLCDBuffer(int pos, byte[] aCode, int maxCode) {

		// The length byte after C9 is the number of characters to write. At least linelen * 2
		// characters must remain, otherwise two are skipped. "C903414243" writes "ABC" and
		// advances 3*2 + 4 = 10.
		int linelen = Character2Int(aCode, pos + DOWN_LCD_BUFFER.length(), 2);

		if((linelen * 2) > maxCode - pos){
			return( pos + DOWN_LCD_BUFFER.length());
		}

		int len = 0;

		len = linelen * 2 + 4;

		mgcoPlsAgtListener.onWriteBuffer(
				ASCII2String(aCode, pos + 4, linelen));
		// Write LCD
		mgcoPlsAgtListener.onBuffer2LCD();

		return pos + len;
	}

	// IP Code(CA)
	private int HandleDwLCDBufferLine(int pos, byte[] aCode, int maxCode) {

		// Needs a full line of m_LcdMaxCol characters. If fewer remain it returns maxCode, which
		// ends Decode.
		if((m_MgcoPlsAttrs.m_LcdMaxCol * 2) > maxCode - pos){
			return(maxCode);
		}
		// Rewrites the row given by the single digit at pos+3 with the full line.
		mgcoPlsAgtListener.onRewriteBuffer(
				ASCII2String(aCode, pos + 4, m_MgcoPlsAttrs.m_LcdMaxCol),
						Character2Int(aCode, pos + 3, 1));

		return pos + (m_MgcoPlsAttrs.m_LcdMaxCol * 2 + 4);

	}
	
	// IP Code(CC)
	private int HandleDwLCDIndicateRow(int pos, byte[] aCode) {
		/* Displays to the LCD the buffer content at the row specified by the Row Select Command */
		mgcoPlsAgtListener.onBuffer2LCD();

		return pos + DOWN_LCD_INDICATE_ROW.length();

	}

	/// Code 8 "Turn LED on/off state"
	private int HandleDwLEDControl(int pos, byte[] aCode) {
		// The digit after 8 splits into a flag (bit 3) and a number (value mod 8), and the next
		// byte is the state. For "8A05", A = 10 gives 1, 2 and 5.
		mgcoPlsAgtListener.onCtrlLED((Character2Int(aCode, pos + 1, 1) & 0x08) >> 3 ,Character2Int(aCode, pos + 1, 1) % 8 ,Character2Int(aCode, pos + 2, 2));
	return pos + 4;

	}

	/// Code E "Turn LED on/off state"
	// @param[in] aCode ,Data from P/LS
	// @param[in] pos,Where the data currently is pointed to in aCode
	// @return next position
	private int HandleDwLEDControl2(int pos, byte[] aCode) {
		// Same layout, with the flag in bit 2 and the number fixed at 2.
		mgcoPlsAgtListener.onCtrlLED((Character2Int(aCode, pos + 1, 1) & 0x04) >> 2 ,2 ,Character2Int(aCode, pos + 2, 2));
		return pos + 4;
	 }
	
	/// private method for set Remote IPAddress
	/// @param[in] rmtAddr, Target IP Address
	/// @param[in] nVoiceAudioIndex, VoiceAudioIndex
	/// @return use result Success/Fail.
	private boolean SetRemoteAddr(String rmtAddr, int nVoiceAudioIndex)	{
		// Stores the address as both current and previous, so the next Modify compares against it.
		// Returns false for any other index.
		boolean retval = true;
		
		switch (nVoiceAudioIndex) {
	       case PRI_VOICEAUDIO :
	       case SCD_VOICEAUDIO :	       
			m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex] = rmtAddr;
			
			// for checking whether re-connect RTP or not.
			m_MgcoPlsAttrs.mRemoteAddressPre[nVoiceAudioIndex] = m_MgcoPlsAttrs.mRemoteAddress[nVoiceAudioIndex];

	       break;

	       default:
	           retval = false;
	    }
		return retval;
	}	
	private boolean SetRTPReConRemoteAddr(String remoteAddr, int nVoiceAudioIndex) {		
		// True only if the address was stored and a remote port is already known. HandleMgcoPls
		// does not use the result.
		return (SetRemoteAddr(remoteAddr, nVoiceAudioIndex)
				  && (m_MgcoPlsAttrs.mRtpRemotePort[nVoiceAudioIndex] != 0));
	}
	
	
	/*
	 * Get The Audio Channel For Speech Service
	 *
	 * @return	the first running channel, otherwise 0(PRI_VOICEAUDIO)
	 */
	private int	GetVoiceAudioIndex() {
		// Scans in index order, so the primary channel wins when both are running.
		for (int i = 0; i < NUMOF_VOICEAUDIO; i++) {
	        if (audio_app[i].isRunning() != 0) {// Running State
	            return i;
	        }
	    }

	    return PRI_VOICEAUDIO;
	}
	
	/**
	 * do Post Ras Proc
	 */
	private void ExecutePostRasProc() {

		// Runs after a successful connect. It reads the server kind from RAS, then sets RAS up for
		// failback when registered through the secondary server, or stops RAS otherwise. After
		// that it sends the ServiceChange and tells the listener.
		SetRasRegModeToRegSrvKind();

		if (GetRegSrvKind() == REG_SRV_SECONDARY ) {
		    // RAS is switched back to primary mode, so its failback attempts target the primary
		    // server.
		    m_pRas.SetRasSeqKind(RASAgent.RAS_SEQ_FAILBACK);// Send ServiceChangeRequest.
			m_pRas.SetRegistrationMode(RASAgent.PRIMARY_MODE);

			// If RAS reports that failback is off, it is not needed and is stopped.
			if( m_pRas.PrepareForFailback() == false) {// RAS Failback is OFF
				StopRas();
			}
		}
		else {	// Stop RAS.
     		StopRas();
		}

		// Sent whatever the server kind, after the RAS decision.
		SendServiceChange();
        
        mgcoPlsAgtListener.onTcpConnected();

	}

	private void requestComponentsStop() {
		mgcoPlsProcReqQue.enqueue(MgcoPlsAgent.MGCOPLS_STOP_REQ);
	
	}
	
	@Override
	public void onNoNetAvailable() {
		
		mgcoPlsAgtListener.onNoNetAvailable();
	}
	
	@Override
	public void onStartMegaco(byte[] callCtrlAddr ,int callCtrlPort){
		// The connect itself is queued; the listener is told right away.
		startMegacoCommunication(callCtrlAddr, callCtrlPort);
		
		mgcoPlsAgtListener.onStartClient(callCtrlAddr, callCtrlPort);
	}

	// for RAS
	@Override
	public void onLogoutCompleted() {

		// Queued so teardown runs on the agent thread and not on the RAS thread that reports it.
		mgcoPlsProcReqQue.enqueue(MgcoPlsAgent.MGCOPLS_LOGOUT_COMP_REQ);
	}

	@Override
	public void onSetDispConnectedAddr(String connectedAddr) {
		
		mgcoPlsAgtListener.onSetDispConnectedAddr(connectedAddr);
	}
	
	@Override
	public void onGetDialNum(byte[] number) {
		mgcoPlsAgtListener.onGetDialNum(number);
	}

	@Override
	public void onSetDialNum(byte[] number) {
		mgcoPlsAgtListener.onSetDialNum(number);
		}

	@Override
	public void onGetNode(byte[] node) {
		mgcoPlsAgtListener.onGetNode(node);
	}

	@Override
	public void onTermExcluded() {
		// Without auto-login, a rejection ends the session through a queued STOP_REQ. With
		// auto-login, RAS is left running.
		if( m_fAutoLogin == false) {
			requestComponentsStop();
		}
		mgcoPlsAgtListener.onTermExcluded();
	}

	@Override
	public void onRscUnavailable() {
		if( m_fAutoLogin == false) {
			requestComponentsStop();
		}
		mgcoPlsAgtListener.onRscUnavailable();
	}

	@Override
	public void onSecDenial() {
		if( m_fAutoLogin == false) {
			requestComponentsStop();
		}
		mgcoPlsAgtListener.onSecDenial();
	}

	@Override
	public void onSetDispTryingPrimary() {
		// Reads the registration mode from RAS before the display shows which server is being
		// tried.
		SetRasRegModeToRegSrvKind();
		mgcoPlsAgtListener.onSetDispTryingPrimary();
	}

	@Override
	public void onSetDispTryingSeondary() {
		SetRasRegModeToRegSrvKind();
		mgcoPlsAgtListener.onSetDispTryingSecondary();
	}
	
	@Override
	public void onSetDispTryingLAN(){
		SetRasRegModeToRegSrvKind();
		mgcoPlsAgtListener.onSetDispTryingLAN();
	}


	@Override
	public void onSetDispRegistering() {
		mgcoPlsAgtListener.onSetDispRegistering();
	}

	@Override
	public void onSetDispIpuNotFound() {
		mgcoPlsAgtListener.onSetDispIpuNotFound();
	}

	@Override
	public void onDuplicateAlias() {
		if( m_fAutoLogin == false) {
			requestComponentsStop();
		}
		mgcoPlsAgtListener.onDuplicateAlias();
	}

	@Override
	public void onDiscoveryReq() {
		if( m_fAutoLogin == false) {
			requestComponentsStop();
		}
		mgcoPlsAgtListener.onDiscoveryReq();
	}

	@Override
	public void onCompleteFailBack() {
		mgcoPlsAgtListener.onCompleteFailBack();
	}

	@Override
	public void onStartFailBack() {
		mgcoPlsAgtListener.onStartFailBack();
	}

	//for sound
	@Override
	public void onPBEODEvent(int evType, String aCode)
	{
		// Only event type 1 sends the given code to the server.
		if (evType == 1) {
			SendIptUpCode(aCode);
		}
	}
	//for sound
	@Override
	public void onRtpSessionTimeout(){
		// Acts only during speech path survivability: it turns that mode off on all launchers and
		// queues the no-RTP disconnect.
		if(m_MgcoPlsAttrs.m_bSpeechPathSurvivability){
			m_MgcoPlsAttrs.m_bSpeechPathSurvivability = false;

			for (int i = 0; i < audio_app.length; i++) {
				audio_app[i].setSpeechPathSurvivability( false);
			}

			mgcoPlsProcReqQue.enqueue(MGCOPLS_DISCONNECT_BY_NORTP_REQ);
		}
	}

	// for MainActivity UI Dial Function
	// There is an assumption that must have made Initialized of MegacoInstance Already.
	public boolean MakeMegacoCall(String target) {

		// Sends one key code per character and skips characters other than 0-9, * and #. It stops
		// at the first failed send. An empty target returns true.
		String digit = "";
		boolean result = true;
		for (int i = 0; i < target.length(); i++) {
			digit = target.substring(i, i+1);
			if(digit.compareTo("0") == 0) {
				result = SendIptUpCode(UP_DIAL_0);
			} else if(digit.compareTo("1") == 0) {
				result = SendIptUpCode(UP_DIAL_1);
			} else if(digit.compareTo("2") == 0) {
				result = SendIptUpCode(UP_DIAL_2);
			} else if(digit.compareTo("3") == 0) {
				result = SendIptUpCode(UP_DIAL_3);
			} else if(digit.compareTo("4") == 0) {
				result = SendIptUpCode(UP_DIAL_4);
			} else if(digit.compareTo("5") == 0) {
				result = SendIptUpCode(UP_DIAL_5);
			} else if(digit.compareTo("6") == 0) {
				result = SendIptUpCode(UP_DIAL_6);
			} else if(digit.compareTo("7") == 0) {
				result = SendIptUpCode(UP_DIAL_7);
			} else if(digit.compareTo("8") == 0) {
				result = SendIptUpCode(UP_DIAL_8);
			} else if(digit.compareTo("9") == 0) {
				result = SendIptUpCode(UP_DIAL_9);
			} else if(digit.compareTo("*") == 0) {
				result = SendIptUpCode(UP_DIAL_ASTERISK);
			} else if(digit.compareTo("#") == 0) {
				result = SendIptUpCode(UP_DIAL_POUND);
			}

			// if it occurs 'false' to send up-code, no more process 
			if (result == false) {
				break;
			}
		}

		return result;
	}

	public void StopAudioDevice() {
		// Does nothing while either channel is still running.
		if(!IsCallStatusIdle())
		{
			return;
		}

		System.out.println("MgcoPlsAgent : StopAudioDevice");
		UCClientAudioManager.releaseAudioDevice();
		
		// The audio mode is reset only after any tone has finished playing.
		SetWaitStopToneTimer();
		
	}
	
	public void SetRBTDelayTimer(final int kind, final int level, final int direction, final int time) {
		
		// Only one ring-back wait at a time. A call while one is pending keeps the first tone's
		// parameters.
		if(mRBTDelayTimer == null) {
			mRBTDelayTimer = new Timer();
			// Polls every 100 ms after a 100 ms delay. Once no Bluetooth SCO start is in progress,
			// the tone is registered and the timer cancels itself.
			mRBTDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
						// wait while Bluetooth SCO is starting
						if(!UCClientAudioManager.isOnStartBluetoothSco()) {
							m_SoundMan.registerToneJob(kind, level, direction, time);			
							CancelRBTDelayTimer();
						}			
				    }
			    }, RBT_START_DELAY_TIME, RBT_START_DELAY_TIME);
		}
	}

	/**
	 * Synchronized because it runs on the timer thread as well as on the agent thread.
	 */
	public synchronized void CancelRBTDelayTimer() {
		if(mRBTDelayTimer != null) {
			
			mRBTDelayTimer.cancel();
			mRBTDelayTimer = null;
		}
	}

	public void SetWaitStopToneTimer() {
		if(mWaitStopToneTimer == null) {
			mWaitStopToneTimer = new Timer();
			// Polls every 50 ms. When no tone is playing, the audio mode is reset and the timer
			// cancels itself.
			mWaitStopToneTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!m_SoundMan.isTonePlay()) {
						System.out.println("Tone is stopped. reset audio mode");
						UCClientAudioManager.resetMode();
				    	CancelWaitStopToneTimer();
					}
				}
			}, WAIT_STOP_TONE_TIME, WAIT_STOP_TONE_TIME);
		}
	}
	
	public synchronized void CancelWaitStopToneTimer() {
		if(mWaitStopToneTimer != null) {
			System.out.println("WaitStopToneTimer is canceled");
			mWaitStopToneTimer.cancel();
			mWaitStopToneTimer = null;
		}
	}
	
	public void setIsWaitLogoutCompleted(boolean aStat) {
		isWaitLogoutCompleted = aStat;
	}
	
	public void registerBeepJob(int kind) {
		
		m_SoundMan.registerBeepJob(kind);
	}

	public void stopToneSound() {
		m_SoundMan.registerToneJob(1, 0, 2, 0);	// Stop Ringing Tone
	}

	public void sendLicenseModeReq() {
		// Queued, so the Notify is sent on the agent thread and only while a socket exists.
		mgcoPlsProcReqQue.enqueue(MGCOPLS_SEND_LICENSE_MODE_REQ);
	}

}
