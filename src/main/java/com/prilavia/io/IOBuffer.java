package com.prilavia.io;

import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A byte buffer over one {@link ByteBuffer} in the machine's native byte order, with static
 * accessors for native memory at an address and offset.
 */
public final class IOBuffer {
	// native memory access
	private final static Unsafe UNSAFE;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final ByteBuffer buffer;

	private IOBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Creates a buffer of the given capacity in {@link #getByteOrder()}.
	 */
	public final static IOBuffer create(int capacity) {
		return new IOBuffer(ByteBuffer.allocate(capacity).order(getByteOrder()));
	}

	/**
	 * Returns the byte order of every buffer the library makes: the machine's native order.
	 */
	public final static ByteOrder getByteOrder() {
		return ByteOrder.nativeOrder();
	}

	/**
	 * Returns the underlying ByteBuffer itself, not a copy.
	 */
	public final ByteBuffer getBufferUnsafe() {
		return buffer;
	}

	/**
	 * Returns the byte at the absolute index.
	 */
	public final byte getByte(int index) {
		return buffer.get(index);
	}

	/**
	 * Writes the byte at the absolute index.
	 */
	public final void putByte(int index, byte value) {
		buffer.put(index, value);
	}

	/**
	 * Returns the short at the absolute index.
	 */
	public final short getShort(int index) {
		return buffer.getShort(index);
	}

	/**
	 * Returns the int at the absolute index.
	 */
	public final int getInt(int index) {
		return buffer.getInt(index);
	}

	/**
	 * Returns the byte of native memory at addr + offset.
	 */
	public final static byte getByte(long addr, int offset) {
		return UNSAFE.getByte(addr + offset);
	}

	/**
	 * Writes the byte of native memory at addr + offset.
	 */
	public final static void putByte(long addr, int offset, byte value) {
		UNSAFE.putByte(addr + offset, value);
	}

	/**
	 * Returns the short of native memory at addr + offset, in native order.
	 */
	public final static short getShort(long addr, int offset) {
		return UNSAFE.getShort(addr + offset);
	}

	/**
	 * Returns the int of native memory at addr + offset, in native order.
	 */
	public final static int getInt(long addr, int offset) {
		return UNSAFE.getInt(addr + offset);
	}
}
