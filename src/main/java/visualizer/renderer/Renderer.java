package visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one shape of the captured audio into the VisualizerView's rect.
 */
public abstract class Renderer {
    /**
     * Largest FFT magnitude: hypot(128, 128) rounded up.
     */
    protected static final float MAX_MAGNITUDE = 182;

    /**
     * waveform holds unsigned 8-bit samples (128 is silence); fft holds the real and imaginary
     * parts of each frequency as pairs of signed bytes. Either is null until its first capture.
     */
    public abstract void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect);

    /**
     * Magnitude of the k-th pair of the FFT, from 0 to 1 on a log scale.
     */
    protected static float magnitude(byte[] fft, int k) {
        double magnitude = Math.hypot(fft[2 * k], fft[2 * k + 1]);
        return (float) (Math.log10(1 + magnitude) / Math.log10(1 + MAX_MAGNITUDE));
    }

    /**
     * A waveform sample from -1 to 1.
     */
    protected static float sample(byte[] waveform, int i) {
        return ((waveform[i] & 0xFF) - 128) / 128f;
    }

    /**
     * Turns the paint's colour one degree further round the colour wheel, keeping its alpha.
     */
    protected static void cycleColor(Paint paint) {
        float[] hsv = new float[3];
        Color.colorToHSV(paint.getColor(), hsv);
        hsv[0] = (hsv[0] + 1) % 360;
        paint.setColor(Color.HSVToColor(Color.alpha(paint.getColor()), hsv));
    }
}
