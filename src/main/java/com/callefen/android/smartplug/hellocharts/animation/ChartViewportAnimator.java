/*
 * Contract for animating a chart from a start Viewport to a target Viewport, with cancel, a
 * running check and a listener; 300 is the fast duration.
 */
package com.callefen.android.smartplug.hellocharts.animation;

import com.callefen.android.smartplug.hellocharts.model.Viewport;

public interface ChartViewportAnimator {

    public static final int FAST_ANIMATION_DURATION = 300;

    void startAnimation(Viewport startViewport, Viewport targetViewport);

    void cancelAnimation();

    boolean isAnimationStarted();

    void setChartAnimationListener(ChartAnimationListener animationListener);

}
