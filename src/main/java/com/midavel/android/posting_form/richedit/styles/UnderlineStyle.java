/*
 * An underline span without parameters. Clones are plain new instances, and all instances compare
 * and hash alike, as CloneableStyle requires.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.UnderlineSpan;

/**
 * Underlined text, the [U] tag.
 */
public class UnderlineStyle extends UnderlineSpan implements CloneableStyle {
	public UnderlineStyle() {
		super();
	}

	@Override public UnderlineStyle cloneStyle() { return new UnderlineStyle(); }

	@Override
	public boolean equals(Object obj) {
		// The style has no parameters, so all instances are equal.
		return obj instanceof UnderlineStyle;
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
