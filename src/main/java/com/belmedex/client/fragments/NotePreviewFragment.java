/*
 * Shows one note read-only: its title, its text and an edited line with the last modification
 * date, with the author field filled from NotesPageFragment but hidden. Values are handed in by
 * newInstance as plain fields. When a guid is set, the text is taken from the matching history
 * record in the VDataStore memories instead, with clickable links. updateData replaces the shown
 * values in place and remembers them so a rebuilt view shows the newest ones. The hosting
 * NotePreviewActivity is told of the fragment when it attaches.
 */
package com.belmedex.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.activities.NotePreviewActivity;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VMemories;

public class NotePreviewFragment extends Fragment {
    /**
     * Bundle key for mDate; the date and the guid are the only values saved across recreation.
     */
    public static final String LAST_NOTE_DATE = "last_note_date";

    public String mTitle;
    public String mLastTitle;
    public Spannable mData;
    public Spannable mLastData;
    public String mVid;
    public String mDate;
    public String mGuid;
    /**
     * -1 marks an lid or gid that was not supplied; newInstance overwrites both.
     */
    public int mLid = -1;
    public int mGid = -1;
    private final String NOTE_GUID = "note_guid";

    private TextView mNoteTitleTextView;
    private TextView mUserTextView;
    private TextView mNoteTextView;
    private TextView mLastModificationDateTextView;

    /**
     * Fields are set on the instance rather than passed as arguments, so a fragment the system
     * recreates with the no-argument constructor starts with null title, data and vid.
     */
    public static NotePreviewFragment newInstance(String guid, String vid, String title, Spannable data, String date, int lid, int gid)
    {
        NotePreviewFragment f = new NotePreviewFragment();
        f.mTitle = title;
        f.mData = data;
        f.mDate = date;
        f.mGuid = guid;
        f.mVid = vid;
        f.mLid = lid;
        f.mGid = gid;
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.fragment_note_preview, container, false);

        mNoteTitleTextView = (TextView) inflated.findViewById(R.id.note_title_preview);
        mNoteTextView = (TextView) inflated.findViewById(R.id.note_preview);
        mNoteTitleTextView.setText(mTitle);

        Spannable spans = null;
        // A found and rendered history record wins over mData; a missing store, record or
        // rendering falls back to mData without link handling.
        if (mGuid != null && !mGuid.isEmpty()) {
            VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);
            VHistoryRecord memory = null;
            if (memories != null)
                memory = memories.getRecord(mGuid);
            if (memory != null)
                spans = memory.getSpannablePresentContent(getActivity(), false);
        }
        if (spans != null) {
            mNoteTextView.setText(spans);
            // LinkMovementMethod makes links inside the record's spans respond to taps.
            mNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mNoteTextView.setText(mData);
        }

        mUserTextView = (TextView) inflated.findViewById(R.id.user_textview);
        mUserTextView.setText(NotesPageFragment.getContactNickname(mVid));
        mUserTextView.setVisibility(View.GONE);

        mLastModificationDateTextView = (TextView) inflated.findViewById(R.id.last_modification_date_textview);
        if (savedInstanceState != null) {
            // A recreated view takes the date from saved state; a missing key yields null, which
            // updateDate shows as the text null.
            mDate = savedInstanceState.getString(LAST_NOTE_DATE);
        if (savedInstanceState.containsKey(NOTE_GUID))
            mGuid = savedInstanceState.getString(NOTE_GUID);
        }
        updateDate();

        // Values passed to updateData take priority over the newInstance ones and the history
        // record when the view is rebuilt for the same instance.
        if (mLastTitle != null)
            mNoteTitleTextView.setText(mLastTitle);

        if (mLastData != null)
            mNoteTextView.setText(mLastData);

        return inflated;
    }

    /**
     * Returns the shown title, or an empty string before the view exists.
     */
    public String getTitle() {
        if (mNoteTitleTextView != null)
            return mNoteTitleTextView.getText().toString();
        return "";
    }

    public String getVid() {
        return mVid;
    }

    public String getText() {
        if (mNoteTextView != null) {
            return mNoteTextView.getText().toString();
        }
        return "";
    }

    public void setText(String text) {
        if (mNoteTextView != null)
            mNoteTextView.setText(text);
    }

    public String getGuid() {
        return mGuid;
    }

    public int getLid() {
        return mLid;
    }

    public int getGid() {
        return mGid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LAST_NOTE_DATE, mDate);
        if (getGuid() != null)
            outState.putString(NOTE_GUID, getGuid());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Lets a NotePreviewActivity host keep a reference to this fragment; other hosts are not
        // told.
        if (context instanceof NotePreviewActivity)
            ((NotePreviewActivity) context).fragmentAttached(this);
    }

    /**
     * Needs the view to exist, since it writes to the text views directly.
     */
    public void updateData(String vid, String title, Spannable data, String date)
    {
        // Also kept in mLastTitle and mLastData so onCreateView reapplies them if the view is
        // rebuilt.
        mLastTitle = mTitle = title;
        mLastData = mData = data;
        mVid = vid;
        mDate = date;
        mUserTextView.setText(NotesPageFragment.getContactNickname(mVid));
        mUserTextView.setVisibility(View.GONE);
        mNoteTitleTextView.setText(mTitle);
        mNoteTextView.setText(mData);
        updateDate();
    }

    private void updateDate() {
        // With mDate "12:30" the line reads the edited string, a space, then 12:30; needs the
        // fragment attached to an activity.
        mLastModificationDateTextView.setText(String.format("%s %s", getActivity().getString(R.string.edited), mDate));
    }
}
