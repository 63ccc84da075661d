/*
 * Once inflation of its layout finishes, the cell finds its image and text children by id and
 * keeps them in public fields, so the code filling the cell reaches them without new lookups.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * A cell of the emoticon grid, the root of the post_emoticon layout: the emoticon's picture with its
 * text shown instead while there is no picture.
 */
public class EmoticonView extends FrameLayout {
	public ImageView imageView;
	public TextView textView;

	public EmoticonView(Context context) {
		super(context);
	}

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmoticonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both fields stay null until onFinishInflate has run, so a cell must be fully inflated
		// before its picture or text is set.
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
	}
}
