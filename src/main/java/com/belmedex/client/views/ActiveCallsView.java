/*
 * Shows a call indicator inside an AllNotificationsView while VCCalls reports at least one call,
 * and hides itself otherwise. After inflation it registers with the VDataStore singleton, binds
 * once, and rebinds whenever a VCalls or VMediaConference change arrives; a click opens
 * VCCalls.showCallsUI. When its visibility flips it asks its AllNotificationsView parent to run
 * updateNotifications, which calls back into expand or collapse here to show either the text label
 * or the compact image. destroy undoes the store registration and is called by the parent before
 * the view is removed.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.utils.core.VCCalls;

/**
 * Shown when any call is present
 */
public class ActiveCallsView extends FrameLayout implements VDataChangeListener, AllNotificationsView.SingleNotificationView {

    private ImageView mImage;
    private TextView mLabel;

    public ActiveCallsView(Context context) {
        super(context);
    }

    public ActiveCallsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The label and image are looked up only outside the layout editor, so expand and collapse
        // rely on a real inflation having happened.
        if (!isInEditMode()) {
            mLabel = (TextView) findViewById(R.id.calls_label);
            mImage = (ImageView) findViewById(R.id.call_view);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VCCalls.showCallsUI();
            }
        });
        // If the store is not yet available at inflation, the view never registers and keeps its
        // inflated visibility.
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().setOnDataCacheListener(this);
            bind();
        }

    }

    @Override
    public void onDataChange(Object notifier) {
        // Other notifiers are ignored, since only call and conference changes can alter the call
        // count.
        if ((notifier instanceof VCalls) || (notifier instanceof VMediaConference)) {
            bind();
        }
    }

    @Override
    public void destroy() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Compares visibility before and after: for example VISIBLE with a count of 0 becomes GONE, so
     * the parent is told to recount; an unchanged visibility skips the parent update.
     */
    private void bind() {
        int old = getVisibility();
        if (VCCalls.getCallsCount() > 0) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        boolean changed = old != getVisibility();
        if (changed) {
            if (getParent() instanceof AllNotificationsView) {
                ((AllNotificationsView) getParent()).updateNotifications();
            }
        }
    }

    /**
     * Chosen by the parent when this is the only active notification: the text label replaces the
     * icon.
     */
    @Override
    public void expand() {
        mLabel.setVisibility(VISIBLE);
        mImage.setVisibility(GONE);
    }

    /**
     * Chosen by the parent when more than one notification is active: only the icon is shown.
     */
    @Override
    public void collapse() {
        mLabel.setVisibility(GONE);
        mImage.setVisibility(VISIBLE);
    }

    @Override
    public boolean isActive() {
        return (this.getVisibility() == VISIBLE);
    }
}
