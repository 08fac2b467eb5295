/*
 * Runs a background thread that registers this client with a server over UDP using hand-built
 * binary request messages, and unregisters it on request. Callers build the agent, call Init to
 * open two datagram sockets and set the listener, then start the thread. After that they post
 * request codes to a shared integer queue, which run polls. Each pass sends a GRQ, RRQ or URQ,
 * waits in RcvRAS for a reply on either socket, and turns the reply or timeout into a result code
 * that sets the next wait and retry. FindNextSrvToRegister moves the target between the primary,
 * secondary and broadcast addresses, and outcomes reach the application through RASAgentListener
 * callbacks.
 */
package com.selletor.uclient.mgcopls;

import android.util.Log;

import com.selletor.uclient.util.CMyAdapter;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MemoryUtility;
import com.selletor.uclient.util.MyQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Most public methods only enqueue a code or set a field, so the socket work for a request happens
 * on this thread inside run.
 */
public class RASAgent extends Thread {


	/**
	 * Prepended by MakePseudoMacAddress when the adapter reports no MAC address; it is static and
	 * not final, so any code can change it for all instances.
	 */
	public static String PREFIX_OF_PMAC = "1C7E";


	/**
	 * Values of m_CurrentMode, which say whose address mSearchIpuAddress holds; MODE_ERROR means
	 * no server was configured at construction.
	 */
	public static final int PRIMARY_MODE = 0;
	public static final int SECONDARY_MODE = 1;
	public static final int BROADCAST_MODE = 2;
	public static final int MODE_ERROR = -1;

	/**
	 * GetRASRespWaitMSec adds 0 to 15 units of 200 msec to this base, so retry waits fall between
	 * 9000 and 12000 msec.
	 */
	public static final int RASRESP_WAIT_BASIC_MSEC = 9 * 1000;
	public static final int RASRESP_WAIT_UNIT_MSEC = 200;
	/**
	 * Wait used after every configured server has failed, before a GRQ is sent again.
	 */
	public static final int RASREQ_WAIT_MSEC = (60 * 1000);
	/**
	 * Receive timeout per socket; RcvRAS waits on the first socket and then the second, so one
	 * silent attempt takes about 6 seconds.
	 */
	public static final int DGSOCK_RCV_TIMEOUT_MSEC = 3000;

	/**
	 * Five minutes between failback polls.
	 */
	public static final int FAILBACK_INTERVAL_MSEC = 300000;

	public static final boolean UC_DEBUG = true;
	/**
	 * When this many register messages go unanswered, RetryRASFunc moves on to the next server.
	 */
	public static final int RASREQ_MAX_TRANSMIT = 2;
	public static final int INIT_RASREG_SEQ_NORMAL = 0;
	/**
	 * Values of mRasSeqKind; RAS_SEQ_FAILBACK changes how GCF, UCF, URJ and timeouts are handled
	 * and suppresses the first-send display callbacks.
	 */
	public static final int RAS_SEQ_NORMAL = 0;
	public static final int RAS_SEQ_MOBILITY_AUTH = 1;
	public static final int RAS_SEQ_FAILBACK = 2;
	public static final int RAS_SEQ_UNKNOWN = 3;

	/**
	 * Indexes into mRasSockets: slot 0 sends every GRQ and RRQ and is read first, and slot 1 sends
	 * URQ and is read when slot 0 times out.
	 */
	public static final int NUM_OF_RASPROTO = 2;
	public static final int GRQ_PROTO_INDEX = 0;
	public static final int OTHER_PROTO_INDEX = 1;
	/**
	 * Buffer size for GRQ, URQ and received datagrams; RRQ uses three times this.
	 */
	public static final int MAX_H323RAS_MSGLEN = 256;

	/**
	 * As mRetransmitIntervalMsec, makes run skip the timed retry and only react to queued events.
	 */
	public static final int INFINITE = -1;
	/**
	 * Kinds passed to SndRASRegisterMsg, alongside INIT_RASREG_SEQ_NORMAL.
	 */
	public static final int RETRY_RASREG_GRQ = 1;
	public static final int RETRY_RASREG_RRQ = 2;

	/**
	 * Reject reasons that ParseGRJ checks.
	 */
	public static final int GRJ_RSC_UNAVAIL = 0;
	public static final int GRJ_TERM_EXCLUDED = 32;
	public static final int GRJ_SEC_DENIAL = 128;

	/**
	 * Reject reasons that ParseRRJ reads from byte 11 of an RRJ.
	 */
	public static final int RRJ_DISCOVERY_REQ = 0;
	public static final int RRJ_RSC_UNAVAIL = 129;
	public static final int RRJ_SEC_DENIAL = 131;

	public static final int RRJ_DUPLICATE_ALIAS = 64;

	/**
	 * Event codes carried on rasProcReqQue from the public methods to run.
	 */
	public static final int RAS_NO_REQ=0;
	public static final int RAS_EXIT_REQ=1;
	public static final int RAS_SND_REGMSG_REQ=2;
	public static final int RAS_SND_URQ_REQ=3;
	public static final int RAS_FAILBACK_REQ=4;

	/**
	 * Send results; the SENDTONG codes mean the address didn't resolve or the send threw, and the
	 * OK codes mean the datagram was handed to the socket.
	 */
	public static final int SND_GRQ_SENDTONG=0;
	public static final int SND_RRQ_SENDTONG=1;
	public static final int SND_URQ_SENDTONG=2;
	public static final int SND_GRQ_OK=3;
	public static final int SND_RRQ_OK=4;
	public static final int SND_URQ_OK=5;

	/**
	 * Receive results from RcvRAS that pick run's next step.
	 */
	public static final int RCV_RAS_GCF=0;
	public static final int RCV_RAS_REQ_WAIT_NEEDED=1;
	public static final int RCV_RAS_BACKTOGRQ=2;
	public static final int RCV_RAS_RCF=3;
	public static final int RCV_RAS_UCF=4;
	public static final int RCV_RAS_OK=5;
	public static final int RCV_RAS_RETRY=6;
	public static final int RCV_RAS_POLL_FAILBACK=7;
	public static final int RCV_RAS_HANDLE_FAILBACK=8;


	/**
	 * Both ids go out as the first two comma fields of every request; GCF and GRJ payloads can
	 * replace them.
	 */
	private byte[] mStationID;
	private byte[] mCtxID;

	private String mMyMacAddress;
	/**
	 * When non-empty, RRQ sends it as the fourth field instead of the search address; an RCF
	 * clears it.
	 */
	private String mMyPreAddress;
	private String mMyAddress;
	private int mMyCallCtrlPort;
	private int mMyRasStartPort;
	private int mMyRasRegisterPort;

	/**
	 * Target of GRQ and RRQ, changed by the registration mode, by ParseGCF and by
	 * FindNextSrvToRegister.
	 */
	private String mSearchIpuAddress;
	private String mPrimaryIpuAddress;
	private String mSecondaryIpuAddress;
	private String mBroadcastIpuAddress;
	/**
	 * Target of URQ, set by StartSendURQ; if it is empty, SndURQ sends nothing and reports
	 * failure.
	 */
	private String mDiscconectIpuAddress;
	/**
	 * Address the last GRQ went to; ParseGCF compares the server named in a GCF with it.
	 */
	private String mLastSearchIpuAddress;

	private int m_CurrentMode;

	/**
	 * Register messages sent since the last reset; a value of 1 triggers the display callbacks,
	 * and reaching RASREQ_MAX_TRANSMIT switches server.
	 */
	private int mTransmitCount;

	private boolean m_BroadcastMode;

	/**
	 * Sleep before the next retry step: INFINITE means idle, 0 means go on at once.
	 */
	private int mRetransmitIntervalMsec;
	/**
	 * Written big-endian into every request and then incremented; it wraps to 0 on reaching 65535,
	 * so the values sent run from 0 to 65534.
	 */
	private int mRequestSeqNum;

	private int mRasSeqKind;

	/**
	 * Loop flag for both run and RcvRAS; Init sets it and Stop clears it.
	 */
	private boolean running;

	private boolean m_fAutoLogin;

	/**
	 * mIpuCallCtrlPort comes from an RCF; 0 means not registered, and RetryRASFunc branches on
	 * that.
	 */
	private int mIpuRasRegisterPort;
	private int mIpuCallCtrlPort;

	private RASAgentListener rasAgtListener;

	/**
	 * A slot may be null when binding failed or after CloseAllSockets; each send method recreates
	 * missing sockets before it sends.
	 */
	private DatagramSocket mRasSockets[];

