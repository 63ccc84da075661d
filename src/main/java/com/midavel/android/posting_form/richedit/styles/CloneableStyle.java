/*
 * The one method returns a new span of the receiver's type with the same values.
 */
package com.midavel.android.posting_form.richedit.styles;

/**
 * A text style span of the rich editor. A span object can be attached to a text only once, so
 * styles are applied as clones of a prototype. Styles compare by value: a clone equals its original.
 */
public interface CloneableStyle {
	CloneableStyle cloneStyle();
}
