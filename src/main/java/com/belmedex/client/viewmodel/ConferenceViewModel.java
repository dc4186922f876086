/*
 * Drives the conference-call screen: it builds a ConferenceView, fills its participant list, voice
 * spinner and status line from the cached VCalls, and turns user actions into commands for the
 * CommandDispatcher. Data flows in through bind, both on onStart, which reads the current VCalls
 * from VDataStore, and on later onDataChange callbacks while this object is registered as the
 * store's listener. Commands flow out for leaving, holding, changing voice, adding contacts and
 * opening the video UI. Screen-level actions are handed to an optional Listener supplied through
 * set, which may still be null, so each callback checks it first. onStop undoes the registration
 * made in onStart.
 */
package com.belmedex.client.viewmodel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.VoiceAdapter;
import com.belmedex.client.fragments.OnBackPressed;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.views.ConferenceView;
import com.belmedex.client.views.custom.ConferenceParticipantView;

import java.util.ArrayList;
import java.util.List;

public class ConferenceViewModel extends ViewModel implements VDataChangeListener, OnBackPressed {
    private static final String LOG_TAG = CallViewModel.class.getSimpleName();
    /**
     * Read once when the class loads; it only gates the onStart and onStop log lines.
     */
    private static boolean DEBUG = VEnvironment.isDebuggable();

    private ConferenceView mConferenceView;
    private RecyclerView mParticipantsRecyclerView;
    private ParticipantsAdapter mConferenceParticipantsAdapter;

    /**
     * Null until set is called, so every use is guarded by a null check.
     */
    private Listener mViewListener;
    private ImageLoader mImageLoader;
    /**
     * The spinner's positions are indexes into mVoiceAdapter.mVoiceItems, which is how the
     * selection listener and getVoiceIndex map between spinner rows and voice keys.
     */
    private VoiceAdapter mVoiceAdapter;

    @Override
    public View getView() {
        return mConferenceView;
    }

    /**
     * Callbacks this view model uses for actions it does not perform itself, such as navigation
     * and permission prompts.
     */
    public interface Listener {
        public void addUserToConference();
        public void close();
        public void setHoldSelected(boolean isSelected);
        public void requestVideoPermissions();
        public void showVideoPermissionsDeniedError();
    }

