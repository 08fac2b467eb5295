package com.selletor.uclient.util;

import java.util.concurrent.Semaphore;

public class MyMutex {
    private int mLockCount;
    private Semaphore mSemaphore;
    
    public MyMutex(){
        mLockCount = 0;
        // One fair permit: waiting threads acquire in arrival order.
        mSemaphore = new Semaphore(1, true);
    }
    
    public void lock(){
        // Counts threads waiting in lock(); it is updated without synchronisation.
        mLockCount++;
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) { 
            // An interrupt is printed and kept for the caller; lock() still waits for the lock.
            e.printStackTrace();
            mSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        mLockCount--;
    }
    
    public void unlock(){
        // Not reentrant and not owner-checked: any thread may release, and extra releases add
        // permits beyond one.
        mSemaphore.release();
    }
}
