package com.selletor.uclient.net;

import static com.selletor.uclient.net.RtpPacket.getInt;
import static com.selletor.uclient.net.RtpPacket.setInt;

/**
 * RTCP sender report (RFC 3550 6.4.1) with exactly one reception report block, 52 bytes, over a
 * caller-owned byte array. Fields sit at fixed offsets whatever the packet type; multi-byte fields
 * are big-endian and 32-bit ones are unsigned values held in a long.
 *
 * <pre>
 *  0      V(2) P(1) RC(5)           16-19  RTP timestamp
 *  1      PT (200)                  20-23  sender's packet count
 *  2-3    length (32-bit words - 1) 24-27  sender's octet count
 *  4-7    SSRC of sender            28-51  reception report block
 *  8-15   NTP timestamp (seconds, fraction)
 * </pre>
 */
public class RtcpSenderReportPacket {

	public static final int PACKET_TYPE_SR = 200;
	private static final int REPORT_BLOCK_OFFSET = 28;

	private byte[] packet;
	private int packet_len;
	private RtcpReceptionReportItem report;

	/**
	 * Wraps buffer (not copied; it must hold 52 bytes) and writes PT 200 to byte 1. Nothing else
	 * is written.
	 */
	public RtcpSenderReportPacket(byte[] buffer, int length) {
		packet = buffer;
		packet_len = length;
		// Version, RC and length are left to the caller; a 52-byte report with its one block needs
		// setVersion(2), setItemCount(1) and setLength(12).
		packet[1] = (byte) PACKET_TYPE_SR;
		report = new RtcpReceptionReportItem(packet, REPORT_BLOCK_OFFSET);
	}

	//--- Datagram (for RtcpSocket) -----------

	byte[] getPacket() {
		return packet;
	}

	int getPacketLength() {
		return packet_len;
	}

	void setPacketLength(int length) {
		packet_len = length;
	}

	//--- Header ------------------------------

	public void setVersion(int version) {
		// The mask keeps the padding bit and RC; only the top two bits change.
		packet[0] = (byte) ((packet[0] & 0x3F) | ((version & 0x03) << 6));
	}

	public void setPadding(boolean padding) {
		packet[0] = (byte) (padding ? (packet[0] | 0x20) : (packet[0] & ~0x20));
	}

	/** Reception report count (RC), low 5 bits of byte 0. */
	public void setItemCount(int count) {
		// Counts above 31 wrap through the mask.
		packet[0] = (byte) ((packet[0] & 0xE0) | (count & 0x1F));
	}

	/** Length field, bytes 2-3: the packet length in 32-bit words minus one (12 for 52 bytes). */
	public void setLength(int length) {
		setInt(packet, 2, 2, length);
	}

	/** SSRC of the sender, bytes 4-7. */
	public void setSsrc(long ssrc) {
		setInt(packet, 4, 4, ssrc);
	}

	//--- Sender info -------------------------

	/** NTP timestamp, integer seconds, bytes 8-11. */
	public void setNTPTimeStampSec(long sec) {
		setInt(packet, 8, 4, sec);
	}

	/** NTP timestamp, fraction, bytes 12-15 (written as given, whatever the unit). */
	public void setNTPTimeStampUsec(long fraction) {
		setInt(packet, 12, 4, fraction);
	}

	/**
	 * The middle 32 bits of the NTP timestamp (bytes 10-13), i.e. the value a receiver puts into
	 * LSR for this report.
	 */
	public long getOncommingLsr() {
		// Low 16 bits of the seconds and high 16 of the fraction: seconds 0x12345678 with fraction
		// 0x9ABCDEF0 give 0x56789ABC.
		return getInt(packet, 10, 4);
	}

	/** Bytes 16-19. */
	public void setRTPTimeStamp(long timestamp) {
		setInt(packet, 16, 4, timestamp);
	}

	/** Bytes 20-23. */
	public void setPacketCount(long count) {
		setInt(packet, 20, 4, count);
	}

	/** Bytes 24-27. */
	public void setOctetCount(long count) {
		setInt(packet, 24, 4, count);
	}

	/** The report block at bytes 28-51; a view over the same array. */
	public RtcpReceptionReportItem getRtcpReceptionReport() {
		return report;
	}

	/**
	 * Reception report block (24 bytes) as a view over the packet array. Offsets below are
	 * relative to the block (add 28 for the packet).
	 *
	 * <pre>
	 *  0-3    SSRC of the source        8-11   extended highest sequence number
	 *  4      fraction lost                    (cycles 8-9, sequence number 10-11)
	 *  5-7    cumulative packets lost   12-15  interarrival jitter
	 *                                   16-19  LSR, 20-23 DLSR
	 * </pre>
	 */
	public static class RtcpReceptionReportItem {
		private final byte[] packet;
		private final int base;

		/**
		 * offset counts from the start of the packet array, not from the sender info.
		 */
		RtcpReceptionReportItem(byte[] packet, int offset) {
			this.packet = packet;
			this.base = offset;
		}

		public void setSsrc(long ssrc) {
			setInt(packet, base, 4, ssrc);
		}

		/** Low 8 bits of fraction. */
		public void setPacketLossFraction(int fraction) {
			packet[base + 4] = (byte) fraction;
		}

		/** Low 24 bits of count (two's complement for a negative count). */
		public void setPacketLossCount(int count) {
			setInt(packet, base + 5, 3, count);
		}

		/**
		 * Cycles and sequence number are the two 16-bit halves of the extended highest sequence
		 * number and are written separately.
		 */
		public void setSequenceNumberCycle(int cycle) {
			setInt(packet, base + 8, 2, cycle);
		}

		public void setSequenceNumber(int seq) {
			setInt(packet, base + 10, 2, seq);
		}

		public void setJitter(long jitter) {
			setInt(packet, base + 12, 4, jitter);
		}

		public void setLsr(long lsr) {
			setInt(packet, base + 16, 4, lsr);
		}

		public long getLsr() {
			return getInt(packet, base + 16, 4);
		}

		public void setDlsr(long dlsr) {
			setInt(packet, base + 20, 4, dlsr);
		}

		public long getDlsr() {
			return getInt(packet, base + 20, 4);
		}
	}
}
