package com.selletor.uclient.codec;

/**
 * An RTP audio codec. Packets are whole RTP datagrams: the payload starts after the 12-byte
 * header. Instances are shared by every stream that uses the payload type (see UCClientCodecs),
 * so init() and close() may be called repeatedly and from several threads.
 */
public interface Codec {

	/** RTP payload type. */
	public int number();

	/** "PCMU", "PCMA" or "G729". */
	public String name();

	/** Samples per second. */
	public int samp_rate();

	/**
	 * 64 for every codec here: callers use bit_rate()/8 as samples per millisecond, not as the
	 * coded bit rate.
	 */
	public int bit_rate();

	/**
	 * Shared instances get this call once per stream, possibly at the same time, so repeated calls
	 * must be harmless.
	 */
	public void init();

	/**
	 * Other streams may still be coding with this instance, so closing must not make it unusable
	 * for them.
	 */
	public void close();

	/** False while the codec cannot produce audio; the sender then skips its frames. */
	public boolean isValid();

	/** G.729 only: true uses the licensed codec, false the one that codes nothing. */
	public void activateCodec(boolean activate);

	/**
	 * Encodes samples samples of lin from offset into packet[12..]. Returns the payload length in
	 * bytes, never negative.
	 */
	public int encode(short[] lin, int offset, byte[] packet, int samples);

	/**
	 * Decodes payloadBytes bytes of packet[12..] into lin from index 0. Returns the number of
	 * samples; 0 or less means no audio.
	 */
	public int decode(byte[] packet, short[] lin, int payloadBytes);
}
