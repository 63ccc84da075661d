/*
 * Takes a String and passes it to the static ListFragment.reloadData, as one shared stateless
 * Fn.VoidUnary.
 */
package com.midavel.android.plugin;

import com.midavel.android.fragments.ListFragment;
import com.midavel.android.functional.Fn;

final class ReloadListDataAction implements Fn.VoidUnary {
    private static final ReloadListDataAction instance = new ReloadListDataAction();

    private ReloadListDataAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o) {
        // Non-String input throws ClassCastException.
        ListFragment.reloadData((String) o);
    }
}
