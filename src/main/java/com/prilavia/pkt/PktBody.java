package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.util.UtlListElement;

import java.nio.ByteBuffer;

/**
 * PktBody implements packet body serialization semantics using an underlying
 * elastically resizeable buffer {@link IOElasticBuffer }. The packet body acts
 * as the sizer and initializer of its backing buffer.
 * 
 * <a name="body-requirements"><h2>Requirements for Packet Bodies</h2></a>
 * 
 * <ol>
 * <li>A packet body should persist its state within the underlying
 * <code>buffer</code> ({@link IOElasticBuffer}) since state is written to and
 * read from packet bodies through the serialization API or using
 * {@link IOElasticBuffer} APIs invoked via the exposed
 * {@linkplain #buffer} reference.</li>
 * </ol>
 * 
 */
public abstract class PktBody extends UtlListElement implements IOElasticBuffer.Sizer, IOElasticBuffer.Initializer {
    /**
     * inDeserialize is true only while doDesync runs; partialDeserialize is true from any putFrom
     * until the next desync or reset.
     */
    protected final int type;
    protected final IOElasticBuffer buffer;
    protected boolean inDeserialize;
    protected boolean partialDeserialize;

    /**
     * Order matters: type is cached before the buffer exists, and the buffer gets this body as
     * both sizer and initializer before initialize() runs.
     */
    protected PktBody(final int type) {
        //Cache the packet type
        this.type = type;

        // Look up the packet type in the factory
        PktFactory.getInstance().getPacketType(type);

        // Create the backing elastic buffer, sized by this packet body
        this.buffer = IOElasticBuffer.create(this);

        // Set initializer for the backing buffer
        this.buffer.setInitializer(this);
        // Called from the superclass constructor, so subclass field initializers have not yet run
        // when an override executes and its fields still hold default values.
        this.initialize();
    }

    /**
     * Received bytes are authoritative until desync: read-only makes sync skip doSync and keeps
     * getSerializedLength at the received length. A wrapped buffer's read-only state is left
     * untouched.
     */
    private final void setPartialDeserialize() {
        partialDeserialize = true;
        if (!buffer.isWrapped()) buffer.setReadOnly();
    }

    /**
     * Makes an owned buffer writable again so the next sync re-serializes from the fields.
     */
    private final void clearPartialDeserialize() {
        partialDeserialize = false;
        if (!buffer.isWrapped()) buffer.clearReadOnly();
    }

    /**
     * Returns the initial length of the backing buffer; defaults to the
     * serialized length.
     */
    protected int doGetInitialBufferLength() {
        return doGetSerializedLength();
    }

    /**
     * Derived classes must calculate the serialization length of their packet
     * body
     * 
     * @return the length in bytes of the serialized packet
     */
    protected abstract int doGetSerializedLength();

    /**
     * A pool of packet can make the provided packet bodies resettable to avoid
     * buffer reallocation.
     * 
     * @return whether this packet body is resettable; false by default
     */
    protected boolean isResettable() {
        return false;
    }

    /**
     * A pool of resettable packet would call this method to restart creating a
     * new message from this pool.
     */
    protected void doReset() {
    }

    /**
     * This method is called by constructor of the packet body. Derived classes
     * that want to set some objects before buffer is initialized should provide
     * implementation for this method instead of constructor.
     */
    protected void initialize() {
    }

    /**
     * Derived classes implement this method to insure that member fields are
     * consistent with respect to the underlying buffer content. This enables
     * PktBody to lazily serialize the body fields on {@linkplain #sync()}
     */
    protected void doSync() {
    }

    /**
     * Derived classes implement this method to lazily deserialize fields from
     * the underlying buffer. This enables PktBody to lazily deserialize body
     * fields on {@linkplain #desync()}
     * 
     * @param length
     *            the number of bytes in the underlying buffer
     */
    protected void doDesync(int length) {
    }

    //
    //
    // PktBody serialization API
    //
    //

    /**
     * Gets the numeric packet type code for this packet body
     */
    public final int getType() {
        return type;
    }

    /**
     * Get the {@link IOElasticBuffer} instance backing the packet body
     */
    public final IOElasticBuffer getBuffer() {
        return buffer;
    }

