package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

/**
 * Text-only action bar button whose text color, pressed look and background all follow the app's
 * button config.
 */
public class TextButton extends ActionBarButton {
    public TextButton(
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
        Bitmap bgImg = ((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage;

        if (bgImg != null) {
            // Если нижние кнопки с картинками, то бесполезно делать разные стили для текста,
            // так как фоны кнопок все равно однотонные. По этому назначаем кнопкам цвет в соответствии с
            // палитрой приложения.
            button.setTextColor(textColor);
        } else {
            // цвет текста для дефолтного состояния и при нажатии
            ColorDrawable clr = new ColorDrawable(textColor);
            // ColorDrawable scales the color's own alpha by about 80/255, so an opaque text color
            // comes out roughly a third opaque when pressed.
            clr.setAlpha(80);
            int textColorPressed = clr.getColor();

            // ColorStateList takes the first matching state set. The empty set matches every
            // state, so it must stay last or the pressed color is never used.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{}                              // default
            };
            int[] colors = new int[]{
                    textColorPressed,   // цвет при нажатии
                    textColor           // цвет по-умолчанию
            };
            ColorStateList colorStates = new ColorStateList(states, colors);
            button.setTextColor(colorStates);
        }

        // Clears the view's own background so that only the drawable passed to setButtonBackground
        // shows.
        AndroidCompatibility.setViewBackground(button, null);

        // фоновое изображение для кнопки (какое-нибудь, в цвет или пустое)
        Drawable bgButton = null;
        // Without a background image the button gets no background drawable at all.
        if (bgImg != null) {
            bgButton = createButtonBackground(button.getPaint());
        }
        setButtonBackground(bgButton);

        return button;
    }

    @Override
    public Drawable createButtonBackground(Paint buttonPaint) {
        return getBackgroundForTextButton(buttonPaint);
    }
}
