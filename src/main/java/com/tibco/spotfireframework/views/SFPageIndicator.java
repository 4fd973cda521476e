/*
 * Draws a horizontal row of page dots on a translucent rounded background, the dot at
 * activePageIndex with the outline drawable and the rest with the solid one. Each setter converts
 * dp to pixels where needed, stores the value and calls refresh, which asks for both a new layout
 * and a redraw, so onMeasure and drawDots work from the same fields. Both compute the same width
 * and height, so the background fills the measured size unless the parent imposes another.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.utils.SFColorHelper;
import com.tibco.spotfireframework.utils.SFDrawableHelper;

public class SFPageIndicator extends View {

    private static final String TAG = SFPageIndicator.class.getName();

    /**
     * Corner radius and margin are raw pixels, not dp; the margin pads the dots on all four sides.
     */
    private static final float PAGE_INDICATOR_BACKGROUND_CORNER_RADIUS = 5.0f;
    private static final int PAGE_INDICATOR_BACKGROUND_MARGIN = 20;
    /**
     * Background alpha fractions, scaled to 0–255 in drawDots: 0.3 becomes 76 and 0.15 becomes 38.
     */
    private static final float PAGE_INDICATOR_LIGHT_BACKGROUND_ALPHA = 0.3f;
    private static final float PAGE_INDICATOR_DARK_BACKGROUND_ALPHA = 0.15f;

    /**
     * Default dot size and gap in dp, applied by init through the setters.
     */
    private static final int PAGE_DOT_DEFAULT_WIDTH = 12;
    private static final int PAGE_DOT_DEFAULT_HEIGHT = 12;
    private static final int PAGE_DOT_DEFAULT_SPACING = 5;

    private int totalPages = 1;
    private int activePageIndex = 0;
    private int pageDotSpacing = 0;
    private int x = PAGE_INDICATOR_BACKGROUND_MARGIN;
    private int y = PAGE_INDICATOR_BACKGROUND_MARGIN;

    private int drawableWidth = 0;
    private int drawableHeight = 0;

    private SFDrawableHelper drawableHelper = new SFDrawableHelper();
    private Integer tintColor = null;

    public SFPageIndicator(Context context) {
        super(context);
        init(context);
    }

    public SFPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SFPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDots(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is totalPages dots plus one gap between each neighbouring pair plus the margin on
        // both sides. Example: at density 2.0 with 24 px dots, 10 px gaps and 3 pages, 48 + 20 +
        // 24 + 40 = 132 px wide and 24 + 40 = 64 px high.
        int desiredWidth = (drawableWidth * (totalPages - 1)) + (pageDotSpacing * (totalPages - 1)) + drawableWidth + (PAGE_INDICATOR_BACKGROUND_MARGIN * 2);
        int desiredHeight = drawableHeight + (PAGE_INDICATOR_BACKGROUND_MARGIN * 2);
        // resolveSize keeps the desired size unless the spec is EXACTLY, or AT_MOST with a smaller
        // bound.
        int resizedWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int resizedHeight = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(resizedWidth, resizedHeight);
    }

    /**
     * requestLayout is needed because page count, dot size and spacing change the measured size;
     * invalidate redraws for index and tint changes.
     */
    public void refresh() {
        x = PAGE_INDICATOR_BACKGROUND_MARGIN;
        y = PAGE_INDICATOR_BACKGROUND_MARGIN;
        requestLayout();
        invalidate();
    }

    public void setPageCount(int totalPages) {
        this.totalPages = totalPages;
        refresh();
    }

    public void setActivePageIndex(int activePageIndex) {
        this.activePageIndex = activePageIndex;
        refresh();
    }

    public void setPageDotSpacing(int spacingDP) {
        this.pageDotSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDP, this.getResources().getDisplayMetrics());
        refresh();
    }

    public void setPageDotWidthAndHeightDP(int widthDP, int heightDP) {
        this.drawableWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDP, this.getResources().getDisplayMetrics());
        this.drawableHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDP, this.getResources().getDisplayMetrics());
        refresh();
    }

    public void setTintColor(Integer tintColor) {
        this.tintColor = tintColor;
        refresh();
    }

    private void init(Context context) {
        setPageDotWidthAndHeightDP(PAGE_DOT_DEFAULT_WIDTH, PAGE_DOT_DEFAULT_HEIGHT);
        setPageDotSpacing(PAGE_DOT_DEFAULT_SPACING);
    }

    private void drawDots(Canvas canvas) {

        // Both drawables are loaded from the application context on every draw and tinted with
        // tintColor before use.
        Drawable selectedIndicator = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), R.drawable.ic_page_dot_outline_black);
        Drawable idleIndicator = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), R.drawable.ic_page_dot_solid_black);

        SFColorHelper colorHelper = new SFColorHelper();
        // A light tint becomes the background color at 0.3 alpha; a dark or null tint keeps black
        // at 0.15 alpha.
        boolean isTintColorLight = colorHelper.isLightColor(tintColor);

        Integer backgroundColorInt = Color.BLACK;
        if (isTintColorLight && tintColor != null) {
            backgroundColorInt = tintColor;
        }
        float backgroundAlpha = isTintColorLight ? PAGE_INDICATOR_LIGHT_BACKGROUND_ALPHA : PAGE_INDICATOR_DARK_BACKGROUND_ALPHA;

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColorInt);
        background.setCornerRadius(PAGE_INDICATOR_BACKGROUND_CORNER_RADIUS);
        background.setAlpha((int) (backgroundAlpha * 255));

        int left = 0;
        int top = 0;
        // Same formula as onMeasure, so the background covers exactly the desired size starting at
        // the view's top-left corner.
        int right = (drawableWidth * (totalPages - 1)) + (pageDotSpacing * (totalPages - 1)) + drawableWidth + (PAGE_INDICATOR_BACKGROUND_MARGIN * 2);
        int bottom = drawableHeight + (PAGE_INDICATOR_BACKGROUND_MARGIN * 2);

        background.setBounds(left, top, right, bottom);
        background.draw(canvas);

        drawableHelper.tintDrawable(tintColor, selectedIndicator);
        drawableHelper.tintDrawable(tintColor, idleIndicator);

        // every draw starts the dots at the background margin
        x = PAGE_INDICATOR_BACKGROUND_MARGIN;
        y = PAGE_INDICATOR_BACKGROUND_MARGIN;
        for (int i = 0; i < totalPages; i++) {
            // An activePageIndex outside 0 to totalPages - 1 leaves every dot idle; a totalPages
            // of 0 draws only the background.
            if (i == activePageIndex) {
                // Bounds end one pixel short of the dot size: with x 20 and 24 px dots the first
                // dot spans 20 to 43, and x then moves to 20 + 24 + 10 = 54 for the next.
                selectedIndicator.setBounds(x, y, x + drawableWidth - 1, y + drawableHeight - 1);
                selectedIndicator.draw(canvas);
            } else {
                idleIndicator.setBounds(x, y, x + drawableWidth - 1, y + drawableHeight - 1);
                idleIndicator.draw(canvas);
            }
            x += (drawableWidth + pageDotSpacing);
        }
    }
}