    /**
     * Reset this message, optionally reinitializing the backing buffer or
     * reusing it with a zero length.
     * 
     * @param initBackingBuffer
     *            true to reset the backing buffer, false to only set its length
     *            to zero
     * @throws UnsupportedOperationException
     *             if not a resettable type of message
     */
    public final void reset(boolean initBackingBuffer) {
        // doReset runs before the partial flag is cleared and the buffer is reset, so
        // partialDeserialize no longer makes getInitialBufferLength report the old received
        // length.
        if (this.isResettable()) {
            this.doReset();
            this.clearPartialDeserialize();
            if (initBackingBuffer) {
                buffer.reset();
            } else {
                // Keeps the existing backing allocation and only empties its content.
                buffer.setLength(0);
            }
            inDeserialize = false;
        } else {
            // Bodies that do not override isResettable always end up here.
            throw new UnsupportedOperationException("not a resettable packet type");
        }
    }

    /**
     * Reset this resettable message, reinitializing the backing buffer
     */
    public final void reset() {
        reset(true);
    }

    /**
     * Returns the serialized length of this packet body.
     */
    public final int getSerializedLength() {
        // While read-only this is the received byte count; otherwise it is computed from the
        // fields and may differ from the buffer length until sync runs.
        return buffer.isReadOnly() ? buffer.getLength() : doGetSerializedLength();
    }

    /**
     * Synchronize local transient fields of the packet body with its readable
     * state.
     * 
     * @return the length of the synchronized packet body
     */
    public final int sync() {
        // Skipped after a putFrom with no desync, so received bytes are never overwritten by stale
        // field values; the stored length is returned unchanged.
        if (!buffer.isReadOnly()) {
            doSync();
            buffer.ensureBackingBufferExists();
            // Length is set after doSync so it reflects the fields just written.
            buffer.setLength(doGetSerializedLength());
        }

        return buffer.getLength();
    }

    /**
     * Synchronize local transient fields of the packet body with its readable
     * state and return a fluent reference.
     */
    public final PktBody syncf() {
        sync();
        return this;
    }

    /**
     * Desynchronize this packet body by performing a lazy field deserialization.
     */
    public final void desync() {
        // Read-only is cleared before doDesync so the body becomes writable for field changes and
        // later syncs. inDeserialize is reset in finally even if doDesync throws.
        inDeserialize = true;
        try {
            clearPartialDeserialize();
            doDesync(this.buffer.getLength());
        } finally {
            inDeserialize = false;
        }
    }

    /**
     * Copies buffer.getLength bytes from offset 0 as they stand, without syncing; call sync first
     * or use serialize.
     */
    public final int getTo(ByteBuffer buf, int bufOffset) {
        int bodySerializedLength = buffer.getLength();
        buffer.getTo(0, buf, bufOffset, bodySerializedLength);
        return bodySerializedLength;
    }

    public final int getTo(ByteBuffer buf) {
        return getTo(buf, buf.position());
    }

    public final int getTo(byte[] array, int arrayOffset) {
        int bodySerializedLength = buffer.getLength();
        buffer.getTo(0, array, arrayOffset, bodySerializedLength);
        return bodySerializedLength;
    }

    public final int getTo(byte[] array) {
        return getTo(array, 0);
    }

    public final int getTo(final IOBuffer iobuf, final int iobufOffset) {
        int bodySerializedLength = buffer.getLength();
        buffer.getTo(0, iobuf.getBufferUnsafe(), iobufOffset, bodySerializedLength);
        return bodySerializedLength;
    }

    /**
     * The destination elastic buffer does the copy, writing at iobufOffset.
     */
    public final int getTo(final IOElasticBuffer iobuf, final int iobufOffset) {
        int bodySerializedLength = buffer.getLength();
        iobuf.putFrom(iobufOffset, buffer, 0, bodySerializedLength);
        return bodySerializedLength;
    }

    public final int getTo(final long addr, final int addrOffset) {
        int bodySerializedLength = buffer.getLength();
        buffer.getToNative(0, addr, addrOffset, bodySerializedLength);
        return bodySerializedLength;
    }

    /**
     * Every putFrom writes from offset 0 and sets the length to exactly length, so earlier content
     * beyond it no longer counts. A zero length leaves an empty, read-only body.
     */
    public final PktBody putFrom(ByteBuffer buf, int bufOffset, int length) {
        buffer.putFrom(0, buf, bufOffset, length);
        buffer.setLength(length);
        setPartialDeserialize();
        return this;
    }

    public final PktBody putFrom(ByteBuffer buf, int length) {
        return putFrom(buf, buf.position(), length);
    }

    public final PktBody putFrom(byte[] array, int arrayOffset, int length) {
        buffer.putFrom(0, array, arrayOffset, length);
        buffer.setLength(length);
        setPartialDeserialize();
        return this;
    }

