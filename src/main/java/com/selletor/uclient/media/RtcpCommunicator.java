/*
 * Runs a background thread that exchanges RTCP sender reports for one call and keeps the figures
 * needed for call statistics. The constructor takes the RTCP socket and the RTP sender and
 * receiver; startThread launches run, and halt ends its loop. run polls the socket and turns each
 * arriving report into a round-trip sample. Every RTCP_INTERVAL_MSEC it calls sendRtcp, which
 * reads the sender's and receiver's counters and builds an outgoing report. getRtpStatistics,
 * called from another thread, reads the receive-count snapshot and round-trip samples that the
 * loop writes.
 */
package com.selletor.uclient.media;

import android.util.Log;

import com.selletor.uclient.codec.Codec;
import com.selletor.uclient.codec.CodecImpl;
import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.net.RtcpSenderReportPacket;
import com.selletor.uclient.net.RtcpSocket;
import com.selletor.uclient.util.CMyLogger;

import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.TimeZone;

public class RtcpCommunicator extends Thread{

	/**
	 * Period between outgoing reports; sendRtcp also uses it to estimate how many packets an
	 * interval should carry.
	 */
	public static final int RTCP_INTERVAL_MSEC = 5000;
	
	private RtcpSocket rtcp_socket;
	private UCClientRtpStreamSender sender;
	private UCClientRtpStreamReceiver receiver;
	private Codec codec;				// for clock rate conversion
	private int frame_interval;			// for clock rate conversion
	public boolean running; 
	/**
	 * Milliseconds of the NTP epoch on the Java clock, a negative number, so current - base is
	 * milliseconds since 1900 for NTP timestamps.
	 */
	private long base;

	// for RTP statistics
	private long recvTime = 0;
	/**
	 * LSR value taken from the last arriving report and echoed back in the next outgoing one;
	 * recvTime, its arrival time, stays 0 until a report arrives, which makes sendRtcp send a DLSR
	 * of 0.
	 */
	private long recvLsr = 0;
	/**
	 * Receiver packet counts snapshotted at the previous and the latest sendRtcp; their difference
	 * is the number received in the last interval.
	 */
	private long prevRecvPktCount = 0;
	private long recvPktCount = 0;
	private long sendPktCount = 0;
	private long jitter = 0;
	/**
	 * Sum of the per-interval loss estimates from sendRtcp, leaving out the first interval.
	 */
	private int cumulativePktLost = 0;
	/**
	 * One instance, refilled and returned by every getRtpStatistics call.
	 */
	private RtpStatistics statistics = new RtpStatistics();
	/**
	 * Last eight round-trip samples in milliseconds, newest at index 0; 0 marks a slot with no
	 * sample.
	 */
	private long[] rtt = new long[8];
	private long startTime;
	
	/**
	 * Snapshot built by getRtpStatistics; delay is in milliseconds, lossRate in percent, duration
	 * in milliseconds since run began.
	 */
	public class RtpStatistics{
		public long nSendPkt;
		public long nRecvPkt;
		public double lossRate;
		public long jitter;
		public long delay;
		public long duration;
		public long nSendOct;
		public long nRecvOct;
	}
	
	public RtcpCommunicator(RtcpSocket socket, UCClientRtpStreamSender s, UCClientRtpStreamReceiver r, int payload_type, int frame_interval){
		this.rtcp_socket = socket;
		sender = s;
		receiver = r;
		codec = UCClientCodecs.getCodecbyNumber(payload_type);
		this.frame_interval = frame_interval;
		
		// NTP epoch (1900-01-01 00:00:00.000 UTC)
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
		// Month is zero-based in Calendar, so 0 is January
		calendar.set(1900, 0, 1, 0, 0, 0); 
		calendar.set(Calendar.MILLISECOND, 0);
		base = calendar.getTimeInMillis(); 
		running = false;
	}
	
	/**
	 * running must be true before start, otherwise the loop in run would exit at once.
	 */
	public void startThread(){
		running = true;
		start();
	}
	
	/**
	 * Only clears the flag; the loop in run sees it on its next pass.
	 */
	public void halt(){
		running = false;
	}
    
	public boolean isRunning(){
		return running;
	}
	
