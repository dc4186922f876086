/*
 * Runs a chat-history screen: a toolbar with a period spinner and menu, a search panel, an audio
 * player, and a ViewPager whose pages are HistoryPageFragment instances. Records are never loaded
 * here directly; commands go out through CommandDispatcher (show page, reset search params,
 * search, delete, activate), and results come back when VDataStore calls onDataChange with the
 * VHistoryView or VHistoryNavigation stored under getComplexEndPart(). The lifecycle sets the call
 * order: onStart registers the data and command listeners, onResume sets mAfterResume and calls
 * setContact, which either binds existing store objects or asks for them to be created, and
 * dispatchCommand finishes activation when a ciCreate arrives. Page numbers are 1-based in the
 * store and in navigation, but 0-based in the pager, so most lookups add or subtract one.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.VApplicationControllerCommand;
import com.belmedex.client.Command.VContactCommand;
import com.belmedex.client.Command.VContactPageCommand;
import com.belmedex.client.Command.VHistoryNavigationCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.activities.SettingsActivity;
import com.belmedex.client.adapters.PagesAdapter;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryNavigation;
import com.belmedex.client.model.VHistoryNavigation.SearchPeriod;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoader.ImageLoaderControlListener;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.AppCompatSpinnerReselect;
import com.belmedex.client.views.AudioPlayerView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;
import com.belmedex.client.widgets.ClearHistoryWidget;
import com.belmedex.client.widgets.FromToDatesWidget;
import com.belmedex.client.widgets.SimpleListPopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import static com.belmedex.client.Command.CommandId.ciActivate;
import static com.belmedex.client.Command.CommandId.ciClearHistory;
import static com.belmedex.client.Command.CommandId.ciCreate;
import static com.belmedex.client.Command.CommandId.ciDeleteRecordsInDatesRange;
import static com.belmedex.client.Command.CommandId.ciNavigate;
import static com.belmedex.client.Command.CommandId.ciResetSearchParams;
import static com.belmedex.client.Command.CommandId.ciSearchNext;
import static com.belmedex.client.Command.CommandId.ciSearchPrev;
import static com.belmedex.client.Command.CommandId.ciSetSyncPeriod;
import static com.belmedex.client.Command.CommandId.ciShowContactHistory;
import static com.belmedex.client.Command.CommandId.ciShowPage;
import static com.belmedex.client.Command.CommandId.ciСlearAllHistory;

/**
 * Implements four callbacks: data-store changes, clicks on its own views, dispatcher commands for
 * VProxyServiceCommand, and image-loader access for the child page fragments.
 */
