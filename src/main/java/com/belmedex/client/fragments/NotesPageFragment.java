/*
 * Shows one page of notes in a RecyclerView for a paged NotesActivity and turns user actions on
 * those notes into commands sent through CommandDispatcher. On resume, bind reads this page's
 * records from the VMemories object in VDataStore. If the page is absent, bind sends a single page
 * request and the loading indicator stays up until setData is called. After that the host pushes
 * single changes through recordAdded, recordDeleted and recordChanged, which the inner
 * NotesAdapter applies with per-item notifications. The adapter always reports one footer row
 * after the records. A per-card popup menu runs edit, copy, resend, share and delete, and resend
 * comes back through onActivityResult with the chosen contact ids.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.NoteEditorActivity;
import com.belmedex.client.activities.NotePreviewActivity;
import com.belmedex.client.activities.NotesActivity;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VMemories;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.SimpleListPopupWindow;

import java.util.ArrayList;

public class NotesPageFragment extends Fragment
{
    private static final String LOG_TAG = "NotesFragment";
    /**
     * Read once when the class loads; every "if (D)" log call depends on it, so debug logging
     * can't be switched on while the app runs.
     */
    private final static boolean D = VEnvironment.isDebuggable();

    private RecyclerView mRecyclerView;
    /**
     * Stays -1 until onCreate reads the arguments. It is both the key into VMemories.mRecords and,
     * plus one, the page number sent in the request, so page 0 here is requested as page 1.
     */
    private Integer mPageNumber = -1;
    /**
     * Read only from the arguments in onCreate, even though onSaveInstanceState also writes it.
     */
    private String mVid;
    private LinearLayout mLoadingLayout;
    /**
     * Set after bind sends a page request. onCreate, onResume and setData clear it; it is public,
     * so other code may also set it.
     */
    public boolean mRequestForHistoryRecordsSend;
    private NotesAdapter mNotesAdapter;
    /**
     * Carries the detach/attach refresh posted from onCreate; onDetach removes all its callbacks,
     * so a queued refresh does not run after the fragment leaves its activity.
     */
    private Handler mHandler = new Handler();

    //static (private static) constants section
    public static final String ARG_PAGE = "page";
    public static final String ARG_VID = "vid";

    //request code of the receivers selection for a resent note
    private static final int RESENDED_RECORD_DIALOG_REQUEST_CODE = 242;

    /**
     * Assigned in onResume only when the host is a NotesActivity; the scroll listener checks it
     * for null before it toggles the page controls.
     */
    private NotesActivity mNotesActivity;

    /**
     * Puts the page and vid in the arguments Bundle because the framework re-creates fragments
     * with the no-arg constructor and restores only the arguments and the saved state.
     */
    public static NotesPageFragment create(int pageNumber, String vid)
    {
        NotesPageFragment fragment = new NotesPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString(ARG_VID, vid);
        fragment.setArguments(args);
        if (D) Log.d(LOG_TAG, "create " + pageNumber + " " + vid);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (D) Log.d(LOG_TAG, "onSaveInstanceState " + mPageNumber);
        // A null vid is not written, but the page is always written, so onCreate can read the page
        // from saved state without a key check.
        if (mVid != null)
            outState.putString(ARG_VID, mVid);
        outState.putInt(ARG_PAGE, mPageNumber);
    }

    /**
     * Replacing the selected guid makes setItemSelected rebind the row that was highlighted
     * before.
     */
    public void clearSelection()
    {
        if (mNotesAdapter != null)
            mNotesAdapter.setItemSelected("");
    }

    /**
     * The selection changes first, even when the guid is null or not found, so a null guid clears
     * the highlight. The result is false when the guid is null, the adapter doesn't exist yet, or
     * no record matches.
     */
    public boolean jumpToRecord(String guid)
    {
        if (mNotesAdapter != null)
            mNotesAdapter.setItemSelected(guid);

        boolean itemFound = false;
        if (guid != null && mNotesAdapter != null && mNotesAdapter != null)
        {
            int itemIndex = mNotesAdapter.getItemIndexByGuid(guid);
            if(itemIndex >= 0)
            {
                if (D) Log.d(LOG_TAG, "jumpToRecord " + itemIndex);
                // A record's list index is also its adapter position, because the footer sits
                // after every record.
                mRecyclerView.scrollToPosition(itemIndex);
                // Reports the first and last completely visible guids to the dispatcher after the
                // jump.
                updateVisibleGuidsInfo();
            }
            else
            {
                if (D) Log.d(LOG_TAG, "jumpToRecord " + guid + " not found");
            }
            itemFound = (itemIndex >= 0);
        }
        return itemFound;
    }

    /**
     * The adapter ignores recordIndex and always inserts at the top. Scrolling to 0 keeps the
     * inserted record in view.
     */
    public void recordAdded(int recordIndex, VHistoryRecord aRecord)
    {
        if (D) Log.d(LOG_TAG, "recordAdded recordIndex - " + recordIndex);

        if (mNotesAdapter != null)
        {
            mNotesAdapter.addRecord(recordIndex, aRecord);
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * The adapter finds the record by guid; recordIndex only appears in the log.
     */
    public void recordDeleted(int recordIndex, String guid)
    {
        if (D) Log.d(LOG_TAG, "recordDeleted recordIndex - " + recordIndex);

        if(mNotesAdapter != null)
            mNotesAdapter.deleteRecord(recordIndex, guid);
    }

    /**
     * The adapter replaces the record whose guid matches aRecord; when nothing matches, the list
     * stays the same.
     */
    public void recordChanged(int recordIndex, VHistoryRecord aRecord)
    {
        if (D) Log.d(LOG_TAG, "recordChanged recordIndex - " + recordIndex);

        if (mNotesAdapter != null)
            mNotesAdapter.recordChanged(recordIndex, aRecord);
    }

    /**
     * onCreate overwrites this value from the arguments or the saved state, so a call made before
     * onCreate has no lasting effect.
     */
    public void setPageNumber(int pageNumber)
    {
        mPageNumber = pageNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, which holds for instances built through create.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mVid = getArguments().getString(ARG_VID);
        mRequestForHistoryRecordsSend = false;
        if (D) Log.d(LOG_TAG, "onCreate " + mPageNumber + " " + mVid);
        if (savedInstanceState != null) //we are recreated, restore
        {
            // The saved page takes precedence over the page in the arguments.
            mPageNumber = savedInstanceState.getInt(ARG_PAGE);
            if (D) Log.d(LOG_TAG, "onCreate savedInstanceState " + mPageNumber);

            final NotesPageFragment thisFragment = this;

            // After re-creation, posts a detach followed by an attach of this same fragment, which
            // tears down its view and builds it again. Posting delays this until the current
            // lifecycle callback returns, and executePendingTransactions runs the transaction at
            // once instead of leaving it queued.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.detach(thisFragment);
                    ft.attach(thisFragment);
                    ft.commit();
                    fm.executePendingTransactions();
                }
            });

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_notes_screen_slide_page, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.notes_recyclerview);
        // From ICE_CREAM_SANDWICH on, the default animator is kept but change animations are
        // turned off, so notifyItemChanged from selection and record updates rebinds a row without
        // a cross-fade. Below that level, no item animator is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Disable change animations.
            RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator)
            {
                SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) animator;
                simpleItemAnimator.setSupportsChangeAnimations(false);
                mRecyclerView.setItemAnimator(simpleItemAnimator);
            }
        }
        else
        {
            mRecyclerView.setItemAnimator(null);
        }
        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_indicator_layout);
        // The list starts hidden behind the loading indicator; setData swaps the two once records
        // are supplied.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        if (D) Log.d(LOG_TAG, "onCreateView " + mPageNumber + " " + mVid);
        // setOnScrollListener replaces any listener set earlier rather than adding another one.
        mRecyclerView.setOnScrollListener(mOnScrollListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager is installed before the adapter. The adapter starts empty (null
        // becomes an empty list) and takes its length limits from the current orientation.
        setRecyclerViewLayoutManager(NotesActivity.LayoutManagerType.LINEAR_LAYOUT_MANAGER);//default
        mNotesAdapter = new NotesAdapter(null, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        mRecyclerView.setAdapter(mNotesAdapter);
        mRecyclerView.setHasFixedSize(false);
    }

    /**
     * Always installs a new LinearLayoutManager whatever type is passed, and carries over the
     * first completely visible position from the old manager. Any exception is printed and
     * swallowed, including a null mRecyclerView when this runs before onCreateView or a cast
     * failure if the old manager isn't linear.
     */
    public void setRecyclerViewLayoutManager(NotesActivity.LayoutManagerType layoutManagerType)
    {
        int scrollPosition = 0;

        try
        {
            // If a layout manager has already been set, get current scroll position.
            if (mRecyclerView.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.scrollToPosition(scrollPosition);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The distance scrolled since the page controls were last toggled. It is signed, with downward
     * scrolling positive.
     */
    int mScrollOffset = 0;

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            mScrollOffset += dy;

            // Example: dy of +30, +40 and +35 adds up to 105, which is over 100 while dy > 0, so
            // the controls are hidden and the total resets. After a reset, -25 then -20 gives 45,
            // which is over 40 while dy < 0, so they are shown. Because the absolute value is
            // compared, a total of 90 followed by one step of -5 gives 85, which shows the
            // controls at once.
            int scrollOffsetValue = mScrollOffset < 0 ? -mScrollOffset : mScrollOffset;

            // While mNotesActivity is still null (before onResume), nothing is toggled and the
            // total keeps growing.
            if (null != mNotesActivity
                    && ((scrollOffsetValue > 40 && dy < 0) || (scrollOffsetValue > 100 && dy > 0)))
            {
                mNotesActivity.showHidePagesControls((dy < 0) ? true : false);
                mScrollOffset = 0;
            }
            // Every scroll step goes to the host, whether or not the thresholds above were
            // crossed.
            if (getActivity() instanceof NotesActivity && mRecyclerView != null)
            {
                NotesActivity parent = (NotesActivity) getActivity();
                parent.onNotesListScroll(dy);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            if (getActivity() instanceof NotesActivity && mRecyclerView != null)
            {
                NotesActivity parent = (NotesActivity) getActivity();
                parent.onNotesListScrollStateChanged(newState);
            }
        }
    };

    /**
     * Acts only when a view from an earlier lifecycle is still held. On a first attach
     * mRecyclerView is null, and onStart does the same layout-manager setup and registration
     * instead.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof NotesActivity)
        {
            if (mRecyclerView != null)
            {
                NotesActivity parent = (NotesActivity) context;
                setRecyclerViewLayoutManager(parent.getLayoutManagerType());
                // Registers this page with the host under its page number.
                parent.attached(this, mPageNumber);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the detach/attach refresh if it is still queued.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only non-cancelled results of the resend picker are handled. For each contact id in the VIDS
     * list, one ciSend command carrying the RESEND_MSG text is sent; with two ids, two commands go
     * out with the same content. Nothing is sent without an account that has a vid, or when the
     * message fails Utils.checkString.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_CANCELED)
        {
            switch (requestCode)
            {
                case RESENDED_RECORD_DIALOG_REQUEST_CODE:
                {
                    VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                    ArrayList<String> vids = new ArrayList<>();
                    // The key check keeps addAll from receiving the null that
                    // getStringArrayListExtra returns for a missing key.
                    if (data.getExtras().containsKey("VIDS"))
                        vids.addAll(data.getStringArrayListExtra("VIDS"));

                    if (account != null && account.vid != null)
                    {
                        if (vids != null && vids.size() > 0)
                        {
                            for (String vidString : vids)
                            {
                                // The message is read from the result intent, so the text sent is
                                // whatever the picker returned under that key, not the content
                                // built in onNoteResend.
                                String stringToSend = data.getStringExtra("RESEND_MSG");
                                if(Utils.checkString(stringToSend))
                                {
                                    Command.VMemoriesCommand cmd = new Command.VMemoriesCommand(Command.CommandId.ciSend);
                                    cmd.content = stringToSend;
                                    cmd.vid = vidString;
                                    CommandDispatcher.getInstance().sendCommand(cmd);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The superclass is called for every request code, including codes this switch doesn't
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Expects the adapter to exist, meaning the view has been created. The new limits take
        // effect through the adapter's full rebind.
        mNotesAdapter.setPortraitOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Hides the loading indicator and shows the list even when aSubRecords is null; a null list
     * leaves the adapter's content unchanged. It also clears the request flag, so a later bind may
     * request the page again.
     */
    public void setData(ArrayList<VHistoryRecord> aSubRecords)
    {
        if(D && aSubRecords != null)
            Log.d(LOG_TAG, "setData " + aSubRecords.size());

        mRequestForHistoryRecordsSend = false;
        if (mLoadingLayout != null)
            mLoadingLayout.setVisibility(View.GONE);
        if (mRecyclerView != null)
            mRecyclerView.setVisibility(View.VISIBLE);
        if(aSubRecords == null)
            return;
        if(mNotesAdapter != null)
        {
            if(VEnvironment.isDebuggable()) Log.d(LOG_TAG, "mNotesAdapter.setRecords " + aSubRecords.size() + "; pageNumber - " + getPageNumber());
            // setRecords copies the list in reverse order and drops null and deleted records.
            mNotesAdapter.setRecords(aSubRecords);
        }
        else
        {
            if(VEnvironment.isDebuggable()) Log.d(LOG_TAG, "mNotesAdapter is null " + getPageNumber());
        }
    }

    /**
     * Position 0 is the first row, which is the last record of the list given to setRecords.
     */
    public void toFront()
    {
        if(mNotesAdapter != null && mRecyclerView != null)
        {
            LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            manager.scrollToPosition(0);
        }
    }

    public void toBack()
    {
        if(mNotesAdapter != null && mRecyclerView != null)
        {
            LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // getItemCount() - 1 is the footer, so this scrolls to the very end, past the last
            // record.
            manager.scrollToPosition(mNotesAdapter.getItemCount() - 1);
        }
    }

    /**
     * Values returned by getViewPositionStatus.
     */
    public final static int VIEW_POSITION_STATUS_AT_TOP = 0;
    public final static int VIEW_POSITION_STATUS_AT_MIDDLE = 1;
    public final static int VIEW_POSITION_STATUS_AT_BOTTOM = 2;

    /**
     * Define status of visible items (records) on note viewpager.
     */
    public int getViewPositionStatus()
    {
        // With no view, or with only the footer row (no records), the page reports middle, so
        // neither end is treated as reached.
        if(mRecyclerView == null)
            return VIEW_POSITION_STATUS_AT_MIDDLE;
        if(mNotesAdapter == null || mNotesAdapter.getItemCount() <= 1)
            return VIEW_POSITION_STATUS_AT_MIDDLE;

        LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // A first completely visible position of 0 or 1 counts as the top. So does -1, which is
        // returned when no item fits fully on screen, such as a single tall card. The top is
        // tested first, so a short list that also shows the footer reports top. The bottom test
        // uses the last partly visible position, so a partly shown footer counts as the bottom.
        if(manager.findFirstCompletelyVisibleItemPosition() <= 1)
            return VIEW_POSITION_STATUS_AT_TOP;
        else if(manager.findLastVisibleItemPosition() == mNotesAdapter.getItemCount() - 1)
            return VIEW_POSITION_STATUS_AT_BOTTOM;
        else
            return VIEW_POSITION_STATUS_AT_MIDDLE;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(D) Log.d(LOG_TAG, "onResume " + mPageNumber);
        // Cleared before bind so that each resume may send a fresh page request.
        mRequestForHistoryRecordsSend = false;
        bind();
        if(getActivity() instanceof NotesActivity)
            mNotesActivity = (NotesActivity)getActivity();
    }

    public boolean isPageEmpty()
    {
        // False before the adapter exists. Otherwise it is true only when there are no records;
        // the footer is not counted.
        return ((mNotesAdapter != null) && mNotesAdapter.isNoRecords());
    }

    /**
     * When VMemories or its map is missing, nothing happens and the loading indicator stays
     * visible. When the page is present, setData fills the list. Otherwise one page request is
     * sent.
     */
    private void bind()
    {
        VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);

        if (memories != null && memories.mRecords != null)
        {
            if(D) Log.d(LOG_TAG, "onResume set records " + memories.mRecords.containsKey(mPageNumber) + "; "
                    + memories.mRecords.keySet() + "; mPageNumber - " + mPageNumber);

            if(D)
            {
                for (Integer i : memories.mRecords.keySet())
                {
                    Log.d(LOG_TAG, "onResume " + memories.mRecords.get(i).size() + " records for page #" + i);
                }
            }

            if (memories.mRecords.containsKey(mPageNumber))
            {
                if(D) Log.d(LOG_TAG, "onResume records count " + memories.mRecords.get(mPageNumber).size());

                setData(memories.mRecords.get(mPageNumber));
            }
            else
            {
                if (!mRequestForHistoryRecordsSend)
                {
                    // The page number sent is mPageNumber + 1; for example, page index 2 is
                    // requested as page 3.
                    Command.VHistoryNavigationCommand cmd = new Command.VHistoryNavigationCommand(Command.CommandId.ciShowPage, "belmedex::VMemories/");
                    cmd.page = mPageNumber + 1;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                    // Blocks further requests from bind until setData or onResume clears the flag.
                    mRequestForHistoryRecordsSend = true;
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs at every start, so the layout manager is rebuilt and the page is registered with
        // the host again each time. Failures are only logged.
        try
        {
            if (getActivity() instanceof NotesActivity)
            {
                setRecyclerViewLayoutManager(((NotesActivity) getActivity()).getLayoutManagerType());
                ((NotesActivity) getActivity()).attached(this, mPageNumber);
            }
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "failed to attach " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    //endregion

    public void updateVisibleGuidsInfo()
    {
        // Sends ciVisibleRecords with the guids of the first and last completely visible records.
        // A position of -1 or the footer's index makes getItem return null, and the matching guid
        // is then left unset. For example, with the footer fully on screen, last_visible_guid is
        // not set.
        if(mRecyclerView == null || mNotesAdapter == null)
            return;

        VHistoryRecord firstRecord = null;
        int firstVisibleItemPosition = -1;

        VHistoryRecord lastRecord = null;
        int lastCompletelyVisibleItemPosition = -1;

        if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        }

        firstRecord = mNotesAdapter.getItem(firstVisibleItemPosition);
        lastRecord = mNotesAdapter.getItem(lastCompletelyVisibleItemPosition);

        Command.VHistoryViewCommand vHistViewCmd = new Command.VHistoryViewCommand(Command.CommandId.ciVisibleRecords, "belmedex::VMemories/");
        if (firstRecord != null)
            vHistViewCmd.first_visible_guid = firstRecord.guid;
        if (lastRecord != null)
            vHistViewCmd.last_visible_guid = lastRecord.guid;
        CommandDispatcher.getInstance().sendCommand(vHistViewCmd);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the page the user can see builds the menu, so hidden pages in the pager add no
        // items.
        if (!getUserVisibleHint())
            return;
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // current menu type
        if ((null != info) && ExpandableListView.PACKED_POSITION_TYPE_CHILD == ExpandableListView.getPackedPositionType(info.packedPosition))
        {
            getActivity().getMenuInflater().inflate(R.menu.context_note, menu);
            return;
        }
    }

    /**
     * Asks for confirmation before sending ciDelete for the record's guid. The row is not removed
     * here; the adapter changes only when recordDeleted is called.
     */
    void deleteNoteRecord(final VHistoryRecord record)
    {
        if (record != null)
        {
            AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.confirmation);
            String recordTitle = record.title;

            // With no title, the plain text of the note is used as the label instead.
            if (recordTitle == null || recordTitle.length() == 0)
                recordTitle = record.getClearTextContent(getActivity());

            // Labels are cut to 20 characters plus "..."; for example, a 25-character label shows
            // its first 20 characters.
            if (Utils.checkString(recordTitle) && recordTitle.length() > 20)
                recordTitle = recordTitle.substring(0, 20).concat("...");

            // The formatted string goes through Html.fromHtml, so markup in the resource string is
            // rendered.
            builder.setMessage(Html.fromHtml(String.format(getString(R.string.are_you_sure_delete_note_record_s), recordTitle)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Command.VMemoriesCommand memoriesCmd = new Command.VMemoriesCommand(Command.CommandId.ciDelete);
                    memoriesCmd.guid = record.guid;
                    CommandDispatcher.getInstance().sendCommand(memoriesCmd);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns null when there is no contact list or no contact with this vid; otherwise it returns
     * the contact's formatted nickname.
     */
    public static String getContactNickname(String vid)
    {
        String buddyName = null;
        VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
        if (cl != null)
        {
            VContactList.ContactItem contact = cl.getContact(vid);
            if (contact != null)
                buddyName = contact.formatNickName();
        }

        return buddyName;
    }

    /**
     * An inner, non-static class, so its holders and listeners can call getActivity and
     * startActivity and read mPageNumber. mRecords is never null after construction because
     * setRecords always creates a new list.
     */
    public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder>
    {
        /**
         * Row types: a note card for each record, and the footer for the last position.
         */
        private final int NOTE_VIEW_TYPE = 0;
        private final int FOOTER_VIEW_TYPE = 1;
        //max length of the note and title, displayed in the list
        private int MAX_TITLE_SIZE;
        /**
         * Set by setPortraitOrientation: 100 and 150 characters in portrait, 200 and 350 in
         * landscape.
         */
        private int MAX_NOTE_SIZE;

        //record guid, written in notes adapter bundle
        private static final String KEY_NOTE_GUID = "KEY_NOTE_GUID";
        /**
         * The orientation last passed to setPortraitOrientation; it decides which pair of length
         * limits is in force.
         */
        private boolean mIsPortraitOrientation;
        private ArrayList<VHistoryRecord> mRecords;
        /**
         * Guid of the highlighted card, compared in NoteViewHolder.bind; null until
         * setItemSelected is first called.
         */
        private String mSelectedItemGuid;

        //note actions menu
        private SimpleListPopupWindow mNoteActionListPopup;

        /**
         * Unlike setRecords, this adds the record even when it is marked deleted.
         * notifyItemInserted(0) also shifts every later position, including the footer, down by
         * one.
         */
        public void addRecord(int aRecordIndex, VHistoryRecord aRecord)
        {
            if(mRecords == null)
                mRecords = new ArrayList<>();
            //here we handle only zero index actions
            mRecords.add(0, aRecord);
            notifyItemInserted(0);
        }

        /**
         * Removes only the first record whose guid equals the given one; a null guid matches
         * nothing. Any exception is printed and swallowed.
         */
        public void deleteRecord(int aRecordIndex, String guid)
        {
            try
            {
                if(mRecords != null)
                {
                    for (VHistoryRecord record : mRecords)
                    {
                        if (record != null && record.guid != null && record.guid.equals(guid))
                        {
                            // The index is taken before removal so that notifyItemRemoved gets the
                            // row's position from before it was removed.
                            int recordIndex = mRecords.indexOf(record);
                            mRecords.remove(record);
                            notifyItemRemoved(recordIndex);
                            // Leaving the for-each right after remove keeps the iterator from
                            // throwing ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the first record whose guid matches aRecord's. aRecordIndex only appears in the
         * log, and a record with no match is not inserted.
         */
        public void recordChanged(int aRecordIndex, VHistoryRecord aRecord)
        {
            if(mRecords == null)
                mRecords = new ArrayList<>();
            int index = aRecordIndex;
            if(D) Log.d(LOG_TAG, "recordChanged index - " + index + "; sz - " + mRecords.size());

            if (mRecords != null)
            {
                for (VHistoryRecord record : mRecords)
                {
                    if (aRecord != null && record != null && record.guid != null && record.guid.equals(aRecord.guid))
                    {
                        index = mRecords.indexOf(record);
                        mRecords.set(index, aRecord);
                        notifyItemChanged(index);
                        break;
                    }
                }
            }
        }

        //boolean isPortraitOrientation - runtime config, used to adjust max title and note length
        public NotesAdapter(ArrayList<VHistoryRecord> aRecords, boolean isPortraitOrientation)
        {
            // The records are set before the orientation; both calls notify, which has no effect
            // before the adapter is attached to a view.
            setRecords(aRecords);
            setPortraitOrientation(isPortraitOrientation);
        }

        /**
         * The limits are reset to the portrait values and then raised for landscape.
         * notifyDataSetChanged rebinds every row so that visible text is cut to the new lengths.
         */
        public void setPortraitOrientation(boolean portraitOrientation)
        {
            this.mIsPortraitOrientation = portraitOrientation;
            MAX_TITLE_SIZE = 100; //characters
            MAX_NOTE_SIZE = 150; //characters
            if (!this.mIsPortraitOrientation)
            {
                MAX_TITLE_SIZE = 200; //characters
                MAX_NOTE_SIZE = 350; //characters
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position)
        {
            // With three records the count is 4, so position 3 is the footer. With no records,
            // position 0 is the footer.
            if(position == getItemCount() - 1)
                return FOOTER_VIEW_TYPE;
            else
                return NOTE_VIEW_TYPE;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
        {
            ViewHolder viewHolder = null;
            View itemView = null;

            // Only the two known types are handled; any other type returns a null holder.
            if (viewType == NOTE_VIEW_TYPE)
            {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_note, parent, false);
                viewHolder = new NoteViewHolder(itemView);
            }
            else if (viewType == FOOTER_VIEW_TYPE)
            {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_notes_footer, parent, false);
                viewHolder = new FooterViewHolder(itemView);
            }

            return viewHolder;
        }

        /**
         * Returns null for positions outside the records, which includes -1 and the footer's
         * position.
         */
        VHistoryRecord getItem(int aPosition)
        {
            VHistoryRecord record = null;
            if(mRecords != null && aPosition >= 0 && aPosition < mRecords.size())
                record = mRecords.get(aPosition);
            return record;
        }
        
        /**
         * Linear search by guid; returns null for a null guid or when no record matches.
         */
        VHistoryRecord getItemByGuid(String aGuid)
        {
            if(aGuid == null)
                return null;
            
            VHistoryRecord record = null;

            for(VHistoryRecord rec : mRecords)
                if(aGuid.equals(rec.guid))
                {
                    record = rec;
                    break;
                }

            return record;
        }

        public void setItemSelected(String guid)
        {
            // The old row's index is found before the guid is replaced, so both the old row and
            // the new row rebind. Selecting the guid that is already selected notifies that row
            // twice.
            int oldItemIndex = getItemIndexByGuid(mSelectedItemGuid);
            mSelectedItemGuid = guid;
            if(oldItemIndex >= 0)
                notifyItemChanged(oldItemIndex);
            int newItemIndex = getItemIndexByGuid(mSelectedItemGuid);
            if(newItemIndex >= 0)
                notifyItemChanged(newItemIndex);
        }

        /**
         * The index returned is also the adapter position, since the footer comes last. It is -1
         * for a null guid or when no record matches.
         */
        int getItemIndexByGuid(String aGuid)
        {
            if(aGuid == null)
                return -1;

            int index = -1;
            for(VHistoryRecord record : mRecords)
                if(aGuid.equals(record.guid))
                {
                    index = mRecords.indexOf(record);
                    break;
                }
            return index;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Holders for every position arrive here. The footer's position equals
            // mRecords.size(), so the size check below skips it and FooterViewHolder.bind is never
            // reached.
            if(holder == null)
                return;

            if(mRecords == null)
                return;

            if(mRecords.size() > position)
            {
                VHistoryRecord record = mRecords.get(position);
                if (record != null)
                    holder.bind(record);
            }
        }

        @Override
        public int getItemCount()
        {
            if(mRecords != null)
                return mRecords.size() + 1; //plus footer
            return 1;
        }

        public boolean isNoRecords()
        {
            // Ignores the footer, so a page showing only the footer counts as empty.
            return (mRecords.isEmpty());
        }

        /**
         * Builds a new list each time, so the caller's list is left unchanged. The order is
         * reversed and null or deleted records are skipped; for example, [A, B (deleted), C]
         * becomes [C, A].
         */
        public void setRecords(ArrayList<VHistoryRecord> records)
        {
            mRecords = new ArrayList<>();

            if (records != null)
            {
                for (VHistoryRecord rc : records)
                    if (rc != null && !rc.deleted)
                        mRecords.add(0, rc);
            }
            notifyDataSetChanged();
        }

        /**
         * The shared base class lets onBindViewHolder call bind without checking the row type.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder
        {
            public ViewHolder(View itemView)
            {
                super(itemView);
            }

            /**
             * Binds the given record to this holder.
             *
             * @param record {@link VHistoryRecord}
             */
            public abstract void bind(VHistoryRecord record);
        }

        public class FooterViewHolder extends ViewHolder
        {
            public FooterViewHolder(View itemView)
            {
                super(itemView);
            }

            /**
             * Empty implementation of binding, because this is a footer view.
             */
            @Override
            public void bind(VHistoryRecord record)
            {
                //do nothing
            }
        }

        /**
         * Holds the views of a note card and binds a record into them.
         */
        public class NoteViewHolder extends ViewHolder
        {
            public final RelativeLayout parentLayout;
            public final TextView noteTitleTextView;
            public final TextView noteTextView;
            public final TextView lastModificationDateTextView;
            public final View card;
            public final ImageView noteActionsButton;
            protected VHistoryRecord mRecord;

            public NoteViewHolder(View view)
            {
                super(view);
                // Only the card's own listener, set in bind, opens a note; this row-level listener
                // does nothing on click.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                // Updated on every bind because holders are recycled; the card's click listener
                // reads it when tapped, so a tap opens the record shown at that moment.
                mRecord = null;
                parentLayout = (RelativeLayout) view.findViewById(R.id.item_parent_layout);
                noteTitleTextView = (TextView) view.findViewById(R.id.note_title_textview);
                noteTextView = (TextView) view.findViewById(R.id.note_textview);
                lastModificationDateTextView = (TextView) view.findViewById(R.id.last_modification_date_textview);
                card = view.findViewById(R.id.card_view);
                noteActionsButton = (ImageView) view.findViewById(R.id.note_actions);
            }

            @Override
            public void bind(VHistoryRecord record)
            {
                mRecord = record;
                if(record != null && record.guid != null)
                {
                    // Recomputed on every bind, since a recycled holder may still carry the
                    // highlight of another record.
                    if (record.guid.equals(mSelectedItemGuid))
                        card.setSelected(true);
                    else
                        card.setSelected(false);

                    card.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mRecord != null)
                            {
                                // The preview receives the note's guid and this fragment's page
                                // number.
                                Intent notePreviewIntent = new Intent(getActivity(), NotePreviewActivity.class);
                                notePreviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notePreviewIntent.putExtra("note_guid", mRecord.guid);
                                notePreviewIntent.putExtra("notes_page", mPageNumber);
                                startActivity(notePreviewIntent);
                            }
                        }
                    });

                    String recordTitle = "";
                    if (record.getTitle(getActivity()) != null)
                        recordTitle = record.getTitle(getActivity());

                    if (Utils.checkString(recordTitle))
                    {
                        recordTitle = recordTitle.trim();
                        // Example: a 130-character title in portrait keeps its first 100
                        // characters, followed by "...".
                        if (recordTitle.length() > MAX_TITLE_SIZE)
                            recordTitle = recordTitle.substring(0, MAX_TITLE_SIZE).concat("...");
                    }

                    // A blank title hides the title view instead of leaving an empty line.
                    noteTitleTextView.setVisibility(Utils.checkString(recordTitle) ? View.VISIBLE : View.GONE);
                    noteTitleTextView.setText(recordTitle);

                    CharSequence text = record.getSpannablePresentText(getActivity().getApplicationContext());

                    if (Utils.checkString(text.toString()))
                    {
                        if (text.length() > MAX_NOTE_SIZE)
                        {
                            // TextUtils.concat keeps the spans of the shortened text, which a
                            // plain string would lose.
                            text = TextUtils.concat(text.subSequence(0, MAX_NOTE_SIZE), "...");
                        }
                    }

                    noteTextView.setVisibility(text.toString().isEmpty() ? View.GONE : View.VISIBLE);
                    noteTextView.setText(text);

                    // The day text and the time text are joined with a single space.
                    String dateAndTime = Utils.timeToDays(record.datetime) + " " + Utils.timeToDayTimeString(record.datetime);
                    lastModificationDateTextView.setText(dateAndTime);

                    // The tag carries only the guid. The shared actions listener looks the record
                    // up again when tapped, so a note removed in the meantime opens no menu.
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_NOTE_GUID, record.guid);

                    noteActionsButton.setVisibility(View.VISIBLE);
                    noteActionsButton.setOnClickListener(mNoteActionsClickListener);
                    noteActionsButton.setTag(bundle);
                }
                else //stub for a row without a guid
                {
                    // A record without a guid gets empty text fields.
                    noteTitleTextView.setText("");
                    noteTextView.setText("");
                    lastModificationDateTextView.setText("");
                }
            }
        }

        //region Note actions menu

        private View.OnClickListener mNoteActionsClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resolves the guid from the tapped button's tag and opens the menu only if that
                // record is still in the list. The popup is created once and reused; setNote
                // rebuilds its items for each note.
                Bundle bundle = (Bundle) v.getTag();
                String recordGuid = bundle.getString(KEY_NOTE_GUID);

                VHistoryRecord vhr = getItemByGuid(recordGuid);

                if (vhr != null && vhr.guid != null && vhr.guid.equals(recordGuid))
                {
                    if (mNoteActionListPopup == null)
                    {
                        mNoteActionListPopup = new SimpleListPopupWindow(getActivity(), null, null);
                        mNoteActionListPopup.setAdapter(new NoteActionsAdapter(getActivity(), null));
                        mNoteActionListPopup.setOnItemClickListener(mNoteActionsMenu);
                    }

                    ((NoteActionsAdapter) mNoteActionListPopup.getAdapter()).setNote(vhr);
                    // The button becomes the anchor, and the item handler reads the guid back from
                    // its tag.
                    mNoteActionListPopup.setAnchorView(v);
                    mNoteActionListPopup.showList();
                }
            }
        };

        private SimpleListPopupWindow.OnItemClickListener mNoteActionsMenu = new SimpleListPopupWindow.OnItemClickListener()
        {
            @Override
            public void onItemClick(View parent, int position)
            {
                // The record is looked up again from the anchor's tag and checked before acting,
                // because the list may change while the popup is open.
                View view = mNoteActionListPopup.getAnchorView();
                if (view.getTag() != null)
                {
                    Bundle bundle = (Bundle) view.getTag();
                    String recordGuid = bundle.getString(KEY_NOTE_GUID);

                    VHistoryRecord vhr = getItemByGuid(recordGuid);
                    boolean exists = vhr != null && vhr.guid != null && vhr.guid.equals(recordGuid);
                    if(!exists)
                        return;

                    NoteActionsAdapter adapter = (NoteActionsAdapter) mNoteActionListPopup.getAdapter();
                    NoteActionsAdapter.Item action = adapter.getItem(position);

                    // Maps each menu key to its handler; keys not listed do nothing.
                    switch(action.key)
                    {
                        case NoteActionsAdapter.ACTION_NOTE_ADD_NOTE:
                            NotesActivity.addNote(getActivity());
                            break;
                        case NoteActionsAdapter.ACTION_NOTE_EDIT_NOTE:
                            onNoteEdit(vhr);
                            break;
                        case NoteActionsAdapter.ACTION_NOTE_COPY_NOTE:
                            onNoteCopy(vhr);
                            break;
                        case NoteActionsAdapter.ACTION_NOTE_RESEND_NOTE:
                            onNoteResend(vhr);
                            break;
                        case NoteActionsAdapter.ACTION_NOTE_SHARE_NOTE:
                            onNoteShare(vhr);
                            break;
                        case NoteActionsAdapter.ACTION_NOTE_DELETE_NOTE:
                            onNoteRemove(vhr);
                            break;
                    }
                }
            }
        };

        /**
         * initMenu rebuilds the item list for each note. The list is empty when the note is null
         * or its guid fails Utils.checkString.
         */
        public class NoteActionsAdapter extends BaseAdapter
        {
            public static final int ACTION_NOTE_ADD_NOTE = 160;
            public static final int ACTION_NOTE_EDIT_NOTE = 161;
            public static final int ACTION_NOTE_COPY_NOTE = 162;
            public static final int ACTION_NOTE_RESEND_NOTE = 163;
            public static final int ACTION_NOTE_SHARE_NOTE = 164;
            public static final int ACTION_NOTE_DELETE_NOTE = 165;

            private Context mContext;
            private VHistoryRecord mNote;
            private ArrayList<Item> mItems = new ArrayList<>();

            public NoteActionsAdapter(Context aContext, VHistoryRecord aNote)
            {
                super();
                mContext = aContext;
                mNote = aNote;
                initMenu();
            }

            private void initMenu()
            {
                mItems.clear();
                //actions are offered only for notes with a guid
                if(mNote != null && Utils.checkString(mNote.guid))
                {
                    mItems.add(new Item(ACTION_NOTE_EDIT_NOTE, R.string.menu_edit_record));
                    mItems.add(new Item(ACTION_NOTE_COPY_NOTE, R.string.menu_copy));
                    mItems.add(new Item(ACTION_NOTE_RESEND_NOTE, R.string.resend_to_contact));
                    mItems.add(new Item(ACTION_NOTE_SHARE_NOTE, R.string.menu_share));
                    mItems.add(new Item(ACTION_NOTE_DELETE_NOTE, R.string.menu_delete_record));
                }
            }

            public void setNote(VHistoryRecord aNote)
            {
                mNote = aNote;
                initMenu();
            }

            @Override
            public int getCount()
            {
                return mItems.size();
            }

            @Override
            public Item getItem(int aIdx)
            {
                return mItems.get(aIdx);
            }

            @Override
            public long getItemId(int aIdx)
            {
                // The item id is the action key, not the row index.
                return getItem(aIdx).key;
            }

            @Override
            public View getView(int aIdx, View aConvertView, ViewGroup aViewGroup)
            {
                View view = aConvertView;
                if(view == null)
                {
                    // A recycled row is reused when one is given; otherwise the platform's
                    // single-text layout is inflated, and its text1 view shows the label.
                    view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, aViewGroup, false);
                }

                Item item = getItem(aIdx);

                if(item != null)
                    ((TextView) view.findViewById(android.R.id.text1)).setText(item.labelId);

                return view;
            }

            public class Item
            {
                /**
                 * The action key and the string resource id used as its label.
                 */
                int key;
                int labelId;

                public Item(int aKey, int aLabelId)
                {
                    key = aKey;
                    labelId = aLabelId;
                }
            }
        }
        //endregion
    }

    //region Note actions handlers

    public void onNoteEdit(VHistoryRecord aNote)
    {
        // Passes the note's fields to the editor as extras; the body is chosen by
        // getSpannableData.
        if(aNote == null)
            return;

        Intent editNoteIntent = new Intent(getActivity(), NoteEditorActivity.class);
        editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editNoteIntent.putExtra("note_vid", aNote.vid);
        editNoteIntent.putExtra("note_title", aNote.title);
        editNoteIntent.putExtra("note_data", getSpannableData(aNote));
        editNoteIntent.putExtra("note_lid", aNote.lid);
        editNoteIntent.putExtra("note_gid", aNote.gid);
        editNoteIntent.putExtra("note_guid", aNote.guid);
        startActivity(editNoteIntent);
    }

    public void onNoteCopy(VHistoryRecord aNote)
    {
        if(aNote == null)
            return;

        // Builds the title, a blank line, then the plain text; for example, title "A" and text "b"
        // give "A\n\nb". With no title, only the text is copied.
        String toCopy = "";

        if (aNote.title != null)
            toCopy += aNote.title + "\n\n";
        toCopy += aNote.getClearTextContent(getActivity());
        Utils.copyToClipboard(getActivity(), toCopy);
    }

    public void onNoteShare(VHistoryRecord aNote)
    {
        if(aNote == null)
            return;

        String content = aNote.getClearTextContent(getActivity());

        // The title goes in the subject, and the body holds only the plain text, unlike copy and
        // resend.
        ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .setSubject(aNote.title)
                .setText(content)
                .startChooser();
    }

    public void onNoteResend(VHistoryRecord aNote)
    {
        if(aNote == null)
            return;

        // The content is built the same way as in onNoteCopy and travels to the contact picker as
        // RESEND_MSG.
        String content = (aNote.title != null) ? aNote.title + "\n\n" : "";
        content += aNote.getClearTextContent(getActivity());

        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("started_for", "select_note_receiver");
        intent.putExtra("RESEND_MSG", content);
        // The chosen contacts come back to onActivityResult under this request code.
        startActivityForResult(intent, RESENDED_RECORD_DIALOG_REQUEST_CODE);
    }

    public void onNoteRemove(VHistoryRecord aNote)
    {
        // Deletes only through the confirmation dialog, never directly.
        deleteNoteRecord(aNote);
    }

    private Spannable getSpannableData(VHistoryRecord aNote)
    {
        Spannable data;
        // When the note's text is empty, its content is rendered instead, with the flag set to
        // false; otherwise its text is used. text must not be null.
        if (aNote.text.isEmpty())
            data = aNote.getSpannablePresentContent(getActivity().getApplicationContext(), false);
        else
            data = aNote.getSpannablePresentText(getActivity().getApplicationContext());
        return data;
    }

    //endregion
}
