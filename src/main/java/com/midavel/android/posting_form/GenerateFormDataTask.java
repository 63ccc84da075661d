/*
 * Runnable that holds a consumer of form-data maps and a box for such a map, and when run passes
 * both to the static PostingForm._lambda$generateFormData$7.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.util.HashMap;

final class GenerateFormDataTask implements Runnable {

    public static Runnable lambdaFactory$(
            final Fn.VoidUnary<HashMap<String, ?>> consumer,
            final Fn.Box<HashMap<String, ?>> box) {
        return new GenerateFormDataTask(consumer, box);
    }

    private final Fn.VoidUnary<HashMap<String, ?>> consumer;
    /**
     * Held by reference, so the static method gets the same box the creator passed in.
     */
    private final Fn.Box<HashMap<String, ?>> box;

    private GenerateFormDataTask(
            final Fn.VoidUnary<HashMap<String, ?>> consumer,
            final Fn.Box<HashMap<String, ?>> box) {
        this.consumer = consumer;
        this.box = box;
    }

    @Override
    public void run() {
        PostingForm._lambda$generateFormData$7(consumer, box);
    }
}
