package com.prilavia.pkt;

/**
 * Thrown when serialized bytes are not a valid packet: a wrong magic, version or subheader type.
 */
public class EPktCorruptException extends EPktDeserializeException {
	private static final long serialVersionUID = 1L;

	public EPktCorruptException(String message) {
		super(message);
	}
}
