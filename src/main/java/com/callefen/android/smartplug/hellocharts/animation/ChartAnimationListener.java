/*
 * Callback pair for the start and end of a chart animation.
 */
package com.callefen.android.smartplug.hellocharts.animation;

public interface ChartAnimationListener {

    void onAnimationStarted();

    void onAnimationFinished();
}
