/*
 * A bounded FIFO built on a ConcurrentLinkedQueue. enqueue refuses null items and refuses new ones
 * once the size has reached the capacity, which defaults to 20. dequeue returns null when the
 * queue is empty.
 */
package com.selletor.uclient.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MyQueue<T> {
    private static final int DEFAULT_CAPACITY = 20;
    private Queue<T> mQueue;
    private int capacity;
    
    public MyQueue(){
        initialize(DEFAULT_CAPACITY);
    }
    
    public MyQueue(int initialCapacity){
        initialize(initialCapacity);
    }
    
    private void initialize(int initialCapacity){
        capacity = initialCapacity;
        mQueue = new ConcurrentLinkedQueue<T>();
    }
    
    public boolean enqueue(T item){
        boolean ret = false;
        // Both refusals return false instead of throwing, so callers must test the result.
        if(item != null && mQueue.size() < capacity){
            ret = mQueue.offer(item);
        }
        return ret;
    }
    
    public T dequeue(){
        return mQueue.poll();
    }
    
    public boolean removeElements(T item){
        return mQueue.remove(item);
    }
    
    public int getCurrentQueueSize(){
        return mQueue.size();
    }
    
    static public void main(String[] args)
    {
        boolean ret;
        
        MyQueue<Integer> testQue = new MyQueue<Integer>();
        
        // With the default capacity of 20, items 0 to 19 print Success and items 20 to 24 print
        // Fail.
        for(int i = 0; i < 25; i++){
            ret = testQue.enqueue(i);
            if(ret == true){
                System.out.println("Success : No." + String.valueOf(i));
            }else{
                System.out.println("Fail : No." + String.valueOf(i));
            }
        }
        
        return;
    }
}
