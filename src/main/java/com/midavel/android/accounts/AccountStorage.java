/*
 * init reads the stored array once into the static list; every later change edits that list under
 * the class lock and then rewrites the whole array with save(). Changes are reported to one
 * DataSetObserver after the lock is released. fromPreferences joins the two stores: it builds an
 * account from Pref's session and swaps it for the saved instance that equals it. init must run
 * before any other call, since the preference file is reached through the context it stores.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;

import com.midavel.android.Pref;
import com.midavel.android.auth.Authorization;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved user accounts (a JSON array in the "AccountStorage" preferences) and the current
 * account, the one whose server and login are in Pref. The list is held in memory from init() on,
 * so the same UserAccount instances come back from getAccounts() and fromPreferences().
 */
public class AccountStorage {
    private static final String FILE_NAME = "AccountStorage";
    private static final String ACCOUNTS = "accounts";

    /**
     * Application context, kept so the static field does not hold an activity; null until init.
     */
    private static Context context = null;
    /**
     * Guarded by the class lock; its order is the order saved to and restored from JSON.
     */
    private static final List<UserAccount> accounts = new ArrayList<>();
    /**
     * Set by remove when the removed account is the current one, and stays set until
     * resetCurrentAccountDeletionStatus.
     */
    private static boolean currentAccountWasDeleted = false;
    private static DataSetObserver dataSetObserver = null;

    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();

        // Calling init again replaces the list with what is stored.
        accounts.clear();
        try {
            JSONArray json = new JSONArray(preferences().getString(ACCOUNTS, "[]"));
            for (int i = 0; i < json.length(); i++) {
                accounts.add(fromJson(json.getJSONObject(i)));
            }
        } catch (JSONException | MalformedURLException e) {
            // Entries parsed before the bad one stay in the list; the rest are missing from
            // memory, though the stored text remains until the next save.
            e.printStackTrace();
        }
    }

    /**
     * The current account: the saved one with Pref's server and login, else one made from Pref.
     * Null when Pref holds no server or login, or before init().
     */
    public static synchronized UserAccount fromPreferences() {
        if (context == null) {
            return null;
        }

        Pref pref = new Pref(context);
        URL server = pref.getServer();
        String login = pref.getUserName();
        // An empty login counts as no login.
        if (server == null || login == null || login.isEmpty()) {
            return null;
        }

        String accountType = pref.getAccountType();
        UserAccount account = new UserAccount(
                accountType == null ? null : Authorization.AuthType.valueOf(accountType),
                server, login, pref.getPassword());

        // Lookup goes through UserAccount.equals; a match returns the saved instance, whose push
        // id and last page URLs win over those in Pref.
        int index = accounts.indexOf(account);
        if (index >= 0) {
            return accounts.get(index);
        }

        // Only an account that was never saved takes these values from Pref.
        account.pushNotificationId = pref.getPushNotificationId();
        account.lastMenuPageUrl = pref.getLastMenuPageUrl();
        account.lastContentPageUrl = pref.getLastContentPageUrl();
        return account;
    }

    /**
     * A copy of the list holding the saved instances.
     */
    public static synchronized List<UserAccount> getAccounts() {
        // Changing the returned list leaves the storage alone, but its elements are the stored
        // objects themselves.
        return new ArrayList<>(accounts);
    }

    public static synchronized boolean isEmpty() {
        return accounts.isEmpty();
    }

    /**
     * Replaces the saved account with the same server and login, or adds a new one.
     */
    public static void addOrUpdate(UserAccount account) {
        synchronized (AccountStorage.class) {
            int index = accounts.indexOf(account);
            if (index >= 0) {
                // The old instance is replaced, not updated, so references obtained earlier keep
                // the old values.
                accounts.set(index, account);
            } else {
                accounts.add(account);
            }
            save();
        }
        // Called outside the lock so the observer runs without blocking other threads that use the
        // storage.
        notifyChanged();
    }

    /**
     * Removing the current account also clears the session in Pref and marks the current account
     * as deleted.
     */
    public static void remove(UserAccount account) {
        synchronized (AccountStorage.class) {
            // fromPreferences re-enters the same lock; the check and the removal run in two
            // separate locked blocks.
            if (account.equals(fromPreferences())) {
                Authorization.clearData();
                currentAccountWasDeleted = true;
            }
        }
        removeWithoutClearingPrefs(account);
    }

    /**
     * Used when an account is edited: the session in Pref stays as it is.
     */
    public static void removeWithoutClearingPrefs(UserAccount account) {
        synchronized (AccountStorage.class) {
            accounts.remove(account);
            save();
        }
        notifyChanged();
    }

    public static synchronized boolean currentAccountWasDeleted() {
        return currentAccountWasDeleted;
    }

    public static synchronized void resetCurrentAccountDeletionStatus() {
        currentAccountWasDeleted = false;
    }

    /**
     * The observer hears of every change, on the thread that made it.
     */
    public static synchronized void setDataSetObserver(DataSetObserver observer) {
        dataSetObserver = observer;
    }

    private static void notifyChanged() {
        DataSetObserver observer;
        synchronized (AccountStorage.class) {
            observer = dataSetObserver;
        }
        if (observer != null) {
            observer.onChanged();
        }
    }

    /**
     * Callers hold the class lock. The whole list is rewritten every time; if any account fails to
     * convert, nothing is written and the stored array keeps its previous contents.
     */
    private static void save() {
        JSONArray json = new JSONArray();
        try {
            for (UserAccount account : accounts) {
                json.put(toJson(account));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        preferences().edit().putString(ACCOUNTS, json.toString()).apply();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(UserAccount account) throws JSONException {
        return new JSONObject()
                .put("accountType", account.accountType == null ? null : account.accountType.name())
                .put("serverUrl", account.serverUrl.toString())
                .put("login", account.login)
                .put("password", account.password)
                .put("avatarUrl", account.avatarUrl == null ? null : account.avatarUrl.toString())
                .put("pushNotificationId", account.pushNotificationId)
                .put("lastMenuPageUrl", account.lastMenuPageUrl)
                .put("lastContentPageUrl", account.lastContentPageUrl)
                .put("askedForAndroidContactsSync", account.askedForAndroidContactsSync);
    }

    private static UserAccount fromJson(JSONObject json) throws JSONException, MalformedURLException {
        String accountType = optString(json, "accountType");
        UserAccount account = new UserAccount(
                accountType == null ? null : Authorization.AuthType.valueOf(accountType),
                new URL(json.getString("serverUrl")),
                optString(json, "login"),
                optString(json, "password"));

        String avatarUrl = optString(json, "avatarUrl");
        account.avatarUrl = avatarUrl == null ? null : new URL(avatarUrl);
        account.pushNotificationId = optString(json, "pushNotificationId");
        account.lastMenuPageUrl = optString(json, "lastMenuPageUrl");
        account.lastContentPageUrl = optString(json, "lastContentPageUrl");
        // A missing flag reads as false.
        account.askedForAndroidContactsSync = json.optBoolean("askedForAndroidContactsSync");
        return account;
    }

    // null for a missing key (JSONObject.put leaves out null values)
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
