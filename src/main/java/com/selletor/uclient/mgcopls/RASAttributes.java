package com.selletor.uclient.mgcopls;

/**
 *	RAS属性クラス
 */
public class RASAttributes {

	// Android用Toshiba No
	public static final String ProductID = "Pf=Android,Nw=WiFi,Hb=30";
	/**
	 * Fixed identifier string sent as is; treat as opaque.
	 */
	public static final String VersionID = "eed2f9be36efbeb1ebfba250f38a8cb3";  // ＭＤ５値
	public static final int DEFAULT_RAS_REGISTER_PORT = 1719;		// ＲＡＳ登録用ポート
	public static final boolean DEFAULT_BROADCAST_MODE = false;             // ＩＰＵ探査メソッド設定 (false:マルチキャスト, true:ブロードキャスト)
	public static final String DEFAULT_STATIONID = "";				/* エイリアス */
	public static final String DEFAULT_NODE = "";					/* コンフィグタイプ */
	public static final String DEFAULT_IPUADR_STR = "";			/* 主ＩＰＵアドレス */
	public static final int DEFAULT_FIXED_RAS_PORT = 61001;			/* 送信のＲＡＳポート固定値 */
	public static final int DEFAULT_RAS_START_PORT = 1718;
	/**
	 * A port of 0 asks for a dynamically chosen send port instead of the fixed 61001.
	 */
	public static final int DYNAMIC_MY_RAS_PORT = 0;			/* 送信のＲＡＳポートに動的設定値を設定しようとする場合にセットするポート値 */

	// メッセージ種別
	public static final byte	 H323_GRQ	= 0;					// Gatekeeper Request
	public static final byte	 H323_GCF	= 4;					// Gatekeeper Confirm
	public static final byte	 H323_GRJ	= 8;					// Gatekeeper Reject
	public static final byte	 H323_RRQ	= 12;				// Registration Request
	public static final byte	 H323_RCF	= 16;				// Registration Confirm
	public static final byte	 H323_RRJ	= 20;				// Registration Reject
	public static final byte	 H323_URQ	= 25;				// Unregistration Request
	public static final byte	 H323_UCF	= 28;				// Unregistration Confirm
	public static final byte	 H323_URJ	= 32;				// Unregistration Reject

	// パラメータ属性値	
	public static String mStationId = DEFAULT_STATIONID;	    // エイリアス
	public static String mNodeId = DEFAULT_NODE;				// IPUホスト名
	public static String mPhonePassword = "";	
	public static String mPrimaryIpAddress = DEFAULT_IPUADR_STR;	// 主ＩＰＵアドレス
	public static String mSecondaryIpAddress = DEFAULT_IPUADR_STR;	// 副ＩＰＵアドレス
	public static boolean mBroadcastMode = DEFAULT_BROADCAST_MODE;	// ＩＰＵ探査Mode
	public static boolean mAutoLogin = false;

    /**
     * コンストラクタ
     */
	public RASAttributes() {
        mStationId = DEFAULT_STATIONID;                  // エイリアス
        mNodeId = DEFAULT_NODE;                          // IPUホスト名               
        mPhonePassword = "";    
        mPrimaryIpAddress  = DEFAULT_IPUADR_STR;         // Prior IPU Addr
        mSecondaryIpAddress = DEFAULT_IPUADR_STR;        // Second IPU Addr
        mBroadcastMode  = DEFAULT_BROADCAST_MODE;      // IP Discpvery Mode
        mAutoLogin = false;
    }
	
	// 16進変換用
	private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

	/**
	 * byte配列を16進数文字列として返すメソッド<br>
	 * 例:(byte)0x6D -> '6D'
	 * @param data
	 * @return
	 */
	public static String byte2HexBinaryStirng(byte[] data)
	{
		// Two hex characters per byte; a null array throws, an empty one returns an empty string.
		StringBuilder r = new StringBuilder(data.length * 2);
		for (byte b : data) 
		{
			// Masking after the shift drops sign extension: byte 0xA3 is -93, >>4 gives -6, &0xF
			// gives 10, so 'A' then '3'.
			r.append(hexCode[(b >> 4) & 0xF]);
			r.append(hexCode[(b & 0xF)]);
		}

		return r.toString();
	}
}
