package com.selletor.uclient.mgcopls;

/**
 * Megacoパラメータ制御クラス
 */
public class MgcoPlsAttributes {
	public String mIpuAddress;				        // IPU address
	public String mMyAddress;				        // My address
	public int mIpuCallCtrlPort;			        // Remote port for call ctrl
	public int mMyCallCtrlPort;
    public AudioAttributes m_AudioParam;        // 音声属性値構造体変数
    public int m_DiffServ;						    // DiffServ値

    /**
     * Index 0 and 1 hold two RTP streams; all these arrays have length 2.
     */
    public String[] mRemoteAddress;			        // Remote address  リモートＩＰアドレス
    public int[] mRtpRemotePort;                    // リモートＲＴＰポート    
    public int[] mRtpLocalPort;                     // ローカルＲＴＰポート

    /**
     * The Pre arrays hold previous remote address and port values alongside the current ones.
     */
    public String[] mRemoteAddressPre;			        // Remote address  リモートＩＰアドレス
    public int[] mRtpRemotePortPre;                    // リモートＲＴＰポート    

    public static final int RTP_MIN_PORT = 49154;			        // RTPベースポート
    public static final int DEFAULT_LOCAL_CALL_CTRL_PORT	  = 2944;

    public boolean m_bKeepAlive;						    // KeepAlive
    public int m_KeepAliveInterval;
    /**
     * Bounds of 20 to 120 seconds are declared but not enforced in this class; the default of 60
     * falls inside them.
     */
    public final int MIN_KEEPALIVE_TIMER = 20;					// 最小 ヘルスチェック : 20s
    public final int MAX_KEEPALIVE_TIMER = 120;				// 最大 ヘルスチェック : 120s
    public boolean m_bSpeechPathSurvivability;						    // SpeechPathSurvivability
    public int m_LcdMaxCol;
    public int m_nAddOutPadVal;	/*受信側Pad値加算値*/
    public int m_nSubtractOutPadVal;	/*受信側Pad値減算値*/

    public MgcoPlsAttributes(){
    	
    	
    	// IPUｱﾄﾞﾚｽの初期化（ローカルループバック）
        mIpuAddress = "127.0.0.1";
        
        // ポート番号の初期化
        mMyCallCtrlPort = DEFAULT_LOCAL_CALL_CTRL_PORT;

        // 音声属性値構造体変数の生成
        m_AudioParam = new AudioAttributes();
	
        // リモートアドレスクリア
        mRemoteAddress = new String[2];
        // Address arrays start with null entries until set.
        mRemoteAddressPre = new String[2];
	
        // RTP ポート設定
        mRtpRemotePort = new int[2];
        mRtpRemotePortPre = new int[2];
        mRtpLocalPort = new int[2];
        for (int i=0; i<2; i++) {
            mRtpRemotePort[i] = 0;
            mRtpRemotePortPre[i] = 0;
            // Local RTP ports step by 2: 49154 and 49156, leaving the odd port next to each free.
            mRtpLocalPort[i] = RTP_MIN_PORT + i * 2;
        }
        // KeepAlive
        m_bKeepAlive = false;
        m_KeepAliveInterval = HealthChkTimer.KEEPALIVE_INTERVAL_DEFAULT_SEC;				// デフォルト値 60s
        // SPS
        m_bSpeechPathSurvivability = false;
        m_LcdMaxCol = 24;
    }



}
