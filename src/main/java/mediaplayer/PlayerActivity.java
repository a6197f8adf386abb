/*
 * Plays a list of songs passed in the launching intent, starting at a given index, with a seek
 * bar, play/pause, 5-second skip and next/previous buttons, and draws visualizer renderers linked
 * to the MediaPlayer. Each time a song starts or resumes, two background threads start. One
 * repeatedly sends a color command through MeshBleWifiCommon with randomized color bytes, and its
 * delay follows LineRenderer.amplitude. The other polls playback every 500 ms to move the seek bar
 * and goes to the next song when playback ends or stops advancing. Both threads share the static
 * mLightBlinking flag and the mThreadsStarted counter; pause, destroy or a song change clears the
 * flag or raises the counter, and this stops older threads.
 */
package mediaplayer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.callefen.android.floodmesh.MeshBleWifiCommon;
import com.callefen.android.smarthome.R;

import java.util.ArrayList;

import utils.MyApplication;
import utils.SupportTools;

import visualizer.VisualizerView;
import visualizer.renderer.BarGraphRenderer;
import visualizer.renderer.CircleBarRenderer;
import visualizer.renderer.CircleRenderer;
import visualizer.renderer.LineRenderer;

public class PlayerActivity extends Activity implements View.OnClickListener {
    /**
     * The song list, URI and player are static, so the worker threads see the same objects;
     * mPlayer is null after onDestroy.
     */
    private static ArrayList mSongsList;
    private static Uri mUri;
    private static MediaPlayer mPlayer = null;
    private Button mBtPlay, mBtFF, mBtFB, mBtNxt, mBtPv;
    private VisualizerView mVisualizerView;
    private int mPosition;
    private SeekBar mSb;
    /**
     * Run flag for both worker threads: visualizerView sets it, while pause, destroy, a song
     * change and the end of seek-bar polling clear it.
     */
    private static volatile boolean mLightBlinking = true;
    /**
     * Counts the starts of a song's two threads; a thread whose start is no longer the latest ends.
     */
    private static volatile int mThreadsStarted = 0;
    /**
     * Delay settings in milliseconds for the color loop: it starts at 1500, moves in steps of 300
     * and stays between 300 and 3000.
     */
    private static final int DEFAULT_VALUE = 1500;
    private static final int MAX_VALUE = 3000;
    private static final int MIN_VALUE = 300;
    private static final int STEP_VALUE = 300;
    /**
     * Amplitude seen on the previous loop pass; it is compared with LineRenderer.amplitude to
     * choose the delay direction and is reset to 1 for each song.
     */
    private float mAmplitude = 1;
    /**
     * Current sleep in ms between color commands.
     */
    private int mDiff = DEFAULT_VALUE;

    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mBtPlay = (Button) findViewById(R.id.btPlay);
        mBtFF = (Button) findViewById(R.id.btFF);
        mBtFB = (Button) findViewById(R.id.btFB);
        mBtNxt = (Button) findViewById(R.id.btNxt);
        mBtPv = (Button) findViewById(R.id.btPv);
        mBtPlay.setOnClickListener(this);
        mBtFF.setOnClickListener(this);
        mBtFB.setOnClickListener(this);
        mBtNxt.setOnClickListener(this);
        mBtPv.setOnClickListener(this);
        mVisualizerView = (VisualizerView) findViewById(R.id.visualizerView);
        mSb = (SeekBar) findViewById(R.id.seekBar);
        Bundle b = getIntent().getExtras();
        // The launching intent must carry the song list and the start index; the toString of each
        // entry is parsed as a URI.
        mSongsList = b.getParcelableArrayList(MediaPlayerActivity.SONG_LIST);
        mPosition = b.getInt(MediaPlayerActivity.POSITION, 0);
        String songName = mSongsList.get(mPosition).toString();
        // The title is the last path segment, e.g. "/music/a.mp3" gives "a.mp3".
        final String[] afterStr = songName.split("/");
        runOnUiThread(new Runnable() {
            public void run() {
                getActionBar().setTitle(afterStr[afterStr.length - 1]);
            }
        });
        mUri = Uri.parse(songName);
        mPlayer = MediaPlayer.create(getApplicationContext(), mUri);
        // A song that cannot be opened gives no player: the screen closes.
        if (null == mPlayer) {
            finish();
            return;
        }
        mPlayer.start();
        // Progress is in milliseconds of playback because the maximum is the song's duration.
        mSb.setMax(mPlayer.getDuration());
        mSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user releases the thumb, not on each progress change.
                mPlayer.seekTo(seekBar.getProgress());
            }

        });

        // visualizerView must run before updateSeekBar so that both threads capture the same
        // mThreadsStarted value.
        mVisualizerView.link(mPlayer);
        visualizerView();
        updateSeekBar();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Stopping, releasing and nulling the shared player and clearing the flag let the worker
        // threads end, and updateSeekBar then skips advancing.
        if (null != mPlayer) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mVisualizerView.clearRenderers();
            mLightBlinking = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btPlay:
                // Pause clears the renderers and the run flag so that both threads exit; resume
                // rebuilds the renderers and starts a new pair of threads.
                if (mPlayer.isPlaying()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mBtPlay.setText(">");
                        }
                    });
                    mPlayer.pause();
                    mVisualizerView.clearRenderers();
                    mLightBlinking = false;
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mBtPlay.setText("||");
                        }
                    });
                    mPlayer.start();
                    visualizerView();
                    updateSeekBar();
                }
                break;
            case R.id.btFB:
                // Skips 5000 ms back or forward from the current position.
                mPlayer.seekTo(mPlayer.getCurrentPosition() - 5000);
                break;
            case R.id.btPv:
                previousSong();
                break;
            case R.id.btFF:
                mPlayer.seekTo(mPlayer.getCurrentPosition() + 5000);
                break;
            case R.id.btNxt:
                nextSong();
                break;
            default:
                break;
        }
    }

    /**
     * Each helper adds new renderer objects; callers clear the view's renderers first on pause and
     * on a song change.
     */
    private void addBarGraphRenderers() {
        Paint paint = new Paint();
        paint.setStrokeWidth(50f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200, 56, 138, 252));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(16, paint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);

        Paint paint2 = new Paint();
        paint2.setStrokeWidth(12f);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.argb(200, 181, 111, 233));
        BarGraphRenderer barGraphRendererTop = new BarGraphRenderer(4, paint2, true);
        mVisualizerView.addRenderer(barGraphRendererTop);
    }

    private void addCircleBarRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.argb(255, 222, 92, 143));
        CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32, true);
        mVisualizerView.addRenderer(circleBarRenderer);
    }

    private void addCircleRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 222, 92, 143));
        CircleRenderer circleRenderer = new CircleRenderer(paint, true);
        mVisualizerView.addRenderer(circleRenderer);
    }

    private void addLineRenderer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        mVisualizerView.addRenderer(lineRenderer);
    }

    /**
     * Adds the four renderers, raises the run flag, increments the counter and starts the color
     * thread for this song.
     */
    private void visualizerView() {
        addBarGraphRenderers();
        addCircleRenderer();
        addCircleBarRenderer();
        addLineRenderer();
        mLightBlinking = true;
        // Older threads now hold a smaller count and stop at their next loop check.
        final int started = ++mThreadsStarted;
        // The stored color value is split into bytes; the loop uses indices 0 to 3, so the array
        // needs at least four entries.
        int rgbwColorValue = MyApplication.lightSettingDb("255", MeshBleWifiCommon.DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);
        final byte[] data = SupportTools.intTobyteArray(rgbwColorValue);

        Thread t = new Thread() {
            public void run() {
                while (mLightBlinking && started == mThreadsStarted) {
                    try {
                        // A failed send shows a toast and closes the screen.
                        if (!MeshBleWifiCommon.sendColorCommand((byte) -1, data, true)) {
                            SupportTools.showShortToast("Connection is disconnected!, please re-connect!");
                            finish();
                        }
                        // Blink faster when the amplitude rises, slower when it falls
                        if (mAmplitude > LineRenderer.amplitude) {
                            mDiff += STEP_VALUE;
                        } else if (mAmplitude < LineRenderer.amplitude) {
                            mDiff -= STEP_VALUE;
                        }
                        // The delay only moves in steps of 300 from 1500, so the low branch turns
                        // 0 into 300 and the high branch caps the delay at 3000.
                        if (mDiff <= 0) {
                            mDiff = MIN_VALUE;
                        } else if (mDiff >= MAX_VALUE) {
                            mDiff = MAX_VALUE;
                        }
                        float diff = (float) mDiff / 5;
                        // With mDiff 1500, diff is 300, so each of the first three bytes gains
                        // round(300*r) mod 255, a value from 0 to 254. Byte addition wraps past
                        // 127 into negative values, and the fourth byte is always set to 0.
                        data[0] += Math.round(diff * Math.random()) % 255;
                        data[1] += Math.round(diff * Math.random()) % 255;
                        data[2] += Math.round(diff * Math.random()) % 255;
                        data[3] = 0;

                        mAmplitude = LineRenderer.amplitude;
                        System.out.println("+++mDiff = " + mDiff);
                        // Sleeps for the current delay, between 300 and 3000 ms.
                        sleep(mDiff);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    private void updateSeekBar() {
        // Reads the count without incrementing it, so it takes the value that the preceding
        // visualizerView call set.
        final int started = mThreadsStarted;
        Thread t = new Thread() {
            public void run() {
                // The duration is read once for each thread.
                int totalDuration = mPlayer.getDuration();
                int currentPosition = 0, lastPostion = 0;
                while (lastPostion < totalDuration) {
                    try {
                        sleep(500);
                        // Paused, closed or replaced by another song: this polling ends here.
                        if (!mLightBlinking || started != mThreadsStarted) {
                            return;
                        }
                        if (null != mPlayer) {
                            // The previous reading is kept, so a position that has not changed
                            // within 500 ms counts as stopped.
                            lastPostion = currentPosition;
                            try {
                                currentPosition = mPlayer.getCurrentPosition();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            mSb.setProgress(currentPosition);
                            // Keep polling while playback is still advancing
                            if (currentPosition < totalDuration && lastPostion != currentPosition) {
                                continue;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Reached when playback has reached the end, has stopped moving, or mPlayer is
                    // null.
                    break;
                }
                mLightBlinking = false;
                // Example: at 200000 of 200000 ms, or after reading 12000 twice in a row, the UI
                // thread resets the button and moves to the next song.
                if (currentPosition >= totalDuration || lastPostion == currentPosition) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mBtPlay.setText(">");
                            // Closed or moved to another song while this waited: nothing to advance.
                            if (null != mPlayer && started == mThreadsStarted) {
                                mSb.setProgress(0);
                                nextSong();
                            }
                        }
                    });
                }
            }
        };
        t.start();
    }

    private void nextSong() {
        // Wraps forward: with 3 songs, index 2 goes to 0.
        mPosition = (mPosition + 1) % mSongsList.size();
        initialSong();
    }

    private void previousSong() {
        // Wraps backward: index 0 goes to size - 1.
        mPosition = ((mPosition - 1) < 0 ? mSongsList.size() - 1 : mPosition - 1);
        initialSong();
    }

    /**
     * Stops and releases the current song, resets the blink state, then starts the song at mPosition
     * with new renderers and threads; a song that cannot be opened closes the screen.
     */
    private void initialSong() {
        // Releasing the player and clearing the flag first ends the previous pair of threads
        // before visualizerView starts new ones.
        mPlayer.stop();
        mPlayer.release();
        mVisualizerView.clearRenderers();
        mLightBlinking = false;
        mDiff = DEFAULT_VALUE;
        mAmplitude = 1;
        String songName = mSongsList.get(mPosition).toString();
        final String[] afterStr = songName.split("/");
        runOnUiThread(new Runnable() {
            public void run() {
                getActionBar().setTitle(afterStr[afterStr.length - 1]);
            }
        });
        mUri = Uri.parse(songName);
        try {
            // create returns null for a song it cannot open; a thrown IllegalArgumentException is
            // only printed.
            mPlayer = MediaPlayer.create(getApplicationContext(), mUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (null == mPlayer) {
            finish();
            return;
        }
        mPlayer.start();
        runOnUiThread(new Runnable() {
            public void run() {
                mBtPlay.setText("||");
            }
        });
        mSb.setMax(mPlayer.getDuration());
        mVisualizerView.link(mPlayer);
        visualizerView();
        updateSeekBar();
    }
}
