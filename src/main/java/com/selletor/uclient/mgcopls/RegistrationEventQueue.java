/*
 * Process-wide queue of integer registration events whose state is all static and shared by every
 * caller. Events are accepted only between start() and stop(), dequeue() hands them to a consumer,
 * interrupt() breaks its wait, and clean() discards leftovers.
 */
package com.selletor.uclient.mgcopls;

import com.selletor.uclient.util.MySemaphoreQueue;

// 登録イベントキュー

public class RegistrationEventQueue {

    private static MySemaphoreQueue<Integer> mQueue = new MySemaphoreQueue<Integer>();
    // 開始中フラグ
    private static Boolean isStarted = false;

    /**
     * 終了処理
     */
    public void finalize() {
    	clean();
    }

    /**
     * イベントをキューに追加する（開始中のみ）
     * @param event
     */
    public static void enqueue(Integer event) {
    	// isStarted is a boxed Boolean that is unboxed here, and events sent while stopped are
    	// dropped.
    	if( isStarted ){
    		mQueue.enqueue(event);
    	}
    }

    /**
     * イベントを取り出す
     * @return
     */
    public static Integer dequeue() {
        return mQueue.dequeue();
    }

    /**
     * キュー待ちを中断する
     */
    public static void interrupt() {
        mQueue.interrupt();
    }

    /**
     * start
     */
    public static void start() {
        isStarted = true;
    }

    /**
     * stop
     */
    public static void stop() {
        isStarted = false;
    }

    /**
     * キューに残っているイベントを破棄する
     */
    public static void clean() {
    	// Only the n events queued when the size is read are removed, and later ones remain.
    	int n = mQueue.getCurrentQueueSize();
    	for(int i=0; i<n; i++){
    		mQueue.dequeueWithoutWait();
    	}
    }
}
