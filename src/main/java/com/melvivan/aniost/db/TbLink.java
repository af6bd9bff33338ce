/*
 * Holds one link's data in public fields and carries it between screens as a Parcelable. copyFrom
 * copies every field, the screen flags included, so a copy can be marked apart from its source
 * while the strings are shared. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: ten ints, six strings, then the two flags as ints. CREATOR builds
 * links from a parcel with that constructor.
 */
package com.melvivan.aniost.db;

import android.os.Parcel;
import android.os.Parcelable;

/** One playable link of the list; selected and favorite are screen state. */
public class TbLink implements Parcelable {
	public int id, groupId, ld, mediaType, type, streamType, score, minVersion, maxVersion, cmode;
	public String icon = "", title = "", link = "", time = "", titleLower = "", groupName = "";
	public boolean selected, favorite;

	public TbLink() {
	}

	public void copyFrom(TbLink o) {
		id = o.id;
		groupId = o.groupId;
		ld = o.ld;
		mediaType = o.mediaType;
		type = o.type;
		streamType = o.streamType;
		score = o.score;
		minVersion = o.minVersion;
		maxVersion = o.maxVersion;
		cmode = o.cmode;
		icon = o.icon;
		title = o.title;
		link = o.link;
		time = o.time;
		titleLower = o.titleLower;
		groupName = o.groupName;
		selected = o.selected;
		favorite = o.favorite;
	}

	/**
	 * This constructor is package-private, so outside code builds links from a parcel through
	 * CREATOR. Any added field must be written and read at the same position in both methods.
	 */
	TbLink(Parcel in) {
		id = in.readInt();
		groupId = in.readInt();
		ld = in.readInt();
		mediaType = in.readInt();
		type = in.readInt();
		streamType = in.readInt();
		score = in.readInt();
		minVersion = in.readInt();
		maxVersion = in.readInt();
		cmode = in.readInt();
		icon = in.readString();
		title = in.readString();
		link = in.readString();
		time = in.readString();
		titleLower = in.readString();
		groupName = in.readString();
		selected = in.readInt() != 0;
		favorite = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(groupId);
		dest.writeInt(ld);
		dest.writeInt(mediaType);
		dest.writeInt(type);
		dest.writeInt(streamType);
		dest.writeInt(score);
		dest.writeInt(minVersion);
		dest.writeInt(maxVersion);
		dest.writeInt(cmode);
		dest.writeString(icon);
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(time);
		dest.writeString(titleLower);
		dest.writeString(groupName);
		// Booleans travel as 1 or 0 and read back as true for any non-zero value.
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(favorite ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TbLink> CREATOR = new Parcelable.Creator<TbLink>() {
		public TbLink createFromParcel(Parcel in) {
			return new TbLink(in);
		}
		public TbLink[] newArray(int size) {
			return new TbLink[size];
		}
	};
}
