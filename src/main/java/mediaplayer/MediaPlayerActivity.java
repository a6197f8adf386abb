package mediaplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.callefen.android.smarthome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the audio files in the music folder; a tap plays the list in PlayerActivity from the
 * tapped song on.
 */
public class MediaPlayerActivity extends ListActivity {
    public static final String SONG_LIST = "song_list";
    public static final String POSITION = "position";
    private ArrayList<Uri> mSongsList = new ArrayList<Uri>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        ArrayList<String> names = new ArrayList<String>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        if (null != files) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                if (file.isFile() && null != type && type.startsWith("audio/")) {
                    mSongsList.add(Uri.fromFile(file));
                    names.add(name);
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putParcelableArrayListExtra(SONG_LIST, mSongsList);
        intent.putExtra(POSITION, position);
        startActivity(intent);
    }
}
