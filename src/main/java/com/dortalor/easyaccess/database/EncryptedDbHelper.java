/*
 * Opens an SQLCipher-encrypted database file named enc_db with a passphrase from PassphraseManager
 * and keeps that one handle for the store classes to share. On a file that did not exist yet, it
 * creates the reports, tickets and lookups tables and seeds lookup row 1. A stored version below 2
 * goes through the upgrade hook and is then set to 2. If opening throws, the error is printed and
 * the handle stays null, which every caller must check.
 */
package com.dortalor.easyaccess.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dortalor.easyaccess.security.CredentialCipher;
import com.dortalor.easyaccess.security.PassphraseManager;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedDbHelper extends SQLiteOpenHelper
{
	private SQLiteDatabase database;

	public EncryptedDbHelper(Context context)
	{
		// The file opened below is enc_db, which the constructor opens itself rather than through
		// the name and version given here.
		super(context, "db1", null, 2);

		// SQLCipher's native libraries must be loaded before any of its database calls.
		SQLiteDatabase.loadLibs(context);
		File dbFile = context.getDatabasePath("enc_db");
		// Existence is checked before opening because openOrCreateDatabase creates the file, after
		// which this test could no longer tell a new database apart.
		boolean newDb = !dbFile.exists();
		if (newDb)
		{
			// mkdirs also makes a directory at the file's own name, and delete removes just that
			// last one, leaving the parent folders for the file to be created in.
			dbFile.mkdirs();
			dbFile.delete();
		}
		try
		{
			PassphraseManager passphraseManager = new PassphraseManager(context, new CredentialCipher(context));
			database = SQLiteDatabase.openOrCreateDatabase(dbFile, passphraseManager.getPassphrase(), null);
			if (database.getVersion() < 2)
			{
				migrate(database);
				database.setVersion(2);
			}
		}
		catch (Exception ignored)
		{
			ignored.printStackTrace();
		}

		// Tables are created only when the file did not exist before this constructor ran and the
		// database could be opened.
		if (newDb && database != null)
		{
			onCreate(database);
		}
	}

	/**
	 * Seeds the single lookups row with _ID 1, which getLookupData and saveLookupData address. Insert
	 * errors, such as the row already existing, are ignored.
	 */
	void insertDefaultLookup()
	{
		SQLiteDatabase db = getCurrentDatabase();
		ContentValues values = new ContentValues();

		values.put("_ID", 1L);
		values.put("data", "");
		try
		{
			db.insert("lookups", null, values);
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Reads the stored version and passes it to onUpgrade with target 2; the constructor then
	 * writes version 2 itself.
	 */
	public void migrate(SQLiteDatabase db)
	{		
		int oldVersion = db.getVersion();
		onUpgrade(db, oldVersion, 2);
	}

	/**
	 * Returns the same field as getCurrentDatabase, but synchronized on the helper.
	 */
	public synchronized SQLiteDatabase getDatabase()
	{
		return database;
	}

	public SQLiteDatabase getCurrentDatabase()
	{
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Reports and tickets share one layout: payload text, its data version, last attempt time
		// and attempt count.
		String reportsCreate = "CREATE TABLE reports ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT,dataVersion INTEGER,lastAttempt TEXT,attempts INTEGER)";
		Log.d("CREATE_DB", reportsCreate);
		db.execSQL(reportsCreate);

		String ticketsCreate = "CREATE TABLE tickets ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT,dataVersion INTEGER,lastAttempt TEXT,attempts INTEGER)";
		db.execSQL(ticketsCreate);

		String lookupCreate = "CREATE TABLE lookups ( _ID INTEGER PRIMARY KEY,data TEXT)";
		db.execSQL(lookupCreate);

		// insert default lookup row
		insertDefaultLookup();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

}
