/*
 * Keeps one SQLite open helper for the app's database and gives the stores a shared way to rewrite
 * a whole table. get() hands back the same helper while the application context stays the same,
 * and closes and replaces it when a different one arrives. onCreate builds the five tables, and
 * onUpgrade drops and rebuilds them, so a version change loses every saved row, favourites and
 * play records included. GroupStore, SpecialStore and LinkLookup save their lists through
 * replaceAll.
 */
package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** The one open helper of the app's database "aniost.db". */
public class DbOpenHelper extends SQLiteOpenHelper {
	private static DbOpenHelper instance;
	private final Context appContext;

	private DbOpenHelper(Context appContext) {
		super(appContext, "aniost.db", null, 1);
		this.appContext = appContext;
	}

	/** The helper of the application context (made again when the application changes, as in tests). */
	public static synchronized DbOpenHelper get(Context ctx) {
		// Keying on the application context keeps an activity from being held by the static field.
		Context app = ctx.getApplicationContext();
		// This compares references: a helper built for another application object is closed before
		// the new one replaces it.
		if (instance == null || instance.appContext != app) {
			if (instance != null)
				instance.close();
			instance = new DbOpenHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE groups (pos INTEGER, id INTEGER, name TEXT, search_key TEXT, "
				+ "media_type INTEGER, search_mode INTEGER)");
		db.execSQL("CREATE TABLE specials (pos INTEGER, id INTEGER, link_id INTEGER, ld INTEGER, "
				+ "type INTEGER, rank INTEGER)");
		db.execSQL("CREATE TABLE links (pos INTEGER, id INTEGER, group_id INTEGER, ld INTEGER, "
				+ "media_type INTEGER, type INTEGER, stream_type INTEGER, score INTEGER, "
				+ "min_version INTEGER, max_version INTEGER, cmode INTEGER, icon TEXT, title TEXT, "
				+ "link TEXT, time TEXT, title_lower TEXT, group_name TEXT)");
		// This index serves LinkLookup.loadLink, which looks up one link by id.
		db.execSQL("CREATE INDEX links_id ON links (id)");
		// With link_id as the primary key, FavoriteDao can ignore a repeated add and LinkRecords
		// can replace the earlier time for the same link.
		db.execSQL("CREATE TABLE favorites (link_id INTEGER PRIMARY KEY)");
		db.execSQL("CREATE TABLE play_records (link_id INTEGER PRIMARY KEY, play_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping all five tables, not only the changed ones, keeps the rebuilt schema whole.
		for (String t : new String[] {"groups", "specials", "links", "favorites", "play_records"}) {
			db.execSQL("DROP TABLE IF EXISTS " + t);
		}
		onCreate(db);
	}

	/** Replaces every row of table by rows, in one transaction; "pos" keeps their order. */
	void replaceAll(String table, List<ContentValues> rows) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
			// the delete back too, so the old rows stay.
			db.delete(table, null, null);
			for (int i = 0; i < rows.size(); i++) {
				ContentValues v = rows.get(i);
				// The list index is written into the caller's ContentValues, so the loaders' order
				// by pos returns rows in the saved order.
				v.put("pos", i);
				db.insertOrThrow(table, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
