/*
 * Checks the static readers of a serialized header, over a ByteBuffer and over native memory, and
 * a live header's subheader bookkeeping and reset. The serialized() helper gives 49 bytes: a
 * 34-byte base header, the RR and FMC subheaders and the test body.
 */
package com.prilavia.pkt;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.io.IOBuffer;

import sun.misc.Unsafe;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PktHeaderTest {
	private final PktFactory factory = PktFactory.getInstance();

	/**
	 * A serialized packet with an RR and an FMC subheader of topic "abc" and an empty body.
	 */
	private ByteBuffer serialized() {
		PktPacket packet = factory.createPacket(TestBody.TYPE);
		packet.getHeader().activateFMCSubheader(true).setTopic("abc");
		packet.getHeader().activateRRSubheader(true);
		ByteBuffer buf = TestBody.buffer();
		packet.serialize(buf, 0);
		return buf;
	}

	@Test
	void serializedPacketLengthAndItsErrorCodes() {
		ByteBuffer buf = serialized();
		// 34 bytes of base header, 2 of the fixed RR subheader, 7 of the FMC one with topic "abc"
		// and 6 of the test body with empty text.
		int length = 34 + 2 + 7 + 6;
		assertEquals(length, PktHeader.getSerializedPacketLength(buf, 0, length));
		assertEquals(length, PktHeader.getSerializedPacketLengthNoException(buf, 0, length));
		// Only 7 bytes are available, too few to know the length, which both methods report as 0
		// rather than as an error.
		assertEquals(0, PktHeader.getSerializedPacketLength(buf, 0, 7));
		assertEquals(0, PktHeader.getSerializedPacketLengthNoException(buf, 0, 7));
		// 0 is not one of the error codes, so converting it fails with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> PktHeader.convertGetSerializedPacketLengthErrorCodeToException(buf, 0, 0));

		// Byte 3 holds the header version; 1 is supported, 2 is newer and 0 is invalid, giving
		// codes -3 and -2, and a cleared magic gives -1.
		buf.put(3, (byte) 2); // a newer version
		assertEquals(-3, PktHeader.getSerializedPacketLengthNoException(buf, 0, length));
		assertThrows(EPktVersionInvalidException.class, () -> PktHeader.getSerializedPacketLength(buf, 0, length));
		assertInstanceOf(EPktVersionInvalidException.class,
				PktHeader.convertGetSerializedPacketLengthErrorCodeToException(buf, 0, -3));

		buf.put(3, (byte) 0); // no version
		assertEquals(-2, PktHeader.getSerializedPacketLengthNoException(buf, 0, length));
		assertThrows(EPktCorruptException.class, () -> PktHeader.getSerializedPacketLength(buf, 0, length));
		assertInstanceOf(EPktCorruptException.class,
				PktHeader.convertGetSerializedPacketLengthErrorCodeToException(buf, 0, -2));

		buf.put(3, (byte) 1);
		PktHeader.clearMagic(buf, 0);
		assertFalse(PktHeader.hasMagic(buf, 0));
		assertEquals(-1, PktHeader.getSerializedPacketLengthNoException(buf, 0, length));
		assertThrows(EPktCorruptException.class, () -> PktHeader.getSerializedPacketLength(buf, 0, length));
		assertInstanceOf(EPktCorruptException.class,
				PktHeader.convertGetSerializedPacketLengthErrorCodeToException(buf, 0, -1));
		PktHeader.restoreClearedMagic(buf, 0);
		assertTrue(PktHeader.hasMagic(buf, 0));
		assertEquals(TestBody.TYPE, PktHeader.getBodyType(buf, 0));
	}

	@Test
	void serializedHeaderIsWalkedInNativeMemory() throws Exception {
		ByteBuffer buf = serialized();
		Unsafe unsafe = TestBody.unsafe();
		long addr = unsafe.allocateMemory(64);
		try {
			// Copies the 49 serialized bytes into the 64 allocated so the address-based readers
			// see the same packet.
			for (int i = 0; i < 49; i++) {
				IOBuffer.putByte(addr, i, buf.get(i));
			}
			assertEquals(2, PktHeader.getNumSubheaders(addr, 0));
			assertEquals(34 + 2 + 7, PktHeader.getSerializedLength(addr, 0));
			// The last argument is a subheader type: RR (1) sits right after the base header at
			// 34, FMC (2) after its 2 bytes at 36, and the absent SMA (5) gives -1.
			assertEquals(34, PktHeader.getSubheaderOffset(addr, 0, 1));
			assertEquals(36, PktHeader.getSubheaderOffset(addr, 0, 2));
			assertEquals(-1, PktHeader.getSubheaderOffset(addr, 0, 5));
			assertEquals(TestBody.TYPE, PktHeader.getBodyType(addr, 0));
			assertEquals(49, PktHeader.getSerializedPacketLength(addr, 0, 49));
		} finally {
			unsafe.freeMemory(addr);
		}
	}

	@Test
	void subheadersAreCountedOnceAndResetClearsThem() {
		PktHeader header = factory.createPacket(TestBody.TYPE).getHeader();
		assertEquals(0, header.getNumSubheaders());
		header.activateSMASubheader(true);
		// Activating the same subheader a second time does not count it again, and deactivating it
		// twice does no harm.
		header.activateSMASubheader(true);
		header.activateODSSubheader(true);
		assertEquals(2, header.getNumSubheaders());
		header.deactivateSMASubheader();
		header.deactivateSMASubheader();
		assertEquals(1, header.getNumSubheaders());
		assertNull(header.getSMASubheader());
		assertEquals(34 + 2, header.getSerializedLength());
		assertEquals(3, header.dump("").split("\n").length);

		header.setHtl((short) 3);
		header.setNoBuffering(true);
		assertEquals(3, header.getHtl());
		// Reset drops the subheaders, sets htl back to MAX_HTL and clears no-buffering, but keeps
		// the body type.
		header.reset();
		assertEquals(0, header.getNumSubheaders());
		assertNull(header.getODSSubheader());
		assertEquals(PktHeader.MAX_HTL, header.getHtl());
		assertFalse(header.getNoBuffering());
		assertEquals(TestBody.TYPE, header.getBodyType());
	}
}
