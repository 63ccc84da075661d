/*
 * Registers one system account per login and server, with the server also kept in the account's
 * user data under "server".
 */
package com.midavel.android.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Accounts registered with the system AccountManager (offered for contacts sync).
 */
public class AndroidAccounts {
    private static final String USER_DATA_SERVER = "server";

    /**
     * Adds the account unless the system refuses it: only the authenticator of accountType may add
     * accounts of that type.
     */
    public static void add(Context context, String accountType, String server, String login, String password) {
        // The visible name combines both, as in "user (portal)", so the same login on two servers
        // gives two accounts.
        android.accounts.Account account = new android.accounts.Account(String.format("%s (%s)", login, server), accountType);

        Bundle userData = new Bundle();
        userData.putString(USER_DATA_SERVER, server);

        try {
            // addAccountExplicitly returns false rather than throwing when an account with this
            // name and type already exists, leaving that account unchanged.
            AccountManager.get(context).addAccountExplicitly(account, password, userData);
        } catch (SecurityException e) {
            Log.w(AndroidAccounts.class.getSimpleName(), e.getMessage());
        }
    }
}
