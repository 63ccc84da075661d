/*
 * Hides whatever ContextMenu it is applied to, as a stateless Fn.VoidUnary shared through one
 * instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.widgets.ContextMenu;

final class HideContextMenuAction implements Fn.VoidUnary {
    private static final HideContextMenuAction instance = new HideContextMenuAction();

    private HideContextMenuAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    /**
     * Non-ContextMenu arguments throw ClassCastException.
     */
    @Override
    public void apply(Object o) {
        ((ContextMenu) o).hide();
    }
}
