package com.prilavia.pkt;

/**
 * Base of the packet exceptions; unchecked.
 */
public class EPktException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EPktException(String message) {
		super(message);
	}
}
