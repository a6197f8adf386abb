package visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the FFT as vertical bars, one for every divisions-th frequency, standing on the bottom
 * edge or hanging from the top edge.
 */
public class BarGraphRenderer extends Renderer {
    private int mDivisions;
    private Paint mPaint;
    private boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        mDivisions = divisions;
        mPaint = paint;
        mTop = top;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (null == fft) {
            return;
        }
        int bars = fft.length / 2 / mDivisions;
        float barWidth = (float) rect.width() / bars;
        for (int i = 0; i < bars; i++) {
            float x = rect.left + barWidth * i + barWidth / 2;
            float height = rect.height() * magnitude(fft, i * mDivisions);
            if (mTop) {
                canvas.drawLine(x, rect.top, x, rect.top + height, mPaint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, mPaint);
            }
        }
    }
}
