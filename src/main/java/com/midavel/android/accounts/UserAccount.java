/*
 * Holds the credentials and per-account state of one server login: the server URL, login and
 * password, plus the avatar, push notification id and last menu and content page URLs that
 * updateFromAuthorizationResponse fills in after authorization. Identity is the pair of server URL
 * text and login, and equals and hashCode both use only that pair, so two accounts that differ
 * only in password or type compare equal.
 */
package com.midavel.android.accounts;

import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;

import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserAccount {
    
    public Authorization.AuthType accountType = null;
    
    public URL serverUrl = null;
    public String login = null;
    public String password = null;
    
    public URL avatarUrl = null;
    
    public String pushNotificationId = null;
    
    public String lastMenuPageUrl = null;
    public String lastContentPageUrl = null;
    
    public boolean askedForAndroidContactsSync = false;
    
    private UserAccount() {}
    
    public UserAccount(Authorization.AuthType accountType, URL serverUrl, String login, String password) {
        this.accountType = accountType;
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
    }
    
    /**
     * Leaves accountType null; callers that need a type must use the four-argument constructor.
     */
    public UserAccount(URL serverUrl, String login, String password) {
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
    }
    
    /**
     * Copies the credentials, avatar and push id from the Android account; accountType and the
     * last page URLs stay unset.
     */
    public UserAccount(Account androidAccount) {
        this(androidAccount.serverUrl, androidAccount.login, androidAccount.password);
        avatarUrl = androidAccount.avatarUrl;
        pushNotificationId = androidAccount.pushNotificationId;
    }
    
    @Override
    public boolean equals(Object other) {
        // serverUrl and login must be non-null on both sides, or the comparison throws a
        // NullPointerException; URLs compare by their string form, so different text for the same
        // server counts as a different account.
        if (other instanceof UserAccount) {
            UserAccount otherAccount = (UserAccount)other;
            return serverUrl.toString().equals(otherAccount.serverUrl.toString()) && login.equals(otherAccount.login);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().
                append(serverUrl.toString()).
                append(login).
                toHashCode();
    }

    @Override
    public String toString() {
        // Renders the login, the host and the upper-cased protocol, then a port suffix that
        // Utils.formatPortIfNotDefault builds with the format " (port %s)".
        return String.format("\"%s\" at \"%s\" via \"%s\"%s", login, serverUrl.getHost(), serverUrl.getProtocol().toUpperCase(), Utils.formatPortIfNotDefault(serverUrl, " (port %s)"));
    }
    
    /**
     * Returns the server URL with the checkout path appended.
     */
    public URL getAuthorizationUrl() {
        return Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
    }
    
    public String getServerWithPort() {
        return String.format("%s%s", serverUrl.getHost(), Utils.formatPortIfNotDefault(serverUrl, ":%s"));
    }
    
    /**
     * Updates avatar, push notification id and last menu/content page URLs based on the authorization response.
     * @see Authorization
     */
    public void updateFromAuthorizationResponse(Authorization.Response res) {
        avatarUrl = Authorization.getAvatarUrl(serverUrl, res);
        pushNotificationId = Authorization.getPushNotificationID(res);
        
        // The site map's left entry gives the menu page and its main entry gives the content page,
        // and each is resolved against serverUrl.
        final SiteMap siteMap = new SiteMap(serverUrl, res.responseJson);
        lastMenuPageUrl = UrlRecognizer.getFinalURL(siteMap.getLeft(), serverUrl);
        lastContentPageUrl = UrlRecognizer.getFinalURL(siteMap.getMain(), serverUrl);
    }
    
}
