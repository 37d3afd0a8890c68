/*
 * Registered by PktFactory under id 0x7; both create methods return a new instance, and the props
 * passed in go unused.
 */
package com.prilavia.pkt;

import java.util.Properties;

/**
 * Fixed-length subheader of type 7.
 */
public final class PktSubheaderODS extends PktSubheaderFixed {
	private PktSubheaderODS(Properties props) {
		super(0x7);
	}

	public final static PktBody create(Properties props) {
		return new PktSubheaderODS(props);
	}

	public final static PktBody create() {
		return create(null);
	}
}
