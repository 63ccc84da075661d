/*
 * Turns a PostingForm cancel into a call on a captured BitrixMobile. onCancel passes the captured
 * JSONObject and the JSONObject it receives to _lambda$showPostForm$4.
 */
package com.midavel.android.plugin;

import com.midavel.android.posting_form.PostingForm;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class BitrixMobile$$Lambda$6 implements PostingForm.OnCancelListener {
    private final BitrixMobile arg$1;
    /**
     * Captured at construction and distinct from the JSONObject given to onCancel. It always comes
     * first in the forwarded call.
     */
    private final JSONObject arg$2;

    private BitrixMobile$$Lambda$6(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        this.arg$1 = bitrixMobile;
        this.arg$2 = jsonObject;
    }

    private static PostingForm.OnCancelListener get$Lambda(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$6(bitrixMobile, jsonObject);
    }

    public static PostingForm.OnCancelListener lambdaFactory$(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$6(bitrixMobile, jsonObject);
    }

    @LambdaForm$Hidden
    public void onCancel(JSONObject jsonObject) {
        // The received object is passed second, and the same captured receiver handles every
        // cancel.
        this.arg$1._lambda$showPostForm$4(this.arg$2, jsonObject);
    }
}
