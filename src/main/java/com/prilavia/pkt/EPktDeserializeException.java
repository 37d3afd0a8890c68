package com.prilavia.pkt;

/**
 * Thrown when serialized bytes cannot be read back into a packet.
 */
public class EPktDeserializeException extends EPktException {
	private static final long serialVersionUID = 1L;

	public EPktDeserializeException(String message) {
		super(message);
	}
}
