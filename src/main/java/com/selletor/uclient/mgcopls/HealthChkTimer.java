/*
 * Keep-alive timer thread driven by integer requests in a queue, each paired with one semaphore
 * permit. Init stores the agent, creates the queue and posts a start request, so it must run
 * before start() or run() finds no queue. In run(), a permit yields one queued request and a
 * timed-out wait yields HCTIMER_TIMEOUT. A start request arms the timer with the keep-alive
 * interval, a timeout asks the agent for one health check and disarms it, and a suspend request
 * disarms it and asks the agent to restart.
 */
package com.selletor.uclient.mgcopls;

import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MyQueue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// ヘルスチェックタイマースレッドクラス

public class HealthChkTimer extends Thread{

	// デバッグモードフラグ
    public static final boolean UC_DEBUG = true;

    // 無限指定
    public static final int INFINITE = -1;
    
    // ヘルスチェック要求種別
    public static final int HCTMER_NO_REQ = 0;		// 無し
    public static final int HCTMER_EXIT_REQ = 1;	// スレッド停止要求
    public static final int HCTIMER_START_REQ = 2;	// タイマ開始要求
    public static final int HCTIMER_SUSPEND_REQ = 3;// タイマー起動停止要求
    public static final int HCTIMER_TIMEOUT = 4; 	// タイムアウト通知
    
    // タイマ単位時間(mSec)
    public static final int WAIT_UNIT_MSEC = 1000;
    
    // ヘルスチェックデフォルト時間(1分)
    public static final int KEEPALIVE_INTERVAL_DEFAULT_SEC = 60;
    
    private MgcoPlsAgent mpAgent = null;				// プロトコル処理スレッドオブジェクト
    private boolean running;							// 連送処理中フラグ
    private int hcTimer;								// 現在のヘルスチェックタイマー
    private MyQueue<Integer> hcTimerProcReqQue;			// 要求キュー
    /**
     * The semaphore is fair and starts with zero permits, so run() blocks until a request or
     * Stop() releases one.
     */
    private Semaphore mSemaphore = new Semaphore(0, true);	// セマフォ
    /**
     * Any value of 0 or less means wait without limit, and INFINITE (-1) is used for that.
     */
    private long mTimeout = 0;	// タイムアウト時間（ミリ秒）
    private String log = "";

    /**
     * ヘルスチェックタイマースレッド初期化処理
     */
    public void Init(MgcoPlsAgent MpAgent) {
        
        //スレッド情報設定
        mpAgent = MpAgent;
         
        // ヘルスチェックタイマー要求イベントキュー生成
        hcTimerProcReqQue = new MyQueue<Integer>();
        
        // タイムアウト時間初期化
     	mTimeout = 0;
     	running = true;       
     		
     	// タイマ開始要求
     	requestStartHcTimer();
     	
    }
    
    /**
     * ヘルスチェックタイマースレッド終了処理
     */
    public void Stop() {
    	// スレッドの終了
         running = false;
         mpAgent = null;
         // This permit has no queued request and only wakes a blocked run() so it sees running is
         // false and leaves the loop.
         mSemaphore.release();
    }
    
