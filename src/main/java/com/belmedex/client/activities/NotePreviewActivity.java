/*
 * Shows the notes of one page of the shared VMemories store in a swipeable pager, one
 * NotePreviewFragment per record, and offers edit, share and delete for the record on screen.
 * Records are copied from VMemories into mRecords by loadRecords, and the current record is
 * tracked by guid rather than by position so it can be found again after every reload. Edits
 * reported while on this page are kept in ChangedRecords, which survives state saving as a
 * Parcelable and is laid over each fresh copy. Fragments restored by the framework report in
 * through fragmentAttached and are rebound to their pages in onStart and onPageSelected; any left
 * unmatched are removed. Store listeners are added in onStart and dropped in onStop.
 */
package com.belmedex.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.fragments.NotePreviewFragment;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VMemories;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotePreviewActivity extends BaseActivity implements VDataChangeListener, VMemories.OnNotesChangesListener {

    /**
     * Intent extra naming the VMemories page to show; the same key is reused for the saved
     * instance state.
     */
    public static final String INTENT_NOTES_PAGE = "notes_page";
    /**
     * Key for the guid of the record to select, read from the intent or from saved state.
     */
    public static final String INTENT_NOTE_GUID = "note_guid";
    /**
     * Saved-state key under which ChangedRecords is parcelled.
     */
    public final String CHANGED_RECORDS = "changed_records";

    private String TAG = NotePreviewActivity.class.getSimpleName();

    /**
     * Page index into VMemories.mRecords; saved state wins over the intent, and it stays 0 when
     * neither supplies one.
     */
    private int mShowPage;

    /**
     * Guid of the visible record; menu actions look the record up by this guid because positions
     * in mRecords shift when records are reloaded or prepended.
     */
    private String mCurrentGuid = "";

    /**
     * Private copy of the page's records that the pager adapter reads for its count and items, so
     * it must be refreshed before notifyDataSetChanged.
     */
    private ArrayList<VHistoryRecord> mRecords = new ArrayList<>();

    private NotePreviewPagerAdapter mNotePreviewAdapter;
    /**
     * Fragments that reported via fragmentAttached but are not yet bound to a pager position; they
     * are matched to records by guid.
     */
    private ArrayList<NotePreviewFragment> mAttachedFragments = new ArrayList<>();
    /**
     * Edited versions of records, reapplied over mRecords after every reload and kept across
     * recreation.
     */
    private ChangedRecords mChangedRecords = new ChangedRecords();
    protected ViewPager mPager;

    protected Toolbar mToolbar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_preview);

        mPager = (ViewPager) findViewById(R.id.note_preview_pager);
        // The adapter reads mRecords lazily, so it can be installed before loadRecords fills the
        // list.
        mNotePreviewAdapter = new NotePreviewPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mNotePreviewAdapter);

        Bundle args = getIntent().getExtras();
        // Saved state takes precedence so a recreated activity keeps the page it was showing
        // rather than the one it was launched with.
        if (savedInstanceState != null) {
            mShowPage = savedInstanceState.getInt(INTENT_NOTES_PAGE);
        } else if (args != null) {
            mShowPage = args.getInt(INTENT_NOTES_PAGE);
        }
        // Must run after mShowPage is settled, since it picks the page to copy.
        loadRecords();

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the guid in step with the visible page so edit, share and delete act on
                // what the user sees.
                if (position < mRecords.size()) {
                    mCurrentGuid = mRecords.get(position).guid;
                }
                VHistoryRecord record = mRecords.get(position);
                if (record == null) {
                    return;
                }
                // A restored fragment with this record's guid is bound to the position and dropped
                // from the pending list, so attachFragments will not remove it.
                NotePreviewFragment fragment = getRetainedFragment(position, record);
                if (fragment != null && mNotePreviewAdapter != null) {
                    mNotePreviewAdapter.attachFragment(fragment, position);
                    mAttachedFragments.remove(fragment);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle("");
            mToolbar.inflateMenu(R.menu.options_note_preview);
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toolbar menu clicks go through the same handler as the options menu.
                    return NotePreviewActivity.this.optionsItemSelected(item);
                }
            });
            mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // After recreation the stored edits are laid over the fresh records from loadRecords, so
        // changes made before the restart still show.
        if (savedInstanceState != null) {
            mCurrentGuid = savedInstanceState.getString(INTENT_NOTE_GUID);
            if (savedInstanceState.containsKey(CHANGED_RECORDS)) {
                mChangedRecords = savedInstanceState.getParcelable(CHANGED_RECORDS);
                updateChangedRecords();
            }
        } else if (args != null) {
            mCurrentGuid = args.getString(INTENT_NOTE_GUID);
        }

        if (shouldBeFloatingWindow()) {
            setupFloatingWindow(getResources().getDimensionPixelSize(R.dimen.note_preview_floating_width),
                    getResources().getDimensionPixelSize(R.dimen.note_preview_floating_height));
        }

        // Selects the record without animation; when the guid is not on this page the pager keeps
        // its current item.
        int recordIndex = getRecordIndexByGuid(mCurrentGuid);
        if (recordIndex != -1) {
            mPager.setCurrentItem(recordIndex, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INTENT_NOTES_PAGE, mShowPage);
        outState.putString(INTENT_NOTE_GUID, mCurrentGuid);
        // ChangedRecords is parcelled field by field, so its saved form holds copies of the edited
        // records.
        outState.putParcelable(CHANGED_RECORDS, mChangedRecords);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_note_preview, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
        // Runs the change handler once by hand with the current VMemories so records changed while
        // stopped are reloaded; if the store holds no VMemories the activity finishes.
        onDataChange(VDataStore.getInstance().obtainObject(VMemories.class));
        VMemories vMemories = VDataStore.getInstance().obtainObject(VMemories.class);
        if (vMemories != null) {
            vMemories.addListener(this);
        }
        // Done after the reload so pending restored fragments are matched against the current
        // records.
        attachFragments();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart so no callbacks arrive while the activity is stopped.
        VDataStore.getInstance().removeOnDataCacheListener(this);
        VMemories vMemories = VDataStore.getInstance().obtainObject(VMemories.class);
        if (vMemories != null) {
            vMemories.removeListener(this);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "NotePreviewActivity";
    }

    @Override
    public void onDataChange(Object data) {
        VMemories vMemory = VDataStore.getInstance().obtainObject(VMemories.class);
        if (vMemory == null) {
            getActivity().finish();
            return;
        }

        if (data == vMemory) {
            updateSelection(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void recordAdded(int page, int index, VHistoryRecord record) {

    }

    @Override
    public void recordRemoved(int page, int index, String guid) {
        if (guid != null && guid.equals(mCurrentGuid)) {
            getActivity().finish();
        }
    }

    @Override
    public void recordChanged(int page, int index, VHistoryRecord record) {
        // A change on this page is stored in mChangedRecords before the reload, so the newer
        // version survives it.
        updateSelection(page == mShowPage ? record : null);
    }

    @Override
    public void pageRecordsLoaded(Integer page) {

    }

    @Override
    public void jumpToRecord(String guid) {
    }

    /**
     * Returns true for handled items and false for the rest; delete looks up the current record by
     * guid and deleteNoteRecord ignores a null result.
     */
    public boolean optionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.menu_edit:
                edit();
                break;
            case R.id.menu_share:
                share();
                break;
            case R.id.menu_delete:
                deleteNoteRecord(getRecordByGuid(mCurrentGuid));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Queues a restored fragment until getRetainedFragment binds it to a position or
     * attachFragments removes it.
     */
    public void fragmentAttached(NotePreviewFragment fragment) {
        mAttachedFragments.add(fragment);
    }

    private void share() {
        // Does nothing when the current guid is not in mRecords; otherwise shares the title as
        // subject and the clear-text content as plain text through a chooser.
        VHistoryRecord record = getRecordByGuid(mCurrentGuid);
        if (record == null) {
            return;
        }
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setType("text/plain")
                .setSubject(record.title)
                .setText(record.getClearTextContent(getApplicationContext()))
                .startChooser();
    }

    private void edit() {
        // Passes the record's identifiers and its rendered content to the editor as extras;
        // CLEAR_TOP reuses an existing editor in the task by closing activities above it.
        VHistoryRecord record = getRecordByGuid(mCurrentGuid);
        if (record == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("note_vid", record.vid);
        intent.putExtra("note_title", record.title);

        intent.putExtra("note_data", getSpannableData(record));

        intent.putExtra("note_lid", record.lid);
        intent.putExtra("note_gid", record.gid);
        intent.putExtra("note_guid", record.guid);

        startActivity(intent);
    }

    private void deleteNoteRecord(final VHistoryRecord record) {
        if (record == null) {
            return;
        }
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.confirmation);

        String title = record.title;
        // An empty or missing title falls back to the record's clear text so the confirmation
        // always names something.
        if (title == null || title.length() == 0) {
            title = record.getClearTextContent(getActivity());
        }
        // Long names are cut for the dialog: a 25-character title becomes its first 20 characters
        // followed by "...".
        if (Utils.checkString(title) && title.length() > 20) {
            title = title.substring(0, 20).concat("...");
        }

        // The formatted message is parsed as HTML, so markup in the string resource is rendered.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.are_you_sure_delete_note_record_s), title)));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The stored edit is dropped before the delete is sent; otherwise a later reload
                // would run updateRecord, find no such guid and prepend the deleted record again.
                mChangedRecords.removeRecord(record.guid);
                Command.VMemoriesCommand cmd = new Command.VMemoriesCommand(Command.CommandId.ciDelete);
                cmd.guid = record.guid;
                CommandDispatcher.getInstance().sendCommand(cmd);
                dialog.dismiss();
                // After sending the delete the preview closes.
                getActivity().onBackPressed();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Replaces mRecords with a new list copied from page mShowPage, so edits to the store's list
     * are not seen until the next call; when the page lookup returns null the list stays empty and
     * an error is logged.
     */
    private void loadRecords() {
        VMemories memory = VDataStore.getInstance().obtainObject(VMemories.class);
        ArrayList<VHistoryRecord> records = memory.mRecords.get(mShowPage);
        mRecords = new ArrayList<>();
        if (records != null) {
            mRecords.addAll(records);
        } else {
            Log.e(TAG, "Wrong page number: " + mShowPage + " count: " + memory.mRecords.size());
        }
    }

    /**
     * Linear search by guid returning the position or -1; a null guid never matches, since
     * equals(null) is false.
     */
    private int getRecordIndexByGuid(String guid) {
        int i = 0;
        for (; i < mRecords.size(); i++) {
            VHistoryRecord rec = mRecords.get(i);
            if (rec.guid.equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    private VHistoryRecord getRecordByGuid(String guid) {
        int recordIndex = getRecordIndexByGuid(guid);
        if (recordIndex != -1) {
            return mRecords.get(recordIndex);
        }
        return null;
    }

    /**
     * Reload, optionally store the new edit, reapply every stored edit, refresh the pager and then
     * reselect by guid, because the reload and any prepends may have moved the current record.
     */
    private void updateSelection(VHistoryRecord record) {
        loadRecords();
        if (record != null) {
            mChangedRecords.setChangedRecord(record);
        }
        updateChangedRecords();
        mNotePreviewAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(getRecordIndexByGuid(mCurrentGuid));
    }

    /**
     * Replaces the record with the same guid in place; when none exists the record is inserted at
     * position 0, shifting every other record down by one.
     */
    private void updateRecord(VHistoryRecord record) {
        boolean isReplaced = false;
        for (int i = 0; i < mRecords.size(); i++) {
            if (mRecords.get(i).guid.equals(record.guid)) {
                mRecords.set(i, record);
                isReplaced = true;
                break;
            }
        }
        if (!isReplaced) {
            mRecords.add(0, record);
        }
    }

    /**
     * For each stored edit, patches mRecords and pushes the data into the live fragment for that
     * guid if the adapter has already created one.
     */
    private void updateChangedRecords() {
        for (VHistoryRecord changedRecord : mChangedRecords.getChangedRecords()) {
            updateRecord(changedRecord);
            NotePreviewFragment fragment = mNotePreviewAdapter.getFragmentByGuid(changedRecord.guid);
            if (fragment != null) {
                updateFragment(fragment, changedRecord);
            }
        }
    }

    /**
     * Renders the text items when present, otherwise the content items; records rebuilt from
     * ChangedRecords always carry their items in text and so take the second branch.
     */
    private Spannable getSpannableData(VHistoryRecord record) {
        return (record.text.isEmpty()) ? record.getSpannablePresentContent(getApplicationContext(), false) : record.getSpannablePresentText(getApplicationContext());
    }

    /**
     * Binds each pending fragment whose guid matches a current record to that record's position,
     * then removes all unmatched ones in one transaction.
     */
    private void attachFragments() {
        if (mNotePreviewAdapter == null) {
            return;
        }
        // Nothing to reconcile, so no transaction is started.
        if (mAttachedFragments.isEmpty()) {
            return;
        }
        ArrayList<NotePreviewFragment> readyFragments = new ArrayList<>();
        for(int i = 0; i < mRecords.size(); i++) {
            NotePreviewFragment fragment = getRetainedFragment(i, mRecords.get(i));
            if (fragment != null) {
                readyFragments.add(fragment);
            }
        }
        // Matched fragments leave the list so only the leftovers are removed below.
        mAttachedFragments.removeAll(readyFragments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment fragment : mAttachedFragments) {
            ft.remove(fragment);
        }
        ft.commit();
        // Runs the removals at once instead of deferring them, then empties the list so each
        // restored fragment is handled once.
        fragmentManager.executePendingTransactions();
        mAttachedFragments.clear();
    }

    private void updateFragment(NotePreviewFragment fragment, VHistoryRecord record) {
        // Refreshes an existing fragment in place with the record's current id, title, rendered
        // content and formatted time.
        fragment.updateData(record.vid, record.title, getSpannableData(record), Utils.timeToStringSF(record.datetime));
    }

    /**
     * Returns the first pending fragment with the record's guid after binding it to the position
     * and refreshing it; it stays in mAttachedFragments, leaving removal to the caller.
     */
    private NotePreviewFragment getRetainedFragment(int position, VHistoryRecord record) {
        for (NotePreviewFragment fragment : mAttachedFragments) {
            if (fragment.getGuid() != null && fragment.getGuid().equals(record.guid)) {
                mNotePreviewAdapter.attachFragment(fragment, position);
                updateFragment(fragment, record);
                return fragment;
            }
        }
        return null;
    }

    /**
     * Holds at most one edited copy per guid, since setChangedRecord replaces an entry with the
     * same guid. The parcel layout is the count, then per record guid, vid, title, epoch
     * milliseconds, lid, gid, item count, and per item its data string and type int.
     */
    private static class ChangedRecords implements Parcelable {

        public static final Creator<ChangedRecords> CREATOR = new Creator<ChangedRecords>() {
            @Override
            public ChangedRecords createFromParcel(Parcel in) {
                return new ChangedRecords(in);
            }

            @Override
            public ChangedRecords[] newArray(int size) {
                return new ChangedRecords[size];
            }
        };

        private ArrayList<ChangedRecordData> mChangedRecords = new ArrayList<>();

        public ChangedRecords() {

        }

        protected ChangedRecords(Parcel in) {
            // Reads in exactly the order writeToParcel writes; changing one side without the other
            // corrupts every following field.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String guid = in.readString();
                String vid = in.readString();
                String title = in.readString();
                long date = in.readLong();
                int lid = in.readInt();
                int gid = in.readInt();
                ArrayList<VHistoryRecord.VRecordContentItem> data = new ArrayList<>();
                int textSize = in.readInt();
                for (int j = 0; j < textSize; j++) {
                    String itemData = in.readString();
                    int itemType = in.readInt();
                    data.add(new VHistoryRecord.VRecordContentItem(itemData, itemType));
                }
                mChangedRecords.add(new ChangedRecordData(guid, vid, title, new Date(date), lid, gid, data));
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mChangedRecords.size());
            for (ChangedRecordData recordData : mChangedRecords) {
                dest.writeString(recordData.guid);
                dest.writeString(recordData.vid);
                dest.writeString(recordData.title);
                // Each stored record needs a non-null datetime, written as epoch milliseconds and
                // read back as a new Date.
                dest.writeLong(recordData.datetime.getTime());
                dest.writeInt(recordData.lid);
                dest.writeInt(recordData.gid);
                dest.writeInt(recordData.text.size());
                for (VHistoryRecord.VRecordContentItem item : recordData.text) {
                    dest.writeString(item.data);
                    dest.writeInt(item.type);
                }
            }
        }

        /**
         * Snapshots the record's fields; the item list is the record's own list, not a copy, so
         * later changes to that list are also seen here.
         */
        public void setChangedRecord(VHistoryRecord rec) {
            ChangedRecordData record = new ChangedRecordData(rec.guid, rec.vid, rec.title, rec.datetime, rec.lid, rec.gid, getTextData(rec));
            int i = 0;
            for (; i < mChangedRecords.size(); i++) {
                if (mChangedRecords.get(i).guid.equals(rec.guid)) {
                    mChangedRecords.set(i, record);
                    return;
                }
            }
            mChangedRecords.add(record);
        }

        /**
         * Builds new VHistoryRecord objects from the stored data, placing the items in text
         * regardless of which list they came from.
         */
        public ArrayList<VHistoryRecord> getChangedRecords() {
            ArrayList<VHistoryRecord> result = new ArrayList<>();
            for (ChangedRecordData recordData : mChangedRecords) {
                VHistoryRecord rec = new VHistoryRecord();
                rec.guid = recordData.guid;
                rec.vid = recordData.vid;
                rec.title = recordData.title;
                rec.datetime = recordData.datetime;
                rec.lid = recordData.lid;
                rec.gid = recordData.gid;
                rec.text = recordData.text;
                result.add(rec);
            }
            return result;
        }

        public void removeRecord(String guid) {
            // Removes the first entry with the guid and returns at once, so the for-each loop
            // never continues over the list it just changed.
            for (ChangedRecordData recordData : mChangedRecords) {
                if (recordData.guid.equals(guid)) {
                    mChangedRecords.remove(recordData);
                    return;
                }
            }
        }

        private ArrayList<VHistoryRecord.VRecordContentItem> getTextData(VHistoryRecord rec) {
            // Takes text when it has items and content otherwise, matching the choice made by
            // getSpannableData.
            return (rec.text.isEmpty()) ? rec.content : rec.text;
        }
    }

    /**
     * Plain holder for one edited record, kept separate from VHistoryRecord so ChangedRecords can
     * parcel exactly these fields.
     */
    private static class ChangedRecordData {
        public String guid;
        public String vid;
        public String title;
        public Date datetime;
        public int lid;
        public int gid;
        public ArrayList<VHistoryRecord.VRecordContentItem> text;

        ChangedRecordData(String guid, String vid, String title, Date datetime, int lid, int gid, ArrayList<VHistoryRecord.VRecordContentItem> text) {
            this.guid = guid;
            this.vid = vid;
            this.title = title;
            this.datetime = datetime;
            this.lid = lid;
            this.gid = gid;
            this.text = text;
        }
    }

    /**
     * Serves one fragment per entry of mRecords and caches fragments by pager position so they can
     * be found and updated by guid.
     */
    private class NotePreviewPagerAdapter extends FragmentPagerAdapter {

        private HashMap<Integer, NotePreviewFragment> mFragments = new HashMap<>();

        public NotePreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            VHistoryRecord record = mRecords.get(position);
            if (record == null) {
                return null;
            }
            if (mFragments.containsKey(position)) {
                return mFragments.get(position);
            }
            NotePreviewFragment fragment = NotePreviewFragment.newInstance(
                    record.guid,
                    record.vid,
                    record.title,
                    getSpannableData(record),
                    Utils.timeToString(record.datetime),
                    record.lid,
                    record.gid
            );
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mRecords.size();
        }

        /**
         * Scans the cached fragments for one with the guid; returns null when the adapter has not
         * created one for that record.
         */
        public NotePreviewFragment getFragmentByGuid(String guid) {
            for (Map.Entry<Integer, NotePreviewFragment> fEntry : mFragments.entrySet()) {
                if (fEntry.getValue().getGuid().equals(guid)) {
                    return fEntry.getValue();
                }
            }
            return null;
        }

        /**
         * Overwrites whatever fragment was cached for the position, so a restored fragment
         * replaces one the adapter built.
         */
        public void attachFragment(NotePreviewFragment fragment, int position) {
            mFragments.put(position, fragment);
        }
    }
}
