/*
 * The size from the tag is kept unchanged in a field, and only the span gets the converted size;
 * equality and hashing use the unconverted value.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.AbsoluteSizeSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A font size in points, the [SIZE] tag. Shown as on a web page, where 3 points take 4 pixels
 * (here: density-independent pixels).
 */
public class FontSizeStyle extends AbsoluteSizeSpan implements CloneableStyle {
	public final int size;

	public FontSizeStyle(int size) {
		// Size 12 gives 12 * 4 / 3 = 16 dp; size 10 gives 13.33, rounded to 13. The true flag
		// marks the unit as dp.
		super(Math.round(size * 4f / 3f), true);
		this.size = size;
	}

	@Override public FontSizeStyle cloneStyle() { return new FontSizeStyle(size); }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof FontSizeStyle) && size == ((FontSizeStyle) obj).size;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.size)
				.toHashCode();
	}
}
