package com.prilavia.io;

import java.nio.ByteBuffer;

/**
 * A byte buffer whose backing store is made lazily, at its first access, and grows on writes past
 * its end. It can instead wrap a range of an {@link IOBuffer}, writing into the caller's bytes.
 * Reads and writes are bounded by the backing store, not by the logical length.
 */
public final class IOElasticBuffer {
	/**
	 * Gives the length of a backing store when it is made.
	 */
	public interface Sizer {
		int getInitialBufferLength();
	}

	/**
	 * Writes the initial content of a backing store once it is made.
	 */
	public interface Initializer {
		void initializeBuffer();
	}

	private final int initialLength;
	private final Sizer sizer;
	private Initializer initializer;

	// the backing store, null until made; a slice of the caller's bytes while wrapped
	private ByteBuffer store;
	private boolean wrapped;
	private int length;
	private boolean readOnly;

	private IOElasticBuffer(int initialLength, Sizer sizer) {
		this.initialLength = initialLength;
		this.sizer = sizer;
	}

	/**
	 * Creates a buffer whose backing store starts at the given length.
	 */
	public final static IOElasticBuffer create(int initialLength) {
		return new IOElasticBuffer(initialLength, null);
	}

	/**
	 * Creates a buffer whose backing store starts at the length the sizer gives.
	 */
	public final static IOElasticBuffer create(Sizer sizer) {
		return new IOElasticBuffer(0, sizer);
	}

	/**
	 * Sets the initializer that writes the initial content of each new backing store.
	 */
	public final void setInitializer(Initializer initializer) {
		this.initializer = initializer;
	}

	private final static ByteBuffer allocate(int capacity) {
		return ByteBuffer.allocate(capacity).order(IOBuffer.getByteOrder());
	}

	/**
	 * Makes the backing store if it does not exist yet, then lets the initializer write into it.
	 */
	public final void ensureBackingBufferExists() {
		if (store == null) {
			// made before the initializer runs, since it writes through this buffer
			store = allocate(sizer != null ? sizer.getInitialBufferLength() : initialLength);
			if (initializer != null) {
				initializer.initializeBuffer();
			}
		}
	}

	/**
	 * Returns the backing store, made and grown to hold at least end bytes.
	 */
	private final ByteBuffer store(int end) {
		ensureBackingBufferExists();
		if (end > store.capacity()) {
			if (wrapped) {
				throw new IndexOutOfBoundsException("index " + end + " is past the wrapped range of " + store.capacity() + " bytes");
			}
			store = allocate(Math.max(end, 2 * store.capacity())).put(0, store, 0, store.capacity());
		}
		return store;
	}

	/**
	 * Returns whether the backing store has been made.
	 */
	public final boolean hasBackingBuffer() {
		return store != null;
	}

	/**
	 * Returns whether the buffer wraps an IOBuffer's bytes.
	 */
	public final boolean isWrapped() {
		return wrapped;
	}

	/**
	 * Makes index 0 of this buffer the offset in the given buffer's bytes, without a copy.
	 */
	public final void wrapBackingBuffer(IOBuffer iobuf, int offset, int length) {
		this.store = iobuf.getBufferUnsafe().slice(offset, length).order(IOBuffer.getByteOrder());
		this.wrapped = true;
	}

	/**
	 * Unwraps, empties and clears read-only; the next access makes and initializes a new store.
	 */
	public final void reset() {
		this.store = null;
		this.wrapped = false;
		this.length = 0;
		this.readOnly = false;
	}

	/**
	 * Returns the logical length.
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Sets the logical length, growing the backing store to hold it.
	 */
	public final void setLength(int length) {
		store(length);
		this.length = length;
	}

	/**
	 * Marks the content as read-only; it rejects no write.
	 */
	public final void setReadOnly() {
		readOnly = true;
	}

	/**
	 * Clears the read-only mark.
	 */
	public final void clearReadOnly() {
		readOnly = false;
	}

