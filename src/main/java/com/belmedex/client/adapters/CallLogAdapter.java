/*
 * Shows a merged list of recent calls in a RecyclerView. It takes phone contacts that have a last
 * history record from the app's VContactList, plus up to 249 rows of the system call log, and
 * keeps each source in its own map keyed by number. The two maps are merged into mLogRecords,
 * sorted newest first, with one footer row appended. Until init() runs only the footer appears;
 * init fills the app records at once and starts GetSystemCallLogTask, whose onPostExecute swaps in
 * the system map and merges again. Tapping a row expands its action buttons, with changeActiveItem
 * tracking the single expanded position, and the call button hands the number to
 * CallLogAdapterListener.
 */
package com.belmedex.client.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

    /**
     * May be null; then init() does nothing and mHasTelephony stays false.
     */
    protected final Context mContext;
    private ImageLoader mImageLoader;
    private CallLogAdapterListener mListener;
    /**
     * Set once in the constructor; bind() hides the phone-call action when the device lacks
     * telephony.
     */
    private boolean mHasTelephony;

    /**
     * Positions below getItemCount() - 1 use the call-log type; the last position is always the
     * footer.
     */
    private final int CALL_LOG_VIEW_TYPE = 0;
    private final int FOOTER_VIEW_TYPE = 1;

    /**
     * Bundle key under which bind() stores the row's number in the call button's tag, read back by
     * callButtonCLickListener.
     */
    static protected final String KEY_NUMBER = "KEY_NUMBER";

    /**
     * Receives the number when a row's start-call button is tapped; it can be replaced later
     * through setListener.
     */
    public interface CallLogAdapterListener {
        void onCallButtonClickListener(String number);
    }

    public CallLogAdapter(Context context, CallLogAdapterListener listener) {
        super();
        this.mContext = context;
        this.mListener = listener;

        // Stays false when the context or its PackageManager is null, so the phone-call action is
        // then hidden in every row.
        mHasTelephony = false;
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                mHasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            }
        }
    }

    public void setListener(CallLogAdapterListener listener) {
        this.mListener = listener;
    }

    public void init() {

        if (mContext == null) {
            return;
        }

        // Order matters: the synchronous app-record load and the first updateAllRecords show app
        // entries at once, while the system task finishes later and merges again from
        // onPostExecute.
        updateBelmeDexCallLogRecords();
        updateSystemCallLogRecords();
        updateAllRecords();
    }

    public void setImageLoader(ImageLoader loader) {

        mImageLoader = loader;
    }

    /**
     * One row of the list; mIsBelmedexContact marks app contacts, which hide the add-to-phonebook
     * action and never load a photo.
     */
    private static final class CallLogRecord {

        public boolean mIsBelmedexContact = false;
        public Uri mPhotoUri;
        public String mName;
        public String mNumber;
        public long mDateTimeMillis;
    }

    private static final class FooterRecord {
    }

    /**
     * Both maps are keyed by number, so each source holds at most one row per number; a number
     * present in both sources still gives two rows in mLogRecords.
     */
    public HashMap<String, CallLogRecord> mBelmeDexLogRecords = new HashMap<String, CallLogRecord>();
    public HashMap<String, CallLogRecord> mSystemLogRecords = new HashMap<String, CallLogRecord>();
    /**
     * Merged, sorted list indexed by adapter position; rebuilt only by updateAllRecords.
     */
    public ArrayList<CallLogRecord> mLogRecords = new ArrayList<CallLogRecord>();

    /**
     * Refreshes only the app-side records; the system map is merged again as it stands, without a
     * new call-log query.
     */
    public void belmedexRecordsChanged() {

        updateBelmeDexCallLogRecords();
        updateAllRecords();
    }

    private void updateAllRecords() {

        // Rebuilt from scratch so that removals in either map take effect, then the whole list is
        // notified.
        mLogRecords.clear();
        mLogRecords.addAll(mBelmeDexLogRecords.values());
        mLogRecords.addAll(mSystemLogRecords.values());
        Collections.sort(mLogRecords, logRecordsComparator);

        notifyDataSetChanged();
    }

    /**
     * Newest first: a positive result puts lhs after rhs. Example: lhs at 5,000 ms and rhs at
     * 12,000 ms give (12000 - 5000) / 1000 = 7, so rhs comes first; calls less than one second
     * apart compare as equal.
     */
    private Comparator<CallLogRecord> logRecordsComparator = new Comparator<CallLogRecord>() {

        @Override
        public int compare(CallLogRecord lhs, CallLogRecord rhs) {

            long dif = (rhs.mDateTimeMillis - lhs.mDateTimeMillis) / 1000;
            return (int) dif;
        }
    };

    /**
     * Caches filled by the background task: contact id to photo URI, and number to contact id.
     * Null results are stored too, so a number with no contact, or a contact with no photo, is not
     * queried again.
     */
    HashMap<Long, Uri> mPhotoUri = new HashMap<Long, Uri>();
    HashMap<String, Long> mContactNumber = new HashMap<String, Long>();

    /**
     * Returns null for a null id, when the contact has no photo data row, or when the query fails;
     * otherwise it builds the contact's photo directory URI, e.g. id 42 gives
     * Contacts.CONTENT_URI/42/photo.
     */
    private Uri getPhotoUri(Long id) {
        if (id == null) return null;

        Uri photoUri = null;

        ContentResolver contentResolver = mContext.getContentResolver();
        try {

            Cursor cursor = contentResolver
                    .query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID
                                    + "="
                                    + id
                                    + " AND "
                                    + ContactsContract.Data.MIMETYPE
                                    + "='"
                                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                    + "'", null, null);

            if (cursor == null)
                return null;

            // Only the existence of a photo row is checked; its columns are never read.
            if (cursor.moveToFirst() == false) {
                cursor.close();
                return null;
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        return photoUri;
    }

    /**
     * Fetch contact id when phone number is given
     */
    private Long fetchContactIdFromPhoneNumber(String phone) {
        Long id = null;

        if (phone == null) return null;

        ContentResolver cr = mContext.getContentResolver();
        // PhoneLookup matches the number against stored contacts; the number is URI-encoded
        // because it becomes a path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every match is visited and each one overwrites id, so with several matching
                // contacts the last row's id is returned; the result is null when none match.
                do {
                    id = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return id;
    }


    /**
     * Caps the rows read from the system call log.
     */
    private static final int MAX_NUMBERS = 250;

    /**
     * Reads the system call log off the main thread into a fresh map; only onPostExecute touches
     * the adapter's visible state.
     */
    private class GetSystemCallLogTask extends AsyncTask<Long, Long, HashMap<String, CallLogRecord>> {

        HashMap<String, CallLogRecord> mRecords = new HashMap<String, CallLogRecord>();

        @Override
        protected HashMap<String, CallLogRecord> doInBackground(Long... params) {

            mRecords.clear();

            try {

                String[] projection = new String[]{android.provider.CallLog.Calls.CACHED_NAME,
                        android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.NUMBER};

                ContentResolver cr = mContext.getContentResolver();
                int count = 0;

                // Sorted by DATE DESC so that addContact, which keeps the first record per number,
                // keeps each number's latest call.
                Cursor cursor = cr.query(android.provider.CallLog.Calls.CONTENT_URI, projection, null, null, android.provider.CallLog.Calls.DATE + " DESC");
                String name;
                String number;
                long time;
                if (cursor != null) {
                    // count is incremented before the test: the first row makes it 1, the 250th
                    // makes it 250 and fails, so at most 249 rows are processed.
                    while (cursor.moveToNext() && ++count < MAX_NUMBERS) {
                        name = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
                        number = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                        time = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));

                        Long id = null;

                        try {
                            // Cached ids avoid a PhoneLookup query per row, since numbers repeat
                            // in the log.
                            if (mContactNumber.containsKey(number)) {
                                id = mContactNumber.get(number);
                            } else {
                                id = fetchContactIdFromPhoneNumber(number);
                                try {
                                    mContactNumber.put(number, id);
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {

                        }

                        Uri photoUri = null;

                        // Photos are looked up only for numbers matched to a contact.
                        if (id != null) {

                            if (mPhotoUri.containsKey(id)) {
                                photoUri = mPhotoUri.get(id);
                            } else {
                                photoUri = getPhotoUri(id);
                                mPhotoUri.put(id, photoUri);
                            }
                        }

                        // addContact returns null for a null or already-seen number, so only the
                        // first, newest row of a number receives the photo.
                        CallLogRecord record = addContact(mRecords, name, number, time, false);
                        if (record != null) record.mPhotoUri = photoUri;

                    }

                    cursor.close();

                }

            } catch (Exception e) {
                // Any failure ends the read; the rows gathered so far are still returned.
                Log.e("CallLogAdapter", "Exception while updating calls info " + e.toString());
            }

            return mRecords;
        }

        /**
         * Runs on the main thread: the old map is emptied and replaced by the task's map, then the
         * merged list is rebuilt and shown.
         */
        @Override
        protected void onPostExecute(HashMap<String, CallLogRecord> result) {

            mSystemLogRecords.clear();
            mSystemLogRecords = result;

            updateAllRecords();
        }
    }

    private void updateSystemCallLogRecords() {

        // A new task is created per call, because an AsyncTask instance can run only once.
        GetSystemCallLogTask task = new GetSystemCallLogTask();

        task.execute(null, null, null);

    }

    private void updateBelmeDexCallLogRecords() {

        // Rebuilds the app-side records from the shared VContactList; with no list or no recent
        // groups the map stays empty.
        mBelmeDexLogRecords.clear();

        VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);

        if (cl != null && cl.recentGroupsData != null) {

            for (Integer gkey : cl.recentGroupsData.keySet()) {

                ArrayList<VContactList.ContactItem> list = cl.recentGroupsData.get(gkey);

                // Only phone items with a last history record are listed; login serves as number
                // and key, nick as the name, and the record's datetime as the call time.
                for (VContactList.ContactItem item : list) {

                    if (item == null) continue;
                    if (item.is_phone == false) continue;
                    if (item.last_history_rec == null) continue;

                    addContact(mBelmeDexLogRecords, item.nick, item.login, item.last_history_rec.datetime.getTime(), true);
                }
            }
        }
    }

    /**
     * Adds a record keyed by number unless the map or number is null or the number is already
     * present. It returns the new record, or null when nothing was added, so callers set extra
     * fields only on fresh records.
     */
    private CallLogRecord addContact(HashMap<String, CallLogRecord> logRecords, String name, String number, long time, boolean isVPContact) {

        if (logRecords == null) return null;
        if (number == null) return null;
        if (logRecords.containsKey(number)) return null;

        CallLogRecord record = new CallLogRecord();

        record.mIsBelmedexContact = isVPContact;
        record.mName = name;
        record.mNumber = number;
        record.mDateTimeMillis = time;

        logRecords.put(number, record);

        return record;
    }

    /**
     * Adapter position of the row whose action buttons are expanded, or -1 when none is.
     */
    private int mActiveItemId = -1;

    /**
     * Tapping the expanded row collapses it; otherwise the new row becomes active and both it and
     * the previously active row are rebound. Example: with row 3 active, tapping row 5 rebinds 5
     * and 3; tapping 5 again rebinds 5 and resets to -1.
     */
    void changeActiveItem(int id) {

        if (mActiveItemId == id && mActiveItemId >= 0) {
            notifyItemChanged(mActiveItemId);
            mActiveItemId = -1;

        } else {

            int activeId = mActiveItemId;
            mActiveItemId = id;

            notifyItemChanged(id);
            notifyItemChanged(activeId);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for an unknown view type; getItemViewType only produces these two.
        ViewHolder holder = null;
        if (viewType == CALL_LOG_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_call_log, parent, false);
            holder = new CallLogViewHolder(view, this);
        } else if (viewType == FOOTER_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_listview_footer, parent, false);
            holder = new ViewHolder(view, this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // For the last position this is a new FooterRecord, which CallLogViewHolder.bind ignores.
        Object obj = getItem(position);

        if (holder != null) holder.bind(obj);
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so an empty list still has one item.
        return mLogRecords != null ? mLogRecords.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == getItemCount() - 1) {
            return FOOTER_VIEW_TYPE;
        }

        return CALL_LOG_VIEW_TYPE;
    }

    public Object getItem(int position) {
        if (position < getItemCount() - 1) {
            return mLogRecords.get(position);
        } else {
            return new FooterRecord();
        }
    }

    /**
     * Used as it is for the footer, where bind does nothing.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView, CallLogAdapter adapter) {
            super(itemView);
        }

        public void bind(Object obj) {

        }
    }

    public static class CallLogViewHolder extends ViewHolder {

        private final TextView contactName;
        private final TextView contactNumber;
        private final ImageView avatar;
        private final ImageView startCall;
        private final View mButtonsLayout;
        private final View mPhoneCallLayout;
        private final View mSendSmsLayout;
        private final View mAddToPhoneBookLayout;
        private final View mCopyNumberLayout;
        private final CallLogAdapter mAdapter;
        /**
         * Record bound last; the click handlers read it, so they act on whichever row this holder
         * currently shows.
         */
        private CallLogRecord mRecord;

        public CallLogViewHolder(View itemView, final CallLogAdapter adapter) {
            super(itemView, adapter);
            this.mAdapter = adapter;

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
            startCall = (ImageView) itemView.findViewById(R.id.start_call);
            mButtonsLayout = itemView.findViewById(R.id.buttons_layout);
            mPhoneCallLayout = itemView.findViewById(R.id.phone_call_layout);
            mSendSmsLayout = itemView.findViewById(R.id.send_sms_layout);
            mAddToPhoneBookLayout = itemView.findViewById(R.id.add_to_phonebook_layout);
            mCopyNumberLayout = itemView.findViewById(R.id.copy_number_layout);

            // Sends the number and name to CommandDispatcher as an add-to-phonebook command; bind
            // hides this button for app contacts.
            mAddToPhoneBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mRecord != null) {
                        Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciAddToPhonebook);
                        command.phone = mRecord.mNumber;
                        command.name = mRecord.mName;
                        CommandDispatcher.getInstance().sendCommand(command);
                    }
                }
            });

            mCopyNumberLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mRecord != null) {
                        Utils.copyToClipboard(view.getContext(), mRecord.mNumber);
                    }
                }
            });

            mPhoneCallLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mRecord != null) {

                        try {

                            // ACTION_DIAL only opens the dialer with the number filled in; if no
                            // activity handles it, the exception message is shown as a toast.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + Uri.encode(mRecord.mNumber)));
                            view.getContext().startActivity(intent);

                        } catch (Exception e) {
                            Utils.showToastCentered(view.getContext(), e.getLocalizedMessage());
                        }
                    }
                }
            });

            mSendSmsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mRecord != null) {

                        try {
                            // The smsto: URI opens a messaging app addressed to the number;
                            // failures are shown as a toast.
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(mRecord.mNumber)));

                            view.getContext().startActivity(smsIntent);

                        } catch (Exception e) {
                            Utils.showToastCentered(view.getContext(), e.getLocalizedMessage());
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The buttons are toggled at once; changeActiveItem then rebinds rows, and
                    // bind sets the final visibility from mActiveItemId.
                    mButtonsLayout.setVisibility(mButtonsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    mAdapter.changeActiveItem(getPosition());
                }
            });
        }

        @Override
        public void bind(Object obj) {

            CallLogRecord r = null;
            // The footer's FooterRecord is not a CallLogRecord, so nothing is bound for it.
            if (obj instanceof CallLogRecord) r = (CallLogRecord) obj;

            if (r == null) return;

            mPhoneCallLayout.setVisibility(mAdapter.mHasTelephony ? View.VISIBLE : View.GONE);

            mRecord = r;
            // Recomputed on every bind because holders are recycled; only the active position
            // shows its buttons.
            mButtonsLayout.setVisibility(getPosition() == mAdapter.mActiveItemId ? View.VISIBLE : View.GONE);

            if (r != null) {

                // Cleared first so that a recycled holder never shows the previous row's text.
                contactName.setText("");
                contactNumber.setText("");

                if (r != null) {

                    mAddToPhoneBookLayout.setVisibility(r.mIsBelmedexContact ? View.GONE : View.VISIBLE);

                    // Without a cached name the number takes the name line and the separate number
                    // line is hidden.
                    if (r.mName == null) {
                        contactName.setText(r.mNumber);
                        contactNumber.setVisibility(View.GONE);
                    } else {
                        contactName.setText(r.mName);
                        contactNumber.setText(r.mNumber);
                        contactNumber.setVisibility(View.VISIBLE);
                    }

                    // The number travels in the view tag so that one shared listener serves every
                    // row.
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_NUMBER, r.mNumber);
                    startCall.setTag(bundle);
                    startCall.setOnClickListener(mAdapter.callButtonCLickListener);

                    if (r.mIsBelmedexContact) {
                        avatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
                    } else {

                        // The placeholder is set before loading so a recycled avatar never keeps
                        // another contact's photo; only system entries with a photo URI load an
                        // image, and only once an ImageLoader is set.
                        avatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
                        if (mAdapter.mImageLoader != null && r.mPhotoUri != null) {
                            mAdapter.mImageLoader.loadImage(r.mPhotoUri.toString(), avatar);
                        }

                    }
                }
            }

        }

    }


    /**
     * Shared by all rows; it ignores views without a tag and null numbers, and does nothing until
     * a listener is set.
     */
    private View.OnClickListener callButtonCLickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view.getTag() != null) {

                String number = ((Bundle) view.getTag()).getString(KEY_NUMBER);

                if (mListener != null && number != null) {

                    mListener.onCallButtonClickListener(number);
                }
            }
        }
    };
}
