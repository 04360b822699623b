package com.norlaRio.MobileAssistant.widgets;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's layout width from its current width to the given one; a negative width
 * (MATCH_PARENT) is set as it is.
 */
public class ResizeWidthAnimation extends Animation {
	private View mView;
	private int mWidth;
	private int mStartWidth;

	public ResizeWidthAnimation(View view, int width) {
		mView = view;
		mWidth = width;
		mStartWidth = view.getWidth();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		mView.getLayoutParams().width = mWidth < 0 || interpolatedTime >= 1 ? mWidth
				: mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
