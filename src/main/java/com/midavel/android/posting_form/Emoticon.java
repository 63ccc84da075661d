/*
 * Immutable value that holds an emoticon's text and one image source; the constructor used decides
 * whether image or imageUrl is set.
 */
package com.midavel.android.posting_form;

import android.graphics.Bitmap;

/**
 * One emoticon: its text and either a built-in image or the URL of an image on the server
 * (the other one is null).
 */
public class Emoticon {
	public final Bitmap image;
	public final String imageUrl;
	public final String text;

	public Emoticon(Bitmap image, String text) {
		this.image = image;
		this.imageUrl = null;
		this.text = text;
	}

	public Emoticon(String imageUrl, String text) {
		this.image = null;
		this.imageUrl = imageUrl;
		this.text = text;
	}
}
