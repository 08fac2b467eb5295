/*
 * Holds audio settings for a session as package-visible fields that other classes read and write
 * directly: echo canceller type, DTMF mode, silence levels, jitter buffer size and packet time.
 * The constructor fills in the defaults, and fields it does not assign keep Java's zero or false.
 */
package com.selletor.uclient.mgcopls;

// 音声属性値クラス
public class AudioAttributes {
	
    // 送信側無音圧縮デフォルト値
    private static final int DEFAULT_SAMPLES_PER_PACKET = 80;
    private static final int DEFAULT_BYTES_PER_MSEC = 16;
    private static final int DEFAULT_PACKET_TIME = 10;

    // 受信側無音圧縮デフォルト値
    private static final int DEFAULT_UPPER_THRESHOLD = 1000;
    private static final int DEFAULT_LOWER_THRESHOLD = 0;
    private static final int DEFAULT_COMPLEMENT_SAMPLEMAX	= 3;

    // 受信側エコーキャンセラデフォルト値
    private static final int BYTE_PER_MSEC_G711 = 8;


    // 受信側遅延吸収
    private static final int DEFAULT_INIJITBUF_SIZE			= 5;			// Default値=5

    // エコーキャンセラ形式
    public static final int ECHOCANTYPE_NONE = 0;
    public static final int ECHOCANTYPE_XPDS = 1;
    public static final int ECHOCANTYPE_IPP = 2;

    // DTMF
    public static final int DTMFTYPE_NONE = 0x0000;
    /**
     * The DTMF types use distinct bit values (0x0001, 0x0002), and DTMFTYPE_NONE is 0 with no bit
     * set.
     */
    public static final int DTMFTYPE_INBAND = 0x0001;
    public static final int DTMFTYPE_RFC2833 = 0x0002;

    // パラメータ
    int EchoCanType;
    boolean IsWaveAudioUsed;
    boolean IsHeadsetUsed;
    boolean IsDeviceTypeSpk;
    /**
     * The constructor never assigns InNumOfPkt, OutNumOfPkt, OutSilentLevel, DbgVoiceSwitch or
     * RcvSideOnlyVSW, so they start at 0.
     */
    int InNumOfPkt;
    int OutNumOfPkt;
    int OutSilentLevel;
    int InSilentLevel;

    int InitialJitBufSize;
    int ComplementSampleMax;
    // 遅延 
    int PacketTime;

    // DTMF
    int DTMFType;
    int DbgVoiceSwitch;
    short InPadForVSW;
    int RcvSideOnlyVSW;
    int OutPadForVSW;

    /**
     * コンストラクタ
     */
    public AudioAttributes() {

        // EchoCanType holds one of the ECHOCANTYPE_ constants, and new objects start with no echo
        // canceller.
        EchoCanType = ECHOCANTYPE_NONE;
        IsWaveAudioUsed = false;
        IsHeadsetUsed = false;
        IsDeviceTypeSpk = false;

        // DTMF
        DTMFType = DTMFTYPE_NONE;
        // 送信側無音圧縮
        OutPadForVSW = 0;
        // 受信側無音圧縮
        InSilentLevel = 0;              // とりあえず
        // The initial jitter buffer is 5, the sample complement limit is 3, and PacketTime below
        // is 10.
        InitialJitBufSize =  DEFAULT_INIJITBUF_SIZE;
        ComplementSampleMax = DEFAULT_COMPLEMENT_SAMPLEMAX;
        InPadForVSW = 0;

        // Packetタイム
        PacketTime = DEFAULT_PACKET_TIME;				

        return;
    }

} // AudioAttributes

//eof
