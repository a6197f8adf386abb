package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the smart plug database (connected_devices). MyApplication creates the table itself, so
 * onCreate creates none.
 */
public class CreateMeterHelper extends SQLiteOpenHelper {
	public static final String DB_FILE = "meter.sqlite";
	private static final int DB_VERSION = 1;

	public CreateMeterHelper(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
