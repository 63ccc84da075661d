/*
 * A TypefaceSpan whose family name is also stored in a field, so clones and comparisons use that
 * name. Names match by exact, case-sensitive string equality.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.TypefaceSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A font family, the [FONT] tag.
 */
public class FontNameStyle extends TypefaceSpan implements CloneableStyle {
	public final String name;

	public FontNameStyle(String name) {
		super(name);
		this.name = name;
	}

	@Override public FontNameStyle cloneStyle() { return new FontNameStyle(name); }

	@Override
	public boolean equals(Object obj) {
		// name must not be null, since it is compared with equals.
		return (obj instanceof FontNameStyle) && name.equals(((FontNameStyle) obj).name);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.name)
				.toHashCode();
	}
}