	public void run() {
		// スレッド開始ログ出力
		int ev;
		// acquired is true when a permit was obtained, false when the timed wait expired.
		boolean acquired;
		// タイムアウトなし設定
		mTimeout = INFINITE;
		
        log = "HCTIMER Thread Start: Thread ID = " + getId();
        if( UC_DEBUG ){
            CMyLogger.writeTrace( log + System.getProperty("line.separator")) ;
        }
        System.out.println( log );
 
        while(this.running) {
            try {
            	// セマフォ待ち（タイムアウト時間が設定されていなければ無限待ち）
            	if(mTimeout <= 0){
            		mSemaphore.acquire();
            		acquired = true;
            	}
            	else{
            		// tryAcquire returns false after mTimeout ms with no permit, and that case
            		// becomes the timeout event.
            		acquired = mSemaphore.tryAcquire(mTimeout, TimeUnit.MILLISECONDS);
            	}
            	
                if (acquired){
                	// 現状の実装では１復帰に一件のイベント処理
                	ev = hcTimerProcReqQue.dequeue();
                }
                else{
                	// タイムアウト発生時はHCTIMER_TIMEOUTとする
                	ev = HCTIMER_TIMEOUT;
                }
            }
            catch (InterruptedException oErr) {   ///割込み発生
                System.out.println("HCTIMER EVENT PROCESS: HCTIMER is interrupted.");
                ev = HCTMER_NO_REQ;       // 復帰動作なし
            }  
            catch (NullPointerException oErr2) {   // キューがヌル
                System.out.println("HCTIMER EVENT PROCESS: HCTIMER Event Queue is empty.");
                ev = HCTMER_NO_REQ;       // 復帰動作なし
            }
            
            // Once Stop() has cleared running, the event is ignored and the while condition ends
            // the loop.
            if( running == false ){
            	// スレッドが動作中でない場合処理中断
            	continue;
            }
            switch( ev ){
            case HCTMER_NO_REQ:			// 0:無し
            	log = "HCTIMER EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> HCTMER_NO_REQ";
            	break;
            case HCTMER_EXIT_REQ:		// 1:スレッド停止
            	log = "HCTIMER EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> HCTMER_EXIT_REQ";
            	if( UC_DEBUG ){
                    CMyLogger.writeTrace( log + System.getProperty("line.separator")) ;
                }
                System.out.println( log );
            	// Stop() runs on this thread itself, clearing mpAgent and adding a spare permit
            	// that the ended loop never uses.
            	Stop();
            	break;
            case HCTIMER_START_REQ:		// 2:タイマ開始
            	log = "HCTIMER EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> HCTIMER_START_REQ";
            	if( UC_DEBUG ){
                    CMyLogger.writeTrace( log + System.getProperty("line.separator")) ;
                }
                System.out.println( log );
                // タイムアウト時間 <- KeepAlive間隔(秒)をミリ秒に変換
            	mTimeout = mpAgent.m_MgcoPlsAttrs.m_KeepAliveInterval*WAIT_UNIT_MSEC;
            	break;
            case HCTIMER_SUSPEND_REQ:	// 3:タイマ休止 (MGPP再立ち上げイベント発生、タイマ再開まで休止)
            	log = "HCTIMER EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> HCTIMER_SUSPEND_REQ";
            	System.out.println( log );
            	// タイマ休止のために無限待ちとする
            	mTimeout = INFINITE;
            	// MGPP再立ち上げイベント発行
            	mpAgent.requestRestartMegaco();
            	break;
            case HCTIMER_TIMEOUT:		// 4: タイムアウト処理
            	log = "HCTIMER EVENT PROCESS: Event No. " + String.valueOf(ev) + " -> HCTMER_TIMEOUT";
            	if( UC_DEBUG ){
                    CMyLogger.writeTrace( log + System.getProperty("line.separator")) ;
                }
                System.out.println( log );
            	// ヘルスチェック要求
            	if(mpAgent != null){
            		mpAgent.requestHealthCheck();
            		// タイムアウト時間再設定（無限待ち）
                	mTimeout=INFINITE;
            	}
            	break;
            default:
            	break;
            }
        }
	}

	// ヘルスチェックタイマ破棄要求設定
    public void requestStopHcTimer(){
    	// The exit request is handled in queue order after any earlier requests, and the thread
    	// stops only when it reaches it.
    	hcTimerProcReqQue.enqueue(HCTMER_EXIT_REQ);		// スレッド停止
    	mSemaphore.release();
    }

    /**
     * ヘルスチェックタイマ開始要求設定
     */
    public void requestStartHcTimer(){
    	hcTimerProcReqQue.enqueue(HCTIMER_START_REQ);	// タイマーの開始
    	mSemaphore.release();
    }
    
    /**
     * ヘルスチェックタイマー停止要求設定
     */
    public void requestSuspendHcTimer(){
    	hcTimerProcReqQue.enqueue(HCTIMER_SUSPEND_REQ);	// タイマーの停止
    	mSemaphore.release();
    }
}
