/*
 * A TypefaceSpan fixed to the "monospace" family. It has no parameters, so all instances are equal
 * and a clone is just a new instance.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.TypefaceSpan;

/**
 * Monospaced text. Shown inside [CODE] blocks; it writes no tag of its own.
 */
public class MonospaceStyle extends TypefaceSpan implements CloneableStyle {
	public MonospaceStyle() {
		super("monospace");
	}

	@Override public MonospaceStyle cloneStyle() { return new MonospaceStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof MonospaceStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
