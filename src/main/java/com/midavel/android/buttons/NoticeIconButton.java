/*
 * IconButton variant whose square is a fixed 42 times the display scale, not the resource size. It
 * keeps its ImageButton so the icon can be swapped later through updateContentIcon. Its
 * createContent leaves the container background unset, while the inherited initContainer still
 * makes the container fill its parent.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

public class NoticeIconButton extends IconButton {
    /**
     * Assigned only when the posted createContent runs.
     */
    private ImageButton button;

    public NoticeIconButton(Context context, ButtonSetting settings) {
        super(context, settings);
    }

    @Override
    public View createContent() {
        // IconButton
        button = new ImageButton(getContext());
        float scale = ((SliderContext)getContext()).displayInfo.getScaleFactor();
        // For example, a scale of 2 gives an 84 px square.
        int sizeSquare = 42;
        // Вычисление размера кнопки в пикселях на всех устройствах: 42dp*42dp
        FrameLayout.LayoutParams iconButtonsLayoutParams =
                new FrameLayout.LayoutParams((int)(sizeSquare*scale), (int)(sizeSquare*scale));
        iconButtonsLayoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(iconButtonsLayoutParams);
        button.setClickable(false);
        button.setAdjustViewBounds(true);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageBitmap(settings.icon);
        // Назначение отступа кнопки
        int padding = getContext().getResources().getInteger(R.integer.actionbar_iconbutton_padding);
        button.setPadding(
                (int)(padding*scale), (int)(padding*scale),
                (int)(padding*scale), (int)(padding*scale)
        );
        // Убираем стандартный фон кнопки
        AndroidCompatibility.setViewBackground(button, null);
        return button;
    }

    /**
     * Posting to the same UI handler queues the swap behind the createContent posted by the
     * constructor, so button is set when it runs, and the view change happens on the UI thread.
     */
    public void updateContentIcon(final Bitmap icon) {
        Utils.UI_HANDLER.post(() -> button.setImageBitmap(icon));
    }
}
