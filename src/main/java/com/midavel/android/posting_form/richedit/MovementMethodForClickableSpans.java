/*
 * On each finger lift, the tap position is mapped to a character offset and the first clickable
 * span there is fired, before the inherited cursor handling runs.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for an editable text: keeps the cursor and selection handling of
 * ArrowKeyMovementMethod and also passes taps on a ClickableSpan to that span.
 */
public class MovementMethodForClickableSpans extends ArrowKeyMovementMethod {
	private static MovementMethodForClickableSpans instance;

	/**
	 * Created on the first call and shared after that; this class adds no fields, so one instance
	 * serves every text view.
	 */
	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new MovementMethodForClickableSpans();
		}

		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Moves the touch point into layout coordinates: a tap at x=120 with 16 px left
			// padding and 40 px horizontal scroll gives x=144.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

			Layout layout = widget.getLayout();
			if (layout != null) {
				int line = layout.getLineForVertical(y);
				int offset = layout.getOffsetForHorizontal(line, x);

				// An empty range at the offset returns the spans touching it; when several overlap
				// there, only the first returned is clicked.
				ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
				if (spans.length > 0) {
					spans[0].onClick(widget);
				}
			}
		}

		// The cursor still moves to the tapped place, so editing goes on as usual.
		return super.onTouchEvent(widget, buffer, event);
	}
}
