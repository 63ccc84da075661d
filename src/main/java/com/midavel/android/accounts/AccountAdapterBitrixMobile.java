/*
 * Lists saved portal address strings as rows, splitting each into a server line and a path line,
 * and marks the one matching the last successfully used URL while logged in. Edit mode, set
 * through setShowEditControls, shows remove and edit buttons instead of the check mark. Removing
 * deletes the string from the fragment's shared static list and from this adapter, passes the
 * updated list to update, and then toggles the empty-list placeholder on the UI thread.
 */
package com.midavel.android.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.utils.AndroidCompatibility;

public class AccountAdapterBitrixMobile extends ArrayAdapter<String> {
    private static final int viewResourceId = R.layout.account_list_item_bitrix_mobile;
    private boolean showEditControls = false;
    private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();

    public AccountAdapterBitrixMobile() {
        super(AppActivity.instance, viewResourceId);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row; convertView is ignored.
        final View view = layoutInflater.inflate(viewResourceId, parent, false);

        final TextView serverTextView = (TextView) view.findViewById(R.id.server);
        final TextView loginTextView = (TextView) view.findViewById(R.id.login);
        final LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
        final ImageView removeButton = (ImageView) view.findViewById(R.id.removeButton);
        final ImageView checkmarkImageView = (ImageView) view.findViewById(R.id.checkmarkImage);
        final ImageView editButton = (ImageView) view.findViewById(R.id.editButton);

        String account = getItem(position);
        String[] pairServerLogin = account.replace("https://", "").replace("http://", "").split("/");

        serverTextView.setText(pairServerLogin[0]);
        // A saved portal is its URL (BitrixMobileAppMap): the second line shows its path, if any.
        loginTextView.setText(pairServerLogin.length > 1 ? pairServerLogin[1] : "");
        String currentAccount = AppActivity.instance.mPref.getLastSuccessUrl();
        boolean loggedIn = AppActivity.instance.mPref.getAuthStatus();
        // Uses exact string equality with the last successful URL, so the same portal saved with a
        // different scheme or a trailing slash is not marked current.
        boolean loggedInWithThisAccount = (loggedIn && currentAccount != null && account.equals(currentAccount));
        if (showEditControls) {
            AndroidCompatibility.setViewBackground(
                    rootLayout,
                    AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
        } else if (loggedInWithThisAccount) {
            AndroidCompatibility.setViewBackground(
                    rootLayout,
                    AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_current_states));
        } else {
            AndroidCompatibility.setViewBackground(
                    rootLayout,
                    AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
        }

        removeButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);
        checkmarkImageView.setImageResource(loggedInWithThisAccount
                ? R.drawable.menu_icon_check_gray
                : R.drawable.menu_icon_check_empty
        );
        checkmarkImageView.setVisibility(showEditControls ? View.GONE : View.VISIBLE);
        editButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(v -> {
            // The string is removed from the fragment's static list first, then the item at the
            // same position is removed from this adapter, which notifies the list by default;
            // update then receives the shortened list.
            BitrixMobileAccountsFragment.accounts.remove(getItem(position));
            AccountAdapterBitrixMobile.this.remove(AccountAdapterBitrixMobile.this.getItem(position));
            BitrixMobileAccounts.update(AppActivity.instance, BitrixMobileAccountsFragment.accounts);

            AppActivity.instance.runOnUiThread(() -> BitrixMobileAccountsFragment.showOrNotDummy(BitrixMobileAccountsFragment.accounts.isEmpty()));
        });

        return view;
    }

    public void setShowEditControls(boolean showDeleteButton) {
        // Rebuilds every visible row so the new mode applies at once.
        showEditControls = showDeleteButton;
        notifyDataSetChanged();
    }
}
