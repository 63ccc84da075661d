/*
 * Builds a web page for navigation from push notification parameters. Before reading them, it
 * removes the current page and every page after it when the current page is marked to be replaced
 * by new pages. That removal happens even when no page is built. The "modal", "unique" and
 * "bx24ModernStyle" flags are read with Utils.yesOrTrue. The result is null when the URL is empty
 * or UrlRecognizer rejects it.
 */
package com.midavel.android.utils;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.json.JSONObject;

public class PageUtils {

    public static WebViewPage createPageFromPush(AppActivity activity, JSONObject params) {
        WebViewPage result = null;

        Page currentPage = activity.getNavigator().getCurrentPage();

        if (currentPage instanceof WebViewPage &&
            currentPage.as(WebViewPage.class).isReplacedByNewPages())
        {
            activity.getNavigator().removeCurrentAndSubsequentPages();
        }

        String data = params.optString("data", "");
        String title = params.optString("title", "");
        String page_url = params.optString("url", "");
        // optString without a default gives an empty string for a missing key, so an absent flag
        // is read as that string.
        boolean is_modal = Utils.yesOrTrue(params.optString("modal"));
        boolean is_unique = Utils.yesOrTrue(params.optString("unique"));
        boolean bx24ModernStyle = Utils.yesOrTrue(params.optString("bx24ModernStyle"));

        if (!page_url.isEmpty()) {
            UrlRecognizer recognizedUrl = UrlRecognizer.get(page_url);
            if (recognizedUrl.isValid()) {
                // The fragment loads the recognized final URL rather than the raw one from the
                // push.
                final WebViewFragment fragment = new WebViewFragment(recognizedUrl.getFinalUrl(), activity);
                result = new WebViewPage(fragment);
                result.setUsingBx24ModernStyle(bx24ModernStyle);
                result.setIsModal(is_modal);
                result.setIsUnique(is_unique);
                // data defaults to an empty string, so a push without data still passes "" to the
                // fragment.
                if (data != null) {
                    fragment.setData(data);
                }

                if (title != null) {
                    result.setTitle(title);
                }
            }
        }

        return result;
    }
}
