/*
 * Checks that a packet built by the shared factory survives serialization and deserialization.
 * packet() fills the header fields, two subheaders and the body, and assertReceived checks the
 * same values on the receiving side. The round trips cover ByteBuffer, byte array, IOBuffer by
 * copy and by wrapping, IOElasticBuffer, native memory and packet-to-packet copy, plus writing
 * without the magic. Other tests corrupt the first subheader type byte and patch an out timestamp
 * into already serialized bytes.
 */
package com.prilavia.pkt;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

import sun.misc.Unsafe;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PktPacketTest {
	private final PktFactory factory = PktFactory.getInstance();

	/**
	 * A packet with header fields, an FMC topic, an RR subheader and a body.
	 */
	private PktPacket packet() {
		PktPacket packet = factory.createPacket(TestBody.TYPE);
		PktHeader header = packet.getHeader();
		header.setSrc(0x0a000001);
		header.setDest(0xc0a80102);
		header.setSrcPort((short) 7);
		header.setDestPort((short) 8);
		header.setFlow(42);
		header.setNoBuffering(true);
		header.setReplyExpected(true);
		header.setHtl((short) 200);
		header.setClazz((short) 3);
		header.activateFMCSubheader(true).setTopic("news/eu");
		header.activateRRSubheader(true);
		TestBody body = (TestBody) packet.getBody();
		body.value = 1234;
		body.text = "hello";
		return packet;
	}

	/**
	 * Shared by every round trip, so each buffer kind is held to the same expected values,
	 * including the count of two subheaders.
	 */
	private static void assertReceived(PktPacket packet) {
		PktHeader header = packet.getHeader();
		assertEquals(0x0a000001, header.getSrc());
		assertEquals(0xc0a80102, header.getDest());
		assertEquals(7, header.getSrcPort());
		assertEquals(8, header.getDestPort());
		assertEquals(42, header.getFlow());
		assertTrue(header.getNoBuffering());
		assertTrue(header.getReplyExpected());
		assertEquals(200, header.getHtl());
		assertEquals(3, header.getClazz());
		assertEquals(2, header.getNumSubheaders());
		assertEquals("news/eu", header.getFMCSubheader().getTopic());
		assertNotNull(header.getRRSubheader());
		assertEquals(1234, ((TestBody) packet.getBody()).value);
		assertEquals("hello", ((TestBody) packet.getBody()).text);
	}

	@Test
	void packetRoundTripsThroughByteBuffer() {
		ByteBuffer buf = TestBody.buffer();
		int length = packet().serialize(buf, 0);
		// The body accounts for 11 bytes: 4 of value, 2 of text length and 5 UTF-8 bytes of hello;
		// 34 matches the offset of the first subheader byte used in unknownSubheaderTypeIsCorrupt.
		assertEquals(34 + 2 + 11 + 11, length);
		assertEquals(length, PktHeader.getSerializedPacketLength(buf, 0, length));

		// The body type is read from the raw bytes before any packet exists, so the factory can
		// build the matching body class.
		PktPacket received = factory.createPacket(PktHeader.getBodyType(buf, 0));
		assertEquals(length, received.deserialize(buf, 0));
		assertReceived(received);
		assertEquals("pkt<hdr=[1," + length + ",<10.0.0.1:7>,<192.168.1.2:8>,42,<nb=true re=true>,200,3,2,100"
				+ " PktSubheaderRR{1} FMC{1 news/eu}] body=TestBody{1234 hello}>", received.toString());
		PktSubheaderFMC fmc = received.getHeader().getFMCSubheader();
		// A fresh packet() stands in for the sending side; the received FMC subheader must equal
		// it, while the RR subheader must not.
		assertEquals(packet().getHeader().getFMCSubheader(), fmc);
		assertNotEquals(fmc, received.getHeader().getRRSubheader());
	}

	@Test
	void packetRoundTripsThroughEveryBufferKind() throws Exception {
		PktPacket packet = packet();

		byte[] array = new byte[256];
		int length = packet.serialize(array, 0);
		PktPacket fromArray = factory.createPacket(TestBody.TYPE);
		// The wrap takes the library's byte order, since ByteBuffer defaults to big-endian and a
		// differing order would read multibyte fields swapped.
		fromArray.deserialize(ByteBuffer.wrap(array).order(IOBuffer.getByteOrder()), 0);
		assertReceived(fromArray);

		IOBuffer iobuf = IOBuffer.create(256);
		packet.serialize(iobuf, 0);
		PktPacket copied = factory.createPacket(TestBody.TYPE);
		assertEquals(length, copied.deserialize(iobuf, 0));
		assertReceived(copied);
		PktPacket wrapped = factory.createPacket(TestBody.TYPE);
		// The true flag makes the packet wrap iobuf rather than copy it, which the flow check
		// below relies on.
		assertEquals(length, wrapped.deserialize(iobuf, 0, true));
		assertReceived(wrapped);
		// the wrapped header writes into the caller's bytes
		wrapped.getHeader().setFlow(43);
		// Offset 20 holds the header's flow field, so reading 43 there shows the setter wrote
		// through to iobuf.
		assertEquals(43, iobuf.getInt(20));

		// Created with 8, well under the packet length, so serializing has to extend it; getTo
		// then copies the bytes into a heap buffer for parsing.
		IOElasticBuffer elastic = IOElasticBuffer.create(8);
		assertEquals(length, packet.serialize(elastic, 0));
		ByteBuffer buf = TestBody.buffer();
		elastic.getTo(0, buf, 0, length);
		PktPacket fromElastic = factory.createPacket(TestBody.TYPE);
		fromElastic.deserialize(buf, 0);
		assertReceived(fromElastic);

		Unsafe unsafe = TestBody.unsafe();
		long addr = unsafe.allocateMemory(256);
		try {
			// Offset 16 rather than 0 checks that the offset is added to the raw address on both
			// write and read; the finally block frees the memory even when an assertion fails.
			packet.serialize(addr, 16);
			PktPacket fromNative = factory.createPacket(TestBody.TYPE);
			assertEquals(length, fromNative.deserialize(addr, 16));
			assertReceived(fromNative);
		} finally {
			unsafe.freeMemory(addr);
		}

		buf = TestBody.buffer();
		// The false flag leaves the magic cleared, and restoreClearedMagic is called before the
		// length check and the parse.
		packet.serialize(buf, 0, false);
		assertFalse(PktHeader.hasMagic(buf, 0));
		PktHeader.restoreClearedMagic(buf, 0);
		assertEquals(length, PktHeader.getSerializedPacketLength(buf, 0, length));
		PktPacket unmagic = factory.createPacket(TestBody.TYPE);
		unmagic.deserialize(buf, 0);
		assertReceived(unmagic);

		PktPacket cloned = factory.createPacket(TestBody.TYPE);
		assertEquals(length, cloned.deserialize(packet));
		assertReceived(cloned);
	}

	@Test
	void unknownSubheaderTypeIsCorrupt() {
		ByteBuffer buf = TestBody.buffer();
		PktPacket packet = factory.createPacket(TestBody.TYPE);
		packet.getHeader().activateRRSubheader(true);
		packet.serialize(buf, 0);

		// Offset 34 is the first byte after the header, the type of the only subheader; both 4 and
		// 9 must fail the parse.
		buf.put(34, (byte) 4); // in range, not registered
		assertThrows(EPktCorruptException.class, () -> factory.createPacket(TestBody.TYPE).deserialize(buf, 0));
		buf.put(34, (byte) 9); // past the subheader slots
		assertThrows(EPktCorruptException.class, () -> factory.createPacket(TestBody.TYPE).deserialize(buf, 0));
	}

	@Test
	void outTimestampIsReadBackFromSerializedBytes() {
		ByteBuffer buf = TestBody.buffer();
		PktPacket packet = packet();
		packet.serialize(buf, 0);
		// The timestamp goes into the bytes after serialize; its low word 0x80000007 has the top
		// bit set, so a sign-extending read would change the result.
		packet.setOutTs(buf, 0, 0x0000000580000007L);

		PktPacket received = factory.createPacket(TestBody.TYPE);
		received.deserialize(buf, 0);
		assertEquals(0x0000000580000007L, received.getOutTs());
	}
}
