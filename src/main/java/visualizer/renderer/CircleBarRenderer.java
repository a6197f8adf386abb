/*
 * Each render that has FFT data draws a ring of bars pointing outwards from a circle at the centre
 * of the rect. Bar i sits at angle 2πi/bars, and with colour cycling on the shared paint turns
 * further on every frame.
 */
package visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the FFT as bars pointing outwards from a circle in the middle, one for every
 * divisions-th frequency.
 */
public class CircleBarRenderer extends Renderer {
    private Paint mPaint;
    private int mDivisions;
    private boolean mCycleColor;

    public CircleBarRenderer(Paint paint, int divisions, boolean cycleColor) {
        mPaint = paint;
        mDivisions = divisions;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (null == fft) {
            return;
        }
        if (mCycleColor) {
            cycleColor(mPaint);
        }
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        // The bars sample every divisions-th frequency pair, so divisions must be at least 1. For
        // example, 512 FFT bytes with divisions 16 give 512/2/16 = 16 bars, 22.5° apart.
        int bars = fft.length / 2 / mDivisions;
        for (int i = 0; i < bars; i++) {
            double angle = 2 * Math.PI * i / bars;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Each bar runs from radius to between 1 and 2 times radius. In a 400×300 rect (radius
            // 75) the longest bar ends 150 from the centre, which still fits.
            float length = radius * (1 + magnitude(fft, i * mDivisions));
            canvas.drawLine(rect.exactCenterX() + radius * cos, rect.exactCenterY() + radius * sin,
                    rect.exactCenterX() + length * cos, rect.exactCenterY() + length * sin, mPaint);
        }
    }
}
