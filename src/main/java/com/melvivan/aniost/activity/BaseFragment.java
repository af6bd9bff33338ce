/*
 * Defers a subclass's data load until the fragment has both been shown and had its activity
 * created. onShow sets pendingLoad and loads at once only if loaded is already set.
 * onActivityCreated sets loaded on its first run and loads then if a show came earlier. The last
 * non-null MainActivity is kept so getMainActivity can still answer when getActivity returns null.
 */
package com.melvivan.aniost.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {
    /**
     * Set by onShow and never cleared, so every later onShow also reloads once loaded is true.
     */
    boolean pendingLoad = false;
    boolean loaded = false;

    MainActivity mainActivity = null;

    public BaseFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) super.getActivity();
        if (activity != null)
            mainActivity = activity;

        // Only the first onActivityCreated on this instance gets here; later calls neither reload
        // nor reset the flags.
        if (!loaded) {
            loaded = true;
            if (pendingLoad)
                loadData();
        }
    }

    void onShow() {
        pendingLoad = true;
        if (loaded)
            loadData();
    }

    /**
     * Subclass hook, called by whichever of onShow and onActivityCreated completes the pair
     * second, and again on each later onShow.
     */
    protected void loadData()
    {

    }

    public MainActivity getMainActivity()
    {
        MainActivity ret = (MainActivity) super.getActivity();
        if (ret != null)
            return ret;

        // Falls back to the activity cached in onActivityCreated, which stays null if that never
        // ran.
        return mainActivity;
    }

    void onFavoriteChanged(int linkId, boolean favorite, boolean batchDone)
    {

    }

    public void onItemAction(int idx)
    {

    }
}
