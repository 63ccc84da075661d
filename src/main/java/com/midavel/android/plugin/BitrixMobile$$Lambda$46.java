/*
 * Adapts an RxJava Action1 that receives an Authorization.Response. Each call passes that
 * response, together with two captured Option values, to _lambda$BasicAuth$32 on a captured
 * BitrixMobile.
 */
package com.midavel.android.plugin;

import com.midavel.android.auth.Authorization;
import com.googlecode.totallylazy.Option;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final /* synthetic */ class BitrixMobile$$Lambda$46 implements Action1 {
    /**
     * The receiver of the forwarded instance call. Holding it keeps that BitrixMobile reachable
     * for as long as this action is held.
     */
    private final BitrixMobile arg$1;
    private final Option arg$2;
    private final Option arg$3;

    private BitrixMobile$$Lambda$46(BitrixMobile bitrixMobile, Option option, Option option2) {
        this.arg$1 = bitrixMobile;
        this.arg$2 = option;
        this.arg$3 = option2;
    }

    private static Action1 get$Lambda(BitrixMobile bitrixMobile, Option option, Option option2) {
        return new BitrixMobile$$Lambda$46(bitrixMobile, option, option2);
    }

    public static Action1 lambdaFactory$(BitrixMobile bitrixMobile, Option option, Option option2) {
        return new BitrixMobile$$Lambda$46(bitrixMobile, option, option2);
    }

    @LambdaForm$Hidden
    public void call(Object obj) {
        // The two Options are passed in the order they were captured. An argument that is not an
        // Authorization.Response throws ClassCastException.
        this.arg$1._lambda$BasicAuth$32(this.arg$2, this.arg$3, (Authorization.Response) obj);
    }
}
