/*
 * Robolectric tests for the song list screen: it lists the playable files of the public music
 * folder in name order, shows an empty view when there are none, and starts the player for a
 * tapped song. makeMusic is shared with PlayerActivityTest.
 */
package mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callefen.android.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    /** Makes each file in the music folder; playable ones are known to the shadow player. */
    static void makeMusic(String... names) throws Exception {
        // The shadowed public music folder, which MediaPlayerActivity lists.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        for (String name : names) {
            File file = new File(dir, name);
            // An empty file; only the registration below lets the shadow player open it, as a
            // 60000 ms song with no preparation delay.
            file.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void listsSongsAndOpensPlayerOnTappedOne() throws Exception {
        // notes.txt is registered too, so its absence from the list depends on its name, not on
        // whether it could play.
        makeMusic("b.wav", "notes.txt", "a.mp3");
        MediaPlayerActivity activity = Robolectric.setupActivity(MediaPlayerActivity.class);
        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        // Sorted by name, although b.wav was made first.
        assertEquals("a.mp3", list.getItemAtPosition(0));
        assertEquals("b.wav", list.getItemAtPosition(1));

        // Taps b.wav.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("b.wav", player.get().getActionBar().getTitle());
        // Joins the player's threads so they don't carry on into the next test.
        PlayerActivityTest.destroy(player);
    }

    @Test
    public void emptyFolderSaysSo() {
        MediaPlayerActivity activity = Robolectric.setupActivity(MediaPlayerActivity.class);
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        // The empty view shows the no_songs text.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_songs), empty.getText().toString());
    }
}
