/*
 * Holds the cursor and the flat output node list that BBParser's step and closeTag share during
 * one parse; a new state is made for each parse.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Predicate;

import java.util.ArrayList;
import java.util.List;

class BBParserState {
    private int position = 0;

    private final List<Object> nodes = new ArrayList<>();
    
    public final String sourceText;

    public BBParserState(String sourceText) {
        this.sourceText = sourceText;
    }

    public boolean isAtEnd() {
        return position >= sourceText.length();
    }

    public char getChar() {
        return sourceText.charAt(position);
    }
    
    public int getPosition() {
        return position;
    }

    public boolean startsWith(String s) {
        return sourceText.startsWith(s, position);
    }

    public boolean startsWith(char c) {
        return !isAtEnd() && (sourceText.charAt(position) == c);
    }

    public boolean startsWith(Predicate<Character> p) {
        return !isAtEnd() && p.matches(sourceText.charAt(position));
    }

    /**
     * Checks an absolute index rather than the cursor and returns false past the end; step uses it
     * to look one character beyond a tag name.
     */
    public boolean startsWith(Predicate<Character> p, int position) {
        return position < sourceText.length() && p.matches(sourceText.charAt(position));
    }

    /**
     * A negative n moves the cursor back, as step does to rewind to a tag name; only the upper end
     * is clamped.
     */
    public void skip(int n) {
        position = Math.min(sourceText.length(), position + n);
    }
    
    public void advancePosition() {
        ++position;
    }

    public void push(Object x) {
        nodes.add(x);
    }

    public List<Object> getNodes() {
        return nodes;
    }
}
