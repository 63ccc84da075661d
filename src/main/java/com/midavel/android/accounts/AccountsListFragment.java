/*
 * Subclasses supply what the edit toggle, the add button and a list tap do; this class inflates
 * the layout, finds the views and wires their listeners to those abstract methods.
 * setRootViewResource must be called before the view is created. The placeholder view and the
 * activity are held in static fields, so the static showOrNotDummy acts on whichever list was
 * created last.
 */
package com.midavel.android.accounts;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.utils.AndroidCompatibility;

/**
 * Screen with a list of accounts: a bar with the add button and the edit toggle, the list, and a
 * placeholder ("dummy") shown while the list is empty. The layout set by setRootViewResource has
 * the ids accountsActionBar, addAccountButton, editAccountsButton, accountList and accountsDummy.
 */
public abstract class AccountsListFragment extends Fragment
{
	/**
	 * Starts as AppActivity.instance when the class loads and is replaced by the hosting activity
	 * in every onCreateView.
	 */
	protected static AppActivity activity = AppActivity.instance;

	// static, as showOrNotDummy is: the placeholder of the list shown last
	private static View dummy = null;

	/**
	 * Kept in the fragment instance, so a recreated view starts with the toggle as the user left
	 * it.
	 */
	protected boolean isEditButtonChecked = false;

	private int rootViewResource;
	private View actionBar;
	private ListView accountList;

	public void setRootViewResource(int layoutRes)
	{
		rootViewResource = layoutRes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = (AppActivity) getActivity();
		return inflater.inflate(rootViewResource, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		actionBar = view.findViewById(R.id.accountsActionBar);
		accountList = (ListView) view.findViewById(R.id.accountList);
		dummy = view.findViewById(R.id.accountsDummy);

		ToggleButton editButton = (ToggleButton) view.findViewById(R.id.editAccountsButton);
		// Set before the listener is attached, so restoring the state does not call setEditMode.
		editButton.setChecked(isEditButtonChecked);
		editButton.setOnCheckedChangeListener((button, isChecked) -> {
			isEditButtonChecked = isChecked;
			setEditMode(isChecked);
		});

		view.findViewById(R.id.addAccountButton).setOnClickListener(this::onClickAddButton);
		accountList.setOnItemClickListener(this::onClickItemList);
	}

	public void setActionBarBackground(Drawable background)
	{
		// actionBar is null until onViewCreated has run.
		AndroidCompatibility.setViewBackground(actionBar, background);
	}

	public ListView getAccountList()
	{
		return accountList;
	}

	/**
	 * May be called from any thread, and before any list was shown (then it does nothing).
	 */
	public static void showOrNotDummy(final boolean isEmpty)
	{
		// Read once, so the posted change applies to the placeholder current at call time even if
		// another view replaces dummy before the post runs.
		final View placeholder = dummy;
		if (placeholder != null)
		{
			activity.runOnUiThread(() -> placeholder.setVisibility(isEmpty ? View.VISIBLE : View.GONE));
		}
	}

	public abstract void setEditMode(boolean isEditButtonChecked);

	public abstract void onClickAddButton(View view);

	public abstract void onClickItemList(AdapterView<?> parent, View viewClick, int position, long id);
}
