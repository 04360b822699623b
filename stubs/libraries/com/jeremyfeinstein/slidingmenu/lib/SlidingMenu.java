package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu view library, which no registry serves: a small working replacement.
 * It lays a right-hand panel over the activity's content; the panel holds the secondary menu
 * layout and is shown and hidden by toggle(). Swiping and the shadow are not rebuilt, so their
 * setters have nothing to set.
 */
public class SlidingMenu extends FrameLayout {
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout panel;
    private View secondaryMenu;
    private OnClosedListener onClosedListener;
    private int behindWidth = -1;
    private int behindOffset = 0;

    public SlidingMenu(Context context) {
        super(context);
        panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    /**
     * The slideStyle argument is ignored in this stub: the library moves the activity's content or
     * window inside the menu, while this stub only lays itself over android.R.id.content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        panel.getLayoutParams().width = behindWidth > 0 ? Math.min(behindWidth, width) : Math.max(width - behindOffset, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSecondaryMenu(int res) {
        panel.removeAllViews();
        secondaryMenu = LayoutInflater.from(getContext()).inflate(res, panel, false);
        panel.addView(secondaryMenu);
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    public boolean isMenuShowing() {
        return panel.getVisibility() == VISIBLE;
    }

    /**
     * Shows or hides the panel at once, where the library slides the menu in and out with an
     * animation.
     */
    public void toggle() {
        if (isMenuShowing()) {
            panel.setVisibility(GONE);
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        } else {
            panel.setVisibility(VISIBLE);
            bringToFront();
        }
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void setBehindWidthRes(int res) {
        behindWidth = getResources().getDimensionPixelSize(res);
    }

    public void setBehindOffsetRes(int res) {
        behindOffset = getResources().getDimensionPixelSize(res);
    }

    /**
     * This and the setters below it have empty bodies in this stub, unlike the library, which
     * applies the swipe, mode, touch, shadow and fade settings they take.
     */
    public void setSlidingEnabled(boolean enabled) {
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int res) {
    }

    public void setShadowDrawable(int res) {
    }

    public void setFadeDegree(float degree) {
    }
}
