/*
 * Holds the display state of one navigation entry: its fragment, plus action bar settings such as
 * buttons, title and description text with optional colors, an icon, a background, title gravity,
 * a modal flag and a context menu. Optional values sit in Option fields that start empty, and the
 * text fields start as empty strings, so getters return no null unless a setter was given one.
 * Apart from plain accessors, a page reacts to removal notifications by unsubscribing from
 * BitrixMobile.events, and to badge updates by refreshing matching button counters through the UI
 * handler.
 */
package com.midavel.android.navigation;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.midavel.android.Utils;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.widgets.ContextMenu;
import com.googlecode.totallylazy.Option;

public class Page {
    private Option<View> leftButton = Option.none();
    private Option<View> rightButton = Option.none();

    private TitleGravity titleGravity = TitleGravity.LEFT;

    private Option<Drawable> actionbarBackgroundDrawable = Option.none();
    private Option<Integer> titleColor = Option.none();
    private Option<Integer> descriptionColor = Option.none();

    private String title = "";
    private String description = "";
    private Option<Bitmap> icon = Option.none();

    private Option<TitleOnClickListener> titleOnClickListener = Option.none();

    private boolean usingBx24ModernStyle = false;

    /**
     * Navigator.addPage opens a modal page on a new ordinary layer instead of the current one.
     */
    private boolean isModal = false;

    private Option<ContextMenu> contextMenu = Option.none();

    /**
     * Fixed at construction; it is the content this page shows.
     */
    private final Fragment fragment;

    public Page(Fragment fragment) {
        this.fragment = fragment;
    }

    public <T extends Page> T as(Class<T> clazz) {
        // Throws ClassCastException when this page is not an instance of clazz.
        return clazz.cast(this);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Option<View> getLeftButton() {
        return leftButton;
    }

    public void setLeftButton(Option<View> button) {
        this.leftButton = button;
    }

    public Option<View> getRightButton() {
        return rightButton;
    }

    public void setRightButton(Option<View> button) {
        this.rightButton = button;
    }

    public TitleGravity getTitleGravity() {
        return titleGravity;
    }

    public void setTitleGravity(TitleGravity titleGravity) {
        this.titleGravity = titleGravity;
    }

    public Option<Drawable> getActionbarBackgroundDrawable() {
        return actionbarBackgroundDrawable;
    }

    public void setActionbarBackgroundDrawable(Option<Drawable> drawable) {
        actionbarBackgroundDrawable = drawable;
    }

    public Option<Integer> getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Option<Integer> titleColor) {
        this.titleColor = titleColor;
    }

    public Option<Integer> getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(Option<Integer> descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Option<Bitmap> getIcon() {
        return icon;
    }

    public void setIcon(Option<Bitmap> icon) {
        this.icon = icon;
    }

    public Option<TitleOnClickListener> getTitleOnClickListener() {
        return titleOnClickListener;
    }

    public void setTitleOnClickListener(Option<TitleOnClickListener> titleOnClickListener) {
        this.titleOnClickListener = titleOnClickListener;
    }

    public boolean isUsingBx24ModernStyle() {
        return usingBx24ModernStyle;
    }

    public void setUsingBx24ModernStyle(boolean usingBx24ModernStyle) {
        this.usingBx24ModernStyle = usingBx24ModernStyle;
    }

    public boolean isModal() {
        return isModal;
    }

    public void setIsModal(boolean isModal) {
        this.isModal = isModal;
    }

    public Option<ContextMenu> getContextMenu() {
        return contextMenu;
    }

    public void setContextMenu(Option<ContextMenu> contextMenu) {
        this.contextMenu = contextMenu;
    }

    public void onRefreshComplete() {
        // no-op
    }

    public void onRemoved(PageRemoved notification) {
        // unsubscribe only itself from events
        if (notification.page == this) {
            BitrixMobile.events.unsubscribe(this);
        }
    }

    /**
     * Both buttons are checked on their own, so a single code can update the badges on both, and
     * each defined button is cast to ActionBarButton, which throws for any other View.
     */
    public void onBadgeButtonUpdated(String code, final int value) {
        if (rightButton.isDefined()) {
            updateButtonBadge((ActionBarButton) rightButton.get(), code, value);
        }

        if (leftButton.isDefined()) {
            updateButtonBadge((ActionBarButton) leftButton.get(), code, value);
        }
    }

    private void updateButtonBadge(final ActionBarButton button, String code, final int value) {
        String buttonCode = button.settings.badgeCode;

        // A button without a badge code is skipped, and otherwise the codes must match exactly.
        if (buttonCode != null && buttonCode.equals(code)) {
            // The counter changes when UI_HANDLER runs the posted runnable, not during this call.
            Utils.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    button.setBadgeCounter(value);
                }
            });
        }
    }

    /**
     * Callback for taps on the title, with the shape of Fn.VoidProcedure.
     */
    public interface TitleOnClickListener extends Fn.VoidProcedure {
    }

    /**
     * Alignment of the title text, where a new Page starts with LEFT.
     */
    public enum TitleGravity {
        LEFT,
        CENTER
    }
}
