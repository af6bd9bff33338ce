/*
 * Shows the favorite links from the main activity's allLinks as separate TbLink objects, and lets
 * the user tap rows to select them, play the selection, select all, or remove the selected rows
 * from favorites. Removal writes each change through FavoriteDao, broadcasts it through
 * StateReceiver, and ends with one batchDone broadcast. Incoming per-link changes add or drop
 * entries in links, and the final batchDone call refreshes, sorts and redraws. Selection lives
 * only on these objects, so it never reaches allLinks.
 */
package com.melvivan.aniost.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.FavoriteDao;
import com.melvivan.aniost.db.LinkLookup;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.StateReceiver;
import com.melvivan.aniost.ui.LinkAdapter;
import com.melvivan.aniost.util.AppUtils;

public class FavoriteFragment extends BaseFragment {
    /* UI Access */
    ListView listView;
    LinkAdapter adapter;

    /**
     * The adapter is built on this same instance, so loads and updates must clear and refill it in
     * place rather than replace it.
     */
    TbLinkArray links = new TbLinkArray();

    /**
     * The context argument is not used.
     */
    public static BaseFragment newInstance(MainActivity context)
    {
        return new FavoriteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_fav, container, false);
        listView = (ListView) root.findViewById(R.id.lvItem);

        // The adapter exists only after onCreateView; loadData relies on it, and BaseFragment
        // calls loadData no earlier than onActivityCreated, which follows onCreateView.
        adapter = new LinkAdapter(getActivity(), links, 0);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        // All three buttons share one listener that dispatches on the view id; on this screen
        // btnAddFav removes favorites.
        Button btn = (Button)root.findViewById(R.id.btnSelPlay);
        btn.setOnClickListener(buttonClickListener);

        btn = (Button)root.findViewById(R.id.btnSelAll);
        btn.setOnClickListener(buttonClickListener);

        btn = (Button)root.findViewById(R.id.btnAddFav);
        btn.setOnClickListener(buttonClickListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    void onShow() {
        super.onShow();
    }

    /**
     * links is emptied and refilled with copies, then sorted.
     */
    protected void loadData()
    {
        super.loadData();
        links.clear();

        for (int i = 0; i < getMainActivity().allLinks.size(); i++)
        {
            TbLink item = getMainActivity().allLinks.get(i);
            if (item.favorite) {
                TbLink link = new TbLink();
                link.copyFrom(item);
                links.add(link);
                // Clearing selected on each new object means a reload never carries a selection
                // over.
                link.selected = false;
            }
        }

        links.sort();
        adapter.notifyDataSetChanged();
    }

    void toggleItem(int index)
    {
        // Any row can be toggled by tapping, including types 98 and 99, which toggleSelectAll
        // skips.
        TbLink item = links.get(index);
        item.selected = !item.selected;

        adapter.notifyDataSetChanged();
    }

    void handlePlay()
    {
        // Only checks that something is selected and that AppUtils allows playback; startPlayback
        // then just asks the main activity for tab 0 without passing the selection.
        int sel = countSelected();
        if (sel == 0) {
            Toast.makeText(getActivity(), getResources().getText(R.string.select_play_link), Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppUtils.canStartPlayback(getActivity()))
            return;

        startPlayback();
    }

    int countSelected()
    {
        int ret = 0;
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            if (item.selected) {
                ret++;
            }
        }

        return ret;
    }

    void startPlayback()
    {
        getMainActivity().onTabRequested(0);
    }

    /**
     * idx is not used. The selected rows are collected in list order and handed to
     * AppUtils.playLinks starting at 0.
     */
    @Override public void onItemAction(int idx)
    {
        TbLinkArray sels = new TbLinkArray();
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            if (item.selected) {
                sels.add(item);
            }
        }

        if (sels.size() == 0) {
            Toast.makeText(getActivity(), getResources().getText(R.string.select_play_link), Toast.LENGTH_LONG).show();
            return;
        }

        // sels holds the same objects as links, so after this call the links passed to playLinks
        // already have selected set to false.
        clearSelection();
        adapter.notifyDataSetChanged();

        AppUtils.playLinks(getMainActivity(), sels, 0);
    }

    /**
     * True means the next press selects; after each toggle the button label shows what the next
     * press will do.
     */
    boolean selectAll = true;
    void toggleSelectAll()
    {
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);

            // rows of type 98 and 99 are never selected
            if (item.type == 98 || item.type == 99)
                continue;

