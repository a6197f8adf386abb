/*
 * A ViewportChangeListener whose onViewportChanged ignores the new viewport, so using it discards
 * viewport changes.
 */
package com.callefen.android.smartplug.hellocharts;

import com.callefen.android.smartplug.hellocharts.model.Viewport;

/**
 * Simple stub.
 */
public class DummyVieportChangeListener implements ViewportChangeListener {

    @Override
    public void onViewportChanged(Viewport newViewport) {

    }

}
