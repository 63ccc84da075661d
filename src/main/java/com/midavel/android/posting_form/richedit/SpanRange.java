/*
 * Pairs an arbitrary span object with the start and end it has in a Spanned text, so that spans
 * can be stored and searched as ranges.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Spanned;

import com.googlecode.totallylazy.Callable1;

class SpanRange extends TextRange {
    public final Object span;

    /**
     * Positions are read when the returned function is applied and copied into final fields, so
     * later edits to the text do not move the range.
     */
    public static Callable1<Object, SpanRange> fromSpan(final Spanned spanned) {
        return span -> new SpanRange(
                spanned.getSpanStart(span),
                spanned.getSpanEnd(span),
                span
        );
    }

    public SpanRange(int start, int end, Object span) {
        super(start, end);

        this.span = span;
    }
}
