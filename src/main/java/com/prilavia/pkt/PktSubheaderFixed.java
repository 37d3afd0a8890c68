package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;

/**
 * A subheader of fixed length: the type byte at 0 and the version byte at 1.
 */
public abstract class PktSubheaderFixed extends PktSubheader {
	private final static byte V1 = 1;

	private final static byte VERSION = V1;

	private static int VERSION_POS = 0x1;
	private static int LENGTH = VERSION_POS + 1;

	protected PktSubheaderFixed(int type) {
		super(type);
	}

	/**
	 * Returns the length of the serialized subheader at the address, the same for all.
	 */
	public final static int calcSerializedLength(long addr, int offset) {
		return LENGTH;
	}

	@Override
	protected final int doGetSerializedLength() {
		return LENGTH;
	}

	@Override
	public final int getSerializedLength(ByteBuffer buffer, int offset) {
		return LENGTH;
	}

	@Override
	public final int getSerializedLength(IOBuffer buffer, int offset) {
		return LENGTH;
	}

	@Override
	public final int getSerializedLength(long addr, int offset) {
		return LENGTH;
	}

	@Override
	protected final boolean isResettable() {
		return true;
	}

	@Override
	public final void initializeBuffer() {
		// A received subheader keeps its own version.
		if (!inDeserialize) {
			this.buffer.put(VERSION_POS, VERSION);
		}
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + "{" + (0xff & this.buffer.get(VERSION_POS)) + "}";
	}
}
