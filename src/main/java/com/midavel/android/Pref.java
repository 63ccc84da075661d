/*
 * Every getter and setter goes straight to SharedPreferences under a fixed key, so a value set
 * through one Pref is read back through any other as soon as the setter returns. String setters
 * route through putString, which deletes the key on null instead of storing it, so getters fall
 * back to their defaults. Booleans default to false and the language to DEFAULT_LANGUAGE. Site
 * maps are kept as JSON text under a key made from the server URL and rebuilt into SiteMap objects
 * on read.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed facade over the "Pref" shared preferences: the current session (server, account, auth
 * status), the last server response, the UI language and the app maps saved per server. Holds no
 * state of its own, so every injected instance sees the same values.
 */
public class Pref {
    private static final String FILE_NAME = "Pref";

    private static final String SERVER = "server";
    private static final String AUTH_STATUS = "authStatus";
    private static final String ACCOUNT_TYPE = "accountType";
    private static final String USER_NAME = "userName";
    private static final String PASSWORD = "password";
    private static final String PUSH_NOTIFICATION_ID = "pushNotificationId";
    private static final String LAST_MENU_PAGE_URL = "lastMenuPageUrl";
    private static final String LAST_CONTENT_PAGE_URL = "lastContentPageUrl";
    private static final String CHECK_URL = "checkUrl";
    private static final String LAST_RESPONSE = "lastResponse";
    private static final String LAST_SUCCESS_URL = "lastSuccessUrl";
    private static final String MODERN_STYLE_FLAG = "modernStyleFlag";
    private static final String LANGUAGE = "bitrixMobileLanguage";
    private static final String LAST_VERSION = "lastVersion";
    // followed by the server URL
    private static final String SITE_MAP = "siteMap:";

    // AppActivity falls back to English for any language it cannot map
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Android hands back the same underlying preferences object for the same file name, so
     * separate Pref instances never diverge.
     */
    private final SharedPreferences preferences;

    @Inject
    public Pref(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when no server is stored or the stored one is not a valid URL.
     */
    public URL getServer() {
        String server = preferences.getString(SERVER, null);
        try {
            // A stored string that fails to parse is treated like no server at all, so callers
            // need only test for null.
            return server == null ? null : new URL(server);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setServer(URL server) {
        // Passing null removes the key, after which getServer returns null again.
        putString(SERVER, server == null ? null : server.toString());
    }

    public boolean getAuthStatus() {
        return preferences.getBoolean(AUTH_STATUS, false);
    }

    public void setAuthStatus(boolean authStatus) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value.
        preferences.edit().putBoolean(AUTH_STATUS, authStatus).apply();
    }

    /**
     * Stores the credentials and type of the account. Server, push id and last page URLs have
     * their own setters.
     */
    public void setAccount(UserAccount account) {
        // The enum's name is stored so AccountStorage.fromPreferences can turn it back with
        // AuthType.valueOf; a null type removes the key.
        putString(ACCOUNT_TYPE, account.accountType == null ? null : account.accountType.name());
        // A null login or password removes the stored one rather than keeping the old value.
        setUserName(account.login);
        setPassword(account.password);
    }

    public String getAccountType() {
        return preferences.getString(ACCOUNT_TYPE, null);
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, null);
    }

    public void setUserName(String userName) {
        putString(USER_NAME, userName);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    public void setPassword(String password) {
        putString(PASSWORD, password);
    }

    public String getPushNotificationId() {
        return preferences.getString(PUSH_NOTIFICATION_ID, null);
    }

    public void setPushNotificationId(String pushNotificationId) {
        putString(PUSH_NOTIFICATION_ID, pushNotificationId);
    }

    public String getLastMenuPageUrl() {
        return preferences.getString(LAST_MENU_PAGE_URL, null);
    }

    public void setLastMenuPageUrl(String url) {
        putString(LAST_MENU_PAGE_URL, url);
    }

    public String getLastContentPageUrl() {
        return preferences.getString(LAST_CONTENT_PAGE_URL, null);
    }

    public void setLastContentPageUrl(String url) {
        putString(LAST_CONTENT_PAGE_URL, url);
    }

    public void setCheckUrl(String checkUrl) {
        putString(CHECK_URL, checkUrl);
    }

    public String getLastResponse() {
        return preferences.getString(LAST_RESPONSE, null);
    }

    public void setLastResponse(String response) {
        putString(LAST_RESPONSE, response);
    }

    public String getLastSuccessUrl() {
        return preferences.getString(LAST_SUCCESS_URL, null);
    }

    public void setLastSuccessUrl(String url) {
        putString(LAST_SUCCESS_URL, url);
    }

    public boolean getModernStyleFlag() {
        return preferences.getBoolean(MODERN_STYLE_FLAG, false);
    }

    public void setModernStyleFlag(boolean modernStyle) {
        preferences.edit().putBoolean(MODERN_STYLE_FLAG, modernStyle).apply();
    }

    public String getBitrixMobileLanguage() {
        // Returned both when nothing was ever set and after setBitrixMobileLanguage(null) removed
        // the key.
        return preferences.getString(LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setBitrixMobileLanguage(String language) {
        putString(LANGUAGE, language);
    }

    public String getLastVersion() {
        return preferences.getString(LAST_VERSION, null);
    }

    public void setLastVersion(String version) {
        putString(LAST_VERSION, version);
    }

    /**
     * Saved under the map's own server, replacing the map saved for it before.
     */
    public void saveSiteMap(SiteMap siteMap) throws JSONException {
        // The key is SITE_MAP followed by the server's toString, so getSiteMap finds the map only
        // for a URL with exactly the same text; the stored JSON is the copy toJson makes.
        putString(SITE_MAP + siteMap.getServer(), siteMap.toJson().toString());
    }

    /**
     * Null when no map was saved for the server (or the server is null).
     */
    public SiteMap getSiteMap(URL server) {
        // A null server never reaches the lookup, so no key built from a null server is read.
        String json = server == null ? null : preferences.getString(SITE_MAP + server, null);
        if (json == null) {
            return null;
        }
        try {
            // The given server is only the fallback: a valid "server" value inside the saved JSON
            // takes its place in the rebuilt map.
            return new SiteMap(server, new JSONObject(json));
        } catch (JSONException e) {
            // Stored text that is not valid JSON yields null, the same as no map.
            e.printStackTrace();
            return null;
        }
    }

    // null removes the key, so a getter returns its default again
    private void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
