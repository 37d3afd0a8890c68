/*
 * Subheader whose bytes hold a one-byte version at offset 1, a signed 16-bit topic length at
 * offset 2 and the topic's UTF-8 bytes from offset 4. setTopic encodes the topic and writes both
 * length and bytes into the backing buffer, while getTopic decodes lazily from the buffer and
 * caches the byte array until doReset clears it. The static calcSerializedLength methods compute
 * the size straight from raw data without an instance, and equals and hashCode both go by the
 * decoded topic string.
 */
package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;
import java.util.Properties;

public final class PktSubheaderFMC extends PktSubheaderVariable {
	private final static byte V1 = 1;

	private final static byte VERSION = V1;

	/**
	 * Topic bytes start at 4, after the version byte at 1 and the two-byte length at 2 and 3.
	 */
	private static int VERSION_POS = 0x1;
	private static int TOPICLEN_POS = VERSION_POS + 1;
	private static int TOPIC_POS = TOPICLEN_POS + 2;

	private short topicLen;
	private byte[] topic;

	private PktSubheaderFMC(Properties props) {
		super(0x2);
	}

	public final static PktBody create(Properties props) {
		return new PktSubheaderFMC(props);
	}

	public final static PktBody create() {
		return create(null);
	}

	@Override
	public final void initialize() {
		updateFieldOffsets();
	}

	@Override
	public final int doGetSerializedLength() {
		// For example, a 3-byte topic gives 4 + 3 = 7.
		return TOPIC_POS + topicLen;
	}

	@Override
	public final int getSerializedLength(ByteBuffer buffer, int offset) {
		return calcSerializedLength(buffer, offset);
	}

	@Override
	public final int getSerializedLength(IOBuffer buffer, int offset) {
		return calcSerializedLength(buffer, offset);
	}

	@Override
	public final int getSerializedLength(long addr, int offset) {
		return calcSerializedLength(addr, offset);
	}

	@Override
	public final void doDesync(int len) {
		// Only the length is read here, leaving topic null so the first getTopic copies the bytes
		// out of the buffer.
		initTopicFromBuffer(true);
	}

	@Override
	protected final boolean isResettable() {
		return true;
	}

	@Override
	protected final void doReset() {
		// Clearing the cache makes the next getTopic read from the buffer again.
		this.topicLen = 0;
		this.topic = null;
	}

	private final void updateFieldOffsets() {
	}

	/**
	 * Rejects negative lengths read from data; zero is allowed.
	 */
	private final static short checkTopicLen(short len) {
		if (len < 0) {
			throw new IllegalStateException("invalid topic length=" + len);
		}
		return len;
	}

	/**
	 * Does nothing once a topic is cached; with onlyOffset set, only topicLen is refreshed.
	 */
	private final void initTopicFromBuffer(boolean onlyOffset) {
		if (topic == null) {
			topicLen = checkTopicLen(buffer.getShort(TOPICLEN_POS));
			if (!onlyOffset) {
				if (topicLen == 0) {
					this.topic = null;
				}
				this.topic = new byte[topicLen];
				this.buffer.getTo(TOPIC_POS, topic, 0, topicLen);
			}
		}
	}

	/**
	 * A stored length of 10 gives 4 + 10 = 14; offset is where the subheader starts.
	 */
	public final static int calcSerializedLength(ByteBuffer buffer, int offset) {
		return TOPIC_POS + checkTopicLen(buffer.getShort(offset + TOPICLEN_POS));
	}

	public final static int calcSerializedLength(IOBuffer buffer, int offset) {
		return TOPIC_POS + checkTopicLen(buffer.getShort(offset + TOPICLEN_POS));
	}

	public final static int calcSerializedLength(long addr, int offset) {
		return TOPIC_POS + checkTopicLen(IOBuffer.getShort(addr, offset + TOPICLEN_POS));
	}

	public final static short getLatestSubheaderVersion() {
		return V1;
	}

	private final void setSubheaderVersion(short version) {
		this.buffer.put(VERSION_POS, (byte) version);
	}

	public final short getSubheaderVersion() {
		// Masks to an unsigned value, so a stored byte of 0xff reads as 255.
		return (short) (0xff & this.buffer.get(VERSION_POS));
	}

	/**
	 * topicLen counts UTF-8 bytes, not characters, so "é" gives 2; null writes a length of 0 and
	 * no bytes.
	 */
	public final void setTopic(String topic) {
		if (topic == null) {
			this.topic = null;
			this.topicLen = 0;
		} else {
			try {
				this.topic = topic.getBytes("UTF-8");
				this.topicLen = (short) this.topic.length;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		updateFieldOffsets();
		this.buffer.putShort(TOPICLEN_POS, topicLen);
		if (this.topic != null) {
			this.buffer.putFrom(TOPIC_POS, this.topic, 0, topicLen);
		}
	}

	public final String getTopic() {
		if (topic == null) {
			initTopicFromBuffer(false);
		}
		if (topic == null) {
			return null;
		}
		try {
			return new String(topic, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void initializeBuffer() {
		// Skipped while deserializing, so the version read from incoming bytes is not overwritten.
		if (!inDeserialize) {
			setSubheaderVersion(VERSION);
		}
	}

	@Override
	public final String toString() {
		return "FMC{" + getSubheaderVersion() + " " + getTopic() + "}";
	}

	@Override
	public final boolean equals(Object obj) {
		// Two null topics are equal, a null and a non-null are not, and otherwise the decoded
		// strings must match exactly, in line with hashCode.
		PktSubheaderFMC fmc = obj instanceof PktSubheaderFMC ? (PktSubheaderFMC) obj : null;
		if (fmc == null) {
			return false;
		} else if (fmc.getTopic() == null && getTopic() != null) {
			return false;
		} else if (fmc.getTopic() != null && getTopic() == null) {
			return false;
		} else if (fmc.getTopic() == null && getTopic() == null) {
			return true;
		}
		return getTopic().compareTo(fmc.getTopic()) == 0;
	}

	@Override
	public final int hashCode() {
		String topic = getTopic();
		return topic == null ? 0 : topic.hashCode();
	}
}
