/*
 * A G729AInterface that does nothing: init is empty and decode and encode both return -1.
 */
package com.selletor.uclient.codec;

public class G729A_withoutLicense implements G729AInterface {

	@Override
	public void init()
	{
	}	
	
	@Override
	public int decode(byte[] frame, short[] speech, int frame_len)
	{
		return -1;
	}
	
	@Override
	public int encode(short[] speech, int offset, byte[] frame, int speech_len)
	{
		return -1;
	}
	
}
