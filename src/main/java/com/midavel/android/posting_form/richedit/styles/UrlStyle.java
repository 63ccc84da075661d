/*
 * A URLSpan that keeps its target in a public field, which is used for cloning, equality and
 * hashing. A tap reaches URLSpan's own onClick.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.URLSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A link, the [URL] tag.
 */
public class UrlStyle extends URLSpan implements CloneableStyle {
	public final String url;

	public UrlStyle(String url) {
		super(url);
		this.url = url;
	}

	@Override public UrlStyle cloneStyle() { return new UrlStyle(url); }

	@Override
	public boolean equals(Object obj) {
		// url must not be null; two links are equal only when their strings are identical.
		return (obj instanceof UrlStyle) && url.equals(((UrlStyle) obj).url);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.url)
				.toHashCode();
	}
}
