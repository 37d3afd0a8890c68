/*
 * Registered by PktFactory under id 0x1; both create methods return a new instance, and the props
 * passed in go unused.
 */
package com.prilavia.pkt;

import java.util.Properties;

/**
 * Fixed-length subheader of type 1.
 */
public final class PktSubheaderRR extends PktSubheaderFixed {
	private PktSubheaderRR(Properties props) {
		super(0x1);
	}

	public final static PktBody create(Properties props) {
		return new PktSubheaderRR(props);
	}

	public final static PktBody create() {
		return create(null);
	}
}
