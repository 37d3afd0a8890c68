package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;

/**
 * A subheader is a packet body carried in the header. Its serialized form starts with its type
 * byte at offset 0, written on sync.
 */
public abstract class PktSubheader extends PktBody {
	private static int TYPE_POS = 0x0;

	protected PktSubheader(int type) {
		super(type);
	}

	/**
	 * Returns the length of the serialized subheader at the offset, read from its bytes.
	 */
	public abstract int getSerializedLength(ByteBuffer buffer, int offset);

	public abstract int getSerializedLength(IOBuffer buffer, int offset);

	public abstract int getSerializedLength(long addr, int offset);

	/**
	 * Returns the unsigned type byte of the serialized subheader at the offset.
	 */
	public final static int getType(ByteBuffer buffer, int offset) {
		return 0xff & buffer.get(offset + TYPE_POS);
	}

	public final static int getType(long addr, int offset) {
		return 0xff & IOBuffer.getByte(addr, offset + TYPE_POS);
	}

	@Override
	protected final void doSync() {
		this.buffer.put(TYPE_POS, (byte) type);
	}
}
