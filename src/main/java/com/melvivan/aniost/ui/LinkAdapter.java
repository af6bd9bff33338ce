/*
 * Binds each TbLink of a TbLinkArray to a list row inflated from a layout resource, and keeps the
 * row's views in a ViewHolder stored in the view tag so that recycled rows skip the lookups. The
 * public constructor uses row_link, and the package-level one lets a subclass supply another
 * layout with the same view ids. Each bind sets the title, the group name, a background colour
 * chosen by the link's selected flag, and the favourite mark when the layout has one.
 */
package com.melvivan.aniost.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;

/** List rows of links (row_link): title, group name, favourite mark and selection highlight. */
public class LinkAdapter extends BaseAdapter {
	LayoutInflater inflater;
	TbLinkArray links;
	int mode;	// kept from the callers; every mode shows the same row
	int layout;

	static class ViewHolder {
		View row;
		TextView title;
		TextView group;
		View fav;
	}

	public LinkAdapter(Context context, TbLinkArray links, int mode) {
		this(context, links, mode, R.layout.row_link);
	}

	LinkAdapter(Context context, TbLinkArray links, int mode, int layout) {
		// The caller's array itself is held, so getCount and getItem follow whatever the caller
		// later puts in it.
		this.links = links;
		this.mode = mode;
		this.layout = layout;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return links.size();
	}

	public Object getItem(int position) {
		return links.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable when the array changes.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			// attachToRoot is false because the ListView adds the row itself; the parent is passed
			// only so the layout params resolve.
			view = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.row = view.findViewById(R.id.llRow);
			holder.title = (TextView) view.findViewById(R.id.tvTitle);
			holder.group = (TextView) view.findViewById(R.id.tvGroup);
			holder.fav = view.findViewById(R.id.ivFav);
			view.setTag(holder);
		} else {
			// A recycled view carries the holder set when it was inflated from this adapter's
			// layout.
			holder = (ViewHolder) view.getTag();
		}
		TbLink link = links.get(position);
		holder.title.setText(link.title);
		holder.group.setText(link.groupName);
		// The background is set on every bind, for both states, so a recycled row never keeps the
		// previous item's highlight.
		holder.row.setBackgroundColor(ContextCompat.getColor(view.getContext(),
				link.selected ? R.color.row_selected : R.color.row_normal));
		// fav is null when the layout has no ivFav view, and that row then shows no mark;
		// INVISIBLE keeps the mark's space so titles stay aligned.
		if (holder.fav != null)
			holder.fav.setVisibility(link.favorite ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
