package com.melvivan.aniost.system;

import android.app.Application;

import com.melvivan.aniost.db.TbLinkArray;

/** The Application: hands link lists from one screen to the next. */
public class MyApp extends Application {
	TbLinkArray links = new TbLinkArray();
	TbLinkArray playList = new TbLinkArray();

	// the links SearchActivity searches
	public void setLinks(TbLinkArray items) {
		links = new TbLinkArray();
		links.addAll(items);
	}

	public void loadLinks(TbLinkArray out) {
		out.addAll(links);
	}

	// the links PlayActivity2 plays
	public void setPlayList(TbLinkArray items) {
		playList = new TbLinkArray();
		playList.addAll(items);
	}

	public void loadPlayList(TbLinkArray out) {
		out.addAll(playList);
	}
}
