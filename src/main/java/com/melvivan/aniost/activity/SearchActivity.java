/*
 * Lets the user filter the app's loaded links by a typed keyword and then select matches to play
 * or to mark as favourites; the launching intent can limit the search to one group. onCreate fills
 * allLinks once from MyApp, dropping type 98 and 99 entries and, when a positive group id is
 * given, links of other groups. performSearch rebuilds shownLinks from copies of the matching
 * links. The adapter displays shownLinks directly, so each change to that list or to its selected
 * flags is followed by notifyDataSetChanged. The description text and the list swap visibility
 * depending on whether there are matches, and the banner ad follows the activity's resume, pause
 * and destroy calls.
 */
package com.melvivan.aniost.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivan.aniost.R;
import com.melvivan.aniost.ads.AdBanner;
import com.melvivan.aniost.db.FavoriteDao;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.MyApp;
import com.melvivan.aniost.system.StateReceiver;
import com.melvivan.aniost.ui.LinkAdapter;
import com.melvivan.aniost.util.AppPrefs;
import com.melvivan.aniost.util.AppUtils;

public class SearchActivity extends AppCompatActivity
{
	ListView listView;
	LinkAdapter adapter;
	EditText searchInput;
	AdBanner bannerAd;
	TextView descView;

	/**
	 * Only a positive value restricts allLinks to one group, and only a non-zero value causes
	 * GROUP_NAME to be read from the intent.
	 */
	int groupId = 0;
    String groupName = "";
    /**
     * allLinks holds the search candidates and is filled once in onCreate; shownLinks holds copies
     * of the current matches and is the list the adapter shows.
     */
    TbLinkArray allLinks = new TbLinkArray();
    TbLinkArray shownLinks = new TbLinkArray();
    