    /**
     * Reads length number of bytes from the external buffer to the packet body's internal
     * {@link IOElasticBuffer buffer}.
     * 
     * @param iobuf
     *            the {@link IOBuffer} containing bytes to be deserialized
     * @param iobufOffset
     *            the position in iobuf to read bytes into the internal buffer
     * @param length
     *            the number of bytes to read from external buffer
     * @param wrap
     *            true to wrap the external buffer instead of copying its contents
     */
    public final PktBody putFrom(final IOBuffer iobuf, final int iobufOffset, final int length, boolean wrap) {
        // A wrapped buffer is not marked read-only by setPartialDeserialize, unlike a copied one.
        if (wrap) {
            buffer.wrapBackingBuffer(iobuf, iobufOffset, length);
        } else {
            buffer.putFrom(0, iobuf.getBufferUnsafe(), iobufOffset, length);
        }
        buffer.setLength(length);
        setPartialDeserialize();
        return this;
    }

    public final PktBody putFrom(final IOBuffer iobuf, final int iobufOffset, final int length) {
        return putFrom(iobuf, iobufOffset, length, false);
    }

    public final PktBody putFrom(final IOElasticBuffer iobuf, final int iobufOffset, final int length) {
        this.buffer.putFrom(0, iobuf, iobufOffset, length);
        this.buffer.setLength(length);
        setPartialDeserialize();
        return this;
    }

    public final PktBody putFrom(final long addr, final int addrOffset, final int length) {
        this.buffer.putFromNative(0, addr, addrOffset, length);
        this.buffer.setLength(length);
        setPartialDeserialize();
        return this;
    }

    /**
     * Copies only src's current buffer length; field changes on src since its last sync are not
     * included.
     */
    public final PktBody putFrom(final PktBody src) {
        putFrom(src.getBuffer(), 0, src.getBuffer().getLength());
        return this;
    }

    //
    //
    // Serialization/Deserialization API
    //
    //

    /**
     * Serializes this packet body into the given byte buffer at its current
     * position
     * 
     * @param buf
     *            the byte buffer to serialize data into.
     * @return The number of bytes written, possibly zero.
     */
    public final int serialize(final ByteBuffer buf) {
        return serialize(buf, buf.position());
    }

    /**
     * Serializes the bytes from the current buffer into the given byte buffer
     * starting at offset provided.
     * 
     * @param buf
     *            the byte buffer to serialize data into.
     * @param offset
     *            the absolute buf index describing where to serialize data.
     * 
     * @return The number of bytes written, possibly zero.
     */
    public final int serialize(final ByteBuffer buf, final int offset) {
        // Sync first so the copied bytes and returned count match the current fields, or the
        // received bytes for a body not yet desynced.
        return syncf().getTo(buf, offset);
    }

    /**
     * Serializes the bytes from the current buffer into the byte array starting
     * at offset provided.
     * 
     * @param b
     *            the byte[] to serialize data into.
     * @param offset
     *            the absolute array index describing where to serialize data.
     * 
     * @return The number of bytes written, possibly zero.
     */
    public final int serialize(final byte[] b, final int offset) {
        return syncf().getTo(b, offset);
    }

    /**
     * Serializes the bytes from the current buffer into the given IOBuffer
     * starting at offset provided.
     * 
     * @param iobuf
     *            the IOBuffer to serialize data into.
     * @param offset
     *            the absolute buf index describing where to serialize data.
     * 
     * @return The number of bytes written, possibly zero.
     */
    public final int serialize(final IOBuffer iobuf, final int offset) {
        return syncf().getTo(iobuf, offset);
    }

    /**
     * Serializes the bytes from the current buffer into the given IOElasticBuffer
     * starting at the specified offset.
     * 
     * @param iobuf
     *            the IOElasticBuffer to serialize data into.
     * @param offset
     *            the position of the iobuf to write data
     * @return the number of bytes written
     */
    public final int serialize(final IOElasticBuffer iobuf, final int offset) {
        return syncf().getTo(iobuf, offset);
    }

    /**
     * Serializes the bytes from the current buffer into the given native address
     * starting at offset provided.
     * 
     * @param addr
     *            the native address to serialize data into.
     * @param addrOffset
     *            the offset from addr to write data
     * @return the number of bytes written
     */
    public final int serialize(final long addr, final int addrOffset) {
        return syncf().getTo(addr, addrOffset);
    }

    /**
     * Deserializes bytes from a given ByteBuffer starting at its current
     * position.
     * 
     * @param buf
     *            the byte buffer describing the bytes to be deserialized.
     * @param length
     *            the number of bytes in buf to be read for deserialization.
     */
    public final void deserialize(final ByteBuffer buf, final int length) {
        deserialize(buf, buf.position(), length);
    }

