/*
 * A clickable text span that ties a run of text to an Attachment and forwards each click, together
 * with the span itself, to the supplied listener. Equality depends only on the attachment, so
 * clones and separately made spans for the same attachment compare equal.
 */
package com.midavel.android.posting_form;

import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DiskFileStyle extends ClickableSpan implements CloneableStyle {
	public static interface OnClickListener {
		public void onClick(View widget, DiskFileStyle style);
	}

	private final OnClickListener onClickListener;
	public final Attachment attachment;

	public DiskFileStyle(Attachment attachment, OnClickListener onClickListener) {
		super();
		this.attachment = attachment;
		this.onClickListener = onClickListener;
	}

	@Override public void onClick(View widget) { onClickListener.onClick(widget, this); }
	/**
	 * The clone shares the same attachment and listener objects.
	 */
	@Override public DiskFileStyle cloneStyle() { return new DiskFileStyle(attachment, onClickListener); }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof DiskFileStyle) && attachment.equals(((DiskFileStyle)obj).attachment);
	}

	@Override
	public int hashCode() {
		// Combines the class hash with the attachment's hash.
		return new HashCodeBuilder()
						  .appendSuper(this.getClass().hashCode())
						  .append(this.attachment)
						  .toHashCode();
	}
}
