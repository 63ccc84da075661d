/*
 * Applies Typeface.BOLD through StyleSpan. All instances are equal and share the class hash, so
 * any two bold spans count as one style.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Bold text, the [B] tag.
 */
public class BoldStyle extends StyleSpan implements CloneableStyle {
	public BoldStyle() {
		super(Typeface.BOLD);
	}

	@Override public BoldStyle cloneStyle() { return new BoldStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof BoldStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