    /**
     * Deserializes bytes from a given ByteBuffer with specified start position and
     * length of bytes to read.
     * 
     * @param buf
     *            the byte buffer describing the bytes to be deserialized.
     * @param offset
     *            the position of buf to start reading bytes for deserialization
     * @param length
     *            the number of bytes in buf to be read for deserialization
     */
    public final void deserialize(final ByteBuffer buf, final int offset, final int length) {
        // putFrom then desync: after this the body is writable again and its fields reflect the
        // received bytes.
        putFrom(buf, offset, length).desync();
    }

    /**
     * Deserializes bytes from a given byte[] with specified start position and
     * length of bytes to read.
     * 
     * @param b
     *            the byte[] describing the bytes to be deserialized.
     * @param offset
     *            the position of b to start reading bytes for deserialization
     * @param length
     *            the number of bytes in b to be read for deserialization
     */
    public final void deserialize(final byte[] b, final int offset, final int length) {
        putFrom(b, offset, length).desync();
    }

    /**
     * Deserializes bytes from a given IOBuffer with specified start position and
     * length of bytes to read.
     * 
     * @param iobuf
     *            the IOBuffer containing byte contents to be deserialized
     * @param iobufOffset
     *            the position of iobuf to start reading bytes for deserialization
     * @param length
     *            the number of bytes in iobuf to be read for deserialization
     * @param wrap
     *            true to wrap iobuf instead of copying its contents
     */
    public final void deserialize(final IOBuffer iobuf, final int iobufOffset, final int length, final boolean wrap) {
        putFrom(iobuf, iobufOffset, length, wrap).desync();
    }

    /**
     * Deserializes bytes from a given IOBuffer with specified start position and
     * length of bytes to read, copying its contents.
     * 
     * @param iobuf
     *            the IOBuffer containing byte contents to be deserialized
     * @param iobufOffset
     *            the position of iobuf to start reading bytes for deserialization
     * @param length
     *            the number of bytes in iobuf to be read for deserialization
     */
    public final void deserialize(final IOBuffer iobuf, final int iobufOffset, final int length) {
        deserialize(iobuf, iobufOffset, length, false);
    }

    /**
     * Deserializes bytes from a given IOElasticBuffer with specified start position
     * and length of bytes to read.
     * 
     * @param iobuf
     *            the IOElasticBuffer containing byte contents to be deserialized
     * @param iobufOffset
     *            the position of elastic buffer to start reading bytes for
     *            deserialization
     * @param length
     *            the number of bytes in iobuf to be read for deserialization
     */
    public final void deserialize(final IOElasticBuffer iobuf, final int iobufOffset, final int length) {
        putFrom(iobuf, iobufOffset, length).desync();
    }

    /**
     * Deserializes bytes from a given native buffer (provided by the address) with
     * specified start position and length of bytes to read.
     * 
     * @param addr
     *            the base address of the native buffer
     * @param addrOffset
     *            the start position of the native buffer to read bytes for
     *            deserialization
     * @param length
     *            the number of bytes at addr to be read for deserialization
     */
    public final void deserialize(final long addr, final int addrOffset, final int length) {
        putFrom(addr, addrOffset, length).desync();
    }

    /**
     * Returns the string representation of the packet body. The caller can specify
     * a prefix string to prepend to each line of dump.
     * 
     * @param prefix
     *            is prepended to each line of dump
     * 
     * @return the multi-line string representation of the packet body
     * 
     * @see IOElasticBuffer#dump
     */
    public final String dump(String prefix) {
        // Uses getSerializedLength, not the buffer length, so a writable body that has not synced
        // may dump a range that differs from the stored content.
        return buffer.dump(prefix, 0, getSerializedLength());
    }

    /**
     * Returns the initial length of the backing buffer: the current length after
     * a partial deserialization, otherwise {@link #doGetInitialBufferLength()}.
     * 
     * @throws IllegalStateException
     *             if the backing buffer is wrapped
     */
    public final int getInitialBufferLength() {
        // A wrapped buffer is sized by the wrapped range, so asking for an initial length is
        // rejected.
        if (buffer.isWrapped()) throw new IllegalStateException("getInitialBufferLength() invoked for a wrapped buffer");
        // After a putFrom the received length is used, so any resize keeps room for the received
        // bytes instead of the field-based default.
        return partialDeserialize ? buffer.getLength() : doGetInitialBufferLength();
    }

    /**
     * Initializer callback of the backing buffer. Derived classes may override
     * this method to write initial content into the underlying buffer.
     */
    public void initializeBuffer() {
    }
}
