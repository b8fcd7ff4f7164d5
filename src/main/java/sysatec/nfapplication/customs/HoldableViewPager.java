/*
 * View pager whose paging can be frozen. While the swipe-hold flag is set it neither intercepts
 * nor consumes touch events, so drags go to child views and swiping does not change pages.
 * Clearing the flag restores normal behaviour.
 */
package sysatec.nfapplication.customs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HoldableViewPager extends ViewPager {

    boolean isSwipeHold = false;


    public HoldableViewPager(Context context) {
        super(context);
    }

    public HoldableViewPager(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * Takes effect from the next touch event. The flag stays as set until this is called again.
     */
    public void setSwipeHold(boolean isHold){
        this.isSwipeHold = isHold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return this.isSwipeHold ? false : super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isSwipeHold ? false : super.onInterceptTouchEvent(event);
    }


}
