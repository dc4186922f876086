/*
 * Shows sync progress as a notification row. It registers with VDataStore as a data-change
 * listener, and bind draws each VSynch it receives by setting visibility, label, progress bar and
 * the stop/continue button. The button sends a start or stop command through CommandDispatcher,
 * depending on whether the current VSynch is stopping. expand and collapse store the collapsed
 * flag and rebind, so the label loses its leading word when collapsed. A change of visibility is
 * reported to a parent AllNotificationsView.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSynch;

public class SynchProgressView extends RelativeLayout implements VDataChangeListener, AllNotificationsView.SingleNotificationView {

    private TextView mDigitsLabel;

    private TextView mLabel;

    private ProgressBar mProgressBar;

    private ImageView mStopBtn;

    private RelativeLayout mCollapsedLayout;

    private RelativeLayout mExpandedLayout;

    private boolean mCollapsed = false;

    public SynchProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        mStopBtn = (ImageView) findViewById(R.id.synch_stop);
        mStopBtn.setOnClickListener(mOnStopClick);
        mProgressBar = (ProgressBar) findViewById(R.id.synch_progress_bar);
        mLabel = (TextView) findViewById(R.id.synch_label);
        mCollapsedLayout = (RelativeLayout) findViewById(R.id.collapsed_layout);
        mExpandedLayout = (RelativeLayout) findViewById(R.id.expanded_layout);
        mDigitsLabel = (TextView) findViewById(R.id.digits_label);
        // Without a data store the view keeps its inflated state until expand or collapse binds
        // it.
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().setOnDataCacheListener(this);
            bind(VDataStore.getInstance().obtainObject(VSynch.class));
        }
    }

    private View.OnClickListener mOnStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the latest VSynch at click time: while it is stopping the button resumes with
            // ciStart, otherwise it sends ciStop.
            VSynch sync = VDataStore.getInstance().obtainObject(VSynch.class);
            if (sync != null)
                CommandDispatcher.getInstance().sendCommand(new Command.VSynchCommand(
                        sync.stopping ? Command.CommandId.ciStart : Command.CommandId.ciStop
                ));
        }
    };

    @Override
    public void onDataChange(Object object) {
        if (object instanceof VSynch) {
            bind((VSynch) object);
        }
    }

    @Override
    public void destroy() {
        // Detaches from data updates; bind is not called again through onDataChange afterwards.
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    private void bind(VSynch vSynch) {
        // The old visibility is kept so the parent is told only when it actually changes.
        int currentVisible = getVisibility();
        if (vSynch != null) {
            if (vSynch.visible) {
                setVisibility(View.VISIBLE);
                // The bar stays indeterminate until percentCurrent is above 0; a later zero leaves
                // the last values shown.
                if (vSynch.percentCurrent > 0) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setMax(vSynch.percentTotal);
                    mProgressBar.setProgress(vSynch.percentCurrent);
                }
                if (vSynch.stopping) {
                    mStopBtn.setVisibility(View.VISIBLE);
                    mStopBtn.setImageResource(R.drawable.file_continue);
                    mLabel.setText(R.string.sync_stopped);
                    mProgressBar.setVisibility(View.GONE);
                } else if (vSynch.loading_profile) {
                    mStopBtn.setVisibility(View.GONE);
                    mLabel.setText(R.string.loading_profile);
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStopBtn.setVisibility(View.VISIBLE);
                    mStopBtn.setImageResource(R.drawable.file_pause);
                    if (vSynch.percentTotal > 0) {
                        // Example: 30 of 120 gives 30 * 100 / 120 = 25, so the label reads the
                        // sync word followed by " 25%", or just " 25%" when collapsed; %% yields a
                        // literal percent sign, and integer division drops fractions.
                        String text = !mCollapsed ? getContext().getText(R.string.sync).toString() : "";
                        text += " %s%%";
                        int p = vSynch.percentCurrent * 100 / vSynch.percentTotal;
                        text = String.format(text, String.valueOf(p));
                        mLabel.setText(text);
                    } else {
                        mLabel.setText(R.string.sync);
                    }
                }
            } else {
                setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }

        if (currentVisible != getVisibility() && getParent() instanceof AllNotificationsView) {
            ((AllNotificationsView) getParent()).updateNotifications();
        }

    }

    @Override
    public boolean isActive() {
        // A hidden view counts as inactive, whatever the sync state.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void expand() {
        // Re-registers and rebinds, so the label is redrawn at once in the full form.
        mCollapsed = false;
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().setOnDataCacheListener(this);
            bind(VDataStore.getInstance().obtainObject(VSynch.class));
        }
    }

    @Override
    public void collapse() {
        // Rebinding right away switches the label to the short form.
        mCollapsed = true;
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().setOnDataCacheListener(this);
            bind(VDataStore.getInstance().obtainObject(VSynch.class));
        }
    }
}
