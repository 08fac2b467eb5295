/*
 * A blocking FIFO made of a MyQueue and a fair semaphore that starts with no permits. Each
 * non-null enqueue releases one permit, and dequeue takes one before polling. A consumer therefore
 * sleeps until an item arrives or interrupt() is called.
 */
package com.selletor.uclient.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MySemaphoreQueue<T> {
    private Semaphore mSemaphore;
    private MyQueue<T> mQueue;
    private boolean isInterrupted;
    
    public MySemaphoreQueue(){
        mSemaphore = new Semaphore(0, true);
        mQueue = new MyQueue<T>();
    }
    
    public MySemaphoreQueue(int initialCapacity){
        mSemaphore = new Semaphore(0, true);
        mQueue = new MyQueue<T>(initialCapacity);
    }
    
    // A permit is released for every non-null item, even if the queue is full
    public boolean enqueue(T item){
        boolean ret;
        if(item == null){
            ret = false;
        }else{
            ret = mQueue.enqueue(item);
            mSemaphore.release();
        }
        return ret;
    }
    
    public T dequeue(){
        try {
            // If the wait is interrupted, the poll still runs and returns null when the queue is
            // empty.
            mSemaphore.acquire();
        } catch (InterruptedException e) { 
            e.printStackTrace();
        }
        return mQueue.dequeue();
    }
    
    public T dequeueWithoutWait(){
        // Waits at most 100 ms for a permit, and only when items are present. The poll runs even
        // if no permit was obtained, and it returns null on an empty queue.
        if(getCurrentQueueSize() != 0){
            try {
                mSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { 
                e.printStackTrace();
            }
        }
        return mQueue.dequeue();
    }
    
    public boolean removeElements(T item){
        return mQueue.removeElements(item);
    }
    
    public int getCurrentQueueSize(){
        return mQueue.getCurrentQueueSize();
    }
    
    // Releases a permit so that a waiting dequeue() returns
    public void interrupt() {
        mSemaphore.release();
    }
}
