/*
 * Extends no Android span, so attaching it changes nothing drawn; it only marks a range, and all
 * instances are equal.
 */
package com.midavel.android.posting_form.richedit.styles;

/**
 * Marks a [CODE] block. It draws nothing itself: the block's look comes from the MonospaceStyle
 * put beside it.
 */
public class CodeStyle implements CloneableStyle {
	@Override public CodeStyle cloneStyle() { return new CodeStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof CodeStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
