/*
 * Represents a span of character positions with start included and end excluded, and provides
 * overlap tests, intersection, covering range and subtraction. Instances are immutable, and ranges
 * sort by start and then end, the ordering IntervalTree relies on.
 */
package com.midavel.android.posting_form.richedit;

import android.support.annotation.NonNull;

import com.google.common.collect.ComparisonChain;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TextRange implements Comparable<TextRange> {
    public final int start;
    public final int end;

    /**
     * Equal bounds are allowed and give an empty range.
     */
    public TextRange(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException(
                    String.format("start(%s) is greater than the end(%s)", start, end));
        } else {
            this.start = start;
            this.end   = end;
        }
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int length() {
        return end - start;
    }

    /**
     * Ranges that only touch do not intersect; (0, 3) and (3, 5) fail because 3 < 3 is false.
     */
    public boolean intersects(TextRange other) {
        return start < other.end && end > other.start;
    }

    /**
     * Example: (2, 8) with (5, 10) reaches the start < other.start branch and gives (5, 8). When
     * one range contains the other, the existing inner object is returned rather than a new one.
     */
    public Option<TextRange> intersection(TextRange other) {
        final Option<TextRange> result;

        if (!intersects(other)) {
            result = Option.none();
        } else if (other.contains(this)) {
            result = Option.some(this);
        } else if (contains(other)) {
            result = Option.some(other);
        } else if (start < other.start) {
            result = Option.some(new TextRange(other.start, end));
        } else if (start > other.start) {
            result = Option.some(new TextRange(start, other.end));
        } else {
            result = Option.some(new TextRange(start, Math.min(end, other.end)));
        }

        return result;
    }

    public boolean contains(TextRange other) {
        return start <= other.start && end >= other.end;
    }

    public boolean contains(int position) {
        return position >= start && position < end;
    }

    /**
     * Gives the smallest range covering both, even when they are disjoint; (0, 2) and (5, 7) give
     * (0, 7).
     */
    public TextRange span(TextRange other) {
        return new TextRange(Math.min(start, other.start), Math.max(end, other.end));
    }

    /**
     * Returns zero, one or two pieces of this range that lie outside other. (0, 10) minus (3, 5)
     * gives (0, 3) and (5, 10), and (0, 10) minus (5, 12) gives (0, 5). A piece can be empty: (0,
     * 10) minus (0, 4) gives (0, 0) and (4, 10).
     */
    public Iterable<TextRange> subtract(TextRange other) {
        final Iterable<TextRange> result;

        if (!intersects(other)) {
            result = Sequences.sequence(this);
        } else if (other.contains(this)) {
            result = Sequences.sequence();
        } else if (contains(other)) {
            result = Sequences.sequence(
                    new TextRange(start, other.start),
                    new TextRange(other.end, end)
            );
        } else if (start < other.start) {
            result = Sequences.sequence(new TextRange(start, other.start));
        } else if (start > other.start) {
            result = Sequences.sequence(new TextRange(other.end, end));
        } else {
            result = Sequences.sequence();
        }

        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(start).append(end).toHashCode();
    }

    @Override
    public boolean equals(Object object) {
        final boolean result;

        // The check uses this object's runtime class, so a plain TextRange accepts a subclass
        // instance with the same bounds, while a subclass's check rejects a plain TextRange.
        if (getClass().isInstance(object)) {
            final TextRange other = (TextRange) object;

            result = start == other.start && end == other.end;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s)", getClass().getSimpleName(), start, end);
    }

    @Override
    public int compareTo(@NonNull TextRange another) {
        return ComparisonChain.start()
                .compare(start, another.start)
                .compare(end, another.end)
                .result();
    }
}
