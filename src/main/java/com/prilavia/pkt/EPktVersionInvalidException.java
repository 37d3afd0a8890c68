package com.prilavia.pkt;

/**
 * Thrown when a serialized header is of a newer version than the one supported.
 */
public class EPktVersionInvalidException extends EPktDeserializeException {
	private static final long serialVersionUID = 1L;

	public EPktVersionInvalidException(String message) {
		super(message);
	}
}
