/*
 * Consumer of Cordova PluginResult objects that passes each result to the bound form's
 * _lambda$takePicture$37 without looking at its status.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import org.apache.cordova.PluginResult;

final class TakePictureConsumer implements Fn.VoidUnary<PluginResult> {
    /**
     * Makes a new consumer on each call for the given form.
     */
    public static Fn.VoidUnary<PluginResult> lambdaFactory$(final PostingForm form) {
        return new TakePictureConsumer(form);
    }

    private final PostingForm form;

    private TakePictureConsumer(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void apply(final PluginResult pluginResult) {
        form._lambda$takePicture$37(pluginResult);
    }
}
