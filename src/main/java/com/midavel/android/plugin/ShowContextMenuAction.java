/*
 * Shows whatever ContextMenu it is applied to, through one shared stateless Fn.VoidUnary;
 * HideContextMenuAction is its counterpart.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.widgets.ContextMenu;

final class ShowContextMenuAction implements Fn.VoidUnary {
    private static final ShowContextMenuAction instance = new ShowContextMenuAction();

    private ShowContextMenuAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    /**
     * Non-ContextMenu arguments throw ClassCastException.
     */
    @Override
    public void apply(Object o) {
        ((ContextMenu) o).show();
    }
}
