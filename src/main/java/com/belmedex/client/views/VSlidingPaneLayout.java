/*
 * A SlidingPaneLayout that, while the pane is closed and interception is enabled, passes touch
 * interception to a chosen child type under the finger. By default that type is SmilesView. The
 * handler searches the child tree for an instance of that class in the touched area and uses that
 * view's decision in place of the sliding logic.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class VSlidingPaneLayout extends SlidingPaneLayout {

	private Class mTouchEventInterceptorChild = SmilesView.class;
	private boolean mTouchEventInterceptorEnabled = false;
	
	public VSlidingPaneLayout(Context context) {
		super(context);
	}
	
	public VSlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The class must extend ViewGroup, as found instances are cast to it.
	 */
	public void setTouchEventInterceptor(Class childClass) {
		mTouchEventInterceptorChild = childClass;
	}
	
	/**
	 * Depth-first search: at each level, a direct child of the target class is taken at once.
	 * Other ViewGroup children are searched only if the event falls inside their visible bounds,
	 * and the first match ends the search.
	 */
	private ViewGroup findTouchEventInterceptor(ViewGroup parent, MotionEvent event){
		ViewGroup foundedView = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (mTouchEventInterceptorChild.isInstance(parent.getChildAt(i))) {
				foundedView = (ViewGroup) parent.getChildAt(i);
				break;
			}else if(parent.getChildAt(i) instanceof ViewGroup){
				ViewGroup group = (ViewGroup) parent.getChildAt(i);
				if (isMotionEventInView(group, event)) {
					foundedView = findTouchEventInterceptor(group, event);
					if (foundedView != null) break;
				}
			}
		}
		return foundedView;
	}
	
	boolean isMotionEventInView(ViewGroup view, MotionEvent motionEvent){
		if (view == null || motionEvent == null) {
			return false;
		}
		
		// The bounds are in window coordinates, the event in this layout's.
		Rect bounds = new Rect();
		view.getGlobalVisibleRect(bounds);
		int[] location = new int[2];
		getLocationInWindow(location);
		// For example, a layout at window x 100 and a touch at local x 20 are tested at window x
		// 120.
		if (bounds.contains((int)motionEvent.getX() + location[0], (int)motionEvent.getY() + location[1])) {
			return true;
		}else{
			return false;
		}
	}

	public void setTouchEventInterceptorEnabled(boolean enabled) {
		mTouchEventInterceptorEnabled = enabled;
	}

	/**
	 * Only when closed: the found view's result is returned, and the base sliding logic never sees
	 * the event. An open pane, or a missing or hidden interceptor, or a touch outside it, falls
	 * through to the base behavior.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isOpen() && mTouchEventInterceptorEnabled) {
			ViewGroup foundedTouchInterceptor = findTouchEventInterceptor(this, event);
			if (foundedTouchInterceptor != null  && foundedTouchInterceptor.getVisibility() == VISIBLE && isMotionEventInView(foundedTouchInterceptor, event)) {
				return foundedTouchInterceptor.onInterceptTouchEvent(event);
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Returns false without calling the base implementation.
	 */
	@Override
	public boolean resolveRtlPropertiesIfNeeded() {
		return false;
	}
}
