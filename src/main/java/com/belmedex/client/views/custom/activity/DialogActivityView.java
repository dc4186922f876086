/*
 * Hosts a two-pane screen with a bottom-sheet overlay on top. The constructor builds a sliding
 * pane holding a left pane (a toolbar over a contact-list container) and a right dialog container,
 * and outside code fills both containers through the getters. Each show method replaces any
 * previous overlay with a new BTCoordinatorLayout that wraps a freshly built sheet.
 * mCoordinatorLayout is the state shared by the show methods, hideBottomSheet and onBackPressed.
 */
package com.belmedex.client.views.custom.activity;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.views.GalleryBottomSheetView;
import com.belmedex.client.views.VSlidingPaneLayout;
import com.belmedex.client.views.custom.BTCoordinatorLayout;
import com.belmedex.client.views.custom.ContactBottomSheetView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.PhoneBottomSheetView;

public class DialogActivityView extends FrameLayout {

    private FrameLayout mDialogFragmentContainer;
    /**
     * Read only when showVideoGallery builds a gallery sheet, so set it before showing the gallery
     * or the sheet gets null.
     */
    private GalleryBottomSheetView.Listener mGalleryListener;

    private ContactBottomSheetView mContactBottomSheetView;
    private PhoneBottomSheetView mPhoneBottomSheetView;
    private DialogBottomSheetView mDialogBottomSheetView;
    private GalleryBottomSheetView mGalleryBottomSheetView;

    private LinearLayout mLeftPane;
    private FrameLayout mContactListRecentFragmentContainer;
    private Toolbar mLeftPaneToolbar;
    private VSlidingPaneLayout mVSlidingPaneLayout;

    /**
     * The overlay currently holding a bottom sheet. It is null until the first sheet is shown and
     * is replaced by each later show call. It is public, so outside code sees the same object that
     * hideBottomSheet and onBackPressed act on.
     */
    public BTCoordinatorLayout mCoordinatorLayout;


    public DialogActivityView(Context context) {
        super(context);
        init();
    }

    public void setGalleryListener(GalleryBottomSheetView.Listener listener) {
        this.mGalleryListener = listener;
    }

    /**
     * Builds the view tree once, from the constructor: the sliding pane fills this frame, the left
     * pane is its first child and the dialog container its second.
     */
    private void init() {

        mVSlidingPaneLayout = new VSlidingPaneLayout(getContext());
        mVSlidingPaneLayout.setId(121);

        CoordinatorLayout.LayoutParams flp = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mVSlidingPaneLayout.setLayoutParams(flp);

        // Added first, so any bottom-sheet overlay added later draws above it.
        addView(mVSlidingPaneLayout);


        mLeftPane = new LinearLayout(getContext());
        mLeftPane.setOrientation(LinearLayout.VERTICAL);

        SlidingPaneLayout.LayoutParams layoutParams = new SlidingPaneLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLeftPane.setLayoutParams(layoutParams);


        mLeftPaneToolbar = new Toolbar(getContext());
        // Fixed 56dp bar height; the contact container is stacked below it in the vertical left
        // pane.
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(56));
        mLeftPaneToolbar.setTitleTextColor(Android.getColor(getContext(), R.color.text_color_secondary_inverted));
        mLeftPaneToolbar.setLayoutParams(toolbarParams);
        mLeftPaneToolbar.setBackgroundColor(Android.getColor(getContext(), R.color.primary_color));
        mLeftPaneToolbar.setTitle(getContext().getString(R.string.contacts_list));
        mLeftPaneToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        // Only the start inset changes, to 80dp; passing the current end inset back keeps the end
        // unchanged.
        mLeftPaneToolbar.setContentInsetsRelative(Android.dpToSz(80), mLeftPaneToolbar.getContentInsetEnd());


        mContactListRecentFragmentContainer = new FrameLayout(getContext());
        mContactListRecentFragmentContainer.setBackgroundColor(Android.getColor(getContext(), R.color.window_background));
        LinearLayout.LayoutParams leftPaneParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContactListRecentFragmentContainer.setLayoutParams(leftPaneParams);


