/*
 * Process-wide queue of integer audio device events. All state is static, so every caller shares
 * one queue. Events are accepted only between start() and stop(), dequeue() hands them to a
 * consumer, interrupt() breaks its wait, and clean() discards what is left.
 */
package com.selletor.uclient.mgcopls;

import com.selletor.uclient.util.MySemaphoreQueue;

// オーディオデバイスイベントキュー
public class AudioDeviceEventQueue {

    private static MySemaphoreQueue<Integer> mQueue = new MySemaphoreQueue<Integer>();
    private static boolean isStarted = false;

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
        // While stopped, events are dropped rather than held for later.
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
    	// The size is read once, so only the events present at this moment are removed and any
    	// added during the loop stay.
    	int n = mQueue.getCurrentQueueSize();
    	for(int i=0; i<n; i++){
    		mQueue.dequeueWithoutWait();
    	}
    }
}
