package com.midavel.android.popup_notifications;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.BitrixProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PopupNotificationView {
    PopupNotification notice;
    AppActivity activity;

    private NotificationIconTarget notificationIconTarget;
    private View noticeIconFlipper;

    /**
     * Only stores its inputs; nothing is inflated until createView is called.
     */
    public PopupNotificationView(AppActivity activity, PopupNotification notice) {
        this.activity = activity;
        this.notice = notice;
    }

    /**
     * Inflates the notice layout and applies every style option before returning it.
     * Color.parseColor throws IllegalArgumentException on an unparsable color string, so a bad
     * color in the parameters makes construction fail. The icon slot takes one of three paths: a
     * loader, a local bitmap found by icon name, or a remote image by URL. With a local or remote
     * image, the flipper becomes visible only after placeIcon runs. With no icon name match and an
     * empty URL, it is never made visible by this code.
     */
    protected View createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View noticeView = layoutInflater.inflate(R.layout.notification,null);

        View noticeMessage = getViewById(noticeView, R.id.noticeMessage);
        noticeIconFlipper = getViewById(noticeView, R.id.noticeIconFlipper);
        View noticeIcon = getViewById(noticeView, R.id.noticeIcon);

        // background color
        AndroidCompatibility.setViewBackground(noticeView, new ColorDrawable(Color.parseColor(notice.getColor())));

        // bottom border color
        AndroidCompatibility.setViewBackground(getViewById(noticeView, R.id.bottomBorder), new ColorDrawable(Color.parseColor(notice.getBottomBorderColor())));

        setContentGravity(getViewById(noticeView, R.id.contentContainer), notice.getAlign());
        setIconSize(noticeIconFlipper, notice.getIndicatorHeight());

        if (notice.isUseLoader()) {
            BitrixProgressBar progressBar = (BitrixProgressBar) getViewById(noticeView, R.id.noticeProgress);
            progressBar.setColor(Color.parseColor(notice.getLoaderColor()));
            ((ViewFlipper) noticeIconFlipper).showNext();
            noticeIconFlipper.setVisibility(View.VISIBLE);
        } else {
            Bitmap bitmap = getLocalBitmapResource(notice.getIconName());
            if (bitmap != null) {
                placeIcon(noticeIcon, bitmap, notice.getIndicatorHeight(), notice.getImageBorderRadius());
            } else {
                setRemoteIcon(noticeIcon, notice.getImageURL(), notice.getIndicatorHeight(), notice.getImageBorderRadius());
            }
        }

        ((TextView) noticeMessage).setTextColor(Color.parseColor(notice.getTextColor()));
        setMaxLines(noticeMessage, notice.getMaxLines());
        setContentType(noticeMessage, notice.getContentType(), notice.getMessage());

        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        getViewById(noticeView, R.id.closeBtn).setVisibility(notice.isUseCloseButton() ? View.VISIBLE : View.GONE);
        return noticeView;
    }

    private View getViewById(View container, int viewId) {
        return container.findViewById(viewId);
    }

    /**
     * The side is multiplied by the activity's scale factor and truncated to whole pixels, e.g. 25
     * with a factor of 1.5 gives 37.5, so 37 px. Zero leaves the layout's own size.
     */
    private void setIconSize(View iconFlipper, int side) {
        if (side != 0) {
            int squareSidePx = (int)(side * activity.displayInfo.getScaleFactor());
            LinearLayout.LayoutParams iconFlipperLayoutParams = (LinearLayout.LayoutParams) iconFlipper.getLayoutParams();
            iconFlipperLayoutParams.height = squareSidePx;
            iconFlipperLayoutParams.width = squareSidePx;
            iconFlipper.setLayoutParams(iconFlipperLayoutParams);
        }
    }

    /**
     * Only Bitmap entries of the app config's button types are used. An unknown name or any other
     * kind of entry returns null, which sends createView to the URL path.
     */
    private Bitmap getLocalBitmapResource(String iconName) {
        Object resource = activity.getAppConfig().buttons.types.get(iconName);
        return (resource instanceof Bitmap) ? (Bitmap) resource : null;
    }

    /**
     * An empty URL loads nothing. The target is kept in a field because Picasso holds targets only
     * weakly, and a target held nowhere else could be collected before the image arrives.
     */
    private void setRemoteIcon(View icon, final String url, int indicatorHeight, int imageBorderRadius) {
        if (!url.isEmpty()) {
            notificationIconTarget = new NotificationIconTarget(icon, indicatorHeight, imageBorderRadius);
            // Picasso's into() must be called on the main thread, hence runOnUiThread.
            activity.runOnUiThread(() -> activity.getPicasso().load(UrlRecognizer.getFinalURL(url)).into(notificationIconTarget));
        }
    }

    /**
     * Also called from the Picasso target, so the view changes are posted to the UI thread.
     */
    private void placeIcon(View icon, Bitmap bitmap, int indicatorHeight, int imageBorderRadius) {
        // the border radius is given as a percentage of the icon height
        float height =  indicatorHeight == 0 ? bitmap.getHeight() : (float) indicatorHeight;
        // Example: indicatorHeight 40, scale factor 2 and radius 50 give 40 * 2 * 50 / 100 = 40
        // px, half of an 80 px side, which makes the icon round.
        float borderRadius = height * activity.displayInfo.getScaleFactor() * (float) imageBorderRadius / 100;

        activity.runOnUiThread(() -> {
            ((RoundedImageView) icon).setCornerRadius(borderRadius);
            ((RoundedImageView) icon).setImageBitmap(bitmap);
            noticeIconFlipper.setVisibility(View.VISIBLE);
        });
    }

    private void setMaxLines(View view, int lines) {
        if (lines != 0) {
            ((TextView) view).setMaxLines(lines);
        }
    }

    private void setContentType(View msg, String contentType, String text) {
        // The match ignores case; any other value, including the "text" default, is shown as
        // literal text.
        if (contentType.equalsIgnoreCase("html")) {
            ((TextView) msg).setText(Html.fromHtml(text));
        } else {
            ((TextView) msg).setText(text);
        }
    }

    private void setContentGravity(View contentContainer, String align) {
        // Only "center" changes the layout; any other alignment keeps the container's XML rules.
        if (align.equalsIgnoreCase("center")) {
            RelativeLayout.LayoutParams contentContainerLayoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
            contentContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            contentContainer.setLayoutParams(contentContainerLayoutParams);
        }
    }

    /**
     * Carries the height and radius given at request time so the loaded bitmap goes through the
     * same sizing as a local icon.
     */
    private class NotificationIconTarget implements Target {
        private final int height, radius;
        private final View iconView;

        public NotificationIconTarget(View iconView, int height, int radius) {
            this.iconView = iconView;
            this.height = height;
            this.radius = radius;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            placeIcon(iconView, bitmap, this.height, this.radius);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
