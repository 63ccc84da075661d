/*
 * Sends a Herald event to the PostingForm captured at creation. The event is narrowed to
 * ConfigurationChange before the form's _lambda$initAttachments$19 handles it, and each
 * lambdaFactory$ call yields its own handler.
 */
package com.midavel.android.posting_form;

import com.midavel.android.context.ConfigurationChange;
import com.midavel.android.events.Herald;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments19Handler implements Herald.EventHandler {
    private final PostingForm postingForm;

    private InitAttachments19Handler(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static Herald.EventHandler newInstance(PostingForm postingForm) {
        return new InitAttachments19Handler(postingForm);
    }

    public static Herald.EventHandler lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments19Handler(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void handleEvent(Object event) {
        // Only ConfigurationChange events (or null) can pass here; any other event type throws
        // ClassCastException before the form is reached.
        postingForm._lambda$initAttachments$19((ConfigurationChange) event);
    }
}
