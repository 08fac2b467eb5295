package com.selletor.uclient.mgcopls;

/**
 * RAS処理クラスインタフェース
 * 相互の呼び出しはコールバック形式で行う
 */
public interface RASAgentListener {
	
	/**
	 * RASAgentListener
	 */
	void onDiscoveryReq();				// IPU発見メッセージを通知
	/**
	 * RASAgentListener
	 */
	void onStartMegaco(byte[] callCtrlAddr, int callCtrlPort);	
	/**
	 * RASAgentListener
	 */
	void onDuplicateAlias();			// 重複エイリアス発生
	/**
	 * RASAgentListener
	 */
	void onNoNetAvailable();			// ネットワーク異常を通知
	/**
	 * RASAgentListener
	 */
	void onSetDispIpuNotFound();		// 接続ＩＰＵなし表示
	/**
	 * RASAgentListener
	 */
	void onSetDispTryingPrimary();		// 主ＩＰＵ接続中表示
	/**
	 * RASAgentListener
	 */
	void onSetDispTryingSeondary();		// 副ＩＰＵ接続中表示
	/**
	 * RASAgentListener
	 */
	void onSetDispRegistering();		// 登録中表示
	/**
	 * RASAgentListener
	 */
	void onSetDispTryingLAN();			// ＬＡＮ回復中表示
	/**
	 * RASAgentListener
	 */
	void onSetDialNum(byte[] dialNum);	// ダイヤルナンバー設定変更
	/**
	 * RASAgentListener
	 */
	void onGetDialNum(byte[] dialNum);	// ダイヤルナンバー取得
	/**
	 * RASAgentListener
	 */
	void onCompleteFailBack();			// フェールバック処理完了時の処理
	/**
	 * RASAgentListener
	 */
	void onStartFailBack();	/* フェールバック処理を有効化する */
	/**
	 * RASAgentListener
	 */
	void onLogoutCompleted();	/* ログアウト完了通知 */
	/**
	 * RASAgentListener
	 */
	void onSecDenial();	/* セキュリティ拒否通知 */
	/**
	 * RASAgentListener
	 */
	void onRscUnavailable();	/* コールコントロールリソース異常によるＩＰＵ登録拒否 */
	/**
	 * RASAgentListener
	 */
	void onSetDispConnectedAddr(String iphost);	// 接続ＩＰＵ表示
	/**
	 * RASAgentListener
	 */
	void onTermExcluded();	/* 端末排他 */
	/**
	 * RASAgentListener
	 */
	void onGetNode(byte[] host);
	

}
