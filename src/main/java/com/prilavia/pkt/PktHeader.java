package com.prilavia.pkt;

import cern.colt.bitvector.QuickBitVector;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.util.UtlFabricAddress;
import com.prilavia.util.UtlListElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * The Class PktHeader.
 *
 */
public final class PktHeader extends UtlListElement implements IOElasticBuffer.Initializer
{

	// offsets to fields in the header "blob" within the elastic buffer
	private static final int MAGIC_POS = 0;
	/**
	 * The version byte is also the fourth byte of the int at MAGIC_POS. Magic reads mask it off,
	 * and writing MAGIC as an int zeroes it.
	 */
	private static final int VERSION_POS = 3;
	private static final int LEN_POS = MAGIC_POS + 4;
	private static final int SRC_POS = LEN_POS + 4;
	private static final int DEST_POS = SRC_POS + 4;
	private static final int SPORT_POS = DEST_POS + 4;
	private static final int DPORT_POS = SPORT_POS + 2;
	private static final int FLOW_POS = DPORT_POS + 2;
	private static final int FLAGS_POS = FLOW_POS + 4;
	/**
	 * Flags occupy bytes 24..26 and HTL is byte 27, yet int accesses at FLAGS_POS span all four
	 * bytes.
	 */
	private static final int HTL_POS = FLAGS_POS + 3;
	private static final int CLAZZ_POS = HTL_POS + 1;
	private static final int NUM_SH_POS = CLAZZ_POS + 1;
	/**
	 * Offsets run: 0 magic, 3 version, 4 length, 8 src, 12 dest, 16 and 18 ports, 20 flow, 24
	 * flags, 27 HTL, 28 class, 29 count, 30 body type. The 4-byte body type ends the version 1
	 * static part at 34.
	 */
	private static final int BODY_TYPE_POS = NUM_SH_POS + 1;

    // No buffering flag
	private static final int FLAG_NO_BUFFERING = 0x00000100;

	// Flow Flags
	private static final int FLAG_REPLY_EXPECTED = 0x00000200;

	// versions of packet header blob serialized state (not packet!).
    private static final byte V1 = 1;

    // The current version.
	private static final byte VERSION = V1;

    // static header lengths for the static portion of different versions
	private static final int STATIC_HEADER_LENGTH_V1 = BODY_TYPE_POS + 4;
	/**
	 * 34 bytes, also the initial size of each header's buffer.
	 */
	public static final int STATIC_HEADER_LENGTH	 = STATIC_HEADER_LENGTH_V1;

	// length of the pre-allocated subheader array.
	private static final int SUBHDR_ARRAY_LENGTH = 8;

	// buffer byte order
	private static final ByteOrder bufferByteOrder = IOBuffer.getByteOrder();

	// underlying elastic buffer
	private final IOElasticBuffer buffer = IOElasticBuffer.create(STATIC_HEADER_LENGTH);

	// pre-allocated subheaders
	private final PktSubheader[] subheaders = new PktSubheader[SUBHDR_ARRAY_LENGTH];

	// the body -- can be null
	private final PktBody body;

	// array that tracks which subheaders are active (defaults at construction)
	private final long[] activeSubheaders = new long[1];

	// If we are within deserialize, set this flag
	private boolean inDeserialize;

	/**
	 * Constructor
	 * 
	 * @param body
	 */
	private PktHeader(PktBody body, Properties props)
	{
		// Registers this header as the buffer's initializer.
		buffer.setInitializer(this);
		this.body = body;
	}

	/**
	 * Create a PktHeader object.
	 * 
	 * @param body
	 * @return PktHeader
	 */
	public static PktHeader create(PktBody body,Properties props)
	{
		return new PktHeader(body,props);
	}

	// The magic number. We do NOT expect this to change.
	// It is a further point to serialization verification
	/** The size of the magic "number" */
	public static final int MAGIC_SIZE = 3;

	/**
	 * The magic number (little endian).
	 */
	public static final int MAGIC_LE = 0x00addcba;

	/**
	 * The magic number (big endian).
	 */
	public static final int MAGIC_BE = 0xbadcad00;

	/**
	 * The magic number to be used.
	 */
	public static int MAGIC;
	
	static {
		// MAGIC must match the order in which IOBuffer reads ints, so the masked value in getMagic
		// equals it. Any other order fails class initialization.
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
			MAGIC = MAGIC_LE;
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
			MAGIC = MAGIC_BE;
		else throw new IllegalArgumentException("unsupported byte order [" + bufferByteOrder + "]");
	}
	

