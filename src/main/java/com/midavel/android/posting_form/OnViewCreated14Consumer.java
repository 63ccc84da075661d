/*
 * Feeds a String value into PostingForm._lambda$onViewCreated$14 together with an ImageView
 * captured when the consumer was built. Each consumer is therefore tied to one form and one image
 * view.
 */
package com.midavel.android.posting_form;

import android.widget.ImageView;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated14Consumer implements Fn.VoidUnary {
    private final PostingForm postingForm;

    /**
     * Fixed per consumer, so the same consumer always targets this image view.
     */
    private final ImageView imageView;

    private OnViewCreated14Consumer(PostingForm postingForm, ImageView imageView) {
        this.postingForm = postingForm;
        this.imageView = imageView;
    }

    private static Fn.VoidUnary newInstance(PostingForm postingForm, ImageView imageView) {
        return new OnViewCreated14Consumer(postingForm, imageView);
    }

    public static Fn.VoidUnary lambdaFactory$(PostingForm postingForm, ImageView imageView) {
        return new OnViewCreated14Consumer(postingForm, imageView);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object value) {
        // The captured image view comes first and the incoming value second, and the value must be
        // a String or null.
        postingForm._lambda$onViewCreated$14(imageView, (String) value);
    }
}
