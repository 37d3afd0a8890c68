/*
 * Checks that the elastic buffer's store is sized and initialized lazily and grows on writes, and
 * that a wrapped buffer writes into an IOBuffer's bytes until reset drops it.
 */
package com.prilavia.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IOElasticBufferTest {
	/**
	 * Counts sizer calls, one per backing store made.
	 */
	private int sized;

	/**
	 * A buffer sized at 4 bytes whose initializer writes 7 through the buffer itself.
	 */
	private IOElasticBuffer buffer() {
		IOElasticBuffer buffer = IOElasticBuffer.create(() -> {
			sized++;
			return 4;
		});
		buffer.setInitializer(() -> buffer.putInt(0, 7));
		return buffer;
	}

	@Test
	void storeIsMadeAndInitializedAtFirstAccessAndGrowsOnWrites() {
		IOElasticBuffer buffer = buffer();
		assertFalse(buffer.hasBackingBuffer());
		assertEquals(0, sized);
		assertEquals(7, buffer.getInt(0));
		assertTrue(buffer.hasBackingBuffer());
		assertEquals(1, sized);

		// The write ends at 7, past capacity 4, so the store grows to max(7, 8) = 8 and keeps the
		// 7 at offset 0.
		buffer.putFrom(4, new byte[] { 1, 2, 3 }, 0, 3);
		buffer.setLength(40);
		assertEquals(7, buffer.getInt(0));
		assertEquals(3, buffer.get(6));
		// Zeroes bytes 0 to 4, so the 1 at offset 4 goes but the 2 at offset 5 stays.
		buffer.wipe(0, 5);
		assertEquals(0, buffer.getInt(0));
		assertEquals(2, buffer.get(5));
		assertEquals("> 0000: 00 00 00 00 00 02 03 00 00 00 00 00 00 00 00 00\n> 0010: 00 00", buffer.dump("> ", 0, 18));
	}

	@Test
	void wrappedBufferWritesIntoTheCallersBytesUntilReset() {
		IOBuffer iobuf = IOBuffer.create(16);
		IOElasticBuffer buffer = buffer();
		buffer.wrapBackingBuffer(iobuf, 8, 4);
		buffer.putShort(2, (short) 5);
		assertEquals(5, iobuf.getShort(10));
		assertTrue(buffer.isWrapped());
		// The int would end at 6, past the 4 wrapped bytes, so the wrapped store throws instead of
		// growing.
		assertThrows(IndexOutOfBoundsException.class, () -> buffer.putInt(2, 1));
		assertEquals(0, sized);

		buffer.setLength(3);
		buffer.setReadOnly();
		buffer.reset();
		assertFalse(buffer.isWrapped());
		assertFalse(buffer.hasBackingBuffer());
		assertFalse(buffer.isReadOnly());
		assertEquals(0, buffer.getLength());
		assertEquals(7, buffer.getInt(0));
		assertEquals(5, iobuf.getShort(10));
	}
}
