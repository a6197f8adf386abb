package utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The light and group settings MyApplication keeps, and the colour dialog that stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void insertsAfterStartAreKept() {
        MyApplication.insertNewGroupDb("251", "Study", 1, 1, "0:");
        assertEquals("Study", MyApplication.queryNewGroupDbName("251", null));
        MyApplication.mDb.close(); // as the alert and voice group lists leave it
        MyApplication.lightSettingDb("3", 7, MyApplication.DB_INSERT);
        assertEquals(7, MyApplication.lightSettingDb("3", 10, MyApplication.DB_QUERY));
    }

    @Test
    public void colourSavedUnchangedReportsTheStoredOff() {
        MyApplication.lightSettingDb("1", 0, MyApplication.DB_UPDATE);
        Intent intent = new Intent().putExtra("DEVICE_NODE_ID", "1").putExtra("DEVICE_NAME", "Lamp");
        ColorSelectDialog dialog = Robolectric.buildActivity(ColorSelectDialog.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(dialog).getResultIntent().getIntExtra("COLOR_STATUS", 1));
    }
}
