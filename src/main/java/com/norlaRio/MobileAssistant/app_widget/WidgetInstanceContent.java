package com.norlaRio.MobileAssistant.app_widget;

import android.content.Context;

import com.norlaRio.MobileAssistant.R;

/**
 * State of one widget's refresh wheel: the frame shown and whether the wheel is turning.
 * Frame 0 is the idle wheel.
 */
public class WidgetInstanceContent {
	public static int[] WHEEL_ANIMATION = { R.drawable.refresh, R.drawable.refresh2, R.drawable.refresh3 };

	/**
	 * Index into WHEEL_ANIMATION, so it stays in 0..GetCountFrames() - 1.
	 */
	public int FrameId = 0;
	public boolean IsAnimationInProcess = false;

	public WidgetInstanceContent(int widgetId, Context context) {
	}

	/**
	 * Three frames, so FrameId ranges over 0..2.
	 */
	public static int GetCountFrames() {
		return WHEEL_ANIMATION.length;
	}
}
