/*
 * Pairs one CloneableStyle with its start and end in a Spanned text. Equality and hashing depend
 * on both the bounds and the style, so different styles over the same text count as different
 * ranges.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Spanned;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.googlecode.totallylazy.Callable1;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StyleRange extends TextRange {
    public final CloneableStyle style;

    /**
     * Positions are read from the text each time the returned function is applied to a style.
     */
    public static Callable1<CloneableStyle, StyleRange> fromStyle(final Spanned spanned) {
        return style -> new StyleRange(
                spanned.getSpanStart(style),
                spanned.getSpanEnd(style),
                style
        );
    }

    public StyleRange(int start, int end, CloneableStyle style) {
        super(start, end);

        this.style = style;
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", super.toString(), style.getClass().getSimpleName());
    }

    @Override
    public boolean equals(Object object) {
        // super.equals is false unless object is an instance of this class with equal bounds, and
        // the && stops before the cast in that case.
        return super.equals(object) && style.equals(((StyleRange) object).style);
    }

    @Override
    public int hashCode() {
        // The style is mixed into the bounds hash so that hashCode agrees with equals.
        return new HashCodeBuilder()
                .appendSuper(super.hashCode())
                .append(style)
                .toHashCode();
    }
}
