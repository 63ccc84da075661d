/*
 * Plain holder with public fields, all null until set; nothing here validates or persists them.
 */
package com.midavel.android.accounts;

import java.net.URL;

/**
 * Account record of the older storage format; UserAccount(Account) takes it over.
 */
public class Account {
    public URL serverUrl = null;
    public String login = null;
    public String password = null;
    public URL avatarUrl = null;
    public String pushNotificationId = null;
}
