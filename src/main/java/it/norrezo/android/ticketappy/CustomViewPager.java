/*
 * A ViewPager whose swiping can be switched off. With pagingEnabled false, both touch hooks return
 * false, so the pager neither takes touches away from its pages nor scrolls by drag.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {         
    /**
     * Starts true, so the pager behaves as a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager (Context context, AttributeSet attrs) {             
        super(context, attrs);         
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        if (this.pagingEnabled) {             
            return super.onInterceptTouchEvent(event);         
        }         
        return false;     
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (this.pagingEnabled) {             
            return super.onTouchEvent(event);         
        }         
        return false;     
    }

    public void setPagingEnabled (boolean enabled) {
        this.pagingEnabled = enabled;     
    }
}
