package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/** Saves and loads the special entries (table specials). */
public class SpecialStore {
	private static final String[] COLUMNS = {"id", "link_id", "ld", "type", "rank"};

	/** Replaces all saved entries by list. */
	public static void save(Context ctx, SpecialList list) {
		ArrayList<ContentValues> rows = new ArrayList<>();
		for (SpecialItem s : list) {
			ContentValues v = new ContentValues();
			v.put("id", s.id);
			v.put("link_id", s.linkId);
			v.put("ld", s.ld);
			v.put("type", s.type);
			v.put("rank", s.rank);
			rows.add(v);
		}
		DbOpenHelper.get(ctx).replaceAll("specials", rows);
	}

	/** Appends the saved entries to list, in saved order. */
	public static void load(Context ctx, SpecialList list) {
		Cursor c = DbOpenHelper.get(ctx).getReadableDatabase()
				.query("specials", COLUMNS, null, null, null, null, "pos");
		try {
			while (c.moveToNext()) {
				SpecialItem s = new SpecialItem();
				s.id = c.getInt(0);
				s.linkId = c.getInt(1);
				s.ld = c.getInt(2);
				s.type = c.getInt(3);
				s.rank = c.getInt(4);
				list.add(s);
			}
		} finally {
			c.close();
		}
	}
}
