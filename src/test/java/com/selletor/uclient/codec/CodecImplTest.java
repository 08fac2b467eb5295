package com.selletor.uclient.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecImplTest {

	/**
	 * 12 bytes come before the payload (the RTP fixed header), then one byte per sample; encode
	 * must report one byte per sample.
	 */
	private static byte[] encode(Codec codec, short... samples) {
		byte[] packet = new byte[12 + samples.length];
		assertEquals(samples.length, codec.encode(samples, 0, packet, samples.length));
		return packet;
	}

	@Test
	public void g711LawsGiveTheStandardCodesAndRoundTrip() {
		// 0 and 8 are the RTP payload types of PCMU and PCMA.
		Codec pcmu = new CodecImpl(0);
		Codec pcma = new CodecImpl(8);
		short[] edges = { 0, -1, 32767, -32768 };
		byte[] mu = encode(pcmu, edges);
		byte[] a = encode(pcma, edges);
		int[] muCodes = { 0xFF, 0x7F, 0x80, 0x00 };
		int[] aCodes = { 0xD5, 0x55, 0xAA, 0x2A };
		for (int i = 0; i < edges.length; i++) {
			assertEquals(muCodes[i], mu[12 + i] & 0xFF);
			assertEquals(aCodes[i], a[12 + i] & 0xFF);
		}
		// Every code decodes to a level that encodes back to it (mu-law's -0, 7F, comes back as +0, FF).
		for (int code = 0; code < 256; code++) {
			for (Codec codec : new Codec[] { pcmu, pcma }) {
				short[] level = new short[1];
				// A 13-byte packet: 12 zero header bytes, then the code under test.
				assertEquals(1, codec.decode(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) code }, level, 1));
				int back = encode(codec, level[0])[12] & 0xFF;
				assertEquals(codec.name() + " " + code, codec == pcmu && code == 0x7F ? 0xFF : code, back);
			}
		}
		// A 1 kHz tone survives encode and decode within G.711's quantisation error (under 1/16).
		for (Codec codec : new Codec[] { pcmu, pcma }) {
			short[] tone = new short[160];
			for (int i = 0; i < tone.length; i++) {
				// 8 samples per period at 8000 samples/s is 1 kHz.
				tone[i] = (short) (12000 * Math.sin(2 * Math.PI * i / 8));
			}
			short[] back = new short[160];
			assertEquals(160, codec.decode(encode(codec, tone), back, 160));
			for (int i = 0; i < tone.length; i++) {
				// The tolerance is 1/16 of the level plus 16 for the fine steps near zero; e.g. a
				// sample of 12000 may come back off by 750 + 16 = 766.
				assertTrue(codec.name() + " " + tone[i] + " " + back[i],
						Math.abs(tone[i] - back[i]) <= Math.abs(tone[i]) / 16 + 16);
			}
		}
	}

	@Test
	public void aLostFrameIsConcealedIntoAnArrayOfOneFrame() {
		G711PLC plc = new G711PLC();
		plc.Initialize(80, 240, 1, 320, 500, 64, 160); // as the receiver sets it up at 20 ms
		// Ten good frames give the history that the lost frame is concealed from.
		for (int frame = 0; frame < 10; frame++) {
			short[] pcm = new short[160];
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (short) (8000 * Math.sin(Math.PI * i / 8));
			}
			plc.StoreGoodFrame(pcm, 0);
		}
		short[] lost = new short[160];
		plc.ExecPLC(lost, 0);
		// The frame's end (past the 60 samples of delay) repeats the tone.
		int loud = 0;
		// Only the last 16 samples are checked, and more than half of them must exceed 1000 in
		// magnitude.
		for (int i = 144; i < 160; i++) {
			loud += Math.abs(lost[i]) > 1000 ? 1 : 0;
		}
		assertTrue("loud samples " + loud, loud > 8);
	}
}
