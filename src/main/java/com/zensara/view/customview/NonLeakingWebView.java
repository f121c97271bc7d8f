package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebView for the HTML messages and notes panels. destroy() first takes it out of its parent and
 * stops loading, so the destroyed view no longer hangs in the activity's view tree and nothing
 * keeps the activity alive through it.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}

	public NonLeakingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void destroy() {
		ViewParent parent = getParent();
		// A view with no parent, or one that is already removed, skips the removal but is still
		// stopped and destroyed.
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
		stopLoading();
		// Runs last, so the view is already out of the tree and stopped when WebView releases its
		// internals.
		super.destroy();
	}
}
