package com.melvivan.aniost.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.TbLinkArray;

/** Play list rows (row_link2): title, group name, selection highlight and a remove button. */
public class LinkAdapter2 extends LinkAdapter {
	ItemRemoveListener removeListener;

	public interface ItemRemoveListener {
		void onItemRemove(int position);
	}

	public LinkAdapter2(Context context, TbLinkArray links, int mode) {
		super(context, links, mode, R.layout.row_link2);
	}

	public void setItemRemoveListener(ItemRemoveListener l) {
		removeListener = l;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = super.getView(position, view, parent);
		View remove = view.findViewById(R.id.btnRemove);
		// The row position travels in the tag, since recycled rows change position.
		remove.setTag(position);
		remove.setOnClickListener(removeClick);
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
