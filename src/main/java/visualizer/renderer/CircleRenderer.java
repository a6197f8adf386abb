/*
 * Each render that has waveform data joins the samples into a closed loop around the centre,
 * pushing each point in or out by its sample; the shared paint's colour may also be cycled.
 */
package visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the waveform bent round into a circle in the middle.
 */
public class CircleRenderer extends Renderer {
    private Paint mPaint;
    private boolean mCycleColor;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        mPaint = paint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (null == waveform) {
            return;
        }
        if (mCycleColor) {
            cycleColor(mPaint);
        }
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        float lastX = 0, lastY = 0;
        // One step past the end closes the circle on the first sample.
        for (int i = 0; i <= waveform.length; i++) {
            int n = i % waveform.length;
            double angle = 2 * Math.PI * n / waveform.length;
            // The sample is -1..1, so r stays between 0.5 and 1.5 times radius; for example, a
            // byte of 192 gives a sample of 0.5 and r = 1.25 × radius.
            float r = radius * (1 + sample(waveform, n) / 2);
            float x = rect.exactCenterX() + r * (float) Math.cos(angle);
            float y = rect.exactCenterY() + r * (float) Math.sin(angle);
            // The first point only sets lastX/lastY, so the loop draws waveform.length segments,
            // and the last one returns to sample 0.
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, mPaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
