/*
 * Holds the parameter JSON for one popup notice and reads each display option from it with a fixed
 * default, so a missing key never throws. The constructor builds the notice's view at once through
 * PopupNotificationView, which calls back into these getters. That makes the parameter object the
 * single source for both the view and any later tap, hide or grouping handling. The display parent
 * is the only mutable state and is set from outside after construction.
 */
package com.midavel.android.popup_notifications;

import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

import org.json.JSONObject;

public class PopupNotification {
    private final JSONObject params;
    private final View notificationView;
    private Object displayParent;

    public PopupNotification(AppActivity activity, JSONObject params) {
        // Must be assigned before the view is built, because createView reads every style option
        // through the getters on this object.
        this.params = params;
        PopupNotificationView popupNotificationView = new PopupNotificationView(activity, this);
        this.notificationView = popupNotificationView.createView();
    }

    public String getMessage() {
        return this.params.optString("message", "error");
    }

    public String getContentType() {
        return params.optString("contentType", "text");
    }

    public String getColor() {
        return this.params.optString("color", "#000000");
    }

    public String getTextColor() {
        return this.params.optString("textColor", "#ffffff");
    }

    public String getBottomBorderColor() {
        // Falls back to the background color, so the border blends in unless a separate color is
        // given.
        return this.params.optString("bottomBorderColor", this.getColor());
    }

    public boolean isUseCloseButton() {
        // Flags are read as strings with a "false" default and interpreted by Utils.yesOrTrue.
        return Utils.yesOrTrue(this.params.optString("useCloseButton", "false"));
    }

    public int getMaxLines() {
        // Zero means no limit: the view skips setMaxLines for it.
        return this.params.optInt("maxLines", 0);
    }

    public String getAlign() {
        return this.params.optString("align", "center");
    }

    public int getIndicatorHeight() {
        // Zero keeps the icon slot's layout size, and the corner radius is then based on the
        // bitmap's own height.
        return this.params.optInt("indicatorHeight", 0);
    }

    public String getImageURL() {
        return this.params.optString("imageURL", "");
    }

    public String getIconName() {
        return this.params.optString("iconName", "");
    }

    public boolean isUseLoader() {
        return Utils.yesOrTrue(this.params.optString("useLoader", "false"));
    }

    public String getLoaderColor() {
        return this.params.optString("loaderColor", "#ffffff");
    }

    public int getImageBorderRadius() {
        return this.params.optInt("imageBorderRadius", 0);
    }

    public JSONObject getParams() {
        return params;
    }

    public String getGroupId() {
        // Notices without a groupId all share the "common" group.
        return params.optString("groupId", "common");
    }

    public String getId() {
        return params.optString("id", "");
    }

    public Object getOwner() {
        return params.opt("owner");
    }

    public boolean isGlobal() {
        return Utils.yesOrTrue(this.params.optString("isGlobal", "false"));
    }

    public boolean isHideOnTap() {
        return Utils.yesOrTrue(this.params.optString("hideOnTap", "false"));
    }

    public View getNotificationView() {
        return notificationView;
    }

    public String getOnTap() {
        return this.params.optString("onTap", "");
    }

    public String getOnHideAfter() {
        return this.params.optString("onHideAfter", "");
    }

    /**
     * Zero when absent; the value is returned raw and interpreted by callers.
     */
    public long getAutoHideTimeout() {
        return this.params.optLong("autoHideTimeout", 0L);
    }

    public Object getExtra() {
        return params.opt("extra");
    }

    public Object getDisplayParent() {
        return displayParent;
    }

    public void setDisplayParent(Object displayParent) {
        this.displayParent = displayParent;
    }
}
