/*
 * Builds an action-bar button as a TextView in the configured text colour, optionally with a
 * scaled icon on its left. createContent gets the text view, sets its colour and icon, clears the
 * view's own background, then passes the drawable from createButtonBackground to
 * setButtonBackground. That drawable depends on the app config: when a main background image is
 * set, getBackgroundForTextButton supplies it; otherwise a state list shows a pressed colour and
 * stays transparent at rest.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

public class TextIconButton extends ActionBarButton {
    public TextIconButton(
            Context context,
            ButtonSetting s
    ) {
        super(context, s);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void initContainer() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        this.setLayoutParams(layoutParams);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View createContent() {
        TextView button = getTextButton(settings);
        // цвет текста
        int textColor = ((SliderContext) getContext()).getAppConfig().buttons.textColor;
        button.setTextColor(textColor);

        // подготавливаем иконку
        Bitmap iconBitmapData = settings.icon;
        if (iconBitmapData != null) {
            // The resource holds the icon's short side in dp; getScaledDrawableForTextButton
            // multiplies it by the display scale factor to get pixels.
            int side = getContext().getResources().getInteger(R.integer.actionbar_iconbutton_scaleside);
            Drawable icon = getScaledDrawableForTextButton(iconBitmapData, side);
            // Intrinsic bounds make the drawable's size equal to the scaled bitmap's pixel size,
            // so no further sizing is needed here.
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            int drawablePadding = getContext().getResources().getInteger(R.integer.actionbar_iconbutton_drawable_padding);
            button.setCompoundDrawablePadding(drawablePadding);
        }

        AndroidCompatibility.setViewBackground(button, null); // обнулить background, чтобы не нарушать pressed эффект

        setButtonBackground(createButtonBackground(button.getPaint()));

        return button;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable createButtonBackground(Paint buttonPaint) {
        Drawable bgButton;
        Bitmap bgImg = ((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage;

        if (bgImg != null) {
            bgButton = getBackgroundForTextButton(buttonPaint);
        } else {
            StateListDrawable colored = new StateListDrawable();
            ColorDrawable pressed;
            pressed = new ColorDrawable(getContext().getResources().getColor(R.color.actionbar_iconbutton_background_pressed));
            colored.addState(new int[]{android.R.attr.state_pressed}, pressed);
            // Order matters: a StateListDrawable uses the first state set that matches, and the
            // empty set matches every state, so the pressed entry has to be added before it.
            colored.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            bgButton = colored;
        }
        return bgButton;
    }

    private Drawable getScaledDrawableForTextButton(Bitmap raw, int side) {
        // размеры кнопки выставляются только через конструктор BitmapDrawable и у них значения в пикселях, а нам нужно в DP
        float scale = (((SliderContext) getContext()).displayInfo).getScaleFactor();
        Drawable ret;
        int w = raw.getWidth();
        int h = raw.getHeight();
        // The shorter side becomes side*scale and the longer side keeps the aspect ratio; for
        // example side 24, scale 2 and a 100x50 bitmap give aspect 2.0 and a 96x48 result, while a
        // square bitmap gives 48x48.
        if (w > h) {
            double aspect = (double) w / h;
            ret = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(raw, (int) (side * scale * aspect), (int) (side * scale), false));
        } else if (w < h) {
            double aspect = (double) h / w;
            ret = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(raw, (int) (side * scale), (int) (side * scale * aspect), false));
        } else {
            ret = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(raw, (int) (side * scale), (int) (side * scale), false));
        }
        return ret;
    }
}
