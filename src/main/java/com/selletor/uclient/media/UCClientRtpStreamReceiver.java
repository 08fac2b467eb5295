/*
 * Receives RTP audio on one thread and plays it on another: run() reads packets from the RtpSocket
 * into mRtpPacketBuffer and decodes them to 16-bit PCM, or fills RFC 2833 DTMF packets with tone
 * audio from asset files, while the inner player thread writes buffered PCM to an AudioTrack. The
 * threads share the packet buffer and mAudioTrackSemaphore, and each permit lets the player write
 * one frame. Written frames also feed the EchoCanceler, either directly or through audioQueue,
 * depending on echoCancelMode. Callers construct it, call setSoundManager, then startThread, and
 * stop it with halt.
 */
package com.selletor.uclient.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.selletor.uclient.UCClient;
import com.selletor.uclient.codec.Codec;
import com.selletor.uclient.codec.CodecImpl;
import com.selletor.uclient.codec.G711PLC;
import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.net.RtpPacket;
import com.selletor.uclient.net.RtpSocket;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MyQueue;
import com.selletor.uclient.webrtcapm.EchoCanceler;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * The receive loop runs in run(). State set by setAudioTrack, such as mu, timeout and
 * audioDeviceMode, is held in public static fields, so every instance shares it.
 */
public class UCClientRtpStreamReceiver extends Thread {
 	public static float lost;
	public static float late;
	private int	seq;
	/**
	 * Sample-rate multiple of 8 kHz, set by setAudioTrack as codec.samp_rate() / 8000. 8000 Hz
	 * gives 1 and 16000 Hz gives 2, and the buffer sizes and jitter values set there scale with
	 * it.
	 */
	public static int mu;
	/**
	 * Set in setAudioTrack to a quarter of the track buffer size, with minheadroom twice that. A
	 * 3200-byte buffer gives 800 and 1600.
	 */
	private int maxjitter = 0;
	private int minjitter = 0;
	private int minjitteradjust = 0;
	private int minheadroom = 0;
	public static float good;
	public static float loss;
	public static int jitter;

	private int cnt = 0, cnt2 = 0;

	/**
	 * One-shot timers are scheduled on this. killPLCTimer replaces it because a cancelled
	 * java.util.Timer refuses further schedule calls.
	 */
	private Timer plcTimer = new Timer();
	
	// the packet buffer for reception
	private static final int BUFFER_SIZE	= 1024;
	

    /**
     * Multiplied by AudioTrack.getMaxVolume() in setVolume. Earphone and Bluetooth headset play at
     * half the track maximum, and the speaker plays at full.
     */
    private static final float DEFAULT_EARPHONE_GAIN = 0.5f;
    private static final float DEFAULT_SPEAKER_GAIN = 1f;

    // Initial Buffer Size for AudioTrack
 	private static final int AUDIO_TRACK_INITIAL_BUFFER_COUNT = 2;
    
    // Reference For Audio Gain Type
    public static int  audioDeviceMode         = -1;
    
	private UCClientSoundManager sm = null;
	
	private Context appContext = null;
	
    // Buffer for cancel echo
    private MyQueue<short[]>	audioQueue;
    
    // Echo cancel Mode
    private int echoCancelMode = 0; 
	
	private Codec codec;
	/**
	 * Samples per frame, computed in run() as frame_interval * codec.bit_rate() / 8 before
	 * setAudioTrack uses it as the notification period. With bit_rate() 64 and a 20 ms interval
	 * this is 160. It also sizes the silence, DTMF and echo-cancel frames.
	 */
	private int frame_size;
	private int frame_interval;
	private AudioTrack track;
	/**
	 * Minimum AudioTrack buffer in bytes. In echo cancel mode 3, write() dequeues for analysis
	 * once the queued frames, at two bytes per sample, exceed it.
	 */
	private int audioTrackMinBufSize;
	/**
	 * Only checked for zero. getPlaybackRate() * 16 / 1000 / 8 gives 16 for an 8000 Hz track and 0
	 * for any rate below 500 Hz.
	 */
	private int playback_rate;
	/**
	 * Receive-timeout state. setAudioTrack sets it to 1 so the first packet restarts playback, and
	 * a received packet clears it to 0. Each timeout in the survivability path adds 1, and more
	 * than ten end the session.
	 */
	public static int timeout;
	/**
	 * user sums the sample counts returned by track.write(). Each time setAudioTrack runs, luser
	 * and luser2 start at -8000 * mu and lserver at 0.
	 */
	private int user, luser, luser2, lserver;
	
	private G711PLC plc = new G711PLC();
	/**
	 * 2 when the codec is PCMU or PCMA, otherwise 0. Only mode 2 initializes plc and hands it to
	 * the packet buffer.
	 */
	private int plcMode;

	// boolean to request thread stop
	private boolean running;

	private UCClientRtpStreamListener listener;
 	private RtpSocket rtp_socket = null;
 	private long ssrc;
 	/**
 	 * Counts packets returned by a successful receive, including ones the packet buffer later
 	 * rejects.
 	 */
 	private long recvPktCnt = 0;
 	/**
 	 * When false, a receive timeout pauses the track, empties the packet buffer and waits for
 	 * packets indefinitely, since timeout is reset to 1 and never passes ten. When true,
 	 * consecutive timeouts are counted and the session faults after more than ten.
 	 */
 	public boolean speechPathSurvivability = false;
 	/**
 	 * Smoothed interarrival jitter in RTP timestamp units, updated by calculateJitter.
 	 */
 	private long jit = 0;

