/*
 * Lists links copied from either the main activity's type1Links or its allLinks, chosen by the
 * static MainActivity.useType1Links flag on each load. The user can tap rows to select them, play
 * the selection, select all, or add the selected rows to favorites. Adding writes through
 * FavoriteDao, broadcasts each change through StateReceiver, and ends with one batchDone
 * broadcast. Incoming favorite changes only update the flags on matching rows, and the list is
 * never filtered by favorite.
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
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.StateReceiver;
import com.melvivan.aniost.ui.LinkAdapter;
import com.melvivan.aniost.util.AppUtils;

public class HitFragment extends BaseFragment {
    /* UI Access */
    ListView listView;
    LinkAdapter adapter;

    /**
     * The adapter reads this same instance, so loadData clears and refills it in place.
     */
    TbLinkArray links = new TbLinkArray();

    /**
     * The context argument is not used.
     */
    public static BaseFragment newInstance(MainActivity context)
    {
        return new HitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_hit, container, false);
        listView = (ListView) root.findViewById(R.id.lvItem);

        // The adapter is created here, so loadData, which BaseFragment first calls from
        // onActivityCreated, finds it ready.
        adapter = new LinkAdapter(getActivity(), links, 0);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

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

    protected void loadData()
    {
        super.loadData();
        links.clear();

        // The flag is read on every load; both branches build separate objects with selected
        // cleared, so a reload drops any selection.
        if (MainActivity.useType1Links) {
            for (int i = 0; i < getMainActivity().type1Links.size(); i++) {
                TbLink item = getMainActivity().type1Links.get(i);
                TbLink it = new TbLink();
                it.copyFrom(item);
                links.add(it);
                it.selected = false;
            }
        }
        else
        {
            for (int i = 0; i < getMainActivity().allLinks.size(); i++) {
                TbLink item = getMainActivity().allLinks.get(i);
                TbLink it = new TbLink();
                it.copyFrom(item);
                links.add(it);
                it.selected = false;
            }
        }

        // The list is sorted once after filling, whichever source was used.
        links.sort();

        adapter.notifyDataSetChanged();
    }

    void toggleItem(int index)
    {
        TbLink item = links.get(index);
        // rows of type 99 open their target instead of being selected
        if (item.type == 99) {
            AppUtils.openUrl(getMainActivity(), item.link);
            return ;
        }

        item.selected = !item.selected;
        adapter.notifyDataSetChanged();
    }

    void handlePlay()
    {
        // Only checks that something is selected and that AppUtils allows playback; startPlayback
        // then asks the main activity for tab 0 without passing the selection.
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
     * idx is not used. The selected rows go to AppUtils.playLinks starting at 0, after
     * clearSelection has already reset selected on those same objects.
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

        clearSelection();
        adapter.notifyDataSetChanged();

        AppUtils.playLinks(getMainActivity(), sels, 0);
    }

    /**
     * True means the next press selects; after each toggle the button label names what the next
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

        // Resets the toggle so the next Select All press selects again.
        selectAll = true;
        Button btn = (Button) getView().findViewById(R.id.btnSelAll);
        btn.setText(selectAll ? getResources().getString(R.string.btn_sel_all) : getResources().getString(R.string.btn_unsel_all));
    }

    /**
     * Only updates the favorite flag of the local copy; unknown ids are ignored. The redraw waits
     * for the batchDone call.
     */
    @Override
    void onFavoriteChanged(int linkId, boolean favorite, boolean batchDone)
    {
        if (batchDone) {
            adapter.notifyDataSetChanged();
        }
        else
        {
            TbLink item = links.findById(linkId);
            if (item == null)
                return ;

            if (item.favorite != favorite)
                item.favorite = favorite;
        }
    }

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

    void addFavorites()
    {
        // Only selected rows not yet favorites count toward the limit of 50. Example: 60 selected
        // rows with 12 already favorites give 48, so the add goes ahead.
        if (countFavorites(false) > 50)
        {
            String excess = String.format(
                    getMainActivity().getResources().getString(R.string.fav_add_excess),
                    50);

            Toast.makeText(getActivity(), excess, Toast.LENGTH_LONG).show();
            return ;
        }

        boolean changed = false;
        boolean anySelected = false;
        for (int i = 0; i < links.size(); i++) {
            TbLink item = links.get(i);
            if (item.selected) {
                // Rows that are already favorites are neither written nor broadcast, but they are
                // still deselected.
                if (!item.favorite) {
                    item.favorite = true;
                    FavoriteDao.setFavorite(getActivity(), item.id, item.favorite);

                    StateReceiver.sendFavoriteChanged(getActivity(), item.id, item.favorite, false);

                    changed = true;
                }
                item.selected = false;

                anySelected = true;
            }
        }

        if (changed) {
            // One batchDone broadcast after the batch, so listeners refresh once.
            StateReceiver.sendFavoriteChanged(getActivity(), 0, false, true);
        }

        // If no row was selected, a toast asks for one; otherwise the list is redrawn, and the
        // added rows stay in it.
        if (anySelected)
            adapter.notifyDataSetChanged();
        else
            Toast.makeText(getActivity(), getResources().getText(R.string.select_added_link), Toast.LENGTH_LONG).show();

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
                    addFavorites();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tapping a row toggles its selection, or opens its link for type 99.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            toggleItem(position);

        }
    };

}
