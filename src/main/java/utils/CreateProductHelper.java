package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callefen.android.floodmesh.MeshBleWifiCommon;

/**
 * Opens the product database (light_setting, new_group). MyApplication creates the tables itself,
 * so onCreate creates none.
 */
public class CreateProductHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public CreateProductHelper(Context context) {
		super(context, MeshBleWifiCommon.DB_FILE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