            if(selectAll) {
                item.selected = true;
            }
            else {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();

        selectAll = !selectAll;
        Button btn = (Button) getView().findViewById(R.id.btnSelAll);
        btn.setText(selectAll ? getResources().getString(R.string.btn_sel_all) : getResources().getString(R.string.btn_unsel_all));
    }

    void clearSelection()
    {
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            item.selected = false;
        }

        // Resets the toggle so the next Select All press selects again, keeping the label in step.
        selectAll = true;
        Button btn = (Button) getView().findViewById(R.id.btnSelAll);
        btn.setText(selectAll ? getResources().getString(R.string.btn_sel_all) : getResources().getString(R.string.btn_unsel_all));
    }

    /**
     * favorite is the link's new favorite flag. A batchDone call refreshes, sorts and redraws. A
     * newly added entry is neither sorted nor redrawn here. The batch senders shown
     * (deleteFavorites, HitFragment.addFavorites) follow with a batchDone call.
     */
    @Override
    void onFavoriteChanged(int linkId, boolean favorite, boolean batchDone)
    {
        if (!batchDone)
        {
            if (favorite)
            {
                // An entry that is already present only gets its flag set, so a repeated add
                // creates no duplicate.
                TbLink fav = links.findById(linkId);

                if (fav != null) {
                    fav.favorite = true;
                }
                else
                {
                    // A link not yet in the list is loaded by id; if none is found, nothing is
                    // added.
                    fav = LinkLookup.loadLink(getActivity(), linkId);
                    if (fav != null) {
                        fav.favorite = true;
                        // The group name is filled in from the main activity's group list by groupId,
                        // under the lock that the list is rebuilt in.
                        synchronized (getMainActivity()) {
                            fav.groupName = getMainActivity().groupList.getGroupName(fav.groupId);
                        }
                    }
                    if (fav == null)
                        return;

                    links.add(fav);
                }
            }
            else {
                // Removal goes by id, and an unknown id is ignored.
                int idx = links.indexOfId(linkId);
                if (idx >= 0)
                    links.remove(idx);
            }
        }
        else
        {
            links.refresh();
            links.sort();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts selected rows whose favorite flag equals favorite. Example: three selected rows, two
     * of them favorites, give countFavorites(true) = 2 and countFavorites(false) = 1.
     */
    int countFavorites(boolean favorite)
    {
        int ret = 0;
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            if (item.selected && item.favorite == favorite)
                ret++;
        }

        return ret;
    }

    void deleteFavorites()
    {
        // Only selected rows that are still favorites count. With 51 of them, nothing is changed
        // and a toast shows the limit 50 through the format string.
        if (countFavorites(true) > 50)
        {
            String excess = String.format(
                    getMainActivity().getResources().getString(R.string.fav_del_excess),
                    50);

            Toast.makeText(getActivity(), excess, Toast.LENGTH_LONG).show();
            return ;
        }

        boolean changed = false;
        boolean anySelected = false;
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            if (item.selected) {
                if (item.favorite) {
                    item.favorite = false;
                    // Each change is written to storage first and then broadcast on its own with
                    // batchDone false.
                    FavoriteDao.setFavorite(getActivity(), item.id, item.favorite);

                    StateReceiver.sendFavoriteChanged(getActivity(), item.id, false, false);

                    changed = true;
                }
                // Every selected row is deselected, favorite or not.
                item.selected = false;

                anySelected = true;
            }
        }

        if (changed) {
            // Walking backwards keeps remove(i) from shifting rows not yet visited. Example: rows
            // A (favorite), B, C gives i=2 removing C, then i=1 removing B, and A stays. Any
            // non-favorite row goes, not only those just changed.
            for (int i = links.size() - 1; i >= 0; i--) {
                TbLink item = links.get(i);
                if (!item.favorite) {
                    links.remove(i);
                }
            }
            links.sort();

            // One batchDone broadcast after the batch, so listeners refresh once.
            StateReceiver.sendFavoriteChanged(getActivity(), 0, false, true);
        }

        // A selection with no favorites in it writes nothing and only redraws; the toast shows
        // only when no row was selected.
        if (anySelected)
            adapter.notifyDataSetChanged();
        else
            Toast.makeText(getActivity(), getResources().getText(R.string.select_deleted_link), Toast.LENGTH_LONG).show();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            switch (id)
            {
                case R.id.btnSelPlay:
                    handlePlay();
                    break;
                case R.id.btnSelAll:
                    toggleSelectAll();
                    break;
                case R.id.btnAddFav:
                    deleteFavorites();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tapping a row only toggles its selection; playing and removing need the buttons.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            toggleItem(position);

        }
    };

}
