/*
 * Draws a vertical letter index beside a ListView; touching a letter scrolls the list to that
 * letter's section and shows it enlarged in a TableLetter. Each onDraw reloads the letters from
 * the adapter and recomputes itemHeight, and onTouchEvent divides the touch Y by that same
 * itemHeight, so touch mapping follows the last draw. The list, adapter and TableLetter must be
 * supplied through setListView and setLetter before the first touch, because onTouchEvent uses
 * them directly. The view registers itself as a drawer preventer on creation and unregisters on
 * detach; isInPoint tells the drawer whether a screen point lies over the bar.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.midavel.android.AppActivity;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.classes.DrawerLayoutWebView;

/**
 * Класс показывает сторонние буквы алфавита
 */
public class SideBar extends ViewGroup implements DrawerLayoutWebView.DrawerPreventer{
    private SectionIndexer mSectionIndexer = null;
    private ListView mList  = null;
    private TableLetter mLetter = null;
    /**
     * Pixel height of one letter row: 30 until the first draw, then set by onDraw.
     */
    private int itemHeight = 30;
    private char mCurrentLetter;
    /**
     * Letters currently on the bar. Each draw reloads them from the adapter, so a value set by
     * setLetters lasts only while no adapter is set.
     */
    private char[] mLetters;

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public SideBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // Starting with an empty array, not null, lets draw and touch read a length of zero before
        // any adapter is set.
        mLetters = new char[0];

        DrawerLayoutWebView.registerDrawerPreventer(this);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Инициализация элемнтов из которых берем данные о существующих
     * буквах и куда помещаем их
     * @param list
     */
    public void setListView(ListView list, ListAdapter adapter){
        mList = list;
        // The adapter must also implement SectionIndexer, or this cast throws ClassCastException.
        mSectionIndexer = (SectionIndexer) adapter;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        //если список загружается или букв нет, игнорируем нажатие
        if(((ListAdapter)mSectionIndexer).isLoading() || mLetters.length == 0){
            return false;
        }
        else{
            //индекс буквы по высоте касания, ограниченный границами массива
            int idx = (int) event.getY() / itemHeight;
            if (idx >= mLetters.length) {
                idx = mLetters.length - 1;
            } else if (idx < 0) {
                idx = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // The letter itself, widened to its char code, is passed as the section number.
                int position = mSectionIndexer.getPositionForSection(mLetters[idx]);
                mCurrentLetter = mLetters[idx];
                mList.setSelection(position);
                mLetter.setLetter(mLetters[idx]);
                mLetter.setVisibility(VISIBLE);
                mLetter.invalidate();
                // Returning true on ACTION_DOWN makes the following move and up events come to
                // this view.
                return true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                // Lifting or cancelling hides the enlarged letter; the event is reported as not
                // handled.
                mLetter.setVisibility(GONE);
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DrawerLayoutWebView.unregsiterDrawerPreventer(this);
    }

    /**
     * Отображение элементов с активными буквами на экране
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(!isInEditMode()){
            float density = AppActivity.instance.displayInfo.getScaleFactor();

            ListAdapter adapter = (ListAdapter) mSectionIndexer;
            if(adapter != null){
                // Letters come from the adapter on every draw, so any array set through setLetters
                // is replaced here.
                mLetters = adapter.getIndexData();
            }

            if(mLetters.length != 0){
                //инициируем и настраиваем переменную для отображения текста
                Paint keyTextPaint = new Paint();
                canvas.setDensity((int)density);
                keyTextPaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
                keyTextPaint.setStyle(Paint.Style.FILL);
                keyTextPaint.setColor(Color.WHITE);
                keyTextPaint.setAntiAlias(true);
                Boolean skip = false;
                int cutCount = 0;
                //добавляем тень
                keyTextPaint.setShadowLayer(3.0f, 0, 0, Color.argb(64, 0, 0, 0));
                //задаем высоту обводки текста
                keyTextPaint.setStrokeWidth(1f);
                //выравниваем текст по центру
                keyTextPaint.setTextAlign(Paint.Align.CENTER);

                //в зависимости от количества букв и размера окна меняется высота каждой отдельной буквы
                if (mLetters.length > 0) {
                    // The 20 px is held back from the canvas height; for example, 800 px and 26
                    // letters give (800 - 20) / 26 = 30 px per row.
                    itemHeight = (canvas.getHeight() - 20 ) / mLetters.length;
                }
                keyTextPaint.setTextSize(18);
                //если высота вмещает в себя размер шрифта, то мы подстраиваем размер под
                //размер самой буквы
                if (itemHeight <= 25) {
                    // For example, rows of 22 px get 17 px text, keeping 5 px between letters.
                    keyTextPaint.setTextSize(itemHeight - 5);
                }
                if (itemHeight <= 10) {
                    skip = true;
                    keyTextPaint.setTextSize(15);
                    // When rows would be 10 px or less, only as many letters as fit at 20 px are
                    // drawn: a 300 px canvas gives (300 - 20) / 20 = 14, so letters from index 14
                    // on are not shown.
                    cutCount = (canvas.getHeight() - 20) / 20;
                    itemHeight = 20;
                }
                // The width is halved as an integer before the conversion to float.
                float widthCenter = getMeasuredWidth() / 2;

                for (int i = 0; i < mLetters.length; i++) {
                    keyTextPaint.setColor(Color.WHITE);
                    String cyrillicAlphabet = "АБВГДЕЁЖЗИКЛМНОПРСТУХФЦЧЩШЭЮЯЫ";
                    // Letters whose upper-case form is not in the listed Cyrillic letters are
                    // drawn dark gray; the color is reset to white for each letter.
                    if (!cyrillicAlphabet.contains(String.valueOf(mLetters[i]).toUpperCase())) {
                        keyTextPaint.setColor(Color.DKGRAY);
                    }
                    if (i >= cutCount && skip) {
                        // Skipped letters draw only a space, so nothing visible appears for them.
                        canvas.drawText(" ", widthCenter, 4, keyTextPaint);
                    } else {
                        // Each baseline sits 5 px below the bottom of its row; with itemHeight 30,
                        // letter 2 is drawn at y = 30 + 5 + 60 = 95.
                        canvas.drawText(String.valueOf(mLetters[i]), widthCenter, itemHeight + 5 + (itemHeight * i), keyTextPaint);
                    }
                }
            }
        }
    }

    /**
     * Иницилизация класса для отрисовки букв вокруг экрана
     * @param letter
     */
    public void setLetter(TableLetter letter){
        mLetter = letter;
    }

    public void setLetters(char[] letters){
        this.mLetters = letters;
    }

    @Override
    public boolean isInPoint(float x, float y) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // The bounds are strict, so a point exactly on an edge of the bar counts as outside.
        if (x > left && x < left + getWidth() && y > top && y < top + getHeight()) {
            return true;
        }
        return false;
    }
}
