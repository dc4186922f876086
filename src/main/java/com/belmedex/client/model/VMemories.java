/*
 * Keeps a paged cache of history records and tells registered listeners when records are added,
 * changed, removed or loaded, or when the view should jump to one. Changes reach the cache by two
 * paths: data-store callbacks in onDataChange, which hand the history view and navigation objects
 * to bindView and bindNavigation, and VMemoriesCommand commands in dispatchCommand. Both paths
 * funnel record edits through recordDeleted and updateOrAddRecord. mRecords is keyed by zero-based
 * page index, and pages_count decides which page counts as the last one for appends. After
 * destroy, mRecords is null and later commands are ignored.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.views.vedittext.EditTextViewState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VMemories extends VObject implements VDataChangeListener, CommandSubscriber {

    /**
     * Callbacks receive zero-based page indexes matching the keys of mRecords, plus the position
     * of the record within that page's list.
     */
    public interface OnNotesChangesListener {
        void recordAdded(int pageIndex, int recordIndex, VHistoryRecord record);

        void recordRemoved(int pageIndex, int recordIndex, String guid);

        void recordChanged(int pageIndex, int recordIndex, VHistoryRecord record);

        void jumpToRecord(String guid);

        void pageRecordsLoaded(Integer page_index);
    }

    private final String LOG_TAG;

    /**
     * Maps a zero-based page index to the non-deleted records of that page; pages that were never
     * loaded have no key.
     */
    public HashMap<Integer /*page_index*/, ArrayList<VHistoryRecord>> mRecords = new HashMap<>();
    public Date date_from = null;
    public Date date_to = null;
    /**
     * Stays at -1 until the first navigation update arrives; pages_count - 1 is the page that
     * addRecord appends to.
     */
    public int pages_count = -1;
    public Integer period = -1;

    private final Object mListenersLock = new Object();
    /**
     * Holds listeners weakly, so a listener that is no longer referenced elsewhere is skipped
     * during notification rather than kept alive; cleared entries are not purged.
     */
    public ArrayList<WeakReference<OnNotesChangesListener>> mListeners = new ArrayList<>();

    public VHistoryRecord record;
    public String mLastEditedGuid = null;
    public String mLastEditedVid = null;
    public String mLastEditedTitle = null;
    public String mLastEditedData = null;
    public String mLastTitle = null;
    public EditTextViewState mLastData = null;
    public int mLastEditedLid = -1;
    public int mLastEditedGid = -1;

    /**
     * Returns every last-edited field to its cleared state: null for references and -1 for the two
     * ints, which isLastDataSet treats as unset.
     */
    public void removeLastData() {
        mLastEditedGuid = null;
        mLastEditedVid = null;
        mLastEditedTitle = null;
        mLastEditedData = null;
        mLastTitle = null;
        mLastData = null;
        mLastEditedLid = -1;
        mLastEditedGid = -1;
    }

    /**
     * True as soon as any single field differs from the cleared state set by removeLastData.
     */
    public boolean isLastDataSet() {
        return mLastEditedGuid != null || mLastEditedVid != null
                || mLastEditedTitle != null || mLastTitle != null || mLastData != null || mLastEditedData != null
                || mLastEditedLid != -1 || mLastEditedGid != -1;
    }

    VMemories() {
        super();
        LOG_TAG = "VMemories_" + hashCode();
        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "VMemories()");
        }
        // Registers for data-store callbacks and VMemoriesCommand dispatch at construction, and
        // destroy undoes both registrations.
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VMemoriesCommand.class, this);
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice; null is ignored.
     */
    public void addListener(OnNotesChangesListener listener) {
        try {
            synchronized (mListenersLock) {
                if (listener != null) {
                    mListeners.add(new WeakReference<>(listener));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeListener(OnNotesChangesListener listener) {
        try {
            synchronized (mListenersLock) {
                if (listener != null) {
                    // Walks backwards so removing index i does not shift entries that have not
                    // been visited yet, and removes every entry that equals the listener.
                    for (int i = mListeners.size() - 1; i >= 0; i--) {
                        WeakReference<OnNotesChangesListener> ref = mListeners.get(i);
                        if (ref != null && ref.get() != null && ref.get().equals(listener)) {
                            mListeners.remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void reloadLastPage() {
        // Treats the key pages_count - 1 as the last page. With pages_count 3, page 2 is
        // dropped.
        if (mRecords != null && mRecords.containsKey(pages_count - 1)) {
            mRecords.remove(pages_count - 1);
        }
    }

    @Override
    public void dispatchCommand(Command.CommandBase cmd) {
        // After destroy sets mRecords to null, incoming commands are dropped here.
        if (mRecords == null)
            return;
        if (cmd instanceof Command.VMemoriesCommand) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "dispatchCommand");
            }
            Command.VMemoriesCommand cv = (Command.VMemoriesCommand) cmd;
            // Only ciUpdateRecord with a record carrying a guid edits the cache: deleted records
            // are removed and others are updated in place or appended.
            if (cv.commandId == Command.CommandId.ciUpdateRecord) {
                if (cv.record != null && cv.record.guid != null) {
                    if (VEnvironment.isDebuggable()) {
                        Log.d(LOG_TAG, "cmd.commandId ciUpdateRecord");
                    }
                    if (cv.record.deleted) {
                        recordDeleted(cv.record.guid);
                    } else {
                        updateOrAddRecord(cv.record);
                    }
                }

            }
            // Runs for every VMemoriesCommand, including those that changed nothing.
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{Command.VMemoriesCommand.class};
    }

    @Override
    protected void destroy() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VMemoriesCommand.class, this);
        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "~VMemories()");
        }
        // Nulling the map is what makes dispatchCommand and updateOrAddRecord bail out afterwards.
        mRecords = null;
        mListeners.clear();
        super.destroy();
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }

    @Override
    public void onDataChange(Object obj) {
        // Fetches the view and navigation objects under the same selector and compares by
        // identity, so only those two exact instances trigger a bind.
        VHistoryView view = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VMemories/");
        VHistoryNavigation nav = VDataStore.getInstance().obtainObject(VHistoryNavigation.class, "belmedex::VMemories/");
        if (obj == view) {
            bindView(view);
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "pages after view - " + mRecords.keySet());
            }
        } else if (obj == nav) {
            bindNavigation(nav);
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "pages after nav - " + mRecords.keySet());
            }
        }
    }


    private void bindView(VHistoryView view) {
        if (view == null) return;
        // Each flag is cleared as it is consumed, so the same request is not handled again on the
        // next data change.
        if (view.jumpToRecord) {
            view.jumpToRecord = false;
            for (WeakReference<OnNotesChangesListener> ref : mListeners) {
                if (ref != null && ref.get() != null) {
                    if (VEnvironment.isDebuggable()) {
                        Log.d(LOG_TAG, "jumpToRecord " + view.guid);
                    }
                    ref.get().jumpToRecord(view.guid);
                }
            }
        }
        if (view.scrollToEnd) {
            view.scrollToEnd = false;
        }

        if (view.scrollToHome) {
            view.scrollToHome = false;
        }
        if (view.recordUpdate) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "bindView recordUpdate");
            }
            view.recordUpdate = false;
            if (view.recordToUpdate != null) {
                if (view.recordToUpdate.deleted) {
                    recordDeleted(view.recordToUpdate.guid);
                } else {
                    updateOrAddRecord(view.recordToUpdate);
                }
            } else {
                if (VEnvironment.isDebuggable()) {
                    Log.d(LOG_TAG, "bindView recordUpdate is null");
                }
            }

        }

        if (view.addRecord) {
            view.addRecord = false;
            if (view.recordForAdd != null) {
                updateOrAddRecord(view.recordForAdd);
            }
        }
        if (view.loadPage) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "bindView loadPage - " + (view.records_page - 1) + "; records - "
                        + (view.records == null ? 0 : view.records.size()));
            }
            view.loadPage = false;
            // The view numbers pages from 1 and the cache from 0; for example, records_page 3 is
            // read from pageRecords key 3 and stored in mRecords under key 2.
            Integer page = view.records_page - 1;
            if (view.pageRecords != null) {
                ArrayList<VHistoryRecord> records = view.pageRecords.get(view.records_page);
                ArrayList<VHistoryRecord> notifyRecords = new ArrayList<>();
                for (VHistoryRecord vhr : records) {
                    // Null and deleted entries are filtered out, so indexes passed to listeners
                    // refer to the filtered list.
                    if (vhr != null && !vhr.deleted) {
                        notifyRecords.add(vhr);
                    }
                }
                // Replaces any earlier list for that page, then tells listeners the page is ready.
                mRecords.put(page, notifyRecords);
                for (WeakReference<OnNotesChangesListener> ref : mListeners) {
                    if (ref != null && ref.get() != null) {
                        ref.get().pageRecordsLoaded(page);
                    }
                }
            }
            if (VEnvironment.isDebuggable()) {
                for (Integer key : mRecords.keySet()) {
                    Log.d(LOG_TAG, mRecords.get(key).size() + " records for page #" + key);
                }
            }
        }
    }

    private void bindNavigation(VHistoryNavigation nav) {
        if (nav == null) return;
        // A change in page count invalidates all cached pages because page boundaries shift;
        // period is only refreshed together with the page count.
        if (pages_count != nav.pages_count) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "update pages - " + pages_count + " != " + nav.pages_count);
            }
            pages_count = nav.pages_count;
            period = nav.period.ordinal();
            mRecords.clear();
        }
        // Dates are kept from before unless the period is a range and both ends are present.
        if (nav.period == VHistoryNavigation.SearchPeriod.PERIOD_RANGE && nav.date_from != null && nav.date_to != null) {
            date_from = nav.date_from;
            date_to = nav.date_to;
        }
    }

    void recordDeleted(String guid) {
        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "recordDeleted - guid");
        }
        // page keeps its default of 0 only when nothing is found, and then it is never used.
        int page = 0;
        int index = -1;
        // Stops at the first match in HashMap iteration order, recording that page key and the
        // position within its list.
        for (Map.Entry<Integer, ArrayList<VHistoryRecord>> notes : mRecords.entrySet()) {
            ArrayList<VHistoryRecord> records = notes.getValue();
            if (records != null) {
                for (int i = 0; i < records.size(); i++) {
                    VHistoryRecord record = records.get(i);
                    if (record != null && record.guid != null && record.guid.equals(guid)) {
                        page = notes.getKey();
                        index = i;
                        break;
                    }

                }
                if (index >= 0) break;
            }
        }
        if (index >= 0) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "recordDeleted - page:" + page + "; index - " + index);
            }
            // Listeners are told before the list is modified, so the reported index is still the
            // record's current position.
            for (WeakReference<OnNotesChangesListener> ref : mListeners) {
                if (ref != null && ref.get() != null) {
                    ref.get().recordRemoved(page, index, guid);
                }
            }
            ArrayList<VHistoryRecord> pageRecords = mRecords.get(page);
            for (VHistoryRecord vhr : pageRecords) {
                if (vhr.guid.equals(guid)) {
                    pageRecords.remove(vhr);
                    break;
                }
            }

            // A page whose last record was removed loses its key, so it counts as not loaded
            // afterwards.
            if (pageRecords.isEmpty()) {
                mRecords.remove(page);
            } else {
                mRecords.put(page, pageRecords);
            }
        } else {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "recordDeleted - not found");
            }
        }
    }

    public VHistoryRecord getRecord(String guid) {
        VHistoryRecord rec = null;
        if (mRecords != null) {
            // The break only leaves the inner loop, so when the guid appears on several pages, the
            // match on the last page visited is returned; null if there is no match or the cache
            // is destroyed.
            for (Integer page_id : mRecords.keySet()) {
                if (mRecords.get(page_id) != null) {
                    for (VHistoryRecord r : mRecords.get(page_id)) {
                        if (r != null && r.guid != null && r.guid.equals(guid)) {
                            rec = r;
                            break;
                        }
                    }
                }
            }
        }
        return rec;
    }

    void updateOrAddRecord(VHistoryRecord rec) {
        if (mRecords == null) {
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "updateOrAddRecord - mRecords is null");
            }

            return;
        }

        boolean updated = false;
        // Replaces the record on the first page that holds its guid; only if no page holds it is
        // the record treated as new.
        for (Integer page_id : mRecords.keySet()) {
            ArrayList<VHistoryRecord> records = mRecords.get(page_id);
            if (records == null)
                continue;
            if (updateRecordInRecords(page_id, rec, records)) {
                if (VEnvironment.isDebuggable()) {
                    Log.d(LOG_TAG, "updateOrAddRecord - updated");
                }
                updated = true;
                break;
            }
            if (VEnvironment.isDebuggable()) {
                Log.d(LOG_TAG, "updateOrAddRecord - failed to updated " + records.size());
            }
        }
        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "updateOrAddRecord - failed to updated");
        }
        // For example, with pages_count 3 an unknown record is appended to page 2, and only if
        // page 2 is loaded.
        if (!updated) {
            addRecord(rec);
        }

    }

    /**
     * Finds the first entry with the same guid, swaps the new object into that slot and reports
     * recordChanged with that slot's index; returns false for a null record, a null list or no
     * match.
     */
    public boolean updateRecordInRecords(int page_id, VHistoryRecord rec, ArrayList<VHistoryRecord> records) {
        boolean updated;
        if (rec == null || records == null) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < records.size(); i++) {
            VHistoryRecord r = records.get(i);
            if (r.guid != null && r.guid.equals(rec.guid)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            records.set(index, rec);
            for (WeakReference<OnNotesChangesListener> ref : mListeners) {
                if (ref != null && ref.get() != null) {
                    ref.get().recordChanged(page_id, index, rec);
                }
            }
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }


    public void addRecord(VHistoryRecord rec) {

        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "addRecord - pages_count " + pages_count);
        }
        if (rec != null) {
            // Appends only to the last page and only when it is loaded; otherwise the record is
            // not cached and no listener hears about it.
            int pageId = pages_count - 1;
            if (pageId >= 0 && mRecords.containsKey(pageId)) {
                ArrayList<VHistoryRecord> records = mRecords.get(pageId);
                if (records != null) {
                    records.add(rec);
                    for (WeakReference<OnNotesChangesListener> ref : mListeners) {
                        if (ref != null && ref.get() != null) {
                            // The new record's index is the list size after the append minus one.
                            ref.get().recordAdded(pageId, records.size() - 1, rec);
                        }
                    }
                }
            }
        }
    }


}
