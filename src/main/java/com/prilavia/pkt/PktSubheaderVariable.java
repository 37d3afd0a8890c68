package com.prilavia.pkt;

/**
 * A subheader whose serialized length depends on its content.
 */
public abstract class PktSubheaderVariable extends PktSubheader {
	protected PktSubheaderVariable(int type) {
		super(type);
	}
}
