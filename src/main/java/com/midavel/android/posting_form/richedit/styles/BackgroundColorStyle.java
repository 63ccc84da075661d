/*
 * A background color span that keeps its color in a public field, so the value can be read back
 * for cloning, equality and hashing.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.BackgroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Background color of a text. The posting form puts it under mentions; it writes no tag of its own.
 */
public class BackgroundColorStyle extends BackgroundColorSpan implements CloneableStyle {
	public final int color;

	public BackgroundColorStyle(int color) {
		super(color);
		this.color = color;
	}

	@Override public BackgroundColorStyle cloneStyle() { return new BackgroundColorStyle(color); }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof BackgroundColorStyle) && color == ((BackgroundColorStyle) obj).color;
	}

	@Override
	public int hashCode() {
		// The class hash is mixed in, so this style and a ColorStyle with the same color get
		// different hashes.
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.color)
				.toHashCode();
	}
}
