/*
 * Lets the user pick one or several strings from a list, then passes the picked ones to a
 * callback. show drops default items that are not among the choices, turns the rest into one
 * Boolean flag per choice, and configures an AlertDialog.Builder before showing itself;
 * onCreateDialog then builds the dialog from that builder. isItemSelected is the shared state: the
 * item listeners and the All/None button write to it, and OK reads it to filter the choices.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.midavel.android.R;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class SelectDialogFragment extends DialogFragment
{
	private static final Logger logger = new Logger(SelectDialogFragment.class.getSimpleName());

	// dialog construction
	private Boolean[] isItemSelected = new Boolean[0];
	private AlertDialog.Builder builder = null;


	/**
	 * Use this rather than show(fm, tag), because only this method sets builder; isItemSelected
	 * stays index-aligned with choices.
	 */
	public void show(final boolean enableMultiSelection,
					 final String[] choices,
					 final String[] defaultItems,
					 FragmentActivity activity,
					 final Handler handler,
					 final Fn.VoidUnary<String[]> callback)
	{
		// first of all, filter default items array: that is, remove from it any items not present in choices array
		final String[] existingDefaultItems =
				Fn.filter(defaultItems, new Fn.Unary<Boolean, String>() {
					@Override
					public Boolean apply(String item) {
						boolean exists = ArrayUtils.contains(choices, item);
						if (!exists)
							logger.log("warning: item '%s' is a default item, but it's not in the item list", item);
						return exists;
					}
				});

		// Example: choices {"a","b","c"} and defaults {"c","x"} filter to {"c"}, giving flags
		// {false,false,true}.
		this.isItemSelected = Fn.map(choices, new Fn.Unary<Boolean, String>() {
			@Override
			public Boolean apply(String choice) {
				return ArrayUtils.contains(existingDefaultItems, choice);
			}
		});

		// ui begin
		this.builder = new AlertDialog.Builder(activity);

		this.builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The result is computed when the posted runnable runs on the handler, from the
				// flags as they are at that moment.
				handler.post(new Runnable() {
					@Override
					public void run() {
						String[] result =
								Fn.filter(choices, new Fn.Unary<Boolean, String>() {
									@Override
									public Boolean apply(String item) {
										// indexOf returns the first match, so duplicate choices
										// all read the first one's flag.
										return isItemSelected[ArrayUtils.indexOf(choices, item)];
									}
								});
						callback.apply(result);
					}
				});
			}
		});

		// Cancel never calls the callback.
		this.builder.setNegativeButton(R.string.cancel, null);

		if (enableMultiSelection)
			builder.setMultiChoiceItems(choices, ArrayUtils.toPrimitive(this.isItemSelected), new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i, boolean b) {
					logger.log("OnMultiChoiceClickListener[%s]: '%s' -> %s", dialogInterface.toString(), choices[i], b);
					SelectDialogFragment.this.isItemSelected[i] = b;
				}
			});
		else {
			// getting default selection index for radio-selection
			int defaultItem = existingDefaultItems.length > 0 ? 0 : -1; // hmm, just take any item :(
			// This is the first surviving default's position, or 0 when none survive, so the first
			// choice is preselected. Example: choices {"a","b","c"} and defaults {"c","b"} give 2.
			int selectedItemIndex = defaultItem >= 0 ? ArrayUtils.indexOf(choices, existingDefaultItems[defaultItem]) : 0;
			// Clears the flags that map set, so only one is true even when several defaults
			// matched.
			Arrays.fill(this.isItemSelected, false);
			if (selectedItemIndex >= 0)
				this.isItemSelected[selectedItemIndex] = true;

			this.builder.setSingleChoiceItems(choices, selectedItemIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					logger.log("OnClickListener[%s]: '%s' -> %s", dialogInterface, i, isItemSelected[i]);
					Arrays.fill(SelectDialogFragment.this.isItemSelected, false);
					// Clearing before setting keeps exactly one flag true, so OK returns a single
					// item.
					SelectDialogFragment.this.isItemSelected[i] = true;
				}
			});
		}

		// The initial label comes from the flags: if every default is selected, it starts as none.
		if (enableMultiSelection)
			builder.setNeutralButton(chooseNeutralButtonTextResource(), null);

		show(activity.getSupportFragmentManager(), getClass().getName());
	}

	public void hide() {
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// builder is set only by show(), which builds it before calling show(fm, tag). A fragment
		// the system recreated, after a rotation say, has neither it nor the page's callback, so
		// it closes at once.
		if (builder == null) {
			dismissAllowingStateLoss();
			return super.onCreateDialog(savedInstanceState);
		}
		Dialog dialog = builder.create();

		// ui tweak: visible scroll indicator
		final AlertDialog ad = (AlertDialog) dialog;
		final ListView listView = ad.getListView();
		listView.setVerticalScrollBarEnabled(true);
		listView.setScrollbarFadingEnabled(false);

		// The buttons exist only once the dialog is shown. In single-choice mode there is no
		// neutral button, so getButton returns null.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final Button allButton = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (allButton != null) {
					// Setting the listener directly on the button replaces the dialog's default
					// handling, so tapping it no longer closes the dialog.
					allButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Example: flags {true,false,true} are not all true, so every item is
							// set to true; a second tap clears them all.
							boolean isSelected = ! areAllItemsSelected();

							for (int i = 0; i < listView.getCount(); ++i) {
								SelectDialogFragment.this.isItemSelected[i] = isSelected;
								// Keeps the visible check marks in step with the flags.
								listView.setItemChecked(i, isItemSelected[i]);
							}

							allButton.setText(chooseNeutralButtonTextResource());
						}
					});
				}
			}
		});

		return dialog;
	}

	private int chooseNeutralButtonTextResource() {
		// The label names the action the next tap performs.
		return areAllItemsSelected() ? R.string.none : R.string.all;
	}

	private boolean areAllItemsSelected() {
		// Folds the flags with And from true, so an empty array counts as all selected.
		return Fn.fold(this.isItemSelected, true, Fn.And);
	}
}
