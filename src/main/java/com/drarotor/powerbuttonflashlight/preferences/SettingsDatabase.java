/*
 * Stores settings as key/value rows in SQLite, using one table for int values and one for string
 * values; booleans go into the int table as 1 or 0. Every read and write opens and closes its own
 * connection. The put methods delete a key's rows before inserting, so a key normally has one row.
 * The private readers return the sentinels -1 and "-null-" when a key is missing, and the public
 * getters map those sentinels to the caller's default.
 */
package com.drarotor.powerbuttonflashlight.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabase extends SQLiteOpenHelper {
	
	public SettingsDatabase(Context context) {
		super(context, "ll_pbf", null, 1);
	}

	/**
	 * Returns -1 when no row matches, so a stored -1 cannot be told apart from a missing key.
	 * Column index 2 is "stoinost", which is read as text and parsed back to an int.
	 */
	private int readIntValue(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("nastroiki_int", new String[] { "id",
                        "kliuch", "stoinost"}, "kliuch=?",
                new String[] { String.valueOf(key) }, null, null, null, null);
        int value = -1;
        if (cursor != null && cursor.moveToFirst()) {
            value = Integer.parseInt(cursor.getString(2));
        }
        cursor.close();
        db.close();
        return value;
	}

    private String readStringValue(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("nastroiki_string", new String[] { "id",
                        "kliuch", "stoinost"}, "kliuch=?",
                new String[] { String.valueOf(key) }, null, null, null, null);
        // A stored string equal to "-null-" reads back as the caller's default.
        String value = "-null-";
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(2);
        }
        cursor.close();
        db.close();
        return value;
    }

    public void removeIntSetting(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("nastroiki_int", "kliuch = ?",
                new String[]{key});
        db.close();
    }
	
	/**
	 * The delete and the insert each open and close their own connection.
	 */
	public void putIntSetting(String key, int value) {
        removeIntSetting(key);
		insertIntSetting(key, value);
	}

    public void putStringSetting(String key, String value) {
        removeStringSetting(key);
        insertStringSetting(key, value);
    }

    /**
     * Booleans share the int table, so a boolean and an int stored under the same key overwrite
     * each other. getIntSetting on a boolean key returns 1 or 0.
     */
    public void putBooleanSetting(String key, boolean value) {
        removeIntSetting(key);
        insertBooleanSetting(key, value);
    }

    public void removeStringSetting(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("nastroiki_string", "kliuch = ?",
                new String[]{key});
        db.close();
    }

	/**
	 * Inserting without removing first adds a second row for the key. Readers then take whichever
	 * row the cursor returns first.
	 */
	public void insertIntSetting(String key, int value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kliuch", key);
        values.put("stoinost", value);
        db.insert("nastroiki_int", null, values);
        db.close();
	}
	
	public void insertStringSetting(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kliuch", key);
        values.put("stoinost", value);
        db.insert("nastroiki_string", null, values);
        db.close();
	}
	
	public void insertBooleanSetting(String key, boolean value) {
        SQLiteDatabase db = this.getWritableDatabase();
        int val = value ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("kliuch", key);
        values.put("stoinost", val);
        db.insert("nastroiki_int", null, values);
        db.close();
	}
	
	public int getIntSetting(String key, int defaultValue) {
        int value = readIntValue(key);
        return value != -1 ? value : defaultValue;
	}
	
	public String getStringSetting(String key, String defaultValue) {
        String value = readStringValue(key);
		return !value.equals("-null-") ? value : defaultValue;
	}
	
	public boolean getBooleanSetting(String key, boolean defaultValue) {
        int value = readIntValue(key);
        // Any stored value other than 1 or -1 reads as false. For example, 2 returns false.
        return value != -1 ? value == 1 : defaultValue;
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {	    
		// Both tables have the same shape, a row id plus key and value, so the readers can use
		// column index 2 for the value in either table.
		db.execSQL("CREATE TABLE nastroiki_int(id INTEGER PRIMARY KEY,kliuch TEXT,stoinost INT)");
		db.execSQL("CREATE TABLE nastroiki_string(id INTEGER PRIMARY KEY,kliuch TEXT,stoinost TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
