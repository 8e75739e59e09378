package com.elderix.mb.android.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.LogHolder;

/**
 * ViewPager for pages that zoom with PhotoViewAttacher. A pinch that ends while the pager is
 * deciding whether to page can leave it with a pointer index it no longer has, and ViewPager then
 * throws IllegalArgumentException; such an event is dropped instead.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			LogHolder.getLogger().d("com.elderix", "HackyViewPager dropped a touch event: " + e.getMessage());
			return false;
		}
	}
}
