/*
 * A ViewPager whose swiping can be switched off with setCanScroll while child views still receive
 * touches. Calls to setCurrentItem still change pages either way.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ScrollControlViewPager extends ViewPager {

	 private boolean canScroll = true ;
	  public ScrollControlViewPager(Context context) {
	   super(context);
	  }

	  public void setCanScroll(boolean scroll){
	   canScroll = scroll ;
	  }
	  
	 /*
	  * 不可滑動時不攔截觸控事件，讓子view處理
	  */
	  @Override
	  public boolean onInterceptTouchEvent(MotionEvent ev) {
	   if(canScroll){
	    return super.onInterceptTouchEvent(ev);
	   }else{
	    // Not intercepting leaves every touch to the children.
	    return false;
	   }
	  }

	  /*
	   * 不可滑動時吃掉觸控事件
	  */
	  @Override
	  public boolean onTouchEvent(MotionEvent ev) {
	   if(canScroll){
	    return super.onTouchEvent(ev);
	   }else{
	    // Returning true consumes the gesture, so the pager neither pages nor passes the touch to
	    // its parent.
	    return true;
	   }
	  }

	  @Override
	  public void setCurrentItem(int item, boolean smoothScroll) {
	   super.setCurrentItem(item, smoothScroll);
	  }

	  @Override
	  public void scrollTo(int x, int y) {
	   super.scrollTo(x, y);
	  }

	  @Override
	  public void setCurrentItem(int item) {
	   super.setCurrentItem(item);
	  }
	
}
