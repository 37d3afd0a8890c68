package com.prilavia.util;

/**
 * Fabric addresses: an address is an int shown as four dotted decimal bytes.
 */
public final class UtlFabricAddress {
	private UtlFabricAddress() {
	}

	/**
	 * Returns the address as four dotted decimal bytes, high byte first, e.g. 10.0.0.1.
	 */
	public final static String toString(int addr) {
		return (addr >>> 24) + "." + ((addr >>> 16) & 0xff) + "." + ((addr >>> 8) & 0xff) + "." + (addr & 0xff);
	}
}
