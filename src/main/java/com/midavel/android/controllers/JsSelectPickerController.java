/*
 * Keeps at most one select dialog opened by a page: show replaces any dialog still up, and every
 * change to the dialog field happens on the UI thread.
 */
package com.midavel.android.controllers;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.midavel.android.dialogs.SelectDialogFragment;
import com.midavel.android.functional.Fn;

/**
 * The select picker that page scripts open: one SelectDialogFragment at a time.
 */
public class JsSelectPickerController extends Controller {
	private SelectDialogFragment dialog = null;

	/**
	 * Nothing to prepare: each show() builds a fresh dialog.
	 */
	@Override
	public void configure() {
		dialog = null;
	}

	/**
	 * The callback gets the chosen values through the handler once the user confirms.
	 */
	public void show(final boolean multiSelect, final String[] values, final String[] defaultValues,
					 final Handler handler, final Fn.VoidUnary<String[]> callback) {
		getActivity().runOnUiThread(() -> {
			// This already runs on the UI thread, so hide's runOnUiThread runs at once and the old
			// dialog is gone before the new one is made.
			hide();
			dialog = new SelectDialogFragment();
			dialog.show(multiSelect, values, defaultValues, (FragmentActivity) getActivity(), handler, callback);
		});
	}

	public void hide() {
		getActivity().runOnUiThread(() -> {
			// isAdded guards against a dialog that was already dismissed or never attached.
			if (dialog != null && dialog.isAdded()) {
				dialog.hide();
			}
			dialog = null;
		});
	}
}
