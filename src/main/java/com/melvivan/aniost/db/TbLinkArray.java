package com.melvivan.aniost.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/** List of links with an id index; lookups stay right after add/remove without refresh(). */
public class TbLinkArray extends ArrayList<TbLink> implements Parcelable {
	private final HashMap<Integer, Integer> index = new HashMap<>();

	public TbLinkArray() {
	}

	/** Ascending by ld, then by id. */
	public void sort() {
		sort(new Comparator<TbLink>() {
			public int compare(TbLink a, TbLink b) {
				return a.ld != b.ld ? Integer.compare(a.ld, b.ld) : Integer.compare(a.id, b.id);
			}
		});
	}

	/** Highest score first; equal scores keep their order. */
	public void sortByScore() {
		sort(new Comparator<TbLink>() {
			public int compare(TbLink a, TbLink b) {
				return Integer.compare(b.score, a.score);
			}
		});
	}

	/** Rebuilds the id -> position index (first position of each id). */
	public void refresh() {
		index.clear();
		for (int i = size() - 1; i >= 0; i--) {
			index.put(get(i).id, i);
		}
	}

	public TbLink findById(int id) {
		int i = indexOfId(id);
		return i < 0 ? null : get(i);
	}

	/** Uses the index when its position still holds the id, else scans. */
	public int indexOfId(int id) {
		Integer i = index.get(id);
		if (i != null && i < size() && get(i).id == id) {
			return i;
		}
		for (int k = 0; k < size(); k++) {
			if (get(k).id == id) {
				return k;
			}
		}
		return -1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		for (int i = 0; i < size(); i++) {
			get(i).writeToParcel(dest, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TbLinkArray> CREATOR = new Parcelable.Creator<TbLinkArray>() {
		public TbLinkArray createFromParcel(Parcel in) {
			TbLinkArray a = new TbLinkArray();
			for (int n = in.readInt(); n > 0; n--) {
				a.add(TbLink.CREATOR.createFromParcel(in));
			}
			a.refresh();
			return a;
		}
		public TbLinkArray[] newArray(int size) {
			return new TbLinkArray[size];
		}
	};
}