	/**
	 * Created in Init, so every enqueueing method must be called after Init.
	 */
	private MyQueue<Integer> rasProcReqQue;

	private String log;

	/**
	 * Reads the configuration from RASAttributes and picks the first available target: primary,
	 * then secondary, then broadcast when enabled. If none is available, the mode stays MODE_ERROR
	 * and the search address stays empty. No socket is opened here.
	 */
	public RASAgent() {

		try {
			mRasSockets = new DatagramSocket[NUM_OF_RASPROTO];
			mRasSockets[GRQ_PROTO_INDEX] = null;
			mRasSockets[OTHER_PROTO_INDEX] = null;
		} catch (NullPointerException e) {
		}
		mStationID = new byte[64];
		mCtxID = new byte[64];

		MemoryUtility.memset(mStationID, 0,mStationID.length);
		MemoryUtility.memset(mCtxID, 0,mCtxID.length);
		mMyMacAddress = "";
		mMyPreAddress = "";
		mMyRasStartPort = RASAttributes.DEFAULT_RAS_START_PORT;
		mMyRasRegisterPort = RASAttributes.DEFAULT_RAS_REGISTER_PORT;
		mSearchIpuAddress = "";
		mPrimaryIpuAddress = "";
		mSecondaryIpuAddress = "";
		mBroadcastIpuAddress = "";
		mDiscconectIpuAddress = "";
		mLastSearchIpuAddress = "";
		mRasSeqKind = RAS_SEQ_NORMAL;
		mIpuRasRegisterPort = 0;
		mIpuCallCtrlPort = 0;
		mTransmitCount = 0;
		m_BroadcastMode = false;
		m_CurrentMode = MODE_ERROR;


		mMyAddress = CMyAdapter.GetMyIpAddress();

		// The first configured server decides the starting registration mode
		mPrimaryIpuAddress = RASAttributes.mPrimaryIpAddress;
		if(!mPrimaryIpuAddress.equals("")) {
			m_CurrentMode = PRIMARY_MODE;
			mSearchIpuAddress = mPrimaryIpuAddress;
		}

		mSecondaryIpuAddress = RASAttributes.mSecondaryIpAddress;
		if(!mSecondaryIpuAddress.equals("") && m_CurrentMode == MODE_ERROR) {
			m_CurrentMode = SECONDARY_MODE;
			mSearchIpuAddress = mSecondaryIpuAddress;
		}

		// The broadcast address is read even when another mode wins, because FindNextSrvToRegister
		// may switch to it later and IsBroadcastAddress compares against it.
		m_BroadcastMode = RASAttributes.mBroadcastMode;
		mBroadcastIpuAddress = CMyAdapter.GetMyBroadcastAddress();
		if(m_BroadcastMode && m_CurrentMode == MODE_ERROR) {
			m_CurrentMode = BROADCAST_MODE;
			mSearchIpuAddress = mBroadcastIpuAddress;
		}

		// Replaces the zero-filled buffers with the configured ids, so their lengths now follow
		// the configured strings.
		mStationID = RASAttributes.mStationId.getBytes();
		mCtxID = RASAttributes.mNodeId.getBytes();

		running = false;

		log = "RAS Constructor: LocalIP("+mMyAddress+"), Mode("+String.valueOf(m_CurrentMode)+"), PrimaryIP("+mPrimaryIpuAddress+"), SecondaryIP("+mSecondaryIpuAddress+"), BroadcastMode("+String.valueOf(m_BroadcastMode)+"), BroadcastIP("+mBroadcastIpuAddress+")";
		CMyLogger.writeConfig(log+System.getProperty("line.separator"));System.out.println(log);

	}