    /**
     * Last keyword searched, kept in its typed case; it starts empty, so an empty search before
     * any other search only refreshes visibility.
     */
    String keyword = "";
    /**
     * Starts true but is set false in onCreate to match the list being hidden, so updateVisibility
     * changes views only when the match state actually flips.
     */
    boolean hasResults = true;
    /**
     * True means the next press of the select-all button selects; each press inverts it, and
     * clearSelection resets it to true.
     */
    boolean allSelected = true;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			toggleLink(position);
		}
    };

	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack:
					exitScreen();
					break;
				case R.id.btnSelAll:
					toggleSelectAll();
					break;
				case R.id.btnSelPlay:
					playSelected();
					break;
				case R.id.btnAddFav:
					addFavorites();
					break;
				case R.id.btnSearch:
					search();
					break;
				default:
					break;
			}
		}
	};

    TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
    	{
    	}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
    	{
    	}

        @Override
        public void afterTextChanged(Editable s)
    	{
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        listView = (ListView) findViewById(R.id.lvItem);
        // The adapter wraps the shownLinks object itself, so later clear, add and sort calls on
        // that same list appear after notifyDataSetChanged; assigning a new list to shownLinks
        // would leave the adapter showing the old one.
        adapter = new LinkAdapter(SearchActivity.this, shownLinks, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

		findViewById(R.id.btnSelPlay).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnSelAll).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnAddFav).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnBack).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnSearch).setOnClickListener(buttonClickListener);

        this.descView = (TextView) findViewById(R.id.tvDesc);
		searchInput = (EditText) findViewById(R.id.etSearch);
		// The keyboard's search action runs the same search as the button and consumes the event;
		// any other action returns false so default handling proceeds.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
					return true;
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(textWatcher);

		// group
		Intent intent = getIntent();
		if (intent != null)
		{
			groupId = intent.getIntExtra("GROUP_ID", 0);
			// With no group id, groupName stays empty and the description falls back to the
			// all-groups text.
			if (groupId != 0)
				groupName = intent.getStringExtra("GROUP_NAME");
		}

		String desc = groupName;
		if (desc.isEmpty())
			desc = getResources().getString(R.string.search_all_group);

		descView.setText(desc);
		descView.setVisibility(View.VISIBLE);
		// Before any search the description is shown in place of the empty list, and hasResults is
		// set to match so that the first non-empty result flips both views.
		listView.setVisibility(View.INVISIBLE);
		hasResults = false;

		// banner ad
		ViewGroup bannerBox = (ViewGroup) findViewById(R.id.llBanner);
		this.bannerAd = new AdBanner();
		String bannerUnit = AppPrefs.getBannerUnit(this);
		bannerAd.load(this, bannerBox, bannerUnit);

        // link data
		TbLinkArray items = new TbLinkArray();
		MyApp app = (MyApp) getApplication();
		// The application fills items; the loop below then copies the entries that may be searched
		// into allLinks.
		app.loadLinks(items);

		if (groupId > 0)
		{
			for (int i = 0; i < items.size(); i++)
			{
				TbLink link = items.get(i);
				// Type 99 and 98 entries are never searchable; performSearch repeats the same
				// check.
				if (link.type == 99 || link.type == 98)
					continue;

				if (link.groupId != groupId)
					continue;
				allLinks.add(link);
			}
		}
		else
		{
			for (int i = 0; i < items.size(); i++)
			{
				TbLink link = items.get(i);
				if (link.type == 99 || link.type == 98)
					continue;
				allLinks.add(link);
			}
		}

		searchInput.setFocusable(true);
		searchInput.requestFocus();

		// show the soft keyboard once the input has focus
		new Handler().postDelayed(new Runnable() 
		{
	        public void run() 
	        {
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput(searchInput, 0);
	        }
	    }, 50);
	}

    @Override
    public void onResume()
    {
		super.onResume();
        if (this.bannerAd != null)
            this.bannerAd.resume();
    }

    @Override
    public void onPause()
    {
        if (this.bannerAd != null)
        	this.bannerAd.pause();
        super.onPause();
    }

	@Override
	public void onDestroy()
	{
		releaseResources();
        if (this.bannerAd != null)
        	this.bannerAd.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		exitScreen();
	}

	void exitScreen()
	{
		finish();
		// The close animation is applied right after finish so that it replaces the default exit
		// transition.
		AppUtils.applyCloseAnimation(this);
	}

	void releaseResources()
	{
	}

	// ===========================================================================
	// Item Selection
	// ===========================================================================
	void toggleLink(int position)
	{
		// position indexes shownLinks, the adapter's list; a type 99 entry opens its link instead
		// of toggling selection.
		TbLink link = shownLinks.get(position);
		
		if (link.type == 99)
		{
        	AppUtils.openUrl(this, link.link);
			return;
		}

        // toggle selection state
        link.selected = !link.selected;
		adapter.notifyDataSetChanged();
    }
	
	// ===========================================================================
	// Play : Single or Multiple Selection Mode
	// ===========================================================================
	void playSelected()
	{
		// Shows a hint when nothing is selected; otherwise playback goes ahead only if
		// AppUtils.canStartPlayback allows it.
		int count = countSelected();
		if (count == 0)
		{
			Toast.makeText(this, getResources().getText(R.string.select_play_link), Toast.LENGTH_LONG).show();
			return;
		}

		if (! AppUtils.canStartPlayback(this))
			return;

		playLinks();
	}

	int countSelected()
	{
    	int count = 0;
    	for (int i=0; i < shownLinks.size(); i++)
    	{
    		TbLink link = shownLinks.get(i);
    		if (link.selected)
    			count++;
    	}
        return count;
	}

	void playLinks()
	{
		// Selected links are gathered in list order, which performSearch sorted, and passed to
		// AppUtils.playLinks starting at index 0; the selection is then cleared so the select-all
		// button shows its select label again.
		TbLinkArray links = new TbLinkArray();
    	for (int i=0; i < shownLinks.size(); i++)
    	{
    		TbLink link = shownLinks.get(i);
    		if (link.selected)
    			links.add(link);
    	}
    	if (links.size() == 0)
    		return;

    	AppUtils.playLinks(this, links, 0);

    	// clear selection
    	clearSelection();
    	adapter.notifyDataSetChanged();
	}

	void clearSelection()
	{
    	for (int i=0; i < shownLinks.size(); i++)
    	{
    		TbLink link = shownLinks.get(i);
    		link.selected = false;
    	}

    	// Reset to true so the next select-all press selects, matching the now-empty selection.
    	this.allSelected = true;
    	
    	Button btnSelect = (Button) findViewById(R.id.btnSelAll);
    	String label = (this.allSelected) ?
    		getResources().getString(R.string.btn_sel_all) : getResources().getString(R.string.btn_unsel_all);
    	btnSelect.setText(label);
	}

    void toggleSelectAll()
    {
    	// Type 98 and 99 entries are skipped. allSelected decides whether this pass selects or
    	// deselects and is inverted afterwards; for example, the first press selects every entry
    	// and the label changes to unselect-all.
    	for (int i=0; i < shownLinks.size(); i++)
    	{
    		TbLink link = shownLinks.get(i);
    		if (link.type == 98 || link.type == 99)
    			continue;

        	if (allSelected)
        		link.selected = true;
        	else
        		link.selected = false;
    	}

    	// refresh list
    	adapter.notifyDataSetChanged();

    	// update button text
    	this.allSelected = ! this.allSelected;
    	
    	Button btnSelect = (Button) findViewById(R.id.btnSelAll);
    	String label = (this.allSelected) ?
    		getResources().getString(R.string.btn_sel_all) : getResources().getString(R.string.btn_unsel_all);
    	btnSelect.setText(label);
    }
	
    // ===========================================================================
    // Search
    // ===========================================================================
    void search()
    {
    	// Taken exactly as typed; performSearch does the case folding.
    	final String keyword = searchInput.getText().toString();

		// hide soft-keyboard
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

		performSearch(keyword);
    }

    void performSearch(String newKeyword)
    {
    	// Exact, case-sensitive match with the previous keyword: repeating "abc" keeps the list
    	// and its selections, while "ABC" after "abc" rebuilds the list even though the matches
    	// are the same.
    	if (this.keyword.equals(newKeyword))
    	{
    		updateVisibility();
    		return;
    	}

    	// The keyword is lowercased to match titleLower, so case does not matter.
    	String keyword = newKeyword.toLowerCase();
        // The list is cleared before the empty check, so an empty keyword empties the results and
        // shows the description again.
        shownLinks.clear();
        this.keyword = newKeyword;
        
		if (newKeyword.isEmpty())
        {
			updateVisibility();
			adapter.notifyDataSetChanged();
    		return;
        }
        
		for (int i=0; i < allLinks.size(); i++)
		{
			TbLink link = allLinks.get(i);
			if (link.type == 99 || link.type == 98)
				continue;

			// Substring match on the lowercased title: typing "Dragon" searches for "dragon" and
			// matches a title whose titleLower is "the dragon story".
			if (link.titleLower.contains(keyword))
			{
				// append found one
				TbLink newLink = new TbLink();
				newLink.copyFrom(link);
				shownLinks.add(newLink);
			}
		}
		// The copies' favourite flags date from the main screen's load, so they are read again.
		FavoriteDao.markFavorites(this, shownLinks);
		
		// Visibility depends only on the number of matches, so it does not matter that sorting
		// happens after it.
		updateVisibility();
		shownLinks.sort();

    	// update screen
    	adapter.notifyDataSetChanged();
    }
	
    void updateVisibility()
    {
    	// Views are touched only when the list changes between empty and non-empty.
    	final boolean showResult = (shownLinks.size() > 0);
    	if (this.hasResults == showResult)
    		return;

    	this.hasResults = showResult;
    	listView.setVisibility((this.hasResults) ? View.VISIBLE : View.INVISIBLE);
    	descView.setVisibility((this.hasResults) ? View.INVISIBLE : View.VISIBLE);
    }

	// ===========================================================================
	// Add Favorite
	// ===========================================================================
    int countByFavState(boolean added)
    {
        int count = 0;
        for (int i=0; i < shownLinks.size(); i++)
        {
        	TbLink link = shownLinks.get(i);
			if (link.selected == false)
				continue;
			if (link.favorite != added)
				continue;
        	count++;
        }
        return count;
    }

    void addFavorites()
    {
    	// check maximum
    	int allowCount = 50;
    	// More than 50 selected non-favourites aborts with a toast formatted with 50; exactly 50
    	// is allowed.
    	if (countByFavState(false) > allowCount)
    	{
            String format = getResources().getString(R.string.fav_add_excess);
    		String desc = String.format(format, allowCount);
    		Toast.makeText(this, desc, Toast.LENGTH_LONG).show();
    		return;
    	}

    	// process
    	boolean foundSelected = false; 
        boolean foundUnfavorite = false;
        // Each selected link is unselected; each one not yet a favourite is marked, saved through
        // FavoriteDao and announced on its own with the last flag false.
        for (int i=0; i < shownLinks.size(); i++)
        {
        	TbLink link = shownLinks.get(i);
        	if (link.selected == false)
        		continue;
        	
        	foundSelected = true;
			if (! link.favorite)
			{
				foundUnfavorite = true;
				link.favorite = true;
				FavoriteDao.setFavorite(this, link.id, link.favorite);
			    StateReceiver.sendFavoriteChanged(this, link.id, link.favorite, false);
			}

			// unselect
			link.selected = false;
        }

        // send notification
        if (foundUnfavorite)
        {
		    // One summary broadcast, with id 0 and the last flag true, follows the individual
		    // ones, and only when at least one link changed.
		    StateReceiver.sendFavoriteChanged(this, 0, false, true);
        }
        
        // 즐겨찾기에 추가할 링크가 없으면
        if (! foundSelected)
        {
        	Toast.makeText(this,
        			getResources().getText(R.string.select_added_link), Toast.LENGTH_LONG).show();
    		return;
        }

		// Reached only when something was selected, so the cleared checkmarks and new favourite
		// marks are redrawn.
		adapter.notifyDataSetChanged();
    }


}
