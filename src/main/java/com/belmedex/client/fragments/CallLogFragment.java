/*
 * Shows a call-log list in a RecyclerView and starts phone calls from it. The image loader is
 * created once in onCreate and handed to each new adapter built in onCreateView. It is flagged on
 * pause and resume, flushed at each pause and closed in onDestroy. Between onStart and onStop the
 * fragment is registered with VDataStore, and contact list changes make the adapter refresh the
 * app's records. A row's call button leads to onCallButtonClickListener, while the dialer button
 * is forwarded to the host activity.
 */
package com.belmedex.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.adapters.CallLogAdapter;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.UtilsPermissions;

/**
 * Call log of the dialer: phone calls made through the app merged with the system call log
 * (CallLogAdapter). A row's call button starts a phone call to its number; the dialpad button asks
 * the host (OnCallLogFragmentListener) to show the dialpad.
 */
public class CallLogFragment extends Fragment implements VDataChangeListener, CallLogAdapter.CallLogAdapterListener {

    /**
     * Implemented by the host activity; if the activity does not implement it, the dialer button
     * does nothing.
     */
    public interface OnCallLogFragmentListener {
        void onShowDialpad();
    }

    private RecyclerView mRecyclerView;
    private CallLogAdapter mAdapter;
    private ImageLoader mImageLoader;

    public CallLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so one loader outlives view rebuilds and
        // is closed only in onDestroy.
        mImageLoader = ImageLoaderUtils.createContactThumbLoader(getActivity(), getActivity().getSupportFragmentManager(),
                "CallLogFragment", -1, ImageLoader.THUMBNAIL_SIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_log, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dialer);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is built for each view; onStart depends on it, because onCreateView runs
        // before onStart.
        mAdapter = new CallLogAdapter(getActivity(), this);
        mAdapter.setImageLoader(mImageLoader);
        mRecyclerView.setAdapter(mAdapter);

        v.findViewById(R.id.dialer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The instanceof test is also false for a null activity, so a detached fragment
                // ignores the click.
                if (getActivity() instanceof OnCallLogFragmentListener) {
                    ((OnCallLogFragmentListener) getActivity()).onShowDialpad();
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The app's own calls come from the contact list, so its changes refresh them while
        // started; init also loads the system log.
        VDataStore.getInstance().setOnDataCacheListener(this);
        // Runs on every start, so returning to the fragment loads the lists again.
        mAdapter.init();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the store no longer calls back into a stopped
        // fragment.
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageLoader != null)
            mImageLoader.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageLoader != null) {
            // Set to true here and back to false in onResume, and the cache is written out at each
            // pause.
            mImageLoader.setExitTasksEarly(true);
            mImageLoader.flushCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed only after the last pause has flushed it.
        if (mImageLoader != null)
            mImageLoader.closeCache();
    }

    @Override
    public void onDataChange(Object object) {
        // Other objects from the store are ignored, and the null check covers a change that
        // arrives before any view exists.
        if (object instanceof VContactList && mAdapter != null) {
            mAdapter.belmedexRecordsChanged();
        }
    }

    /**
     * Same as the dialpad's call button: permissions first, then the call on the earpiece.
     */
    @Override
    public void onCallButtonClickListener(String number) {
        // When permissions are missing, they are requested and nothing is called; the user has to
        // press again once they are granted.
        if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
            return;
        }
        // Audio is routed before the command is sent, so the call starts on the earpiece.
        AudioModeProvider.getInstance().routeToSpeaker(getContext(), false);
        Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciStartPhoneCall);
        // The number is passed on as given; null or empty numbers are not checked here.
        command.phone = number;
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
