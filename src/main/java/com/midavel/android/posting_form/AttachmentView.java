/*
 * FrameLayout that stores references to its child views once inflation finishes. Form code can
 * then fill in the preview, or the icon and name, and wire up the remove button without looking
 * the views up again.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * One attachment tile of the posting form, the root of the post_attachment_view layout: either a
 * preview image or a file icon with the file name, and a button that removes the attachment.
 */
public class AttachmentView extends FrameLayout {
	public View iconContainer;
	public ImageView iconView;
	public TextView iconTextView;
	public ImageView preview;
	public View removeButton;

	/**
	 * All three constructors only pass through to FrameLayout, so the tile can be built in code or
	 * inflated from XML.
	 */
	public AttachmentView(Context context) {
		super(context);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		// The fields stay null until this runs, and any of them stays null if the layout has no
		// view with that id.
		super.onFinishInflate();

		iconContainer = findViewById(R.id.iconContainer);
		iconView = (ImageView) findViewById(R.id.iconView);
		iconTextView = (TextView) findViewById(R.id.iconTextView);
		preview = (ImageView) findViewById(R.id.preview);
		removeButton = findViewById(R.id.removeButton);
	}
}
