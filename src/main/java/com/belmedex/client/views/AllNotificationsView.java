/*
 * Hosts a row of notification views inflated from layout resource ids registered through
 * addView(Integer), each child getting an equal weight. populateNotifications rebuilds the
 * children from those ids, and updateNotifications counts active children to decide whether each
 * SingleNotificationView shows its expanded or collapsed form. The whole container is hidden
 * whenever every child is GONE. Children such as ActiveCallsView call updateNotifications when
 * their own visibility changes, and destroyViews calls destroy on each of them before removing it.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AllNotificationsView extends LinearLayout {

    public interface SingleNotificationView {
        void expand();
        void collapse();
        boolean isActive();
        void destroy();
    }

    private ArrayList<Integer> mViews;

    public AllNotificationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // At inflation no ids are registered yet, so this leaves the container GONE;
            // populateNotifications must be called again after the addView(Integer) calls.
            populateNotifications();
        }
    }

    /**
     * Updates all elements visibility and etc
     */
    public void updateNotifications() {
        // Children that are not SingleNotificationView count as active whatever their visibility;
        // for example, one active call view plus one plain child gives 2, which collapses every
        // notification view.
        int startedCnt = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AllNotificationsView.SingleNotificationView) {
                AllNotificationsView.SingleNotificationView snv = (AllNotificationsView.SingleNotificationView) child;
                if (snv.isActive()) {
                    startedCnt++;
                }
            } else {
                startedCnt++;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AllNotificationsView.SingleNotificationView) {
                AllNotificationsView.SingleNotificationView snv = (AllNotificationsView.SingleNotificationView) child;
                if (startedCnt > 1) {
                    snv.collapse();
                } else {
                    snv.expand();
                }
            }
        }
        updateVisibility();
    }

    public void updateVisibility() {
        // Counts GONE children; with no children at all, 0 equals 0 and the container hides.
        int nulVisibleCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                nulVisibleCount++;
            }
        }
        setVisibility((nulVisibleCount == getChildCount()) ? View.GONE : View.VISIBLE);
    }

    public void populateNotifications() {
        destroyViews();
        if ((mViews != null) && (mViews.size() > 0)) {
            for (Integer rid : mViews) {
                // Inflating against this container without attaching supplies parent-aware
                // inflation, and the explicit weight-1 params then make all children share the
                // space equally.
                View v = LayoutInflater.from(getContext()).inflate(rid, this, false);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                addView(v);
            }
            updateNotifications();
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            destroyViews();
            setVisibility(GONE);
        }
        updateVisibility();
    }

    /**
     * Duplicate ids are ignored, and a newly added id only takes effect on the next
     * populateNotifications.
     */
    public void addView(Integer viewId) {
        if (mViews == null) {
            mViews = new ArrayList<>();
        }
        if (mViews.contains(viewId) == false) {
            mViews.add(viewId);
        }
    }

    public void destroyViews() {
        // Each notification view is destroyed before removeAllViews so it can unregister its data
        // listeners.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AllNotificationsView.SingleNotificationView) {
                AllNotificationsView.SingleNotificationView snv = (AllNotificationsView.SingleNotificationView) child;
                {
                    snv.destroy();
                }
            }
        }
        removeAllViews();
    }
}