	/**
	 * The loop lasts until halt, a missing sender, receiver or socket, or a closed socket; any
	 * exception ends the thread after logging its stack trace.
	 */
	public void run()
	{
		try {
			// 52 bytes hold one sender report with one reception block; the same packet object is
			// reused for every receive.
			byte[] buf = new byte[52];
			RtcpSenderReportPacket rtcp_receiver_stat 
				= new RtcpSenderReportPacket(buf, buf.length);
			long rtcp_prvsent_time = System.currentTimeMillis();			
			try {  // if not set SO_TIMEOUT, it will be block infinitely even when receiving new RTCP
				rtcp_socket.setSoTimeout(1);
			} catch (SocketException e) { 
			} 
			
			startTime = rtcp_prvsent_time;
			
			while(running) {
				if (receiver == null || sender == null || 
					rtcp_socket == null || rtcp_socket.isClosed()) {
					running = false;
					break;
				}
				
				// A receive timeout throws, so received stays true only when a report actually
				// arrived.
				boolean received = true; // because of SO_TIMEOUT
				try {
					rtcp_socket.receive(rtcp_receiver_stat);
				} catch (IOException e) {
					received = false;
				}
				if (received) {
					recvTime = System.currentTimeMillis();
					recvLsr = rtcp_receiver_stat.getOncommingLsr();
					RtcpSenderReportPacket.RtcpReceptionReportItem item = 
						rtcp_receiver_stat.getRtcpReceptionReport();
					long lsr = item.getLsr();
					long dlsr = item.getDlsr();
					if (dlsr != 0) {  // timestamp is valid
						// Shift older samples right, dropping the oldest, before the new one goes
						// in at index 0.
						for (int i = rtt.length-2; i >= 0; i--)
							rtt[i+1] = rtt[i];
						// Arrival time as NTP seconds and fraction: 500 ms past a whole second
						// gives a fraction of 500 * 2^32 / 1000 = 2147483648.
						long ntp_sec = (recvTime-base)/1000;
						long ntp_fraction = 
							(recvTime-base)%1000*(long)Math.pow(2.0,32.0)/1000;
						// The arrival time is written into the received packet before
						// getOncommingLsr is read again for the round trip.
						rtcp_receiver_stat.setNTPTimeStampSec(ntp_sec);
						rtcp_receiver_stat.setNTPTimeStampUsec(ntp_fraction);
						long roundTrip = (rtcp_receiver_stat.getOncommingLsr() - lsr);  // RTT
						// LSR and DLSR are in 1/65536 second units, so e.g. roundTrip = 65536 and dlsr =
						// 32768 give 1000 - 500 = 500 ms.
						rtt[0] = 1000*roundTrip/65536-1000*dlsr/65536;  // sec->msec
					}
				}

				long current = System.currentTimeMillis();
				// A negative gap resets the reference time, otherwise elapsed would stay negative
				// and no report would go out until the clock caught up.
				int elapsed = (int)(current-rtcp_prvsent_time);
				if (elapsed < 0)  // maybe system time is changed.
					rtcp_prvsent_time = current;
				else if (elapsed >= RTCP_INTERVAL_MSEC) {
					sendRtcp();
					rtcp_prvsent_time = current;
				}
			}
			CMyLogger.writeTrace("RtcpCommunicator : RTCP Communicator Terminated" + System.getProperty("line.separator"));
		} catch (Exception e) {
            String strException = "Stop thread of RtcpCommunicator by Exception";
            CMyLogger.writeError(strException + System.getProperty("line.separator"));
            System.out.println(strException);
            
            strException = Log.getStackTraceString(e);
            CMyLogger.writeError(strException + System.getProperty("line.separator"));
            System.out.println(strException);
		}
	}
	
	/**
	 * Mixes the live sender and receiver counters with the recvPktCount snapshot from the last
	 * sendRtcp. For example, lost 5 and recvPktCount 245 give 5 / 250 * 100 = 2.0 percent.
	 */
	public RtpStatistics getRtpStatistics(){
		
		statistics.nSendPkt = sender.getPacketCount();
		statistics.nRecvPkt = receiver.getPacketCount();
		
		double lost = receiver.getLost();
		if (lost < 0 || recvPktCount <= 0)
			statistics.lossRate = 0;
		else
			statistics.lossRate = lost/(recvPktCount+lost)*100;
		
		// A jitter of 160 timestamp units at a samp_rate of 8000 gives 20 ms.
		statistics.jitter = receiver.getJitter() * 1000 / codec.samp_rate();	// timestamp units -> ms
		
		// Averages the nonzero round-trip samples, then multiplies the mean by eight; the log line
		// divides by eight again. Samples 100, 120 and 140 give 120, stored as 960; with no
		// samples delay stays 0.
		int rtt_count = 0;
		statistics.delay = 0;
		for (int i = 0; i < rtt.length; i++) {
			if (rtt[i] == 0)
				rtt_count++;
			statistics.delay += rtt[i];
		}
		if (rtt_count < rtt.length) {
			statistics.delay /= (rtt.length - rtt_count);
			statistics.delay *= rtt.length;
		}
		
		statistics.duration = System.currentTimeMillis() - startTime;
		// Octets are estimated from packet count times payload bytes per frame.
		statistics.nSendOct = statistics.nSendPkt * octetsPerPacket();
		statistics.nRecvOct = statistics.nRecvPkt * octetsPerPacket();
		
		String strRTCPLog = "RtcpCommunicator : RTCP Statistics. " + 
							"SendPkt:" + statistics.nSendPkt + " " +
							"RecvPkt:" + statistics.nRecvPkt + " " + 
							"LossRate:" + statistics.lossRate  + " " +
							"Jitter:" + statistics.jitter + " " + 
							"Delay:" + statistics.delay/8 + " " + 
							"Duration:" + statistics.duration + " " + 
							"SendOctet:" + statistics.nSendOct + " " + 
							"RecvOctet:" + statistics.nRecvOct;
		CMyLogger.writeTrace(strRTCPLog + System.getProperty("line.separator"));
		System.out.println(strRTCPLog);
		
		return statistics;
	}
	
