/*
 * A foreground color span that also carries a user id. The id and the color together define the
 * style, so two mentions of one user in different colors are different styles.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A mentioned user, the [USER] tag: the user's name drawn in textColor.
 */
public class MentionStyle extends ForegroundColorSpan implements CloneableStyle {
	public final String userId;
	public final int textColor;

	public MentionStyle(String userId, int textColor) {
		super(textColor);
		this.userId = userId;
		this.textColor = textColor;
	}

	@Override public MentionStyle cloneStyle() { return new MentionStyle(userId, textColor); }

	@Override
	public boolean equals(Object obj) {
		// userId must not be null, since it is compared with equals; both fields feed equality and
		// the hash alike.
		return (obj instanceof MentionStyle)
				&& userId.equals(((MentionStyle) obj).userId)
				&& textColor == ((MentionStyle) obj).textColor;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.appendSuper(this.getClass().hashCode())
				.append(this.userId)
				.append(this.textColor)
				.toHashCode();
	}
}
