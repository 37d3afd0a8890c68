package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The tests' body: an int value at 0, a short text length at 4 and the text from 6. Registered
 * as a resettable type and as one that is not.
 */
final class TestBody extends PktBody {
	static final int TYPE = register(100, true);
	static final int PLAIN_TYPE = register(101, false);

	private final boolean resettable;
	int value;
	String text = "";

	private TestBody(int type, boolean resettable) {
		super(type);
		this.resettable = resettable;
	}

	private static int register(int type, boolean resettable) {
		PktFactory.getInstance().registerPacketType(type, TestBody.class, props -> new TestBody(type, resettable));
		return type;
	}

	/**
	 * A buffer in the byte order the library uses.
	 */
	static ByteBuffer buffer() {
		return ByteBuffer.allocate(512).order(IOBuffer.getByteOrder());
	}

	static Unsafe unsafe() throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (Unsafe) field.get(null);
	}

	private byte[] textBytes() {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected int doGetSerializedLength() {
		return 6 + textBytes().length;
	}

	@Override
	protected boolean isResettable() {
		return resettable;
	}

	@Override
	protected void doReset() {
		value = 0;
		text = "";
	}

	@Override
	protected void doSync() {
		byte[] bytes = textBytes();
		buffer.putInt(0, value);
		buffer.putShort(4, (short) bytes.length);
		buffer.putFrom(6, bytes, 0, bytes.length);
	}

	@Override
	protected void doDesync(int length) {
		value = buffer.getInt(0);
		byte[] bytes = new byte[buffer.getShort(4)];
		buffer.getTo(6, bytes, 0, bytes.length);
		text = new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "TestBody{" + value + " " + text + "}";
	}
}
