/*
 * Pairs a file with a selection flag that starts unchecked and can change, while the file is fixed
 * once the item is made.
 */
package com.midavel.android.posting_form;

import java.io.File;

/**
 * An image file found on the device and whether the user has picked it in the gallery.
 */
public class GalleryItem {
	public final File path;
	public boolean isChecked = false;

	public GalleryItem(File path) {
		this.path = path;
	}
}
