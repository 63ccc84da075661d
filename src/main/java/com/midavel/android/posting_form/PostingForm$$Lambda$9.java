/*
 * Adapts PostingForm's static _lambda$generateRecipients$8 to the totallylazy Callable2 interface.
 * It casts the first argument to JSONObject and the second to Group, and lambdaFactory$ returns
 * one shared instance.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Group;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class PostingForm$$Lambda$9 implements Callable2 {
    private static final PostingForm$$Lambda$9 instance = new PostingForm$$Lambda$9();

    private PostingForm$$Lambda$9() {
    }

    public static Callable2 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj, Object obj2) {
        try {
            return PostingForm._lambda$generateRecipients$8((JSONObject) obj, (Group) obj2);
        } catch (Throwable undeclared$) {
            // Any Throwable, checked ones included, leaves unchanged rather than wrapped, even
            // though call declares no exceptions.
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is and the
        // RuntimeException return type is never produced.
        throw (T) thrown;
    }
}
