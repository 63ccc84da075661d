/*
 * Receives Herald events and passes them to PostingForm._lambda$onViewCreated$9 as
 * ConfigurationChange objects. The form is captured at creation, and each lambdaFactory$ call
 * gives a new handler.
 */
package com.midavel.android.posting_form;

import com.midavel.android.context.ConfigurationChange;
import com.midavel.android.events.Herald;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated9Handler implements Herald.EventHandler {
    private final PostingForm postingForm;

    private OnViewCreated9Handler(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static Herald.EventHandler newInstance(PostingForm postingForm) {
        return new OnViewCreated9Handler(postingForm);
    }

    public static Herald.EventHandler lambdaFactory$(PostingForm postingForm) {
        return new OnViewCreated9Handler(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void handleEvent(Object event) {
        // Any event that is not a ConfigurationChange (or null) throws ClassCastException here, so
        // this handler fits only that event type.
        postingForm._lambda$onViewCreated$9((ConfigurationChange) event);
    }
}