 	private int PLC_LOGGING_INTERVAL = 20; 

 	/**
 	 * Shared by the receive and player threads. It holds a pool of packets handed out by
 	 * getFreePacket and taken back by releasePacket, plus the jitter buffer filled by add and
 	 * drained by getHead. Every packet taken from the pool must end up either added or released.
 	 */
 	private RtpPacketBufferForReceive mRtpPacketBuffer = new RtpPacketBufferForReceive();
 	
	/**
	 * Fair semaphore that starts with no permits, so the player thread blocks until a notification
	 * or the priming step grants it a frame.
	 */
	private Semaphore mAudioTrackSemaphore = new Semaphore(0,true); //audio track wait notification
 	UCClientRtpStreamPlayer mPlayerThread = null;
 	
 	/**
 	 * False until the jitter buffer is ready and the playback head has moved. While false, each
 	 * packet added once the buffer is ready grants the player a permit, which primes the track
 	 * before periodic notifications take over.
 	 */
 	private boolean isStartPlay = false;
 	
 	private InputStream mDtmfWavFile = null;
 	/**
 	 * Last DTMF event played. Starting at 0xff makes the first DTMF packet open a tone file unless
 	 * its event is also 0xff.
 	 */
 	private int currentEvent = 0xff;
 	
 	/**
 	 * Reusable DTMF frame buffers sized in initDtmfAudioResource: frame_size samples and twice as
 	 * many bytes.
 	 */
 	private short[] mDtmfAudio = null;
 	private byte[] mDtmfReadData = null;
	private boolean dtmfFlag;
    /**
     * Arrival time and RTP timestamp of the previous accepted packet. While either is zero,
     * calculateJitter only records the new values.
     */
    private long prevRecvTime = 0;
    private long prevTimeStamp = 0;
 	
 	/**
 	 * Only stores its arguments and looks up the codec by payload type. frame_size, the AudioTrack
 	 * and the player thread are set up later in run().
 	 */
 	public UCClientRtpStreamReceiver(Context context,UCClientRtpStreamListener streamListener,RtpSocket socket,int payloadType,int frameInterval,int ecMode)
 	{
 		listener	 	  = streamListener;
 		rtp_socket		  = socket;
 		codec			  = UCClientCodecs.getCodecbyNumber(payloadType);
 		appContext 		  = context;
 		frame_interval	  = frameInterval;
 		echoCancelMode	  = ecMode;
 		running 		  = false; 
 	}
 	
 	public void setSoundManager(UCClientSoundManager soundManager){
 		sm = soundManager;
 	}

 	public boolean isRunning()
 	{
 	    return running;
 	}
 	
 	/**
 	 * running is set before start() so the receive loop does not see false and exit at once.
 	 */
 	public void startThread()
 	{
 	    running = true;
 	    start();
 	}
 	
 	/**
 	 * Stops and joins the player thread. The receive loop sees the cleared flag only after its
 	 * current receive returns, which can take up to the 1000 ms socket timeout.
 	 */
 	public void halt()
     {
 		running = false;
 		stopPlayerThread();
     }

 	/**
 	 * Reports the SSRC tracked by the packet buffer, not the ssrc field.
 	 */
 	public long getSsrc()
 	{
 		return mRtpPacketBuffer.getSsrc();
 	}

 	public long getPacketCount()
 	{
 		return recvPktCnt;
 	}

 	/**
 	 * Sequence number of the last packet accepted into the buffer, set in calculateJitter.
 	 */
 	public int getSequenceNumber()
 	{
 		return seq;
 	}

 	public long getJitter()
 	{
 		return jit;
 	}
 	
 	/**
 	 * Schedules one PLCTimerTask after interval milliseconds. Zero or negative intervals schedule
 	 * nothing.
 	 */
 	private void setPLCTimer(int interval)
 	{
 		if (interval > 0)
 		{
 			plcTimer.schedule(new PLCTimerTask(), interval);
 		}
 	}
 	
 	private void killPLCTimer()
 	{
 		plcTimer.cancel();
 		plcTimer.purge();
 		plcTimer = new Timer();
 	}
 	
 	/**
 	 * Only writes a trace line, and only while running with no DTMF tone flagged.
 	 */
 	private class PLCTimerTask extends TimerTask {
 		public void run() {
 			if (running && (dtmfFlag==false)) {
            		CMyLogger.writeTrace("UCClientRtpStreamReceiver: headroom is empty" + System.getProperty("line.separator"));
            }
 		}
 	}
    
