package com.melvivan.aniost.system;

import android.app.Application;

import com.melvivan.aniost.db.TbLink;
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

	// the links PlayActivity2 plays: copies, as PlayActivity gets them through its Parcelable extra,
	// so the player's row marks stay off the screen that started it
	public void setPlayList(TbLinkArray items) {
		playList = new TbLinkArray();
		for (TbLink item : items) {
			TbLink copy = new TbLink();
			copy.copyFrom(item);
			playList.add(copy);
		}
	}

	public void loadPlayList(TbLinkArray out) {
		out.addAll(playList);
	}
}
