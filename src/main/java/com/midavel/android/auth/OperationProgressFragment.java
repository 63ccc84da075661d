/*
 * Shows a progress layout whose text line comes from the fragment's "message" argument. The
 * message is applied when the view is created and again on every unhide, so arguments replaced
 * while the fragment was hidden appear on the next reveal. A missing or empty message hides the
 * line.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.utils.StringFragmentArgument;

/**
 * Full-screen overlay with a spinner and an optional message (argument "message") that blocks the
 * screen during a long operation. Shown and hidden through TopmostFragments, which reuses one
 * instance and swaps its arguments, so the message is read again each time it is shown.
 */
public class OperationProgressFragment extends Fragment {
	private static final StringFragmentArgument messageArg = new StringFragmentArgument("message");

	private TextView messageView;

	/**
	 * The framework recreates fragments through a public no-argument constructor, so data comes
	 * only through arguments.
	 */
	public OperationProgressFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.operation_progress, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		messageView = (TextView) view.findViewById(R.id.operationProgressMessage);
		updateMessage();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// messageView is null until onViewCreated, which applies the message itself, so an unhide
		// before that is skipped.
		if (!hidden && messageView != null) {
			updateMessage();
		}
	}

	private void updateMessage() {
		// No arguments bundle at all counts as no message and is checked before messageArg is
		// read.
		final String message = getArguments() != null ? messageArg.get(this) : null;
		messageView.setText(message);
		// Null and "" both hide the line, so a blank message doesn't leave an empty gap.
		messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
