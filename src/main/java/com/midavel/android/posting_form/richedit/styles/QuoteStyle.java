/*
 * Wraps QuoteSpan's no-argument form. All instances compare equal and hash to the class hash, so
 * cloning just makes a new one.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.QuoteSpan;

/**
 * A quoted block, the [QUOTE] tag: drawn with a stripe at its leading margin.
 */
public class QuoteStyle extends QuoteSpan implements CloneableStyle {
	public QuoteStyle() {
		super();
	}

	@Override public QuoteStyle cloneStyle() { return new QuoteStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof QuoteStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