    /**
     * Applied to speaker output only. Each sample within ±16383 (Short.MAX_VALUE >> 1) is doubled,
     * and samples beyond that are set to ±16383. For example, 1000 becomes 2000, while 20000 and
     * -30000 become 16383 and -16383.
     */
    private void adjustVolume (short[] lin,int off,int len){
	    short i,j;
	    short c;
	    c = Short.MAX_VALUE >> 1;
	                
	    for (i = 0; i < len; i++) {
    		j = lin[i + off];
    		if (j > c) {
            		lin[i + off] = c;
    		} else if (j < -c) {
            		lin[i + off] = (short) -c;
    		} else {
    			lin[i + off] = (short) (j << 1);
    		}
	    }
    }
    
  /**
   * Sets track gain from the current device: half for earphone and Bluetooth headset, full for
   * speaker. Other devices leave the track unchanged. The stream volume is also written back with
   * its current value and no flags.
   */
  private void setVolume() {
  	
  		int stream_type=UCClientAudioManager.getStreamType();
  		
        switch (UCClientAudioManager.getAudioDevice())
        {
            case UCClientAudioManager.UCCLIENT_AUDIO_EARPHONE:
            case UCClientAudioManager.UCCLIENT_AUDIO_BT_HEADSET:
               track.setStereoVolume(AudioTrack.getMaxVolume() * DEFAULT_EARPHONE_GAIN, AudioTrack.getMaxVolume() * DEFAULT_EARPHONE_GAIN);
               UCClientAudioManager.setStreamVolume(stream_type,(int)UCClientAudioManager.getStreamVolume(stream_type),0);
               break;
            case UCClientAudioManager.UCCLIENT_AUDIO_SPEAKER:
               track.setStereoVolume(AudioTrack.getMaxVolume() * DEFAULT_SPEAKER_GAIN, AudioTrack.getMaxVolume() * DEFAULT_SPEAKER_GAIN);
               UCClientAudioManager.setStreamVolume(stream_type,(int)UCClientAudioManager.getStreamVolume(stream_type),0);
               break;
        }
        
        return;
    }
    
 	/**
 	 * Builds a new AudioTrack under audioDevLock and resets the playback state. frame_size must
 	 * already be computed, since it becomes the notification period and divides the echo-cancel
 	 * queue size. The buffer is 12 * 1024 * mu bytes in echo cancel mode 2 (12288 at 8 kHz) and
 	 * 3200 otherwise, raised to the platform minimum. The mode 2 and 3 queue holds (buffer /
 	 * frame_size) / 2 frames, which is 38 for 12288 and 160. Returns false on a creation failure,
 	 * a zero playback rate or an uninitialized track.
 	 */
 	private boolean setAudioTrack()
 	{	    
 	    synchronized (UCClientAudioManager.audioDevLock) {
 	     
 	        AudioTrack oldtrack = track;
 	        audioDeviceMode = UCClientAudioManager.getAudioDevice();
 	        // The codec is re-initialized each time the track is rebuilt, including after a stream
 	        // type change.
 	        codec.init();

 	        if ((codec.number() == CodecImpl.PT_PCMU) || (codec.number() == CodecImpl.PT_PCMA))
 	        {
 	        	plcMode = 2;
 	        }
 	        else
 	        {
 	        	plcMode = 0;
 	        }
 	        
 	        mu = codec.samp_rate() / 8000;

 	        audioTrackMinBufSize = AudioTrack.getMinBufferSize(codec.samp_rate(),
 	        		AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

 	        int audioTrackBufferSize = (echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_2) ? (12 * 1024) * mu : (3200);
 	        if (audioTrackMinBufSize > audioTrackBufferSize)
 	            audioTrackBufferSize = audioTrackMinBufSize;
 	        
 	        try{
 	        	track = new AudioTrack(UCClientAudioManager.getStreamType(), codec.samp_rate(),
 	        		AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioTrackBufferSize,AudioTrack.MODE_STREAM);

 	        	track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener(){
 			
					public void onMarkerReached(AudioTrack track) {}

					// Fires each time the track has played frame_size more frames, so the player
					// writes about one frame per frame consumed. In mode 2 the oldest queued
					// output frame is analyzed here, which keeps the echo reference in step with
					// actual playback.
					public void onPeriodicNotification(AudioTrack track) {
						
						if(EchoCanceler.isEnabled()){
							if(echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_2){
								short[] data = audioQueue.dequeue();
								if(data!=null) EchoCanceler.analyze(data,0);
							}
						}
						mAudioTrackSemaphore.release();
					}
 	        		
 	        	});
 	        	
 	        	track.setPositionNotificationPeriod(frame_size);
 	        	
 	        } catch(IllegalArgumentException e){
                CMyLogger.writeError("UCClientRtpStreamReceiver: Failed to create Audio Track for illegal arguments"
                                + System.getProperty("line.separator"));
 	        	return false;
 	        } catch(Exception e){
 	        	CMyLogger.writeError("UCClientRtpStreamReceiver: Failed to create Audio Track by exception :"+e.getMessage()
        				+ System.getProperty("line.separator"));
 	        	CMyLogger.writeError("" + Log.getStackTraceString(e)+ System.getProperty("line.separator"));
 	        	return false;
 	        }

 	        // Create Queue for echo cancel use
 	        if (EchoCanceler.isEnabled())
 	        {
 	            // in case of echo cancel of background noise suppression
 	            if (echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_2 || echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_3)
 	                audioQueue = new MyQueue<short[]>((audioTrackBufferSize / frame_size) / 2);
 	        }

 	        playback_rate = track.getPlaybackRate() * 16 / 1000 / 8;
 	        if (playback_rate == 0)
 	        {
	        	CMyLogger.writeError("UCClientRtpStreamReceiver.setAudioTrack : track.getPlaybackRate returns zero" + System.getProperty("line.separator"));
 	        	return false;
 	        }
 	        
 	        // Jitter values scale with mu. For an 8 kHz codec, jitter is 875, minjitter is 500 and
 	        // luser starts at -8000.
 	        maxjitter		= audioTrackBufferSize/4;
 	        minjitter		= 500 * mu;
 	        minjitteradjust	= 500 * mu;
 	        jitter			= 875 * mu;
 	        minheadroom		= maxjitter*2;
 	        timeout			= 1;
 	        luser 			= luser2 = -1000 * 8 * mu;
 	        lserver 		= 0;
 	        user 			= 0;
 	        cnt2 			= 0;
 	        cnt  			= 0;

 	        // The previous track is released only after the new one was constructed, so a failure
 	        // while constructing leaves the old track in place.
 	        if (oldtrack != null)
 	        {
 	            oldtrack.stop();
                oldtrack.release();
 	        }

 	        // A track whose state is not STATE_INITIALIZED stays in the field but is not played,
 	        // and the caller gets false.
 	        if (track.getState() != AudioTrack.STATE_INITIALIZED){
 	        
 	        CMyLogger.writeError("UCClientRtpStreamReceiver: Failed to create Audio Track"
     		+System.getProperty("line.separator"));
 	        return false;
 	        }
 	        else{
 	        CMyLogger.writeTrace("UCClientRtpStreamReceiver: Start Playing Audio Track. Audio Track Buffer Size: "
 	        		               + audioTrackBufferSize + "[byte]"
 	                       			   + System.getProperty("line.separator"));
 	        
 	        track.play();		
 	        }
 	        return true;
	    }
 	}
 	
