/*
 * Moves the group list between memory and the groups table. save turns each GenreItem into a row
 * and lets DbOpenHelper.replaceAll rewrite the table. load reads the rows back ordered by pos and
 * appends them. load does not clear the list first, so loading into a filled list duplicates its
 * groups.
 */
package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/** Saves and loads the group list (table groups). */
public class GroupStore {
	private static final String[] COLUMNS = {"id", "name", "search_key", "media_type", "search_mode"};

	/** Replaces all saved groups by list. */
	public static void save(Context ctx, DatabaseHelper list) {
		ArrayList<ContentValues> rows = new ArrayList<>();
		for (GenreItem g : list) {
			ContentValues v = new ContentValues();
			v.put("id", g.id);
			v.put("name", g.name);
			v.put("search_key", g.searchKey);
			v.put("media_type", g.mediaType);
			v.put("search_mode", g.searchMode);
			rows.add(v);
		}
		DbOpenHelper.get(ctx).replaceAll("groups", rows);
	}

	/** Appends the saved groups to list, in saved order. */
	public static void load(Context ctx, DatabaseHelper list) {
		Cursor c = DbOpenHelper.get(ctx).getReadableDatabase()
				.query("groups", COLUMNS, null, null, null, null, "pos");
		try {
			while (c.moveToNext()) {
				GenreItem g = new GenreItem();
				// The column numbers follow COLUMNS, so reordering that array means changing these
				// reads too.
				g.id = c.getInt(0);
				g.name = c.getString(1);
				g.searchKey = c.getString(2);
				g.mediaType = c.getInt(3);
				g.searchMode = c.getInt(4);
				list.add(g);
			}
		} finally {
			c.close();
		}
	}
}