	/**
	 * Builds and sends one sender report. It also advances the receive-count snapshots, so each
	 * call starts a new loss interval.
	 */
	private void sendRtcp(){
		byte[] buf = new byte[52];
		RtcpSenderReportPacket rtcp_sender_info = 
			new RtcpSenderReportPacket(buf, buf.length);
		RtcpSenderReportPacket.RtcpReceptionReportItem item = rtcp_sender_info.getRtcpReceptionReport();
		long current = System.currentTimeMillis();
		// NTP seconds and fraction of the send time, computed the same way as in run.
		long ntp_sec = (current-base)/1000;
		long ntp_fraction = 
			(current-base)%1000*(long)Math.pow(2.0,32.0)/1000;
		sendPktCount = sender.getPacketCount();
		long sendOctetCount = sendPktCount * octetsPerPacket();
	    prevRecvPktCount = recvPktCount;
	    recvPktCount = receiver.getPacketCount();
	    // Expected packets in the interval minus those received, e.g. 5000/20 = 250 expected, 245
	    // received gives 5.
	    int pktLost = (int)(RTCP_INTERVAL_MSEC/frame_interval - (recvPktCount-prevRecvPktCount));  // rough estimate for the last interval
	    // The first report has no earlier snapshot, so its estimate stays out of the cumulative
	    // count.
	    if(prevRecvPktCount != 0)
	    {
	        cumulativePktLost += pktLost;
	    }
	    
	    
	    jitter = receiver.getJitter();
	    
	    rtcp_sender_info.setVersion(2);
		rtcp_sender_info.setPadding(false);
		rtcp_sender_info.setItemCount(1);
		// The RTCP length field counts 32-bit words minus one: the 52-byte packet is 13 words,
		// hence 12.
		rtcp_sender_info.setLength(6*2);
		rtcp_sender_info.setSsrc(sender.getSsrc());
		rtcp_sender_info.setNTPTimeStampSec(ntp_sec);
		rtcp_sender_info.setNTPTimeStampUsec(ntp_fraction);
		rtcp_sender_info.setRTPTimeStamp(sender.getTimeStamp());
		rtcp_sender_info.setPacketCount(sendPktCount);
		rtcp_sender_info.setOctetCount(sendOctetCount);
		
		item.setSsrc(receiver.getSsrc());
		// fraction of the expected packets lost, in 1/256 (0 when none or for the first interval)
		item.setPacketLossFraction(prevRecvPktCount == 0 || pktLost <= 0 ? 0 : Math.min(255, pktLost * 256 * frame_interval / RTCP_INTERVAL_MSEC));
		item.setPacketLossCount(cumulativePktLost);
		item.setSequenceNumberCycle(0);
		item.setSequenceNumber(receiver.getSequenceNumber());
		item.setJitter(receiver.getJitter());
		// Echoes the LSR of the last arriving report. The DLSR below is, for example, 250 * 65536
		// / 1000 = 16384 when 250 ms have passed since that report arrived.
		item.setLsr(recvLsr);
		// DLSR: the delay since the last report arrived, in 1/65536 s (0 when none has arrived)
		item.setDlsr(recvTime == 0 ? 0 : (current-recvTime)*65536/1000);
		
		if (rtcp_socket != null)
			try {
				// A failed send is logged and the thread keeps running; the next attempt comes one
				// interval later.
				rtcp_socket.send(rtcp_sender_info);
			} catch (Exception e) {
			    CMyLogger.writeError("RtcpCommunicator : Failed to Send RTCP Packet. Msg=" + e.getMessage() + System.getProperty("line.separator"));
			}
	}

	/** RTP payload bytes in one packet: 1 a sample for G.711, 10 per 10 ms for G.729. */
	private long octetsPerPacket() {
		// A samp_rate of 8000 with 20 ms frames gives 160 bytes; G.729 with 20 ms frames gives 20
		// bytes.
		return codec.number() == CodecImpl.PT_G729 ? frame_interval : codec.samp_rate() * frame_interval / 1000;
	}
}