    public ConferenceViewModel(@NonNull Context context) {
        mConferenceView = new ConferenceView(context, this);

        mConferenceView.getShowVideoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        });

        mConferenceView.getDeclineView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.VCallsCommand call = new Command.VCallsCommand(Command.CommandId.ciLeaveConference);
                CommandDispatcher.getInstance().sendCommand(call);
            }
        });

        mParticipantsRecyclerView = mConferenceView.getParticipantsRecyclerView();

        // Starts with no data, so until bind supplies participants the list shows only the two
        // footer rows that getItemCount always adds.
        mConferenceParticipantsAdapter = new ParticipantsAdapter(null);
        mParticipantsRecyclerView.setAdapter(mConferenceParticipantsAdapter);
        mParticipantsRecyclerView.setHasFixedSize(true);
        mParticipantsRecyclerView.setLayoutManager(new LinearLayoutManager(mConferenceView.getContext()));

        mConferenceView.getToolbar().setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);

        mConferenceView.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewListener != null) {
                    mViewListener.close();
                }
            }
        });

        mConferenceView.getToolbar().inflateMenu(R.menu.options_vcalls);
        mConferenceView.getToolbar().setTitle(context.getString(R.string.conference));
        // The add-user action is shown and wired only when the inflated menu contains that item.
        final MenuItem mi = mConferenceView.getToolbar().getMenu().findItem(R.id.menu_add_user_to_conference);
        if (mi != null) {
            mi.setVisible(true);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    addUserToConference();
                    return true;
                }
            });
        }

        mVoiceAdapter = new VoiceAdapter(mConferenceView.getContext(), LayoutInflater.from(mConferenceView.getContext()));
        mVoiceAdapter.mTextColorId = R.color.window_background;
        mConferenceView.getVoiceSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The range check keeps get(position) inside mVoiceItems; a valid pick sends its
                // key as voice_mode and then marks that row current in the adapter.
                if ((position >= 0) && (position < mVoiceAdapter.mVoiceItems.size())) {
                    Command.VCallsCommand c = new Command.VCallsCommand(Command.CommandId.ciChangeVoice);
                    c.voice_mode = mVoiceAdapter.mVoiceItems.get(position).key;
                    CommandDispatcher.getInstance().sendCommand(c);
                    mVoiceAdapter.setCurrentItem(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mConferenceView.getVoiceSpinner().setAdapter(mVoiceAdapter);

        // This listener replaces the one set earlier on the same view; both send a
        // leave-conference command.
        mConferenceView.getDeclineView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDecline();
            }
        });
    }

    /**
     * Without all video-call permissions it asks the Listener to request them; permissionGranted
     * calls this again once they are granted, and only then is the video conference UI command
     * sent.
     */
    private void showVideo() {
        if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(mConferenceView.getContext())) {
            if (mViewListener != null) {
                mViewListener.requestVideoPermissions();
            }
        } else {
            Command.VMediaConferenceCommand vpc = new Command.VMediaConferenceCommand(Command.CommandId.ciShowVideoConferenceUI);
            CommandDispatcher.getInstance().sendCommand(vpc);
        }
    }

    /**
     * Must be called before the image loader or any Listener callback is needed; participant rows
     * read mImageLoader at bind time.
     */
    public void set(ImageLoader imageLoader, Listener listener) {
        mImageLoader = imageLoader;
        mViewListener = listener;
    }

    private void addUserToConference() {
        if (mViewListener != null) {
            mViewListener.addUserToConference();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    /**
     * Anything other than a non-null VCalls is ignored, so other store updates do not touch this
     * screen.
     */
    @Override
    public void onDataChange(Object obj) {
        if (obj != null) {
            if (obj instanceof VCalls) {
                bind((VCalls) obj);
            }
        }
    }

    /**
     * Scans every item without stopping early, so with duplicate keys the last matching index
     * wins; with no match it returns -1.
     */
    private int getVoiceIndex(String voiceType) {
        int res = -1;
        for (int i = 0; i < mVoiceAdapter.mVoiceItems.size(); ++i) {
            if (mVoiceAdapter.mVoiceItems.get(i).key.equals(voiceType)) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Refreshes the whole screen from one VCalls snapshot: spinner selection, participant list,
     * status text and the Listener's hold state.
     */
    public void bind(VCalls calls) {
        if (calls == null) {
            return;
        }

        // detach the listener so that restoring the selection does not send a voice change command
        AdapterView.OnItemSelectedListener oisl = mConferenceView.getVoiceSpinner().getOnItemSelectedListener();
        mConferenceView.getVoiceSpinner().setOnItemSelectedListener(null);
        // The listener is removed around setSelection so that restoring the current voice does not
        // run onItemSelected and send a ciChangeVoice command back.
        mConferenceView.getVoiceSpinner().setSelection(getVoiceIndex(calls.getVoiceType()));
        mConferenceView.getVoiceSpinner().setOnItemSelectedListener(oisl);

        mConferenceParticipantsAdapter.setData(calls.getConferenceCalls().getCalls());

        // For example, a conference message "Connected" with hold on becomes "Connected - "
        // followed by the holding string.
        String status = calls.getConferenceMessage();
        if (calls.getConferenceHold()) {
            status += " - " + mConferenceView.getContext().getString(R.string.holding);
        }
        mConferenceView.getStatus().setText(status);

        // Hold is reported to the Listener on every bind, so its hold toggle follows the data and
        // not the last tap.
        if (mViewListener != null) {
            mViewListener.setHoldSelected(calls.getConferenceHold());
        }
    }

    /**
     * Sends one start-voice-conference command per full id; a null list sends nothing.
     */
    public void addToConference(ArrayList<String> selectedItems) {
        if (selectedItems != null) {
            for (String fullId : selectedItems) {
                Command.VContactCommand vcc = new Command.VContactCommand(Command.CommandId.ciStartVoiceConference, fullId);
                CommandDispatcher.getInstance().sendCommand(vcc);
            }
        }
    }

    /**
     * Uses the first conference participant's peer full id as the call id; an empty string means
     * there is no VCalls, no participant, or no peer.
     */
    public String getCallId() {
        VCalls vcalls = VCCalls.getVCalls();
        if (vcalls != null) {
            if (vcalls.getConferenceCallsCount() > 0) {
                VCalls.VCallsParticipant p = vcalls.getConferenceCall(0);

                if (p != null && p.peer != null) {
                    return p.peer.fullID();
                }
            }
        }
        return "";
    }

    /**
     * Lists participants followed by two footer rows; positions below mItems.size() are
     * participants and all later positions are footers.
     */
    class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ViewHolder> {
        private static final String TAG = "CustomAdapter";
        private List<VCalls.VCallsParticipant> mItems;
        private final int CONTACT_VIEW_TYPE = 0;
        private final int FOOTER_VIEW_TYPE = 1;

        /**
         * Footer holders inherit the empty bind, so onBindViewHolder can call bind on any holder
         * type.
         */
        abstract public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
            public void bind(int position, boolean islast) {}
        }

        class ParticipantViewHolder extends ViewHolder {
            private final ConferenceParticipantView mView;

            ParticipantViewHolder(View v) {
                super(v);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " longClicked.");
                        // Returning false leaves the long click unconsumed, so the view's default
                        // long-click handling still runs.
                        return false;
                    }
                });
                mView = (ConferenceParticipantView)v;
            }

            @Override
            public void bind(int position, boolean islast) {
                // A stale position can exceed a list swapped in by setData, so size and null
                // entries are checked before binding.
                if (mItems == null) {
                    return;
                }

                if (mView != null) {
                    if (position < mItems.size()) {
                        if (mItems.get(position) != null) {
                            mView.bind(mItems.get(position), mImageLoader, islast);
                        }
                    }
                }
            }
        }

        class FooterViewHolder extends ViewHolder {
            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        ParticipantsAdapter(List<VCalls.VCallsParticipant> dataSet) {
            mItems = dataSet;
        }

        /**
         * Replaces the list reference and redraws every row; the adapter keeps whatever list it is
         * given and does not copy it.
         */
        public void setData(List<VCalls.VCallsParticipant> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        /**
         * getItemViewType only yields CONTACT_VIEW_TYPE or FOOTER_VIEW_TYPE, so one of the two
         * branches always creates the holder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh = null;

            if (viewType == CONTACT_VIEW_TYPE) {
                ConferenceParticipantView participantView = new ConferenceParticipantView(mConferenceView.getContext());
                vh = new ParticipantViewHolder(participantView);
            } else if (viewType == FOOTER_VIEW_TYPE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_listview_footer, parent, false);
                vh = new FooterViewHolder(view);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // islast is true from the last participant onward: with 3 participants, positions 2, 3
            // and 4 get true, and the footers at 3 and 4 ignore it.
            holder.bind(position, (mItems == null || position >= (mItems.size()-1)));
        }

        /**
         * Two footer rows are always added: 3 participants give 5 rows, and a null list gives just
         * the 2 footers.
         */
        @Override
        public int getItemCount() {
            if (mItems == null) {
                return 2;
            } else {
                return mItems.size() + 2;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = FOOTER_VIEW_TYPE;
            if (mItems == null) {
                viewType = FOOTER_VIEW_TYPE;
            } else if (position < mItems.size()) {
                viewType = CONTACT_VIEW_TYPE;
            }
            return viewType;
        }
    }

    /**
     * Registers for store updates before binding the cached VCalls, so changes that arrive after
     * this call also reach bind.
     */
    @Override
    public void onStart() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onStart");
        }
        VDataStore.getInstance().setOnDataCacheListener(this);

        bind(VDataStore.getInstance().obtainObject(VCalls.class));
    }

    /**
     * Undoes onStart's registration and clears the proximity-sensor window and headset listener,
     * so no more data or sensor callbacks reach this screen.
     */
    @Override
    public void onStop() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onStop");
        }

        ProximitySensorManager.setWindow(null);

        VDataStore.getInstance().removeOnDataCacheListener(this);
        AudioModeProvider.getInstance().setOnHeadsetStateListener(null);
    }

    /**
     * Runs the same teardown as a pause followed by a stop when the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        onPause();
        onStop();
    }

    /**
     * Returns false, so the back press is not consumed here and the host handles it.
     */
    @Override
    public boolean onFragmentBackPressed() {
        return false;
    }

    /**
     * Only the video-call request code is handled; this retries showVideo, which now finds the
     * permissions granted.
     */
    @Override
    public void permissionGranted(int requestCode) {
        if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            showVideo();
        }
    }

    @Override
    public void permissionDenied(int requestCode) {
        if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            if (mViewListener != null) {
                mViewListener.showVideoPermissionsDeniedError();
            }
        }
    }

    @Override
    public void onContextItemSelected(MenuItem item) {

    }

    private void onDecline() {
        Command.VCallsCommand c = new Command.VCallsCommand(Command.CommandId.ciLeaveConference);
        CommandDispatcher.getInstance().sendCommand(c);
    }

    /**
     * Only sends the hold command; the displayed hold state changes later, when bind receives a
     * VCalls whose getConferenceHold value has changed.
     */
    public void toggleHold() {
        Command.VCallsCommand c = new Command.VCallsCommand(Command.CommandId.ciConferenceHold);
        CommandDispatcher.getInstance().sendCommand(c);
    }
}
