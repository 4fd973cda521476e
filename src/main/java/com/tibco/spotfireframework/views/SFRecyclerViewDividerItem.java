/*
 * Item decoration that draws a divider drawable under each visible RecyclerView row except the
 * last, inset 14 dp from both padded edges. onDrawOver runs after the rows are drawn, so the lines
 * sit on top of row content.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.R;

public class SFRecyclerViewDividerItem extends RecyclerView.ItemDecoration {

    private static final String TAG = SFRecyclerViewDividerItem.class.getName();

    private static final int DIVIDER_LINE_INSET_DP = 14;

    private Drawable dividerLine;
    private int dividerLineInsetPX = 0;

    public SFRecyclerViewDividerItem(Context context) {
        this.dividerLine = ContextCompat.getDrawable(context, R.drawable.list_divider_line);
        this.dividerLineInsetPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIVIDER_LINE_INSET_DP, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Example: at density 3.0 the inset is 42 px, so a 1080 px wide list with no padding draws
        // lines from x 42 to 1038.
        int left = parent.getPaddingLeft() + dividerLineInsetPX;
        int right = parent.getWidth() - parent.getPaddingRight() - dividerLineInsetPX;

        int childCount = parent.getChildCount();
        // n attached children give n - 1 dividers; zero or one child draws none.
        if (childCount > 1) {
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts just below the row's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerLine.getIntrinsicHeight();

                dividerLine.setBounds(left, top, right, bottom);
                dividerLine.draw(canvas);
            }
        }
    }
}
