/*
 * Keeps SQLite handles in static fields and offers static helpers for two tables of one database,
 * light_setting and new_group, plus a connected_devices table in a second database. onCreate must
 * run before any helper. It stores the context, creates the tables and closes both handles. Most
 * helpers then reopen mDb through mHelper and overwrite the shared static, so a later call works
 * on whichever handle was opened last. Lookups scan every row and compare the first column with
 * the id in Java rather than filtering in SQL. Update helpers fall back to an insert when no row
 * matches.
 */
package utils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MyApplication extends Application{
	
	/**
	 * Command codes that select the branch of lightSettingDb. Any other value falls through and
	 * returns 0.
	 */
	public static final int DB_QUERY = 0x1;
	public static final int DB_INSERT = 0x2;
	public static final int DB_UPDATE = 0x3;
	public static final String TABLE_LIGHT_SETTING = "light_setting";
	public static final String TABLE_NEW_GROUP = "new_group";
	
	/**
	 * Set in onCreate to the application itself, and null before that.
	 */
	public static Context mContext = null;
	
	/**
	 * Helper for the light_setting and new_group tables. Its handle mDb is closed at the end of
	 * onCreate and reassigned by each helper that reopens it.
	 */
	public static CreateProductHelper mHelper = null;
	public static SQLiteDatabase mDb = null;
	
	/**
	 * Helper and handle for the second database. After onCreate only queryMeterDbRecord reopens
	 * it.
	 */
	public static CreateMeterHelper mMeterHelper = null;
	public static SQLiteDatabase mMeterDb = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;		
		
		//Meter DB
		mMeterHelper = new CreateMeterHelper(MyApplication.this);
		mMeterDb = mMeterHelper.getWritableDatabase();
		// execSQL throws when the table already exists, so the catch treats that case as normal
		// and the create can run on every launch.
		try{		
			String SqlStrCreate = "create table connected_devices(bd_name text not null,bd_address text not null)";
			mMeterDb.execSQL(SqlStrCreate);
			System.out.println("+Meter database creates successfully.");
		}catch(Exception e){
			System.out.println("Meter database had already exist.");
		}	
		mMeterDb.close();
		
		mHelper = new CreateProductHelper(this);
		mDb = mHelper.getWritableDatabase();
		
		// Both creates run on mDb, so they must come after the open and before the close.
		createLightSettingDb();
		createNewGroupsDb();
		
		mDb.close();
	}
	
	/**
	 * Query returns the stored value of the first row whose id matches, or the given value when
	 * none does. For example, a row ("a", 25) queried with value 10 returns 25, and an unknown id
	 * returns 10. Insert, update, an unknown state and any exception all return 0.
	 */
	public static int lightSettingDb(String id, int value, int state){
		try{
			if (state == DB_INSERT){
				mDb = mHelper.getWritableDatabase();
				mDb.beginTransaction();
				
				ContentValues val = new ContentValues();
				val.put("id", id);
				val.put("value", value);
				mDb.insert(TABLE_LIGHT_SETTING, null, val);
					
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				
				Log.i("insertLightSettingDb", "+Database inserts successfully.");	
			}else{
				if (state == DB_UPDATE){
					String condition = null;
					String[] conditionArgs = null;
					
					// A null or empty id leaves condition null, and update then applies to every
					// row of the table.
					if ( (id != null) && !id.equals("")){
						condition = "id = ?";
						conditionArgs = new String[]{id};
					}
					
					// queryDbRecord reopens mDb as a readable handle, and the update below runs on
					// that handle.
					boolean existItem = queryDbRecord(TABLE_LIGHT_SETTING, id);
					
					if (existItem){
						mDb.beginTransaction();
						ContentValues val = new ContentValues();
						val.put("value", value);
						mDb.update(TABLE_LIGHT_SETTING, val, condition, conditionArgs);
						
						mDb.setTransactionSuccessful();
						mDb.endTransaction();
					
						Log.i("updateLightSettingDb", "+Database updates successfully.");		
					}else{
						//create new item to avoid update failed
						lightSettingDb(id, value, DB_INSERT);
					}
				}else{
					if (state == DB_QUERY){
						mDb = mHelper.getReadableDatabase();
						
						String[] columns = {"id", "value"};
						Cursor cursor = mDb.query(TABLE_LIGHT_SETTING, columns, null, null, null, null, null);
						while(cursor.moveToNext()){
							String db_id = cursor.getString(0);
							if (db_id.equals(id)){
								//set value
								value = cursor.getInt(1);
								Log.i("queryDbItemValue", "+Database queries successfully.");	
								cursor.close();
								return value;
							}
						}
						cursor.close();
						// no matching record: hand back the given value
						return value;
					}
				}
			}
			
		}catch(Exception e){
			Log.e("lightSettingDb", "+Database set error, command type = " + state);
			return 0;
		}
		return 0;
	}
	
	private void createLightSettingDb(){

		try{	
			String id = "id";
			String value = "value";
			
			// The query branch reads id and value by index 0 and 1, so the column order must stay
			// as written. value defaults to 10 when it is left out.
			String SqlStrCreate = "create table " + TABLE_LIGHT_SETTING +"(" +id+ " text not null, " +value+ " integer default 10)";
			mDb.execSQL(SqlStrCreate);
			
			Log.i("createDatabase", "+Database creates successfully.");
		}catch(Exception e){
			Log.e("createDatabase", "+Database already exists.");
		}
	}
	
	private void createNewGroupsDb(){

		try{	
			String id = "id";
			String name = "name";
			String icon = "icon";
			String numbers = "numbers";
			String node_ids = "node_ids";
		
			// The query helpers read columns by position, so id, name, icon, numbers and node_ids
			// must stay at indexes 0 to 4.
			String SqlStrCreate = "create table " + TABLE_NEW_GROUP +"(" +id+ " text not null, " 
											+name+ " text not null, " +icon+ " integer default 0, " 
											+numbers+ " integer default 0, " +node_ids+ " text not null)";
			mDb.execSQL(SqlStrCreate);
			
			Log.i("createNewGroupsDB", "+Database creates successfully.");
		}catch(Exception e){
			Log.e("createNewGroupsDB", "+Database already exists.");
		}
	}
	
	/**
	 * -1 for icon or numbers and null for name or node_ids mean the column stays unchanged. For
	 * example, ("g1", null, 3, -1, null) rewrites only icon. When no row matches, all five
	 * arguments go to insertNewGroupDb as they are, so -1 is stored as -1, and a null name or
	 * node_ids is rejected by the not null constraint.
	 */
	public static void updateNewGroupDb(String id, String name, int icon, int numbers, String node_ids){
		
		try{
			String condition = null;
			String[] conditionArgs = null;
			
			if ( (id != null) && !id.equals("")){
				condition = "id = ?";
				conditionArgs = new String[]{id};
			}
			
			// queryDbRecord also reopens mDb, which the update then uses.
			boolean existItem = queryDbRecord(TABLE_NEW_GROUP, id);
			
			if (existItem){
				mDb.beginTransaction();
				
				ContentValues val = new ContentValues();
				if (name != null)
					val.put("name", name);
				if (icon != -1)
					val.put("icon", icon);
				if (numbers != -1)
					val.put("numbers", numbers);
				if (node_ids != null)
					val.put("node_ids", node_ids);
									
				mDb.update(TABLE_NEW_GROUP, val, condition, conditionArgs);
				
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				
				Log.i("updateNewGroupDb", "+Database updates successfully.");		
			}else{
				insertNewGroupDb(id, name, icon, numbers, node_ids); 
			}		
		}catch(Exception e){
			Log.e("updateNewGroupDb", "+Database updatess failed.");
		}	
	}
	
	/**
	 * Opens a writable handle itself, so this method works after onCreate has closed mDb, and it
	 * writes all five columns.
	 */
	public static void insertNewGroupDb(String id, String name, int icon, int numbers, String node_ids){
		
		try{
			mDb = mHelper.getWritableDatabase();
			mDb.beginTransaction();
			
			ContentValues val = new ContentValues();
			val.put("id", id);
			val.put("name", name);
			val.put("icon", icon);
			val.put("numbers", numbers);
			val.put("node_ids", node_ids);
			mDb.insert(TABLE_NEW_GROUP, null, val);
				
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
			Log.i("insertNewGroupDb", "+Database inserts successfully.");		
		}catch(Exception e){
			Log.e("insertNewGroupDb", "+Database inserts failed.");
		}	
	}
	
	/**
	 * Returns the name in column 1 of the first matching row. It returns defaultValue unchanged
	 * when no row matches or the query fails.
	 */
	public static String queryNewGroupDbName(String id, String defaultValue){
			
		try{ 
			mDb = mHelper.getReadableDatabase();
			
			Cursor cursor = mDb.query(TABLE_NEW_GROUP, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id.equals(id)){
					//get the value of each column
					String name = cursor.getString(1);
					//set value
					defaultValue = name;
					Log.i("queryNewGroupDbName", "+Database queries successfully.");	
					break;
				}
			}
			cursor.close();
			
		}catch(Exception e){
			Log.e("queryNewGroupDbName", "+Database queries failed.");
		}
		
		return defaultValue;
	}
	
	/**
	 * Same scan as queryNewGroupDbName, but it reads icon from column 2.
	 */
	public static int queryNewGroupDbIcon(String id, int defaultValue){
			
		try{ 
			mDb = mHelper.getReadableDatabase();
			
			Cursor cursor = mDb.query(TABLE_NEW_GROUP, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id.equals(id)){
					//get the value of each column
					int icon = cursor.getInt(2);
					//set value
					defaultValue = icon;
					Log.i("queryNewGroupDbNumbers", "+Database queries successfully.");	
					break;
				}
			}
			cursor.close();
			
		}catch(Exception e){
			Log.e("queryNewGroupDbNumbers", "+Database queries failed.");
		}
		
		return defaultValue;
	}
	
	/**
	 * Same scan as the name and icon lookups, but it reads numbers from column 3.
	 */
	public static int queryNewGroupDbNumbers(String id, int defaultValue){
			
		try{ 
			mDb = mHelper.getReadableDatabase();
			
			Cursor cursor = mDb.query(TABLE_NEW_GROUP, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id.equals(id)){
					//get the value of each column
					
					int numbers = cursor.getInt(3);
					//set value
					defaultValue = numbers;
					Log.i("queryNewGroupDbNumbers", "+Database queries successfully.");	
					break;
				}
			}
			cursor.close();
			
		}catch(Exception e){
			Log.e("queryNewGroupDbNumbers", "+Database queries failed.");
		}
		
		return defaultValue;
	}

	/**
	 * Unlike the other lookups it takes no default and returns null when no row matches or the
	 * query fails.
	 */
	public static String queryNewGroupDbIds(String id){
			
		try{ 
			mDb = mHelper.getReadableDatabase();
			
			Cursor cursor = mDb.query(TABLE_NEW_GROUP, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id.equals(id)){
					//get the value of each column
					String node_ids = cursor.getString(4);
					//set value
					Log.i("queryNewGroupDbIds", "+Database queries successfully.");	
					cursor.close();
					return node_ids;
				}
			}	
			cursor.close();
		}catch(Exception e){
			Log.e("queryNewGroupDbIds", "+Database queries failed.");
		}
		return null;
	}
	
	/**
	 * A null or empty id leaves condition null, which delete treats as every row of the table. It
	 * uses mDb as the last helper left it.
	 */
	public static void deleteDbRecord(String table, String id){
		
		String condition = null;
		String[] conditionArgs = null;
		
		try{
			if ( (id != null) && !id.equals("")){
				condition = "id = ?";
				conditionArgs = new String[]{id};
			}

			mDb.beginTransaction();
			mDb.delete(table, condition, conditionArgs);
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
			Log.i("deleteDbRecord", "+Database deletes successfully.");		
		}catch(Exception e){
			Log.e("deleteDbRecord", "+Database deletes failed.");
		}
	}
	
	/**
	 * True when any row's first column equals id. A null id never matches, so the update helpers
	 * insert in that case.
	 */
	public static boolean queryDbRecord(String table, String id){
		
		try{ 
			mDb = mHelper.getReadableDatabase();
						
			Cursor cursor = mDb.query(table, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id.equals(id)){
					Log.i("queryDbRecord", "+Database queries successfully.");	
					cursor.close();
					return true;				
				}
			}
			cursor.close();
		}catch(Exception e){
			Log.e("queryDbRecord", "+Database queries failed.");
		}
		return false;
	}
	
	/**
	 * True as soon as any row has a non-null first column, which means the table holds at least
	 * one row. A missing table or any other error returns false.
	 */
	public static boolean queryMeterDbRecord(String table){		
		try{ 
			mMeterDb = mMeterHelper.getReadableDatabase();					
			Cursor cursor = mMeterDb.query(table, null, null, null, null, null, null);
			while(cursor.moveToNext()){
				String db_id = cursor.getString(0);
				if (db_id != null){
					Log.i("queryDbRecord", "+Database queries successfully.");	
					cursor.close();
					return true;				
				}
			}
			cursor.close();
		}catch(Exception e){
			Log.e("queryDbRecord", "+Database queries failed.");
		}
		return false;
	}
}
