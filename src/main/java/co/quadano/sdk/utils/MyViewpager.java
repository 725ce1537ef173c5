/*
 * ViewPager whose touch handling is switched by the static haveScroll flag. When the flag is
 * false, intercepting and handling both return false, so swipes are ignored. The flag is shared by
 * every instance.
 */
package co.quadano.sdk.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewpager extends ViewPager {
    public static boolean haveScroll = true;
 
    public MyViewpager(Context context) {
        super(context);
    }
 
    public MyViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if(haveScroll)
    		return super.onInterceptTouchEvent(event);
    	else
    		return false;
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(haveScroll)
    		return super.onTouchEvent(event);
    	else
    		return false;
    }
    
    
}
