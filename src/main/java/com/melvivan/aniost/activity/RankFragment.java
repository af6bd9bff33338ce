package com.melvivan.aniost.activity;

import com.melvivan.aniost.db.TbLink;

/**
 * The rank tab: the hit tab's list and actions over the type 2 special links, in score order.
 */
public class RankFragment extends HitFragment {

    public static BaseFragment newInstance(MainActivity context)
    {
        return new RankFragment();
    }

    @Override
    protected void loadData()
    {
        links.clear();
        for (int i = 0; i < getMainActivity().type2Links.size(); i++) {
            TbLink it = new TbLink();
            it.copyFrom(getMainActivity().type2Links.get(i));
            it.selected = false;
            links.add(it);
        }
        links.sortByScore();
        adapter.notifyDataSetChanged();
    }
}
