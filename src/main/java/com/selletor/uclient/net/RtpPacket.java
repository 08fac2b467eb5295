package com.selletor.uclient.net;

import java.security.SecureRandom;
import java.util.Random;

/**
 * RTP packet over a caller-owned byte array (RFC 3550 fixed header, no CSRC list, so the payload
 * always starts at byte 12). Multi-byte fields are big-endian; timestamp and SSRC are unsigned
 * 32-bit values held in a long.
 *
 * Besides the wire bytes the packet carries a linear PCM side buffer (decoded audio for the
 * jitter buffer) and an error flag. Neither is sent on the wire.
 */
public class RtpPacket {

	/** Length of the fixed RTP header; callers put the payload right after it. */
	public static final int HEADER_LENGTH = 12;

	private static final Random SSRC_RANDOM = new SecureRandom();

	private byte[] packet;
	private int packet_len;
	private short[] pcm_buf;
	private int pcm_len = 0;
	private boolean error = false;

	/**
	 * Wraps buffer (not copied). A length of 0 means a new packet: V=2 is written to byte 0, a
	 * random SSRC to bytes 8-11, and the length becomes the header length. Any other length
	 * keeps the buffer contents as they are.
	 */
	public RtpPacket(byte[] buffer, int length) {
		packet = buffer;
		// The length is clamped to 0..packet.length before it is used.
		if (length < 0) {
			length = 0;
		}
		if (length > packet.length) {
			length = packet.length;
		}
		packet_len = length;
		// An array too short for the header stays at length 0, and nothing is written to it.
		if (length == 0 && packet.length >= HEADER_LENGTH) {
			packet[0] = (byte) 0x80;	// V=2, P=0, X=0, CC=0
			// The mask turns the signed int into an unsigned 32-bit value: -1 becomes 4294967295.
			setSsrc(SSRC_RANDOM.nextInt() & 0xFFFFFFFFL);
			packet_len = HEADER_LENGTH;
		}
		// One sample per payload byte at least, which covers G.711 and G.729 frames alike.
		int capacity = packet.length - HEADER_LENGTH;
		// For example, a 172-byte array gives a 160-sample buffer; an array not longer than the
		// header gives an empty one.
		pcm_buf = new short[(capacity > 0) ? capacity : 0];
	}

	//--- Whole packet ------------------------

	/** The backing array; the payload is at [12..getLength()). */
	public byte[] getPacket() {
		return packet;
	}

	/** Total datagram length (header + payload). */
	public int getLength() {
		return packet_len;
	}

	public void setLength(int length) {
		packet_len = length;
	}

	/**
	 * Copies length bytes of buffer into this packet's own array (cut to its size) and takes that
	 * as the new length. The source array is not kept.
	 */
	public void setPacket(byte[] buffer, int length) {
		// Clamped to both arrays, and a negative length becomes 0.
		int len = Math.min(length, Math.min(buffer.length, packet.length));
		if (len < 0) {
			len = 0;
		}
		// Skips the copy when the caller passes this packet's own array.
		if (buffer != packet) {
			System.arraycopy(buffer, 0, packet, 0, len);
		}
		packet_len = len;
	}

	public int getPayloadLength() {
		// Negative when the length is below the header, e.g. -7 after setPacket with 5 bytes.
		return packet_len - HEADER_LENGTH;
	}

	public void setPayloadLength(int length) {
		packet_len = HEADER_LENGTH + length;
	}

	//--- Header: byte 0 ----------------------

	public void setVersion(int version) {
		packet[0] = (byte) ((packet[0] & 0x3F) | ((version & 0x03) << 6));
	}

	public void setPadding(boolean padding) {
		packet[0] = (byte) (padding ? (packet[0] | 0x20) : (packet[0] & ~0x20));
	}

	public void setExtension(boolean extension) {
		packet[0] = (byte) (extension ? (packet[0] | 0x10) : (packet[0] & ~0x10));
	}

	public void setCsrcCount(int count) {
		packet[0] = (byte) ((packet[0] & 0xF0) | (count & 0x0F));
	}

	//--- Header: byte 1 ----------------------

	public void setMarker(boolean marker) {
		packet[1] = (byte) (marker ? (packet[1] | 0x80) : (packet[1] & 0x7F));
	}

	/** Writes the low 7 bits of byte 1; the marker bit is kept. */
	public void setPayloadType(int payloadType) {
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
	}

