/*
 * Shows the user's notes as swipeable pages, one NotesPageFragment per page, supplied by an inner
 * FragmentPagerAdapter that caches fragments by page number. The page count, period and sync
 * period come from a navigation object fetched from VDataStore under the key getComplexEndPart
 * returns. The activity registers its listeners in onStart, binds the navigation in onResume and
 * removes the listeners in onStop. Record callbacks are forwarded to the fragment for the page
 * concerned. Search, period, clearing and sync actions go out as commands through
 * CommandDispatcher, and busy-progress commands come back through dispatchCommand.
 * mCurrentPosition and mCurrentPageRestored are shared with the adapter: resetting the page count
 * jumps to the last page unless a page was restored from saved state.
 */
package com.belmedex.client.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.VContactCommand;
import com.belmedex.client.Command.VHistoryNavigationCommand;
import com.belmedex.client.Command.VMemoriesCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.SettingsActivity.OnSyncPeriodSet;
import com.belmedex.client.adapters.PagesAdapter;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.fragments.NotesPageFragment;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryNavigation;
import com.belmedex.client.model.VHistoryNavigation.SearchPeriod;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VMemories;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.ClearHistoryWidget;
import com.belmedex.client.widgets.FromToDatesWidget;
import com.belmedex.client.widgets.SimpleListPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

import static com.belmedex.client.Command.CommandId.ciBusyProgress;
import static com.belmedex.client.Command.CommandId.ciClearHistory;
import static com.belmedex.client.Command.CommandId.ciClose;
import static com.belmedex.client.Command.CommandId.ciDeleteRecordsInDatesRange;
import static com.belmedex.client.Command.CommandId.ciResetSearchParams;
import static com.belmedex.client.Command.CommandId.ciSearchNext;
import static com.belmedex.client.Command.CommandId.ciSearchPrev;
import static com.belmedex.client.Command.CommandId.ciSetSyncPeriod;

/**
 * Registered as data-cache listener, proxy-command subscriber and notes listener in onStart and
 * removed from all three in onStop, so these callbacks arrive only while the activity is started.
 */
public class NotesActivity extends BaseActivity implements VDataChangeListener, View.OnClickListener, CommandSubscriber, VMemories.OnNotesChangesListener {

    /**
     * Key for the VID string, read from the intent extras on first creation and from the saved
     * state after that.
     */
    private static final String KEY_VID = "vid";
    public static final int SPAN_COUNT = 2;
    private MenuItem mPageSelectionItem;
    /**
     * While true, updateSubTitle leaves the toolbar title alone; a back press with search visible
     * sets it to false.
     */
    private boolean mIsInSearchMode = false;
    private RelativeLayout mSearchHistoryLayout;
    private VID mVid;
    private CardView mButtonsCard;
    private EditText mSearchHistoryLine;
    private ImageView mHistorySearchResultNext;
    private ImageView mHistorySearchResultPrev;
    private MemoriesScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Set only when the user leaves through back or the home item; onDestroy sends the close
     * command only when it is set, so a destroy without such an exit sends nothing.
     */
    private boolean mCloseFlag;
    /**
     * Stays false until bindNavigation gets a non-null navigation; until then page-selected events
     * are ignored, so adapter setup in onCreate cannot overwrite mCurrentPosition.
     */
    private boolean mNavigationBinded = false;
    private static final String LAYOUT_MANAGER_KEY = "LAYOUT_MANAGER_KEY";

    /**
     * True when mCurrentPosition came from saved state or after the first page-count reset; while
     * false, setPagesCount moves to the last page. onDataChange clears it so every fresh
     * navigation update starts at the last page again.
     */
    private boolean mCurrentPageRestored = false;
    /**
     * Chooses what the OK button of createDatesDialog does: DelPeriod sends a delete-range
     * command, SearchPeriod restarts the search over a date range.
     */
    enum DateDialogType {
        DelPeriod,
        SearchPeriod
    }

