/*
 * Stores gate devices in one SQLite table, "gates", keyed by a unique uid text and holding login,
 * password, name and model columns. The open-helper callbacks create the table and, on upgrade to
 * version 5, add the model column. Every data method takes a database the caller has already
 * opened, so opening and closing stay with the caller. Reads turn each row back into a devices
 * object and still work on a table that lacks the model column.
 */
package com.miratra.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	
	/**
	 * The version argument is not used: the helper always registers DB_VERSION (5), so whether
	 * onCreate or onUpgrade runs depends only on the version stored in the database file.
	 */
	public MySQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DB_VERSION);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
    	// The created table already has the model column, so a new database at version 5 never
    	// goes through onUpgrade.
    	db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 5 added the model column
        if (newVersion == 5) {
            // The default '0' fills the model of rows that existed before the column, the same "0"
            // that getDevices uses for a five-column table.
            String UPGRADE_QUERY = "ALTER TABLE " + TABLE_GATES
                    + " add column " + COLUMN_MODEL + " TEXT default '0'";

            db.execSQL(UPGRADE_QUERY);
        }
	}
	
	
	
	public void removeDevices(devices gates, SQLiteDatabase db){
	
	      try{
	        	db.execSQL("DELETE FROM " + TABLE_GATES+ " where "+COLUMN_UDI+"=?",
	        			new Object[]{gates.gggID});
	        }
	        catch(Exception e){	        		            
	        }
		
	}
	
	public void addDevices(devices gates, SQLiteDatabase db){
		
	     // Because uid is UNIQUE, inserting a uid that is already stored makes SQLite reject the
	     // row and execSQL throws SQLException; id is left out so AUTOINCREMENT assigns it.
	     db.execSQL("INSERT INTO "+TABLE_GATES+
	     		" (" +COLUMN_UDI+", " +COLUMN_LOGIN+", " +COLUMN_PASS+", "+COLUMN_NAME+", "+COLUMN_MODEL+
	     		") VALUES (?, ?, ?, ?, ?)",
	     		new Object[]{gates.gggID, gates.gggLog, gates.gggPass, gates.gggName, gates.gggModel});
			
	}
	
	public void updateDevice(devices gates, SQLiteDatabase db){
		
		// Rows are matched by uid, so this cannot change a device's uid; a uid with no row updates
		// nothing and raises no error.
		db.execSQL("UPDATE "+TABLE_GATES+" SET "+
				COLUMN_LOGIN+"=?, "+
				COLUMN_PASS+"=?, "+
				COLUMN_NAME+"=?, "+
				COLUMN_MODEL+"=?"+
				" WHERE "+
				COLUMN_UDI+"=?",
				new Object[]{gates.gggLog, gates.gggPass, gates.gggName, gates.gggModel, gates.gggID});
			
	}
	
	public void updateDevice(devices gates, devices oldDevice, SQLiteDatabase db){
		
		// Deleting by the old uid and then inserting the new values lets the uid itself change;
		// the reinserted row gets a new id.
		db.execSQL("DELETE FROM " + TABLE_GATES+ " where "+COLUMN_UDI+"=?",
				new Object[]{oldDevice.gggID});
				
	     db.execSQL("INSERT INTO "+TABLE_GATES+
	     		" (" +COLUMN_UDI+", " +COLUMN_LOGIN+", " +COLUMN_PASS+", "+COLUMN_NAME+", "+COLUMN_MODEL+
	     		") VALUES (?, ?, ?, ?, ?)",
	     		new Object[]{gates.gggID, gates.gggLog, gates.gggPass, gates.gggName, gates.gggModel});
			
	}
	
	public devices[] getDevices(SQLiteDatabase db){
		
		devices[] devices = null;
		
		List<devices>  gates = new ArrayList<devices>();		
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GATES, null);
		
		while (cursor.moveToNext()) {
			devices gate;
			// tables without the model column default the model to "0"
			if(cursor.getColumnCount()==5){
				gate = new devices (cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), "0");
			}else{
				gate = new devices (cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
			}
			    
			gates.add(gate);
			
		}
		cursor.close();
		
		// An empty table gives an empty array, not null, so callers can read its length.
		if(gates.isEmpty())
			return new devices[0];

		devices = new devices[gates.size()];
		gates.toArray(devices);
		
		return devices; 
	}
	
	private static final String TABLE_GATES = "gates";
	
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_UDI = "uid";
    private static final String COLUMN_LOGIN = "log";
    private static final String COLUMN_PASS = "pass";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_MODEL = "model";
    
    static final int DB_VERSION = 5;
    
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GATES +
            " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_UDI + " TEXT UNIQUE, " +
            COLUMN_LOGIN + " TEXT, " + COLUMN_PASS + " TEXT, "+ COLUMN_NAME + " TEXT, "+ COLUMN_MODEL + " TEXT" +
            ")";
}