	/**
	 * Returns whether the content is marked read-only.
	 */
	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Returns the byte at the offset.
	 */
	public final byte get(int offset) {
		return store(0).get(offset);
	}

	/**
	 * Writes the byte at the offset.
	 */
	public final void put(int offset, byte value) {
		store(offset + 1).put(offset, value);
	}

	/**
	 * Returns the short at the offset.
	 */
	public final short getShort(int offset) {
		return store(0).getShort(offset);
	}

	/**
	 * Writes the short at the offset.
	 */
	public final void putShort(int offset, short value) {
		store(offset + 2).putShort(offset, value);
	}

	/**
	 * Returns the int at the offset.
	 */
	public final int getInt(int offset) {
		return store(0).getInt(offset);
	}

	/**
	 * Writes the int at the offset.
	 */
	public final void putInt(int offset, int value) {
		store(offset + 4).putInt(offset, value);
	}

	/**
	 * Zeroes length bytes from offset.
	 */
	public final void wipe(int offset, int length) {
		ByteBuffer buf = store(offset + length);
		for (int i = 0; i < length; i++) {
			buf.put(offset + i, (byte) 0);
		}
	}

	/**
	 * Copies length bytes from the offset into dst at dstOffset.
	 */
	public final void getTo(int offset, ByteBuffer dst, int dstOffset, int length) {
		dst.put(dstOffset, store(0), offset, length);
	}

	/**
	 * Copies length bytes from the offset into dst at dstOffset.
	 */
	public final void getTo(int offset, byte[] dst, int dstOffset, int length) {
		store(0).get(offset, dst, dstOffset, length);
	}

	/**
	 * Copies length bytes from the offset into dst at dstOffset.
	 */
	public final void getTo(int offset, IOBuffer dst, int dstOffset, int length) {
		getTo(offset, dst.getBufferUnsafe(), dstOffset, length);
	}

	/**
	 * Copies length bytes from the offset into native memory at addr + addrOffset.
	 */
	public final void getToNative(int offset, long addr, int addrOffset, int length) {
		ByteBuffer buf = store(0);
		for (int i = 0; i < length; i++) {
			IOBuffer.putByte(addr, addrOffset + i, buf.get(offset + i));
		}
	}

	/**
	 * Copies length bytes of src from srcOffset to the offset.
	 */
	public final void putFrom(int offset, ByteBuffer src, int srcOffset, int length) {
		store(offset + length).put(offset, src, srcOffset, length);
	}

	/**
	 * Copies length bytes of src from srcOffset to the offset.
	 */
	public final void putFrom(int offset, byte[] src, int srcOffset, int length) {
		store(offset + length).put(offset, src, srcOffset, length);
	}

	/**
	 * Copies length bytes of src from srcOffset to the offset.
	 */
	public final void putFrom(int offset, IOBuffer src, int srcOffset, int length) {
		putFrom(offset, src.getBufferUnsafe(), srcOffset, length);
	}

	/**
	 * Copies length bytes of src from srcOffset to the offset.
	 */
	public final void putFrom(int offset, IOElasticBuffer src, int srcOffset, int length) {
		src.getTo(srcOffset, store(offset + length), offset, length);
	}

	/**
	 * Copies length bytes of native memory at addr + addrOffset to the offset.
	 */
	public final void putFromNative(int offset, long addr, int addrOffset, int length) {
		ByteBuffer buf = store(offset + length);
		for (int i = 0; i < length; i++) {
			buf.put(offset + i, IOBuffer.getByte(addr, addrOffset + i));
		}
	}

	/**
	 * Returns a hex dump of length bytes from offset, 16 to a line, each line starting with prefix.
	 */
	public final String dump(String prefix, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i % 16 == 0) {
				sb.append(i == 0 ? "" : "\n").append(prefix).append(String.format("%04x:", offset + i));
			}
			sb.append(String.format(" %02x", get(offset + i)));
		}
		return sb.toString();
	}
}
