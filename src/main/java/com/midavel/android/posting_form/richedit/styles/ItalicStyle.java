/*
 * Applies Typeface.ITALIC through StyleSpan. With no parameters, every instance is equal and
 * hashes to its class hash, so a clone matches its prototype.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Italic text, the [I] tag.
 */
public class ItalicStyle extends StyleSpan implements CloneableStyle {
	public ItalicStyle() {
		super(Typeface.ITALIC);
	}

	@Override public ItalicStyle cloneStyle() { return new ItalicStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof ItalicStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
