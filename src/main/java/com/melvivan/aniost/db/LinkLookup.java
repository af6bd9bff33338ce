/*
 * Moves links between memory and the links table. save flattens each link into ten integer columns
 * and six text columns by walking COLUMNS in order. load and loadLink read rows back through the
 * shared query and read helpers, ordered by pos. selected and favorite stay false on loaded links;
 * FavoriteDao.markFavorites can set favorite afterwards.
 */
package com.melvivan.aniost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/** Saves and loads the links (table links); selected and favorite are not stored here. */
public class LinkLookup {
	private static final String[] COLUMNS = {"id", "group_id", "ld", "media_type", "type",
			"stream_type", "score", "min_version", "max_version", "cmode",
			"icon", "title", "link", "time", "title_lower", "group_name"};

	/** Replaces all saved links by links. */
	public static void save(Context ctx, TbLinkArray links) {
		ArrayList<ContentValues> rows = new ArrayList<>();
		for (TbLink l : links) {
			ContentValues v = new ContentValues();
			// The ints and texts arrays must follow COLUMNS exactly: ints fill the first ten
			// names, and texts fill the next six from index ints.length, so icon goes to
			// COLUMNS[10].
			int[] ints = {l.id, l.groupId, l.ld, l.mediaType, l.type, l.streamType, l.score,
					l.minVersion, l.maxVersion, l.cmode};
			String[] texts = {l.icon, l.title, l.link, l.time, l.titleLower, l.groupName};
			for (int i = 0; i < ints.length; i++) {
				v.put(COLUMNS[i], ints[i]);
			}
			for (int i = 0; i < texts.length; i++) {
				v.put(COLUMNS[ints.length + i], texts[i]);
			}
			rows.add(v);
		}
		DbOpenHelper.get(ctx).replaceAll("links", rows);
	}

	/** Appends the saved links to links, in saved order. */
	public static void load(Context ctx, TbLinkArray links) {
		Cursor c = query(ctx, null, null);
		try {
			while (c.moveToNext()) {
				links.add(read(c));
			}
		} finally {
			c.close();
		}
	}

	/** The saved link with this id, null when absent. */
	public static TbLink loadLink(Context ctx, int id) {
		Cursor c = query(ctx, "id = ?", new String[] {String.valueOf(id)});
		try {
			// When ids repeat, ordering by pos returns the earliest saved row.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	private static Cursor query(Context ctx, String where, String[] args) {
		return DbOpenHelper.get(ctx).getReadableDatabase()
				.query("links", COLUMNS, where, args, null, null, "pos");
	}

	private static TbLink read(Cursor c) {
		TbLink l = new TbLink();
		// These indexes match the COLUMNS positions: 0 to 9 are ints and 10 to 15 are strings.
		l.id = c.getInt(0);
		l.groupId = c.getInt(1);
		l.ld = c.getInt(2);
		l.mediaType = c.getInt(3);
		l.type = c.getInt(4);
		l.streamType = c.getInt(5);
		l.score = c.getInt(6);
		l.minVersion = c.getInt(7);
		l.maxVersion = c.getInt(8);
		l.cmode = c.getInt(9);
		l.icon = c.getString(10);
		l.title = c.getString(11);
		l.link = c.getString(12);
		l.time = c.getString(13);
		l.titleLower = c.getString(14);
		l.groupName = c.getString(15);
		return l;
	}
}
