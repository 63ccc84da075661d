/*
 * A line-through span with no parameters. Every instance is equal and shares the class hash, so a
 * clone can stand in for its prototype.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.StrikethroughSpan;

/**
 * Struck-through text, the [S] tag.
 */
public class StrikethroughStyle extends StrikethroughSpan implements CloneableStyle {
	public StrikethroughStyle() {
		super();
	}

	@Override public StrikethroughStyle cloneStyle() { return new StrikethroughStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof StrikethroughStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
