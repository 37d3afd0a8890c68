/*
 * Registered by PktFactory under id 0x5; both create methods return a new instance, and the props
 * passed in go unused.
 */
package com.prilavia.pkt;

import java.util.Properties;

/**
 * Fixed-length subheader of type 5.
 */
public final class PktSubheaderSMA extends PktSubheaderFixed {
	private PktSubheaderSMA(Properties props) {
		super(0x5);
	}

	public final static PktBody create(Properties props) {
		return new PktSubheaderSMA(props);
	}

	public final static PktBody create() {
		return create(null);
	}
}
