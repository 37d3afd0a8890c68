/*
 * Checks the pooled life cycle: createPooledPacket hands out a packet with one owner, acquire adds
 * owners, dispose removes them, and the last dispose returns the packet to the pool in reset
 * state. Asking again yields the same instance. A type whose body is not resettable is refused,
 * and the reference tracker logs each step.
 */
package com.prilavia.pkt;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.util.UtlReferenceTracker;

import org.junit.jupiter.api.Test;

/**
 * Runs with the tracking property naming TestBody, as the pom sets it.
 */
class PktPoolTest {
	private final PktFactory factory = PktFactory.getInstance();

	@Test
	void pooledPacketComesBackResetAfterItsOwnersDispose() {
		PktPacket packet = factory.createPooledPacket(TestBody.TYPE);
		packet.getHeader().activateFMCSubheader(true).setTopic("t");
		packet.getHeader().setHtl((short) 1);
		((TestBody) packet.getBody()).value = 9;
		// acquire raises the owners to 2, so two disposes are needed before the packet goes back
		// to the pool.
		assertSame(packet, packet.acquire());
		packet.dispose();
		packet.dispose();

		// The pool returns the same instance with subheaders, htl and body value reset.
		PktPacket again = factory.createPooledPacket(TestBody.TYPE);
		assertSame(packet, again);
		assertEquals(1, again.getOwnerCount());
		assertEquals(0, again.getHeader().getNumSubheaders());
		assertEquals(PktHeader.MAX_HTL, again.getHeader().getHtl());
		assertEquals(0, ((TestBody) again.getBody()).value);

		again.dispose();
		// A dispose at 0 owners throws.
		assertThrows(IllegalStateException.class, again::dispose);
		// brings the count back to 0, where it stays in the pool
		assertThrows(IllegalStateException.class, again::acquire);
		assertSame(packet, factory.createPooledPacket(TestBody.TYPE));
		packet.dispose();
	}

	@Test
	void typeThatIsNotResettableIsNotPooled() {
		// PLAIN_TYPE is TestBody registered with resettable false.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> factory.createPooledPacket(TestBody.PLAIN_TYPE));
		assertEquals("packet type 'TestBody' is not a poolable packet type", e.getMessage());
	}

	@Test
	void trackerRecordsThePooledLifeCycle() {
		PktPacket packet = factory.createPooledPacket(TestBody.TYPE);
		UtlReferenceTracker session = new UtlReferenceTracker("session");
		// Tag 3 carries an object exposing the session tracker, which then appears as associated
		// in the packet's tracker.
		packet.setTag(3, (UtlReferenceTracker.HasReferenceTracker) () -> session);
		packet.acquire();
		packet.dispose();
		packet.dispose();
		// The log pairs each call with the owner count after it: 1 on init, 2 after acquire, then
		// 1 and 0.
		assertTrue(packet.referenceTracker().toString().matches("tracker<com.prilavia.pkt.PktPacket@\\p{XDigit}+ \\[.*"
				+ "init\\(1\\), acquire\\(2\\), dispose\\(1\\), dispose\\(0\\)\\] associated=tracker<java.lang.String@\\p{XDigit}+ \\[\\]>>"),
				packet.referenceTracker().toString());
	}
}
