/*
 * Keeps the addresses as one JSON array of strings in the "BitrixMobileAccounts" preferences;
 * every call reads or rewrites the whole array, with nothing cached in memory.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Saved portal addresses, in the order they were first used.
 */
public class BitrixMobileAccounts {
    private static final String FILE_NAME = "BitrixMobileAccounts";
    private static final String ACCOUNTS = "accounts";

    public static ArrayList<String> getArrayAccounts(Context context) {
        ArrayList<String> accounts = new ArrayList<>();
        try {
            // Nothing stored yet reads as an empty list.
            JSONArray json = new JSONArray(preferences(context).getString(ACCOUNTS, "[]"));
            for (int i = 0; i < json.length(); i++) {
                accounts.add(json.getString(i));
            }
        } catch (JSONException e) {
            // On bad JSON the entries read before the failure are still returned.
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * Adds the address unless it is saved already.
     */
    public static void saveAccount(Context context, String serverUrl) {
        ArrayList<String> accounts = getArrayAccounts(context);
        // Matching is exact string equality, so two spellings of one address are kept as two
        // entries.
        if (!accounts.contains(serverUrl)) {
            accounts.add(serverUrl);
            update(context, accounts);
        }
    }

    /**
     * Replaces the saved list.
     */
    public static void update(Context context, ArrayList<String> accounts) {
        // Whatever list is passed becomes the stored array as it is, duplicates included.
        preferences(context).edit().putString(ACCOUNTS, new JSONArray(accounts).toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
