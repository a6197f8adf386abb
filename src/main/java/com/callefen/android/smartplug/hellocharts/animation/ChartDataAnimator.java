/*
 * Contract for animating chart data over a given duration, with cancel, a running check and a
 * listener; 500 is the default duration.
 */
package com.callefen.android.smartplug.hellocharts.animation;

public interface ChartDataAnimator {

    public static final long DEFAULT_ANIMATION_DURATION = 500;

    void startAnimation(long duration);

    void cancelAnimation();

    boolean isAnimationStarted();

    void setChartAnimationListener(ChartAnimationListener animationListener);

}
