/*
 * Binds a ListFragment and a TableSettings to BitrixMobile._lambda$createUserDefinedList$24 as an
 * Fn.VoidUnary. The static method then runs with the WebViewFragment that is later passed to
 * apply.
 */
package com.midavel.android.plugin;

import com.midavel.android.fragments.ListFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.web.WebViewFragment;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$37 implements Fn.VoidUnary {
    private final ListFragment arg$1;
    private final TableSettings arg$2;

    private BitrixMobile$$Lambda$37(ListFragment listFragment, TableSettings tableSettings) {
        this.arg$1 = listFragment;
        this.arg$2 = tableSettings;
    }

    private static Fn.VoidUnary get$Lambda(ListFragment listFragment, TableSettings tableSettings) {
        return new BitrixMobile$$Lambda$37(listFragment, tableSettings);
    }

    /**
     * Each call builds a new object, because the captured pair can differ from one use to the
     * next.
     */
    public static Fn.VoidUnary lambdaFactory$(ListFragment listFragment, TableSettings tableSettings) {
        return new BitrixMobile$$Lambda$37(listFragment, tableSettings);
    }

    @LambdaForm$Hidden
    public void apply(Object obj) {
        // The captured pair is passed first, unchanged, and the argument last. Any argument that
        // is not a WebViewFragment throws ClassCastException.
        BitrixMobile._lambda$createUserDefinedList$24(this.arg$1, this.arg$2, (WebViewFragment) obj);
    }
}
