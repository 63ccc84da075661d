/*
 * JSONObject consumer that pairs each object with the ImageButton captured at creation and passes
 * both to the form's _lambda$initEmoticons$33.
 */
package com.midavel.android.posting_form;

import android.widget.ImageButton;

import com.midavel.android.functional.Fn;

import org.json.JSONObject;

final class EmoticonButtonConsumer implements Fn.VoidUnary<JSONObject> {
    public static Fn.VoidUnary<JSONObject> lambdaFactory$(final PostingForm form, final ImageButton target) {
        return new EmoticonButtonConsumer(form, target);
    }

    private final PostingForm form;
    private final ImageButton target;

    private EmoticonButtonConsumer(final PostingForm form, final ImageButton target) {
        this.form = form;
        this.target = target;
    }

    @Override
    public void apply(final JSONObject json) {
        form._lambda$initEmoticons$33(target, json);

    }
}