	/**
	 * The int read at MAGIC_POS also covers the version byte at 3. The mask keeps bytes 0..2: the
	 * low three bytes in little-endian (0x00ffffff), the high three in big-endian (0xffffff00).
	 * Each MAGIC constant has its zero byte in the masked-off position, so headers of any version
	 * compare equal.
	 */
	private final static int getMagic(ByteBuffer buffer,int offset)
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
			return buffer.getInt(offset + MAGIC_POS) & 0x00ffffff;
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
			return buffer.getInt(offset + MAGIC_POS) & 0xffffff00; 
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}
	
	/**
	 * Same masking as the ByteBuffer variant.
	 */
	private final static int getMagic(IOBuffer buffer,int offset)
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
			return buffer.getInt(offset + MAGIC_POS) & 0x00ffffff;
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
			return buffer.getInt(offset + MAGIC_POS) & 0xffffff00; 
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}
	
	/**
	 * Same masking as the ByteBuffer variant, reading native memory.
	 */
	private final static int getMagic(long addr,int offset)
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
			return IOBuffer.getInt(addr, offset + MAGIC_POS) & 0x00ffffff;
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
			return IOBuffer.getInt(addr, offset + MAGIC_POS) & 0xffffff00; 
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}
	
	private final static short getVersion(ByteBuffer buffer,int offset)
	{
		return (short)(0xff & buffer.get(offset + VERSION_POS));
	}
	
	private final static short getVersion(IOBuffer buffer,int offset)
	{
		return (short)(0xff & buffer.getByte(offset + VERSION_POS));
	}
	
	private final static short getVersion(long addr,int offset)
	{
		return (short)(0xff & IOBuffer.getByte(addr, offset + VERSION_POS));
	}
	
	private final static int getLength(ByteBuffer buffer,int offset)
	{
		return buffer.getInt(offset + LEN_POS);
	}
	
	private final static int getLength(IOBuffer buffer,int offset)
	{
		return buffer.getInt(offset + LEN_POS);
	}
	
	private final static int getLength(long addr,int offset)
	{
		return IOBuffer.getInt(addr, offset + LEN_POS);
	}
	
	/**
	 * Converts the "magic" error code returned by getSerializedPacketLengthNoException into the equivalent
	 * exception thrown by getSerializedPacketLength().
	 * 
	 * @param buf
	 * @param bufOffset
	 * @param code
	 *            The error code from getSerializedPacketLengthNoException
	 * @return The corresponding exception
	 */
	public final static EPktException convertGetSerializedPacketLengthErrorCodeToException(
			ByteBuffer buf, int bufOffset, int code) 
	{
		// The message is rebuilt by re-reading the buffer, so it must still hold the bytes that
		// produced the code. 0 and non-negative lengths are not error codes and reach the default
		// branch, which throws rather than returns.
		switch (code) 
		{
		case -1:
			return new EPktCorruptException("invalid header magic number: " + getMagic(buf, bufOffset));
		case -2:
			return new EPktCorruptException("Invalid header version [" + getVersion(buf, bufOffset) + "]");
		case -3:
			return new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + getVersion(buf, bufOffset));
		default:
			throw new IllegalArgumentException(
					code + " does not represent a valid error returned by getSerializedPacketLengthNoException");
		}
	}
	
	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * throws an exception in error cases.
	 * 
	 * @param buf
	 *            The buffer with the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param bufOffset
	 *            The offset in the buffer to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet).
	 * @throws EPktVersionInvalidException
	 * @throws EPktCorruptException
	 */
	public final static int getSerializedPacketLength(ByteBuffer buf, int bufOffset, int length)
	{
		// Magic, version and the 4-byte length end at LEN_POS + 4 = 8. With fewer bytes, 0 means
		// "not enough yet", not an error.
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(buf, bufOffset);
		if (magic != MAGIC)
			throw new EPktCorruptException("invalid header magic number: " + magic);
		int version = getVersion(buf, bufOffset);
		// getVersion yields 0..255, so only 0 fails here; after the next check only version 1
		// passes.
		if (version <= 0)
			throw new EPktCorruptException("Invalid header version [" + version + "]");
		if (version > VERSION)
			throw new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + version);
		// The stored length covers header, subheaders and body as written by sync, and is returned
		// as read.
		return getLength(buf, bufOffset);
	}

	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * returns a negative number in error cases. See convertGetSerializedPacketLengthErrorCodeToException() for
	 * more information.
	 * 
	 * @param buf
	 *            The buffer with the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param bufOffset
	 *            The offset in the buffer to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet), -1 if the header "magic" is wrong (the bytes at this buffer offset do not
	 *         contain a packet header), -2 if the version is invalid (0 or negative), -3 if the version is
	 *         newer than the supported one.
	 */
	public final static int getSerializedPacketLengthNoException(ByteBuffer buf, int bufOffset, int length) 
	{
		// Same checks in the same order as getSerializedPacketLength. The codes -1, -2 and -3 must
		// stay in step with convertGetSerializedPacketLengthErrorCodeToException.
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(buf, bufOffset);
		if (magic != MAGIC)
			return -1;
		int version = getVersion(buf, bufOffset);
		if (version <= 0)
			return -2;
		if (version > VERSION)
			return -3;
		return getLength(buf, bufOffset);
	}

	/**
	 * Converts the "magic" error code returned by getSerializedPacketLengthNoException into the equivalent
	 * exception thrown by getSerializedPacketLength().
	 * 
	 * @param iobuf
	 * @param iobufOffset
	 * @param code
	 *            The error code from getSerializedPacketLengthNoException
	 * @return The corresponding exception
	 */
	public final static EPktException convertGetSerializedPacketLengthErrorCodeToException(
			IOBuffer iobuf, int iobufOffset, int code) 
	{
		// Same mapping as the ByteBuffer overload.
		switch (code) 
		{
		case -1:
			return new EPktCorruptException("invalid header magic number: " + getMagic(iobuf, iobufOffset));
		case -2:
			return new EPktCorruptException("Invalid header version [" + getVersion(iobuf, iobufOffset) + "]");
		case -3:
			return new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + getVersion(iobuf, iobufOffset));
		default:
			throw new IllegalArgumentException(
					code + " does not represent a valid error returned by getSerializedPacketLengthNoException");
		}
	}
	
	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * throws an exception in error cases.
	 * 
	 * @param iobuf
	 *            The buffer with the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param iobufOffset
	 *            The offset in the buffer to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet).
	 * @throws EPktVersionInvalidException
	 * @throws EPktCorruptException
	 */
	public final static int getSerializedPacketLength(IOBuffer iobuf, int iobufOffset, int length) 
	{
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(iobuf, iobufOffset);
		if (magic != MAGIC)
			throw new EPktCorruptException("invalid header magic number: " + magic);
		int version = getVersion(iobuf, iobufOffset);
		if (version <= 0)
			throw new EPktCorruptException("Invalid header version [" + version + "]");
		if (version > VERSION)
			throw new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + version);
		
		return getLength(iobuf, iobufOffset);
	}

	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * returns a negative number in error cases. See convertGetSerializedPacketLengthErrorCodeToException() for
	 * more information.
	 * 
	 * @param iobuf
	 *            The buffer with the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param iobufOffset
	 *            The offset in the buffer to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet), -1 if the header "magic" is wrong (the bytes at this buffer offset do not
	 *         contain a packet header), -2 if the version is invalid (0 or negative), -3 if the version is
	 *         newer than the supported one.
	 */
	public final static int getSerializedPacketLengthNoException(IOBuffer iobuf, int iobufOffset, int length) 
	{
		// Same checks, order and codes as the ByteBuffer variant.
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(iobuf, iobufOffset);
		if (magic != MAGIC)
			return -1;
		int version = getVersion(iobuf, iobufOffset);
		if (version <= 0)
			return -2;
		if (version > VERSION)
			return -3;
		
		return getLength(iobuf, iobufOffset);
	}


	/**
	 * Converts the "magic" error code returned by getSerializedPacketLengthNoException into the equivalent
	 * exception thrown by getSerializedPacketLength().
	 * 
	 * @param addr
	 * @param offset
	 * @param code
	 *            The error code from getSerializedPacketLengthNoException
	 * @return The corresponding exception
	 */
	public final static EPktException convertGetSerializedPacketLengthErrorCodeToException(
			long addr, int offset, int code) 
	{
		// Same mapping as the ByteBuffer overload.
		switch (code) 
		{
		case -1:
			return new EPktCorruptException("invalid header magic number: " + getMagic(addr, offset));
		case -2:
			return new EPktCorruptException("Invalid header version [" + getVersion(addr, offset) + "]");
		case -3:
			return new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + getVersion(addr, offset));
		default:
			throw new IllegalArgumentException(
					code + " does not represent a valid error returned by getSerializedPacketLengthNoException");
		}
	}
		
	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * throws an exception in error cases.
	 * 
	 * @param addr
	 *            The address of the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param offset
	 *            The offset from the address to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet).
	 * @throws EPktVersionInvalidException
	 * @throws EPktCorruptException
	 */
	public final static int getSerializedPacketLength(long addr, int offset, int length) 
	{
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(addr, offset);
		if (magic != MAGIC)
			throw new EPktCorruptException("invalid header magic number: " + magic);
		int version = getVersion(addr, offset);
		if (version <= 0)
			throw new EPktCorruptException("Invalid header version [" + version + "]");
		if (version > VERSION)
			throw new EPktVersionInvalidException("Invalid header version [max supported=" + VERSION +
												   " received=" + version);
		
		return getLength(addr, offset);
	}

	/**
	 * Returns the length of the serialized packet (as calculated from the serialized header). This is a lightweight
	 * call that simply takes the buffer of a serialized packet and returns the total serialized length. It also
	 * accepts the length of the buffer to try to skip the requisite for the minimum length first check. This method
	 * returns a negative number in error cases. See convertGetSerializedPacketLengthErrorCodeToException() for
	 * more information.
	 * 
	 * @param addr
	 *            The address of the serialized packet (or at least those bytes that comprise the serialized
	 *            packet header).
	 * @param offset
	 *            The offset from the address to start from.
	 * @param length
	 *            The length of the buffer. This is needed to ensure there are enough bytes to contain the
	 *            serialized packet header first.
	 * @return The length of the serialized packet, or 0 if this calculation cannot yet be done (e.g., not enough
	 *         serialized bytes yet), -1 if the header "magic" is wrong (the bytes at this buffer offset do not
	 *         contain a packet header), -2 if the version is invalid (0 or negative), -3 if the version is
	 *         newer than the supported one.
	 */
	public final static int getSerializedPacketLengthNoException(long addr, int offset, int length) 
	{
		// Same checks, order and codes as the ByteBuffer variant.
		if (length < LEN_POS + 4)
			return 0;
		int magic = getMagic(addr, offset);
		if (magic != MAGIC)
			return -1;
		int version = getVersion(addr, offset);
		if (version <= 0)
			return -2;
		if (version > VERSION)
			return -3;
		
		return getLength(addr, offset);
	}


	/**
	 * Clear the magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void clearMagic(ByteBuffer buffer, int offset) 
	{
		// Zeroing byte 0 alone makes the masked magic check fail; the other magic bytes and the
		// version stay intact.
		buffer.put(MAGIC_POS + offset, (byte) 0);
	}

	/**
	 * Clear the magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void clearMagic(IOBuffer buffer, int offset) 
	{
		buffer.putByte(MAGIC_POS + offset, (byte) 0);
	}
	
	/**
	 * Clear the magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void clearMagic(IOElasticBuffer buffer, int offset) 
	{
		buffer.put(MAGIC_POS + offset, (byte) 0);
	}

	/**
	 * Clear the magic number at the specified position.
	 * 
	 * @param addr
	 *            The address.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void clearMagic(long addr, int offset) 
	{
		IOBuffer.putByte(addr, MAGIC_POS + offset, (byte) 0);

	}

	/**
	 * Restore the magic number (if it was cleared) to the current magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void restoreClearedMagic(ByteBuffer buffer, int offset)
	{
		// Byte 0 of the stored magic is 0xba in both orders (low byte of MAGIC_LE, high byte of
		// MAGIC_BE), so both branches write the same value. Only byte 0 is written, which undoes
		// clearMagic and the zero written by getTo with withMagic false.
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
		{
			buffer.put(MAGIC_POS + offset, (byte) 0xba);
		} 
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
		{
			buffer.put(MAGIC_POS + offset, (byte) 0xba);
		}
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}

	/**
	 * Restore the magic number (if it was cleared) to the current magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void restoreClearedMagic(IOBuffer buffer, int offset)
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
		{
			buffer.putByte(MAGIC_POS + offset, (byte) 0xba);
		} 
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
		{
			buffer.putByte(MAGIC_POS + offset, (byte) 0xba);
		}
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}

	/**
	 * Restore the magic number (if it was cleared) to the current magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void restoreClearedMagic(IOElasticBuffer buffer, int offset) 
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
		{
			buffer.put(MAGIC_POS + offset, (byte) 0xba);
		} 
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
		{
			buffer.put(MAGIC_POS + offset, (byte) 0xba);
		}
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}

	/**
	 * Restore the magic number (if it was cleared) to the current magic number at the specified position.
	 * 
	 * @param addr
	 *            The address.
	 * @param offset
	 *            The offset to start clearing from.
	 */
	public final static void restoreClearedMagic(long addr, int offset) 
	{
		if (bufferByteOrder == ByteOrder.LITTLE_ENDIAN) 
		{
			IOBuffer.putByte(addr, MAGIC_POS + offset, (byte) 0xba);
		} 
		else if (bufferByteOrder == ByteOrder.BIG_ENDIAN) 
		{
			IOBuffer.putByte(addr, MAGIC_POS + offset, (byte) 0xba);
		}
		else throw new IllegalArgumentException("unknown byte order [" + bufferByteOrder + "]");
	}

	/**
	 * Check if the magic number is the current magic number at the specified position.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param offset
	 *            The offset to start from.
	 */
	public final static boolean hasMagic(ByteBuffer buffer, int offset) 
	{
		// Returns false rather than reading when fewer than four bytes remain past the buffer's
		// position, since getMagic reads a full int.
		return (buffer.remaining() >= 4) && (getMagic(buffer, offset) == MAGIC);
	}

	/**
	 * Returns the latest version.
	 * 
	 * @return latest version.
	 */
	public final static short getLatestVersion() 
	{
		return VERSION;
	}

	/**
	 * Sets the number of subheaders.
	 * 
	 * @param num
	 */
	private final void setNumSubheaders(short num) 
	{
		buffer.put(NUM_SH_POS, (byte) num);
	}
	
	/**
	 * Activate a specific typed subheader (this also causes the number of subheaders to be
	 * automatically updated by the header when the header is serialized or deserialized.
	 * 
	 * @param type
	 * @return PktSubheader
	 */
	private final PktSubheader activateSubheader(int type, boolean reset) 
	{
		// type must be below 8, the slot array length. Only a change from inactive bumps the
		// count, so activating twice counts once. The count byte must match the mask, because
		// every serialization loop stops after that many active slots.
		if (!QuickBitVector.get(activeSubheaders, type)) {
			QuickBitVector.set(activeSubheaders, type);
			initializeSubheader(type);
			// Reset only on request; with false, values from earlier use of the slot remain.
			if (reset) subheaders[type].reset(false);
			setNumSubheaders((short) (getNumSubheaders() + 1));
		}
		
		return subheaders[type];
	}
	
	/**
	 * Initializes a subheader.
	 * 
	 * @param type
	 */
	private final void initializeSubheader(int type) 
	{
		// Slots are created once and kept for reuse. A type the factory does not know leaves the
		// slot null.
		if(subheaders[type] == null && PktFactory.getInstance().getPacketType(type) != null)
			subheaders[type] = (PktSubheader) PktFactory.getInstance().createPacketBody(type);
	}

	/**
	 * Returns the initialized subheader for a type read from a serialized header.
	 * 
	 * @param type
	 * @return PktSubheader
	 */
	private final PktSubheader getDeserializeSubheader(int type) 
	{
		// The type comes from serialized data, so its range is checked before indexing the 8-slot
		// array.
		if (type < 0 || type >= subheaders.length)
			throw new EPktCorruptException("invalid header type '" + type + "' in serialized header");
		if (QuickBitVector.get(activeSubheaders, type))
			throw new InternalError("Subheader (type=" + type + ") is marked as active during deserialize!");
		initializeSubheader(type);
		PktSubheader subheader = subheaders[type];
		if (subheader == null)
			throw new EPktCorruptException("invalid header type '" + type + "' in serialized header");
		return subheader;
	}

	/**
	 * Deactivate a specific typed subheader (this also causes the number of subheaders to be
	 * automatically updated by the header when the header is serialized or deserialized.
	 * 
	 * @param type
	 */
	private final void deactivateSubheader(int type) 
	{
		// Decrements only when the bit is set, so deactivating an inactive type changes nothing
		// and the count cannot drift. The slot object is kept.
		if (QuickBitVector.get(activeSubheaders, type)) {
			QuickBitVector.clear(activeSubheaders,type);
			setNumSubheaders((short) (getNumSubheaders() - 1));
		}
	}

	/**
	 * Returns the static serialized length of the header version passed.
	 * 
	 * @param version
	 * @return
	 */
	private final static int getStaticSerializedLength(short version) 
	{
		// Unsupported versions map to 0; callers then start reading subheaders at the header's own
		// offset.
		switch (version) 
		{
		case V1:
			return STATIC_HEADER_LENGTH_V1;
		default:
			return 0;
		}
	}

	/**
	 * Returns if the subheader of the given type is active.
	 * 
	 * @param type
	 * @return true if active, false if not
	 */
	final boolean isSubheaderActive(int type) 
	{
		return QuickBitVector.get(activeSubheaders, type);
	}
	
	final void cloneActiveSubheaderMask(PktHeader header)
	{
		// Copies only the bit mask; the count byte lives in the buffer and is not copied.
		header.activeSubheaders[0] = this.activeSubheaders[0];
		// One long holds 64 bits, enough for the 8 slots. This check fails loudly if the mask ever
		// needs more words.
		if(this.activeSubheaders.length > 1)
			throw new InternalError("active subheader mask clone needs to be updated!");
	}

	/**
	 * Writes the outgoing timestamp into the src/dest fields of the serialized header in the given buffer.
	 * 
	 * @param buffer
	 * @param pos position of the header in the buffer
	 * @param ts the timestamp
	 */
	final void setOutTs(ByteBuffer buffer, int pos, long ts) 
	{
		// Writes into the given serialized buffer, not this header's, replacing the src and dest
		// addresses there. The high 32 bits go to SRC and the low 32 to DEST: ts
		// 0x0000000500000007 gives SRC 5 and DEST 7.
		buffer.putInt(pos + SRC_POS, (int)((ts >> 32) & 0xffffffffL));
		buffer.putInt(pos + DEST_POS, (int)(ts & 0xffffffffL) );
	}
	
	/**
	 * Returns the outgoing timestamp stored in the src/dest fields.
	 * 
	 * @return outgoing timestamp.
	 */
	final long getOutTs() {
		// Each half is masked to 0..2^32-1 before combining. Without the mask, a DEST of
		// 0x80000000 would sign-extend and overwrite the SRC half. Reads this header's own buffer.
		return ((long)buffer.getInt(DEST_POS) & 0xffffffffL) | 
		       (((long)buffer.getInt(SRC_POS) & 0xffffffffL) << 32);
	}
	
	/**
	 * Returns the packet version.
	 * 
	 * @return packet version
	 */
	public final short getVersion() 
	{
		// Masked to 0..255, matching the static getVersion helpers.
		return (short)(0xff & buffer.get(VERSION_POS));
	}

	/**
	 * Gets the length of the serialized packet in bytes.
 	 * @return Returns the length
	 */
	public final int getLength() 
	{
		return buffer.getInt(LEN_POS);
	}

	/**
	 * Sets the src (source) address. For use in packet surgery use cases.
	 * 
	 * @param addr
	 *            The source address. 0 will make this an outgoing packet.
	 */
	public final void setSrc(int addr) 
	{
		buffer.putInt(SRC_POS,addr);
	}

	/**
	 * Returns the src (source) address. Note that we probably want to mark a packet as outgoing even without
	 * setting this into the header itself.
	 * 
	 * @return The source address.
	 */
	public final int getSrc() 
	{
		return buffer.getInt(SRC_POS);
	}

	/**
	 * Sets the dest (destination) address. For use e.g., in packet surgery use cases.
	 * 
	 * @param addr
	 *            The destination address. 0 will make this an incoming packet.
	 */
	public final void setDest(int addr) 
	{
		buffer.putInt(DEST_POS,addr);
	}

	/**
	 * Returns the dest (destination) address. Note that we probably want to mark a packet as incoming without
	 * setting this into the header itself.
	 * 
	 * @return The destination address.
	 */
	public final int getDest() 
	{
		return buffer.getInt(DEST_POS);
	}

	/**
	 * Sets the source port.
	 * 
	 * @param port
	 */
	public final void setSrcPort(short port) 
	{
		buffer.putShort(SPORT_POS,port);
	}

	/**
	 * Returns the source port.
	 * 
	 * @return source port.
	 */
	public final short getSrcPort() 
	{
		return buffer.getShort(SPORT_POS);
	}

	/**
	 * Sets the destination port.
	 * 
	 * @param port
	 */
	public final void setDestPort(short port) 
	{
		buffer.putShort(DPORT_POS,port);
	}

	/**
	 * Returns the destination port.
	 * 
	 * @return destination port.
	 */
	public final short getDestPort() 
	{
		return buffer.getShort(DPORT_POS);
	}

	/**
	 * Sets the flow id.
	 * 
	 * @param flow
	 */
	public final void setFlow(int flow) 
	{
		buffer.putInt(FLOW_POS,flow);
	}

	/**
	 * Returns the flow id.
	 * 
	 * @return flow id.
	 */
	public final int getFlow() 
	{
		return buffer.getInt(FLOW_POS);
	}

	/**
	 * Sets the noBuffering flag.
	 * 
	 * @param val
	 *            True if the buffering is disabled.
	 */
	public final void setNoBuffering(boolean val) 
	{
		// An int at FLAGS_POS spans bytes 24..27, including the HTL byte. Reading and writing back
		// the whole int keeps HTL and the other flag unchanged.
		int flags = buffer.getInt(FLAGS_POS);
		if (val) 
			flags |= FLAG_NO_BUFFERING;
		else 
			flags = flags & (~FLAG_NO_BUFFERING);
		buffer.putInt(FLAGS_POS,flags);
	}

	/**
	 * Returns the noBuffering flag
	 * 
	 * @return True if the buffering is disabled
	 */
	public final boolean getNoBuffering() 
	{
		return (buffer.getInt(FLAGS_POS) & FLAG_NO_BUFFERING) == FLAG_NO_BUFFERING;
	}

	/**
	 * Sets the replyExpected flag.
	 * 
	 * @param val
	 *            True if the reply is expected. False otherwise
	 */
	public final void setReplyExpected(boolean val) 
	{
		// Same read-modify-write as setNoBuffering, for the same reason.
		int flags = buffer.getInt(FLAGS_POS);
		if (val) 
			flags |= FLAG_REPLY_EXPECTED;
		else 
			flags = flags & (~FLAG_REPLY_EXPECTED);
		buffer.putInt(FLAGS_POS, flags);
	}

	/**
	 * Returns the replyExpected flag.
	 * 
	 * @return val True if the reply is expected. False otherwise
	 */
	public final boolean getReplyExpected() 
	{
		return (buffer.getInt(FLAGS_POS) & FLAG_REPLY_EXPECTED) == FLAG_REPLY_EXPECTED;
	}

	/** The maximum value of the htl field. */
	public static final short MAX_HTL = 255;
	
	/**
	 * Sets the HTL. Only the low byte is stored.
	 * 
	 * @param htl
	 */
	public final void setHtl(short htl) 
	{
		// Values above 255 wrap: 256 stores 0 and 300 stores 44.
		buffer.put(HTL_POS,(byte)htl);
	}

	/**
	 * Returns the current HTL.
	 * 
	 * @return htl
	 */
	public final short getHtl() 
	{
		// Masking returns 0..255 instead of a negative value for bytes above 127.
		return (short)(0xff & buffer.get(HTL_POS));
	}

	/**
	 * Sets the class.
	 * 
	 * @param clazz
	 */
	public final void setClazz(short clazz) 
	{
		// Only the low byte is stored, with the same wrap as setHtl.
		buffer.put(CLAZZ_POS,(byte)clazz);
	}

	/**
	 * Returns the packet class.
	 * 
	 * @return packet class.
	 */
	public final short getClazz() 
	{
		return (short)(0xff & buffer.get(CLAZZ_POS));
	}

	/**
	 * Returns the body type id.
	 * @return Returns the body type id.
	 */
    public final int getBodyType()
    {
        return buffer.getInt(BODY_TYPE_POS);
    }
    
    /**
     * Returns the body type id for the packet in the specified buffer at the specified offset.
     * 
     * @param buffer packet buffer
     * @param bufferOffset offset in buffer where packet begins
     * @return Body Type Id
     */
    public final static int getBodyType(ByteBuffer buffer, int bufferOffset) 
    {
        return buffer.getInt(bufferOffset + BODY_TYPE_POS);
    }
    
    /**
     * Returns the body type id for the packet in the specified buffer at the specified offset.
     * 
     * @param buffer packet buffer
     * @param bufferOffset offset in buffer where packet begins
     * @return Body Type Id
     */
    public final static int getBodyType(IOBuffer buffer, int bufferOffset) 
    {
        return buffer.getInt(bufferOffset + BODY_TYPE_POS);
    }
    
    /**
     * Returns the body type id for the packet in the specified buffer at the specified offset.
     * 
     * @param buffer packet buffer
     * @param bufferOffset offset in buffer where packet begins
     * @return Body Type Id
     */
    public final static int getBodyType(IOElasticBuffer buffer, int bufferOffset) 
    {
        return buffer.getInt(bufferOffset + BODY_TYPE_POS);
    }
    
    /**
     * Returns the body type id for the packet in the specified buffer and the specified offset.
     * 
     * @param addr packet addr
     * @param addrOffset offset in buffer where packet begins
     * @return Body Type Id
     */
    public final static int getBodyType(long addr, int addrOffset) 
    {
        return IOBuffer.getInt(addr, addrOffset + BODY_TYPE_POS);
    }
    
    /**
     * Returns the numSubheaders for this packet given a native address of the header and an offset.
     * 
     * @param addr
     * @param addrOffset
     * @return num subheaders
     */
    public final static short getNumSubheaders(long addr, int addrOffset) 
    {
    	return (short)(0xff & IOBuffer.getByte(addr, addrOffset + NUM_SH_POS));
    }

	/**
	 * Returns the number of subheaders, or 0 if the underlying buffer has no backing buffer.
	 * 
	 * @return The number of subheaders.
	 */
	public final short getNumSubheaders() 
	{
		// The count is one unsigned byte. With no backing buffer it reads as 0, so every subheader
		// loop sees none.
		return buffer.hasBackingBuffer() ? (short)(0xff & buffer.get(NUM_SH_POS)) : 0;
	}

	/**
	 * Gets the underlying buffer.
	 * @return IOElasticBuffer
	 */
	public final IOElasticBuffer getBuffer() 
	{
		return buffer;
	}
	
	/**
	 * Activate a RR subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 * 
	 * @param reset if true reset this subheader to its default state. If false, leave it as is
	 */
	public final PktSubheaderRR activateRRSubheader(boolean reset)
	{
		// The type ids 1, 2, 3, 5 and 7 used by these accessors must match the cases in
		// getSubheaderOffset and getSerializedLength(long, int).
		return (PktSubheaderRR) activateSubheader(1,reset);
	}

	/**
	 * Deactivate a RR subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 */
	public final void deactivateRRSubheader()
	{
		deactivateSubheader(1);
	}

	/**
	 * Returns the subheader of the given type. This is a general method. Users wanting to deal with a particular
	 * subheader should use the inline derived ones getRRSubheader(), etc. Note that if the subheader is not
	 * active, null is returned unless ignoreInactive is set. Note that if for whatever reason the header cannot
	 * handle the subheader, it is ignored by this method.
	 * 
	 * @param type The type to return
	 * @param ignoreInactive
	 * @return PktSubheader
	 */
	public final PktSubheader getSubheader(int type, boolean ignoreInactive) 
	{
		// Inactive types give null unless ignoreInactive is set. With it set, the slot is returned
		// and created if needed even when inactive, and can still be null for a type the factory
		// does not know.
		if (!ignoreInactive && !QuickBitVector.get(activeSubheaders, type))
			return null;
		initializeSubheader(type);
		return subheaders[type];
	}
	
	/**
	 * Returns the RR subheader.
	 * 
	 * @return PktSubheaderRR.
	 */
	public final PktSubheaderRR getRRSubheader() 
	{
		return (PktSubheaderRR)getSubheader(1, false);
	}

	/**
	 * Activate a FMC subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 * 
	 * @param reset if true reset this subheader to its default state. If false, leave it as is
	 */
	public final PktSubheaderFMC activateFMCSubheader(boolean reset)
	{
		return (PktSubheaderFMC) activateSubheader(2, reset);
	}

	/**
	 * Deactivate a FMC subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 */
	public final void deactivateFMCSubheader()
	{
		deactivateSubheader(2);
	}

	/**
	 * Returns the FMC subheader.
	 * 
	 * @return PktSubheaderFMC.
	 */
	public final PktSubheaderFMC getFMCSubheader() 
	{
		return (PktSubheaderFMC) getSubheader(2, false);
	}

	/**
	 * Activate a FUC subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 * 
	 * @param reset if true reset this subheader to its default state. If false, leave it as is
	 */
	public final PktSubheaderFUC activateFUCSubheader(boolean reset)
	{
		return (PktSubheaderFUC) activateSubheader(3,reset);
	}

	/**
	 * Deactivate a FUC subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 */
	public final void deactivateFUCSubheader()
	{
		deactivateSubheader(3);
	}

	/**
	 * Returns the FUC subheader.
	 * 
	 * @return PktSubheaderFUC.
	 */
	public final PktSubheaderFUC getFUCSubheader() 
	{
		return (PktSubheaderFUC) getSubheader(3, false);
	}

	/**
	 * Activate a SMA subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 * 
	 * @param reset if true reset this subheader to its default state. If false, leave it as is
	 */
	public final PktSubheaderSMA activateSMASubheader(boolean reset)
	{
		return (PktSubheaderSMA) activateSubheader(5, reset);
	}

	/**
	 * Deactivate a SMA subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 */
	public final void deactivateSMASubheader()
	{
		deactivateSubheader(5);
	}

	/**
	 * Returns the SMA subheader.
	 * 
	 * @return PktSubheaderSMA.
	 */
	public final PktSubheaderSMA getSMASubheader() 
	{
		return (PktSubheaderSMA) getSubheader(5, false);
	}

	/**
	 * Returns the offset of the subheader of the type given within the given packet.
	 * 
	 * @param addr
	 * @param addrOffset
	 * @param subheaderType
	 * @return subheader offset or -1 if asking for a type that isn't present.
	 */
	public static final int getSubheaderOffset(long addr, int addrOffset, int subheaderType) 
	{
		// Walks subheaders in serialized order, computing each length from its own bytes. An
		// unknown type throws because its length, and so the next offset, cannot be known.
		int headerStaticSerializedLength = getStaticSerializedLength(getVersion(addr, addrOffset));
		short numSubheaders = getNumSubheaders(addr, addrOffset);
		int headerSerializedLength = headerStaticSerializedLength;
		for(int i = 0; i < numSubheaders; i++) 
		{
			// Read the type of the next subheader
			int pktTypeId = PktSubheader.getType(addr, addrOffset + headerSerializedLength);
			if (pktTypeId == subheaderType)
				return addrOffset + headerSerializedLength;
			int subheaderSerializedLength = 0;

			// Skip past the header
			switch (pktTypeId) 
			{
			case 1: // RR
				subheaderSerializedLength = PktSubheaderRR.calcSerializedLength(addr,addrOffset + headerSerializedLength);
				break;
			case 2: // FMC
				subheaderSerializedLength = PktSubheaderFMC.calcSerializedLength(addr,addrOffset + headerSerializedLength);
				break;
			case 3: // FUC
				subheaderSerializedLength = PktSubheaderFUC.calcSerializedLength(addr,addrOffset + headerSerializedLength);
				break;
			case 5: // SMA
				subheaderSerializedLength = PktSubheaderSMA.calcSerializedLength(addr,addrOffset + headerSerializedLength);
				break;
			case 7: // ODS
				subheaderSerializedLength = PktSubheaderODS.calcSerializedLength(addr,addrOffset + headerSerializedLength);
				break;
			default:
				// Invalid type. Barf!
				throw new EPktCorruptException("invalid header type '" + pktTypeId + "' in serialized header");
			}
			headerSerializedLength += subheaderSerializedLength;
		}
		// -1 when the type is absent, including when the count is 0.
		return -1;
	}
	
	/**
	 * Activate a ODS subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 * 
	 * @param reset if true reset this subheader to its default state. If false, leave it as is
	 */
	public final PktSubheaderODS activateODSSubheader(boolean reset)
	{
		return (PktSubheaderODS) activateSubheader(7, reset);
	}

	/**
	 * Deactivate a ODS subheader. This causes the number of subheaders to be
	 * automatically updated by the header.
	 */
	public final void deactivateODSSubheader()
	{
		deactivateSubheader(7);
	}

	/**
	 * Returns the ODS subheader.
	 * 
	 * @return PktSubheaderODS.
	 */
	public final PktSubheaderODS getODSSubheader() 
	{
		return (PktSubheaderODS) getSubheader(7, false);
	}

	/**
	 * Returns the body. Note that the body may be null.
	 * 
	 * @return body
	 */
	public final PktBody getBody() 
	{
		return body;
	}


	/**
	 * Resets the header. This resets the header, resets every allocated subheader and marks all subheaders
	 * as inactive.
	 * 
	 * @param initBackingBuffer
	 *            If true, wipe and initialize the backing buffer; otherwise just clear its length.
	 */
	public final void reset(boolean initBackingBuffer) 
	{
		// A wrapped buffer only gets buffer.reset(); its bytes are not wiped here.
		if (buffer.isWrapped()) 
		{
			buffer.reset();
		} 		
		else if (initBackingBuffer) 
		{
			// Wiping the 34 static bytes also zeroes the count; initializeBuffer then writes
			// magic, version, HTL and body type.
			buffer.wipe(0,STATIC_HEADER_LENGTH);
			initializeBuffer();
		}
		else
			buffer.setLength(0);
		
		// Get rid of all active subheaders and reset them if they need it!
		for (int i = 1; i < subheaders.length;i++) {
			// Every allocated slot is reset with the same flag, and its bit is cleared, so a
			// reused header has no active subheaders.
			if (subheaders[i] != null)
				subheaders[i].reset(initBackingBuffer);
			QuickBitVector.clear(activeSubheaders, i);
		}
	}

	/**
	 * Resets the header.
	 */
	public final void reset() 
	{
		reset(true);
	}

	/**
	 * Sets the actual length of the packet.
	 * 
	 * @param length
	 */
	public final void setLength(int length) 
	{
		buffer.putInt(LEN_POS,length);
	}

	/**
	 * Returns the static serialized length (i.e., not counting the subheaders) for the version stored in
	 * this header.
	 * 
	 * @return The static serialized length.
	 */
	public final int getStaticSerializedLength() 
	{
		return getStaticSerializedLength(getVersion());
	}

	/**
	 * Returns the serialized length of the header (including subheaders) stored at the given address.
	 * 
	 * @param addr
	 * @param addrOffset
	 * @return
	 */
	public final static int getSerializedLength(long addr, int addrOffset) 
	{
		// Covers header and subheaders but not the body; with no subheaders a version 1 header
		// gives 34.
		int headerStaticSerializedLength = getStaticSerializedLength(getVersion(addr, addrOffset));
		short numSubheaders = getNumSubheaders(addr, addrOffset);
		int headerSerializedLength = headerStaticSerializedLength;
	
		for(int i = 0; i < numSubheaders; i++) 
		{
			// Read the type of the next subheader
			int pktTypeId = PktSubheader.getType(addr, addrOffset + headerSerializedLength);
			switch (pktTypeId) 
			{
			case 1: // RR
				headerSerializedLength += PktSubheaderRR.calcSerializedLength(addr, addrOffset + headerSerializedLength);
				break;
			case 2: // FMC
				headerSerializedLength += PktSubheaderFMC.calcSerializedLength(addr, addrOffset + headerSerializedLength);
				break;
			case 3: // FUC
				headerSerializedLength += PktSubheaderFUC.calcSerializedLength(addr, addrOffset + headerSerializedLength);
				break;
			case 5: // SMA
				headerSerializedLength += PktSubheaderSMA.calcSerializedLength(addr, addrOffset + headerSerializedLength);
				break;
			case 7: // ODS
				headerSerializedLength += PktSubheaderODS.calcSerializedLength(addr, addrOffset + headerSerializedLength);
				break;
			
			default:
				// Invalid type. Barf!
				throw new EPktCorruptException("invalid header type '" + pktTypeId + "' in serialized header");
			}
		}
	
		return  headerSerializedLength;
	}

	/**
	 * Returns the serialized packet length -- i.e., the size of the buffer that would be needed to serialize this
	 * packet. This is the header only -- excluding the body.
	 * 
	 * @return Serialized length.
	 */
	public final int getSerializedLength() 
	{
		int size = getStaticSerializedLength();

		// iterate subheaders
		int numSubheaders = getNumSubheaders();
		int numProcessed = 0;
		// Counts only active slots, since getSubheader with false gives null otherwise. Slots are
		// taken in index order, stopping once the stored count is reached or all 8 slots are seen.
		for (int i = 0; (i < subheaders.length) && (numProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{
				size += subheader.getSerializedLength();
				numProcessed++;
			}
		}
		
		return size;
	}

	/**
	 * Syncs the header from the underlying buffer. This "reaches further" and "fixes" other objects such as
	 * flavors' internal buffers in subheader implementations so that they can be serialized. The subheaders being
	 * synced depend on the number of subheaders (as returned by getNumSubheaders()). Inactive subheaders do not 
	 * participate in the serialization process. 
	 * 
	 * Note that the subheaders do not maintain lengths internally so this method calls into each subheader 
	 * to calculate the serialized lengths of each header and use the total to write out the body lengths.  
	 *
	 *
	 * @return int The length of the fully-serialized PktHeader (from within the PktHeader)
	 */
	public final int sync() 
	{
		// Header
		int headerSerializedLength = getStaticSerializedLength();

		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;
		// Same active-slot walk as getSerializedLength().
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{
				// Each subheader's sync returns its serialized length, which adds up to the header
				// length.
				headerSerializedLength += subheader.sync();
				numSubheadersProcessed++;
			}
		}
		
		// Body
		int bodySerializedLength = (body != null) ? body.getBuffer().getLength() : 0;

		// Annotate the packet with its total length
		int packetSerializedLength = headerSerializedLength + bodySerializedLength;
		// The length field holds header plus body: 34 static + 12 subheader + 100 body stores 146.
		// It is written only when it differs, and the return value excludes the body.
		if (getLength() != packetSerializedLength)
			setLength(packetSerializedLength);		
		
		// Return the header length
		return headerSerializedLength;
	}

	/**
	 * Syncs itself (the header) and returns itself. For convenience and neatness of code.
	 * 
	 * @see PktHeader#sync()
	 */
	public final PktHeader syncf() 
	{
		sync();
		return this;
	}

	/**
	 * De-syncs flavors of active subheaders as part of deserialize to ensure that the next time the
	 * underlying buffer is swapped (because packet was received by a different aspect of the connection), the
	 * flavors do not hold any referenced to a retired buffer.
	 */
	public final void desync() 
	{
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;
		// Only active slots up to the stored count are desynced.
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{
				subheader.desync();
				numSubheadersProcessed++;
			}
		}
	}

	/**
	 * Serialize the packet header into the specified buffer at the specified buffer offset. Note that this
	 * operation: 1. Does NOT sync. So the body and header need to be sync'ed for this serialize to work correctly.
	 * This makes this serialize a light weight call. 2. This operation really does not return anything. The objects are
	 * normally going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in
	 * the buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param buf
	 *            The buffer.
	 * @param bufOffset
	 *            The offset in the buffer.
	 * @param withMagic
	 *            If true, write the magic at the beginning of the header. If false, put zero in its place.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(ByteBuffer buf, int bufOffset, boolean withMagic) 
	{
		// Header
		int headerStaticSerializedLength = getStaticSerializedLength();
		// Does not sync; the length field and subheader bytes are as of the last sync.
		if (withMagic)
			buffer.getTo(0,buf,bufOffset,headerStaticSerializedLength);
		else 
		{
			// Zero at byte 0, then the rest copied from byte 1. The output then looks like
			// clearMagic applied, and restoreClearedMagic undoes it.
			buf.put(bufOffset, (byte) 0);
			buffer.getTo(1,buf,bufOffset+1,headerStaticSerializedLength-1);
		}
		
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int headerSerializedLength = headerStaticSerializedLength;		
		int numSubheadersProcessed = 0;
		// Subheaders follow the static part in ascending slot order. Deserialization reads them
		// back in the order found, so the order here is the order on the wire.
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{				
				headerSerializedLength += subheader.getTo(buf, bufOffset + headerSerializedLength);
				numSubheadersProcessed++;
			}
		}

		// Return length
		return headerSerializedLength;
	}

	/**
	 * Serialize the packet header into the specified buffer at the specified buffer offset. Note that this
	 * operation: 1. Does NOT sync. So the body and header need to be sync'ed for this serialize to work correctly.
	 * This makes this serialize a light weight call. 2. This operation really does not return anything. The objects are
	 * normally going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in
	 * the buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param buf
	 *            The buffer.
	 * @param bufOffset
	 *            The offset in the buffer.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(ByteBuffer buf, int bufOffset) 
	{
		return getTo(buf,bufOffset,true);
	}

	/**
	 * Serialize the packet header into the position of the specified buffer. Note that this operation: 1. Does
	 * NOT sync. So the body and header need to be sync'ed for this serialize to work correctly. This makes this
	 * serialize a light weight call. 2. This operation really does not return anything. The objects are normally
	 * going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in the
	 * buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param buf
	 *            The buffer.
	 * @param withMagic
	 * @return Number of bytes serialized.
	 */
	public final int getTo(ByteBuffer buf, boolean withMagic) 
	{
		// The buffer's position is used as the absolute start offset.
		return getTo(buf, buf.position(), withMagic);
	}

	/**
	 * Serialize the packet header into the position of the specified buffer. Note that this operation: 1. Does
	 * NOT sync. So the body and header need to be sync'ed for this serialize to work correctly. This makes this
	 * serialize a light weight call. 2. This operation really does not return anything. The objects are normally
	 * going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in the
	 * buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param buf
	 *            The buffer.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(ByteBuffer buf) 
	{
		return getTo(buf, true);
	}

	/**
	 * Serialize the packet header into the specified array at the specified array offset. Note that this
	 * operation: 1. Does NOT sync. So the body and header need to be sync'ed for this serialize to work correctly.
	 * This makes this serialize a light weight call. 2. This operation really does not return anything. The objects are
	 * normally going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in
	 * the buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param array
	 *            The array.
	 * @param arrayOffset
	 *            The offset in the array.
	 * @param withMagic
	 *            If true, write the magic number at the beginning. If false, put zero in its place.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(byte[] array, int arrayOffset, boolean withMagic) 
	{
		// Header
		int headerStaticSerializedLength = getStaticSerializedLength();
		// Same layout as getTo(ByteBuffer, int, boolean).
		if (withMagic)
			buffer.getTo(0,array,arrayOffset,headerStaticSerializedLength);
		else 
		{
			array[arrayOffset] = 0;
			buffer.getTo(1,array,arrayOffset + 1,headerStaticSerializedLength -1);
		}
		
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;		
		int headerSerializedLength = headerStaticSerializedLength;
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{				
				headerSerializedLength += subheader.getTo(array, arrayOffset + headerSerializedLength);
				numSubheadersProcessed++;
			}
		}

		// Return 
		return headerSerializedLength;
	}

	/**
	 * Serialize the packet header into the specified array at the specified array offset. Note that this
	 * operation: 1. Does NOT sync. So the body and header need to be sync'ed for this serialize to work correctly.
	 * This makes this serialize a light weight call. 2. This operation really does not return anything. The objects are
	 * normally going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in
	 * the buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param array
	 *            The array.
	 * @param arrayOffset
	 *            The offset in the array.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(byte[] array, int arrayOffset) 
	{
		return getTo(array, arrayOffset, true);
	}

	/**
	 * Serialize the packet header into the specified array at array offset zero. Note that this
	 * operation: 1. Does NOT sync. So the body and header need to be sync'ed for this serialize to work correctly.
	 * This makes this serialize a light weight call. 2. This operation really does not return anything. The objects are
	 * normally going in and out of pools and we don't need to zap the actual values of the bytes in serialized form in
	 * the buffer. Just leave it there for good measure. 3. We "could" check range when doing this but let's not test. It
	 * is NOT a common op!
	 * 
	 * @param array
	 *            The array.
	 * @return Number of bytes serialized.
	 */
	public final int getTo(byte[] array) 
	{
		return getTo(array, 0);
	}

	/**
	 * Does the load of the header data onto the passed IOBuffer.
	 * @param iobuf
	 * @param iobufOffset
	 * @param withMagic
	 * @return int
	 */
	public final int getTo(IOBuffer iobuf, int iobufOffset, boolean withMagic) 
	{
		// Header
		int headerStaticSerializedLength = getStaticSerializedLength();
		// Same layout as getTo(ByteBuffer, int, boolean).
		if (withMagic)
			buffer.getTo(0,iobuf,iobufOffset,headerStaticSerializedLength);
		else 
		{
			iobuf.putByte(iobufOffset, (byte) 0);
			buffer.getTo(1,iobuf,iobufOffset+1,headerStaticSerializedLength - 1);
		}
		
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;		
		int headerSerializedLength = headerStaticSerializedLength;
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed<numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{				
				headerSerializedLength += subheader.getTo(iobuf, iobufOffset + headerSerializedLength);
				numSubheadersProcessed++;
			}
		}
		
		// Return length
		return headerSerializedLength;
	}
	
	/**
	 * Method getTo.
	 * @param iobuf
	 * @param iobufOffset
	 * @return int
	 */
	public final int getTo(IOBuffer iobuf, int iobufOffset) {
		return getTo(iobuf, iobufOffset, true);
	}

	/**
	 * Does the load of the header data onto the passed IOElasticBuffer.
	 * @param iobuf
	 * @param iobufOffset
	 * @param withMagic
	 * @return int
	 */
	public final int getTo(IOElasticBuffer iobuf, int iobufOffset, boolean withMagic)
	{
		// Header
		int headerStaticSerializedLength = getStaticSerializedLength();
		// Same layout, but the copy is driven by the target: iobuf pulls from this header's
		// buffer.
		if (withMagic)
			iobuf.putFrom(iobufOffset,buffer,0,headerStaticSerializedLength);
		else 
		{
			iobuf.put(iobufOffset, (byte) 0);
			iobuf.putFrom(iobufOffset+1,buffer,1,headerStaticSerializedLength - 1);
		}
		
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;		
		int headerSerializedLength = headerStaticSerializedLength;
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed<numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{				
				headerSerializedLength += subheader.getTo(iobuf, iobufOffset + headerSerializedLength);
				numSubheadersProcessed++;
			}
		}
		
		// Return length
		return headerSerializedLength;
	}
	
	/**
	 * Method getTo.
	 * @param iobuf
	 * @param iobufOffset
	 * @return int
	 */
	public final int getTo(IOElasticBuffer iobuf, int iobufOffset) {
		return getTo(iobuf, iobufOffset, true);
	}

	public final int getTo(long addr, int addrOffset, boolean withMagic) 
	{
		// Header
		int headerStaticSerializedLength = getStaticSerializedLength();
		// Same layout as getTo(ByteBuffer, int, boolean), written to native memory.
		if (withMagic)
			buffer.getToNative(0,addr,addrOffset,headerStaticSerializedLength);
		else 
		{
			IOBuffer.putByte(addr,addrOffset,(byte) 0);
			buffer.getToNative(1,addr,addrOffset + 1,headerStaticSerializedLength - 1);
		}
		
		// Subheaders
		int numSubheaders = getNumSubheaders();
		int numSubheadersProcessed = 0;		
		int headerSerializedLength = headerStaticSerializedLength;
		for(int i = 0; (i < subheaders.length) && (numSubheadersProcessed < numSubheaders); i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{				
				headerSerializedLength += subheader.getTo(addr, addrOffset + headerSerializedLength);
				numSubheadersProcessed++;
			}
		}

		// Return length
		return headerSerializedLength;
	}
	
	public final int getTo(long addr, int addrOffset) {
		return getTo(addr, addrOffset, true);
	}

	public final int putFrom(ByteBuffer buf, int bufOffset) 
	{
		// While set, initializeBuffer writes nothing, so an initialization made during the copy
		// cannot overwrite the deserialized magic, version, HTL or body type. The finally block
		// clears it even when a corrupt subheader throws.
		inDeserialize = true;
		try {
			// Header.
			int headerStaticSerializedLength = getStaticSerializedLength(getVersion(buf, bufOffset));
			buffer.putFrom(0,buf, bufOffset, headerStaticSerializedLength);
			
			// Subheaders
			short numSubheaders = getNumSubheaders();
			// The count just copied from the source is kept in numSubheaders and zeroed here
			// because each activateSubheader call below adds one. Without this, a stream carrying
			// 2 subheaders would end with a count of 4.
			setNumSubheaders((short) 0);
			int headerSerializedLength = headerStaticSerializedLength;
			for(int i = 0; i < numSubheaders; i++) 
			{
				// Create subheader of given type
				int pktTypeId = PktSubheader.getType(buf, bufOffset + headerSerializedLength);
				// Rejects types outside 0..7, types the factory cannot create, and types already
				// active. A type repeated within one serialized header therefore throws at its
				// second occurrence. This variant does not clear the mask, so the header must hold
				// no active subheaders before the call, e.g. after reset.
				PktSubheader subheader = getDeserializeSubheader(pktTypeId);
				
				// Deserialize
				int subheaderSerializedLength = subheader.getSerializedLength(buf, bufOffset + headerSerializedLength);
				subheader.putFrom(buf,bufOffset + headerSerializedLength,subheaderSerializedLength);
	
				// Bump serialize length
				headerSerializedLength += subheaderSerializedLength;
				
				// Activated after putFrom with reset false, so the deserialized content stays and
				// the count climbs back to its serialized value.
				activateSubheader(pktTypeId,false);
			}
			
			return headerSerializedLength;
		}
		finally {
			inDeserialize = false;
		}
	}

	/**
	 * Deserializes this packet header from a given buffer and optionally wraps that buffer. 
	 * Note that a wrap makes this header and any active subheaders that support wrapping refer into the 
	 * passed buffer avoid having to copy from the buffer into their own internal backing.
	 * 
	 * @param iobuf the buffer to deserialize from
	 * @param iobufOffset offsets within that buffer
	 * @param wrap if true, wrap
	 * 
	 * @return the number of bytes consumed from the buffer.
	 */
	public final int putFrom(IOBuffer iobuf, int iobufOffset, boolean wrap)
	{
		// Same initializeBuffer guard as in putFrom(ByteBuffer, int).
		inDeserialize = true;
		try {
			// Header
			ByteBuffer bytebuf = iobuf.getBufferUnsafe();
			// The ByteBuffer view lets the static ByteBuffer helpers read the version and
			// subheader types at iobufOffset.
			int headerStaticSerializedLength = getStaticSerializedLength(getVersion(bytebuf, iobufOffset));
			if (wrap) 
				this.buffer.wrapBackingBuffer(iobuf,iobufOffset,headerStaticSerializedLength);
			else
				this.buffer.putFrom(0,iobuf,iobufOffset,headerStaticSerializedLength);
			
			// Subheaders
			short numSubheaders = getNumSubheaders();
			// A wrapped buffer refers into iobuf, so zeroing the count would write into the
			// caller's bytes. When wrapping, the count is left as read and bits are set directly
			// below without touching it.
			if (!wrap) 
				setNumSubheaders((short) 0);
			
			// Reset active subheaders
			for (int i = 1;i < subheaders.length;i++) 
			{
				QuickBitVector.clear(activeSubheaders, i);
			}

			int headerSerializedLength = headerStaticSerializedLength;
			for(int i = 0; i < numSubheaders; i++) 
			{
				// Create subheader of given type
				int pktTypeId = PktSubheader.getType(bytebuf, iobufOffset + headerSerializedLength);
				PktSubheader subheader = getDeserializeSubheader(pktTypeId);
				
				// Deserialize
				int subheaderSerializedLength = subheader.getSerializedLength(bytebuf, iobufOffset + headerSerializedLength);
				subheader.putFrom(iobuf, iobufOffset + headerSerializedLength,subheaderSerializedLength,wrap);
	
				// Bump serialize length
				headerSerializedLength += subheaderSerializedLength;
				
				// Mark active
				if (wrap) {
					// Sets the bit only; activateSubheader would also bump the count byte, which
					// under wrapping lives in iobuf and already holds the serialized value.
					QuickBitVector.set(activeSubheaders, pktTypeId);
				}
				else {
					activateSubheader(pktTypeId, false);
				}
			}
			return headerSerializedLength;
		}
		finally {
			inDeserialize = false;
		}
	}
	
	public final int putFrom(IOBuffer iobuf, int iobufOffset) throws EPktDeserializeException {
		return putFrom(iobuf, iobufOffset, false);
	}

	public final int putFrom(long addr, int addrOffset) 
	{
		// Same initializeBuffer guard as in putFrom(ByteBuffer, int).
		inDeserialize = true;
		try {
			// Header
			int headerStaticSerializedLength = getStaticSerializedLength(getVersion(addr, addrOffset));
			this.buffer.putFromNative(0, addr, addrOffset, headerStaticSerializedLength);
			
			// Subheaders
			short numSubheaders = getNumSubheaders();
			// Zeroed for the same reason as in putFrom(ByteBuffer, int); the activations below
			// rebuild it.
			setNumSubheaders((short) 0);
			int headerSerializedLength = headerStaticSerializedLength;
			for(int i = 0; i < numSubheaders; i++) 
			{
				// Create subheader of given type
				int pktTypeId = PktSubheader.getType(addr, addrOffset + headerSerializedLength);
				PktSubheader subheader = getDeserializeSubheader(pktTypeId);
	
				// Deserialize
				int subheaderSerializedLength = subheader.getSerializedLength(addr, addrOffset + headerSerializedLength);
				subheader.putFrom(addr, addrOffset + headerSerializedLength,subheaderSerializedLength);
				
				// Bump serialize length
				headerSerializedLength += subheaderSerializedLength;
				
				// Mark active
				activateSubheader(pktTypeId, false);
			}
			return headerSerializedLength;
		}
		finally {
			inDeserialize = false;
		}
	}

	/**
	 * Clones the header from the source header specified.
	 *  
	 * @param src
	 * @return headerSerializedLength The length of the header.		
	 */
	public final int putFrom(PktHeader src) 
	{		
		// reset(false) below also clears the active mask, so every activateSubheader call in the
		// loop starts from inactive and adds one to the count.
		inDeserialize = true;
		try {
			// Header
			reset(false);
			
			// Only the static bytes are copied here; subheaders are copied object by object below,
			// not from src's buffer.
			int headerStaticSerializedLength = getStaticSerializedLength(src.getVersion());
			this.buffer.putFrom(0,src.buffer,0,headerStaticSerializedLength);
			int headerSerializedLength = headerStaticSerializedLength;
			
			// Subheaders
			setNumSubheaders((short) 0);
			short numSubheaders = src.getNumSubheaders();
			int numProcessed = 0;
			// Walks src's active slots in index order, which is also the order getTo writes them.
			for (int i = 0; (i < src.subheaders.length) && (numProcessed < numSubheaders); i++) 
			{
				PktSubheader subheader = src.getSubheader(i, false);
				if (subheader != null) 
				{
					// Each activation bumps this header's count once, so it ends equal to the
					// number of subheaders copied from src.
					int subheaderSerializedLength = activateSubheader(i,false).putFrom(subheader).getSerializedLength();
					headerSerializedLength += subheaderSerializedLength;
					numProcessed++;
				}
			}
			
			return headerSerializedLength;
		}
		finally {
			inDeserialize = false;
		}
	}

	/**
	 * Serialize the packet into the specified buffer at the specified buffer offset. 
	 * 
	 * <p>This will sync the packet (see notes on PktHeader.sync()) and will then send the bytes outwards
	 * by calling the getTo method. 
	 *
	 * @param buf The buffer.
	 * @param bufOffset The offset in the buffer.
	 * @param withMagic If true, write the magic number into the header when writing it out. 
	 * If false put zero in its place.
	 * 
	 * @return Number of bytes serialized.
	 */
	public final int serialize(ByteBuffer buf, int bufOffset, boolean withMagic) {
		// sync runs first so the length field and subheader bytes are current before copying.
		return syncf().getTo(buf,bufOffset,withMagic);
	}

	/**
	 * Serialize the packet into the specified buffer at the specified buffer offset. <p>This will sync the
	 * packet (see notes on PktHeader.sync()) and will then send the bytes outwards by calling the getTo method. 
	 * 
	 * Returns the number of bytes serialized.
	 * 
	 * @param buf
	 *            The buffer.
	 * @param bufOffset
	 *            The offset in the buffer.
	 * @return Number of bytes serialized.
	 */
	public final int serialize(ByteBuffer buf, int bufOffset) 
	{
		return serialize(buf,bufOffset,true);
	}

	/**
	 * Serialize the packet into the position of the specified buffer. 
	 * 
	 * <p>This will sync the packet (see notes on PktHeader.sync()) and will then send the bytes outwards
	 * by calling the getTo method. 
	 *
	 * @param buf The buffer.
	 * @param withMagic If true, write the magic number into the header when writing it out. 
	 * If false put zero in its place.
	 * 
	 * @return Number of bytes serialized.
	 */
	public final int serialize(ByteBuffer buf, boolean withMagic) {
		return serialize(buf,buf.position(),withMagic);
	}

	/**
	 * Serialize the packet into the position of the specified buffer. 
	 * 
	 * <p>This will sync the packet (see notes on PktHeader.sync()) and will then send the bytes 
	 * outwards by calling the getTo method.
	 * 
	 * @param buf
	 *            The buffer.
	 * 
	 * @return Number of bytes serialized.
	 */
	public final int serialize(ByteBuffer buf) 
	{
		return serialize(buf,true);
	}

	/**
	 * Serialize the packet into the specified array at the specified array offset. 
	 * 
	 * <p>This will sync the packet (see notes on
	 * PktHeader.sync()) and will then send the bytes outwards by calling the getTo method.
	 * 
	 * @param array The array.
	 * @param arrayOffset The offset in the array.
	 * @param withMagic If true, write the magic number into the header when writing it out. 
	 * If false put zero in its place.
	 * 
	 * @return Number of bytes serialized.
	 */
	public final int serialize(byte[] array, int arrayOffset, boolean withMagic) 
	{
		return syncf().getTo(array,arrayOffset,withMagic);
	}

	/**
	 * Serialize the packet into the specified byte array at the specified buffer offset. 
	 * 
	 * <p>This will sync the packet (see
	 * notes on PktHeader.sync()) and will then send the bytes outwards by calling the getTo method. Returns the
	 * number of bytes serialized.
	 * 
	 * @param array
	 *            The array.
	 * @param arrayOffset
	 *            The offset in the array.
	 * @return Number of bytes serialized.
	 */
	public final int serialize(byte[] array, int arrayOffset) 
	{
		return serialize(array,arrayOffset,true);
	}

	public final int serialize(IOBuffer iobuf, int iobufOffset, boolean withMagic) 
	{
		return syncf().getTo(iobuf,iobufOffset,withMagic);
	}
	
	public final int serialize(IOBuffer iobuf, int iobufOffset) {
		return serialize(iobuf, iobufOffset, true);
	}

	public final int serialize(IOElasticBuffer iobuf, int iobufOffset, boolean withMagic) 
	{
		return syncf().getTo(iobuf,iobufOffset,withMagic);
	}
	
	public final int serialize(IOElasticBuffer iobuf, int iobufOffset) {
		return serialize(iobuf, iobufOffset, true);
	}

	public final int serialize(long address, int addressOffset, boolean withMagic) 
	{
		return syncf().getTo(address,addressOffset,withMagic);
	}
	
	public final int serialize(long address, int addressOffset) {
		return serialize(address, addressOffset, true);
	}

	/**
	 * De-serialize the packet from the specified buffer at the specified buffer offset. This will call putFrom
	 * followed by desync(). Returns the number of bytes de-serialized.
	 * 
	 * @param buf
	 *            The buffer
	 * @param bufOffset
	 *            The offset in the buffer.
	 * @return Number of bytes de-serialized.
	 */
	public final int deserialize(ByteBuffer buf, int bufOffset) 
	{
		// desync runs even when putFrom throws.
		try {
			return putFrom(buf,bufOffset);
		}
		finally {
			desync();
		}
	}

	/**
	 * De-serialize the packet from the specified buffer at the specified buffer offset. Depending on the
	 * "wrap" argument the header either copies from or wraps the buffer; desync() is called afterwards.
	 * 
	 * @param iobuf
	 *            The buffer
	 * @param iobufOffset
	 *            The offset in the buffer.
	 * @param wrap
	 *            If true wrap otherwise, putFrom
	 * @return Number of bytes de-serialized.
	 */	
	public final int deserialize(IOBuffer iobuf, int iobufOffset, boolean wrap) {
		// desync runs even when putFrom throws, in both wrap and copy modes.
		try {
			return putFrom(iobuf,iobufOffset,wrap);
		}
		finally {
			desync();
		}
	}

	/**
	 * De-serialize the packet from the specified buffer at the specified buffer offset without wrapping.
	 * This will call putFrom followed by desync().
	 * 
	 * @param iobuf
	 *            The buffer
	 * @param iobufOffset
	 *            The offset in the buffer.
	 */
	public final void deserialize(IOBuffer iobuf, int iobufOffset) throws EPktDeserializeException 
	{
		deserialize(iobuf,iobufOffset,false);
	}

	/**
	 * De-serialize the packet from the specified address at the specified offset. This will call putFrom
	 * followed by desync(). Returns the number of bytes de-serialized.
	 * 
	 * @param addr
	 *            The address
	 * @param addrOffset
	 *            The offset from the address.
	 * @return Number of bytes de-serialized.
	 */
	public final int deserialize(long addr, int addrOffset) 
	{
		// desync runs even when putFrom throws.
		try {
			return putFrom(addr,addrOffset);
		}
		finally {
			desync();
		}
	}

	/**
	 * Dumps the serialized static header; the subheaders hold their bytes in their own buffers.
	 * 
	 * @param prefix A prefix to attach to the lines dumped.
	 * @return Dump
	 */
	public final String dump(String prefix) 
	{
		return buffer.dump(prefix,0, getStaticSerializedLength());
	}

	/**
	 * Initializes the underlying buffer.
	 */
	// for interface IOElasticBuffer.Initializer
	public final void initializeBuffer() 
	{
		// Skipped during deserialization so copied header fields are not replaced with defaults.
		if ( ! inDeserialize ) 
		{
			// Both MAGIC constants put the same four bytes in memory under their own byte order,
			// the last one zero. This int write therefore also zeroes byte 3, so the version must
			// be written after it.
			buffer.putInt(MAGIC_POS,MAGIC);
			buffer.put(VERSION_POS,VERSION);
			// HTL starts at its maximum, 255, stored as the byte 0xff.
			buffer.put(HTL_POS, (byte) MAX_HTL);
			// Body type 0 means the header has no body.
			buffer.putInt(BODY_TYPE_POS,(body != null ? body.getType() : 0));
		}
	}

	/**
	 * toString Method.
	 * @return String
	 */
	@Override
	public final String toString() 
	{
		String str = "";
		str += "[";
		str += getVersion();
		str += "," + getLength();
		str += "," + "<" + UtlFabricAddress.toString(getSrc()) + ":" + getSrcPort() + ">";
		str += "," + "<" + UtlFabricAddress.toString(getDest()) + ":" + getDestPort() + ">";
		str += "," + getFlow();
		str += "," + "<nb="+getNoBuffering() + " re=" + getReplyExpected() +  ">";
		str += "," + getHtl();
		str += "," + getClazz();
		str += "," + getNumSubheaders();
		str += "," + getBodyType();
		// Subheaders listed are the active ones, up to the count printed just before the body
		// type.
		int numSubheaders = getNumSubheaders();
		int numProcessed = 0;
		for(int i = 0; i < subheaders.length && numProcessed < numSubheaders; i++) 
		{
			PktSubheader subheader = getSubheader(i, false);
			if (subheader != null)
			{
				str += " " + subheader;
				numProcessed++;
			}
		}
		str += "]";
		return str;
	}
}
