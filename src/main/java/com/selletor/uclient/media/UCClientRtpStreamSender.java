/*
 * Captures microphone audio on its own thread, encodes it one frame at a time into a ring of ten
 * RTP packets, and has a fixed-rate timer task send one queued packet per frame interval. The
 * capture thread runs rtpSendProcess or its byte-buffer variant, chosen by SDK level in run, and
 * is the only writer of pkt_index. The timer task is the only writer of pkt_send_index, and each
 * side waits in 1 ms sleeps while the ring is full or empty. While DTMF is active, set up through
 * the static setters and the start, stop and event methods, it takes the place of microphone
 * capture and writes in-band tone frames or RFC2833 event packets into the same ring. halt clears
 * running, which ends the loop; the loop then cancels the timer and releases the recorder and
 * codec.
 */
package com.selletor.uclient.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.selletor.uclient.codec.Codec;
import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.net.RtpPacket;
import com.selletor.uclient.net.RtpSocket;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.webrtcapm.EchoCanceler;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class UCClientRtpStreamSender extends Thread
{
	//--- Static ------------------------------
	public static final int PACKET_BUFFER_SIZE = 10;
	
	// DTMF
	private static int dtmf_type = UCClientAudioLauncher.DTMFTYPE_NONE;
	/**
	 * Static, like dtmf_type and dtmfConfig, so every sender instance shares it. Both DTMF send
	 * paths read it at packet time.
	 */
	private static int dtmf_payload_type = 255;
	private static boolean dtmfConfig = true;
	
	//--- Fields ------------------------------
	private Context appContext = null;
	private RtpSocket rtp_socket = null;
	private Codec codec = null;
	private UCClientRtpStreamListener listener = null;
	
	// Enc
	private boolean running = false;
	/**
	 * Read only by the timer task: muted voice frames are still captured, encoded and queued, then
	 * dropped at send time.
	 */
	private boolean mute = false;
	// RTP
	private long ssrc = 0L;
	/**
	 * Counts only packets handed to a single send in the timer task. Triple-sent RFC2833 end
	 * packets are not counted, and the count is reset to 0 when a run starts and when it ends.
	 */
	private long sendPktCnt = 0L;
	// DTMF
	// for DTMF in-band method
	private byte[] dtmfBuffer = null;
	/**
	 * Stays 0 until setDTMFFrameSize runs; while it is 0, DTMF packets add nothing to the RFC2833
	 * duration or the timestamp.
	 */
	private int dtmfFrameSize = 0;
	// for DTMF RFC2833 method
	private byte dtmfRFC2833Event = -1; 
	/**
	 * -1 means no event. setDTMFEvent moves the running event here when it ends or is replaced, so
	 * the next RFC2833 packet becomes its end packet.
	 */
	private byte dtmfRFC2833PrevEvent = -1; 
	/**
	 * Grows by dtmfFrameSize with each event packet and is reset to 0 after the end packet.
	 */
	private int dtmfRFC2833Duration = 0;
	// DTMF Send Trigger
	private boolean dtmf = false;

	// Software Echo canceling
	private int echoCancelMode = 0;
	
	/**
	 * Sequence number and timestamp are shared by voice and DTMF packets, so both sit in one
	 * numbering and one timeline.
	 */
	private int seqn = 0;
	private long time = 0L;
	private int frame_size = 0;
	private int frame_rate = 0;
	private int frame_interval = 0;
	
	// 送信RTPパケット
	private RtpPacket[] pkt_buf = new RtpPacket[PACKET_BUFFER_SIZE];
	/**
	 * Slot the capture thread is filling. Advancing it hands the filled slot to the timer task.
	 */
	private int pkt_index = 0;
	/**
	 * Next slot the timer task sends. Equal indices mean the ring is empty.
	 */
	private int pkt_send_index = 0;

	// 送信タイマ
	private Timer sendTimer = new Timer();
	
	//--- Constructor -------------------------
	public UCClientRtpStreamSender(Context context, UCClientRtpStreamListener streamListener,
									RtpSocket socket, int payloadType, int frameInterval, int ecMode)
	{
		listener = streamListener;
		appContext = context;
		rtp_socket = socket;
		codec = UCClientCodecs.getCodecbyNumber(payloadType);
		// For example, a bit_rate() of 64 with a 20 ms interval gives 64*20/8 = 160. That is the
		// number of 16-bit samples read per frame, the timestamp step per voice packet, and the
		// payload room in each slot.
		frame_size = codec.bit_rate() * frameInterval / 8;	// 1sample is 16bit. 
		// A 20 ms interval gives 50 frames per second, and the capture ring holds frame_rate+1
		// frames. A frameInterval of 0 throws ArithmeticException here.
		frame_rate = 1000 / frameInterval;
		frame_interval = frameInterval;
		echoCancelMode = ecMode;
		running = false;
	}
	
	//--- Access Methods ----------------------
	public void startThread()
	{
		// Set before start because the capture loop only runs while running is true. Calling start
		// directly skips this, and the loop ends at once.
		running = true;
		start();
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public long getTimeStamp()
	{
		return this.time;
	}
	
	public long getSsrc()
	{
		return this.ssrc;
	}
	
	public long getPacketCount()
	{
		return this.sendPktCnt;
	}
	
	public void setMute(boolean muteFlag)
	{
		mute = muteFlag;
		CMyLogger.writeTrace("UCClientRtpStreamSender: Mic mute=" + mute + System.getProperty("line.separator"));
	}
	
	public boolean isMuteOn()
	{
		return mute;
	}

	public void halt()
	{
		// Only clears the flag. The capture thread finishes its current step, then cancels the
		// timer and releases the recorder and codec itself. Every 1 ms wait on the packet ring
		// also ends.
		this.running = false;
	}

	//--- DTMF Access Methods -----------------
	public static void setDTMFConfig(boolean flag)
	{
		// Static, so turning it off stops DTMF triggers from being acted on in every sender; voice
		// keeps flowing.
		dtmfConfig = flag;
	}
	
	public static void setDTMFType(int type)
	{
		dtmf_type = type;
	}

	public static void setDTMFPayloadType(int payload)
	{
		// Values outside the UCClientSoundManager DTMF range, other than 255, are ignored and the
		// previous setting stays.
		if(((UCClientSoundManager.MIN_DTMF_PAYLOADTYPE <= payload)
				&& (payload <= UCClientSoundManager.MAX_DTMF_PAYLOADTYPE))
			||	
			(payload == 255)
			)
		{
			dtmf_payload_type = payload;
		}
	}

	public boolean setDTMFToneFile(String fileName)
	{
		boolean result = true;

		// Only the in-band type loads tone data. For other types nothing is read and true is
		// returned.
		if(dtmf_type == UCClientAudioLauncher.DTMFTYPE_INBAND)
		{
			//--- Load DTMF File to Memory
			try
			{
				AssetManager as = appContext.getResources().getAssets();
				AssetFileDescriptor afd = as.openFd(fileName);
				dtmfBuffer = new byte[(int)afd.getLength()];
				FileInputStream fis = afd.createInputStream();
				fis.read(dtmfBuffer);
				fis.close();
				afd.close();
			}
			catch (IOException e)
			{
				CMyLogger.writeError("UCClientRtpStreamSender: Failed to set DTMF Tone File" + System.getProperty("line.separator"));
				result = false;
			}
		}
		return result;
	}

	public void setDTMFFrameSize(int ptime)
	{
		if(codec != null)
		{
			// Uses the same formula as frame_size in the constructor: a bit_rate() of 64 and ptime
			// 20 give 160. Without a codec the size stays unchanged.
			dtmfFrameSize = codec.bit_rate() * ptime / 8;
		}
	}

	public void startDTMF()
	{
		// Only raises the trigger. The capture loop acts on it when dtmfConfig is true and
		// canSendDTMF holds.
		dtmf = true;
	}

	public void stopDTMF()
	{
		// An RFC2833 tone is not stopped here. It ends when setDTMFEvent clears the event and
		// sendDTMFRFC2833 writes the end packet, which drops the trigger itself. For in-band the
		// tone data is dropped, so setDTMFToneFile must run again before the next in-band tone.
		if(dtmf_type != UCClientAudioLauncher.DTMFTYPE_RFC2833)
		{
			dtmf = false;
			dtmfBuffer = null;
		}
	}

	public void setDTMFEvent(int kind)
	{
		// Accepts a valid key, or any kind at all while an event is set, so an unmapped kind such
		// as -1 ends the running event. Example: key 5 leaves Event 5 and PrevEvent -1; a
		// following -1 leaves Event -1 and PrevEvent 5, and the next RFC2833 packet is the end
		// packet for 5.
		if( (dtmf_type == UCClientAudioLauncher.DTMFTYPE_RFC2833) &&
			((getDTMFId(kind) != -1) ||
			 (dtmfRFC2833Event != -1))
		  )
		{
			dtmfRFC2833PrevEvent = dtmfRFC2833Event;
			dtmfRFC2833Event = getDTMFId(kind);
			CMyLogger.writeTrace("UCClientRtpStreamSender: Set DTMF RFC2833 Event:" +
									getDTMFId(kind)
									+ System.getProperty("line.separator"));
		}
	}

	// A DTMF packet can be made: RFC2833, or in-band with a tone file and a codec for its payload type.
	// Otherwise voice goes on, and no packet slot is skipped.
	private boolean canSendDTMF()
	{
		return dtmf_type == UCClientAudioLauncher.DTMFTYPE_RFC2833 || (dtmf_type == UCClientAudioLauncher.DTMFTYPE_INBAND && dtmfBuffer != null && UCClientCodecs.getCodecbyNumber(dtmf_payload_type) != null);
	}

	// Map DTMF key code to RFC2833 event id
	private byte getDTMFId(int kind)
	{
		if((0 <= kind)
		 		&&
		   (kind <= 9))
		{
			return (byte)kind;
		}
		// 10..13 -> events 12..15 (A, B, C, D)
		else if((10 <= kind)
				 	&&
			  	(kind <= 13))
		{
			return (byte)(kind + 2);
		}
		// 14..15 -> events 10..11 (*, #)
		else if((14 <= kind)
				 	&&
			  	(kind <= 15))
		{
			return (byte)(kind - 4);
		}
		else
		{
			// setDTMFEvent uses this -1 to end a running event.
			return -1;
		}
	}

	/**
	 * Fills the slot at pkt_index with one in-band tone frame, encoded by the codec for
	 * dtmf_payload_type, and moves the timestamp by dtmfFrameSize. The caller advances the slot.
	 */
	private void sendDTMFInband(byte[] buffer, int offset, long ssrc)
	{
		Codec dtmfCodec = UCClientCodecs.getCodecbyNumber(dtmf_payload_type);
		if(dtmfCodec != null)
		{
			RtpPacket dt_packet = pkt_buf[pkt_index];
			byte[] data = dt_packet.getPacket();
			short[] dt_buf = new short[dtmfFrameSize];
			// Reads two bytes per sample, high byte first, for dtmfFrameSize samples.
			byte2short(buffer, dt_buf, offset, dtmfFrameSize*2);
			// Set RTP header
			dt_packet.setVersion(2);
			dt_packet.setPadding(false);
			dt_packet.setExtension(false);
			dt_packet.setCsrcCount(0);
			dt_packet.setMarker(false);
			dt_packet.setPayloadType(dtmf_payload_type);
			dt_packet.setSequenceNumber(seqn++);
			dt_packet.setTimestamp(time);
			dt_packet.setSsrc(ssrc);
			// Encode
			dt_packet.setPayloadLength(dtmfCodec.encode(dt_buf, 0, data, dtmfFrameSize));
			// Replace Index
			int offset_ = (offset + dtmfFrameSize) % buffer.length;	// Do not update Index.
			// Time Delta
			time += dtmfFrameSize;
		}
	}

	/**
	 * Fills the slot at pkt_index with one RFC2833 packet and returns true. It returns false when
	 * there is nothing to send, and the caller then leaves the slot where it is. An out-of-range
	 * payload type turns DTMF off and resets the event state.
	 */
	private boolean sendDTMFRFC2833(long ssrc)
	{
		boolean result = false;
		long dtmfTime = 0L;
		RtpPacket dt_packet = null;
		//--- Check Payload Type
		if((dtmf_payload_type < UCClientSoundManager.MIN_DTMF_PAYLOADTYPE)
			|| (UCClientSoundManager.MAX_DTMF_PAYLOADTYPE < dtmf_payload_type))
		{
			CMyLogger.writeError("UCClientRtpStreamSender: Unknown DTMF Payload Type"
										+ System.getProperty("line.separator"));
			// Disable DTMF Send (not right settings)
			dtmfRFC2833Duration = 0;
			dtmfRFC2833PrevEvent = -1;
			dtmf = false;
			return result;
		}
		else
		{
			//--- Time for the Packet
			dtmfTime = time - dtmfRFC2833Duration;
	
			dt_packet = pkt_buf[pkt_index];
			// Set RTP header
			dt_packet.setVersion(2);
			dt_packet.setPadding(false);
			dt_packet.setExtension(false);
			dt_packet.setCsrcCount(0);
			dt_packet.setMarker(false);
			dt_packet.setPayloadType(dtmf_payload_type);
			dt_packet.setSsrc(ssrc);
			dt_packet.setSequenceNumber(seqn++);
			// Every packet of one event carries the timestamp of its first packet. With time T at
			// the start, packet 1 has duration 0 and timestamp T. Time and duration then both grow
			// by dtmfFrameSize, so the next is (T+160)-160 = T, and the end packet keeps T as
			// well.
			dt_packet.setTimestamp(dtmfTime);
			dt_packet.setPayloadLength(4);	// RFC2833 paload length = 4 octets
			//--- Set Payload (RFC2833 Payload) & Packet Send Timing
			if((dtmfRFC2833Event != -1) && (dtmfRFC2833PrevEvent == -1))
			{
				//--- Event Packet (marker on the 1st one)
				if(this.dtmfRFC2833Duration == 0)
				{
					dt_packet.setMarker(true);
				}
				dt_packet.setRFC2833Event(dtmfRFC2833Event);
				dt_packet.setRFC2833EndBit(false);
				dt_packet.setRFC2833RBit(false);
				dt_packet.setRFC2833Volume(10);	// Range -63 to 0 dB, 0dB = Maximum Level
				dt_packet.setRFC2833Duration(dtmfRFC2833Duration);
				dtmfRFC2833Duration += dtmfFrameSize;
				try {
				     // Paces event packets to one per frame interval, since this path makes no
				     // blocking audio read that would otherwise hold the loop for a frame's time.
				     sleep(frame_interval);
				} catch (InterruptedException e) {
				}
			}
			else if(dtmfRFC2833PrevEvent != -1)
			{
				//--- Last Packet
				dt_packet.setRFC2833Event(dtmfRFC2833PrevEvent);
				// Carries the previous event's id, and the timer task sends it three times.
				// Clearing dtmf below returns the loop to voice; a new event already stored in
				// dtmfRFC2833Event waits for the next startDTMF.
				dt_packet.setRFC2833EndBit(true);
				dt_packet.setRFC2833RBit(false);
				dt_packet.setRFC2833Volume(10);	// Range -63 to 0 dB, 0dB = Maximum Level
				dt_packet.setRFC2833Duration(dtmfRFC2833Duration);
				// Reset Trigger
				dtmfRFC2833Duration = 0;
				dtmfRFC2833PrevEvent = -1;
				dtmf = false;
			}
			else
			{
				// No event to send
				return result;
			}
		}
		// Time Delta
		time += dtmfFrameSize;
		result = true;
		return result;
	}

	/**
	 * Divides each sample in lin[off..off+size-1] by 2 in place, about -6 dB. Integer division
	 * truncates toward zero, so -7 becomes -3.
	 */
	private void adjustVolumeforSpeaker(short[] lin, int off, int size)
	{
		int adjRate = 2;
		for (int i = 0; i < size; i++)
		{
			lin[i+off] /= adjRate;
		}
	}

	/**
	 * Same as the speaker version with a divisor of 3, about -9.5 dB.
	 */
	private void adjustVolumeforEarphone(short[] lin, int off, int size)
	{
		int adjRate = 3;
		for (int i = 0; i < size; i++)
		{
			lin[i+off] /= adjRate;
		}
	}

	// Set RTP Send Timer
	private void setRtpSendTimer(int interval)
	{
		// Runs the first task at once, then every interval milliseconds on the Timer's own thread.
		// At fixed rate, a late run is followed by quicker ones to keep the average rate.
		sendTimer.scheduleAtFixedRate(new RtpSendTimerTask(), 0L, interval);
	}
	
	// Kill RTP Send Timer
	private void killRtpSendTimer()
	{
		// A cancelled Timer can't be scheduled again, so sending stops for good after this. purge
		// drops any cancelled tasks from its queue.
		sendTimer.cancel();
		sendTimer.purge();
	}

	@Override
	public void run()
	{
		String msg;
		// Lollipop and later read the microphone as bytes and convert them to shorts; older
		// versions read shorts directly. Both loops share the packet ring, the DTMF handling and
		// the cleanup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			msg = "UCClientStreamSender : run use byte buffer for record :"  + Build.VERSION.RELEASE;
			System.out.println(msg);
			rtpSendProcess_UsingByteBuffer();
		} else {
			msg = "UCClientStreamSender : run :"  + Build.VERSION.RELEASE;
			System.out.println(msg);
			rtpSendProcess();
		}
	}
	//=================================
	//=== RTP Send Process
	//=================================
	/*
	 *	Captures and encodes audio into the packet buffer.
	 *	The packets are sent by RtpSendTimerTask.
	 */
	public void rtpSendProcess() {
		
		AudioRecord mediarec = null;
		try {
			String msg = "RTP sender Thread Start: Thread ID = " + this.getId();
			CMyLogger.writeTrace(msg + System.getProperty("line.separator"));
			System.out.println(msg);

			// The capture ring is frame_rate+1 frames long, for example 160*51 = 8160 samples. Its
			// length is a whole number of frames and each read is at most one frame, so a frame
			// never crosses the end.
			short[] lin = new short[frame_size * (frame_rate+1)];
			
			int ring = 0;

			Integer assetOffset = 0;

			boolean timerStart = false;
			int retryCount = 0;

			// Each run starts the RTP sequence number and timestamp at 0.
			seqn = 0;
			time = 0L;

			// Without a socket nothing is captured or sent, and the thread ends.
			if(rtp_socket != null)
			{
				// waiting until all device is ready
				while ( !UCClientAudioManager.isAudioProcessingReady() ) {
					// Polls every 40 ms. halt ends the wait, and the capture loop below then
					// doesn't start, so the run goes straight to cleanup.
					Thread.sleep(40);
					System.gc();
					if (!running) break;
				}
				System.out.println("UCClientRtpStreamSender.Run : device is ready!!");
				
				// Set Thread Priority High
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	
				//--- AudioRecord
				int minBufSize = android.media.AudioRecord.getMinBufferSize(codec.samp_rate(),
												android.media.AudioFormat.CHANNEL_IN_MONO,
												android.media.AudioFormat.ENCODING_PCM_16BIT);
				// A minimum of 1280 bytes gives 3200, or 6144 in echo-cancel mode 2; a minimum of
				// 4480 is used as is. A negative error code from getMinBufferSize also falls to
				// these floors.
				int recBufSize = 3200;	// minimum buffer size [byte]
				if(echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_2)
				{
					if(minBufSize <= 4096)	// larger buffer for software echo canceling
					{
						minBufSize = 6144;
					}
				}
	
				if(minBufSize > recBufSize)
				{
					recBufSize = minBufSize;
				}
				
	
				//--- Initialize RTP Send Packet
				// Initialize Packet Buffer
				for(int i=0; i<PACKET_BUFFER_SIZE; i++)
				{
					byte[] data = new byte[frame_size+RtpPacket.HEADER_LENGTH];
					pkt_buf[i] = new RtpPacket(data, 0);
					// Every slot gets the SSRC slot 0 was created with, so all packets of this
					// stream share the one that getSsrc reports.
					pkt_buf[i].setSsrc(pkt_buf[0].getSsrc());
				}
				// The loop fills the slot at pkt_index in place. buf is that slot's byte array and
				// receives the encoder's output.
				RtpPacket snd_packet = pkt_buf[pkt_index];
				byte[] buf = snd_packet.getPacket();
				this.ssrc = snd_packet.getSsrc();
				this.sendPktCnt = 0L;
	
				codec.init();
	
				//--- Capture & Encode Loop
				while(this.running)
				{
					//--- Create AudioRecord
					if(mediarec == null)
					{
						// A continue or break inside this block leaves it and releases the shared
						// device lock, so other users can take the device between retries.
						synchronized (UCClientAudioManager.audioDevLock) {
							try
							{
								mediarec = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC,
																			codec.samp_rate(),
																			AudioFormat.CHANNEL_IN_MONO,
																			AudioFormat.ENCODING_PCM_16BIT,
																			recBufSize);
							}
							catch (IllegalArgumentException e)
							{
								CMyLogger.writeError("UCClientRtpStreamSender: Failed to create Audio Record for Illegal Arguments" + System.getProperty("line.separator"));
								this.running = false;
								listener.onSessionFault();
								// This break leaves the capture loop, not just the lock block, so
								// the cleanup after the loop runs.
								break;
							}
							if((mediarec == null) || ((mediarec != null) && (mediarec.getState() != AudioRecord.STATE_INITIALIZED)))
							{
								if(mediarec != null)
								{
									mediarec.release();
									mediarec = null;
								}
								try
								{
									sleep(100);
								}
								catch (InterruptedException e)
								{
								}
								// Allows five attempts in all, each followed by a 100 ms sleep.
								// retryCount goes from 0 to 4, and the fifth failure, with 4 > 3,
								// reports a session fault.
								if(retryCount > 3)
								{
									CMyLogger.writeError("UCClientRtpStreamSender: Failed to Create Audio Record" + System.getProperty("line.separator"));
									this.running = false;
									listener.onSessionFault();
									break;
								}
								else
								{
									retryCount++;
									continue;
								}
							}
							// Record Start
							else if((mediarec != null) && (mediarec.getState() == AudioRecord.STATE_INITIALIZED))
							{
								retryCount = 0;
								System.out.println("UCClientRtpStreamSender.run : startRecording");
								try {
									// A failure to start is only logged, and the loop goes on with
									// this recorder.
									mediarec.startRecording();
								}
								catch (IllegalStateException e){
									CMyLogger.writeTrace("UCClientRtpStreamSender: Start Recording fail by illegal state exception" + System.getProperty("line.separator"));
									System.out.println("UCClientRtpStreamSender.run : startRecording error by excepton");
								}
								CMyLogger.writeTrace("UCClientRtpStreamSender: Start Recording. AudioRecordBufferSize=" + recBufSize
														+ "[byte], SSRC=" + this.ssrc
														+ System.getProperty("line.separator"));
							}
						}
					}
					// The timer starts only after a recorder has been created, and runs until the
					// cleanup cancels it.
					if(timerStart == false)
					{
						timerStart = true;
						setRtpSendTimer(frame_interval);
					}
					//--- DTMF
					if(this.dtmf == true && dtmfConfig == true && canSendDTMF())
					{
						// While DTMF is active, each pass writes one DTMF packet instead of
						// reading the microphone.
						switch(dtmf_type)
						{
							case UCClientAudioLauncher.DTMFTYPE_INBAND:
								sendDTMFInband(dtmfBuffer, assetOffset, snd_packet.getSsrc());
								break;
							case UCClientAudioLauncher.DTMFTYPE_RFC2833:
								if(sendDTMFRFC2833(snd_packet.getSsrc()) == false)
								{
									// Nothing was written, so the slot isn't advanced. The loop
									// goes round again, still without reading audio while the
									// trigger stays on.
									continue;
								}
								break;
							default:
								break;
						}
						
						// Check Sending Buffer
						while(((pkt_index+1) % PACKET_BUFFER_SIZE == pkt_send_index) && (this.running == true))
						{
							try
							{
								sleep(1);
							}
							catch (InterruptedException e)
							{
							}
						}
						// The wait above keeps one slot free, so equal indices always mean empty.
						// For example, with pkt_send_index at 3, pkt_index may reach 2 but can't
						// advance to 3 until the timer task moves on.
						pkt_index = (pkt_index+1) % PACKET_BUFFER_SIZE;
						snd_packet = pkt_buf[pkt_index];
						buf = snd_packet.getPacket();
						continue;
					}
					//--- Audio
					//--- Audio Capture
					int lin_pos = ring % (frame_size * (frame_rate+1));
					// Reads up to frame_size samples at lin_pos. Zero or a negative error code
					// skips encoding, and the loop tries the read again.
					int lin_size = mediarec.read(lin, lin_pos, frame_size);
					if(lin_size > 0)
					{
						if(codec.isValid())
						{
							//--- Echo Canceling
							if(EchoCanceler.isEnabled() == true)
							{
								// On failure ring isn't advanced, so the next read reuses this
								// position. No slot, sequence number or timestamp step is used up.
								int result = EchoCanceler.process(lin, lin_pos, 0);
								if(result != 0)
								{
									CMyLogger.writeTrace("UCClientRtpStreamSender: rtpSendProcess : EchoCanceler.process fail" + System.getProperty("line.separator"));
									continue;	// Skip Send Processing
								}
							}
							//--- Encode
							int size = codec.encode(lin, lin_pos, buf, lin_size);
							// ring moves by a full frame even after a short read, which keeps
							// positions on frame boundaries.
							ring += frame_size;
							//--- Send Packet
							//--- Set RTPHeader & Payload
							snd_packet.setPayloadType(codec.number());
							snd_packet.setSequenceNumber(seqn++);
							snd_packet.setTimestamp(time);
							snd_packet.setPayloadLength(size);
							//--- Check Sending Buffer
							while(((pkt_index+1) % PACKET_BUFFER_SIZE == pkt_send_index) && (this.running == true))
							{
								try
								{
									sleep(1);
								}
								catch (InterruptedException e)
								{
								}
							}
							pkt_index = (pkt_index+1) % PACKET_BUFFER_SIZE;
							snd_packet = pkt_buf[pkt_index];
							buf = snd_packet.getPacket();
							// The timestamp advances by frame_size per voice packet, 160 per 20 ms
							// frame in the example above, whether the packet is later sent or
							// dropped for mute.
							time += frame_size;
						}
						else
						{
							continue;
						}
					}
				}

				// Kill Timer
				killRtpSendTimer();
				// The exception path tests this before cancelling.
				sendTimer = null;
	
				// Once the sender has stopped, getSsrc and getPacketCount report 0.
				this.ssrc = 0L;
				this.sendPktCnt = 0L;
				if(mediarec != null)
				{
					if(mediarec.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING )
					{
						mediarec.stop();
					}
					mediarec.release();
				}
				if(codec != null)
				{
					codec.close();
					codec = null;
				}
				pkt_buf = null;
	
				CMyLogger.writeTrace("UCClientRtpStreamSender: RTP Stream Sender Terminated" + System.getProperty("line.separator"));
				msg = "UCClientRtpStreamSender: RTP Stream Sender Terminated";
				System.out.println(msg);
			}
		} catch (Exception e) {
			String msg = "Stop thread of RtpStreamSender by Exception";
			CMyLogger.writeError(msg + System.getProperty("line.separator"));
			System.out.println(msg);
			msg = Log.getStackTraceString(e);
			CMyLogger.writeError(msg + System.getProperty("line.separator"));
			System.out.println(msg);
			// The cleanup after the loop was skipped: the send timer's task stops waiting for
			// packets, and the timer and the recorder are released.
			this.running = false;
			if(sendTimer != null)
			{
				killRtpSendTimer();
			}
			if(mediarec != null)
			{
				mediarec.release();
			}
		}
	}
	
	//=================================
	//=== RTP Send Process (captures into a byte buffer)
	//=================================

	public void rtpSendProcess_UsingByteBuffer() {

		// Same flow as rtpSendProcess, except that each frame is read as bytes into lin_byte and
		// converted into lin before echo canceling and encoding.
		AudioRecord mediarec = null;
		try {
			String msg = "RTP sender Thread Start: Thread ID = " + this.getId();
			CMyLogger.writeTrace(msg + System.getProperty("line.separator"));
			System.out.println(msg);

			short[] lin = new short[frame_size * (frame_rate+1)];
			// Byte twin of the capture ring, two bytes per sample. ring_byte stays at twice ring,
			// so lin_pos_byte is always 2*lin_pos.
			byte[] lin_byte = new byte[frame_size * (frame_rate+1) * 2];

			int ring = 0;
			int ring_byte = 0;

			Integer assetOffset = 0;

			boolean timerStart = false;
			int retryCount = 0;

			seqn = 0;
			time = 0L;

			if(rtp_socket != null)
			{
				// waiting until all device is ready
				while ( !UCClientAudioManager.isAudioProcessingReady() ) {
					Thread.sleep(40);
					System.gc();
					if (!running) break;
				}
				System.out.println("UCClientRtpStreamSender.Run : device is ready!!");

				// Set Thread Priority High
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

				//--- AudioRecord
				int minBufSize = android.media.AudioRecord.getMinBufferSize(codec.samp_rate(),
						android.media.AudioFormat.CHANNEL_IN_MONO,
						android.media.AudioFormat.ENCODING_PCM_16BIT);
				int recBufSize = 3200;	// minimum buffer size [byte]
				if(echoCancelMode == UCClientAudioManager.ECHOCANCEL_MODE_2)
				{
					if(minBufSize <= 4096)	// larger buffer for software echo canceling
					{
						minBufSize = 6144;
					}
				}

				if(minBufSize > recBufSize)
				{
					recBufSize = minBufSize;
				}


				//--- Initialize RTP Send Packet
				// Initialize Packet Buffer
				for(int i=0; i<PACKET_BUFFER_SIZE; i++)
				{
					byte[] data = new byte[frame_size+RtpPacket.HEADER_LENGTH];
					pkt_buf[i] = new RtpPacket(data, 0);
					pkt_buf[i].setSsrc(pkt_buf[0].getSsrc());
				}
				RtpPacket snd_packet = pkt_buf[pkt_index];
				byte[] buf = snd_packet.getPacket();
				this.ssrc = snd_packet.getSsrc();
				this.sendPktCnt = 0L;

				codec.init();

				//--- Capture & Encode Loop
				while(this.running)
				{
					//--- Create AudioRecord
					if(mediarec == null)
					{
						synchronized (UCClientAudioManager.audioDevLock) {
							try
							{
								mediarec = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC,
										codec.samp_rate(),
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										recBufSize);
							}
							catch (IllegalArgumentException e)
							{
								CMyLogger.writeError("UCClientRtpStreamSender: Failed to create Audio Record for Illegal Arguments" + System.getProperty("line.separator"));
								this.running = false;
								listener.onSessionFault();
								break;
							}
							if((mediarec == null) || ((mediarec != null) && (mediarec.getState() != AudioRecord.STATE_INITIALIZED)))
							{
								if(mediarec != null)
								{
									mediarec.release();
									mediarec = null;
								}
								try
								{
									sleep(100);
								}
								catch (InterruptedException e)
								{
								}
								if(retryCount > 3)
								{
									CMyLogger.writeError("UCClientRtpStreamSender: Failed to Create Audio Record" + System.getProperty("line.separator"));
									this.running = false;
									listener.onSessionFault();
									break;
								}
								else
								{
									retryCount++;
									continue;
								}
							}
							// Record Start
							else if((mediarec != null) && (mediarec.getState() == AudioRecord.STATE_INITIALIZED))
							{
								retryCount = 0;
								System.out.println("UCClientRtpStreamSender.run : startRecording");
								try {
									mediarec.startRecording();
								}
								catch (IllegalStateException e){
									CMyLogger.writeTrace("UCClientRtpStreamSender: Start Recording fail by illegal state exception" + System.getProperty("line.separator"));
									System.out.println("UCClientRtpStreamSender.run : startRecording error by excepton");
								}
								CMyLogger.writeTrace("UCClientRtpStreamSender: Start Recording. AudioRecordBufferSize=" + recBufSize
										+ "[byte], SSRC=" + this.ssrc
										+ System.getProperty("line.separator"));
							}
						}
					}
					if(timerStart == false)
					{
						timerStart = true;
						setRtpSendTimer(frame_interval);
					}
					//--- DTMF
					if(this.dtmf == true && dtmfConfig == true && canSendDTMF())
					{
						switch(dtmf_type)
						{
							case UCClientAudioLauncher.DTMFTYPE_INBAND:
								sendDTMFInband(dtmfBuffer, assetOffset, snd_packet.getSsrc());
								break;
							case UCClientAudioLauncher.DTMFTYPE_RFC2833:
								if(sendDTMFRFC2833(snd_packet.getSsrc()) == false)
								{
									continue;
								}
								break;
							default:
								break;
						}

						// Check Sending Buffer
						while(((pkt_index+1) % PACKET_BUFFER_SIZE == pkt_send_index) && (this.running == true))
						{
							try
							{
								sleep(1);
							}
							catch (InterruptedException e)
							{
							}
						}
						pkt_index = (pkt_index+1) % PACKET_BUFFER_SIZE;
						snd_packet = pkt_buf[pkt_index];
						buf = snd_packet.getPacket();
						continue;
					}
					//--- Audio
					//--- Audio Capture
					int lin_pos = ring % (frame_size * (frame_rate+1));
					int lin_pos_byte = ring_byte % (frame_size * (frame_rate+1) * 2);	// 16bit means 2 * 8bit-byte
					int lin_size_byte = 0;
					// Asks for one frame in bytes, for example 320 bytes for 160 samples.
					lin_size_byte = mediarec.read(lin_byte, lin_pos_byte, frame_size * 2);
					if(lin_size_byte > 0)
					{
						if(codec.isValid())
						{
							// lin_size_byte is Captured byte-size. Audio buffer is 16bit.
							int lin_size = lin_size_byte / 2;
							// Convert lin_byte(byte array) -> lin(short array)
							// Put some bytes, read as shorts.
							ByteBuffer byteBuf = ByteBuffer.allocate(lin_byte.length);
							// Uses native order, which is how AudioRecord writes 16-bit PCM into a
							// byte array. The whole ring is copied, and reading starts at this
							// frame: frame 3 of 160 samples reads bytes 960..1279 into
							// lin[480..639].
							byteBuf.order(ByteOrder.nativeOrder());
							byteBuf.put(lin_byte);
							((Buffer) byteBuf).position(lin_pos_byte);	// Read from the captured position

							// An odd byte count loses its last byte, since lin_size is
							// lin_size_byte / 2.
							for(int j=0; j < lin_size; j++){
								lin[j + lin_pos] = byteBuf.getShort();
							}

							//--- Echo Canceling
							if(EchoCanceler.isEnabled() == true)
							{
								int result = EchoCanceler.process(lin, lin_pos, 0);
								if(result != 0)
								{
									CMyLogger.writeTrace("UCClientRtpStreamSender: rtpSendProcess_UsingByteBuffer : EchoCanceler.process fail" + System.getProperty("line.separator"));
									// As in rtpSendProcess, neither ring nor ring_byte moves on
									// failure, so the frame position is reused.
									continue;	// Skip Send Processing
								}
							}
							//--- Encode
							int size = codec.encode(lin, lin_pos, buf, lin_size);
							ring += frame_size;
							// Both rings move together, so the byte and sample positions stay on
							// the same frame.
							ring_byte += frame_size * 2;
							//--- Send Packet
							//--- Set RTPHeader & Payload
							snd_packet.setPayloadType(codec.number());
							snd_packet.setSequenceNumber(seqn++);
							snd_packet.setTimestamp(time);
							snd_packet.setPayloadLength(size);
							//--- Check Sending Buffer
							while(((pkt_index+1) % PACKET_BUFFER_SIZE == pkt_send_index) && (this.running == true))
							{
								try
								{
									sleep(1);
								}
								catch (InterruptedException e)
								{
								}
							}
							pkt_index = (pkt_index+1) % PACKET_BUFFER_SIZE;
							snd_packet = pkt_buf[pkt_index];
							buf = snd_packet.getPacket();
							time += frame_size;
						}
						else
						{
							continue;
						}
					}
				}
				// Kill Timer
				killRtpSendTimer();
				sendTimer = null;

				this.ssrc = 0L;
				this.sendPktCnt = 0L;
				if(mediarec != null)
				{
					if(mediarec.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING )
					{
						mediarec.stop();
					}
					mediarec.release();
				}
				if(codec != null)
				{
					codec.close();
					codec = null;
				}
				pkt_buf = null;

				CMyLogger.writeTrace("UCClientRtpStreamSender: RTP Stream Sender Terminated" + System.getProperty("line.separator"));
				msg = "UCClientRtpStreamSender: RTP Stream Sender Terminated";
				System.out.println(msg);
			}
		} catch (Exception e) {
			String msg = "Stop thread of RtpStreamSender by Exception";
			CMyLogger.writeError(msg + System.getProperty("line.separator"));
			System.out.println(msg);
			msg = Log.getStackTraceString(e);
			CMyLogger.writeError(msg + System.getProperty("line.separator"));
			System.out.println(msg);
			// The cleanup after the loop was skipped: the send timer's task stops waiting for
			// packets, and the timer and the recorder are released.
			this.running = false;
			if(sendTimer != null)
			{
				killRtpSendTimer();
			}
			if(mediarec != null)
			{
				mediarec.release();
			}
		}
	}


	// Convert Byte-Packet data to 16bit-data
	private void byte2short(byte[] inBuffer, short[] outBuffer, int offset, int size)
	{
		// With offset 0 and size 2n this fills outBuffer[0..n-1]. The low byte is masked with 0xFF
		// so it adds as unsigned: bytes 0xFF and 0x10 give -256 + 16 = -240, which is 0xFF10.
		for(int i = offset; i < size-1; i+=2)
		{
			// Big Endian
			outBuffer[i/2] = (short) (inBuffer[i] << 8);
			outBuffer[i/2] += (inBuffer[i+1] & 0xFF);
		}
	}

	// Timer Task to send RTP Packet
	private class RtpSendTimerTask extends TimerTask
	{
		/**
		 * Counts consecutive failed sends and is reset by a successful single send.
		 */
		private int sendErrorCounter = 0;
		// log only at first time and every 1s for the next time
		private int loggingInterval = 1000 / frame_interval;
		
		@Override
		public void run()
		{
			// The slot is fetched before the wait. Only this task moves pkt_send_index, so it
			// still names the packet sent below.
			RtpPacket snd_packet = pkt_buf[pkt_send_index];

			// Check Packet Existance
			while((pkt_index == pkt_send_index) && (running == true))
			{
				try
				{
					sleep(1);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			// Each tick handles at most one slot. It first waits while the ring is empty, and a
			// halt during that wait skips sending.
			if(running == true)
			{
				// Send Packet
				try
				{
					// Check DTMF RFC2833 operation
					if(((UCClientSoundManager.MIN_DTMF_PAYLOADTYPE <= snd_packet.getPayloadType()) &&
						(snd_packet.getPayloadType() <= UCClientSoundManager.MAX_DTMF_PAYLOADTYPE)) &&
						(snd_packet.hasRFC2833EndBit())
					  )
					{
						// RFC2833 End Packet should be sent 3times simultaneously.
						for(int i=0; i<3; i++)
						{
							// These three sends are not counted in sendPktCnt and don't reset the
							// error counter.
							rtp_socket.send(snd_packet);
						}
					}
					// Voice packets are not sent while muting; DTMF packets always are
					else if((mute == false) ||
							((UCClientSoundManager.MIN_DTMF_PAYLOADTYPE <= snd_packet.getPayloadType()) &&
							(snd_packet.getPayloadType() <= UCClientSoundManager.MAX_DTMF_PAYLOADTYPE))
							)
					{
						rtp_socket.send(snd_packet);
						sendPktCnt++;
						sendErrorCounter = 0;	// Reset the counter when sent packet successfully
					}
				}
				catch (Exception e)
				{
					
					// loggingInterval is 1000/frame_interval, for example 50 at 20 ms, so the
					// first failure and then every 50th consecutive one is logged, about once a
					// second.
					if(sendErrorCounter % loggingInterval == 0){
						CMyLogger.writeError("UCClientRtpStreamSender: Failed to Send RTP Packet. Msg=" + e.getMessage() + System.getProperty("line.separator"));
						System.out.println("UCClientRtpStreamSender: Failed to Send RTP Packet. Msg=" + e.getMessage());
					}
					sendErrorCounter += 1;
					
				}
				// The slot is released even when the send failed or a muted voice packet was
				// dropped, so neither a failing socket nor mute holds up the capture thread's
				// ring.
				pkt_send_index = (pkt_send_index+1) % PACKET_BUFFER_SIZE;
			}
		}
	}
}