 	/**
 	 * Runs on the player thread, synchronized on this object. Exceptions from track.write are
 	 * logged and swallowed, so the frame still reaches the echo canceller. The first frame_size
 	 * samples are copied because the packet holding them is released to the pool right after this
 	 * call. Mode 1 analyzes at once, and mode 2 only queues for the periodic notification to
 	 * dequeue. Mode 3 dequeues when queued bytes exceed audioTrackMinBufSize: with 160-sample
 	 * frames and a 1024-byte minimum, that happens at four frames (1280 bytes).
 	 */
 	private void write(short[] lin, int off, int len)
 	{
 	    synchronized(this) {
 	        try
 	        {
 	            user += track.write(lin, off, len);
 	        }
 	        catch (Exception e)
 	        {
 	            String str = "UCClientRtpStreamReceiver : write : catch exception";
 	            CMyLogger.writeError( str + System.getProperty("line.separator"));
 	            System.out.println(str);
 	            str = Log.getStackTraceString(e);
 	            CMyLogger.writeError(str + System.getProperty("line.separator"));
 	            System.out.println(str);
 	        }
 	        
 	        // input audio data for echo cancel
 	        if(EchoCanceler.isEnabled()){
 	            short[] frame_buf = new short[frame_size];
 	            System.arraycopy(lin, 0, frame_buf, 0, frame_size);
 	            
 	            switch(echoCancelMode){
 	            case UCClientAudioManager.ECHOCANCEL_MODE_1:  //echo cancel
 	                EchoCanceler.analyze(frame_buf,0);
 	                break;				
 	            case UCClientAudioManager.ECHOCANCEL_MODE_2:  //buffered echo cancel
 	                // notify audioQueue of PlaybackHeadPosition
 	                audioQueue.enqueue(frame_buf);
 	                break;
 	            case UCClientAudioManager.ECHOCANCEL_MODE_3: //hybrid(echo cancel and background noise suppression)
 	                audioQueue.enqueue(frame_buf);
 	                int qsize = audioQueue.getCurrentQueueSize();
 	                if ((frame_size*2)*qsize > audioTrackMinBufSize){
 	                    short[] data = audioQueue.dequeue();
 	                    if (data != null) {
 	                        EchoCanceler.analyze(data, 0);
 	                    }
 	                }
 	                break;
 	            default:
 	                break;
 	            }
 	        }
 	    }
 	}
 	
