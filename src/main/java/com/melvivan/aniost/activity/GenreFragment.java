/*
 * Shows the main activity's group list as genre rows with cycling backgrounds. BaseFragment's
 * deferred load calls loadData, which copies groupList into genres and redraws. Tapping a row asks
 * the main activity for the tab at that position. onItemAction instead puts allLinks on the
 * application object and opens SearchActivity for one genre.
 */
package com.melvivan.aniost.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.DatabaseHelper;
import com.melvivan.aniost.db.GenreItem;
import com.melvivan.aniost.system.MyApp;
import com.melvivan.aniost.util.AppUtils;

public class GenreFragment extends BaseFragment {
    /* UI Access */
    ListView listView;
    GenreAdapter adapter;

    /**
     * Holds GenreItem copies; the adapter shares this instance, so loadGenres refills it in place.
     */
    DatabaseHelper genres = new DatabaseHelper();

    int[] backgrounds;
    int[] textColors;
    int colorCount;

    public static BaseFragment newInstance(MainActivity context) {
        return new GenreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getView picks a background by position modulo colorCount, so backgrounds needs at least
        // colorCount entries.
        colorCount = 4;

        backgrounds = new int[colorCount];
        textColors = new int[colorCount];

        int i = 0;
        backgrounds[i] = R.drawable.genre_list_bg1;
        backgrounds[i + 1] = R.drawable.genre_list_bg2;
        backgrounds[i + 2] = R.drawable.genre_list_bg3;
        backgrounds[i + 3] = R.drawable.genre_list_bg4;

        i = 0;
        textColors[i] = R.color.group_list_text1;
        textColors[i + 1] = R.color.group_list_text1;
        textColors[i + 2] = R.color.group_list_text1;
        textColors[i + 3] = R.color.group_list_text1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_genre, container, false);
        listView = (ListView) root.findViewById(R.id.lvItem);

        adapter = new GenreAdapter(getActivity(), genres, 0);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * genres is emptied and refilled with copies.
     */
    void loadGenres() {
        genres.clear();
        for (int i = 0; i < getMainActivity().groupList.size(); i++) {
            GenreItem item = getMainActivity().groupList.get(i);
            GenreItem gi = new GenreItem();
            gi.copyFrom(item);
            genres.add(gi);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    void onShow() {
        super.onShow();
    }

    protected void loadData() {
        super.loadData();

        loadGenres();
    }

    void selectGenre(int index) {
        // The row position is passed unchanged as the tab index.
        getMainActivity().onTabRequested(index);
    }

    /**
     * idx must be a valid index into genres. SearchActivity receives the group under the keys
     * GROUP_ID and GROUP_NAME.
     */
    @Override
    public void onItemAction(int idx) {
        GenreItem item = genres.get(idx);

        ((MyApp) getMainActivity().getApplication()).setLinks(getMainActivity().allLinks);
        Intent intent = new Intent(getMainActivity(), SearchActivity.class);
        intent.putExtra("GROUP_ID", item.id);
        intent.putExtra("GROUP_NAME", item.name);
        startActivity(intent);

        AppUtils.applyOpenAnimation(getActivity());
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectGenre(position);
        }
    };

    public class GenreAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;
        DatabaseHelper genres;
        int mode;

        class GenreViewHolder {
            public LinearLayout root;
            public TextView title;
        }

        /**
         * mode is stored but not read by the methods shown.
         */
        public GenreAdapter(Context context, DatabaseHelper genres, int mode) {
            super();
            this.context = context;
            this.genres = genres;
            this.mode = mode;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return genres.size();
        }

        /**
         * getItem and getItemId both return the position itself, not the GenreItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            GenreViewHolder viewHolder;
            GenreItem genre = genres.get(position);

            if (view == null) {
                // Inflated without a parent; the holder stored as the tag lets recycled rows skip
                // the findViewById lookups.
                view = inflater.inflate(R.layout.row_genre, null);

                viewHolder = new GenreViewHolder();
                viewHolder.root = (LinearLayout) view.findViewById(R.id.llRoot);

                viewHolder.title = (TextView) view.findViewById(R.id.tvTitle);

                view.setTag(viewHolder);
            } else {
                viewHolder = (GenreViewHolder) view.getTag();
            }

            // A null entry returns the row as it is, without setting a background or title.
            if (genre == null)
                return view;

            // Example: position 5 gives 5 % 4 = 1, the second background.
            int ci = position % colorCount;
            viewHolder.root.setBackgroundResource(backgrounds[ci]);
            viewHolder.title.setText(genre.name);

            return view;
        }
    }
}
