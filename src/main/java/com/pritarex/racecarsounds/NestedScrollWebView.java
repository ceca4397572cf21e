/*
 * A WebView that also acts as a nested scrolling child, so a parent such as a collapsing toolbar
 * can take part of each vertical drag. Touch events are turned into pre-scroll and scroll
 * dispatches through a NestedScrollingChildHelper. While this happens, nestedOffsetY adds up how
 * far the parent has moved the view. lastY holds the previous finger position in view coordinates.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Holds the nested scrolling state. It is created in initHelper, which both constructors call,
     * so every delegate below finds it set.
     */
    private NestedScrollingChildHelper childHelper;

    /**
     * Reused output arrays for the dispatch calls, indexed [x, y], so a move event allocates
     * nothing.
     */
    private final int[] scrollOffset   = new int[2];
    private final int[] scrollConsumed = new int[2];

    /**
     * Total vertical shift applied by the parent since the last ACTION_DOWN; it is added back to
     * each event so the WebView sees steady coordinates.
     */
    private int nestedOffsetY;
    private int lastY;

    public NestedScrollWebView(Context context, AttributeSet attr)
    {
        super(context, attr);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attr, int defaultStyle)
    {
        super(context, attr, defaultStyle);
        initHelper();
    }

    private void initHelper()
    {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Each NestedScrollingChild method forwards to childHelper, which keeps track of the parent
     * found by startNestedScroll.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                            dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnValue = false;
        // On ACTION_MOVE the WebView gets this copy, shifted by parent offsets like the original;
        // other actions pass the original event.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN)
        {
            // A new gesture starts with no parent shift.
            nestedOffsetY = 0;
        }

        // y is read before the offset is added, so the delta math below uses the raw in-view
        // position.
        int y = (int)event.getY();
        event.offsetLocation(0, nestedOffsetY);
        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            // Pointer up and down end the nested scroll along with up and cancel, so a second
            // finger stops the parent from taking part.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up. For example, lastY 500 and y 480 give
                // dy 20.
                int dy = lastY - y;//deltaY

                // The parent may consume first. If it takes 15 of a dy of 20, 5 is left for the
                // WebView, and the view's shift is added to trackedEvent and nestedOffsetY.
                if(dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset))
                {
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastY = y - scrollOffset[1];
                // Only the top is clamped. From oldY 3 with dy -10, newScrollY is 0, the WebView
                // takes -3, and -7 is passed to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= newScrollY - oldY;

                // The scrolled amount is only reported here. The WebView itself scrolls when
                // super.onTouchEvent handles trackedEvent below.
                if(dispatchNestedScroll(0, newScrollY - oldY, 0, dy, scrollOffset))
                {
                    lastY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(trackedEvent);
                break;
        }
        // Only the copy made by obtain is recycled; the incoming event belongs to the caller.
        trackedEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll();
    }
}
