package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Links whose play was already counted (table play_records), kept apart from the list. */
public class LinkRecords {
	/** True once savePlayTime was called for linkId. */
	public static boolean isPlayCounted(Context ctx, int linkId) {
		Cursor c = DbOpenHelper.get(ctx).getReadableDatabase().query("play_records",
				new String[] {"link_id"}, "link_id = ?", new String[] {String.valueOf(linkId)},
				null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** Records (or updates) the time linkId's play was counted. */
	public static void savePlayTime(Context ctx, int linkId, long time) {
		ContentValues v = new ContentValues();
		v.put("link_id", linkId);
		v.put("play_time", time);
		DbOpenHelper.get(ctx).getWritableDatabase()
				.insertWithOnConflict("play_records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
