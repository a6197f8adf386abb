package visualizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

import visualizer.renderer.BarGraphRenderer;
import visualizer.renderer.CircleBarRenderer;
import visualizer.renderer.CircleRenderer;
import visualizer.renderer.LineRenderer;

@RunWith(RobolectricTestRunner.class)
public class VisualizerViewTest {

    /** Captures a waveform of one level and a rising FFT, draws the view, returns the amplitude. */
    private static float play(VisualizerView view, final int level) {
        ShadowVisualizer visualizer = shadowOf(view.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveForm) {
                Arrays.fill(waveForm, (byte) level);
                return 0;
            }

            @Override
            public int getFft(byte[] fft) {
                for (int i = 0; i < fft.length; i++) {
                    fft[i] = (byte) i;
                }
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return LineRenderer.amplitude;
    }

    @Test
    public void drawsCapturedAudioAndAmplitudeFollowsLoudness() {
        VisualizerView view = new VisualizerView(RuntimeEnvironment.getApplication(), null);
        view.link(new MediaPlayer());
        view.addRenderer(new BarGraphRenderer(16, new Paint(), false));
        view.addRenderer(new CircleBarRenderer(new Paint(), 32, true));
        view.addRenderer(new CircleRenderer(new Paint(), true));
        view.addRenderer(new LineRenderer(new Paint(), new Paint(), true));
        view.layout(0, 0, 200, 100);

        assertEquals(0f, play(view, 128), 0.01f);  // silence
        assertEquals(0.5f, play(view, 192), 0.01f);
        assertEquals(1f, play(view, 0), 0.01f);    // full scale
    }
}
