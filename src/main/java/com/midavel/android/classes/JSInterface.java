package com.midavel.android.classes;

import android.content.Context;

/**
 * The object pages reach as "Bitrix24Android" (WebViewFragment adds it to every page's web view).
 * No code of the app and no page contract in it calls a method of this object, so it exposes
 * none; it only keeps the name defined for page scripts that test for it.
 */
public class JSInterface {

    public JSInterface(Context context) {
    }
}
