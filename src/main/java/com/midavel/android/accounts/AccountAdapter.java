/*
 * Shows saved user accounts as list rows, each with login, server and port, a secure icon for
 * https servers, an avatar, and a check mark for the account currently logged in. getView builds
 * each row from scratch and reads login state from the shared preferences object and
 * AccountStorage on every call. setShowEditControls switches all rows between a normal mode with
 * the check mark and an edit mode with remove and edit buttons. The remove button deletes through
 * AccountStorage, then registers a key interceptor on the accounts fragment and tells it whether
 * to show its empty-list placeholder.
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
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.utils.AndroidCompatibility;
import com.makeramen.roundedimageview.RoundedImageView;

public class AccountAdapter extends ArrayAdapter<UserAccount> {
    private static final int viewResourceId = R.layout.account_list_item;
    /**
     * Static, so one image loader is shared by every adapter instance.
     */
    private static ImageUpdater imageUpdater = new ImageUpdater(true);
    private boolean showEditControls = false;
    /**
     * Taken from AppActivity.instance when the adapter is constructed, so that instance must
     * already exist; the constructor also uses it as the context.
     */
    private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();

    public AccountAdapter() {
        super(AppActivity.instance, viewResourceId);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserAccount account = getItem(position);

        // A new row is inflated on each call and convertView is not reused, so no state from an
        // earlier row, such as a loaded avatar, can carry over.
        final View view = layoutInflater.inflate(viewResourceId, parent, false);

        final TextView loginTextView = (TextView) view.findViewById(R.id.login);
        loginTextView.setText(account.login);

        final TextView serverTextView = (TextView) view.findViewById(R.id.server);
        serverTextView.setText(account.getServerWithPort());

        final ImageView secureImageView = (ImageView) view.findViewById(R.id.secureImage);
        {
            int secureIconVisibility = View.GONE;
            if (account.serverUrl.getProtocol().equals("https")) {
                secureIconVisibility = View.VISIBLE;
            }
            secureImageView.setVisibility(secureIconVisibility);
        }

        final LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
        final ImageView checkmarkImageView = (ImageView) view.findViewById(R.id.checkmarkImage);
        final UserAccount currentAccount = AccountStorage.fromPreferences();
        {
            final boolean loggedIn = AppActivity.instance.mPref.getAuthStatus();
            // The row counts as current only when the user is authenticated, a stored account
            // exists and it equals this one; for example, a matching account while logged out
            // still gets the empty check mark and the plain background.
            final boolean loggedInWithThisAccount = (loggedIn && currentAccount != null && account.equals(currentAccount));

            // Edit mode takes precedence: even the current account gets the plain background.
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

            checkmarkImageView.setImageResource(loggedInWithThisAccount
                    ? R.drawable.menu_icon_check_gray
                    : R.drawable.menu_icon_check_empty
            );
        }

        final ImageView removeButton = (ImageView) view.findViewById(R.id.removeButton);
        removeButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);
        checkmarkImageView.setVisibility(showEditControls ? View.GONE : View.VISIBLE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up at click time by the position captured when the row was
                // built.
                final UserAccount removedAccount = getItem(position);

                AccountStorage.remove(removedAccount);

                final boolean accountListIsEmpty = AccountStorage.isEmpty();
                // An empty list after removal, and the removal of the current account, each
                // register a different key interceptor; any other removal registers none.
                if (accountListIsEmpty) {
                    Bitrix24AccountsFragment.registerKeyInterceptorEmptyAccountList();
                } else if (removedAccount == currentAccount) {
                    // If an active account was removed
                    Bitrix24AccountsFragment.registerKeyInterceptorAfterRemoveAccount();
                }

                // Show the placeholder if the list became empty
                Bitrix24AccountsFragment.showOrNotDummy(accountListIsEmpty);
            }
        });

        final View editButton = view.findViewById(R.id.editButton);
        editButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        final RoundedImageView avatarImageView = (RoundedImageView) view.findViewById(R.id.avatar);
        if (account.avatarUrl != null) {
            // The URL is stored in the view tag before loading starts, and tag checking is
            // disabled for this request.
            avatarImageView.setTag(R.id.imageUpdaterUrlTag, account.avatarUrl.toString());
            imageUpdater.updateSilently(
                    account.avatarUrl.toString(),
                    avatarImageView,
                    ImageUpdater.TagChecking.DISABLE
            );
        }

        return view;
    }

    public void setShowEditControls(boolean showDeleteButton) {
        showEditControls = showDeleteButton;
        notifyDataSetChanged();
    }
}
