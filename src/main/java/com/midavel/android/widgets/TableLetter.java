/*
 * Draws one character large and centered on a translucent black rounded rectangle; SideBar shows
 * it while its index is touched. setLetter only stores the character, so the caller must
 * invalidate the view to redraw it. The paints and rectangle are created in onAttachedToWindow, so
 * drawing depends on the view being attached first.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

/**
 * Класс для отображения буквы в центре окна при работе с листом и буквами наружного
 * интерфейса
 */
public class TableLetter extends View {
    /**
     * Shown as the character '0' until setLetter is called.
     */
    private char mLetter = '0';
    private Paint paint;
    private Paint indexbarPaint;
    private RectF letterRect;

    public TableLetter(Context context){
        super(context);
        // Only this constructor sets a black background; views inflated from XML use the other
        // two.
        setBackgroundColor(Color.BLACK);
    }

    public TableLetter(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public TableLetter(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The rectangle spans the layout params' width and height rather than the measured size,
        // so these need to be pixel sizes.
        letterRect = new RectF(0, 0, getLayoutParams().width, getLayoutParams().height);
        paint = new Paint();
        indexbarPaint = new Paint();
    }

    /**
     * Рисуем букву по центру окна
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(!isInEditMode()){
            //определяем параметры окна, для динамического изображения, пикселей на единицу
            float density = AppActivity.instance.displayInfo.getScaleFactor();

            //рисуем фон у буквы
            indexbarPaint.setColor(Color.BLACK);
            // An alpha of 57 out of 255 makes the black backing about 22% opaque.
            indexbarPaint.setAlpha(57);
            indexbarPaint.setAntiAlias(true);

            // The corner radius is 5 scaled by the display density factor.
            canvas.drawRoundRect(letterRect, 5 * density, 5 * density, indexbarPaint);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setShadowLayer(3.0f, 0, 0, Color.argb(64, 0, 0, 0));
            paint.setTextSize(Utils.getSizeFitText(String.valueOf(mLetter),
                    getLayoutParams().width));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(mLetter),
                    getMeasuredWidth() / 2,
                    getMeasuredHeight() - (getMeasuredHeight() / 5),
                    paint);
            paint.setColor(Color.GRAY);
            super.onDraw(canvas);
        }
    }

    /**
     * Функция для хранения и апдейта буквы на экране
     * @param letter ->char буква на экране
     */
    public void setLetter(char letter) {
        mLetter = letter;
    }
}
