/*
 * Implements ChartAnimationListener with empty start and finish callbacks, so animation events are
 * ignored.
 */
package com.callefen.android.smartplug.hellocharts;

import com.callefen.android.smartplug.hellocharts.animation.ChartAnimationListener;

/**
 * Simple stub.
 */
public class DummyChartAnimationListener implements ChartAnimationListener {

    @Override
    public void onAnimationStarted() {

    }

    @Override
    public void onAnimationFinished() {

    }

}
