package android.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Adds setScrollingEnabled to ScrollView to lock or unlock scrolling.
 */
class ScrollViewLockable extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = true;

    /**
     * There is no (Context, AttributeSet) constructor, so this view can only be created in code,
     * not inflated from XML.
     */
    public ScrollViewLockable(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // When locked, returning false on ACTION_DOWN leaves the whole gesture to other views,
            // so no drag reaches the scroll logic.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return mScrollable; // mScrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
