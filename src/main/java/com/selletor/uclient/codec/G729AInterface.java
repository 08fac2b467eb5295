package com.selletor.uclient.codec;

/**
 * Lengths are in bytes for frames and in samples for speech.
 */
public interface G729AInterface {
	
	// initialize
	public void init();
	
	// frame to speech
	public int decode(byte[] frame, short[] speech, int frame_len);

	// speech to frame
	int encode(short[] speech, int offset, byte[] frame, int speech_len);
	
}
