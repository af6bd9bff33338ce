package com.melvivan.aniost.db;

/** One group (genre) of the list. */
public class GenreItem {
	public int id, mediaType, searchMode;
	public String name = "", searchKey = "";

	public void copyFrom(GenreItem o) {
		id = o.id;
		mediaType = o.mediaType;
		searchMode = o.searchMode;
		name = o.name;
		searchKey = o.searchKey;
	}
}
