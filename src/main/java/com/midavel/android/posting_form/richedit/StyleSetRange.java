/*
 * Holds a set of styles that all apply to one range of text.
 */
package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.googlecode.totallylazy.Sequences;

import java.util.HashSet;
import java.util.Set;

class StyleSetRange extends TextRange {
    public final Set<CloneableStyle> styles;

    /**
     * Starts with an empty HashSet that callers may add to.
     */
    public StyleSetRange(int start, int end) {
        super(start, end);

        styles = new HashSet<>();
    }

    /**
     * Keeps the given set itself, so changes through either reference are shared.
     */
    public StyleSetRange(int start, int end, Set<CloneableStyle> styles) {
        super(start, end);

        this.styles = styles;
    }

    /**
     * Builds a new set from the result of cloneStyle for each style, leaving this range's own set
     * untouched.
     */
    public Set<CloneableStyle> cloneStyles() {
        return Sequences.sequence(styles).map(style -> style.cloneStyle()).toSet();
    }
}
