/*
 * Converts between raw 16-bit speech and 10-byte G.729A frames in a byte array, using the G729A
 * object and the separate decoder and encoder state arrays set up by init. Every 10-byte frame
 * maps to 80 samples, which pass through a 160-byte buffer in native byte order. init must run
 * before decode or encode, or g729aimpl is still null.
 */
package com.selletor.uclient.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import calrilio.g729a.G729A;

public class G729AImpl implements G729AInterface {

	public static final int G729A_SPEECH_BYTE_LEN = 160;
	public static final int G729A_FRAME_LEN = 10;
	private byte[] enc_frame_buf;
	private byte[] dec_frame_buf;
	private byte[] enc_speech_buf;
	private byte[] dec_speech_buf;
	private G729A g729aimpl;
	private int[] g729a_hDecState;
	private int[] g729a_hEncState;

	public G729AImpl()
	{
		enc_frame_buf = new byte[G729A_FRAME_LEN];
		dec_frame_buf = new byte[G729A_FRAME_LEN];
		enc_speech_buf = new byte[G729A_SPEECH_BYTE_LEN];
		dec_speech_buf = new byte[G729A_SPEECH_BYTE_LEN];
	}
	
	// initialize
	@Override
	public void init()
	{
		g729aimpl = new G729A();
		int g729a_iSize = g729aimpl.DIFg729aqueryBlockSize();
		// The library reports its state size in bytes, so shifting right by 2 turns it into a
		// count of 4-byte ints.
		g729a_hDecState = new int[g729a_iSize >> 2];
		g729aimpl.DIFg729ainit(g729a_hDecState);
		g729a_iSize = g729aimpl.EIFg729aqueryBlockSize();
		g729a_hEncState = new int[g729a_iSize >> 2];
		g729aimpl.EIFg729ainit(g729a_hEncState);
	}
	
	
	// frame to speech (frames start after the 12-byte RTP header)
	@Override
	public int decode(byte[] frame, short[] speech, int frame_len)
	{
		int i=0;
		int j=0;
		int speech_ofs = 0;
		ByteBuffer tmpByteBuf;
		// frame_len is divided with rounding down, so trailing bytes that do not fill a whole
		// frame are ignored.
		for(;i < (frame_len/G729A_FRAME_LEN); i++,j++){
			System.arraycopy(frame,i*G729A_FRAME_LEN + 12, dec_frame_buf, 0, G729A_FRAME_LEN);
			g729aimpl.DIFg729adecode(g729a_hDecState, dec_frame_buf, dec_speech_buf, 0);
			tmpByteBuf = ByteBuffer.allocate(G729A_SPEECH_BYTE_LEN);
			tmpByteBuf.order(ByteOrder.nativeOrder());
			tmpByteBuf.put(dec_speech_buf);
			((Buffer) tmpByteBuf).position(0);
			for(int k = 0; k < (G729A_SPEECH_BYTE_LEN >> 1); k++) {
				speech[speech_ofs++] = tmpByteBuf.getShort();
			}
		}
		// Returns the number of samples written: for example, frame_len 20 gives 2 frames and 2 *
		// 80 = 160 samples from speech[0].
		return j * (G729A_SPEECH_BYTE_LEN >> 1);
	}
	
	// speech to frame (frames are written after the 12-byte RTP header)
	@Override
	public int encode(short[] speech, int offset, byte[] frame, int speech_len)
	{
		int i=0;
		int j=0;
		ByteBuffer tmpByteBuf;
		// Each pass takes 80 samples starting at offset + i*80, so speech_len 160 encodes two
		// frames and any leftover under 80 is ignored.
		for(;i < (speech_len/(G729A_SPEECH_BYTE_LEN >> 1)); i++,j++){
			tmpByteBuf = ByteBuffer.allocate(G729A_SPEECH_BYTE_LEN);
			tmpByteBuf.order(ByteOrder.nativeOrder());
			((Buffer) tmpByteBuf).position(0);
			for(int k = 0; k < (G729A_SPEECH_BYTE_LEN >> 1); k++) {
				tmpByteBuf.putShort(speech[i*(G729A_SPEECH_BYTE_LEN>>1)+offset+k]);
			}
			System.arraycopy(tmpByteBuf.array(), 0, enc_speech_buf, 0, G729A_SPEECH_BYTE_LEN);
			g729aimpl.EIFg729aencode(g729a_hEncState, enc_speech_buf, enc_frame_buf);
			System.arraycopy(enc_frame_buf, 0, frame, (j*G729A_FRAME_LEN)+12, G729A_FRAME_LEN);
		}
		// Returns the payload bytes written after the header: two frames give 20 bytes in
		// frame[12..31].
		return j * G729A_FRAME_LEN;
	}
	
}
