package visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the waveform as a line across the middle, with the flash paint while the music is loud.
 * Each draw sets amplitude, which PlayerActivity reads to pace the light blinking.
 */
public class LineRenderer extends Renderer {
    /**
     * Loudness of the latest waveform drawn: the mean distance of the samples from silence, from
     * 0 (silent) to 1.
     */
    public static float amplitude = 0;
    /**
     * Amplitude above which the line flashes.
     */
    private static final float FLASH_AMPLITUDE = 0.3f;
    private Paint mPaint;
    private Paint mFlashPaint;
    private boolean mCycleColor;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        mPaint = paint;
        mFlashPaint = flashPaint;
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
        float sum = 0;
        for (int i = 0; i < waveform.length; i++) {
            sum += Math.abs(sample(waveform, i));
        }
        amplitude = sum / waveform.length;

        Paint paint = amplitude > FLASH_AMPLITUDE ? mFlashPaint : mPaint;
        float step = (float) rect.width() / (waveform.length - 1);
        float middle = rect.exactCenterY();
        for (int i = 1; i < waveform.length; i++) {
            canvas.drawLine(rect.left + step * (i - 1), middle + sample(waveform, i - 1) * rect.height() / 2,
                    rect.left + step * i, middle + sample(waveform, i) * rect.height() / 2, paint);
        }
    }
}