	/**
	 * Must run before start, because the queue and listener are set here. The GRQ socket tries the
	 * fixed port first and falls back to the dynamic one, while the other socket is always
	 * dynamic. A slot that still fails stays null until a send method retries it.
	 */
	public void Init(int clientCallCtrlPort, RASAgentListener listener) {

		mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DEFAULT_FIXED_RAS_PORT);
		if(mRasSockets[GRQ_PROTO_INDEX] == null){
			mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);
		}
		mRasSockets[OTHER_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);

		mMyRasStartPort = RASAttributes.DEFAULT_RAS_START_PORT;
		mMyRasRegisterPort = RASAttributes.DEFAULT_RAS_REGISTER_PORT;
		mIpuRasRegisterPort = RASAttributes.DEFAULT_RAS_REGISTER_PORT;

		rasAgtListener=listener;
		mMyCallCtrlPort = clientCallCtrlPort;
		rasProcReqQue = new MyQueue<Integer>();
		running = true;

		log = "RAS Init: StationID("+new String(mStationID)+"), Node("+new String(mCtxID)+"), Call Control Port("+String.valueOf(mMyCallCtrlPort)+")";
		CMyLogger.writeConfig(log+System.getProperty("line.separator"));System.out.println(log);

	}
	/**
	 * Event loop: take one queued event, optionally sleep and resend according to the last receive
	 * result, then block in RcvRAS and turn its result into the next interval.
	 */
	public void run() {

		log = "RAS Thread Start: Thread ID = "+getId();
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		try
		{
			int nRasSndRslt = SND_RRQ_OK;
			int nRasRcvRslt = RCV_RAS_OK;

			// Starts idle, so nothing is sent until an event arrives.
			mRetransmitIntervalMsec = INFINITE;
			while(running)
			{
				int nRASEventReq = RAS_NO_REQ;

				try
				{
					// A NullPointerException here, such as one from unboxing a null result, leaves
					// the event as RAS_NO_REQ.
					nRASEventReq = rasProcReqQue.dequeue();
				}catch(NullPointerException e){

				}
				switch(nRASEventReq)
				{
				case RAS_NO_REQ:
					log = "RAS EVENT PROCESS: Event No. "+String.valueOf(nRASEventReq)+" -> RAS_NO_REQ";
					// With no event and no retry pending, the loop goes straight back to the queue
					// without sleeping or receiving.
					if(mRetransmitIntervalMsec == INFINITE) {
						continue;
					}
					// A retry is pending, so control falls through to the timed retry and receive
					// below.
					break;

				case RAS_EXIT_REQ:

					log = "RAS EVENT PROCESS: Event No. "+String.valueOf(nRASEventReq)+" -> RAS_EXIT_REQ";
					CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);
					System.out.println("RAS EVENT PROCESS: Close All Sockets");

					// Exit only closes the sockets and returns; unlike Stop, it leaves ports,
					// counters and ids as they are.
					CloseAllSockets();
					return;


				case RAS_SND_REGMSG_REQ:

					log = "RAS EVENT PROCESS: Event No. "+String.valueOf(nRASEventReq)+" -> RAS_SND_REGMSG_REQ";
					System.out.println(log);

					System.out.println("RAS EVENT PROCESS: Send RAS Register Message (INIT_RASREG_SEQ_NORMAL)");
					nRasSndRslt = SndRASRegisterMsg(INIT_RASREG_SEQ_NORMAL);
					break;

				case RAS_SND_URQ_REQ:

					log = "RAS EVENT PROCESS: Event No. "+String.valueOf(nRASEventReq)+" -> RAS_SND_URQ_REQ";
					System.out.println(log);

					System.out.println("RAS EVENT PROCESS: Send URQ Message");
					nRasSndRslt = SndURQ();

					// If the URQ could not be sent, the whole agent stops; otherwise INFINITE
					// skips the timed retry and the pass goes straight to waiting for the reply.
					if(nRasSndRslt == SND_URQ_SENDTONG) {

						Stop();
						return;
					}
					else {
						mRetransmitIntervalMsec = INFINITE;
					}
					break;


				case RAS_FAILBACK_REQ:

					log = "RAS EVENT PROCESS: Event No. "+String.valueOf(nRASEventReq)+" -> RAS_FAILBACK_REQ";
					System.out.println(log);

					// Arms the five-minute poll, and continue skips receiving. On the next empty
					// pass the thread sleeps 300000 msec and the RCV_RAS_POLL_FAILBACK branch
					// sends a GRQ in the failback sequence.
					mRetransmitIntervalMsec = FAILBACK_INTERVAL_MSEC;
					nRasRcvRslt = RCV_RAS_POLL_FAILBACK;
					continue;


				}


				// Wait for the retransmit interval, then resend according to the last receive result
				if(mRetransmitIntervalMsec >=0)
				{
					try{Thread.sleep(mRetransmitIntervalMsec);

					// Acts on the previous receive result; any other result, such as RCV_RAS_GCF
					// after its RRQ was already sent, sends nothing here and goes straight to
					// receiving.
					switch(nRasRcvRslt)
					{
					case RCV_RAS_BACKTOGRQ:

						log = "RAS RETRY PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_BACKTOGRQ";
						System.out.println(log);

						System.out.println("RAS RETRY PROCESS: Send RAS Register Message (RETRY_RASREG_GRQ)");
						nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_GRQ);
						mRetransmitIntervalMsec = 0;
						break;

					case RCV_RAS_RETRY:

						log = "RAS RETRY PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_RETRY";
						System.out.println(log);

						// Resends the same kind as the last send: GRQ after GRQ and RRQ after RRQ;
						// URQ results send nothing.
						switch(nRasSndRslt) {

						case SND_GRQ_SENDTONG:
						case SND_GRQ_OK:
							System.out.println("RAS RETRY PROCESS: Send RAS Register Message (RETRY_RASREG_GRQ)");
							nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_GRQ);
							break;

						case SND_RRQ_SENDTONG:
						case SND_RRQ_OK:
							System.out.println("RAS RETRY PROCESS: Send RAS Register Message (RETRY_RASREG_RRQ)");
							nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_RRQ);
							break;

						default:
							break;
						}
						break;


					case RCV_RAS_POLL_FAILBACK:

						log = "RAS RETRY PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_POLL_FAILBACK";
						System.out.println(log);

						System.out.println("RAS RETRY PROCESS: Send RAS Register Message (RETRY_RASREG_GRQ)");
						// Marked before sending so SndRASRegisterMsg skips the display callbacks
						// and RcvRAS treats the replies as failback.
						mRasSeqKind = RAS_SEQ_FAILBACK;
						nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_GRQ);
						break;

					}

				} catch(InterruptedException e) {

					// An interrupted sleep drops back to the normal sequence and marks the client
					// unregistered; the interval is kept, so without a new event the same wait and
					// retry start again.
					System.out.println("RAS RETRY PROCESS: Thread interrupted. Back to RAS EVENT PROCESS.");
					SetRasSeqKind(RAS_SEQ_NORMAL);
					mIpuCallCtrlPort=0;
					continue;

				}
				}


				// Waits for the reply to whatever was last sent, even when this pass sent nothing
				// new.
				nRasRcvRslt = RcvRAS(nRasSndRslt);

				switch(nRasRcvRslt)
				{
				case RCV_RAS_OK:

					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_OK";
					System.out.println(log);

					mRetransmitIntervalMsec = INFINITE;
					break;

				case RCV_RAS_RETRY:

					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_RETRY";
					System.out.println(log);

					// An unanswered URQ that RetryRASFunc marked for retry is treated as a
					// completed logout instead of being resent.
					switch(nRasSndRslt) {

					case SND_URQ_SENDTONG:
					case SND_URQ_OK:
						onLogoutCompleted();
						mRetransmitIntervalMsec = INFINITE;
						break;

					default:

						System.out.println("RAS RECEIVE PROCESS: Wait(9-12sec) for Retry");
						// Any other unanswered send is retried after 9 to 12 seconds through the
						// RCV_RAS_RETRY branch above.
						mRetransmitIntervalMsec = GetRASRespWaitMSec();
						break;

					}
					break;

				case RCV_RAS_BACKTOGRQ:

					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_BACKTOGRQ";
					System.out.println(log);

					// Restarts the transmit count for the coming GRQ. With auto-login it waits
					// first; otherwise the GRQ is sent on the next pass at once.
					mTransmitCount = 0;
					if(m_fAutoLogin) {
						System.out.println("RAS RECEIVE PROCESS: Wait(9-12sec) for Retry");
						mRetransmitIntervalMsec = GetRASRespWaitMSec();
					}
					else {
						mRetransmitIntervalMsec = 0;
					}
					break;
				case RCV_RAS_REQ_WAIT_NEEDED:

					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_REQ_WAIT_NEEDED";
					System.out.println(log);

					System.out.println("RAS RECEIVE PROCESS: Wait(1min) for Retry");

					mRetransmitIntervalMsec = RASREQ_WAIT_MSEC;
					// After the one-minute sleep, the retry step sees RCV_RAS_BACKTOGRQ and sends
					// a GRQ to the server FindNextSrvToRegister chose.
					nRasRcvRslt = RCV_RAS_BACKTOGRQ;
					break;

				case RCV_RAS_GCF:
					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_GCF";
					System.out.println(log);

					System.out.println("RAS RECEIVE PROCESS: Send RAS Register Message (RETRY_RASREG_RRQ)");
					// ParseGCF has already set mSearchIpuAddress, so the RRQ goes to the server
					// named in the GCF.
					nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_RRQ);
					mRetransmitIntervalMsec = 0;
					break;

				case RCV_RAS_RCF:
				case RCV_RAS_UCF:
					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_RCF/UCF";
					System.out.println(log);
					mRetransmitIntervalMsec = INFINITE;
					break;


				case RCV_RAS_POLL_FAILBACK:
					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_POLL_FAILBACK";
					System.out.println(log);

					System.out.println("RAS RECEIVE PROCESS: Enqueue RAS Event (RAS_FAILBACK_REQ)");
					// Re-queues the failback event, which starts another five-minute wait and GRQ.
					rasProcReqQue.enqueue(RAS_FAILBACK_REQ);
					break;
				case RCV_RAS_HANDLE_FAILBACK:
					log = "RAS RECEIVE PROCESS: Receive RAS Result Code No. "+String.valueOf(nRasRcvRslt)+" -> RCV_RAS_HANDLE_FAILBACK";
					System.out.println(log);

					System.out.println("RAS RECEIVE PROCESS: Send RAS Message (RETRY_RASREG_RRQ) to failback to Primary Server");
					// The old registration was released during failback, so the agent targets the
					// primary and sends an RRQ to it.
					SetRegistrationMode(PRIMARY_MODE);
					nRasSndRslt = SndRASRegisterMsg(RETRY_RASREG_RRQ);
					mRetransmitIntervalMsec=0;
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any uncaught exception ends the thread after the message and stack trace are logged.
			String errorLog = "Stop thread of RASAgent by Exception";
			CMyLogger.writeError(errorLog+System.getProperty("line.separator"));System.out.println(errorLog);
			errorLog = Log.getStackTraceString(e);
			CMyLogger.writeError(errorLog+System.getProperty("line.separator"));System.out.println(errorLog);
		}
	}

	/**
	 * run answers with a GRQ or an RRQ depending on SndRASRegisterMsg's INIT_RASREG_SEQ_NORMAL
	 * rule.
	 */
	public void requestSendRegister() {
		rasProcReqQue.enqueue(RAS_SND_REGMSG_REQ);
	}

	public void StartSendURQ(String connectedIPUAdr){

		// Stored before enqueueing so the address is in place when run handles the event.
		mDiscconectIpuAddress = connectedIPUAdr;
		rasProcReqQue.enqueue(RAS_SND_URQ_REQ);


	}

	/**
	 * Queues a failback only in primary mode with a known search address and returns whether it
	 * did; it resets the transmit count first.
	 */
	public boolean PrepareForFailback() {

		if(m_CurrentMode == PRIMARY_MODE && !mSearchIpuAddress.equals("")) {

			mTransmitCount=0;
			log = "RAS PrepareForFailback Start.";
			CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);
			rasProcReqQue.enqueue(RAS_FAILBACK_REQ);
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Clearing running ends both the run loop and any RcvRAS loop at their next check. The context
	 * id is zero-filled in place and keeps its length. The queue is left as it is.
	 */
	public void Stop()
	{
		running = false;
		CloseAllSockets();
		MemoryUtility.memset(mCtxID, 0,mCtxID.length);
		mMyRasStartPort = RASAttributes.DEFAULT_RAS_START_PORT;
		mMyRasRegisterPort = RASAttributes.DEFAULT_RAS_REGISTER_PORT;
		mIpuRasRegisterPort=0;
		mIpuCallCtrlPort = 0;
		mTransmitCount = 0;
	}

	public void SetAutoLogin(boolean isAutoLogin) {
		m_fAutoLogin = isAutoLogin;
	}

	public void SetRasSeqKind(int ras_seqkind) {
		log = "RAS SetRasSeqKind: Kind = "+String.valueOf(ras_seqkind);
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		mRasSeqKind = ras_seqkind;
	}

	public int GetRegistrationMode() {
		return m_CurrentMode;
	}

	/**
	 * Only the primary and secondary modes are accepted; any other value returns at once without
	 * changing the mode or logging.
	 */
	public void SetRegistrationMode(int reg_mode) {

		switch(reg_mode) {

		case PRIMARY_MODE:
			mSearchIpuAddress = mPrimaryIpuAddress;
			break;

		case SECONDARY_MODE:
			mSearchIpuAddress = mSecondaryIpuAddress;
			break;

		default:
			return;
		}

		m_CurrentMode = reg_mode;

		log = "RAS SetRegistrationMode Mode = "+String.valueOf(m_CurrentMode);
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);
	}

	/**
	 * Returns null if the port cannot be bound. The 3-second timeout makes receive return, so
	 * RcvRAS can try the other socket.
	 */
	private DatagramSocket SetupSocket(int srcRasPort)
	{

		DatagramSocket uSocket = null;

		try {
			uSocket = new DatagramSocket(srcRasPort);
			uSocket.setBroadcast(true);
			uSocket.setReuseAddress(true);
			uSocket.setSoTimeout(DGSOCK_RCV_TIMEOUT_MSEC);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return uSocket;
	}

	/**
	 * Nulls each slot after closing it, so the next send method reopens the sockets.
	 */
	private void CloseAllSockets()
	{

		if(mRasSockets[GRQ_PROTO_INDEX] != null) {
			log = "RAS CloseAllSockets: Port1 = "+String.valueOf(mRasSockets[GRQ_PROTO_INDEX].getLocalPort());
			CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

			mRasSockets[GRQ_PROTO_INDEX].close();
			mRasSockets[GRQ_PROTO_INDEX] = null;
		}

		if(mRasSockets[OTHER_PROTO_INDEX] != null) {
			log = "RAS CloseAllSockets: Port2 = "+String.valueOf(mRasSockets[OTHER_PROTO_INDEX].getLocalPort());
			CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

			mRasSockets[OTHER_PROTO_INDEX].close();
			mRasSockets[OTHER_PROTO_INDEX] = null;
		}
	}


	/**
	 * Sends GRQ or RRQ for the given kind and returns the send result that run and RetryRASFunc
	 * use to decide the next step. With no local IP, nothing is sent: the listener is told, the
	 * mode goes back to primary, and a failure result of the matching kind is returned without
	 * counting a transmission.
	 */
	private int SndRASRegisterMsg(int rasRegKind) {
		int sndRasRslt = SND_RRQ_SENDTONG;

		String stationIdStr = new String(mStationID);

		log = "RAS SndRASRegisterMsg: Kind = "+String.valueOf(rasRegKind)+", Station = "+stationIdStr;
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);


		mMyAddress = CMyAdapter.GetMyIpAddress();

		if(mMyAddress.length() == 0) {
			// No local address: nothing is sent, only a failure result is reported
			rasAgtListener.onNoNetAvailable();
			SetRegistrationMode(PRIMARY_MODE);
			switch(rasRegKind) {

			// Kinds that would have sent an RRQ keep the RRQ failure code, so a later retry
			// resends the same kind.
			case INIT_RASREG_SEQ_NORMAL:
			case RETRY_RASREG_RRQ:
				break;

			default:
				sndRasRslt = SND_GRQ_SENDTONG;
				break;
			}


		}
		else {
			// Without an adapter MAC address, one is made from the local IP so the id string
			// always carries a value.
			mMyMacAddress = CMyAdapter.GetMyMacAddress();
			if(mMyMacAddress.isEmpty()) {
				mMyMacAddress=MakePseudoMacAddress(mMyAddress);
			}

			switch(rasRegKind) {

			case INIT_RASREG_SEQ_NORMAL:


				// A first send needs discovery when the target is the broadcast address or no
				// station id is known yet; otherwise it registers directly with an RRQ.
				if(IsBroadcastAddress(mSearchIpuAddress) || (stationIdStr.length() == 0)) {
					sndRasRslt = SndGRQ();
				}
				else {
					sndRasRslt = SndRRQ();
				}

				break;
			case RETRY_RASREG_GRQ:
				sndRasRslt = SndGRQ();

				break;

			case RETRY_RASREG_RRQ:
				sndRasRslt = SndRRQ();
				break;
			default:
				// An unknown kind returns before mTransmitCount is incremented.
				return SND_GRQ_SENDTONG;
			}
			mTransmitCount++;
			log = "RAS SndRASRegisterMsg: mTransmitCount = "+String.valueOf(mTransmitCount)+", sndRasRslt = "+String.valueOf(sndRasRslt);
			CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

			// Only the first transmission of a normal sequence updates the display, so retries and
			// failback polls leave it as it is.
			if(mRasSeqKind != RAS_SEQ_FAILBACK && mTransmitCount==1){

				switch(sndRasRslt) {

				case SND_GRQ_SENDTONG:
				case SND_GRQ_OK:

					DispNextSrvToTry();
					break;


				case SND_RRQ_SENDTONG:
				case SND_RRQ_OK:

					DispNextSrvToReg();
					break;
				default:
					break;

				}
			}
		}
		return sndRasRslt;
	}

	/**
	 * Sends a GRQ from socket 0 to the RAS start port of mSearchIpuAddress and returns SND_GRQ_OK
	 * or SND_GRQ_SENDTONG.
	 */
	private int SndGRQ() {

		InetAddress sAddr;
		int len;
		byte[] sndData = new byte[MAX_H323RAS_MSGLEN];

		try {
			sAddr = InetAddress.getByName(mSearchIpuAddress);
		} catch (UnknownHostException e) {
			log = "RAS SndGRQ Error: Unknown Host. IPU("+mSearchIpuAddress+")";
			CMyLogger.writeError(log+System.getProperty("line.separator"));
			return SND_GRQ_SENDTONG;
		}

		if (mRasSockets[GRQ_PROTO_INDEX] == null){
			mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DEFAULT_FIXED_RAS_PORT);
		}
		if(mRasSockets[GRQ_PROTO_INDEX] == null){
			mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);
		}
		if (mRasSockets[OTHER_PROTO_INDEX] == null)
		{
			mRasSockets[OTHER_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);
		}

		// Recorded before sending so ParseGCF can tell whether the GCF names the server that was
		// already asked.
		mLastSearchIpuAddress=mSearchIpuAddress;


		MemoryUtility.memset(sndData, 0,sndData.length);
		len = SetGRQ(sndData);

		DatagramPacket sendPacket  = new DatagramPacket(sndData, len, sAddr, RASAttributes.DEFAULT_RAS_START_PORT);

		try {
			mRasSockets[GRQ_PROTO_INDEX].send(sendPacket);
			log ="RAS SndGRQ: Send to "+sAddr.toString()+".....";System.out.print(log);
		} catch (IOException e) {
			CMyLogger.writeError(log+"NG."+System.getProperty("line.separator"));
			System.out.println("NG");
			return SND_GRQ_SENDTONG;
		}
		CMyLogger.writeTrace(log+"OK."+System.getProperty("line.separator"));System.out.println("OK");
		return SND_GRQ_OK;
	}

	/**
	 * Sends an RRQ from socket 0 to the register port of mSearchIpuAddress. The buffer is three
	 * times larger because the RRQ carries two product and version copies and a
	 * two-byte-per-character id string.
	 */
	private int SndRRQ()	{

		int len;
		InetAddress sAddr;
		byte[] sndData = new byte[MAX_H323RAS_MSGLEN * 3];

		try {
			sAddr = InetAddress.getByName(mSearchIpuAddress);
		} catch (UnknownHostException e) {
			log = "RAS SndRRQ Error: Unknown Host. IPU("+mSearchIpuAddress+")";
			CMyLogger.writeError(log+System.getProperty("line.separator"));
			return SND_RRQ_SENDTONG;
		}

		if(mRasSockets[GRQ_PROTO_INDEX] == null){
			mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DEFAULT_FIXED_RAS_PORT);
		}
		if(mRasSockets[GRQ_PROTO_INDEX] == null){
			mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);
		}
		if(mRasSockets[OTHER_PROTO_INDEX] == null)
			mRasSockets[OTHER_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);

		MemoryUtility.memset(sndData, 0,sndData.length);
		len = SetRRQ(sndData);

		DatagramPacket sendPacket  = new DatagramPacket(sndData, len, sAddr, RASAttributes.DEFAULT_RAS_REGISTER_PORT);

		try {
			log ="RAS SndRRQ: Send to "+sAddr.toString()+".....";System.out.print(log);
			mRasSockets[GRQ_PROTO_INDEX].send(sendPacket);
		} catch (IOException e) {

			CMyLogger.writeError(log+"NG."+System.getProperty("line.separator"));
			System.out.println("NG");
			e.printStackTrace();
			return SND_RRQ_SENDTONG;
		}
		CMyLogger.writeTrace(log+"OK."+System.getProperty("line.separator"));System.out.println("OK");

		return SND_RRQ_OK;
	}

	/**
	 * Sends a URQ from socket 1 to the RAS start port of the address given to StartSendURQ. It
	 * re-reads the local IP and MAC address first, because both go into the message.
	 */
	private int SndURQ() {

		int len;
		int sndURQRslt = SND_URQ_SENDTONG;
		byte[] sndData = new byte[MAX_H323RAS_MSGLEN];


		if(!mDiscconectIpuAddress.equals("")) {



			mMyAddress = CMyAdapter.GetMyIpAddress();
			mMyMacAddress = CMyAdapter.GetMyMacAddress();
			if(mMyMacAddress.isEmpty()) {
				mMyMacAddress=MakePseudoMacAddress(mMyAddress);
			}

			InetAddress sAddr;

			try {
				sAddr = InetAddress.getByName(mDiscconectIpuAddress);
			} catch (UnknownHostException e) {
				log = "RAS SndURQ Error: Unknown Host. IPU("+mDiscconectIpuAddress+")";
				CMyLogger.writeError(log+System.getProperty("line.separator"));
				return SND_URQ_SENDTONG;
			}

			if(mRasSockets[GRQ_PROTO_INDEX] == null){
				mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DEFAULT_FIXED_RAS_PORT);
			}
			if(mRasSockets[GRQ_PROTO_INDEX] == null){
				mRasSockets[GRQ_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);
			}
			if(mRasSockets[OTHER_PROTO_INDEX] == null)
				mRasSockets[OTHER_PROTO_INDEX] = SetupSocket(RASAttributes.DYNAMIC_MY_RAS_PORT);

			MemoryUtility.memset(sndData, 0, sndData.length);
			len = SetURQ(sndData);

			DatagramPacket sendPacket =
					new DatagramPacket(sndData, len, sAddr, RASAttributes.DEFAULT_RAS_START_PORT);
			try {
				mRasSockets[OTHER_PROTO_INDEX].send(sendPacket);
				log = "RAS SndURQ: Send to "+sAddr.toString()+".....";System.out.print(log);
			} catch (IOException e) {
				CMyLogger.writeError(log+"NG."+System.getProperty("line.separator"));
				System.out.println("NG");
				return SND_URQ_SENDTONG;
			}
			CMyLogger.writeTrace(log+"OK."+System.getProperty("line.separator"));System.out.println("OK");
			sndURQRslt = SND_URQ_OK;
		}
		return sndURQRslt;
	}


	/**
	 * Loops until a known reply arrives or an attempt times out on both sockets; a timeout or
	 * error returns RetryRASFunc's verdict with no reject reason. Each known message type maps to
	 * a result, and listener callbacks fire for GCF, RCF and UCF.
	 */
	private int RcvRAS(int sndRASRslt) {

		int rcvRasRslt = RCV_RAS_OK;

		byte[] rcvdata = new byte[MAX_H323RAS_MSGLEN];
		boolean isRASMsgRcvTimeout;

		while(running)
		{
			// The packet is rebuilt each attempt over the same buffer, so bytes past a short
			// datagram keep earlier contents.
			DatagramPacket recvPacket = new DatagramPacket(rcvdata, MAX_H323RAS_MSGLEN);

			try {

				mRasSockets[GRQ_PROTO_INDEX].receive(recvPacket);
				isRASMsgRcvTimeout = false;

			}catch(SocketTimeoutException e) {

				try {
					System.out.println("RAS RcvRAS: 1st Socket Timeout. Try 2nd Socket.");
					mRasSockets[OTHER_PROTO_INDEX].receive(recvPacket);
					isRASMsgRcvTimeout = false;
				}catch(IOException ex) {
					System.out.println("RAS RcvRAS: 2nd Socket Timeout or Error. Try to Retry.");
					isRASMsgRcvTimeout = true;
				}

			}catch(IOException e) {
				System.out.println("RAS RcvRAS: 1st Socket Error. Try to Retry.");
				isRASMsgRcvTimeout = true;
			}

			if(isRASMsgRcvTimeout) {
				return RetryRASFunc(sndRASRslt, false);
			}


			// Message type is taken from bits 2-6 of the first byte
			switch(rcvdata[0] & 0x7C) {

			case RASAttributes.H323_GCF:

				InetAddress remoteAddr = recvPacket.getAddress();
				String remoteAddrStr=remoteAddr.toString().replace("/", "");
				ParseGCF(rcvdata, remoteAddrStr);

				log = "RAS RcvRAS: Recv GCF: Seq. Kind = "+String.valueOf(mRasSeqKind)+", mSearchIpuAddress = "+mSearchIpuAddress;
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				// In failback, a GCF only tells the listener; the result stays RCV_RAS_OK, so run
				// goes idle.
				if(mRasSeqKind == RAS_SEQ_FAILBACK) {

					rasAgtListener.onStartFailBack();

				}
				else {
					rcvRasRslt = RCV_RAS_GCF;
				}

				break;

			case RASAttributes.H323_GRJ:

				log = "RAS RcvRAS: Recv GRJ. AutoLogin = "+String.valueOf(m_fAutoLogin);
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				// With auto-login, the GRJ fires its callback and is then handled like an
				// unanswered request with a reject reason; otherwise ParseGRJ returns RCV_RAS_OK
				// and run goes idle.
				if(m_fAutoLogin) {
					ParseGRJ(rcvdata);
					rcvRasRslt = RetryRASFunc(sndRASRslt, true);
				}
				else {
					rcvRasRslt = ParseGRJ(rcvdata);
				}

				break;

			case RASAttributes.H323_RCF:

				// ParseRCF sets mIpuCallCtrlPort, which marks the client registered for
				// RetryRASFunc; the listener then gets the server address and that port.
				ParseRCF(rcvdata);
				mMyPreAddress = "";

				if(mRasSeqKind == RAS_SEQ_FAILBACK) {
					rasAgtListener.onCompleteFailBack();
				}

				rasAgtListener.onStartMegaco(mSearchIpuAddress.getBytes(), mIpuCallCtrlPort);

				rasAgtListener.onSetDispConnectedAddr(mSearchIpuAddress);

				log = "RAS RcvRAS: Recv RCF. Server: "+mSearchIpuAddress+", DN:"+new String(mStationID)+", IP: "+mMyAddress;
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				rcvRasRslt = RCV_RAS_RCF;

				break;

			case RASAttributes.H323_RRJ:

				log = "RAS RcvRAS: Recv RRJ. Try to Retry.";
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				ParseRRJ(rcvdata);
				// Called for its side effects on the transmit count and server choice; its result
				// is replaced so run falls back to a GRQ.
				RetryRASFunc(sndRASRslt, true);
				rcvRasRslt = RCV_RAS_BACKTOGRQ;

				break;

			case RASAttributes.H323_UCF:

				log = "RAS RcvRAS: Recv UCF: Seq. Kind = "+String.valueOf(mRasSeqKind);
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				if(mRasSeqKind == RAS_SEQ_FAILBACK) {

					log = "RAS RcvRAS: Failback to Primary Server";
					CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

					rcvRasRslt = RCV_RAS_HANDLE_FAILBACK;
				}

				else {

					onLogoutCompleted();
					rcvRasRslt = RCV_RAS_UCF;
				}


				break;
			case RASAttributes.H323_URJ:

				log = "RAS RcvRAS: Recv URJ: Seq. Kind = "+String.valueOf(mRasSeqKind);
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				// Outside failback, a URJ leaves the result as RCV_RAS_OK.
				if(mRasSeqKind == RAS_SEQ_FAILBACK) {
					rcvRasRslt = RCV_RAS_POLL_FAILBACK;

				}
				break;
			default:

				log = "RAS RcvRAS: Recv Unknown: Kind = "+Integer.toString(rcvdata[0] & 0x7C);
				CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

				// Unknown messages are logged and skipped, and the loop waits for another
				// datagram.
				continue;
			}
			break;
		}
		return rcvRasRslt;
	}

	/**
	 * Decides the next step after a timeout or reject. Example: an unregistered client's first GRQ
	 * times out with mTransmitCount 1, giving RCV_RAS_RETRY. The resent GRQ makes the count 2, and
	 * its timeout reaches RASREQ_MAX_TRANSMIT, which switches server and resets the count. A first
	 * RRQ timeout instead gives RCV_RAS_BACKTOGRQ.
	 */
	private int RetryRASFunc(
			int sndRASRslt,
			boolean isRejectReasonReceived
			){

		int retNum = RCV_RAS_OK;

		log = "RAS RetryRASFunc: SendResult("+String.valueOf(sndRASRslt)+"), RejectReason("+String.valueOf(isRejectReasonReceived)+"), Seq. Kind("+String.valueOf(mRasSeqKind)+"), CallCtrlPort("+String.valueOf(mIpuCallCtrlPort)+"), Mode("+String.valueOf(m_CurrentMode)+"), WaitMsec("+String.valueOf(GetRASRespWaitMSec())+"), RetryCount("+String.valueOf(mTransmitCount)+")";
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		if(mRasSeqKind == RAS_SEQ_FAILBACK) {
			// In failback, an unanswered URQ completes the switch, and anything else keeps
			// polling.
			retNum = (sndRASRslt == SND_URQ_OK) ? RCV_RAS_HANDLE_FAILBACK : RCV_RAS_POLL_FAILBACK;
		}
		else {
			// A call control port of 0 means no RCF has been accepted.
			if(mIpuCallCtrlPort == 0) {

				if(mTransmitCount==1) {

					switch(sndRASRslt) {

					case SND_RRQ_OK:
					case SND_RRQ_SENDTONG:
						retNum = RCV_RAS_BACKTOGRQ;
						break;
					default:
						retNum = RCV_RAS_RETRY;
						break;
					}
				}
				else if(mTransmitCount >= RASREQ_MAX_TRANSMIT) {

					boolean isRASReqWaitNeeded = FindNextSrvToRegister();
					// Runs before the count is reset, because DispSrvNotFoundRASResult checks that
					// the count equals RASREQ_MAX_TRANSMIT.
					DispSrvNotFoundRASResult(isRejectReasonReceived);
					mIpuCallCtrlPort = 0;
					mTransmitCount = 0;
					retNum = (isRASReqWaitNeeded) ? RCV_RAS_REQ_WAIT_NEEDED : RCV_RAS_RETRY;
				}
				else {
					retNum = RCV_RAS_RETRY;
				}
			}
			else {
				// registered: only an unanswered URQ is retried (its retry completes the logout)
				retNum = (sndRASRslt == SND_URQ_OK) ? RCV_RAS_RETRY : RCV_RAS_OK;
			}
		}
		return retNum;
	}


	/**
	 * Reads the reason from fixed offset 11, masked to 0 to 255. Discovery and duplicate-alias
	 * callbacks fire only with auto-login. It always returns RCV_RAS_BACKTOGRQ.
	 */
	private int ParseRRJ(byte[] pMsg){

		int rejectReason = pMsg[11] & 0xFF;

		log = "RAS ParseRRJ: Rejected Reason("+String.valueOf(rejectReason)+"), AutoLogin("+String.valueOf(m_fAutoLogin)+"), DN("+new String(mStationID)+")";
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		switch(rejectReason) {

		case RRJ_RSC_UNAVAIL :
			rasAgtListener.onRscUnavailable();
			break;
		case RRJ_SEC_DENIAL:
			rasAgtListener.onSecDenial();
			break;
		case  RRJ_DISCOVERY_REQ:
			if(m_fAutoLogin) {
				rasAgtListener.onDiscoveryReq();
			}
			break;

		case RRJ_DUPLICATE_ALIAS:
			if(m_fAutoLogin) {
				rasAgtListener.onDuplicateAlias();
			}
			break;

		default :
		break;

		}
		return RCV_RAS_BACKTOGRQ;
	}

	/**
	 * Builds a big-endian port from bytes 17 and 18; for example 0x0B and 0xB8 give 11*256+184 =
	 * 3000. A port of 0 leaves the client counted as unregistered.
	 */
	private int ParseRCF(byte[] pMsg){

		mIpuCallCtrlPort =
				((pMsg[17] & 0x00FF) * 256) + (pMsg[18] & 0x00FF);

		return RCV_RAS_OK;
	}

	/**
	 * Walks the GRJ layout: bit 0 of byte 0 flags nonstandard data and bit 7 of byte 1 flags a
	 * gatekeeper id, and the fixed fields end at offset 11. The optional payload is split at
	 * commas into station id and context id, and the reject reason after the optional fields picks
	 * the listener callback.
	 */
	private int ParseGRJ(byte[] pMsg){

		int off;
		boolean nonStdDataOption=false;
		boolean gkIdOption=false;
		String stationIdStr = "";

		byte[] nonStdData=new byte[256];

		off=0;

		if((pMsg[off++] & 0x01) == 0x01){
			nonStdDataOption=true;
		}
		if((pMsg[off++] & 0x80) == 0x80){
			gkIdOption=true;
		}
		off+=2;
		off+=7;

		if(nonStdDataOption){

			if(pMsg[off++]==(byte)0x40){
				off+=4;



				// The length byte is signed, so a value above 127 reads as negative and copies
				// nothing; the loop also stops at the buffer or message end.
				for(int t=0,len=pMsg[off++];t<len && t<nonStdData.length && off<pMsg.length;t++,off++){
					nonStdData[t]=pMsg[off];
				}
				String nonStdStr = new String(nonStdData);
				int p1 = nonStdStr.indexOf(",");
				// The first comma-ended field becomes the station id, and the second comma-ended
				// field becomes the context id; text after the last comma is ignored.
				if(p1 >= 0) {
					stationIdStr=nonStdStr.substring(0,p1);
					mStationID = stationIdStr.getBytes();
					nonStdStr=nonStdStr.substring(p1+1);
					p1 = nonStdStr.indexOf(",");
					if(p1 >= 0) {
						String ctxIdStr=nonStdStr.substring(0,p1);
						mCtxID = ctxIdStr.getBytes();
					}
				}

			}
		}

		if(gkIdOption){

			off++;
			// Skips the gatekeeper id: a length byte n covers ((n>>1)+1)*2 bytes, so n = 6 skips 8
			// bytes.
			off +=  ((pMsg[off-1]>>1) + 1)  * 2;

		}

		// An offset past the message gives -1, which falls to the default branch; every reason
		// other than resource or security ends in onTermExcluded.
		int rejectReason = (off >= 0 && off < pMsg.length) ? (pMsg[off] & 0xFF) : -1;
		log = "RAS ParseGRJ: Rejected Reason("+String.valueOf(rejectReason)+"), DN("+stationIdStr+")";
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		switch(rejectReason) {

		case GRJ_RSC_UNAVAIL :
			rasAgtListener.onRscUnavailable();
			break;
		case GRJ_SEC_DENIAL:
			rasAgtListener.onSecDenial();
			break;
		case  GRJ_TERM_EXCLUDED:
			rasAgtListener.onTermExcluded();
			break;

		default :
			rasAgtListener.onTermExcluded();
			break;

		}
		return RCV_RAS_OK;
	}

	/**
	 * Parses a GCF with the same header walk as ParseGRJ, takes the ids from the payload and tells
	 * the listener the dial number, then sets mSearchIpuAddress to the server to register with. It
	 * returns RCV_RAS_OK only when that server differs from the last GRQ target.
	 */
	private int ParseGCF(byte[] pMsg, String remoteAddr){

		int off, len;
		boolean nonStdDataOption,gkIdOption,isGkIdGmni;
		nonStdDataOption = gkIdOption = isGkIdGmni=false;
		byte[] nonStdData=new byte[256];
		byte[] gkIdData=new byte[10];
		off=0;
		byte[] dbg = new byte[256];
		MemoryUtility.memset(dbg, 0,256);
		MemoryUtility.memcpy(dbg, pMsg, 256);

		if((pMsg[off++] & 0x01) == 0x01){
			nonStdDataOption=true;
		}
		if((pMsg[off++] & 0x80) == 0x80){
			gkIdOption=true;
		}
		off+=2;
		off+=7;

		if(nonStdDataOption){

			if(pMsg[off++]==(byte)0x40){
				off+=4;

				for(int t=0,nonStdLen=pMsg[off++];t<nonStdLen && t<nonStdData.length && off<pMsg.length;t++,off++){
					nonStdData[t]=pMsg[off];
				}
				String nonStdStr = new String(nonStdData);
				int p1 = nonStdStr.indexOf(",");
				if(p1 >= 0) {
					String stationIdStr=nonStdStr.substring(0,p1);
					mStationID = stationIdStr.getBytes();
					nonStdStr=nonStdStr.substring(p1+1);
					p1 = nonStdStr.indexOf(",");
					if(p1 >= 0) {
						String ctxIdStr=nonStdStr.substring(0,p1);
						mCtxID = ctxIdStr.getBytes();
					}
					log = "RAS ParseGCF: DN("+stationIdStr+")";
					CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);
					rasAgtListener.onSetDialNum(mStationID);
				}
			}
		}
		if(gkIdOption){

			off++;
			len = ((pMsg[off-1]>>1) + 1)  * 2;

			// Gatekeeper id is a 2-byte character string; keep only the non-zero bytes
			for(int p=0,t=0;t<len && off<pMsg.length;t++,off++){

				// Only the first 10 non-zero bytes are kept; longer ids are cut short.
				if(pMsg[off]!=0 && p<gkIdData.length)
					gkIdData[p++]=pMsg[off];
			}
			String gkIdStr=new String(gkIdData);

			// When the id contains this marker, the reply's source address is used instead of the
			// address inside the message.
			isGkIdGmni=gkIdStr.contains("GMNI");

		}

		// Steps past one byte to the address field; the four address bytes and the two port bytes
		// must then fit within the message.
		off++;

		if(off < 0 || off + 6 > pMsg.length) {
			log = "RAS ParseGCF: message too short";
			CMyLogger.writeError(log+System.getProperty("line.separator"));
			// A short message leaves mSearchIpuAddress unchanged.
			return RCV_RAS_BACKTOGRQ;
		}

		if(isGkIdGmni) {

			mSearchIpuAddress = remoteAddr;
		}
		else {

			byte[] byteAddress = new byte[4];
			System.arraycopy(pMsg, off, byteAddress, 0, 4);

			try {
				mSearchIpuAddress =  InetAddress.getByAddress(byteAddress).getHostAddress();


			} catch (UnknownHostException e) {
				e.printStackTrace();
				log = "RAS ParseGCF: InetAddress.getByAddress error by exception";
				CMyLogger.writeError(log+System.getProperty("line.separator"));
			}

		}

		// A GCF naming the server already asked gives RCV_RAS_BACKTOGRQ; for example, a GRQ to the
		// broadcast address answered with another server's address goes on to store that server's
		// port.
		if(mSearchIpuAddress.compareTo(mLastSearchIpuAddress)==0) {


			return RCV_RAS_BACKTOGRQ;
		}
		else {
			mIpuRasRegisterPort = pMsg[off+4] * 256 + pMsg[off+5];
			return RCV_RAS_OK;
		}
	}





	/**
	 * Builds an RRQ in a scratch buffer, copies the first off bytes into data and returns off as
	 * the length. The message holds the header and sequence number, the local IPv4 address with
	 * the call control port, the same address with the register port, and length-prefixed product
	 * and version ids. Then comes a 0x40-marked id payload with a second product and version copy.
	 */
	private int SetRRQ(byte[] data) {

		int off=0;
		int t;


		byte[] tmpMsg = new byte[MAX_H323RAS_MSGLEN * 3];
		InetAddress ipAdr;

		MemoryUtility.memset(tmpMsg, 0, tmpMsg.length);
		tmpMsg[off++] = RASAttributes.H323_RRQ;
		tmpMsg[off++] = (byte)0x80;
		tmpMsg[off++] = (byte) (mRequestSeqNum >> 8);
		tmpMsg[off++] = (byte) (mRequestSeqNum & 0x00FF);
		// Incremented after it is written, so each request carries a distinct number until the
		// wrap.
		if(++mRequestSeqNum >= 65535)
			mRequestSeqNum = 0;
		tmpMsg[off++] = 0x06;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x08;
		tmpMsg[off++] = (byte)0x91;
		tmpMsg[off++] = (byte)0x4A;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x02;
		tmpMsg[off++] = (byte)0x80;
		tmpMsg[off++] = 0x01;
		tmpMsg[off++] = 0x00;
		// If the local address doesn't resolve, no address bytes are written and off does not
		// advance.
		try {
			ipAdr = InetAddress.getByName(mMyAddress);
			tmpMsg[off++] = ipAdr.getAddress()[0];
			tmpMsg[off++] = ipAdr.getAddress()[1];
			tmpMsg[off++] = ipAdr.getAddress()[2];
			tmpMsg[off++] = ipAdr.getAddress()[3];
		} catch (UnknownHostException e1) {
		}
		tmpMsg[off++] = (byte) (mMyCallCtrlPort >> 8);
		tmpMsg[off++] = (byte) (mMyCallCtrlPort & 0x00FF);
		tmpMsg[off++] = 0x01;
		tmpMsg[off++] = 0x00;
		try {
			ipAdr = InetAddress.getByName(mMyAddress);
			tmpMsg[off++] = ipAdr.getAddress()[0];
			tmpMsg[off++] = ipAdr.getAddress()[1];
			tmpMsg[off++] = ipAdr.getAddress()[2];
			tmpMsg[off++] = ipAdr.getAddress()[3];
		} catch (UnknownHostException e) {
		}
		tmpMsg[off++] = (byte) (mMyRasRegisterPort >> 8);
		tmpMsg[off++] = (byte) (mMyRasRegisterPort & 0x00FF);
		tmpMsg[off++] = 0x22;
		tmpMsg[off++] = (byte) 0xC0;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) RASAttributes.ProductID.length();
		for(t=0;t< RASAttributes.ProductID.length();t++)
			tmpMsg[off++] = RASAttributes.ProductID.getBytes()[t];
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) RASAttributes.VersionID.length();
		for(t=0;t< RASAttributes.VersionID.length();t++)
			tmpMsg[off++] = RASAttributes.VersionID.getBytes()[t];
		tmpMsg[off++] = 0x00;

		tmpMsg[off++] = 0x00;

		tmpMsg[off++] = 0x01;

		tmpMsg[off++] = 0x40;

		String tdataStr ="";
		// With no previous address, five fields are sent with an empty fourth and the search
		// address fifth; otherwise four fields, ending with mMyPreAddress.
		if(mMyPreAddress.length() == 0) {
			tdataStr = String.format("%s,%s,%s,%s,%s", new String(mStationID), new String(mCtxID), mMyMacAddress, "", mSearchIpuAddress);
		}
		else {
			tdataStr = String.format("%s,%s,%s,%s", new String(mStationID), new String(mCtxID), mMyMacAddress, mMyPreAddress);
		}

		// The length byte is the character count minus one; "12,3,AB" has 7 characters, so it gets
		// 6, followed by 14 bytes.
		tmpMsg[off++] = (byte)(tdataStr.length()-1);
		byte[] tempByte = tdataStr.getBytes();

		// Each character takes two bytes, a zero then its byte, so the loop expects one byte per
		// character from getBytes.
		for(t=0;t<tdataStr.length();t++){
			tmpMsg[off++] = 0x00;
			tmpMsg[off++] = tempByte[t];
		}
		tmpMsg[off++] = 0x60;

		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00; tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) RASAttributes.ProductID.length();
		for(t=0;t<RASAttributes.ProductID.length();t++)
			tmpMsg[off++] = RASAttributes.ProductID.getBytes()[t];
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) RASAttributes.VersionID.length();
		for(t=0;t<RASAttributes.VersionID.length();t++)
			tmpMsg[off++] = RASAttributes.VersionID.getBytes()[t];
		tmpMsg[off++] = 0x00;
		MemoryUtility.memcpy(data, tmpMsg, off);

		return off;
	}

	/**
	 * Builds a GRQ like SetRRQ but with one address paired with the RAS start port, one product
	 * and version copy, and a three-field id string with no server address.
	 */
	private int SetGRQ(byte[] data) {

		int off=0;
		int t;


		byte[] tmpMsg = new byte[MAX_H323RAS_MSGLEN];
		InetAddress ipAdr;

		MemoryUtility.memset(tmpMsg, 0,tmpMsg.length);
		tmpMsg[off++] = RASAttributes.H323_GRQ;
		tmpMsg[off++] = 0x20;
		tmpMsg[off++] = (byte) (mRequestSeqNum >> 8);
		tmpMsg[off++] = (byte) (mRequestSeqNum & 0x00FF);
		if(++mRequestSeqNum >= 65535)
			mRequestSeqNum = 0;
		tmpMsg[off++] = 0x06;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x08;
		tmpMsg[off++] = (byte)0x91;
		tmpMsg[off++] = (byte)0x4A;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x02;
		tmpMsg[off++] = 0x00;
		try {
			ipAdr = InetAddress.getByName(mMyAddress);

			tmpMsg[off++] = ipAdr.getAddress()[0];
			tmpMsg[off++] = ipAdr.getAddress()[1];
			tmpMsg[off++] = ipAdr.getAddress()[2];
			tmpMsg[off++] = ipAdr.getAddress()[3];
		} catch (UnknownHostException e) {


		}
		tmpMsg[off++] = (byte) (mMyRasStartPort >> 8);
		tmpMsg[off++] = (byte) (mMyRasStartPort & 0x00FF);
		tmpMsg[off++] = 0x22;
		tmpMsg[off++] = (byte) 0xC0;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) RASAttributes.ProductID.length();
		for(t=0;t<RASAttributes.ProductID.length();t++)
			tmpMsg[off++] = RASAttributes.ProductID.getBytes()[t];
		tmpMsg[off++] = 0x00;

		tmpMsg[off++] = (byte) RASAttributes.VersionID.length();
		for(t=0;t<RASAttributes.VersionID.length();t++)
			tmpMsg[off++] = RASAttributes.VersionID.getBytes()[t];

		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = 0x01;
		tmpMsg[off++] = 0x40;

		String tdataStr =
				String.format("%s,%s,%s", new String(mStationID), new String(mCtxID), mMyMacAddress);
		tmpMsg[off++] = (byte)(tdataStr.length()-1);

		byte[] tempByte = tdataStr.getBytes();
		for(t=0;t<tdataStr.length();t++){
			tmpMsg[off++] = 0x00;
			tmpMsg[off++] = tempByte[t];

		}

		MemoryUtility.memcpy(data, tmpMsg, off);
		return off;
	}

	/**
	 * Builds a URQ with the local address and call control port followed by the same three-field
	 * id string as a GRQ.
	 */
	private int SetURQ(byte[] data) {

		int off=0;
		int t;

		byte[] tmpMsg = new byte[MAX_H323RAS_MSGLEN];
		InetAddress ipAdr;

		MemoryUtility.memset(tmpMsg, 0,tmpMsg.length);
		tmpMsg[off++] = RASAttributes.H323_URQ;
		tmpMsg[off++] = 0x00;
		tmpMsg[off++] = (byte) (mRequestSeqNum >> 8);
		tmpMsg[off++] = (byte) (mRequestSeqNum & 0x00FF);
		if(++mRequestSeqNum >= 65535)
			mRequestSeqNum = 0;
		tmpMsg[off++] = 0x01;
		tmpMsg[off++] = 0x00;
		try {
			ipAdr = InetAddress.getByName(mMyAddress);
			tmpMsg[off++] = ipAdr.getAddress()[0];
			tmpMsg[off++] = ipAdr.getAddress()[1];
			tmpMsg[off++] = ipAdr.getAddress()[2];
			tmpMsg[off++] = ipAdr.getAddress()[3];
		} catch (UnknownHostException e1) {
		}
		tmpMsg[off++] = (byte) (mMyCallCtrlPort >> 8);
		tmpMsg[off++] = (byte) (mMyCallCtrlPort & 0x00FF);
		tmpMsg[off++] = 0x01;
		tmpMsg[off++] = 0x40;
		String tdataStr =
				String.format("%s,%s,%s", new String(mStationID), new String(mCtxID), mMyMacAddress);
		tmpMsg[off++] = (byte)(tdataStr.length()-1);


		byte[] tempByte = tdataStr.getBytes();
		for(t=0;t<tdataStr.length();t++){
			tmpMsg[off++] = 0x00;
			tmpMsg[off++] = tempByte[t];
		}
		MemoryUtility.memcpy(data, tmpMsg, off);


		return off;
	}


	/**
	 * Exact string comparison, so only the adapter's broadcast address form counts.
	 */
	private boolean IsBroadcastAddress(String pIpAddress) {

		return (pIpAddress.compareTo(mBroadcastIpuAddress) == 0);
	}

	private int GetRASRespWaitMSec(){

		int waitMsec;
		if(mMyAddress.equals("")) {
			waitMsec = RASRESP_WAIT_BASIC_MSEC;
		}
		else {
			// Spread retries over 9-12 sec using the low 4 bits of the local address
			String last8bitStr = mMyAddress.substring(mMyAddress.lastIndexOf(".") + 1);
			int last8bitInt=Integer.parseInt(last8bitStr);
			int last4bitsOfIpAdr = last8bitInt & 0x0F;
			waitMsec = RASRESP_WAIT_BASIC_MSEC + last4bitsOfIpAdr * RASRESP_WAIT_UNIT_MSEC;
		}
		return waitMsec;
	}
	/**
	 * Moves the target after a server fails and returns true when run should wait a minute first.
	 * Primary goes to secondary if one is configured, else broadcast if enabled, else stays
	 * primary with a wait. Secondary goes to broadcast if enabled, else back to primary with a
	 * wait, or stays secondary if there is no primary. Broadcast always stays with a wait, and
	 * MODE_ERROR changes nothing.
	 */
	private boolean FindNextSrvToRegister() {

		boolean isRASReqWaitNeeded;


		switch(m_CurrentMode) {
		case PRIMARY_MODE:

			if(mSecondaryIpuAddress.equals("")) {

				if(m_BroadcastMode) {
					mSearchIpuAddress = mBroadcastIpuAddress;
					m_CurrentMode = BROADCAST_MODE;
					isRASReqWaitNeeded = false;
				}
				else {
					mSearchIpuAddress = mPrimaryIpuAddress;
					m_CurrentMode = PRIMARY_MODE;
					isRASReqWaitNeeded = true;
				}
			}
			else {
				mSearchIpuAddress=mSecondaryIpuAddress;
				m_CurrentMode=SECONDARY_MODE;
				isRASReqWaitNeeded = false;
			}
			break;
		case SECONDARY_MODE:

			if(m_BroadcastMode) {
				mSearchIpuAddress = mBroadcastIpuAddress;
				m_CurrentMode = BROADCAST_MODE;
				isRASReqWaitNeeded = false;
			}
			else {
				if(mPrimaryIpuAddress.equals("")) {
					mSearchIpuAddress = mSecondaryIpuAddress;
					m_CurrentMode = SECONDARY_MODE;
				}
				else {
					mSearchIpuAddress = mPrimaryIpuAddress;
					m_CurrentMode = PRIMARY_MODE;
				}
				isRASReqWaitNeeded = true;
			}
			break;
		case BROADCAST_MODE:

			mSearchIpuAddress = mBroadcastIpuAddress;
			m_CurrentMode = BROADCAST_MODE;
			isRASReqWaitNeeded = true;
			break;
		default:
			isRASReqWaitNeeded = false;
			break;
		}
		return isRASReqWaitNeeded;
	}

	/**
	 * Tells the listener which kind of server the first GRQ of a sequence is trying, based on the
	 * current mode.
	 */
	private void DispNextSrvToTry() {

		log = "DispNextSrvToTry:"+String.valueOf(m_CurrentMode)+System.getProperty("line.separator");
		CMyLogger.writeTrace(log);
		switch(m_CurrentMode) {

		case PRIMARY_MODE:
			rasAgtListener.onSetDispTryingPrimary();
			break;
		case SECONDARY_MODE:
			rasAgtListener.onSetDispTryingSeondary();
			break;
		case BROADCAST_MODE:
			rasAgtListener.onSetDispTryingLAN();
			break;
		default:break;
		}

	}

	private void DispNextSrvToReg() {

		log = "DispNextSrvToReg:"+String.valueOf(m_CurrentMode)+System.getProperty("line.separator");
		CMyLogger.writeTrace(log);
		rasAgtListener.onSetDispRegistering();
	}

	/**
	 * The not-found display appears only when the count is exactly at the limit and no reject
	 * reason was received.
	 */
	private void DispSrvNotFoundRASResult(boolean isRejectReasonReceived) {

		log = "DispSrvNotFoundRASResult:"+String.valueOf(mTransmitCount)+","+String.valueOf(isRejectReasonReceived)+System.getProperty("line.separator");
		CMyLogger.writeTrace(log);
		if(mTransmitCount == RASREQ_MAX_TRANSMIT 
				&& !isRejectReasonReceived) {

			rasAgtListener.onSetDispIpuNotFound();
		}
	}

	private String MakePseudoMacAddress(String ipAddress) {

		String pMacAddress=PREFIX_OF_PMAC;
		String strAry[] = ipAddress.split("\\.");

		for (int i = 0; i<strAry.length; i++)
		{
			int n = Integer.parseInt(strAry[i]);
			pMacAddress=pMacAddress+String.format("%02X", n);
		}

		log = "MakePseudoMacAddress: "+pMacAddress;
		CMyLogger.writeTrace(log+System.getProperty("line.separator"));System.out.println(log);

		return pMacAddress;
	}


	public void onLogoutCompleted() {

		// Guarded because the listener is set only in Init.
		if(rasAgtListener != null) rasAgtListener.onLogoutCompleted();
	}


}
