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

/** Play list rows (row_link2): title, group name, selection highlight and a remove button. */
public class LinkAdapter2 extends BaseAdapter {
	LayoutInflater inflater;
	TbLinkArray links;
	int mode;	// kept from the callers; every mode shows the same row
	ItemRemoveListener removeListener;

	public interface ItemRemoveListener {
		void onItemRemove(int position);
	}

	static class ViewHolder {
		View row;
		TextView title;
		TextView group;
		View remove;
	}

	public LinkAdapter2(Context context, TbLinkArray links, int mode) {
		this.links = links;
		this.mode = mode;
		inflater = LayoutInflater.from(context);
	}

	public void setItemRemoveListener(ItemRemoveListener l) {
		removeListener = l;
	}

	public int getCount() {
		return links.size();
	}

	public Object getItem(int position) {
		return links.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.row_link2, parent, false);
			holder = new ViewHolder();
			holder.row = view.findViewById(R.id.llRow);
			holder.title = (TextView) view.findViewById(R.id.tvTitle);
			holder.group = (TextView) view.findViewById(R.id.tvGroup);
			holder.remove = view.findViewById(R.id.btnRemove);
			// A focusable button would keep the list from getting row clicks.
			holder.remove.setFocusable(false);
			holder.remove.setOnClickListener(removeClick);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TbLink link = links.get(position);
		holder.title.setText(link.title);
		holder.group.setText(link.groupName);
		holder.row.setBackgroundColor(ContextCompat.getColor(view.getContext(),
				link.selected ? R.color.row_selected : R.color.row_normal));
		// The row position travels in the tag, since recycled rows change position.
		holder.remove.setTag(position);
		return view;
	}

	View.OnClickListener removeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (removeListener != null)
				removeListener.onItemRemove((Integer) v.getTag());
		}
	};
}
