package visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import visualizer.renderer.Renderer;

/**
 * Shows the music a MediaPlayer plays. A Visualizer on the player's audio session captures the
 * waveform and the FFT; each draw hands the latest of both to the renderers.
 */
public class VisualizerView extends View {
    /**
     * Fixed, since Visualizer.getCaptureSizeRange() is not given everywhere; devices take
     * 128..1024.
     */
    private static final int CAPTURE_SIZE = 512;
    private byte[] mBytes;
    private byte[] mFFTBytes;
    private Rect mRect = new Rect();
    /**
     * Package-private so that tests can play the audio it captures.
     */
    Visualizer mVisualizer;
    /**
     * The player adds and clears renderers from its own threads while onDraw walks the list.
     */
    private List<Renderer> mRenderers = new CopyOnWriteArrayList<Renderer>();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Captures the audio of the given player from now on; a Visualizer linked before is
     * released.
     */
    public void link(MediaPlayer player) {
        if (null != mVisualizer) {
            mVisualizer.release();
        }
        mVisualizer = new Visualizer(player.getAudioSessionId());
        mVisualizer.setCaptureSize(CAPTURE_SIZE);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mBytes = bytes;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mFFTBytes = bytes;
                postInvalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != mVisualizer) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers) {
            renderer.render(canvas, mBytes, mFFTBytes, mRect);
        }
    }
}