    /**
     * Sets up the track, packet buffer, player thread and socket, then receives one packet per
     * pass until running is cleared, the timeout limit is passed or an exception is caught. Apart
     * from the early return when there is no socket, it then stops the player thread, frees DTMF
     * resources and stops and releases the track.
     */
    public void run()
    {
        short[] silence_buf = null;
        short lin[] = null;
        boolean bSidSilenceInsert = false;

        int playback_head = 0;
        int decbytes;
        int diff;
        long  now;
        long  prev;
        int to_count;
        int streamType;
        
        final	int timeout_length = 1000;

        try {
            streamType = UCClientAudioManager.getStreamType();
            lin = new short[BUFFER_SIZE];
            to_count = 0;
            now = System.currentTimeMillis();
            prev = now;

            prevRecvTime = 0;
            prevTimeStamp = 0;
            jit = 0;

            String str = "RTP receiver Thread Start: Thread ID = " + this.getId();
            CMyLogger.writeTrace(str + System.getProperty("line.separator"));
            System.out.println(str);
                
            if (rtp_socket == null) {
                str = "UCClientRtpStreamReceiver::run() : no rtp socket";
                CMyLogger.writeError( str + System.getProperty("line.separator"));
                System.out.println(str);
                return;
            }
            
            // Polls every 40 ms until the audio device is ready. A halt during the wait breaks
            // out, and the cleared flag then skips all setup.
            while(!UCClientAudioManager.isAudioProcessingReady())
            {
                Thread.sleep(40);
                System.gc();
                
                if(!running)
                {
                    str = "UCClientRtpStreamReceiver.run : stopped before device is ready";
            		System.out.println(str);
            		CMyLogger.writeTrace(str+ System.getProperty("line.separator"));
                    break;
                }
            }

    		str = "UCClientRtpReceiver.Run : device is ready!!";
    		System.out.println(str);
    		CMyLogger.writeTrace(str+ System.getProperty("line.separator"));
    		            		
            int pri = android.os.Process.THREAD_PRIORITY_AUDIO;
            
            android.os.Process.setThreadPriority(pri);
            frame_size = frame_interval * codec.bit_rate() / 8;
            // Frames per second, e.g. 50 for 20 ms. Only one of every that many consecutive
            // timeouts is logged.
            int out_block_counter = 1000 / frame_interval; 
            
            initDtmfAudioResource(frame_size);
                
            if (running)
            {
                if (!setAudioTrack()){
                    running = false;
                }
                
                // it is used for jitter buffer of audio stream.
                mRtpPacketBuffer.create(frame_size, codec.bit_rate(), frame_interval, 250);

                startPlayerThread();
                System.gc();
                try
                {
                    // Socket setup failures are only logged, and the loop still runs with whatever
                    // settings took effect. The 1000 ms timeout paces the timeout handling below.
                    rtp_socket.clear(1024);
                    rtp_socket.setSoTimeout(timeout_length);
                    rtp_socket.setReceiveBufferSize(frame_size * 20);
                }
                catch(SocketException e)
                {
                    // Print debug message
                    CMyLogger.writeError("UCClientRtpStreamReceiver: Failed to clear RTP Socket. Msg=" + e.getMessage()
                                 + System.getProperty("line.separator"));
                }
                
                if (plcMode == 2)
                {
                    // PLC parameters are scaled from 20 ms values by frame_interval / 20. At 20 ms
                    // they are 80, 240, 1, 320, 500, 64 and 160.
                    plc.Initialize(frame_interval * 80 / 20, frame_interval * 240 / 20,
                            1, frame_interval * 320 / 20, frame_interval * 500 / 20, frame_interval * 64 / 20, frame_interval * 160 / 20);
                    mRtpPacketBuffer.setPlc(plc, codec.number());
                }

                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                        
            }
            else
            {
                str = "UCClientRtpStreamReceiver.Run : stopped before starting process loop";
                System.out.println(str);
                CMyLogger.writeTrace(str+ System.getProperty("line.separator"));
            }
            
            int writeSize = 0;
            
            isStartPlay = false;
            
            if (running)
            {
                // silence_buf stays all zero and stands in for any frame that fails to decode or
                // to get DTMF audio. The playback head is recorded so the priming step can detect
                // when output actually starts.
                silence_buf = new short[frame_size];
                int counter = frame_size;
                
                while (counter-- >0)
                    silence_buf[counter] = 0;
                    
                if (track != null)
                    playback_head = track.getPlaybackHeadPosition();
            }

            while (running)
            {
                // A stream type change rebuilds the track. If the rebuild fails, the session ends
                // through onSessionFault.
                if (streamType != UCClientAudioManager.getStreamType())
                {   
                    streamType=UCClientAudioManager.getStreamType();
                    str = "UCClientRtpStreamReceiver.Run : stream type is changed to "+ streamType;
                    CMyLogger.writeTrace(str+ System.getProperty("line.separator"));
                    System.out.println(str);
                    if (!setAudioTrack())
                    {
                        running = false;
                        listener.onSessionFault();
                        break;
                    }
                    else                        
                        track.play();                    
                }
                    
                // setAudioTrack also sets audioDeviceMode, so each device change is applied here
                // only once.
                if(audioDeviceMode != UCClientAudioManager.getAudioDevice()){
                    audioDeviceMode = UCClientAudioManager.getAudioDevice();
                    setVolume();
                }
                
                // No free packet means the player has not yet returned enough packets to the pool,
                // so the loop waits 20 ms instead of receiving.
                RtpPacket rtp_packet = mRtpPacketBuffer.getFreePacket();        

                if(rtp_packet == null){
                    Thread.sleep(20);
                    continue;
                }        
                    
                try
                {        
                    rtp_socket.receive(rtp_packet);
                    // Handles the first packet after startup or after a timeout, since timeout is
                    // 1 after setAudioTrack and after each non-survivability timeout. Buffered
                    // audio is discarded, the track is restarted and priming begins again from a
                    // fresh playback head position.
                    if(timeout != 0)
                    {
                		isStartPlay = false;
                		mRtpPacketBuffer.resetJitterBuffer();
                		writeSize = 0;
                        playback_head = track.getPlaybackHeadPosition();
                        synchronized(UCClientAudioManager.audioDevLock) {
                        	track.play();
                        }
                        timeout = 0;
                    }

                    recvPktCnt++;
                    to_count = 0;
                }
                catch (SocketTimeoutException e)
                {
                    // Print debug message
                    mRtpPacketBuffer.releasePacket(rtp_packet);

                    if (dtmfFlag){
                    	sm.terminateDTMFPlayJob();
                    }

                    if (running){
                        if (!speechPathSurvivability){
                            track.pause();
                            mRtpPacketBuffer.reset();
                            timeout = 1;
                            continue;
                        }
                        
                        // to_count counts timeouts since the last packet. With 20 ms frames, the
                        // message is logged at the 1st, 51st and 101st timeout, and so on.
                        if((to_count++)%out_block_counter == 0){
                            CMyLogger.writeError( "UCClientRtpStreamReceiver: Failed to receive RTP Packet. Msg=" + e.getMessage()
                                    + System.getProperty("line.separator"));
                        }

                        now = System.currentTimeMillis();
                        prev = now;
                        timeout++;
                        
                        if(timeout>10){
                            CMyLogger.writeError("UCClientRtpStreamReceiver: RTP Packet Receive Timeout Occurred" + System.getProperty("line.separator"));
                            running = false;
                            listener.onSessionFault();
                            break;
                        }
                        continue;
                    }
                    break;
                }
                catch (IOException e)
                {
                    mRtpPacketBuffer.releasePacket(rtp_packet);

                    if(dtmfFlag){
                    	sm.terminateDTMFPlayJob();
                    }

                    if (running)
                    {
                        // Print debug message
                        CMyLogger.writeError("UCClientRtpStreamReceiver: Failed to receive RTP Packet. Msg=" + e.getMessage() + System.getProperty("line.separator"));
                        
                        now = System.currentTimeMillis();
                        // Sleeps out the rest of the 1000 ms window since prev, so errors that
                        // return at once are retried about once a second. For example, an error
                        // 300 ms after prev sleeps 700 ms.
                        diff = (int) (timeout_length - (now-prev));
                        if (diff > 0)
                        {
                            try
                            {
                                sleep(diff);
                            }
                            catch (InterruptedException e2)
                            {
                                
                            }
                        }
                        prev = now;
                        timeout++;
                        
                        if(timeout>10){
                            CMyLogger.writeError("UCClientRtpStreamReceiver: RTP Packet Receive Timeout Occurred" + System.getProperty("line.separator"));
                            running = false;
                            listener.onSessionFault();
                            break;
                        }
                        continue;
                    }
                    break;
                }

                if(rtp_packet.getPayloadType() != UCClientSoundManager.DTMF_RFC2833_PT){
                	// decbytes is compared with frame_size, so the codec's return is treated as a
                	// sample count. Anything outside 1..frame_size is replaced by the silent
                	// frame.
                	decbytes = codec.decode(rtp_packet.getPacket(), lin, rtp_packet.getPayloadLength());

                	if(decbytes > 0 && decbytes <= frame_size){
	                    		if (audioDeviceMode == UCClientAudioManager.UCCLIENT_AUDIO_SPEAKER){
	                    			adjustVolume(lin, 0, decbytes);
	                    		}
	                    		
	                    		// Short frames are padded with zeros to a full frame, and a result
	                    		// of two samples or fewer counts as empty. Padding alternates:
	                    		// with 160-sample frames and 80 decoded, the first short frame
	                    		// keeps data in 0..79 and zeros 80..159, and the next moves data
	                    		// to 80..159 and zeros 0..79. A full frame resets the alternation.
	                    		if(decbytes < frame_size){
                            
		                    		if (decbytes <= 2) decbytes = 0;
		                    		
		    		                int addsize = frame_size - decbytes;
		    		                if(bSidSilenceInsert == true){
		    		                	for (int i = 0; i < decbytes; i++) {
		    		                		lin[i + addsize] = lin[i];
		    		                	}
		    		                	for (int i = 0; i < addsize; i++) {
		    		                		lin[i] = 0;
		    		                	}	                    		
		    		                	bSidSilenceInsert = false;
		    		                }
		    		                else{
		    		                	for (int i = decbytes; i < frame_size; i++) {
		    		                		lin[i] = 0;
		    		                	}
		    		                    bSidSilenceInsert = true;    		        	
		    		                }
		                    		
		    		                decbytes = frame_size;
		                    		
	                    		}
	                    		else{ 
	                    			bSidSilenceInsert = false;
	                    		}
	                             rtp_packet.setLinearPcmBuffer(lin, decbytes);
                    	}
                    	else{
                    		rtp_packet.setLinearPcmBuffer(silence_buf, frame_size);
                    	}
                }
                else{ //DTMF RTP PACKET
                	// RFC 2833 packets take their tone audio from an asset file, and a failure
                	// plays the frame as silence. End-bit packets get no PCM here because the
                	// player skips them.
                	if(setDtmfAudioData(rtp_packet) == false){
                		System.out.println("################Set DTMF audio data fail");
                		rtp_packet.setLinearPcmBuffer(silence_buf, frame_size);
                	}
                }
                
                // Jitter is measured only for packets the buffer accepts. A rejected packet goes
                // straight back to the pool.
                if(mRtpPacketBuffer.add(rtp_packet)){
                    calculateJitter(rtp_packet);
                    
                    if(isStartPlay == false){
                        if(mRtpPacketBuffer.IsJitterBufferReady()){
                            // While priming, each accepted packet after the buffer is ready grants
                            // one permit. Priming ends once the playback head has moved from the
                            // value recorded at start or at the last timeout; after that, permits
                            // come from the periodic notification.
                            int headPos = track.getPlaybackHeadPosition();
                            writeSize += frame_size;
                            
                            if(playback_head != headPos){
                                isStartPlay = true;
                                playback_head = headPos;
                                
                                str = "###### Jitter Buffer ready!! ####### : ";
                                System.out.println(str);
                                CMyLogger.writeTrace(str + System.getProperty("line.separator"));
                            }
                            mAudioTrackSemaphore.release();
                        }
                    }
                }
                else{
                    mRtpPacketBuffer.releasePacket(rtp_packet);
                }
            }
        } catch (Exception e) {

        	String exceptionStr = "Stop thread of RtpStreamReceiver by Exception";
    		CMyLogger.writeError(exceptionStr + System.getProperty("line.separator"));
    		System.out.println(exceptionStr);
    		exceptionStr = Log.getStackTraceString(e);
    		CMyLogger.writeError(exceptionStr + System.getProperty("line.separator"));
			System.out.println(exceptionStr);
        }

		String str = "Stop thread of RtpStreamReceiver";
		CMyLogger.writeTrace(str + System.getProperty("line.separator"));
		System.out.println(str);
        
		// Cleanup runs after a normal stop, a session fault or a caught exception.
		stopPlayerThread();
		
		releaseDtmfAudioResource();
        
        AudioTrack oldtrack = track;
        if (oldtrack != null)
        {
        	try {
        		oldtrack.stop();
            oldtrack.release();
			} catch (Exception exception) {

				String exceptionStr = "UCClientRtpStreamReceiver : run : AudioTrack stop fail by Exception at exiting thread";
				CMyLogger.writeError(exceptionStr + System.getProperty("line.separator"));
				System.out.println(exceptionStr);
				exceptionStr = Log.getStackTraceString(exception);
	            CMyLogger.writeError(exceptionStr + System.getProperty("line.separator"));
				System.out.println(exceptionStr);
			}                        
        }
    }

