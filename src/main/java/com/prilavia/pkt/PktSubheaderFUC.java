/*
 * Registered by PktFactory under id 0x3; both create methods return a new instance, and the props
 * passed in go unused.
 */
package com.prilavia.pkt;

import java.util.Properties;

/**
 * Fixed-length subheader of type 3.
 */
public final class PktSubheaderFUC extends PktSubheaderFixed {
	private PktSubheaderFUC(Properties props) {
		super(0x3);
	}

	public final static PktBody create(Properties props) {
		return new PktSubheaderFUC(props);
	}

	public final static PktBody create() {
		return create(null);
	}
}
