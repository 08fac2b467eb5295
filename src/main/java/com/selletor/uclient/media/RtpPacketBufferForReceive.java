/*
 * Jitter buffer for received RTP audio over a fixed pool of preallocated packets. The receiving
 * side takes an empty packet with getFreePacket, fills it and passes it to add, which inserts it
 * by timestamp, drops late or duplicate packets and trims an overlong queue. The playing side
 * calls getHead for the next packet in timestamp order and hands packets back with releasePacket.
 * When the queue is not ready or a frame is missing, getHead returns a concealment or silence
 * packet from the pool instead. create must run first; public methods lock mMutex, and the
 * WithoutLock helpers expect it held.
 */
package com.selletor.uclient.media;

import com.selletor.uclient.codec.G711PLC;
import com.selletor.uclient.net.RtpPacket;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MyMutex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class RtpPacketBufferForReceive 
{
    /**
     * Only frames of this payload type are fed to the concealment engine.
     */
    private int mPayloadType;
    private G711PLC       mPlc;
	private LinkedList<RtpPacket> mQueue = null;
	private Queue<RtpPacket> mFreeQueue = null;
	/**
	 * Length of the scratch PCM buffers handed to the concealment engine.
	 */
	private int PACKET_BUFFER_SIZE = 1024; //1 packet length of max
	private int DEFAULT_BUFFER_SIZE = 200;
	private int mBufferSize = DEFAULT_BUFFER_SIZE;
	private MyMutex   mMutex = new MyMutex();
	
	//Maximum and minimum threshold for buffered packets.(milliseconds)
	public int DEFAULT_JITTER_BUFFER_SIZE = 100;
	/**
	 * Queue limits in ms: reaching the maximum trims the queue back toward the minimum.
	 */
	public int MAX_BUFFER_THRESHOLD_MS = 300;
	public int MIN_BUFFER_THRESHOLD_MS = DEFAULT_JITTER_BUFFER_SIZE;

	/**
	 * Gaps of up to this many packets are concealed one frame per getHead call; longer gaps are
	 * jumped over.
	 */
	public int PLC_EXEC_THRESHOLD = 5;
	
	private long mSsrc = 0;
	/**
	 * Used both as samples per frame and as the RTP timestamp step between consecutive packets,
	 * for example 160.
	 */
	private int     mFrameSize = 0;
	private int     mFrameInterval = 20;
    private int     mJitterBufferCount = 0;
	/**
	 * Copy of the last played packet. Its timestamp and sequence number drive the gap and late
	 * checks, and its bytes are the template for concealment packets.
	 */
	private RtpPacket mPrevRtpPacket = null;
	/**
	 * False until a non-DTMF packet is played and again after an SSRC change; while false, add
	 * does no late check and getHead does no gap check.
	 */
	private boolean isPrevRtpInfoSet = false;
	private boolean mIsJitterBufferReady = false;
	/**
	 * discard counts late and trimmed packets; lost counts frames missing from the timestamp
	 * sequence.
	 */
	private int    discard = 0;
	private int    lost = 0;
	/**
	 * Set by stopRtpProcessing; packets added meanwhile are flagged as errors and skipped by
	 * getHead.
	 */
	private boolean mIsRtpStopped = false;
	

	public RtpPacketBufferForReceive(){
	}
	
	public void initialize(){
	}

	/**
	 * Rebuilds the buffer: drops any previous queues, preallocates size packets of frameSize plus
	 * header bytes and resets the counters. A size of 0 keeps the current mBufferSize, 200 by
	 * default. A repeated create also clears the concealment engine, so setPlc must follow it.
	 */
	public void create(int frameSize, int bitRate, int frameInterval_ms, int size)
	{
		String logPrefix = "RtpPacketBufferForReceive : create ";
		
		System.out.println(logPrefix + "frameSize:" + frameSize + " bitRate:" + bitRate + " size:" + size);
		
		mMutex.lock();
		
		cleanWithoutLock();
		
        mQueue = new LinkedList<RtpPacket>();
        
        mFreeQueue = new LinkedList<RtpPacket>();

        if(size != 0){
        	mBufferSize = size;
        }
        
        for(int i = 0; i < mBufferSize ; i++){
        	byte[] packet = new byte[frameSize+RtpPacket.HEADER_LENGTH];
        	RtpPacket rtp = new RtpPacket(packet, frameSize+RtpPacket.HEADER_LENGTH) ;
        	mFreeQueue.add(rtp);
        }
        
        mFrameSize = frameSize;
        mFrameInterval = frameInterval_ms;
        
        byte[] packet = new byte[frameSize+RtpPacket.HEADER_LENGTH];
        mPrevRtpPacket = new RtpPacket(packet, frameSize+RtpPacket.HEADER_LENGTH);
        mPrevRtpPacket.setTimestamp(0);
        
        discard = 0;
        lost = 0;
        mSsrc = 0;
        mIsJitterBufferReady = false;
        mIsRtpStopped = false; 
    		
        // For example, 100 ms of buffering at 20 ms frames is 5 packets.
        mJitterBufferCount = (DEFAULT_JITTER_BUFFER_SIZE / mFrameInterval);
        
        
        System.out.println(logPrefix + " end");
        
		mMutex.unlock();
	}
	
    public void setPlc(G711PLC plc, int payloadType)
    {
        mPlc         = plc;
        mPayloadType = payloadType;
    } 
	
	public void clean()
	{
		mMutex.lock();
		
		cleanWithoutLock();
		
		mMutex.unlock();
	}
	
	/**
	 * Empties and drops both queues, so add returns false, getHead returns null and getFreePacket
	 * returns null until create runs again.
	 */
	private void cleanWithoutLock() {
		String logPrefix = "RtpPacketbufferForReceive : clean ";
		if(mQueue != null){
			int i = 0;
			for (i = 0; i < mBufferSize; i++){
				RtpPacket rtp = mQueue.poll();
				if (rtp == null) {
					break;
				}
				rtp.getPacket();
			}
			for(i = 0; i < mBufferSize; i++){
				RtpPacket rtp = mFreeQueue.poll();
				if(rtp == null) {
					break;
				}
				rtp.getPacket();
			}
			
			if(mQueue != null){
				mQueue.clear();
				mQueue = null;
			}
			if(mFreeQueue != null){
				mFreeQueue.clear();
				mFreeQueue = null;
			}
			
            mPlc = null;
            
            mSsrc = 0;
            
            if(mPrevRtpPacket != null) {
            	mPrevRtpPacket.getPacket();
            	mPrevRtpPacket = null;
            }
            discard = 0;
            lost = 0;
            mIsJitterBufferReady = false;
            
		}else{
			System.out.println(logPrefix + ": queue is not created.");
		}
	}
	
	/**
	 * Returns every queued packet to the pool and clears the ready flag, so getHead produces
	 * concealment or silence until the threshold is reached again.
	 */
	public void reset(){
		mMutex.lock();
		int packetNum = mQueue.size();
		for(int i=0; i<packetNum; i++) {
			RtpPacket rtp = mQueue.pop();
			mFreeQueue.add(rtp);
		}
		mIsJitterBufferReady = false;

		mMutex.unlock();
	}
	
	public RtpPacket getFreePacket()
	{
		RtpPacket packet;
		
		mMutex.lock();
		
		packet = getFreePacketWithoutLock();
		
		mMutex.unlock();
		
		return packet;
	}
	
	/**
	 * Returns null, with a log line, when the pool is missing or empty.
	 */
	private RtpPacket getFreePacketWithoutLock(){
		RtpPacket nowrtp = null;
		String logPrefix = "RtpPacktBufferForReceive : getFreePacketWithoutLock : ";
		
		if(mFreeQueue == null) {
			System.out.println(logPrefix + "Free queue is not initialized");
		}
		else if (mFreeQueue.size() == 0) {
			System.out.println(logPrefix  + "no free packet buffer");
		}
		else
			nowrtp = mFreeQueue.poll();
		
		return nowrtp;
	}

	/**
	 * Returns false when not created, for a null packet or for a late packet. It returns true when
	 * the packet is queued, and also when a duplicate is dropped, in which case the packet has
	 * already been returned to the pool.
	 */
	public boolean add(RtpPacket rtpPacket){
		boolean addedflag = false;
		
		mMutex.lock();

		if (mQueue == null) {
			mMutex.unlock();
			return false;
		}
		
		if(rtpPacket == null)
		{
		    mMutex.unlock();
		    
		    return false;
		}

		//In case the SSRC of RTP packet is changed, discard previous packets.
		if(isPrevRtpInfoSet == true){
			// A new SSRC flushes leading packets of the old stream and restarts the late and gap
			// checks.
			if(mPrevRtpPacket.getSsrc() != rtpPacket.getSsrc()) {
				discardOldSSrcPackets();
			}
		}

		//Check sequence to detect the incoming packet is a old one.
		long tempTimestamp = mPrevRtpPacket.getTimestamp() + mFrameSize;
		// A packet older than the one last played is late, unless the 32-bit timestamp wraps here.
		if(isPrevRtpInfoSet == true && tempTimestamp <= 0xFFFFFFFFL && mPrevRtpPacket.getTimestamp() > rtpPacket.getTimestamp()){
			//ignore (discard) the old packet because the packet is late frame.
			discard++;
	      	// Late packets are only counted: with 1600 last played, a packet stamped 1440 is
	      	// dropped here.
	      	mMutex.unlock();
	      	return false;
	   	}

		//check RtpStaus to process or disqard the RTP.
		if(mIsRtpStopped == true){
			// The packet is still queued so it keeps its place in timestamp order; getHead
			// releases it instead of returning it.
			rtpPacket.setError();
		}

		//--- add to mQueue --- 
		int tSize = mQueue.size();
		// tSize is the position just after the packet being checked, counted from the front.
		boolean checkRestoreFlag = false;
		
		// walk the queue from the tail to find the insert position by timestamp
		Iterator<RtpPacket> iter = mQueue.descendingIterator();
		
		while( iter.hasNext() && tSize>0 ){
			
			RtpPacket checkQueuePacket = iter.next();
			
			if( checkQueuePacket != null ) {
				// duplicate timestamp: drop the packet unless it is a telephone-event (101)
				if( checkQueuePacket.getTimestamp() ==  rtpPacket.getTimestamp() && rtpPacket.getPayloadType() != UCClientSoundManager.DTMF_RFC2833_PT ) {
					// The duplicate goes back to the pool and the call still reports success.
					releasePacketWithoutLock(rtpPacket);
					mMutex.unlock();
					return true; 
				}
				if( checkQueuePacket.getTimestamp() <= rtpPacket.getTimestamp() ) {
					checkRestoreFlag = true;
					// With a queue of 160, 320, 640 and a new 480: 640 is passed, tSize drops to
					// 2, 320 matches and the packet lands at index 2.
					mQueue.add(tSize, rtpPacket); // insert right after the checked packet
					break;
				}
			}
			tSize--;
		}
		
	
		if(!checkRestoreFlag) {
			// The packet is older than every queued packet, or the queue is empty.
			mQueue.addFirst(rtpPacket);
		}
		addedflag = true;
		
		// the jitter buffer is ready once enough packets are queued
		if( mQueue.size() >= (DEFAULT_JITTER_BUFFER_SIZE / mFrameInterval) ){
			// Once set, the flag stays on until reset, resetJitterBuffer or create, even if the
			// queue drains.
			mIsJitterBufferReady = true;
		}
		
		// The trim check runs after every insert.
		reduceBufferdPackets();
		mMutex.unlock();

		return addedflag;
	}
	
	public RtpPacket getHead(){
		RtpPacket rtp;
		
		mMutex.lock();
		
		rtp = getHeadWithoutLock();
		
		mMutex.unlock();
		
		return rtp;
	}
	
	/**
	 * Each call advances playback by one frame. The result is either the queue head, or a
	 * concealment packet standing in for a missing frame while the head stays queued.
	 */
	private RtpPacket getHeadWithoutLock(){
		RtpPacket headRtpPacket = null;
		int size    = 0;
		RtpPacket plcRtp = null;
		int         i = 0;
		long    timestamp = 0;
		long    prevTimestamp = 0;
		
		if (mQueue == null) {
			return null;
		}
		
		size = mQueue.size();
		
		// Before the buffer is ready, or when it is empty, playback gets a concealment frame if an
		// engine is set and the pool has a packet, else silence.
		if(size == 0 || mIsJitterBufferReady == false){
			plcRtp = execPlcWithoutLock();
			if( plcRtp != null) {
				headRtpPacket = plcRtp;	
			}
			else {
				headRtpPacket = getSilencePacket(); 
			}
		}else{
			// Loops only to skip error-flagged packets; the first usable result returns at once.
			for( i = 0; i < size; i++) {
				headRtpPacket = mQueue.peekFirst();
				timestamp = headRtpPacket.getTimestamp();
				prevTimestamp = mPrevRtpPacket.getTimestamp();
                
				if(isPrevRtpInfoSet == true) { 
					if((prevTimestamp + mFrameSize) < timestamp ){ 
	
						// With last played 1600, frame size 160 and head 2240: (2240 - 1600 - 160)
						// / 160 = 3 lost.
						int nConsecutiveLostPackets = calcLostPackets(timestamp, prevTimestamp);
						
                        if(nConsecutiveLostPackets <= PLC_EXEC_THRESHOLD) { 
					        // The concealment packet is stamped one frame after the last played
					        // one, so each call narrows the gap by one frame until the head is
					        // next in line.
					        plcRtp = execPlcWithoutLock(); //execute PLC Head set
					        if (plcRtp != null && !headRtpPacket.hasError()) { // if the first packet has an error flag, does not use PLC-Concealment data
					        	headRtpPacket = plcRtp;
					        } else {
					        	releasePacketWithoutLock(plcRtp); // the unused concealment packet goes back to the pool
					        }
					        
					        if(plcRtp == null){
					        	lost = lost + nConsecutiveLostPackets;
					        } else {
					        	lost++;
					        }
                        } else { 
					        // Long gaps are counted and the head plays at once, jumping over them.
					        lost = lost + nConsecutiveLostPackets;
                        }
					}
				}

				// DTMF packets move the timestamp and sequence number on but not the stored bytes,
				// so concealment keeps copying the last audio packet.
				if(headRtpPacket.getPayloadType() == UCClientSoundManager.DTMF_RFC2833_PT) {
					mPrevRtpPacket.setTimestamp(headRtpPacket.getTimestamp() );
					mPrevRtpPacket.setSequenceNumber( headRtpPacket.getSequenceNumber() );
				}
				else{
					mPrevRtpPacket.setPacket(headRtpPacket.getPacket(), headRtpPacket.getLength());
					isPrevRtpInfoSet = true;
				}

				mSsrc = headRtpPacket.getSsrc();
				// Only real audio frames feed the concealment engine's history.
				if(headRtpPacket != plcRtp && headRtpPacket.getPayloadType() != UCClientSoundManager.DTMF_RFC2833_PT){
					storeGoodFrameToPlc(headRtpPacket);
				}
				// A concealment packet leaves the real head queued for a later call.
				if(headRtpPacket != plcRtp) {
					mQueue.removeFirst();
				}
				
				if(headRtpPacket.hasError() == false) {
					return headRtpPacket;
				}
				else {
					// The flag is cleared before pooling so the packet can be reused.
					headRtpPacket.resetError();
					releasePacketWithoutLock(headRtpPacket);
					headRtpPacket = null; // released: null when every queued packet had the error flag
				}
			}
		}
		return headRtpPacket;
	}

	
	public boolean releasePacket(RtpPacket rtpPacket)
	{
		boolean ret = false;
		
		if(rtpPacket != null)
		{
		    mMutex.lock();
		    ret = releasePacketWithoutLock(rtpPacket);
	        mMutex.unlock();
		}
	
		return ret;
	}
	
	private boolean releasePacketWithoutLock(RtpPacket rtpPacket)
	{
		boolean ret = false;
		if(rtpPacket != null && mFreeQueue != null){
			// Pooled packets carry payload type 0 until they are filled again.
			rtpPacket.setPayloadType(0);
			mFreeQueue.add(rtpPacket);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * At 20 ms frames the limits are (300+19)/20 = 15 and (100+19)/20 = 5 packets. Reaching 15
	 * plays out and releases heads through getHeadWithoutLock until fewer than 5 remain, which
	 * also updates loss, the last played packet and concealment history. discard grows by the full
	 * computed count even when the loop stops early.
	 */
	private void reduceBufferdPackets(){
		String logPrefix = "RtpPacketBufferForReceive::reduceBufferdPackets : ";
		int queueCount = mQueue.size();
		
		if(mFrameInterval == 0) {
			CMyLogger.writeError( logPrefix + "frame interval is not set" + System.getProperty("line.separator") );
		} else{
			int MAX_THRESHOLD_COUNT = (MAX_BUFFER_THRESHOLD_MS+mFrameInterval-1)/mFrameInterval; //rounded up
			int MIN_THRESHOLD_COUNT = (MIN_BUFFER_THRESHOLD_MS+mFrameInterval-1)/mFrameInterval; //rounded up
		
			if(queueCount >= MAX_THRESHOLD_COUNT){
				int reduceCount = queueCount - MIN_THRESHOLD_COUNT;
				int i = 0;
				for(i=0; i<reduceCount; i++){
					RtpPacket rtp = getHeadWithoutLock();
					if(rtp == null){
						  break;              
					}	                  
	   				releasePacketWithoutLock(rtp);
	   				if(mQueue.size() < MIN_THRESHOLD_COUNT){
	   					break;
	   				}
				}
				discard += reduceCount;
				CMyLogger.writeTrace( logPrefix + "discard " + reduceCount + "packets" + System.getProperty("line.separator") );
			}
		}
	}
	
	public RtpPacket execPlc()
	{
	    RtpPacket packet = null;
	    
	    mMutex.lock();
	    
	    packet = execPlcWithoutLock();
	    
	    mMutex.unlock();
	    
	    return packet;
	}
	
	/**
	 * Returns null without an engine or a free packet. Otherwise it copies the last played packet
	 * and fills its PCM with mFrameSize concealed samples, one frame and one sequence number
	 * ahead.
	 */
	private RtpPacket execPlcWithoutLock()
	{
		RtpPacket nowRtp = null;
        short[] lifBuffer = new short[PACKET_BUFFER_SIZE];
		
        if(mPlc == null)
        {
            return null;
        }
        
        nowRtp = getFreePacketWithoutLock();
        
        if(nowRtp != null)
        {
        	mPlc.ExecPLC(lifBuffer, 0);
        	nowRtp.setPacket(mPrevRtpPacket.getPacket(), mPrevRtpPacket.getLength());
        	nowRtp.setLinearPcmBuffer(lifBuffer, mFrameSize);
        	nowRtp.setTimestamp(mPrevRtpPacket.getTimestamp() + mFrameSize);
        	nowRtp.setSequenceNumber(mPrevRtpPacket.getSequenceNumber() + 1);
        }
		return nowRtp;
	}
	
	/**
	 * Copies the decoded PCM into a scratch buffer for the engine; frames of another payload type
	 * are ignored.
	 */
	private void storeGoodFrameToPlc(RtpPacket buffer)
	{
		if(mPlc == null || buffer.getPayloadType() != mPayloadType){
            return ;
		}

        short[] lifBuffer = new short[PACKET_BUFFER_SIZE];
        short[] pcmData = buffer.getLinearPcmBuffer();
        int     pcmDataLen = buffer.getLinearPcmDataLength();
        
		for(int i = 0; i < pcmDataLen; i++) 
		{
			lifBuffer[i] = pcmData[i];
		}
		mPlc.StoreGoodFrame(lifBuffer, 0);
	}
	
	/**
	 * Removes packets from the front while they carry the previous SSRC, stopping at the first
	 * packet of the new stream.
	 */
	void discardOldSSrcPackets() {
		RtpPacket rtp = null;
		int size = mQueue.size();
		int i = 0;
		for( i = 0; i < size; i++ ){
			rtp = mQueue.getFirst();
			if(rtp == null){
				break;
			}
			if(mPrevRtpPacket.getSsrc() == rtp.getSsrc()) {
				mQueue.removeFirst();
				releasePacketWithoutLock(rtp);
			}else{
				break;
			}
		}
		isPrevRtpInfoSet = false;
	}

	public long getSsrc(){
		return mSsrc;
	}

	/**
	 * Packets already queued are unaffected; only later adds are flagged.
	 */
	public void stopRtpProcessing(){
		mIsRtpStopped = true;
	}
	
	public void restartRtpProcessing(){
		mIsRtpStopped = false;
	}

	/**
	 * Whole frames missing between the last played packet and the current one; 0 when they are
	 * adjacent or out of order.
	 */
	private int calcLostPackets(long currentTimeStamp, long prevTimeStamp){
		int lostPackets = 0;
		if( (prevTimeStamp + mFrameSize) < currentTimeStamp ){
			lostPackets = (int)(currentTimeStamp-prevTimeStamp-mFrameSize) / mFrameSize; 
		}
		return lostPackets;
	}

	public boolean IsJitterBufferReady(){
		return mIsJitterBufferReady;
	}
	
	public void resetJitterBuffer(){
		mIsJitterBufferReady = false;
	}

	/**
	 * Zeroes mFrameSize samples of a pooled packet's PCM buffer; the result is released like any
	 * other pool packet.
	 */
	private RtpPacket getSilencePacket(){
		RtpPacket rtpPacket = getFreePacketWithoutLock();
		short[] payloadTmp = rtpPacket.getLinearPcmBuffer();
		
		int payloadLen = mFrameSize;
		for(int i=0; i<payloadLen; i++){
			payloadTmp[i] = 0x0000;
		}
		rtpPacket.setLinearPcmBuffer(payloadTmp, payloadLen);
		
		return rtpPacket;
	}

	/**
	 * Missing frames counted by getHead, whether concealed or not.
	 */
	public int getLost(){
		return lost;
	}
}
