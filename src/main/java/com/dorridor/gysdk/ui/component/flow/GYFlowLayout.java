/*
 * Arranges children in rows, like words in a line of text. onMeasure and onLayout walk the visible
 * children in the same order with the same wrap rule, so the rows that are measured are the rows
 * that get laid out. A child starts a new row only if it is not first in its row and would cross
 * the right edge, so a child wider than the view still gets a row of its own. The same gap
 * separates children within a row and separates rows.
 */
package com.dorridor.gysdk.ui.component.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and wraps them onto a new row when the width runs out.
 */
public class GYFlowLayout extends ViewGroup {

    // Gap between two children, in both directions, in pixels.
    public final int spacing;

    public GYFlowLayout(Context context) {
        this(context, null);
    }

    public GYFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6 dp converted to pixels and truncated; at density 2.0 this gives 12 px, and at 1.5 it
        // gives 9.
        spacing = (int) (6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so every child stays on the first row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild takes this view's padding off the parent spec, so a child can ask for
            // up to the full inner width.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (bounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // x ends one gap past the last child, so the gap is taken off again when the row width
            // is recorded: widths 40 and 30 with 12 px spacing give x 94 and usedWidth 82.
            x += w + spacing;
            usedWidth = Math.max(usedWidth, x - spacing);
            rowHeight = Math.max(rowHeight, h);
        }
        // resolveSize keeps the wanted size when it fits an AT_MOST spec, clamps it when it does
        // not, and returns the spec size under EXACTLY.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // y holds the top of the last row, so the last row's height is added once to get the
        // content height.
        int height = resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, so the right limit is the width
        // minus the right padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Comparing x to the left padding rather than to 0 keeps the first child of a row on
            // that row, matching the x > 0 test in onMeasure.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
