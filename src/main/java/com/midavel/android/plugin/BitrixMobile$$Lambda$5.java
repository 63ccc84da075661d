/*
 * Turns a PostingForm submission into a call on a captured BitrixMobile. onSubmit passes the
 * captured JSONObject and the submitted JSONObject to _lambda$showPostForm$2.
 */
package com.midavel.android.plugin;

import com.midavel.android.posting_form.PostingForm;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class BitrixMobile$$Lambda$5 implements PostingForm.OnSubmitListener {
    private final BitrixMobile arg$1;
    /**
     * Captured at construction and distinct from the JSONObject that onSubmit receives. It always
     * comes first in the forwarded call.
     */
    private final JSONObject arg$2;

    private BitrixMobile$$Lambda$5(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        this.arg$1 = bitrixMobile;
        this.arg$2 = jsonObject;
    }

    private static PostingForm.OnSubmitListener get$Lambda(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$5(bitrixMobile, jsonObject);
    }

    public static PostingForm.OnSubmitListener lambdaFactory$(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$5(bitrixMobile, jsonObject);
    }

    @LambdaForm$Hidden
    public void onSubmit(JSONObject jsonObject) {
        // The submitted object is passed second, with the same captured receiver used for every
        // submission.
        this.arg$1._lambda$showPostForm$2(this.arg$2, jsonObject);
    }
}
