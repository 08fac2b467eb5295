package com.selletor.uclient.mgcopls;

/**
 * Megaco処理plsクラスインタフェース
 * 相互の呼び出しはコールバック形式で行う
 */
public interface MgcoPlsAgentListener {

    // RAS処理スレッドからのメッセージ通知関数
	void onDiscoveryReq();

    /**
     * インタフェース
     */
	float onGetVolumeCurRatio();

	/**
	 * インタフェース
	 */
	void onLoginCompleted();

	/**
	 * インタフェース
	 */
	void onLogoutCompleted();
	/**
	 * インタフェース
	 */
	void onStartClient(byte[] callCtrlAddr, int callCtrlPort);
	/**
	 * インタフェース
	 */
	void onDuplicateAlias();	// 重複エイリアス発生
	/**
	 * インタフェース
	 */
	void onNoNetAvailable();	// ネットワーク異常を通知
	/**
	 * インタフェース
	 */
	void onSetDispIpuNotFound();
	/**
	 * インタフェース
	 */
	void onSetDispTryingPrimary();
	/**
	 * インタフェース
	 */
	void onSetDispTryingSecondary();
	/**
	 * インタフェース
	 */
	void onSetDispTryingLAN();	// ＬＡＮ回復中表示

	/**
	 * インタフェース
	 */
	void onSetDispRegistering();	//登録中表示
	/**
	 * インタフェース
	 */
	void onCtrlSel(int id);
	/**
	 * インタフェース
	 */
	void onCtrlLED(int blink, int led, int color);


	// MGPP処理スレッドからのメッセージ通知関数
	/**
	 * インタフェース
	 */
	void onStartVoice();
	/**
	 * インタフェース
	 */
	void onRtpStopReqed();
	/**
	 * インタフェース
	 */
	void onRtpReconnectReqed();
	/**
	 * インタフェース
	 */
	void onDownIpNoLicense();	// ライセンス無しメッセージ表示
	/**
	 * インタフェース
	 */
	void onRscUnavailable();	// コールコントロールリソース異常
	/**
	 * インタフェース
	 */
	void onSecDenial();
	/**
	 * インタフェース
	 */
	void onLogoutRequest();
	/**
	 * インタフェース
	 */
	void onLogoutDNBusy();
	/**
	 * インタフェース
	 */
	void onLogoutLicenseFull();
	/**
	 * インタフェース
	 */
	void onLogoutWrongPass();
	/**
	 * インタフェース
	 */
	void onTcpConnected();
	/**
	 * インタフェース
	 */
	void onHandleLoginPasswd(byte[] bPasswd);

	/**
	 * インタフェース
	 */
	void onTermExcluded();

	/**
	 * インタフェース
	 */
	void onStartLogout();
	/**
	 * インタフェース
	 */
	void onSetDispConnectedAddr(String iphost);	// 接続ＩＰＵ表示

	// MGPP,RASDSP処理スレッドからのメッセージ通知関数
	/**
	 * インタフェース
	 */
	void onSetDialNum(byte[] number);
	/**
	 * インタフェース
	 */
	void onGetDialNum(byte[] number);
	/**
	 * インタフェース
	 */
	void onSetPointerLeft();
	/**
	 * インタフェース
	 */
	void onSetPointerRight();
	/**
	 * インタフェース
	 */
	void onWriteKeyStripBuffer(String str);
	/**
	 * インタフェース
	 */
	void onWriteBuffer(String str);
	/**
	 * インタフェース
	 */
	void onRewriteBuffer(String str, int line);
	/**
	 * インタフェース
	 */
	void onWriteBlank(int n);
	/**
	 * インタフェース
	 */
	void onWriteBackSpace();
	/**
	 * インタフェース
	 */
	void onSetPointerBack();
	/**
	 * インタフェース
	 */
	void onClear();
	/**
	 * インタフェース
	 */
	void onShiftBufferRight();
	/**
	 * インタフェース
	 */
	void onSelectBufferRow(int row);
	/**
	 * インタフェース
	 */
	void onSelectBufferCol(int col);
	/**
	 * インタフェース
	 */
	void onBuffer2LCD();
	/**
	 * インタフェース
	 */
	void onClearBuffer2LCDAll();
	/**
	 * インタフェース
	 */
	void onClearBufferRow();
	/**
	 * インタフェース
	 */
	void onClearBufferMaxRow();

	/**
	 * インタフェース
	 */
	void onDownLCDWrite(String str);//DownIP時LCD表示文字列出力
	/**
	 * インタフェース
	 */
	void onDownBOV1Off();
	/**
	 * インタフェース
	 */
	void onDownBOV2Recall();

	/**
	 * インタフェース
	 */
	void onGetNode(byte[] node);

	/**
	 * インタフェース
	 */
	void onDisconnectByNoRTPReceived();		/* RTP無受信による回線切断 */

	/**
	 * インタフェース
	 */
	void onStartFailBack();	/* フェールバック処理を有効化する */


	/**
	 * インタフェース
	 */
	void onSpeechPathSurvivability();	/* スピーチパスサバイバビリティ */

	/**
	 * インタフェース
	 */
	void onCompleteFailBack();
	/**
	 * インタフェース
	 */
	void onKeepAlivePacketStop();

	
	
	
    /**
     * @brief 接続エラーを通知する
     * @return なし
     */
    void onConnectError();

    
    
    
    /**
     * @brief UCクライアント再起動要求
     * @return なし
     */
    void onRestartUCClient();
    
    /**
     * Two overloads; the one-argument form carries no loopback flag.
     */
    void onPlayTone(int soundId, boolean bLoopback);
    
    void onPlayTone(int soundId);
	
}