	public int getPayloadType() {
		return packet[1] & 0x7F;
	}

	//--- Header: bytes 2-11 ------------------

	/** Bytes 2-3; only the low 16 bits are kept, so the number wraps. */
	public void setSequenceNumber(int seq) {
		// Writes 0x1234 as 12 34; 65536 writes 00 00.
		setInt(packet, 2, 2, seq);
	}

	public int getSequenceNumber() {
		// Two unsigned bytes fit an int, so the result is always 0..65535.
		return (int) getInt(packet, 2, 2);
	}

	/** Bytes 4-7, unsigned 32 bits. */
	public void setTimestamp(long timestamp) {
		setInt(packet, 4, 4, timestamp);
	}

	public long getTimestamp() {
		return getInt(packet, 4, 4);
	}

	/** Bytes 8-11, unsigned 32 bits. */
	public void setSsrc(long ssrc) {
		setInt(packet, 8, 4, ssrc);
	}

	public long getSsrc() {
		return getInt(packet, 8, 4);
	}

	//--- RFC 2833 telephone-event payload ----

	/** Payload byte 0 (packet byte 12). */
	public void setRFC2833Event(byte event) {
		packet[HEADER_LENGTH] = event;
	}

	public int getRFC2833Event() {
		return packet[HEADER_LENGTH] & 0xFF;
	}

	/** E bit: bit 7 of payload byte 1. */
	public void setRFC2833EndBit(boolean end) {
		int i = HEADER_LENGTH + 1;
		packet[i] = (byte) (end ? (packet[i] | 0x80) : (packet[i] & 0x7F));
	}

	public boolean hasRFC2833EndBit() {
		return (packet[HEADER_LENGTH + 1] & 0x80) != 0;
	}

	/** R bit: bit 6 of payload byte 1. */
	public void setRFC2833RBit(boolean r) {
		int i = HEADER_LENGTH + 1;
		packet[i] = (byte) (r ? (packet[i] | 0x40) : (packet[i] & ~0x40));
	}

	/** Volume: low 6 bits of payload byte 1. */
	public void setRFC2833Volume(int volume) {
		int i = HEADER_LENGTH + 1;
		packet[i] = (byte) ((packet[i] & 0xC0) | (volume & 0x3F));
	}

	/** Payload bytes 2-3. */
	public void setRFC2833Duration(int duration) {
		setInt(packet, HEADER_LENGTH + 2, 2, duration);
	}

	//--- Linear PCM side buffer --------------

	/**
	 * Copies length samples of pcm (cut to pcm's size) into the packet's own buffer, which grows
	 * if needed. The source array may be the one getLinearPcmBuffer returned.
	 */
	public void setLinearPcmBuffer(short[] pcm, int length) {
		int len = Math.min(length, pcm.length);
		if (len < 0) {
			len = 0;
		}
		// The grown buffer keeps the old samples; it never shrinks.
		if (len > pcm_buf.length) {
			short[] grown = new short[len];
			System.arraycopy(pcm_buf, 0, grown, 0, pcm_buf.length);
			pcm_buf = grown;
		}
		// When pcm is already this buffer, the samples are in place and only the length changes.
		if (pcm != pcm_buf) {
			System.arraycopy(pcm, 0, pcm_buf, 0, len);
		}
		pcm_len = len;
	}

	/** Never null; holds at least as many samples as the packet has payload bytes. */
	public short[] getLinearPcmBuffer() {
		return pcm_buf;
	}

	/** Number of valid samples in getLinearPcmBuffer(). */
	public int getLinearPcmDataLength() {
		return pcm_len;
	}

	//--- Error flag --------------------------

	public void setError() {
		error = true;
	}

	public boolean hasError() {
		return error;
	}

	public void resetError() {
		error = false;
	}

	//--- Helpers (RtcpSenderReportPacket uses them too) ---

	static void setInt(byte[] buf, int offset, int size, long value) {
		// Last byte first, so the most significant byte ends up at offset; bits beyond size bytes
		// are dropped.
		for (int i = offset + size - 1; i >= offset; i--) {
			buf[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	static long getInt(byte[] buf, int offset, int size) {
		long value = 0;
		for (int i = offset; i < offset + size; i++) {
			// The mask stops sign extension: bytes FF FF FF FF read as 4294967295, not -1.
			value = (value << 8) | (buf[i] & 0xFF);
		}
		return value;
	}
}
