package com.selletor.uclient.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RtpPacketTest {

	@Test
	public void headerFieldsSitWhereRfc3550PutsThem() {
		RtpPacket packet = new RtpPacket(new byte[12 + 160], 0);
		packet.setPayloadType(8);
		packet.setMarker(true);
		packet.setSequenceNumber(0xABCD);
		packet.setTimestamp(0xFEDCBA98L);
		packet.setSsrc(0x12345678L);
		packet.setPayloadLength(160);
		byte[] b = packet.getPacket();
		assertEquals(0x80, b[0] & 0xFF);
		assertEquals(0x88, b[1] & 0xFF);
		assertEquals(0xAB, b[2] & 0xFF);
		assertEquals(0xCD, b[3] & 0xFF);
		assertEquals(0xFE, b[4] & 0xFF);
		assertEquals(0x98, b[7] & 0xFF);
		assertEquals(0x12, b[8] & 0xFF);
		assertEquals(0x78, b[11] & 0xFF);
		assertEquals(172, packet.getLength());

		RtpPacket copy = new RtpPacket(new byte[172], 172);
		copy.setPacket(b, packet.getLength());
		assertEquals(8, copy.getPayloadType());
		assertEquals(0xABCD, copy.getSequenceNumber());
		assertEquals(0xFEDCBA98L, copy.getTimestamp());
		assertEquals(0x12345678L, copy.getSsrc());
		assertEquals(160, copy.getPayloadLength());
		b[2] = 0;
		assertEquals("setPacket copies", 0xABCD, copy.getSequenceNumber());
		assertTrue(new RtpPacket(new byte[12], 0).getSsrc() != new RtpPacket(new byte[12], 0).getSsrc());
	}
}