    /**
     * Starts the player only if none exists, so a second call does nothing.
     */
    public void startPlayerThread()
    {
    	if(mPlayerThread == null){
    		mPlayerThread = new UCClientRtpStreamPlayer();
    		mPlayerThread.start();
    	}
    }
    
    /**
     * The flag is cleared before the extra permit is released, so the player wakes from acquire,
     * sees isRunning false and exits, which lets join return. The field is cleared even if the
     * join was interrupted.
     */
    public void stopPlayerThread()
    {
    	if(mPlayerThread != null){
    		
    		mPlayerThread.halt();
    		mAudioTrackSemaphore.release();
    		try {
				mPlayerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
		mPlayerThread = null;
    }
    
    /**
     * Consumer side: each permit writes the head packet of the jitter buffer to the track and
     * returns that packet to the pool. A permit that finds no packet is used up without output.
     */
    private class UCClientRtpStreamPlayer extends Thread{
    	private boolean isRunning = false;
    	
    	public void halt()
        {
    		String str = "UCClientRtpStreamPlayer : halt is called";
    		System.out.println(str);
    		isRunning = false;
        }
    	
        public void run()
        {
        	isRunning = true;
            String str = "UCClientRtpStreamPlayer::run() : thread start id: " + this.getId();
            System.out.println(str);
    		CMyLogger.writeTrace(str + System.getProperty("line.separator"));

            int pri = android.os.Process.THREAD_PRIORITY_AUDIO;
            android.os.Process.setThreadPriority(pri);

            short lin[] = new short[frame_size];
            int decbytes = frame_size;
            RtpPacket rtp_packet = null;
            while(isRunning){
                try {
                    mAudioTrackSemaphore.acquire();
                } catch (InterruptedException e) {
                	str = "UCClientRtpStreamPlayer::run() : interrupted";
                	System.out.println(str);
            		CMyLogger.writeTrace(str + System.getProperty("line.separator"));
                }
                
                // Checked right after acquire, so the permit released by stopPlayerThread ends the
                // loop instead of writing a frame.
                if(!isRunning) break;
                
                rtp_packet = mRtpPacketBuffer.getHead();
               	
                if(rtp_packet == null){
                    str = "UCClientRtpStreamPlayer::run() : no rtp packet";
                    System.out.println(str);
                    continue;
                }
                if(rtp_packet.getPayloadType() == UCClientSoundManager.DTMF_RFC2833_PT) {
                	// An RFC 2833 end-bit packet goes back to the pool unplayed. The permit it
                	// used is put back, so the next packet is written without waiting for another
                	// notification.
                	if(rtp_packet.hasRFC2833EndBit()){ 
                        //RTP PACKET FOR DTMF END BIT
                		mAudioTrackSemaphore.release();
                        mRtpPacketBuffer.releasePacket(rtp_packet);
                        continue;
                	}
                }
                
                write(rtp_packet.getLinearPcmBuffer(), 0, rtp_packet.getLinearPcmDataLength());
                mRtpPacketBuffer.releasePacket(rtp_packet);
            }
            
            str = "UCClientRtpStreamPlayer::run() : thread end";
            System.out.println(str);
    		CMyLogger.writeTrace(str + System.getProperty("line.separator"));
        }
    }
    
    /**
     * Allocates each buffer only when it is null, so a later call with a different frame_size
     * keeps the old sizes.
     */
    private void initDtmfAudioResource(int frame_size){
    	if(mDtmfAudio == null){
	    	mDtmfAudio = new short[frame_size];
    	}
    	
    	if(mDtmfReadData==null){
	    	mDtmfReadData = new byte[frame_size*2];
    	}
    }
    
    /**
     * Drops the buffers and closes any open tone stream. initDtmfAudioResource allocates the
     * buffers again on the next run.
     */
    private void releaseDtmfAudioResource(){
    	mDtmfAudio = null;
    	mDtmfReadData = null;
    	if(mDtmfWavFile!=null){
    		try {
				mDtmfWavFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		mDtmfWavFile = null;
    	}
    }
    
    /**
     * Fills the packet with one frame of the tone for its event. A new event closes the previous
     * tone stream. A non-end packet opens the asset named by getPBToneFileName when the event
     * changes, then reads frame_size * 2 bytes. An end-bit packet only calls reset on the open
     * stream and leaves currentEvent unchanged. Returns false for a null packet or for an open or
     * read failure.
     */
    private boolean setDtmfAudioData(RtpPacket packet){
    	if(packet == null){
    		System.out.println("######### setDtmfAudioData packet null");
    		return false;
    	}
    	int event = packet.getRFC2833Event();
    	String fileName = "";

    	Context appContext = UCClient.getLocalContext();
    	AssetManager as = appContext.getResources().getAssets();

    	if(currentEvent != event){
    		if(mDtmfWavFile!=null){
            	try {
    				mDtmfWavFile.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			mDtmfWavFile = null;
    		}
    	}
    	if(packet.hasRFC2833EndBit() == true){
    		if(mDtmfWavFile!=null){
    			try {
    				mDtmfWavFile.reset();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	else{
	    	if(currentEvent != event){
	    		fileName = sm.getPBToneFileName(event);
		            try {
		            	if(mDtmfWavFile == null){
		            		mDtmfWavFile = as.open(fileName);
		            	}
					} catch (IOException e1) {
						e1.printStackTrace();
						System.out.println("######### setDtmfAudioData create inputstream fail :" + fileName);
						return false;
					}
	    	}
            try {
				mDtmfWavFile.read(mDtmfReadData, 0, frame_size*2);
			} catch (IOException e2) {
				e2.printStackTrace();
				System.out.println("######### setDtmfAudioData read inputstream fail :" + fileName);
				try {
					mDtmfWavFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
	        }
            currentEvent = event;
            // little-endian 16 bit PCM: low byte must be taken unsigned
            for(int i=0; i<frame_size; i++){
            	// For example, bytes 0xF0 then 0x01 give 256 + 240 = 496. Without the mask, the
            	// signed 0xF0 would add -16 and give 240.
            	mDtmfAudio[i] = (short) ((mDtmfReadData[i*2+1] << 8) + (mDtmfReadData[i*2] & 0xff));
            }
            packet.setLinearPcmBuffer(mDtmfAudio, frame_size); 	
    	}
    	
    	return true;
    }

	/**
	 * Reads the loss count from the packet buffer. The static lost field is not involved.
	 */
	public int getLost() {
		return mRtpPacketBuffer.getLost();
	}

	/**
	 * Exponential average of |D| with gain 1/16, where D is arrival spacing in timestamp units
	 * minus timestamp spacing. With bit_rate() 64, packets 25 ms apart whose timestamps differ by
	 * 160 give D = 25 * 8 - 160 = 40, and jit goes from 0 to 40 / 16 = 2. Long division truncates,
	 * so a |D| within 15 of jit leaves jit unchanged.
	 */
	private void calculateJitter(RtpPacket packet){
	    long currentTime = System.currentTimeMillis();
	    if(prevRecvTime != 0 && prevTimeStamp != 0){
			long diffRecv = currentTime - prevRecvTime;
			long diffTimeStamp = packet.getTimestamp() - prevTimeStamp;
			// in timestamp units (bit_rate()/8 per millisecond), the unit RTCP reports jitter in
			long diffBetweenRecvAndTimeStamp = diffRecv * (codec.bit_rate()/8) - diffTimeStamp;
			jit += (Math.abs(diffBetweenRecvAndTimeStamp) - jit)/16;
	    }
	    prevRecvTime = currentTime;
	    prevTimeStamp = packet.getTimestamp();
	    seq = packet.getSequenceNumber();
	}
}
