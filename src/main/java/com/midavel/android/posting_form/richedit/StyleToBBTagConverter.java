/*
 * Generic over the style type, so each converter reads the fields of its own style class.
 */
package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * Writes the BBCode tag text for a style span: the opening tag when isOpen is YES, the closing tag
 * otherwise.
 */
public interface StyleToBBTagConverter<Style extends CloneableStyle> {
	/**
	 * A named pair instead of a boolean, so each call says which tag it wants.
	 */
	enum IsOpen {
		NO,
		YES
	}

	String convert(Style style, IsOpen isOpen, BBTagSpec spec);
}
