/*
 * A foreground color span that keeps its ARGB color in a field for cloning, equality and hashing.
 * Two instances are equal exactly when their colors match.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Text color, the [COLOR] tag.
 */
public class ColorStyle extends ForegroundColorSpan implements CloneableStyle {
	public final int color;

	public ColorStyle(int color) {
		super(color);
		this.color = color;
	}

	@Override public ColorStyle cloneStyle() { return new ColorStyle(color); }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ColorStyle) && color == ((ColorStyle) obj).color;
	}

	@Override
	public int hashCode() {
		// The class hash keeps it apart from other styles that hold the same int.
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.color)
				.toHashCode();
	}
}
