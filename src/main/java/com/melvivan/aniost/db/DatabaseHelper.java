package com.melvivan.aniost.db;

import java.util.ArrayList;

/** The list of groups (the callers use this name for it); no database access here. */
public class DatabaseHelper extends ArrayList<GenreItem> {
	/** The name of the group with this id, "" when absent. */
	public String getGroupName(int id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).id == id) {
				return get(i).name;
			}
		}
		return "";
	}
}