        mLeftPane.addView(mLeftPaneToolbar);
        mLeftPane.addView(mContactListRecentFragmentContainer);


        mDialogFragmentContainer = new FrameLayout(getContext());
        SlidingPaneLayout.LayoutParams rightPaneParams = new SlidingPaneLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mDialogFragmentContainer.setLayoutParams(rightPaneParams);


        // set ids
        mLeftPane.setId(122);
        // Fixed ids go on the left pane and both containers so each can be found by id outside
        // this view. The getters return the same fields that init builds.
        getContactListContainer().setId(123);
        getDialogContainer().setId(124);

        mVSlidingPaneLayout.addView(mLeftPane);
        mVSlidingPaneLayout.addView(mDialogFragmentContainer);
    }

    /**
     * Every show method follows the same order: drop the previous overlay, build a new sheet, bind
     * its data, then wrap it in a fresh overlay. Removing first keeps at most one overlay
     * attached, because showBottomSheet overwrites mCoordinatorLayout.
     */
    public void showContactPageMoreMenu(String contact, DialogBottomSheetView.Listener listener) {
        removeView(mCoordinatorLayout);
        mDialogBottomSheetView = new DialogBottomSheetView(getContext(), listener);
        mDialogBottomSheetView.bind(contact);
        showBottomSheet(mDialogBottomSheetView);
    }

    /**
     * The gallery sheet gets the listener stored by setGalleryListener rather than one passed in,
     * and nothing is bound to it.
     */
    public void showVideoGallery(String contact) {
        removeView(mCoordinatorLayout);
        mGalleryBottomSheetView = new GalleryBottomSheetView(getContext(), mGalleryListener);
        showBottomSheet(mGalleryBottomSheetView);
    }


    public void showContactMenu(String jid, ContactBottomSheetView.Listener listener) {
        removeView(mCoordinatorLayout);
        mContactBottomSheetView = new ContactBottomSheetView(getContext(), listener);
        mContactBottomSheetView.bind(jid);
        showBottomSheet(mContactBottomSheetView);
    }

    /**
     * Only starts hiding the overlay; it stays attached until the next show call removes it. Does
     * nothing before the first sheet is shown.
     */
    public void hideBottomSheet() {
        if (mCoordinatorLayout != null) {
            mCoordinatorLayout.hideWithAlpha();
        }
    }

    /**
     * Adds the overlay as the last child, so it draws over the sliding panes, and only then hands
     * it the sheet. The onHide callback is empty, so a hidden overlay stays referenced by
     * mCoordinatorLayout.
     */
    private void showBottomSheet(BTCoordinatorLayout.BTChildView view) {

        mCoordinatorLayout = new BTCoordinatorLayout(getContext(), new BTCoordinatorLayout.Listener() {
            @Override
            public void onHide() {
            }

        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mCoordinatorLayout.setLayoutParams(lp);
        addView(mCoordinatorLayout);
        mCoordinatorLayout.setChild(view);
    }

    public Toolbar getToolbar() {
        return mLeftPaneToolbar;
    }

    public FrameLayout getContactListContainer() {
        return mContactListRecentFragmentContainer;
    }

    public FrameLayout getDialogContainer() {
        return mDialogFragmentContainer;
    }

    public VSlidingPaneLayout getVSlidingPaneLayout() {
        return mVSlidingPaneLayout;
    }

    /**
     * Returns true when it used the back press to hide a visible sheet. It returns false when no
     * sheet exists or the overlay is not VISIBLE, leaving the caller to handle back itself.
     */
    public boolean onBackPressed() {
        if (mCoordinatorLayout != null && mCoordinatorLayout.getVisibility() == VISIBLE) {
            mCoordinatorLayout.hideWithAlpha();
            return true;
        }
        return false;
    }

    /**
     * Same replace-and-show order as the other menus, with a phone sheet bound to the given
     * number.
     */
    public void doShowPhoneMenu(String phone, PhoneBottomSheetView.Listener listener) {
        removeView(mCoordinatorLayout);
        mPhoneBottomSheetView = new PhoneBottomSheetView(getContext(), listener);
        mPhoneBottomSheetView.bind(phone);
        showBottomSheet(mPhoneBottomSheetView);
    }

}
