package com.obtebex.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off. It starts scrollable. When locked it ignores
 * touches, so drags inside children are not taken over as scrolls.
 */
public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = true;


    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Only flips the flag. The change takes effect from the next touch event.
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
        if (enabled) {
            Log.v("scroll","SCROLL ENABLED");
        } else {
            Log.v("scroll","SCROLL DISABLED");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when locked means this view does not consume the gesture.
        if (!mScrollable) return false;
        else return super.onTouchEvent(ev);
    }
}