public class HistoryFragment extends Fragment implements
		VDataChangeListener
		, OnClickListener
		, CommandSubscriber
		, ImageLoaderControlListener
{
	/**
	 * Gates every debug log call in this class.
	 */
	private final static boolean D = VEnvironment.isDebuggable();
	private static final String LOG_TAG = "HistoryFragment";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView.
	 */
	private static final String KEY_VID = "vid";
	private static final String KEY_SEARCH_PANEL_VISIBLE = "search_panel_visible";
	private static final String KEY_SHOW_LOGINS = "show_logins";
	/**
	 * The pager keeps two pages on each side of the current one attached, so getFragment usually
	 * finds neighbours already instantiated.
	 */
	private static final int HISTORY_OFFSCREEN_PAGE_LIMIT = 2;
	
	private HistoryScreenSlidePagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private Toolbar mToolbar;
	private VID mVid;
	private ProgressBar mSearchProgressBar;
	private TextView mCurrentPageText;
	private RelativeLayout mSearchHistoryLayout;
	private EditText mSearchHistoryLine;
	private ImageView mHistorySearchResultNext;
	private ImageView mHistorySearchResultPrev;
	private ImageView mHistoryPrevPage;
	private ImageView mHistoryNextPage;
	private CardView mButtonsCard;
	private ImageLoader mChatAvatarLoader;
	private ImageLoader mImageLoader;
	private PeriodAdapter mPeriodAdapter;
	private AppCompatSpinnerReselect mPeriodSpinner;
	private MenuItem mShowLoginsItem;
	private boolean mShowLogins;
	/**
	 * Scroll-state keys are written only when a current page fragment exists, and they are
	 * restored only when both are present.
	 */
	private final String KEY_SCROLL_UP = "ScrollUp";
	private final String KEY_SCROLL_STATUS = "ScrollStatus";
	/**
	 * True between onResume and onPause; setContact, dispatchCommand and the delayed activation in
	 * onResume act only while it is set.
	 */
	private boolean mAfterResume = false;
	/**
	 * Cached result of isCoreObjectsExists; once it is true, later ciCreate commands are ignored
	 * until setContact recomputes it.
	 */
	private boolean mCoreObjectsCreated = false;
	/**
	 * Ordinal of a SearchPeriod; setContact resets it to month on each contact change unless a
	 * history-mode navigation already holds a period.
	 */
	private int mPeriod = SearchPeriod.PERIOD_MONTH.ordinal();
	private boolean mClosable = false;
	/**
	 * Set by turnPage, one true and the other false, and read by loadHistoryRecordsForCurrentPage
	 * so a page that loads later is scrolled the same way.
	 */
	private boolean mScrollToFrontOnLoad = false;
	private boolean mScrollToLastOnLoad = false;
	/**
	 * Scroll state from the saved bundle; once mRestoreSavedStatus is set,
	 * loadHistoryRecordsForCurrentPage applies it to the page it loads.
	 */
	private boolean mSavedScrollToUp = false;
	private int mSavedScrollStatus = 0;
	private boolean mRestoreSavedStatus = false;
	private AudioPlayerView mAudioPlayer;
	private SimpleListPopupWindow mPagesListPopup;
	/**
	 * -1 means no page is pending; otherwise setPage stores an index here and
	 * checkLastPageIndexRestore applies it after the next page load.
	 */
	private int mRestorePageIndex = -1;
	private AlertDialog mDatesDialog;

	public HistoryFragment()
	{
		super();
	}
	
	/**
	 * The flag and VID are set on fields, not in arguments; after recreation the VID comes back
	 * through KEY_VID in the saved state.
	 */
	public static HistoryFragment newInstance(String vid, boolean closable)
	{
		HistoryFragment f = new HistoryFragment();
		f.mClosable = closable;
      f.mVid = VID.fromString(vid);
		return f;
	}

   @Override public ImageLoader getImageLoader() {return mImageLoader;}

	@Override public ImageLoader getChatAvatarLoader() {return mChatAvatarLoader;}

	/**
	 * Returns an empty string when there is no contact or the VID is null, which is the
	 * all-history mode.
	 */
	public String getVIDStr()
	{
		if (mVid != null && !mVid.isNull())
			return mVid.fullID();
		else
			return "";
	}
	
	/**
	 * Before the view exists mToolbar is null and only the flag is stored; onCreateView calls this
	 * again so the icon and listener are applied once the toolbar is inflated.
	 */
	public void setClosable(boolean closable)
	{
		mClosable = closable;

		int res = mClosable ? R.drawable.vector_ic_close : R.drawable.vector_ic_arrow_back_24dp;
		if (mToolbar != null) {
			mToolbar.setNavigationIcon(res);
			mToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Closing drops the cached page records, so when this history is reopened
					// loadHistoryRecordsForCurrentPage finds no key and requests each page again.
					if(mClosable) {
						VHistoryView historyView = VDataStore.getInstance().obtainObject(
								VHistoryView.class, getComplexEndPart());
						if (historyView != null) {
							historyView.pageRecords.clear();
						}
						if(getActivity() instanceof HistoryActivity){
							((HistoryActivity)getActivity()).removeHistoryFragment();
						}else {
							getFragmentManager().popBackStack();
						}
					} else if(mAudioPlayer != null && mAudioPlayer.getVisibility() == View.VISIBLE){
						mAudioPlayer.stopPlaying();
						mAudioPlayer.setVisibility(View.GONE);
					} else {
						getActivity().onBackPressed();
						getActivity().finish();
					}
				}
			});
		}
	}
	
	/**
	 * afterSaved records that the fragment is being rebuilt from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			afterSaved = true;
		}
		if (D)
			Log.d(LOG_TAG, "onCreate");
	}

	/**
	 * Builds both image loaders (destroyed in onDestroy), inflates the layout, wires listeners,
	 * then restores VID, search-panel visibility, the show-logins flag and scroll state from the
	 * bundle. Data binding does not happen here; it starts from onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
      // The display metrics are passed to the preview loader, which sizes page previews from them.
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      mChatAvatarLoader = ImageLoaderUtils.createChatAvatarThumbLoader(getContext(), getActivity().getSupportFragmentManager(),
              "ChatAvatarCacheTag", -1, Android.sChatAvatarSize);
      mImageLoader = ImageLoaderUtils.createContactPagePreviewLoader(getContext(), getActivity().getSupportFragmentManager(),
              "ContactPageFragment", displayMetrics);

		View layout = inflater.inflate(R.layout.fragment_history, container, false);
		boolean isSearchPanelVisible = false;
		mShowLogins = false;
		ChatUtils.setChatBackground(layout.findViewById(R.id.history_pager));
		mToolbar = (Toolbar)layout.findViewById(R.id.toolbar);
		mPeriodSpinner = (AppCompatSpinnerReselect)mToolbar.findViewById(R.id.period_spinner);
	   mPeriodAdapter = new PeriodAdapter(inflater);
		mPeriodSpinner.setAdapter(mPeriodAdapter);
		mPeriodSpinner.setSelectionListener(mSetSelectionListener);
		mToolbar.inflateMenu(R.menu.options_history);
		mShowLoginsItem = mToolbar.getMenu().findItem(R.id.menu_show_login);
		// The toolbar owns its own menu, so item clicks are routed by hand to
		// onOptionsItemSelected, and every click counts as handled.
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				HistoryFragment.this.onOptionsItemSelected(item);
				return true;
			}
		});
		// Reapplies the stored closable flag now that the toolbar exists.
		setClosable(mClosable);
		mCurrentPageText = (TextView)layout.findViewById(R.id.period_text);
		mCurrentPageText.setOnClickListener(this);

		mPager = (ViewPager)layout.findViewById(R.id.history_pager);
		mPager.setOffscreenPageLimit(HISTORY_OFFSCREEN_PAGE_LIMIT);
		mPagerAdapter = new HistoryScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mAudioPlayer = (AudioPlayerView)layout.findViewById(R.id.audio_player);
		// The close button in the search panel toggles it the same way as the search menu item.
		layout.findViewById(R.id.search_close_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				searchClicked();
			}
		});
		mSearchProgressBar = (ProgressBar)layout.findViewById(R.id.search_progressbar);
		mSearchProgressBar.setVisibility(View.GONE);
		
		mHistorySearchResultNext = (ImageView)layout.findViewById(R.id.history_search_result_next);
		mHistorySearchResultPrev = (ImageView)layout.findViewById(R.id.history_search_result_prev);
		mHistorySearchResultNext.setOnClickListener(this);
		mHistorySearchResultPrev.setOnClickListener(this);
		mSearchHistoryLine = (EditText)layout.findViewById(R.id.history_search_line);
		mSearchHistoryLayout = (RelativeLayout)layout.findViewById(R.id.history_search_layout);
		mSearchHistoryLine.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			// The next and previous arrows are enabled only while the search line has text;
			// dispatchCommand also disables them while a search is busy.
			@Override
			public void afterTextChanged(Editable s) {
				mHistorySearchResultNext.setEnabled(s.toString().length() > 0);
				mHistorySearchResultPrev.setEnabled(s.toString().length() > 0);
			}
		});
		
		mButtonsCard = (CardView)layout.findViewById(R.id.card_view);
		mHistoryNextPage = (ImageView)layout.findViewById(R.id.next_page);
		mHistoryPrevPage = (ImageView)layout.findViewById(R.id.prev_page);
		
		mHistoryNextPage.setOnClickListener(this);
		mHistoryPrevPage.setOnClickListener(this);
		
		// The VID is replaced only when a non-null string was saved; otherwise the one from
		// newInstance or setContact stays.
		if (savedInstanceState != null) {
        if(savedInstanceState.containsKey(KEY_VID) && savedInstanceState.getString(KEY_VID) != null)
			    mVid = VID.fromString((savedInstanceState.getString(KEY_VID)));
			if (savedInstanceState.containsKey(KEY_SEARCH_PANEL_VISIBLE))
				isSearchPanelVisible = savedInstanceState.
						getBoolean(KEY_SEARCH_PANEL_VISIBLE);
			if (savedInstanceState.containsKey(KEY_SHOW_LOGINS))
				mShowLogins = savedInstanceState.getBoolean(KEY_SHOW_LOGINS);
			// Scroll state is applied only when both keys exist, because onSaveInstanceState
			// writes them as a pair.
			if (savedInstanceState.containsKey(KEY_SCROLL_UP) &&
					savedInstanceState.containsKey(KEY_SCROLL_STATUS)) {
				mSavedScrollToUp = savedInstanceState.getBoolean(KEY_SCROLL_UP);
				mSavedScrollStatus = savedInstanceState.getInt(KEY_SCROLL_STATUS);
				mRestoreSavedStatus = true;
			}
		}
		// Syncs the menu check mark with the restored flag, which starts as false when nothing was
		// saved.
		mShowLoginsItem.setChecked(mShowLogins);
		mSearchHistoryLayout.setVisibility(isSearchPanelVisible ?
			 View.VISIBLE : View.GONE);
		mSearchHistoryLine.setVisibility(isSearchPanelVisible ? View.VISIBLE : View.GONE);
		mHistorySearchResultNext.setVisibility(isSearchPanelVisible ? View.VISIBLE : View.GONE);
		mHistorySearchResultPrev.setVisibility(isSearchPanelVisible ?
				View.VISIBLE : View.GONE);
		return layout;
	}

	/**
	 * Order matters: the contact page is activated in history mode, pages are dropped to zero so
	 * that the bind() at the end sees a count mismatch in bindNavigation and rebuilds them, and
	 * the current period is requested before binding the store state.
	 */
	private void activateContact()
	{
		if (D)
			Log.d(LOG_TAG, "activateContact ");

		onActivate(true);
		updateSubTitle();
		resetPages();
		updatePagesInfo();
		setPeriod(mPeriod);
		bind();
	}

	/**
	 * Returns quietly before the view exists. The page listener is detached while the count drops
	 * to zero so the pager's reaction to the change does not run onPageSelected and load a page.
	 */
	private void resetPages()
	{
		if (D)
			Log.d(LOG_TAG, "resetPages");
		
		if (mPager == null || mPagerAdapter == null)
			return;
		
		mPager.removeOnPageChangeListener(mOnPageChangeListener);
		mPagerAdapter.setPagesCount(0);
		mPager.addOnPageChangeListener(mOnPageChangeListener);
	}

	/**
	 * Has three paths. Before onResume it only remembers the VID. For the same contact with
	 * existing store objects in history mode, it rebinds from the cache without a reset and
	 * returns. Otherwise the old contact page is deactivated, audio stops, period and pages reset,
	 * and the contact is either activated now or creation is requested, with dispatchCommand
	 * completing it.
	 */
	public void setContact(String vid)
	{
		if (!mAfterResume) {
         if(vid != null)
            mVid = VID.fromString(vid);
         return;
      } else if (vid != null && mVid != null && vid.equals(mVid.fullID()) &&
         isCoreObjectsExists()) {
			VContactPage contactPage = VDataStore.getInstance().
					obtainObject(VContactPage.class, mVid.fullID());
			// A contact page that exists but is not in history mode is deactivated and then falls
			// through to the full reset below.
			if (!(contactPage != null && contactPage.historyMode)) {
				onActivate(false);
				if (D)
					Log.d(LOG_TAG, "!(contactPage != null && contactPage.historyMode)");
			} else {
				updateSubTitle();
				bind();
				onActivate(true);
				VHistoryNavigation navigation = VDataStore.
						getInstance().obtainObject(VHistoryNavigation.class, getComplexEndPart());
				if (navigation != null && mPagerAdapter != null) {
					// The page count is reset only when it differs, because setPagesCount clears
					// the data of every existing page fragment.
					if (navigation.pages_count != mPagerAdapter.getCount()) {
						mPagerAdapter.setPagesCount(navigation.pages_count);
						updatePagesInfo();
						mPager.setCurrentItem(navigation.current_page, false);
					}
				}
				VHistoryView historyView = VDataStore.
						getInstance().obtainObject(VHistoryView.class, getComplexEndPart());
				if (historyView != null && mPagerAdapter != null) {
					// Store keys are 1-based page numbers: key 1 fills pager page 0, key 3 fills
					// page 2, and a key of 0 or less is clamped to page 0.
					for (Map.Entry<Integer, ArrayList<VHistoryRecord>> item: historyView.pageRecords.entrySet()) {
						int page = item.getKey() - 1;
						ArrayList<VHistoryRecord> array = item.getValue();
						mPagerAdapter.setPageData(page < 0 ? 0 : page, array);
					}
				}
				return;
			}
		} else {
			onActivate(false);
		}

		if (D)
			Log.d(LOG_TAG, "setContact " + vid + " mAfterResume = " + mAfterResume);
		if (mAudioPlayer != null) {
			mAudioPlayer.stopPlaying();
			mAudioPlayer.setVisibility(View.GONE);
		}
		mVid = VID.fromString(vid);
		mPeriod = SearchPeriod.PERIOD_MONTH.ordinal();
		resetPages();

		// Recomputed for the new contact, so a ciCreate after this can complete activation if the
		// objects are still missing.
		mCoreObjectsCreated = isCoreObjectsExists();

		if (D)
			Log.d(LOG_TAG, "mCoreObjectsCreated = " + mCoreObjectsCreated + "; mAfterResume - " + mAfterResume);
		// If the store already holds a navigation for a contact page in history mode, its period
		// is kept so activateContact's setPeriod does not reset it to a month.
		if (mCoreObjectsCreated) {
			if (mAfterResume) {
            if (mVid != null && !mVid.isNull()) {
                VContactPage contactPage = VDataStore.getInstance().
                        obtainObject(VContactPage.class, mVid.fullID());
                VHistoryNavigation navigation = VDataStore.getInstance().obtainObject(
                        VHistoryNavigation.class, getComplexEndPart());
                if (navigation != null && contactPage != null &&
                        contactPage.historyMode) {
                    mPeriod = navigation.period.ordinal();
                }
            }
            activateContact();
			}
		} else {
			// With no store objects yet, a contact asks for its history and the all-history mode
			// navigates to the history target; the ciCreate that follows arrives in
			// dispatchCommand.
			if (mVid != null && !mVid.isNull()) {
            if (D)
               Log.d(LOG_TAG, "setContact ciShowContactHistory");
            VContactCommand cmd = new VContactCommand(ciShowContactHistory, mVid.fullID());
            CommandDispatcher.getInstance().sendCommand(cmd);
			} else {
				if (D)
					Log.d(LOG_TAG, "setContact ciNavigate");
				VApplicationControllerCommand showAllHistory = new VApplicationControllerCommand(ciNavigate);
				showAllHistory.target = "VHistory";
				CommandDispatcher.getInstance().sendCommand(showAllHistory);
			}
		}
	}

	/**
	 * Forwards the result to the current page fragment; any exception, such as a null pager or
	 * adapter before the view exists, is printed and swallowed so the super call still runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try {
			HistoryPageFragment pageFragment = 
					mPagerAdapter.getFragment(mPager.getCurrentItem());
			if (pageFragment != null) {
				 pageFragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Ignores a move outside the pages: with page 2 current of 5, a delta of +1 goes to 3, while
	 * +3 gives 5 and returns. The new page is scrolled to its start when moving forward and to its
	 * end when moving back, and the flags repeat that scroll when the page's data loads later.
	 */
	public void turnPage(int delta)
	{
		if (mPager.getCurrentItem() + delta < 0 || 
				mPager.getCurrentItem() + delta >= mPagerAdapter.getCount())
			return;
		
		int index = mPager.getCurrentItem() + delta;
		index = Math.max(0, Math.min(index, mPagerAdapter.getCount()));
		mPager.setCurrentItem(index);
		
		HistoryPageFragment fragment = mPagerAdapter.getFragment(index);
		
		if (fragment != null) {
			if (delta > 0)
				fragment.toFront();
			else
				fragment.toBack();
		}
		// Stores the index through the hosting HistoryActivity, when there is one.
		savePageIndex(index);
		if (delta > 0) {
			mScrollToFrontOnLoad = true;
			mScrollToLastOnLoad = false;
		} else {
			mScrollToFrontOnLoad = false;
			mScrollToLastOnLoad = true;
		}

	}
	
	/**
	 * With temp set, the index is also kept pending, so it is applied again after the next page
	 * load. An index past the known pages, such as 3 while the count is still 0, is only kept
	 * pending until checkLastPageIndexRestore runs after a load.
	 */
	public void setPage(int pageIndex, boolean temp)
	{
		if (temp)
			mRestorePageIndex = pageIndex;
		if (mPager != null && mPagerAdapter != null &&
				pageIndex < mPagerAdapter.getCount()) {
			mPager.setCurrentItem(pageIndex);
		} else {
			mRestorePageIndex = pageIndex;
		}
	}
	
	/**
	 * Does nothing unless the host is a HistoryActivity.
	 */
	private void savePageIndex(int index)
	{
		if(this.getActivity() instanceof HistoryActivity){
			((HistoryActivity)getActivity()).saveCurrentPageIndex(index);
		}
	}
	
	/**
	 * Does nothing unless the host is a HistoryActivity.
	 */
	private void saveSearchPeriod(int index)
	{
		if(this.getActivity() instanceof HistoryActivity){
			((HistoryActivity)getActivity()).saveCurrentPeriod(index);
		}
	}
	
	/**
	 * Pages are dropped before the range is sent; the new page count comes back later through
	 * bindNavigation.
	 */
	void setDatesRange(Date dateFrom, Date dateTo)
	{
		if (D)
			Log.d(LOG_TAG, "setDatesRange");

		resetPages();
		VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
				ciResetSearchParams, getComplexEndPart());
		cmd.period = SearchPeriod.PERIOD_RANGE.ordinal();
		cmd.date_from = dateFrom;
		cmd.date_to = dateTo;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	/**
	 * The index must be a valid SearchPeriod ordinal, or values()[index] throws
	 * ArrayIndexOutOfBoundsException; the spinner listener maps positions past PERIOD_6MONTHS to
	 * the range before calling this.
	 */
	public void setPeriod(int index)
	{
		if (D)
			Log.d(LOG_TAG, "setPeriod " + SearchPeriod.values()[index].ordinal());

		VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
				ciResetSearchParams, getComplexEndPart());
		cmd.period = SearchPeriod.values()[index].ordinal();
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	/**
	 * Maps pager page p to store key p+1. When the key is missing it sends ciShowPage and stores a
	 * null placeholder, so reselecting the page does not resend the request. The fragment gets
	 * null for now and real records later through bindView's loadPage path. For example, pager
	 * page 0 asks for page 1 and puts key 1 mapped to null.
	 */
	void loadHistoryRecordsForCurrentPage()
	{
      if (mPager == null) return;

		final int page = mPager.getCurrentItem();

		if (D)
			Log.d(LOG_TAG, "loadHistoryRecordsForCurrentPage mPager.getCurrentItem() - " + page);
		HistoryPageFragment pageFragment = mPagerAdapter.getFragment(page);
		if (pageFragment != null) {
			VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, getComplexEndPart());
			if (D)
				Log.d(LOG_TAG, "loadHistoryRecordsForCurrentPage mPages.contains(page) - " + historyView.pageRecords.containsKey(page + 1));
			if (!historyView.pageRecords.containsKey(page + 1)) {
				VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
						ciShowPage, getComplexEndPart());
				cmd.page = page + 1;
				CommandDispatcher.getInstance().sendCommand(cmd);
				historyView.pageRecords.put(page + 1, null);
				if (D)
					Log.d(LOG_TAG, "loadHistoryRecordsForCurrentPage send cmd " + cmd.page);
			}
			pageFragment.setData(historyView.pageRecords.get(page + 1));
			if (mScrollToFrontOnLoad)
				pageFragment.toFront();
			if (mScrollToLastOnLoad)
				pageFragment.toBack();
			// Applies the saved scroll state from the bundle to the page just loaded.
			if (mRestoreSavedStatus) {
				pageFragment.setScrollToUp(mSavedScrollToUp);
				pageFragment.setScrollStatus(mSavedScrollStatus);
			}
			checkLastPageIndexRestore();
		} else {
         if (D)
            Log.d(LOG_TAG, "loadHistoryRecordsForCurrentPage HistoryPageFragment not found " + page + "; count - " + mPagerAdapter.getCount());
		}
	}

	/**
	 * Clears the pending index before calling setPage, which stores it again if the index is still
	 * beyond the page count.
	 */
	private void checkLastPageIndexRestore()
	{
		if (mRestorePageIndex != -1) {
			int index = mRestorePageIndex;
			mRestorePageIndex = -1;
			setPage(index, false);
		}
	}

	/**
	 * Also called by hand from onResume, so the current page is loaded even when the pager selects
	 * no new page.
	 */
	ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			if (D)
				Log.d(LOG_TAG, "onPageSelected " + position);
			updatePagesInfo();
			loadHistoryRecordsForCurrentPage();
			savePageIndex(position);
			HistoryPageFragment pageFragment = 
					mPagerAdapter.getFragment(position);
			if (pageFragment != null) {
				pageFragment.setPageChangedStatus();
			}
		}
	};
	
	
	/**
	 * Returns before the view exists. Shows the 1-based position over the count, for example "Page
	 * 2/5" for pager item 1 of 5, and shows the page buttons only when there is more than one
	 * page.
	 */
	void updatePagesInfo()
	{
		if (mPagerAdapter == null || mPager == null)
			// not initialized yet
			return;
		
		if (mCurrentPageText != null) {
			int page = mPager.getCurrentItem() + 1;
			String curPageString = getString(R.string.Page) + " " 	+ page + "/" + mPagerAdapter.getCount();
			mCurrentPageText.setText(curPageString);
			mButtonsCard.setVisibility(mPagerAdapter != null &&
					mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Uses the contact's formatted nickname when the contact list has the contact and the login
	 * otherwise; the all-history mode shows an empty subtitle.
	 */
	public void updateSubTitle()
	{
		String vid = "";
      if(mVid != null && mVid.fullID() != null && mVid.fullID().length() > 0) {
         VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
         if (mVid != null) {
            vid = mVid.getLogin();
            vid = (contactList != null && contactList.getContact(mVid.fullID()) != null) ? contactList.getContact(mVid.fullID()).formatNickName() : vid;
            mToolbar.setTitle(getString(R.string.history));
            mToolbar.setSubtitle(vid);
         }
      } else {
         mToolbar.setTitle(getString(R.string.history));
         mToolbar.setSubtitle(vid);
      }
	}

	/**
	 * mAfterResume is set before setContact so that it takes its active paths. The page listener
	 * is removed before being added, because resetPages may already have attached it, and
	 * onPageSelected is fired by hand to load the current page. After 150 ms the contact page is
	 * activated again, but only if the fragment is still resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (D)
			Log.d(LOG_TAG, "onResume " + mVid);
      ImageLoaderUtils.resume(mChatAvatarLoader);
      ImageLoaderUtils.resume(mImageLoader);

      mAfterResume = true;
      setContact(mVid != null ? mVid.fullID() : "");
		mPager.removeOnPageChangeListener(mOnPageChangeListener);
		mPager.addOnPageChangeListener(mOnPageChangeListener);
		mOnPageChangeListener.onPageSelected(mPager.getCurrentItem());
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mAfterResume)
					onActivate(true);
			}
		}, 150);
	}
	
	/**
	 * Returns null when there is no VID; otherwise looks up the contact page by full ID.
	 */
	private VContactPage getContactPage()
	{
		if (mVid == null)
			return null;
		else
			return VDataStore.getInstance().obtainObject(VContactPage.class, mVid.fullID());
	}
	
	/**
	 * Clearing mAfterResume before deactivation stops the delayed activation posted by onResume if
	 * it runs after the pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (D)
			Log.d(LOG_TAG, "onPause");
      ImageLoaderUtils.pause(mChatAvatarLoader);
      ImageLoaderUtils.pause(mImageLoader);

      mAfterResume = false;
		onActivate(false);
		if (mAudioPlayer != null && mAudioPlayer.getVisibility() == View.VISIBLE) {
         mAudioPlayer.stopPlaying();
         mAudioPlayer.setVisibility(View.GONE);
      }
	}
	
	/**
	 * Registers the data-change and proxy-command listeners that onStop removes.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (D)
			Log.d(LOG_TAG, "onStart");
		VDataStore.getInstance().setOnDataCacheListener(this);
		CommandDispatcher.getInstance().subscribe(VProxyServiceCommand.class, this);
	}
	
	/**
	 * Also detaches the page listener; onResume attaches it again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (D)
			Log.d(LOG_TAG, "onStop");
		CommandDispatcher.getInstance().unsubscribe(VProxyServiceCommand.class, this);
		VDataStore.getInstance().removeOnDataCacheListener(this);
		mPager.removeOnPageChangeListener(mOnPageChangeListener);
	}

	/**
	 * Frees the loaders created in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (D)
			Log.d(LOG_TAG, "onDestroy");
		ImageLoaderUtils.destroy(mChatAvatarLoader);
		ImageLoaderUtils.destroy(mImageLoader);
	}

	/**
	 * Applies the current store objects as if both had just changed.
	 */
	void bind()
	{
		VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, getComplexEndPart());
		bindView(historyView);
		VHistoryNavigation historyNavigation = VDataStore.getInstance().obtainObject(
				VHistoryNavigation.class, getComplexEndPart());
		bindNavigation(historyNavigation);
	}

	/**
	 * page is a 0-based pager index, and -1 is treated as page 0. For example, records_page 1
	 * arrives as 0 and fills pager page 0 from key 1.
	 */
	private void loadPage(VHistoryView historyView, int page)
	{
		if (historyView == null)
			return;
		if (page == -1)
			page = 0;
		mPagerAdapter.setPageData(page,
				historyView.pageRecords.get(page + 1));
		updatePagesInfo();
	}

	/**
	 * Handles one-shot flags on VHistoryView. Each flag is cleared once handled, so a later change
	 * notice does not repeat it. Returns at once while the pager adapter is absent.
	 */
	private void bindView(VHistoryView historyView)
	{
		if (mPagerAdapter == null) {
			if (D)
				Log.d(LOG_TAG, "bindView mPagerAdapter is invalid");
			return;
		}
		HistoryPageFragment pageFragment;
		VHistoryNavigation historyNavigation = VDataStore.getInstance().obtainObject(
				VHistoryNavigation.class, getComplexEndPart());

		if (historyView != null) {
			// current_page is 1-based, so current_page 3 moves the pager to item 2 without
			// animation before the page jumps to the record with historyView.guid.
			if (historyView.jumpToRecord) {
				historyView.jumpToRecord = false;
				if (historyNavigation != null) {
					int page = historyNavigation.current_page - 1;
					if (mPager != null && page >=0  && mPager.getCurrentItem() != page)
						mPager.setCurrentItem(page, false);
				}
				updatePagesInfo();
				pageFragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
				if (pageFragment != null)
			 		pageFragment.jumpToRecord(historyView.guid);
			}

			if (historyView.scrollToEnd) {
				historyView.scrollToEnd = false;
			}
			if (historyView.scrollToHome) {
				historyView.scrollToHome = false;
			}
			// Finds the first cached page holding a record with the same guid, ignoring case, and
			// replaces it there. It then refreshes that page's fragment at key minus one and stops
			// searching.
			if (historyView.recordUpdate) {
				historyView.recordUpdate = false;
				if (historyView.recordToUpdate != null && historyView.pageRecords != null) {
					for (int page : historyView.pageRecords.keySet()) {
						ArrayList<VHistoryRecord> record;
						record = historyView.pageRecords.get(page);
						if (record != null) {
							int index = -1;
							for (int ind = 0; ind < record.size(); ind++) {
								VHistoryRecord value = record.get(ind);
								if (value.guid != null && value.guid.equalsIgnoreCase(historyView.recordToUpdate.guid)) {
									index = ind;
									break;
								}
							}
							if (index >= 0) {
								record.set(index, historyView.recordToUpdate);
								if (mPagerAdapter != null) {
									mPagerAdapter.updatePageRecords(page - 1);
								}
								break;
							}
						}
					}
				}
			}
			// New records are appended to the last page through the adapter, which adds them only
			// when that page is cached.
			if (historyView.addRecord) {
				historyView.addRecord = false;
				if (historyView.recordForAdd != null) {
					mPagerAdapter.addRecord(historyView.recordForAdd);
				}
			}

			if (historyView.loadPage) {
				// loadPage stays set until the requested page's records are in the store, so a
				// notice that arrives before the data keeps the load pending. records_page is
				// 1-based and is converted for loadPage.
				if (historyView.pageRecords != null && historyView.pageRecords.containsKey(historyView.records_page)) {
					historyView.loadPage = false;
					loadPage(historyView, historyView.records_page - 1);
				}
			}
		}
	}

	/**
	 * A pending warning is shown once as a toast and cleared, and that call stops there. The
	 * spinner is moved with its listener detached so the change does not send a new period
	 * command. A date range fills the spinner's last item with the two dates on separate lines.
	 */
	private void bindNavigation(VHistoryNavigation historyNavigation)
	{
		if (historyNavigation != null) {
			if (historyNavigation.tmp_warning != null && historyNavigation.tmp_warning.length() > 0) {
				Utils.showToastCentered(getActivity().getApplicationContext(),
						Html.fromHtml(historyNavigation.tmp_warning).toString());
				historyNavigation.tmp_warning = null;
				return;
			}
			int pagesCount = historyNavigation.pages_count;
			if (VHistoryNavigation.periodsNames.containsKey(historyNavigation.period)) {
				mPeriodSpinner.setSelectionListener(null);
				mPeriodSpinner.setSelection(historyNavigation.period.ordinal());
				mPeriodSpinner.setSelectionListener(mSetSelectionListener);
			}
			if (D)
				Log.d(LOG_TAG, "bindNavigation " + historyNavigation.period + "; count - " + pagesCount + "; current " + historyNavigation.current_page);
			if (historyNavigation.period == SearchPeriod.PERIOD_RANGE &&
					historyNavigation.date_from != null && historyNavigation.date_to != null) {
				if (mPeriodAdapter != null) {
					mPeriodAdapter.setDatesText(FromToDatesWidget.dateToString(historyNavigation.date_from) 
							+ "\n" + FromToDatesWidget.dateToString(historyNavigation.date_to));
				}
			}
			// When the count changes, pages are rebuilt and the pager moves to current_page minus
			// one if it is between 1 and the count. Otherwise it moves to index pagesCount, which
			// ViewPager clamps to the last page; for example, 5 pages and current_page 0 give
			// index 5, shown as page 4.
			if (mPagerAdapter != null && pagesCount != mPagerAdapter.getCount()) {
				if (D)
					Log.d(LOG_TAG, "pagesCount - " + pagesCount + "; mPagerAdapter.getCount() - " + mPagerAdapter.getCount());
				int currentCount = mPagerAdapter.getCount();
				mPagerAdapter.setPagesCount(pagesCount);
				updatePagesInfo();
				if (currentCount != mPagerAdapter.getCount()) {
					int selectedPage = pagesCount;
					if (historyNavigation.current_page <= pagesCount &&
						 historyNavigation.current_page > 0) {
						selectedPage = historyNavigation.current_page - 1;
					}
					mPager.setCurrentItem(selectedPage, false);
				}
			}
		}
	}
	
	/**
	 * Compares by identity with the objects stored for this fragment's key, so change notices for
	 * other contacts' objects fall through. Any VAudioPlayer shows or hides the player view and
	 * binds it only when visible.
	 */
	@Override
	public void onDataChange(Object data)
	{
		VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, getComplexEndPart()); 
		VHistoryNavigation historyNavigation = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, getComplexEndPart());
		if (data == historyView)
			bindView(historyView);
		else if (data == historyNavigation) {
			bindNavigation(historyNavigation);
		} else if (data instanceof VAudioPlayer) {
			VAudioPlayer audioPlayer = (VAudioPlayer)data;
			mAudioPlayer.setVisibility(audioPlayer.visible ? View.VISIBLE : View.GONE);
			if (audioPlayer.visible)
				mAudioPlayer.bind(audioPlayer);
		}
	}
	
	/**
	 * An absent or null VID is saved as an empty string. Scroll state is saved only when the
	 * current page fragment is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_VID, mVid != null && !mVid.isNull()? mVid.toString(true) : "");
		outState.putBoolean(KEY_SEARCH_PANEL_VISIBLE, 
				mSearchHistoryLayout.getVisibility() == View.VISIBLE);
		outState.putBoolean(KEY_SHOW_LOGINS, mShowLogins);
		
		HistoryPageFragment pageFragment = 
				mPagerAdapter.getFragment(mPager.getCurrentItem());
		if (pageFragment != null) {
			outState.putBoolean(KEY_SCROLL_UP, pageFragment.getCurrentScrollToUp());
			outState.putInt(KEY_SCROLL_STATUS, pageFragment.getScrollAtEndStatus());
		}
	}

	/**
	 * Toggles the search panel, line and arrows together. Hiding also closes the keyboard and
	 * clears the selection in the current page; showing opens the keyboard on the search line.
	 */
	private void searchClicked()
	{
		boolean visible = mSearchHistoryLayout.getVisibility() == View.VISIBLE;
		
		mSearchHistoryLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
		mSearchHistoryLine.setVisibility(visible ? View.GONE : View.VISIBLE);
		mHistorySearchResultNext.setVisibility(visible ? View.GONE : View.VISIBLE);
		mHistorySearchResultPrev.setVisibility(visible ? View.GONE : View.VISIBLE);
		if (visible) {
			Utils.hideInputMethod(mSearchHistoryLine);
			HistoryPageFragment fragment = 
					mPagerAdapter.getFragment(mPager.getCurrentItem());
			if (fragment != null) {
				fragment.clearSelection();
			}
		} else
			Utils.showInputMethod(mSearchHistoryLine);
	}
	
	/**
	 * show-logins flips the check mark and pushes the new flag to every existing page fragment.
	 * sync opens the period dialog with the current sync_period, and the choice is sent through
	 * mSyncPeriodSet. Every handled item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
		    getActivity().finish();
		    return true;
		case R.id.menu_clear_history_for_period:
			AlertDialog dlg = createClearHistoryDialog();
			if (dlg != null)
				dlg.show();
			return true;
		case R.id.menu_history_search:
			searchClicked();
			return true;
		case R.id.menu_show_login:
			item.setChecked(!item.isChecked());
			mShowLogins = item.isChecked();
			mPagerAdapter.updateView(mShowLogins);
			return true;
		case R.id.menu_sync:
			VHistoryNavigation navigation = VDataStore.getInstance().obtainObject(
				VHistoryNavigation.class, getComplexEndPart());
			if (navigation != null) {
				SettingsActivity.createSyncPeriodDialog(getActivity(), R.array.sync_periods, R.string.synchronization_period, 
					navigation.sync_period, mSyncPeriodSet).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The OK listener is attached in onShow because the dialog's buttons exist only after it is
	 * shown. Three cases: a contact with clear-all selected asks for confirmation and then sends
	 * ciClearHistory; all-history mode with clear-all sends ciСlearAllHistory at once; otherwise a
	 * date-range delete is sent when both dates are set. The dialog is dismissed in every case.
	 */
	private AlertDialog createClearHistoryDialog()
	{
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
		builder.setTitle(getString(R.string.delete_history));
		final ClearHistoryWidget customView = new ClearHistoryWidget(getActivity());
		customView.setIsAllHistoryMode(mVid.isNull());
		builder.setView(customView);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNeutralButton(R.string.cancel, null);
		final AlertDialog dlg = builder.create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						if(!customView.isAllHistoryMode() && 
								customView.clearAllHistorySelected() && 
								!mVid.isNull()) {
							VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
							if (mVid != null) {
								String vid = mVid.getLogin();
								vid = (contactList != null && contactList.getContact(mVid.fullID()) != null) ? contactList.getContact(mVid.fullID()).formatNickName() : vid;
								String text = getString(R.string.are_you_sure_delete_all_history_s);
								text = String.format(text, vid);
								VMessageBoxDialog msgBox = VMessageBoxDialog.newInstance(getString(R.string.confirmation), 
									text, VMessageBoxDialog.DialogType.QUESTION);
								msgBox.setOnOkClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										VContactCommand cmd = new VContactCommand(ciClearHistory, mVid.fullID());
										CommandDispatcher.getInstance().sendCommand(cmd);
									}
								});
								msgBox.show(getChildFragmentManager(), "MessageDialog");
							}
						} else if(customView.isAllHistoryMode() && 
								customView.clearAllHistorySelected())
						{
							VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
									ciСlearAllHistory, getComplexEndPart());
							CommandDispatcher.getInstance().sendCommand(cmd);
						} else if(!customView.clearAllHistorySelected()) {
							if (customView.getDateFrom() != null && customView.getDateTo() != null) {
								VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
										ciDeleteRecordsInDatesRange, getComplexEndPart());
								cmd.date_from = customView.getDateFrom();
								cmd.date_to = customView.getDateTo();
								CommandDispatcher.getInstance().sendCommand(cmd);
							}
						}
						dlg.dismiss();
					}
				});
			}
		});
		return dlg;
	}

	/**
	 * Spinner entries come from the history_periods array. The last entry is the range item, whose
	 * collapsed view shows the chosen dates on two lines once setDatesText has been called.
	 */
	public class PeriodAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private String[] mPeriods;
		private String mDatesString;
		
		public PeriodAdapter(LayoutInflater mInflater) {
			super();
			this.mInflater = mInflater;
			this.mPeriods = getActivity().getResources().getStringArray(
					R.array.history_periods);
		}

		/**
		 * Stores the text and notifies, so the spinner redraws its collapsed view.
		 */
		public void setDatesText(String str)
		{
			mDatesString = str;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mPeriods == null ? 0 : mPeriods.length;
		}

		@Override
		public Object getItem(int position)
		{
			if (position < 0 || position > getCount()) {
				return null;
			} else {
				return mPeriods[position];
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Collapsed spinner view: the last position shows the range dates when set and the period
		 * name otherwise; all other positions show one line.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_spinner_item, null);
			}				
			TextView t = (TextView) convertView.findViewById(android.R.id.text1);
			t.setTextColor(getActivity().getResources().getColor(R.color.window_background));
			if (position == getCount() - 1) {
				t.setSingleLine(false);
				t.setMaxLines(2);
				t.setText(mDatesString == null ? (String) getItem(position) : mDatesString);
			} else {
				t.setSingleLine(true);
				t.setText((String) getItem(position));
			}
			
			return convertView;

		}

		/**
		 * The dropdown list always shows the plain period names, never the dates.
		 */
		@Override
		public View getDropDownView(int position, View convertView, 
				ViewGroup parent)
		{
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_with_text, null);
			}
			
			TextView t = (TextView) convertView.findViewById(R.id.label);
			t.setText((String) getItem(position));
			
			return convertView;
		}
	}

	/**
	 * Reselecting the current period does nothing, except for the range, which reopens the dates
	 * dialog filled with the current dates. Positions past PERIOD_6MONTHS are treated as the
	 * range. Any other period is sent, saved in the host activity and clears the pages.
	 */
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mSetSelectionListener = 
			new AppCompatSpinnerReselect.OnItemSetSelectionListener()
	{
		@Override
		public void itemSelected(int position)
		{
			VHistoryNavigation navigation = VDataStore.getInstance().
					obtainObject(VHistoryNavigation.class, getComplexEndPart());
			if (navigation != null && navigation.period.ordinal() == position &&
					 position != SearchPeriod.PERIOD_RANGE.ordinal()) {
				return;
			}
			
			if (position > SearchPeriod.PERIOD_6MONTHS.ordinal()) {
				position = SearchPeriod.PERIOD_RANGE.ordinal();
			}
			
			if (SearchPeriod.values()[position] == SearchPeriod.PERIOD_RANGE) {
				Date dateFrom = null;
				Date dateTo = null;
				if (navigation != null && navigation.period.ordinal() == SearchPeriod.PERIOD_RANGE.ordinal()) {
					dateFrom = navigation.date_from;
					dateTo = navigation.date_to;
				}
				
				mDatesDialog = createDatesDialog(DateDialogType.SearchPeriod, dateFrom, dateTo);
				mDatesDialog.show();
			} else {
				setPeriod(position);
				saveSearchPeriod(position);
				resetPages();
			}
		}
	};


	/**
	 * Chooses what the dates dialog's OK button does: delete records in the range, or set the
	 * range as the viewed period.
	 */
	enum DateDialogType
	{
		DelPeriod,
		SearchPeriod,
	}
	
	/**
	 * The title starts as the delete title and is replaced by the period title for the search
	 * type. A delete is sent only when both dates are set, while the search type passes the
	 * widget's dates on unchecked. Preset dates are applied only when both are present.
	 */
	private AlertDialog createDatesDialog(final DateDialogType type, Date dateFrom, Date dateTo)
	{
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
		builder.setTitle(getString(R.string.delete_history));
		if (type == DateDialogType.SearchPeriod)
			builder.setTitle(getString(R.string.Period));
		final FromToDatesWidget customView = new FromToDatesWidget(getActivity());
		if (dateFrom != null && dateTo != null)
			customView.doSetDefaultRange(dateFrom, dateTo);
		builder.setView(customView);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNeutralButton(R.string.cancel, null);
		final AlertDialog dlg = builder.create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						if (type == DateDialogType.DelPeriod) {
							if (customView.getDateFrom() != null && customView.getDateTo() != null) {
								VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(
										ciDeleteRecordsInDatesRange, getComplexEndPart());
								cmd.date_from = customView.getDateFrom();
								cmd.date_to = customView.getDateTo();
								CommandDispatcher.getInstance().sendCommand(cmd);
							}
						} else if (type == DateDialogType.SearchPeriod) {
							setDatesRange(customView.getDateFrom(), customView.getDateTo());
						}
						dlg.dismiss();
					}
				});
			}
		});
		return dlg;
	}

	/**
	 * Set in onCreate when the fragment is rebuilt from saved state.
	 */
	boolean afterSaved = false;
	/**
	 * Both VHistoryView and VHistoryNavigation must exist under the current key; for a real
	 * contact, its VContactPage must exist as well. In all-history mode, the two history objects
	 * are enough.
	 */
	private boolean isCoreObjectsExists()
	{
		VHistoryNavigation navigation = VDataStore.getInstance().
				obtainObject(VHistoryNavigation.class, getComplexEndPart());
		boolean result =
				VDataStore.getInstance().obtainObject(VHistoryView.class, getComplexEndPart()) != null &&
				navigation != null;
			
		if (mVid != null && !mVid.isNull() && result) {
			VContactPage contactPage = VDataStore.getInstance().
					obtainObject(VContactPage.class, mVid.fullID());
			result = contactPage != null;
		}

		if (D)
			Log.d(LOG_TAG, "isCoreObjectsExists() " + result);
		return result;
	}
	
	/**
	 * ciCreate completes the activation that setContact deferred, but only the first time the
	 * objects are found and only while resumed. Any other proxy command reports search progress:
	 * the bar is visible only while busy with the search field shown, and the search arrows are
	 * disabled while busy.
	 */
	@Override
	public void dispatchCommand(CommandBase cmd)
	{
		if (cmd instanceof VProxyServiceCommand) {
			VProxyServiceCommand command = (VProxyServiceCommand)cmd;
			if (command.commandId == ciCreate) {
				if (!mCoreObjectsCreated) {
					mCoreObjectsCreated = isCoreObjectsExists();
					if (mCoreObjectsCreated) {
						if (mAfterResume) {
							activateContact();
							restoreViewPositionIfPossible();
						}
					}
				}
			} else {
				boolean isSearchFieldVisible = mSearchHistoryLine.getVisibility() == View.VISIBLE;
				mSearchProgressBar.setVisibility(command.busy && isSearchFieldVisible? View.VISIBLE : View.INVISIBLE);
				mSearchProgressBar.setMax(command.max);
				mSearchProgressBar.setProgress(command.progress);
				mHistorySearchResultNext.setEnabled(!command.busy);
				mHistorySearchResultPrev.setEnabled(!command.busy);
			}
		}
	}
	
	private void restoreViewPositionIfPossible()
	{
		if(this.getActivity() instanceof HistoryActivity){
			((HistoryActivity)getActivity()).restorePagePosition();
		}
	}

	/**
	 * Key used for every store lookup and history command: the contact's full ID, or a fixed
	 * all-history key when there is no contact.
	 */
	public String getComplexEndPart()
	{
		return mVid != null && !mVid.isNull() ? mVid.fullID() : "belmedex::VHistory/"; 
	}

	/**
	 * Only real contacts are activated or deactivated; the all-history mode sends nothing. The
	 * command always marks history mode.
	 */
	public void onActivate(boolean activate)
	{
		if (mVid != null && !mVid.isNull()) {
			if (D)
				Log.d(LOG_TAG, "onActivate " + mVid.fullID() + " active = " + activate);
			VContactPageCommand cmd = new VContactPageCommand(
					ciActivate, mVid.fullID());
			cmd.active = activate;
			cmd.history_mode = true;
			CommandDispatcher.getInstance().sendCommand(cmd);
		}
	}

	/**
	 * Sends the chosen sync period for the current key.
	 */
	private SettingsActivity.OnSyncPeriodSet mSyncPeriodSet = new SettingsActivity.OnSyncPeriodSet()
	{
		@Override
		public void onSyncPeriodSet(int sync_period) {
			VHistoryNavigationCommand cmd = new VHistoryNavigationCommand(ciSetSyncPeriod, getComplexEndPart());
			cmd.sync_period = sync_period;
			CommandDispatcher.getInstance().sendCommand(cmd);
		}
	};

	/**
	 * The page label opens a popup list of pages; the popup is built once and its count is
	 * refreshed on each open. The search arrows send a search with the current text, only if there
	 * is text, and always close the keyboard. Next page relies on ViewPager to clamp past the last
	 * page, while previous page checks for page 0 itself.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == mCurrentPageText) {
			if (mPagesListPopup == null) {
				String page = getString(R.string.Page);
				mPagesListPopup = new SimpleListPopupWindow(getActivity(), null, page);
				mPagesListPopup.setAdapter(new PagesAdapter(getActivity()));
				mPagesListPopup.setOnItemClickListener(mPagesMenu);
			}

			((PagesAdapter)mPagesListPopup.getAdapter()).setPagesCount(mPagerAdapter.getCount());
			mPagesListPopup.setAnchorView(v);
			mPagesListPopup.showList();
			
		} else if (v == mHistorySearchResultPrev) {
            if (mSearchHistoryLine.getText().toString().length() > 0) {
            	VHistoryNavigationCommand navCmd = new VHistoryNavigationCommand(
        					ciSearchPrev, getComplexEndPart());
            	navCmd.string_to_search = mSearchHistoryLine.getText().toString();
            	CommandDispatcher.getInstance().sendCommand(navCmd);
            }

            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchHistoryLine.getWindowToken(), 0);
		} else if (v == mHistorySearchResultNext) {
			if (mSearchHistoryLine.getText().toString().length() > 0) {
				VHistoryNavigationCommand navCmd = new VHistoryNavigationCommand(
						ciSearchNext, getComplexEndPart());
				navCmd.string_to_search = mSearchHistoryLine.getText().toString();
				CommandDispatcher.getInstance().sendCommand(navCmd);
			}
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchHistoryLine.getWindowToken(), 0);
		} else if (v == mHistoryNextPage) {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		} else if (v == mHistoryPrevPage && mPager.getCurrentItem() - 1 >= 0) {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
		}
	}
	
	/**
	 * item.key is a 1-based page number, converted to the pager index.
	 */
	private SimpleListPopupWindow.OnItemClickListener mPagesMenu =
			new SimpleListPopupWindow.OnItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			PagesAdapter adapter = (PagesAdapter) mPagesListPopup.getAdapter();
			PagesAdapter.Item item = adapter.getItem(position);
			mPager.setCurrentItem(item.key - 1, true);
		}
	};
	
	/**
	 * size is the page count taken from navigation; fragments are fetched through instantiateItem,
	 * so an existing page fragment is reused instead of created again.
	 */
	public class HistoryScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		
		private int size = 0;
		
		public HistoryScreenSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Does nothing when the page's fragment is out of range.
		 */
		public void setPageData(int page, ArrayList<VHistoryRecord> records)
		{
			HistoryPageFragment pageFragment = getFragment(page);
			if (pageFragment != null)
				pageFragment.setData(records);
		}

		/**
		 * Replaces the first record whose guid matches, case-sensitively, and returns whether one
		 * was found; null inputs return false.
		 */
		public boolean updateRecordInRecords(VHistoryRecord record, ArrayList<VHistoryRecord> records)
		{
			if (record == null || records == null)
				return false;
			int index = -1;
			boolean updated = false;
			for (int i = 0; i < records.size(); i++) {
				VHistoryRecord r = records.get(i);
				if (r.guid != null && r.guid.equals(record.guid)) {
					index = i;
					break;
				}
			}

			if (index >= 0) {
				records.set(index, record);
				updated = true;
			}
			return updated;
		}
		
		/**
		 * page is a pager index; the records come from store key page+1 and are pushed only when
		 * that key is cached.
		 */
		private void updatePageRecords(int page)
		{
			if (D)
				Log.d(LOG_TAG, "updatePageRecords for page " + page);
			VHistoryView view = VDataStore.getInstance().
					obtainObject(VHistoryView.class, getComplexEndPart());
			
			HistoryPageFragment pageFragment = getFragment(page);
			if (pageFragment != null && view != null &&
					view.pageRecords != null && 
					view.pageRecords.containsKey(page + 1)) {
				pageFragment.setData(view.pageRecords.get(page + 1));
			}
		}
		
		/**
		 * Appends to the last page, size-1: with 4 pages the record goes into key 4. It is added
		 * only when that page is cached, so an uncached last page gets it when it is requested.
		 */
		public void addRecord(VHistoryRecord record)
		{
			if (record == null)
				return;
			
			int page = size - 1; // last page
			VHistoryView view = VDataStore.getInstance().
					obtainObject(VHistoryView.class, getComplexEndPart());
			
			if (view != null && view.pageRecords != null && 
					view.pageRecords.containsKey(page + 1)) {
				// add record to data store
				view.pageRecords.get(page + 1).add(record);
				
				// add to fragment
				updatePageRecords(page);
			}
		}
		
		/**
		 * Finds the first cached page holding the record's guid and refreshes that page's fragment
		 * from the store. The stored list is not changed here, so it must already hold the new
		 * record.
		 */
		public void updatePageRecord(VHistoryRecord record)
		{
			if (record == null)
				return;
			
			VHistoryView view = VDataStore.getInstance().
					obtainObject(VHistoryView.class, getComplexEndPart());
			
			if (view != null && view.pageRecords != null) {
				for (int page: view.pageRecords.keySet()) {
					ArrayList<VHistoryRecord> records = view.pageRecords.get(page);
					if (records != null) {
						int index = -1;
						for (int ind = 0; ind < records.size(); ind++) {
							VHistoryRecord r = records.get(ind);
							if (r.guid != null && r.guid.equals(record.guid)) {
								index = ind;
								break;
							}
						}
						
						if (index >= 0) {
							updatePageRecords(page - 1);
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Pushes the flag to every page fragment in range, which instantiates pages that are not
		 * yet attached.
		 */
		public void updateView(boolean showLogins)
		{
			for (int i = 0; i < getCount(); i++) {
				HistoryPageFragment fragment = getFragment(i);
				if (fragment != null) {
					fragment.setShowLogins(showLogins);
				}
			}
		}
		
		/**
		 * Positions outside 0..size-1 return null. In range, instantiateItem returns the pager's
		 * fragment for the position or creates one through getItem, and the position, contact and
		 * show-logins flag are applied again each time.
		 */
		public HistoryPageFragment getFragment(int position)
		{
			if (D)
				Log.d(LOG_TAG, "getFragment - " + position + "; size = " + size);
			HistoryPageFragment result = null;
			if (position >= 0 && position < size) {
				Object o = this.instantiateItem(mPager, position);
				if (D)
					Log.d(LOG_TAG, "instantiateItem 1");
				if (o instanceof HistoryPageFragment) {
					result = (HistoryPageFragment)o;
					result.set(position, mVid != null ? mVid.fullID() : null, mShowLogins);
				}
			}
			return result;
		}
		
		/**
		 * Builds a new page fragment for the pager; out-of-range positions yield null.
		 */
		@Override
		public Fragment getItem(int position)
		{
			if (D)
				Log.d(LOG_TAG, "getItem " + position + "; size - " + size);
			
			HistoryPageFragment result = null;
			if (position >= 0 && position < size) {
				result = new HistoryPageFragment();
				result.set(position, mVid != null ? mVid.fullID() : null, mShowLogins);
			}
			 
			return result;
		}

		@Override
		public int getCount()
		{
			return size;
		}
		
		/**
		 * Clears the data of each existing page fragment before the count changes, so pages show
		 * nothing until reloaded. Exceptions from a fragment are printed and skipped, and the
		 * pager is then told to rebuild.
		 */
		public void setPagesCount(int count)
		{
			if (D)
				Log.d(LOG_TAG, "setPagesCount - " + count + "; size - " + size);
			for (int i = 0; i < size; i++) {
				HistoryPageFragment fragment = getFragment(i);
				if (fragment != null) {
					if (D)
						Log.d(LOG_TAG, "destroyItem - " + i);
					try {
						fragment.setData(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			size = count;
			notifyDataSetChanged();
		}
	}
}
