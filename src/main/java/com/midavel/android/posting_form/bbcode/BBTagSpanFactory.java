/*
 * One method turns a parsed tag into any number of span objects.
 */
package com.midavel.android.posting_form.bbcode;

/**
 * Builds the span objects for a parsed tag. The spans are set on the text the tag produced.
 */
public interface BBTagSpanFactory {
    Iterable<?> createSpans(BBTag tag);
}
