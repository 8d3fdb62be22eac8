/*
 * Keeps report payloads and one lookup string in the encrypted database through a single helper
 * that every instance shares. Report rows carry their data, data version, last attempt time and
 * attempt count; callers can store, list, update attempts and delete them by id. Each method first
 * takes the handle and returns null, an empty value or false when it is null. Errors that a method
 * catches turn into that same result, while clear does not catch.
 */
package com.dortalor.easyaccess.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.dortalor.easyaccess.model.ReportEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class ReportStore
{
	/**
	 * Static, so every ReportStore uses one helper and one open database, built with the context
	 * of the first construction.
	 */
	private static EncryptedDbHelper dbHelper;

	private static Object lock = new Object();

	public ReportStore(Context context)
	{
		// The lock keeps concurrent first constructions from building two helpers.
		synchronized(lock)
		{
			if (dbHelper == null)
			{
				dbHelper = new EncryptedDbHelper(context);
			}
		}
	}

	public Long storeReport(String data, int version)
	{
		// Null means no handle or an exception; the insert call itself returns -1 when it fails
		// without throwing.
		Long rowId = null;
		SQLiteDatabase database = dbHelper.getCurrentDatabase();
		// The helper leaves the database null when it could not be opened.
		if (database == null) return null;

		ContentValues values = new ContentValues();
		Date now = new Date();
		// Local time with a numeric zone offset such as +0100, formatted in the default locale.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		values.put("data", data);
		values.put("dataVersion", version);
		values.put("lastAttempt", format.format(now));
		// A freshly stored report counts as its first attempt.
		values.put("attempts", 1);
		try
		{
			rowId = database.insert("reports", null, values);
		}
		catch (Exception ignored)
		{
			ignored.printStackTrace();
		}

		return rowId;
	}

	/**
	 * Also clears the lookups, leaving the empty row 1 that saveLookupData updates.
	 */
	public void clear()
	{
		SQLiteDatabase db = dbHelper.getCurrentDatabase();
		if (db == null) return;
		db.delete("reports", null, null);
		db.delete("tickets", null, null);
		db.delete("lookups", null, null);
		dbHelper.insertDefaultLookup();
	}

	public boolean deleteReport(String reportId)
	{
		boolean success = false;
		SQLiteDatabase database = dbHelper.getCurrentDatabase();
		if (database == null) return false;
		int count = 0;
		try
		{
			// The id string is compared with the integer _ID column.
			count = database.delete("reports", "_ID=?", new String[]{reportId});
			success = count > 0;
		}
		catch (SQLiteException e)
		{
		}

		return success;
	}

	public ReportEntry[] getReports()
	{
		ReportEntry[] entries = null;
		SQLiteDatabase database = dbHelper.getDatabase();
		if (database == null) return new ReportEntry[0];
		try
		{
			Cursor cursor = database.query("reports", null, null, null, null, null, null, null);
			// The array is sized from the row count and filled in cursor order, with cursorPos as
			// the next free slot.
			entries = new ReportEntry[cursor.getCount()];
			int cursorPos = 0;
			while (cursor.moveToNext())
			{
				long id = cursor.getLong(cursor.getColumnIndex("_ID"));
				String data = cursor.getString(cursor.getColumnIndex("data"));
				int attempts = cursor.getInt(cursor.getColumnIndex("attempts"));
				String lastAttempt = cursor.getString(cursor.getColumnIndex("lastAttempt"));
				int dVersion = cursor.getInt(cursor.getColumnIndex("dataVersion"));
				entries[cursorPos] = new ReportEntry(id, dVersion, lastAttempt, attempts, data);
				cursorPos++;
			}
			cursor.close();
		}
		catch (net.sqlcipher.database.SQLiteException err)
		{
			// On a query error the caller gets an empty array, not a partly filled one.
			entries = new ReportEntry[0];
		}

		return entries;
	}

	public String getLookupData()
	{
		// An empty string comes back alike for no handle, no row 1 and a query error.
		String result = "";
		SQLiteDatabase db = dbHelper.getDatabase();
		if (db == null) return result;
		try
		{
			Cursor cursor = db.query("lookups", null, "_ID = ?", new String[]{String.valueOf(1L)}, null, null, null, null);
			if (cursor.moveToNext())
			{
				result = cursor.getString(cursor.getColumnIndex("data"));
			}
			cursor.close();
		}
		catch (net.sqlcipher.database.SQLiteException ignored)
		{
			// ignore
		}

		return result;
	}

	public boolean saveLookupData(String value)
	{
		SQLiteDatabase db = dbHelper.getCurrentDatabase();
		if (db == null) return false;
		boolean success = false;
		int count = 0;

		try
		{
			ContentValues values = new ContentValues();
			values.put("data", value);

			// An update, not an insert: this relies on row 1 from onCreate or clear, and returns
			// false when that row is missing.
			count = db.update("lookups", values, "_ID=?", new String[]{String.valueOf(1L)});
			success = count > 0;
		}
		catch (SQLiteException ignored)
		{
			// ignore
		}

		return success;
	}

	/**
	 * Returns true only if a reports row with this id changed. The date string is stored exactly
	 * as given.
	 */
	public boolean updateSendAttempts(long id, int attempts, String date)
	{
		SQLiteDatabase db = dbHelper.getCurrentDatabase();
		if (db == null) return false;
		int count = 0;

		try
		{
			ContentValues values = new ContentValues();
			values.put("attempts", attempts);
			values.put("lastAttempt", date);
			// The id goes as its decimal text, e.g. 42 becomes "42".
			count = db.update("reports", values, "_ID=?", new String[]{Long.toString(id)});
			return count > 0;
		}
		catch (SQLiteException ignored)
		{
			// ignore
		}

		return false;
	}
}
