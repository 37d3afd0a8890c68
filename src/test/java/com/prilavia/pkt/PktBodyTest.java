/*
 * Checks a test body's serialize, deserialize, dump and reset, and that bytes copied in with
 * putFrom are kept by sync until desync reads them into fields.
 */
package com.prilavia.pkt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PktBodyTest {
	private final PktFactory factory = PktFactory.getInstance();

	@Test
	void bodyRoundTripsDumpsAndResets() {
		TestBody body = (TestBody) factory.createPacketBody(TestBody.TYPE);
		body.value = 0x01020304;
		body.text = "hi";
		ByteBuffer buf = TestBody.buffer();
		// Written at offset 4; "hi" gives 8, an empty text gives 6 and "abc" gives 9, so each text
		// byte adds one.
		assertEquals(8, body.serialize(buf, 4));

		TestBody received = (TestBody) factory.createPacketBody(TestBody.TYPE);
		received.deserialize(buf, 4, 8);
		assertEquals(0x01020304, received.value);
		assertEquals("hi", received.text);
		assertEquals(8, received.getSerializedLength());
		assertTrue(received.dump("> ").matches("> 0000:( [0-9a-f]{2}){8}"));

		received.reset();
		assertEquals(0, received.value);
		assertEquals(6, received.sync());

		TestBody plain = (TestBody) factory.createPacketBody(TestBody.PLAIN_TYPE);
		// A body type that is not resettable throws on reset.
		assertThrows(UnsupportedOperationException.class, plain::reset);
	}

	@Test
	void receivedBytesStandUntilDesync() {
		TestBody body = (TestBody) factory.createPacketBody(TestBody.TYPE);
		body.value = 5;
		body.text = "abc";
		ByteBuffer buf = TestBody.buffer();
		body.serialize(buf, 0);

		TestBody received = (TestBody) factory.createPacketBody(TestBody.TYPE);
		received.putFrom(buf, 0, 9);
		received.value = 6; // not yet read from the bytes, so sync keeps them
		// Sync returns the 9 copied bytes rather than rewriting them from value.
		assertEquals(9, received.sync());
		ByteBuffer out = TestBody.buffer();
		received.serialize(out, 0);
		assertEquals(5, out.getInt(0));

		// After desync the fields hold the content, so the next serialize writes 6.
		received.desync();
		received.value = 6;
		received.serialize(out, 0);
		assertEquals(6, out.getInt(0));
	}
}
