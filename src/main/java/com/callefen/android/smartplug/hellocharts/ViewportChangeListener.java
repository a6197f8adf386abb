package com.callefen.android.smartplug.hellocharts;

import com.callefen.android.smartplug.hellocharts.model.Viewport;

/**
 * Chart's viewport changes listener.
 */
public interface ViewportChangeListener {

    /**
     * Called with the chart's new viewport.
     */
    void onViewportChanged(Viewport newViewport);

}
