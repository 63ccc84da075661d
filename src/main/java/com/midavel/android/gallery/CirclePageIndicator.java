/*
 * Draws one dot per page of the attached ViewPager and listens for page changes to redraw, so the
 * filled dot follows the selection. No dots appear until setViewPager is called; before that the
 * page count is 0 and the view measures to its padding.
 */
package com.midavel.android.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a view pager, one per page; the dot of the current page is filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Sizes are in dp and are turned into pixels once, in the constructor.
     */
    private static final float RADIUS_DP = 4f;
    private static final float GAP_DP = 8f;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    private ViewPager viewPager;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        gap = GAP_DP * density;

        pagePaint.setStyle(Paint.Style.FILL);
        // Other pages are drawn in half-transparent white and the current one in opaque white.
        pagePaint.setColor(0x80FFFFFF);
        currentPagePaint.setStyle(Paint.Style.FILL);
        currentPagePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager, int initialPosition) {
        // Detaches from a previous pager so that pager no longer invalidates this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        // The dot count may change with the pager, so both size and drawing are redone.
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // Width is count dots plus count-1 gaps: at density 2, 3 pages give 3*16 + 2*16 = 80 px
        // plus padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gap);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }

        // the row of dots is centred in the view
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Centres step by one diameter plus one gap: with radius 8 and gap 16, the dots sit at
            // left+8, left+40 and left+72.
            float cx = left + radius + i * (2 * radius + gap);
            canvas.drawCircle(cx, cy, radius, i == viewPager.getCurrentItem() ? currentPagePaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A redraw is enough because onDraw reads the current item from the pager; the scroll and
        // state callbacks have nothing to do.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
