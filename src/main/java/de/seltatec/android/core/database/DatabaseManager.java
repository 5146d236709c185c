/*
 * Maintains the app's SQLite store. The constructor opens a writable handle through
 * SQLiteOpenHelper, which calls onCreate on a fresh install or onUpgrade when the stored version
 * is below 2. onCreate builds the basket, book, bookmark and news tables. onUpgrade from version 1
 * runs rebuildTables, which recreates news and basket empty and copies book rows into the new
 * schema while lowercasing their internal ids and renaming the matching files. Both callbacks
 * store the handle they receive in the database field before any SQL runs. getBook and deleteBook
 * later read and write the book table through that same field.
 */
package de.seltatec.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.model.book.Seltatec;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * SQLite helper for the seltatec database at schema version 2; it opens the writable database in
 * the constructor and keeps it in a field so queries and the upgrade path share one handle.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String logTag = DatabaseManager.class.getSimpleName();

	/**
	 * File name passed to SQLiteOpenHelper in the constructor. The helper keeps the database under
	 * this name in the app's default database directory.
	 */
	private static String databaseName = "main_de.sqlite";
	/**
	 * Supplies booksPath for the file renames in rebuildTables. It is set in the constructor
	 * before getWritableDatabase, so onUpgrade can already reach it.
	 */
	private SeltatecAndroidApplication application;
	
	/**
	 * Shared handle. It is still null while getWritableDatabase runs the create or upgrade
	 * callback, which is why those callbacks assign it themselves before running SQL.
	 */
	private SQLiteDatabase database;

	/**
	 * Migrates a version 1 database. news and basket are dropped and recreated, so their rows are
	 * lost. book is kept: it is renamed aside, the new schema is created, and each old row is
	 * copied across. Because this runs inside onUpgrade, SQLiteOpenHelper's upgrade transaction
	 * rolls back every step if an exception escapes.
	 */
	private void rebuildTables(SQLiteDatabase database) {

		// this.database and the parameter are the same handle here, because onUpgrade assigns the
		// field before calling this method.
		this.database.execSQL("DROP TABLE IF EXISTS news");
		database.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");
		
		this.database.execSQL("DROP TABLE IF EXISTS basket");
		database.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ,'articlenumber' VARCHAR,'title' VARCHAR,'subtitle' VARCHAR,'description' VARCHAR,'imageurl' VARCHAR, 'packaging' VARCHAR,'price' DOUBLE NOT NULL ,'quantity' INTEGER,'unit' INTEGER NOT NULL  DEFAULT (1) , 'added' DATETIME, 'stockstate' INTEGER DEFAULT 0, 'stockdescription' VARCHAR, 'stockcount' INTEGER NOT NULL DEFAULT 0)");
		
        // Resolves to book_tmp, the name the old table is moved to.
        final String tableDummyName = "book" + "_tmp";


        // The rename must come first so the new 'book' can be created under the freed name.
        database.execSQL("ALTER TABLE 'book' RENAME TO '" + tableDummyName + "'");
        // Same layout as onCreate builds, so upgraded and fresh installs match. latestversion,
        // permissions, price, paid and subscriptions are new columns and get fixed values in the
        // copy loop.
        database.execSQL("CREATE TABLE 'book' ('id' INTEGER PRIMARY KEY NOT NULL ,'internal_id' VARCHAR,'version' VARCHAR,'title' VARCHAR,'description' VARCHAR,'category' VARCHAR,'valid_from' DATETIME NOT NULL,'valid_to' DATETIME NOT NULL,'cover_url' VARCHAR,'download_url' VARCHAR,'download_size' INTEGER,'state' INTEGER,'state_installation' INTEGER, 'is_public' BOOL NOT NULL  DEFAULT 0, 'latestversion' VARCHAR, 'permissions'  VARCHAR NOT NULL DEFAULT '', 'price' DOUBLE DEFAULT 0 NOT NULL, 'paid' INTEGER NOT NULL DEFAULT 0, 'subscriptions' VARCHAR NOT NULL DEFAULT '', 'download_id' INTEGER, 'insert_date' DATETIME NOT NULL)");

        // SELECT * lets each value be looked up by column name. The old table must therefore
        // contain every column read below.
        Cursor cursor = this.database.rawQuery("SELECT * FROM '" + tableDummyName + "'", null);
        while (cursor.moveToNext()) {
            String internalId = cursor.getString(cursor.getColumnIndex("internal_id"));
            // Example: 'ABC12' becomes 'abc12'. That value becomes the stored internal_id and the
            // target name for the book's zip and folder.
            String internalIdLower = internalId.toLowerCase();

            // Versuche zip und Ordner umzubenennen
            String oldBookFileNameZip = application.booksPath + File.separator + internalId + ".zip";
            // Example: internal id 'AB' maps booksPath/AB.zip to booksPath/ab.zip and folder
            // booksPath/AB to booksPath/ab. When the id is already lowercase, old and new paths
            // are equal.
            String oldBookDirectoryName = application.booksPath + File.separator + internalId;
            String newBookFileNameZip = application.booksPath + File.separator + internalIdLower + ".zip";
            String newBookDirectoryName = application.booksPath + File.separator + internalIdLower;

            File oldBookFileNamezipFile = new File(oldBookFileNameZip);
            // Each rename is tried only if the old path exists. The boolean from renameTo is not
            // read, so the row is copied with the lowercase id whatever the outcome.
            if (oldBookFileNamezipFile.exists()) {
                oldBookFileNamezipFile.renameTo(new File(newBookFileNameZip));
            }

            File oldBookDirectoryNameFile = new File(oldBookDirectoryName);
            if (oldBookDirectoryNameFile.exists()) {
                oldBookDirectoryNameFile.renameTo(new File(newBookDirectoryName));
            }

            // The integer id is copied unchanged, so primary keys stay the same after the upgrade.
            // state and state_installation are copied as raw ints.
            ContentValues values = new ContentValues();
            values.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            values.put("internal_id", internalIdLower);
            values.put("version", cursor.getString(cursor.getColumnIndex("version")));
            values.put("title", cursor.getString(cursor.getColumnIndex("title")));
            values.put("description", cursor.getString(cursor.getColumnIndex("description")));
            values.put("category", cursor.getString(cursor.getColumnIndex("category")));
            values.put("valid_from", cursor.getString(cursor.getColumnIndex("valid_from")));
            values.put("valid_to", cursor.getString(cursor.getColumnIndex("valid_to")));
            values.put("cover_url", cursor.getString(cursor.getColumnIndex("cover_url")));
            values.put("download_url", cursor.getString(cursor.getColumnIndex("download_url")));
            values.put("download_size", cursor.getInt(cursor.getColumnIndex("download_size")));
            values.put("state", cursor.getInt(cursor.getColumnIndex("state")));
            values.put("state_installation", cursor.getInt(cursor.getColumnIndex("state_installation")));
            values.put("is_public", cursor.getInt(cursor.getColumnIndex("is_public")));

            // Fixed starting values for the new columns: latestversion 1.0, empty permissions and
            // subscriptions, price 0.0 and paid 0.
            values.put("latestversion", "1.0");
            values.put("permissions", "");
            values.put("price", 0.0);
            values.put("paid", 0);
            values.put("subscriptions", "");

            values.put("download_id", cursor.getInt(cursor.getColumnIndex("download_id")));
            values.put("insert_date", cursor.getString(cursor.getColumnIndex("insert_date")));


            database.insert("book", null, values);

        }
        cursor.close();

        // The old table is dropped only after every row has been copied and the cursor is closed.
        this.database.execSQL("DROP TABLE IF EXISTS " + tableDummyName);
    }

    /**
     * Maps stored codes 0 to 4 to StateGeneral. Any other code, such as 7 or -1, yields
     * StateGeneralDefault, the same as 0.
     */
    private Seltatec.StateGeneral toStateGeneral(int state) {
		if(state == 0)
			return Seltatec.StateGeneral.StateGeneralDefault;
		else if(state == 1)
			return Seltatec.StateGeneral.StateGeneralNew;
		else if(state == 2)
			return Seltatec.StateGeneral.StateGeneralExpired;
		else if(state == 3)
			return Seltatec.StateGeneral.StateGeneralDeleted;
		else if(state == 4)
			return Seltatec.StateGeneral.StateGeneralUpdateAvailable;
		else
			return Seltatec.StateGeneral.StateGeneralDefault;
	}
	
	/**
	 * Maps stored codes 0 to 3 to StateInstallation. Any other code yields
	 * StateInstallationPending, the same as 0.
	 */
	private Seltatec.StateInstallation toStateInstallation(int state) {
		if(state == 0)
			return Seltatec.StateInstallation.StateInstallationPending;
		else if(state == 1)
			return Seltatec.StateInstallation.StateInstallationDownloading;
		else if(state == 2)
			return Seltatec.StateInstallation.StateInstallationDownloaded;
		else if(state == 3)
			return Seltatec.StateInstallation.StateInstallationUnzipped;
		else
			return Seltatec.StateInstallation.StateInstallationPending;
	}
	
	/**
	 * Deletes by internal_id, not by the integer key. An id with no matching row deletes nothing.
	 * SQLite's default string comparison is case-sensitive, so 'AB' does not match a row upgraded
	 * to 'ab'.
	 */
	public void deleteBook(String id) {
		database.delete("book", "internal_id=?", new String[]{id});
	}
	
	/**
	 * Loads only id, title and both states from the row whose internal_id matches. Returns null
	 * when no row matches.
	 */
	public Seltatec getBook(String id) {
		Seltatec result = null;
		
		Cursor cursor = database.query("book",
				new String[]{"internal_id", "title", "state", "state_installation"}, 
				"internal_id=?", 
				new String[]{id}, 
				null, null, null, null);
		// If several rows share the internal_id, only the first row the query returns is used.
		if((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			result = new Seltatec();
			result.setId(cursor.getString(0));
			result.setTitle(cursor.getString(1));
			result.setGeneralState(toStateGeneral(cursor.getInt(2)));
			result.setInstallationState(toStateInstallation(cursor.getInt(3)));
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}
	 
	/**
	 * Opening the writable database here runs onCreate or onUpgrade synchronously. Construction
	 * can therefore execute the schema SQL and the book file renames.
	 */
	public DatabaseManager(SeltatecAndroidApplication context) {
		super(context, databaseName, null, 2);
		// Must come before getWritableDatabase, because onUpgrade reaches application.booksPath.
		this.application = context;
		
        database = this.getWritableDatabase();
        Log.i(logTag, "database: using writable database at path: " + database.getPath());
	}
	
	/**
	 * Builds the version 2 layout directly, so a fresh install never goes through rebuildTables.
	 * An SQLException is logged and swallowed. The tables created before the failing statement
	 * remain, and the helper still records version 2.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("SELTATEC", "creating new database");
		
		try {
	        this.database = db;
	        
			//
			// create basket table
			//
			db.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ," +
					"'articlenumber' VARCHAR," +
					"'title' VARCHAR," +
					"'subtitle' VARCHAR," +
					"'description' VARCHAR," +
					"'imageurl' VARCHAR, " +
					"'packaging' VARCHAR," +
					"'price' DOUBLE NOT NULL ," +
					"'quantity' INTEGER," +
					"'unit' INTEGER NOT NULL  DEFAULT (1) , " +
					"'added' DATETIME, " +
					"'stockstate' INTEGER DEFAULT 0, " +
					"'stockdescription' VARCHAR, " +
					"'stockcount' INTEGER NOT NULL DEFAULT 0)");
			
			//
			// create book table
			//
			db.execSQL("CREATE TABLE 'book' (" +
					"'id' INTEGER PRIMARY KEY NOT NULL ," +
					"'internal_id' VARCHAR," +
					"'version' VARCHAR," +
					"'title' VARCHAR," +
					"'description' VARCHAR," +
					"'category' VARCHAR," +
					"'valid_from' DATETIME NOT NULL," +
					"'valid_to' DATETIME NOT NULL," +
					"'cover_url' VARCHAR," +
					"'download_url' VARCHAR," +
					"'download_size' INTEGER," +
					"'state' INTEGER," +
					"'state_installation' INTEGER, " +
					"'is_public' BOOL NOT NULL  DEFAULT 0, " +
					"'latestversion' VARCHAR, " +
					"'permissions'  VARCHAR NOT NULL DEFAULT '', " +
					"'price' DOUBLE DEFAULT 0 NOT NULL, " +
					"'paid' INTEGER NOT NULL DEFAULT 0, " +
					"'subscriptions' VARCHAR NOT NULL DEFAULT '', " +
					"'download_id' INTEGER, " +
					"'insert_date' DATETIME NOT NULL)");
			
			//
			// create bookmark table
			//
			db.execSQL("CREATE TABLE 'bookmark' ('id' INTEGER PRIMARY KEY  NOT NULL ," +
		"'book_id' VARCHAR NOT NULL ," +
					"'title' VARCHAR," +
					"'page' INTEGER NOT NULL)");
			
			//
			// create news table
			//
			db.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");
			
			
		} catch (SQLException error) {
			Log.e(logTag, logTag, error);
		}
		
		
	}
	
	/**
	 * Only oldVersion 1 has a migration step. Any other older value leaves the schema as it is,
	 * while the helper still stores newVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(logTag, "upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Must be set before rebuildTables, which runs part of its SQL through this field.
		this.database = db;
		
		// rebuild
		if(oldVersion == 1) {
			this.rebuildTables(db);
		}
		
		
	}
	
}
