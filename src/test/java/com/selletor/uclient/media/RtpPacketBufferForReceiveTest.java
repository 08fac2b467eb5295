package com.selletor.uclient.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selletor.uclient.codec.G711PLC;
import com.selletor.uclient.net.RtpPacket;
import com.selletor.uclient.util.MyMutex;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;

public class RtpPacketBufferForReceiveTest {
	private final RtpPacketBufferForReceive buffer = new RtpPacketBufferForReceive();

	/** Packet n of a 20 ms PCMU stream: a 500 Hz tone. */
	private boolean add(int n) {
		// Packets come from the buffer's own pool; add returns false when the buffer refuses the
		// packet.
		RtpPacket packet = buffer.getFreePacket();
		packet.setPayloadType(0);
		packet.setSequenceNumber(n);
		// The timestamp steps by 160 per packet: 20 ms at 8000 samples/s.
		packet.setTimestamp(160L * n);
		packet.setSsrc(7);
		short[] pcm = new short[160];
		for (int i = 0; i < pcm.length; i++) {
			// A period of 16 samples at 8000 samples/s is 500 Hz.
			pcm[i] = (short) (8000 * Math.sin(Math.PI * i / 8));
		}
		packet.setLinearPcmBuffer(pcm, pcm.length);
		return buffer.add(packet);
	}

	@Test
	public void playsInTimestampOrderConcealsALossAndDropsLatePackets() {
		buffer.create(160, 64, 20, 50);
		G711PLC plc = new G711PLC();
		plc.Initialize(80, 240, 1, 320, 500, 64, 160); // as the receiver sets it up at 20 ms
		buffer.setPlc(plc, 0);
		// Packets come out of order, and packet 3 never comes: ready after 100 ms of them.
		for (int n : new int[] { 1, 0, 2, 5, 4 }) {
			assertFalse(buffer.IsJitterBufferReady());
			assertTrue(add(n));
		}
		assertTrue(buffer.IsJitterBufferReady());
		for (int n = 0; n <= 5; n++) {
			RtpPacket head = buffer.getHead();
			// The head comes out in timestamp order, and the gap at 3 is filled by a packet
			// carrying sequence 3.
			assertEquals(160L * n, head.getTimestamp());
			assertEquals(n, head.getSequenceNumber());
			if (n == 3) {
				// concealed from the frames before, not silence
				assertEquals(1, buffer.getLost());
				assertTrue(head.getLinearPcmBuffer()[40] != 0);
			} else if (n == 4) {
				// packet 3 comes after a later one was played: too late, dropped
				assertFalse(add(3));
			}
			// Every packet taken from the head goes back with releasePacket; otherwise the pool
			// shrinks.
			buffer.releasePacket(head);
		}
		assertEquals(1, buffer.getLost());
	}

	@Test
	public void packetsDroppedWhileStoppedGoBackToThePoolOnce() {
		buffer.create(160, 64, 20, 50);
		G711PLC plc = new G711PLC();
		plc.Initialize(80, 240, 1, 320, 500, 64, 160);
		buffer.setPlc(plc, 0);
		for (int n = 0; n <= 4; n++) {
			add(n);
		}
		// Packet 0 is played, so packets 1 to 4 stay queued.
		buffer.releasePacket(buffer.getHead());
		// Stopped: packet 6 (after the lost 5) is queued with the error flag and dropped when its turn comes.
		buffer.stopRtpProcessing();
		add(6);
		for (int n = 1; n <= 5; n++) {
			buffer.releasePacket(buffer.getHead()); // as the player does with what it gets
		}
		Set<RtpPacket> free = Collections.newSetFromMap(new IdentityHashMap<RtpPacket, Boolean>());
		// Drains the pool. An identity set catches the same packet object handed out twice,
		// whatever RtpPacket's equals does.
		for (RtpPacket packet; (packet = buffer.getFreePacket()) != null; ) {
			assertTrue("a packet twice in the pool", free.add(packet));
		}
		// All 50 packets are back, each of them once.
		assertEquals(50, free.size());
	}

	@Test
	public void anInterruptedLockStillWaitsForTheBuffersMutex() throws InterruptedException {
		MyMutex mutex = new MyMutex();
		// The test thread holds the mutex, so the waiter blocks in lock().
		mutex.lock();
		boolean[] interrupted = new boolean[1];
		Thread waiter = new Thread(() -> {
			mutex.lock();
			interrupted[0] = Thread.currentThread().isInterrupted();
			mutex.unlock();
		});
		waiter.start();
		waiter.interrupt();
		// After 300 ms the waiter must still be alive: lock() keeps waiting through the interrupt
		// instead of returning.
		waiter.join(300);
		assertTrue("lock() returned without the lock", waiter.isAlive());
		mutex.unlock();
		waiter.join();
		// The interrupt flag is still set once the lock is finally taken.
		assertTrue(interrupted[0]);
	}
}