    /**
     * Layout passed to the page fragments; changeLayout switches LINEAR to GRID and any other type
     * to LINEAR, so STAGGERED is never chosen by this class.
     */
    public enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        STAGGERED_GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    };

    /**
     * Set in onCreate to GRID on tablets and LINEAR otherwise, then replaced by the saved value if
     * there is one; written back in onSaveInstanceState.
     */
    private LayoutManagerType mCurrentLayoutManagerType;
    private static final String KEY_CURRENT_PAGE = "current_page";

    private static final String LOG_TAG = "NotesActivity";
    private static final boolean D = VEnvironment.isDebuggable();
    /**
     * Zero-based index of the shown page; the label shows it plus one. The adapter may move it to
     * the last page in setPagesCount, and bindNavigation clamps it to the page count.
     */
    private int mCurrentPosition;
    private ProgressBar mSearchProgressBar;
    private ImageView mNotesNextPage;
    private ImageView mNotesPrevPage;
    private TextView mCurrentPageText;
    private AlertDialog mDatesDialog;
    /**
     * True when the last reported list top was nonzero; while true, an idle list does not turn the
     * page. Both turnPage and every idle scroll state reset it.
     */
    private boolean mIsScrolled;
    /**
     * Created on the first tap of the page label and reused afterwards; its page count is
     * refreshed on each opening.
     */
    private SimpleListPopupWindow mPagesListPopup;
    private Toolbar mToolbar;
    private ViewPager mPager;
    private View mAddNoteView;

    /**
     * Only busy-progress proxy commands are handled. The bar is visible only while busy and search
     * is shown, and the next/prev search arrows stay disabled while busy, re-enabling when a
     * not-busy command arrives.
     */
    @Override
    public void dispatchCommand(CommandBase command) {
        if (command instanceof VProxyServiceCommand) {
            final VProxyServiceCommand cmd = (VProxyServiceCommand) command;
            if (cmd.commandId == ciBusyProgress) {
                final boolean searchModeOn = isSearchVisible();
                mSearchProgressBar.setVisibility(cmd.busy && searchModeOn ? View.VISIBLE : View.INVISIBLE);
                mSearchProgressBar.setMax(cmd.max);
                mSearchProgressBar.setProgress(cmd.progress);
                mHistorySearchResultNext.setEnabled(!cmd.busy);
                mHistorySearchResultPrev.setEnabled(!cmd.busy);
            }
        }

    }

    /**
     * Called with the number of a page whose records are loaded into the notes object. If the
     * notes page count differs from the adapter's, the adapter is reset first, which empties its
     * fragment cache; the pager is then placed back on mCurrentPosition without animation. After
     * that the page fragment gets its records and the label is refreshed.
     */
    public void pageRecordsLoaded(Integer number) {
        if (D) Log.d(LOG_TAG, "pageRecordsLoaded " + number);

        VMemories notes = VDataStore.getInstance().obtainObject(VMemories.class);
        if (D) Log.d(LOG_TAG, "pageRecordsLoaded adapter is null - " + (mPagerAdapter == null) + "; notes is null - " + (notes == null) + "; notes.records is null " + (notes.mRecords == null));
        if (mPagerAdapter != null && notes != null && notes.mRecords != null) {
            if (D) Log.d(LOG_TAG, "pageRecordsLoaded - " + notes.pages_count + "; " + mPagerAdapter.getCount()+ "; " + notes.mRecords.keySet());
            // Example: adapter has 3 pages, notes report 5 and no page was restored, so
            // setPagesCount(5) moves mCurrentPosition to 4 and the pager then shows page 5 of 5.
            if (notes.pages_count != mPagerAdapter.getCount()) {
                mPagerAdapter.setPagesCount(notes.pages_count);
                mPager.setCurrentItem(mCurrentPosition, false);
            }
            if (D) Log.d(LOG_TAG, "pageRecordsLoaded sz - " + notes.mRecords.get(number).size());
            // getPage creates the fragment if it is not cached, so data for a page not yet shown
            // is kept in a fresh fragment that the pager will use later.
            mPagerAdapter.setPageData(number, notes.mRecords.get(number));
            updatePagesInfo();
        } else {
            if (D) Log.d(LOG_TAG, "pageRecordsLoaded checks failed");
        }
    }

    /**
     * This and the next two callbacks forward to the adapter, which passes them to the fragment
     * for pageNumber, creating it if needed; before the adapter exists they are dropped.
     */
    public void recordRemoved(int pageNumber, int recordIndex, String recordId) {
        if (mPagerAdapter != null) {
            mPagerAdapter.recordDeleted(pageNumber, recordIndex, recordId);
        }
    }

    public void recordAdded(int pageNumber, int recordIndex, VHistoryRecord record) {
        if (mPagerAdapter != null) {
            mPagerAdapter.recordAdded(pageNumber, recordIndex, record);
        }
    }

    public void recordChanged(int pageNumber, int recordIndex, VHistoryRecord record) {
        if (mPagerAdapter != null) {
            mPagerAdapter.recordChanged(pageNumber, recordIndex, record);
        }
    }

    /**
     * Asks each page fragment in order whether it holds the record, and the first fragment that
     * reports true wins. The pager moves only when that page differs from the current one; getItem
     * creates fragments for pages not yet cached.
     */
    public void jumpToRecord(String recordId) {
        for (int i = 0; i < mPagerAdapter.getCount(); ++i) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof NotesPageFragment) {
                if (((NotesPageFragment) fragment).jumpToRecord(recordId)) {
                    if (i != mPager.getCurrentItem())
                        mPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * The overlay window feature is requested before super.onCreate and setContentView, because
     * window features cannot be requested once content is set; any failure is printed and ignored.
     * State is then restored and all widgets are wired up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                getActivity().getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);
        if (VEnvironment.isTablet())
            mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
        else
            mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // A saved layout type overrides the tablet-based default chosen just above.
        if (savedInstanceState != null) {
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState.getSerializable(LAYOUT_MANAGER_KEY);
        }

        // VID comes from saved state after recreation and from the intent extras on first launch;
        // it can stay null. When null, pages are created without an id and the clear-history
        // dialog starts in all-history mode.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_VID))
                mVid = VID.fromString(savedInstanceState.getString(KEY_VID));
        } else {
            if (getIntent().getExtras() != null)
                mVid = VID.fromString(getIntent().getExtras().getString(KEY_VID));
        }

        // Defaults to the first page; a saved page index replaces it and marks it restored, so the
        // first setPagesCount keeps it.
        mCurrentPosition = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_PAGE)) {
            mCurrentPosition = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            // keep the restored page instead of jumping to the last one
            mCurrentPageRestored = true;
        }
        setContentView(R.layout.activity_notes);

        mAddNoteView = findViewById(R.id.add_note_button);
        // Floating add button opens an empty note editor through the same path as the add-note
        // menu item.
        mAddNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotesActivity.addNote(getActivity());
            }
        });

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.options_notes);
        mButtonsCard = (CardView) findViewById(R.id.card_view);
        mPageSelectionItem = mToolbar.getMenu().findItem(R.id.menu_period_selection);
        // Toolbar menu clicks are routed through onOptionsItemSelected, so toolbar items and
        // options-menu items share one handler.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return false;
            }
        });

        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        mSearchProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        mNotesNextPage = (ImageView) findViewById(R.id.next_page);
        mNotesPrevPage = (ImageView) findViewById(R.id.prev_page);
        mNotesNextPage.setOnClickListener(this);
        mNotesPrevPage.setOnClickListener(this);

        mCurrentPageText = (TextView) findViewById(R.id.period_text);
        mCurrentPageText.setOnClickListener(this);

        // The pager widget, which handles animation and allows swiping horizontally to access previous
        // and next pages.
        mPager = (ViewPager) findViewById(R.id.history_pager);

        // The pager adapter, which provides the pages to the view pager widget.
        mPagerAdapter = new MemoriesScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Tracks the selected page in mCurrentPosition and refreshes the "Page n/total" label.
        mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages selected before the navigation is bound are ignored; setAdapter and
                // setCurrentItem in onCreate would otherwise reset mCurrentPosition.
                if (!mNavigationBinded)
                    return;

                mCurrentPosition = position;
                updatePagesInfo();
            }
        });

        ImageView imgClose = (ImageView)findViewById(R.id.search_close_button);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        });

        mHistorySearchResultNext = (ImageView)findViewById(R.id.history_search_result_next);
        mHistorySearchResultPrev = (ImageView)findViewById(R.id.history_search_result_prev);

        mHistorySearchResultNext.setOnClickListener(this);
        mHistorySearchResultPrev.setOnClickListener(this);

        mSearchHistoryLine = (EditText)findViewById(R.id.history_search_line);
        mSearchHistoryLayout = ((RelativeLayout)findViewById(R.id.history_search_layout));
        // Only the text field and arrows are hidden here; the showSearch(false) call at the end of
        // onCreate also hides the layout and progress bar.
        mSearchHistoryLine.setVisibility(View.GONE);
        mHistorySearchResultNext.setVisibility(View.GONE);
        mHistorySearchResultPrev.setVisibility(View.GONE);

        mSearchHistoryLine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The search arrows are enabled only while the field has text; dispatchCommand can
            // still disable them while a search is busy.
            @Override
            public void afterTextChanged(Editable s) {
                mHistorySearchResultNext.setEnabled(s.toString().length() > 0);
                mHistorySearchResultPrev.setEnabled(s.toString().length() > 0);
            }
        });

        // Search controls are hidden initially
        showSearch(false);
    }

    /**
     * The page-navigation card follows show only when more than one fragment is cached (cached
     * fragments, not total pages); the add button always follows show.
     */
    public void showHidePagesControls(boolean show) {
        if (mPagerAdapter.pages.size() > 1) {
            mButtonsCard.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        mAddNoteView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the note editor with CLEAR_TOP, so if an editor is already in the task it is reused
     * and the activities above it are finished. Needs only a Context, so it can be called from
     * outside this activity.
     */
    public static void addNote(Context context) {
        Intent notesEditor = new Intent(context, NoteEditorActivity.class);
        notesEditor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(notesEditor);
    }

    public LayoutManagerType getLayoutManagerType() {
        return mCurrentLayoutManagerType;
    }

    /**
     * Called when a page fragment attaches. Null pages or negative numbers are ignored. A fragment
     * not already cached (Fragment.equals compares identity) takes slot pageNo, replacing whatever
     * fragment was stored there.
     */
    public void attached(NotesPageFragment page, int pageNo) {
        if (D) Log.d(LOG_TAG, "attached " + pageNo);
        if (page == null || pageNo < 0)
            return;

        if (D) Log.d(LOG_TAG, "attached " + pageNo);

        if (!mPagerAdapter.isItemExists(page)) {
            mPagerAdapter.setItem(page, pageNo);
        }
    }

    /**
     * Builds the one-based "Page n/total" label, e.g. mCurrentPosition 2 with 5 pages gives "Page
     * 3/5". The card is visible only when total is above 1, and showHidePagesControls then shows
     * the add button.
     */
    void updatePagesInfo() {
        if (mCurrentPageText != null) {
            int pageno = 1+mCurrentPosition;
            String titleText = getString(R.string.Page) + " " + pageno + "/" + mPagerAdapter.getCount();
            mCurrentPageText.setText(titleText);
            mButtonsCard.setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            showHidePagesControls(true);
        }
    }

    /**
     * Search counts as visible exactly when the text field is visible, since showSearch toggles it
     * together with the rest of the search widgets.
     */
    private boolean isSearchVisible() {
        return mSearchHistoryLine.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles all search widgets together. Hiding also clears the selection in every cached page
     * fragment, which removes highlighted results. Any exception is printed and swallowed.
     */
    private void showSearch(boolean show) {
        try {
            int visibility = show ? View.VISIBLE : View.GONE;
            mSearchHistoryLayout.setVisibility(visibility);
            mSearchHistoryLine.setVisibility(visibility);
            mHistorySearchResultNext.setVisibility(visibility);
            mHistorySearchResultPrev.setVisibility(visibility);
            mSearchProgressBar.setVisibility(visibility);
            if (!show && mPagerAdapter != null && mPagerAdapter.pages != null) {
                for(NotesPageFragment it: mPagerAdapter.pages.values()) {
                    if (it != null) {
                        it.clearSelection();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first back press only closes an open search; leaving the screen sets mCloseFlag so
     * onDestroy sends the close command.
     */
    @Override
    public void onBackPressed() {
        if(isSearchVisible()){
            mIsInSearchMode = false;
            showSearch(false);
        }else {
            mCloseFlag = true;
            super.onBackPressed();
        }
    }

    /**
     * Sends the notes close command only after a user exit (back or home), not on every destroy.
     */
    @Override
    public void onDestroy() {
        if (mCloseFlag) {
            CommandBase command = new VMemoriesCommand(ciClose);
            CommandDispatcher.getInstance().sendCommand(command);
        }
        super.onDestroy();
    }

    public void updateSubTitle() {
        if (mIsInSearchMode)
            return;
        mToolbar.setTitle(getString(R.string.mmenu_item_memories));
    }

    /**
     * bind pulls the current navigation and may rebuild the pages before the label is refreshed.
     * If the notes object reports saved editing data, the editor is reopened with it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (D) Log.d(LOG_TAG, "onResume()");
        bind();
        updateSubTitle();
        updatePagesInfo();

        if (D) Log.d(LOG_TAG, "onResume() loadHistoryRecordsForCurrentPage");

        // resume note editing if needed
        VMemories notes = VDataStore.getInstance().obtainObject(VMemories.class);
        if (notes != null && notes.isLastDataSet())
            resumeNoteEditor(notes);
    }

    /**
     * Passes the notes object's last-edited fields and its unsaved new-note title and text to the
     * editor as extras, so editing resumes where it stopped.
     */
    void resumeNoteEditor(VMemories notes) {
        if (notes == null)
            return;
        Intent notesEditor = new Intent(getActivity(), NoteEditorActivity.class);
        notesEditor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // edit data
        notesEditor.putExtra("note_vid", notes.mLastEditedVid);
        notesEditor.putExtra("note_title", notes.mLastEditedTitle);
        notesEditor.putExtra("note_data", notes.mLastEditedData);
        // new note data
        notesEditor.putExtra("last_note_title", notes.mLastTitle);
        notesEditor.putExtra("last_note_text", notes.mLastData);

        notesEditor.putExtra("note_lid", notes.mLastEditedLid);
        notesEditor.putExtra("note_gid", notes.mLastEditedGid);
        notesEditor.putExtra("note_guid", notes.mLastEditedGuid);

        startActivity(notesEditor);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Paired with onStop: both registrations, and the notes listener, are removed there.
     */
    @Override
    public void onStart() {
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(VProxyServiceCommand.class, this);

        VMemories notes = VDataStore.getInstance().obtainObject(VMemories.class);
        if (notes != null) {
            notes.addListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(VProxyServiceCommand.class, this);

        VMemories notes = VDataStore.getInstance().obtainObject(VMemories.class);
        if (notes != null) {
            notes.removeListener(this);
        }
    }

    /**
     * The navigation lives in the data store under the key getComplexEndPart returns;
     * bindNavigation finishes the activity when none is found.
     */
    void bind() {
        VHistoryNavigation history = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, getComplexEndPart());
        bindNavigation(history);
    }

    /**
     * A null navigation finishes the activity. Otherwise the menu title is set from the period, or
     * from the dates for a range, and the pages are rebuilt only when the page count changes.
     */
    private void bindNavigation(VHistoryNavigation navigation) {
        if (navigation == null)
            getActivity().finish();
        if (navigation != null) {
            mNavigationBinded = true;
            int pages_count = navigation.pages_count;
            // A pending warning forces a single page, is shown once as a centered toast and is
            // then cleared, so the next bind does not show it again.
            if (navigation.tmp_warning != null && navigation.tmp_warning.length() > 0) {
                pages_count = 1;
                Utils.showToastCentered(getActivity().getApplicationContext(), Html.fromHtml(navigation.tmp_warning).toString());
                navigation.tmp_warning = null;
            }
            if (mPageSelectionItem != null)
                mPageSelectionItem.setTitle(VHistoryNavigation.periodsNames.get(navigation.period).intValue());
            // A range period with both dates replaces the period name with the "from - to" text.
            if (navigation.period == SearchPeriod.PERIOD_RANGE && navigation.date_from != null && navigation.date_to != null) {
                mPageSelectionItem.setTitle(FromToDatesWidget.dateToString(navigation.date_from) + " - " + FromToDatesWidget.dateToString(navigation.date_to));
            }
            if (mPagerAdapter != null && pages_count != mPagerAdapter.getCount()) {
                mPagerAdapter.setPagesCount(pages_count);
                // Clamps to the last page, e.g. position 7 with 3 pages becomes 2, and with 0
                // pages becomes 0.
                if (mCurrentPosition >= pages_count)
                    mCurrentPosition = Math.max(pages_count-1, 0);
                mPager.setCurrentItem(mCurrentPosition, false);
                updatePagesInfo();
            }
        }
    }

    /**
     * Replaces mPageSelectionItem with the options-menu item, so later title updates in
     * bindNavigation go to this menu rather than the toolbar one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_notes, menu);
        mPageSelectionItem = menu.findItem(R.id.menu_period_selection);
        mPageSelectionItem.setTitle(getString(R.string.Page) + " 1/" + mPagerAdapter.getCount());
        return true;
    }

    /**
     * Reacts only when the changed object is the navigation instance stored under the key
     * getComplexEndPart returns, compared by reference. Clearing the restored flag makes a changed
     * page count jump to the last page.
     */
    public void onDataChange(Object object) {
        // Filter actual updates only
        VHistoryNavigation navigation = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, "belmedex::VMemories/");
        if (object == navigation) {
            mCurrentPageRestored = false;
            bindNavigation(navigation);
        }
    }

    /**
     * Saves the VID, current page and layout type; onCreate reads all three back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVid != null)
            outState.putString(KEY_VID, mVid.toString(true));
        outState.putInt(KEY_CURRENT_PAGE, mCurrentPosition);
        outState.putSerializable(LAYOUT_MANAGER_KEY, mCurrentLayoutManagerType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog dlg;

        switch (item.getItemId()) {
        case android.R.id.home:
        	// The home item counts as a user exit, so onDestroy will send the close command.
        	mCloseFlag = true;
        	finish();
            return true;
        case R.id.menu_add_note:
            addNote(getActivity());
            return true;
        case R.id.menu_clear_history_for_period: {
                dlg = createClearHistoryDialog();
                if (dlg != null)
                    dlg.show();
            }
            return true;
        case R.id.menu_sync:
            // The sync dialog preselects the current sync period; choosing a period sends a
            // command through mSyncPeriodSet.
            VHistoryNavigation navigation = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, getComplexEndPart());
            if (navigation != null) {
                int sync_period = navigation.sync_period;
                AlertDialog sync_period_dlg = SettingsActivity.createSyncPeriodDialog(getActivity(), R.array.sync_periods, R.string.synchronization_period, sync_period, mSyncPeriodSet);
                sync_period_dlg.show();
            }
            return true;
        case R.id.menu_history_search:
            if (!isSearchVisible())
                showSearch(true);
            else
                showSearch(false);
            return true;
        case R.id.menu_period_selection:
            // Passing -1 makes createPeriodDialog preselect the navigation's current period.
            AlertDialog periodDialog = createPeriodDialog(R.string.Period, -1);
            periodDialog.show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * LINEAR becomes GRID and any other type becomes LINEAR; the new type is pushed only to the
	 * fragments already cached.
	 */
	public void changeLayout() {
		mCurrentLayoutManagerType = mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;
		mPagerAdapter.changeLayout(mCurrentLayoutManagerType);
	}

    /**
     * Sends the chosen sync period as a navigation command for this screen's key.
     */
    private OnSyncPeriodSet mSyncPeriodSet = new OnSyncPeriodSet() {
        @Override
        public void onSyncPeriodSet(int sync_period) {
            VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciSetSyncPeriod, getComplexEndPart());
            command.sync_period = sync_period;
            CommandDispatcher.getInstance().sendCommand(command);
        }
    };

    /**
     * Holds one NotesPageFragment per page number in pages; mTotalPagesCount is the count reported
     * to the pager. getItem and the record callbacks both go through getPage, so the pager and
     * data updates share one fragment instance per page.
     */
    public class MemoriesScreenSlidePagerAdapter extends FragmentPagerAdapter {

        public MemoriesScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The record callbacks below all resolve the fragment through getPage, creating it when
         * the page is not yet cached.
         */
        public void setPageData(int number, ArrayList<VHistoryRecord> arrayList) {
            NotesPageFragment page = getPage(number);
            page.setData(arrayList);
        }

        public void recordDeleted(int pageNumber, int recordIndex, String recordId) {
            if (D) Log.d(LOG_TAG, "recordDeleted page - " + pageNumber + "; recordIndex " + recordIndex);
            NotesPageFragment page = getPage(pageNumber);
            page.recordDeleted(recordIndex, recordId);
        }

        public void recordAdded(int pageNumber, int recordIndex, VHistoryRecord record) {
            if (D) Log.d(LOG_TAG, "recordAdded page - " + pageNumber + "; recordIndex " + recordIndex);
            NotesPageFragment page = getPage(pageNumber);
            page.recordAdded(recordIndex, record);
        }

        public void recordChanged(int pageNumber, int recordIndex, VHistoryRecord record) {
            if (D) Log.d(LOG_TAG, "recordChanged page - " + pageNumber + "; recordIndex " + recordIndex);
            NotesPageFragment page = getPage(pageNumber);
            page.recordChanged(recordIndex, record);
        }

        /**
         * Public because the activity reads it in showSearch and showHidePagesControls;
         * setPagesCount empties it.
         */
        public HashMap<Integer, NotesPageFragment> pages = new HashMap<Integer, NotesPageFragment>();
        private int mTotalPagesCount = 0;

        public void changeLayout(LayoutManagerType layoutType) {
            for (NotesPageFragment fragment: pages.values()) {
                if (fragment != null) {
                    fragment.setRecyclerViewLayoutManager(layoutType);
                }
            }
        }

        /**
         * Stores the fragment and notifies the pager, so getItemPosition now keeps it.
         */
        public void setItem(NotesPageFragment page, int number) {
            pages.put(number, page);
            notifyDataSetChanged();
        }

        /**
         * Compares by identity, because Fragment.equals cannot be overridden; a cached null entry
         * would fail here.
         */
        public boolean isItemExists(NotesPageFragment page) {
            for (NotesPageFragment fragment: pages.values()) {
                if (fragment.equals(page)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Out-of-range positions give null. The page number is set again on every call, so a
         * fragment registered through attached gets the position it is used at.
         */
        @Override
        public Fragment getItem(int position) {
            if (position < 0 || position >= mTotalPagesCount) {
                return null;
            }
            NotesPageFragment page = getPage(position);
            page.setPageNumber(position);
            return page;
        }

        @Override
        public int getCount() {
            return mTotalPagesCount;
        }

        /**
         * Cached fragments keep their place; any other fragment returns POSITION_NONE, so after
         * pages.clear() the pager drops all of them on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            if (pages.values().contains(object)) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        /**
         * Detaches the pager's views, reattaches the adapter and sets the new count. If no page
         * was restored, it jumps to the last page once and marks it restored, so later resets keep
         * the position. The fragment cache is emptied, so pages are created again on demand.
         */
        public void setPagesCount(int pagesCount) {
            mPager.removeAllViews();
            mPager.setAdapter(mPagerAdapter);
            mTotalPagesCount = pagesCount;
            if (!mCurrentPageRestored) {
                // unless a page was restored, start from the last page
                mCurrentPageRestored = true;
                mCurrentPosition = Math.max(mTotalPagesCount-1, 0);
            }
            pages.clear();
            notifyDataSetChanged();
        }

        /**
         * Resets to zero pages and reattaches this adapter; used after a period change until the
         * next navigation update rebinds the count.
         */
        public void clear() {
            setPagesCount(0);
            mPager.setAdapter(this);
            this.notifyDataSetChanged();
        }

        /**
         * Creates the fragment on first request and caches it; a null mVid gives the fragment a
         * null id.
         */
        public NotesPageFragment getPage(int position) {
            NotesPageFragment page = pages.get(position);
            if (page == null) {
                page = NotesPageFragment.create(position, mVid == null? null : mVid.fullID());
                pages.put(position, page);
            }
            return page;
        }
    }


    /**
     * Ignores moves past either end, e.g. direction -1 on page 0. After moving, the new page is
     * scrolled to its start when going forward and to its end when going back, and mIsScrolled is
     * reset.
     */
    public void turnPage(int direction) {
        if (mPager.getCurrentItem() + direction < 0 || mPager.getCurrentItem() + direction >= mPagerAdapter.getCount())
            return;

        mPager.setCurrentItem(mPager.getCurrentItem() + direction);

        NotesPageFragment fragment = mPagerAdapter.getPage(mPager.getCurrentItem());
        if (fragment != null) {
            if (direction > 0) {
                fragment.toFront();
                mIsScrolled = false;
            } else {
                fragment.toBack();
                mIsScrolled = false;
            }
        }
    }

    /**
     * Any nonzero top counts as scrolled, which blocks the next idle-state page turn.
     */
    public void onNotesListScroll(int top) {
        mIsScrolled = top != 0;
    }

    /**
     * When the list comes to rest at the bottom without a reported scroll, the pager moves to the
     * next page; at the top, to the previous one. The scroll flag is reset whatever the outcome.
     */
    public void onNotesListScrollStateChanged(int newState) {
        // only an idle list may turn the page
        if (newState != RecyclerView.SCROLL_STATE_IDLE)
            return;

        if (mPagerAdapter != null && mPager != null) {
            NotesPageFragment fragment = mPagerAdapter.getPage(mPager.getCurrentItem());
            if (fragment != null)
                switch (fragment.getViewPositionStatus()) {
                case NotesPageFragment.VIEW_POSITION_STATUS_AT_BOTTOM:
                    // list is at the bottom
                    if (!mIsScrolled)
                        turnPage(1);
                    break;
                case NotesPageFragment.VIEW_POSITION_STATUS_AT_TOP:
                    // list is at the top
                    if (!mIsScrolled)
                        turnPage(-1);
                    break;
                }
        }
        mIsScrolled = false;
    }

    /**
     * The OK listener is attached in onShow through getButton, which replaces the automatic
     * dismissal; the handler therefore calls dismiss itself. Clearing a contact's whole history
     * needs a confirmation; any other choice deletes a date range.
     */
    private AlertDialog createClearHistoryDialog() {
        AlertDialog.Builder deleteHistoryDialog = new VAlertDialogBuilder(getActivity());
        deleteHistoryDialog.setTitle(getString(R.string.delete_history));

        final ClearHistoryWidget customView = new ClearHistoryWidget(getActivity());
        customView.setIsAllHistoryMode(mVid == null);

        deleteHistoryDialog.setView(customView);

        deleteHistoryDialog.setPositiveButton(R.string.ok, null);
        deleteHistoryDialog.setNeutralButton(R.string.cancel, null);
        final AlertDialog dlg = deleteHistoryDialog.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        // Without a VID the widget is in all-history mode and this branch is
                        // skipped, so only a range delete can be sent.
                        if (!customView.isAllHistoryMode() && customView.clearAllHistorySelected() && mVid != null) {
                            if (mVid != null) {
                                VContactList contacts = VDataStore.getInstance().obtainObject(VContactList.class);
                                String nick = mVid.getLogin();
                                // The confirmation names the contact's formatted nickname when the
                                // contact list has it, and the login otherwise.
                                if (contacts != null && contacts.getContact(mVid.fullID()) != null)
                                    nick = contacts.getContact(mVid.fullID()).formatNickName();

                                String message = String.format(NotesActivity.this.getString(R.string.are_you_sure_delete_all_history_s), nick);
                                VMessageBoxDialog messageBoxDialog = VMessageBoxDialog.newInstance(getString(R.string.confirmation), message, VMessageBoxDialog.DialogType.QUESTION);
                                messageBoxDialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CommandBase command = new VContactCommand(ciClearHistory, mVid.fullID());
                                        CommandDispatcher.getInstance().sendCommand(command);
                                    }
                                });
                                messageBoxDialog.show(getSupportFragmentManager(), "MessageDialog");
                            }
                        } else {
                            // A range delete is sent only when both dates are set; otherwise OK
                            // just closes the dialog.
                            if (customView.getDateFrom() != null && customView.getDateTo() != null) {
                                VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciDeleteRecordsInDatesRange, getComplexEndPart());
                                command.date_from = customView.getDateFrom();
                                command.date_to = customView.getDateTo();
                                CommandDispatcher.getInstance().sendCommand(command);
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
     * Key under which this screen's navigation is stored; onDataChange compares against the same
     * literal.
     */
    public String getComplexEndPart() {
        return "belmedex::VMemories/";
    }

    @Override
    public String getBelmedexEntity() {
        return "vmemories";
    }

    /**
     * Dispatches on the identity of the clicked view: page label, search arrows or page arrows.
     */
    public void onClick(View view) {
        if (view == mCurrentPageText) {
            if (mPagesListPopup == null) {
                String pageStr = getString(R.string.Page);
                mPagesListPopup = new SimpleListPopupWindow(this, null, pageStr);
                mPagesListPopup.setAdapter(new PagesAdapter(this));
                mPagesListPopup.setOnItemClickListener(mPagesMenu);
            }
            PagesAdapter adapter = ((PagesAdapter)mPagesListPopup.getAdapter());
            // The popup's page count is refreshed on every opening, since the pager's count can
            // change between openings.
            adapter.setPagesCount(mPagerAdapter.getCount());
            mPagesListPopup.setAnchorView(view);
            mPagesListPopup.showList();
        } else if (view == mHistorySearchResultPrev) {
            // An empty field sends no search, but the keyboard is hidden in either case.
            if (mSearchHistoryLine.getText().toString().length() > 0) {
                VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciSearchPrev, getComplexEndPart());
                command.string_to_search = mSearchHistoryLine.getText().toString();
                CommandDispatcher.getInstance().sendCommand(command);
            }
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchHistoryLine.getWindowToken(), 0);
        } else if (view == mHistorySearchResultNext) {
            if (mSearchHistoryLine.getText().toString().length() > 0) {
                VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciSearchNext, getComplexEndPart());
                command.string_to_search = mSearchHistoryLine.getText().toString();
                CommandDispatcher.getInstance().sendCommand(command);
            }
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchHistoryLine.getWindowToken(), 0);
        } else if (view == mNotesNextPage) {
            // No upper bound check is made; ViewPager clamps the index to its last page.
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        } else if (view == mNotesPrevPage) {
            if (mPager.getCurrentItem() - 1 >= 0)
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Popup item keys are one-based page numbers, e.g. key 3 selects pager index 2.
     */
    private SimpleListPopupWindow.OnItemClickListener mPagesMenu = new SimpleListPopupWindow.OnItemClickListener() {

        public void onItemClick(View clickedView, int position) {
            PagesAdapter.Item item = ((PagesAdapter) mPagesListPopup.getAdapter()).getItem(position);
            mPager.setCurrentItem(item.key - 1, true);
        }
    };

    /**
     * A period of -1 means the navigation's current period, or 0 when there is no navigation. OK
     * empties the notes' cached records and installs a fresh adapter. A range then opens the dates
     * dialog; any other period sends a reset command with its ordinal.
     */
    private AlertDialog createPeriodDialog(int resId, int period) {
        if (period == -1) {
            VHistoryNavigation navigation = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, getComplexEndPart());
            if (navigation != null)
                period = navigation.period.ordinal();
            if (period == -1)
                period = 0;
        }
        AlertDialog.Builder periodDialog = new VAlertDialogBuilder(getActivity());
        periodDialog.setTitle(resId);
        periodDialog.setSingleChoiceItems(R.array.note_periods, period, null);
        periodDialog.setPositiveButton(R.string.ok, null);
        periodDialog.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = periodDialog.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        int which = dialog.getListView().getCheckedItemPosition();

                        VMemories notes = VDataStore.getInstance().obtainObject(VMemories.class);
                        if (notes != null && notes.mRecords != null) {
                            // Replacing the records map with an empty one drops records loaded for
                            // the old period.
                            notes.mRecords = new HashMap<>();
                        }

                        // Reset the pager with a fresh adapter
                        mPagerAdapter = new MemoriesScreenSlidePagerAdapter(getSupportFragmentManager());
                        mPager.setAdapter(mPagerAdapter);

                        if (SearchPeriod.values()[which] == SearchPeriod.PERIOD_RANGE) {
                            mDatesDialog = createDatesDialog(DateDialogType.SearchPeriod);
                            mDatesDialog.show();
                        } else {
                            VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciResetSearchParams, getComplexEndPart());
                            command.period = SearchPeriod.values()[which].ordinal();
                            CommandDispatcher.getInstance().sendCommand(command);
                        }
                        dlg.dismiss();
                        // Leaves the pager at zero pages until a navigation update brings the new
                        // count through onDataChange.
                        mPagerAdapter.clear();
                    }
                });
            }
        });
        return dlg;
    }

    /**
     * The title defaults to delete history and is changed to Period for the search variant. A
     * delete needs both dates, while the search reset sends the widget's dates as they are, null
     * included.
     */
    private AlertDialog createDatesDialog(final DateDialogType dialogType) {
        AlertDialog.Builder datesDialog = new VAlertDialogBuilder(getActivity());
        datesDialog.setTitle(getString(R.string.delete_history));
        if (dialogType == DateDialogType.SearchPeriod)
            datesDialog.setTitle(getString(R.string.Period));

        final FromToDatesWidget customView = new FromToDatesWidget(getActivity());
        datesDialog.setView(customView);

        datesDialog.setPositiveButton(R.string.ok, null);
        datesDialog.setNeutralButton(R.string.cancel, null);
        final AlertDialog dlg = datesDialog.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        if (dialogType == DateDialogType.DelPeriod) {
                            if (customView.getDateFrom() != null && customView.getDateTo() != null) {
                                VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciDeleteRecordsInDatesRange, getComplexEndPart());
                                command.date_from = customView.getDateFrom();
                                command.date_to = customView.getDateTo();
                                CommandDispatcher.getInstance().sendCommand(command);
                            }
                        } else if (dialogType == DateDialogType.SearchPeriod) {
                            VHistoryNavigationCommand command = new VHistoryNavigationCommand(ciResetSearchParams, getComplexEndPart());
                            command.period = SearchPeriod.PERIOD_RANGE.ordinal();
                            command.date_from = customView.getDateFrom();
                            command.date_to = customView.getDateTo();
                            CommandDispatcher.getInstance().sendCommand(command);
                        }
                        dlg.dismiss();
                    }
                });
            }
        });
        return dlg;
    }
}
