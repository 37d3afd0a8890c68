/*
 * Registers a text body type, then fills a packet's header, FMC topic and body, and serializes it
 * into a native-order ByteBuffer. It then builds a second packet from the body type read out of
 * those bytes and deserializes into it. The printed topic and payload should match the two
 * command-line arguments.
 */
package com.prilavia.pkt.example;

import com.prilavia.io.IOBuffer;
import com.prilavia.pkt.PktBody;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Example of the packet library: makes a packet with an FMC topic and a text payload, serializes
 * it into bytes and reads it back. Usage: PktExample topic payload
 */
public final class PktExample {
	/**
	 * The example's own body type: a short text length at 0 and the UTF-8 text from 2.
	 */
	static final class TextBody extends PktBody {
		static final int TYPE = 100;

		String text = "";

		private TextBody() {
			super(TYPE);
		}

		@Override
		protected final int doGetSerializedLength() {
			// Two bytes of length plus the UTF-8 bytes, so "hi" gives 4; doSync writes exactly
			// this many bytes.
			return 2 + text.getBytes(StandardCharsets.UTF_8).length;
		}

		@Override
		protected final void doSync() {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			buffer.putShort(0, (short) bytes.length);
			buffer.putFrom(2, bytes, 0, bytes.length);
		}

		@Override
		protected final void doDesync(int length) {
			// The length short at 0 tells how many text bytes follow from offset 2.
			byte[] bytes = new byte[buffer.getShort(0)];
			buffer.getTo(2, bytes, 0, bytes.length);
			text = new String(bytes, StandardCharsets.UTF_8);
		}

		@Override
		public final String toString() {
			return "TextBody{" + text + "}";
		}
	}

	public static void main(final String[] args) {
		if (args.length != 2) {
			throw new RuntimeException("[Incorrect usage] Usage: PktExample topic payload");
		}
		PktFactory factory = PktFactory.getInstance();
		// Must come before createPacket and the getBodyType lookup for type 100; the creator
		// ignores props, which createPacketBody passes as null.
		factory.registerPacketType(TextBody.TYPE, TextBody.class, props -> new TextBody());

		// Make and send
		PktPacket packet = factory.createPacket(TextBody.TYPE);
		PktHeader header = packet.getHeader();
		// Addresses are ints shown as dotted bytes, so 0x0a000001 is 10.0.0.1.
		header.setSrc(0x0a000001);
		header.setSrcPort((short) 5000);
		header.setDest(0x0a000002);
		header.setDestPort((short) 6000);
		header.setFlow(1);
		header.setReplyExpected(true);
		header.activateFMCSubheader(true).setTopic(args[0]);
		((TextBody) packet.getBody()).text = args[1];
		ByteBuffer buf = ByteBuffer.allocate(packet.getSerializedLength()).order(IOBuffer.getByteOrder());
		packet.serialize(buf, 0);
		System.out.println("serialized length: " + PktHeader.getSerializedPacketLength(buf, 0, buf.capacity()));
		System.out.println("header dump:");
		System.out.println(header.dump("  "));

		// Receive
		PktPacket received = factory.createPacket(PktHeader.getBodyType(buf, 0));
		received.deserialize(buf, 0);
		System.out.println("received: " + received);
		System.out.println("topic: " + received.getHeader().getFMCSubheader().getTopic());
		System.out.println("payload: " + ((TextBody) received.getBody()).text);
	}
}
