/*
 * Wraps a header and its matching body as one packet that can be written to and read from a
 * ByteBuffer, byte array, IOBuffer, IOElasticBuffer or native address, and recycled through a
 * UtlPool. Writing puts the header first and the body right after the header's bytes; serialize
 * runs sync on both parts first, and deserialize reads both parts and then runs desync. acquire
 * and dispose move an atomic owner count, dispose hands the packet back to its pool when the count
 * reaches zero, and undispose sets it back to one. Five caller tags and in/out timestamps travel
 * with the packet.
 */
package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlReferenceTracker;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class PktPacket extends UtlListElement
		implements
			UtlPool.Item<PktPacket>,
			UtlReferenceTracker.HasReferenceTracker {
	/**
	 * Five caller-owned slots addressed by ids 0 to 4; reset does not clear them.
	 */
	private Object[] tags;
	private PktHeader header;

	private PktBody body;
	private UtlPool<PktPacket> pool;
	/**
	 * Number of current owners, starting at 0; once the packet has a pool, reaching 0 through
	 * dispose returns it to that pool.
	 */
	private AtomicInteger ownershipCount;
	private UtlReferenceTracker refTracker;

	/**
	 * Zero means not set, and getOutTs relies on that to fall back to the header's stored value.
	 */
	private long inTs;
	private long outTs;

	/**
	 * Carries no fields here; a null argument to the constructor is replaced by a fresh instance.
	 */
	static final class Parameters implements Cloneable {
		private Parameters() {
		}

		static final Parameters create() {
			return new Parameters();
		}

		@Override
		public final Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				// The catch cannot be reached while the class implements Cloneable, so reaching it
				// is reported as an InternalError.
				throw new InternalError(
						"Received CloneNotSupportedException even when Cloneable is implemented!");
			}
		}
	}

	/**
	 * The body must be the very instance the header already refers to, checked by identity rather
	 * than by equals.
	 */
	private PktPacket(PktHeader header, PktBody body, Parameters parameters,
			int flags) {
		if (header == null) {
			throw new IllegalArgumentException("header cannot be null");
		}
		if (body == null) {
			throw new IllegalArgumentException("body cannot be null");
		}
		if (header.getBody() != body) {
			throw new IllegalStateException(
					"supplied body does not match with body associated with supplied header");
		}
		// A fresh five-slot tag array is made for each packet, so tag slots are not shared between
		// packets.
		init(header, body, parameters != null ? parameters : new Parameters(),
				new Object[5]);
	}

	static final PktPacket create(PktHeader header, PktBody body,
			Parameters parameters, int flags) {
		return new PktPacket(header, body, parameters, flags);
	}

	private final void init(PktHeader header, PktBody body,
			Parameters parameters, Object[] tags) {
		this.ownershipCount = new AtomicInteger(0);
		this.header = header;
		this.body = body;
		this.tags = tags;
		// Whether a tracker exists depends on tracking being on for this class; setPool may create
		// one later based on the pool's type.
		this.refTracker = UtlReferenceTracker.enabled(this.getClass())
				? new UtlReferenceTracker(this)
				: null;
	}

	public final PktHeader getHeader() {
		return header;
	}

	public final PktBody getBody() {
		return body;
	}

	/**
	 * Ids outside 0 to 4 throw; a non-null slot-3 tag that lacks a reference tracker leaves the
	 * earlier association in place.
	 */
	public final void setTag(int id, Object tag) {
		if (id < 0 || id >= 5) {
			throw new IllegalArgumentException("invalid tag id=" + id);
		}
		tags[id] = tag;
		// the object in tag slot 3 links its own reference tracker to this packet's
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null
				&& id == 3) {
			if (tag == null) {
				refTracker.setAssociatedTracker(null);
			} else if (tag instanceof UtlReferenceTracker.HasReferenceTracker) {
				refTracker
						.setAssociatedTracker(((UtlReferenceTracker.HasReferenceTracker) tag)
								.referenceTracker());
			}
		}
	}

	public final Object getTag(int id) {
		if (id < 0 || id >= 5) {
			throw new IllegalArgumentException("invalid tag id=" + id);
		}
		return tags[id];
	}

	public final void setInTs(long ts) {
		this.inTs = ts;
	}

	public final long getInTs() {
		return inTs;
	}

	/**
	 * Keeps the timestamp locally and also writes it into the given buffer at pos through the
	 * header.
	 */
	public final void setOutTs(ByteBuffer buffer, int pos, long ts) {
		this.outTs = ts;
		header.setOutTs(buffer, pos, ts);
	}

	public final long getOutTs() {
		// A zero local value triggers a read from the header, so a packet whose stored time really
		// is zero reads the header on every call.
		if (outTs == 0) {
			outTs = header.getOutTs();
		}
		return outTs;
	}

	/**
	 * Increments first and then checks: for a pooled packet, going from 0 to 1 throws because 0
	 * means it was already handed back, while 1 becoming 2 succeeds; packets without a pool skip
	 * the check.
	 */
	public final PktPacket acquire() {
		int val = ownershipCount.incrementAndGet();
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onAcquire(val);
		}

		if (val <= 1 && pool != null) {
			throw new IllegalStateException(
					"attempt to acquire an already disposed packet (packet='"
							+ this.body.getClass().getName() + "')");
		}

		return this;
	}

	public final int getOwnerCount() {
		return ownershipCount.get();
	}

	/**
	 * The count is decremented before the checks, so it keeps the new value even when the
	 * exception is thrown; 1 becoming 0 puts the packet back into its pool, while 0 becoming -1
	 * throws.
	 */
	public final void dispose() {
		int val = ownershipCount.decrementAndGet();
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onDispose(val);
		}

		if (val < 0 && pool != null) {
			throw new IllegalStateException(
					"attempt to dispose an already disposed packet (packet='"
							+ this.body.getClass().getName() + "')");
		}
		if (val == 0 && pool != null) {
			this.pool.put(this);
		}
	}

	/**
	 * Sets the count straight to 1 and, for a pooled packet, requires the previous value to have
	 * been 0.
	 */
	final PktPacket undispose() {
		int val = ownershipCount.getAndSet(1);
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onInit(1);
		}

		if (val != 0 && pool != null) {
			throw new IllegalStateException(
					"attempt to undispose a packet that's not disposed (packet='"
							+ this.body.getClass().getName() + "')");
		}

		return this;
	}

	@Override
	public final UtlReferenceTracker referenceTracker() {
		return refTracker;
	}

	public final int getSerializedLength() {
		return header.getSerializedLength() + body.getSerializedLength();
	}

	/**
	 * Syncs the body before the header and returns the sum of the lengths the two report.
	 */
	public final int sync() {
		int serializedLength = body.sync();
		serializedLength += header.sync();
		return serializedLength;
	}

	public final void desync() {
		body.desync();
		header.desync();
	}

	public final PktPacket syncf() {
		sync();
		return this;
	}

	/**
	 * Header bytes, with or without the magic as asked, go at bufOffset and the body follows
	 * directly after them; the result is the total number of bytes written.
	 */
	public final int getTo(ByteBuffer buf, int bufOffset, boolean withMagic) {
		int serializedLength = header.getTo(buf, bufOffset, withMagic);
		serializedLength += body.getTo(buf, bufOffset + serializedLength);
		return serializedLength;
	}

	public final int getTo(ByteBuffer buf, int bufOffset) {
		return getTo(buf, bufOffset, true);
	}

	public final int getTo(ByteBuffer buf, boolean withMagic) {
		// Starts at the buffer's current position; each overload that omits withMagic passes true.
		return getTo(buf, buf.position(), withMagic);
	}

	public final int getTo(ByteBuffer buf) {
		return getTo(buf, true);
	}

	public final int getTo(byte[] array, int arrayOffset, boolean withMagic) {
		int serializedLength = header.getTo(array, arrayOffset, withMagic);
		serializedLength += body.getTo(array, arrayOffset + serializedLength);
		return serializedLength;
	}

	public final int getTo(byte[] array, int arrayOffset) {
		return getTo(array, arrayOffset, true);
	}

	public final int getTo(IOBuffer iobuf, int iobufOffset, boolean withMagic) {
		int serializedLength = header.getTo(iobuf, iobufOffset, withMagic);
		serializedLength += body.getTo(iobuf, iobufOffset + serializedLength);
		return serializedLength;
	}

	public final int getTo(IOBuffer iobuf, int iobufOffset) {
		return getTo(iobuf, iobufOffset, true);
	}

	public final int getTo(IOElasticBuffer iobuf, int iobufOffset,
			boolean withMagic) {
		int serializedLength = header.getTo(iobuf, iobufOffset, withMagic);
		serializedLength += body.getTo(iobuf, iobufOffset + serializedLength);
		return serializedLength;
	}

	public final int getTo(IOElasticBuffer iobuf, int iobufOffset) {
		return getTo(iobuf, iobufOffset, true);
	}

	public final int getTo(long addr, int addrOffset, boolean withMagic) {
		int serializedLength = header.getTo(addr, addrOffset, withMagic);
		serializedLength += body.getTo(addr, addrOffset + serializedLength);
		return serializedLength;
	}

	public final int getTo(long addr, int addrOffset) {
		return getTo(addr, addrOffset, true);
	}

	/**
	 * The header reads itself and reports its own length, and the body gets the rest of the total
	 * length stored in the header; a total of 40 with a 16-byte header leaves 24 body bytes, and
	 * 40 is returned.
	 */
	public final int putFrom(ByteBuffer buf, int bufOffset) {
		int headerSerializedLength = header.putFrom(buf, bufOffset);
		int bodySerializedLength = header.getLength() - headerSerializedLength;
		body.putFrom(buf, bufOffset + headerSerializedLength, bodySerializedLength);
		return headerSerializedLength + bodySerializedLength;
	}

	/**
	 * wrapHeader and wrapBody go to the header and body separately; the shorter overloads use one
	 * flag for both, or false for both.
	 */
	public final int putFrom(IOBuffer iobuf, int iobufOffset,
			boolean wrapHeader, boolean wrapBody) {
		int headerSerializedLength = header.putFrom(iobuf, iobufOffset, wrapHeader);
		int bodySerializedLength = header.getLength() - headerSerializedLength;
		body.putFrom(iobuf, iobufOffset + headerSerializedLength, bodySerializedLength, wrapBody);
		return headerSerializedLength + bodySerializedLength;
	}

	public final int putFrom(IOBuffer iobuf, int iobufOffset, boolean wrap) {
		return putFrom(iobuf, iobufOffset, wrap, wrap);
	}

	public final int putFrom(IOBuffer iobuf, int iobufOffset) {
		return putFrom(iobuf, iobufOffset, false, false);
	}

	public final int putFrom(long addr, int addrOffset) {
		int headerSerializedLength = header.putFrom(addr, addrOffset);
		int bodySerializedLength = header.getLength() - headerSerializedLength;
		body.putFrom(addr, addrOffset + headerSerializedLength, bodySerializedLength);
		return headerSerializedLength + bodySerializedLength;
	}

	/**
	 * Copies the other packet's body first, then its header, and returns the header's reported
	 * length plus this body's serialized length after the copy.
	 */
	public final int putFrom(PktPacket packet) {
		getBody().putFrom(packet.getBody());
		return getHeader().putFrom(packet.getHeader())
				+ (getBody().getSerializedLength());
	}

	/**
	 * Each serialize overload runs sync before getTo and returns getTo's byte count.
	 */
	public final int serialize(ByteBuffer buf, int bufOffset, boolean withMagic) {
		return syncf().getTo(buf, bufOffset, withMagic);
	}

	public final int serialize(ByteBuffer buf, int bufOffset) {
		return serialize(buf, bufOffset, true);
	}

	public final int serialize(ByteBuffer buf, boolean withMagic) {
		return serialize(buf, buf.position(), withMagic);
	}

	public final int serialize(ByteBuffer buf) {
		return serialize(buf, true);
	}

	public final int serialize(byte[] array, int arrayOffset, boolean withMagic) {
		return syncf().getTo(array, arrayOffset, withMagic);
	}

	public final int serialize(byte[] array, int arrayOffset) {
		return serialize(array, arrayOffset, true);
	}

	public final int serialize(IOBuffer iobuf, int iobufOffset,
			boolean withMagic) {
		return syncf().getTo(iobuf, iobufOffset, withMagic);
	}

	public final int serialize(IOBuffer iobuf, int iobufOffset) {
		return serialize(iobuf, iobufOffset, true);
	}

	public final int serialize(IOElasticBuffer iobuf, int iobufOffset,
			boolean withMagic) {
		return syncf().getTo(iobuf, iobufOffset, withMagic);
	}

	public final int serialize(IOElasticBuffer iobuf, int iobufOffset) {
		return serialize(iobuf, iobufOffset, true);
	}

	public final int serialize(long addr, int addrOffset, boolean withMagic) {
		return syncf().getTo(addr, addrOffset, withMagic);
	}

	public final int serialize(long addr, int addrOffset) {
		return serialize(addr, addrOffset, true);
	}

	/**
	 * desync sits in the finally block, so both parts are desynced even when reading throws, and
	 * the exception still propagates.
	 */
	public final int deserialize(ByteBuffer buf, int bufOffset) {
		try {
			return putFrom(buf, bufOffset);
		} finally {
			desync();
		}
	}

	public final int deserialize(IOBuffer iobuf, int iobufOffset,
			boolean wrapHeader, boolean wrapBody) {
		try {
			return putFrom(iobuf, iobufOffset, wrapHeader, wrapBody);
		} finally {
			desync();
		}
	}

	public final int deserialize(PktPacket packet) {
		try {
			return putFrom(packet);
		} finally {
			desync();
		}
	}

	public final int deserialize(IOBuffer iobuf, int iobufOffset, boolean wrap) {
		return deserialize(iobuf, iobufOffset, wrap, wrap);
	}

	public final int deserialize(IOBuffer iobuf, int iobufOffset) {
		return deserialize(iobuf, iobufOffset, false, false);
	}

	public final int deserialize(long addr, int addrOffset) {
		try {
			return putFrom(addr, addrOffset);
		} finally {
			desync();
		}
	}

	/**
	 * The header is reset before the body is checked, so for a body type that is not resettable
	 * the header is already reset when the exception is thrown; tags, pool and owner count are
	 * left unchanged.
	 */
	public final PktPacket reset(boolean initBackingBuffers) {
		header.reset(initBackingBuffers);
		if (body.isResettable()) {
			body.reset(initBackingBuffers);
		} else {
			throw new IllegalStateException("packet type '"
					+ PktFactory.getInstance()
							.getPacketTypeNameFromId(body.getType())
					+ "' is not a poolable packet type");
		}
		this.outTs = 0;
		this.inTs = 0;
		return this;
	}

	/**
	 * Pool initialization resets with backing buffers reinitialized.
	 */
	@Override
	public final PktPacket init() {
		return reset(true);
	}

	@Override
	public final PktPacket setPool(UtlPool<PktPacket> pool) {
		// A tracker is created only the first time a different non-null pool is set on a packet
		// that has none yet, decided by the pool's type, and it starts from the current owner
		// count; setting null clears the pool but keeps any tracker.
		if (pool != null && this.pool != pool && refTracker == null) {
			this.refTracker = UtlReferenceTracker.enabled(pool.type())
					? new UtlReferenceTracker(this)
					: null;
			if (refTracker != null) {
				this.refTracker.onInit(this.ownershipCount.get());
			}
		}
		this.pool = pool;
		return this;
	}

	public final UtlPool<PktPacket> getPool() {
		return pool;
	}

	@Override
	public final String toString() {
		return "pkt<hdr=" + header + " body=" + body + ">";
	}
}
