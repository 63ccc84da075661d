/*
 * Lists saved portal URLs and either opens one or hands off to BitrixMobileAuthForm to add or edit
 * an entry. Add and edit replace the AccountJoystick.showSite back handler with showAccountList,
 * hide the action bar, close and lock the drawers, and clear the navigator. In a foreground action
 * they then leave edit mode, remove this fragment and open the form, so pressing back brings the
 * list again. A normal tap starts BitrixMobileAppMap for the chosen URL and removes the list.
 */
package com.midavel.android.accounts;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.BitrixMobileAppMap;

import java.net.URL;
import java.util.ArrayList;

public class BitrixMobileAccountsFragment extends AccountsListFragment
{
	/**
	 * Starts as the last URL that signed in successfully and is replaced when an entry is tapped
	 * in edit mode; the edit form receives it.
	 */
	public static String selectedAccount = activity.mPref.getLastSuccessUrl();
	/**
	 * Replaced by a fresh list from BitrixMobileAccounts each time the view is created.
	 */
	public static ArrayList<String> accounts = new ArrayList<>();

	/**
	 * Shows the account list again when the back key is released, then unregisters itself.
	 */
	public static AppActivity.KeyInterceptor showAccountList = new AppActivity.KeyInterceptor() {
		@Override
		public boolean interceptKey(int keyCode, KeyEvent event) {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
				TopmostFragments.show(BitrixMobileAccountsFragment.class);
				
				activity.drawerController.lockDrawers();
				// The handler removes itself after one back press, so later presses are handled
				// normally; it is an anonymous class because it needs this.
				activity.unregisterKeyEventInterceptor(this);
				result = true;
			}
			return result;
		}
	};
	
	private AccountAdapterBitrixMobile adapter = new AccountAdapterBitrixMobile();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRootViewResource(R.layout.portal_list);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setActionBarBackground(new ColorDrawable(Color.parseColor("#b30000")));

		// Both are emptied before reloading so creating the view again does not show entries
		// twice.
		accounts.clear();
		adapter.clear();
		accounts = BitrixMobileAccounts.getArrayAccounts(activity);
		
		for (String url : accounts) {
			adapter.add(url);
		}
		getAccountList().setAdapter(adapter);
		showOrNotDummy(accounts.isEmpty());
	}
	
	@Override
	public void setEditMode(boolean isEditButtonChecked)
	{
		adapter.setShowEditControls(isEditButtonChecked);
	}

	@Override
	public void onClickAddButton(View view)
	{
		activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
		activity.registerKeyEventInterceptor(showAccountList);
		activity.getSupportActionBar().hide();
		activity.drawerController.closeSliders();
		activity.drawerController.lockDrawers();
		activity.getNavigator().clear();
		// Edit mode is switched off before the fragment is removed so the list is not left in edit
		// state when it is shown again.
		activity.runForegroundAction(() -> {
			isEditButtonChecked = false;
			adapter.setShowEditControls(false);
			activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
			BitrixMobileAuthForm.addNewUser();
		});
	}

	@Override
	public void onClickItemList(AdapterView<?> parent, View viewClick, int position, long id)
	{
		// Each list item is the portal URL string.
		String serverURL = (String) parent.getItemAtPosition(position);

		if (isEditButtonChecked){
			selectedAccount = serverURL;
			activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
			activity.registerKeyEventInterceptor(showAccountList);
			activity.getSupportActionBar().hide();
			activity.drawerController.closeSliders();
			activity.drawerController.lockDrawers();
			activity.getNavigator().clear();
			activity.runForegroundAction(() -> {
				isEditButtonChecked = false;
				adapter.setShowEditControls(false);
				activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
				BitrixMobileAuthForm.editUser(selectedAccount);
			});
		} else {
			activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
			AccountJoystick.onPage = true;
			// The URL is trimmed and passed through makeValidUrl before the portal load starts.
			new BitrixMobileAppMap(activity, true).execute(new URL[] {

					Utils.makeValidUrl(serverURL.trim()) });
			// The list is removed only after the load has been started.
			activity.runForegroundAction(() -> {
				isEditButtonChecked = false;
				adapter.setShowEditControls(false);
				activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
			});
		}
	}
}
