package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

/** Favourite link ids (table favorites), kept apart from the list so they survive list saves. */
public class FavoriteDao {
	/** Adds or removes linkId. */
	public static void setFavorite(Context ctx, int linkId, boolean favorite) {
		SQLiteDatabase db = DbOpenHelper.get(ctx).getWritableDatabase();
		if (favorite) {
			ContentValues v = new ContentValues();
			v.put("link_id", linkId);
			db.insertWithOnConflict("favorites", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		} else {
			db.delete("favorites", "link_id = ?", new String[] {String.valueOf(linkId)});
		}
	}

	/** Sets favorite on every link from the table. */
	public static void markFavorites(Context ctx, TbLinkArray links) {
		HashSet<Integer> ids = new HashSet<>();
		Cursor c = DbOpenHelper.get(ctx).getReadableDatabase()
				.query("favorites", new String[] {"link_id"}, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		for (TbLink l : links) {
			l.favorite = ids.contains(l.id);
		}
	}
}
