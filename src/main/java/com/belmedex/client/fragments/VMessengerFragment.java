/*
 * Builds and runs the main messenger screen: a two-tab pager of contacts and recent chats, a
 * navigation drawer, a toolbar with a status picker and counters, a contact search overlay, and
 * bottom-sheet menus layered into one parent FrameLayout. A chosen contact is held in
 * mActiveContact and opened by activateContact, either as a separate DialogActivity on phones or
 * as a DialogFragment in the details container otherwise. onStart and onStop register and remove
 * this fragment as data-store listener and command subscriber. onResume and onPause toggle
 * mIsActive, which gates contact activation from intents and the decrypted-files counter refresh.
 * Most user actions become Command objects sent through CommandDispatcher.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.ActivityController;
import com.belmedex.client.App;
import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.Const.Status;
import com.belmedex.client.Const.Visibility;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ContactSecurityActivity;
import com.belmedex.client.activities.DialerActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.FileManagerActivity;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.dialogs.DoYouEnjoyDialog;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.dialogs.SimpleEditTextDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.VisibilityDialog;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsContactList;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCApplicationController;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.video.views.GalleryBottomSheetView;
import com.belmedex.client.views.AllNotificationsView;
import com.belmedex.client.views.AppCompatSpinnerReselect;
import com.belmedex.client.views.SearchContactsView;
import com.belmedex.client.views.SlidingTabLayout;
import com.belmedex.client.views.custom.AddBottomSheetView;
import com.belmedex.client.views.custom.BTCoordinatorLayout;
import com.belmedex.client.views.custom.ContactBottomSheetView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.FixAppBarLayoutBehavior;
import com.belmedex.client.views.custom.MainNavigationView;
import com.belmedex.client.views.custom.MoreBottomSheetView;
import com.belmedex.client.views.custom.PhoneBottomSheetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the list click callbacks so child list fragments can report taps to it, plus the
 * data-store, command and permission-result callbacks that onStart, onStop and
 * onRequestPermissionsResult wire up.
 */
public class VMessengerFragment extends VBaseFragment implements VDataChangeListener,
                                                                 ContactListFragment.OnContactClickListener,
                                                                 ContactListRecentFragment.OnRecentContactClickListener,
                                                                 ActivityCompat.OnRequestPermissionsResultCallback,
                                                                 CommandSubscriber {

    public static String LOG_TAG = "VMessengerFragment";
    /**
     * Read once from VEnvironment.isDebuggable() when the class loads; it only decides whether the
     * Log.d calls below run.
     */
    private static final boolean D = VEnvironment.isDebuggable();
    /**
     * Both tab indices must match the page order used by ViewPagerAdapter in getItem,
     * getPageTitle, getPageIcon and instantiateItem, whose getCount returns 2.
     */
    public final static int TAB_INDEX_CONTACTS = 0;
    public final static int TAB_INDEX_RECENT = 1;
    /**
     * Static map of link URIs to tab indices, filled in the static block; updateIntentData tests
     * its keys to tell a tab link apart from a contact id.
     */
    private static HashMap<Uri, Integer> mPageIndexes = new HashMap<Uri, Integer>();
    static {
        mPageIndexes.put(Uri.parse("belmedex://contacts"), Integer.valueOf(TAB_INDEX_CONTACTS));
        mPageIndexes.put(Uri.parse("belmedex://recent"), Integer.valueOf(TAB_INDEX_RECENT));
    }

    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    /**
     * True only between onResume and onPause (onStop also clears it); updateIntentData opens a
     * contact immediately only while it is true, and the decrypted-files refresh runs only while
     * it is true.
     */
    private boolean mIsActive = false;
    private TabLayout mTabLayout;
    private FrameLayout mTabsLayout;
    private View mButtonsView;
    private View mBottomButtonsView;
    private ScrollView mButtonsScrollview;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private AppCompatSpinnerReselect mStatusSpinner;
    private StatusInformation.StatusAdapter mStatusAdapter;
    private AllNotificationsView mNotificationsView;
    private ImageLoader mImageLoader;
    private View mConnectionsView;
    private TextView mConnectionsCounterTextView;
    private View mDecryptedFilesView;
    private TextView mDecryptedFilesCounterTextView;
    private Toolbar mActionBarToolbar;
    private ImageView mSearchContacts;
    private SearchContactsView mSearchContactsView;
    private FrameLayout mParentLayout;
    private MainNavigationView mMainNavigationView;
    private FrameLayout mMenuContainer;
    /**
     * The drawer item last picked; stored by mMenuListener and read by processMenuItem 300 ms
     * later, after the drawer has been asked to close.
     */
    private MainNavigationView.Item mMenuItem;
    private NotificationsDialog mNotificationsDialog;
    private VisibilityDialog mVisibilityDialog;
    private Dialog mMoveToGroupDialog;
    private GalleryBottomSheetView mGalleryBottomSheetView;
    private PhoneBottomSheetView mPhoneBottomSheetView;
    /**
     * Host of the bottom sheet currently shown; every show method first removes the previous host
     * from mParentLayout, then showBottomSheet creates a new one, so sheets do not pile up on top
     * of each other.
     */
    private BTCoordinatorLayout mCoordinatorLayout;
    private DialogBottomSheetView mDialogBottomSheetView;
    private ContactBottomSheetView mContactBottomSheetView;
    private AddBottomSheetView mAddBottomSheetView;
    private MoreBottomSheetView mMoreBottomSheetView;
    private DoYouEnjoyDialog mDoYouEnjoyDialog;
    private View mVerticalToolbarLayout;
    private View mVerticalToolbarShadow;
    private View mContactNotSelectedLayout;
    private View mMessengerView;
    /**
     * The details container view, not a fragment; when the layout has no such container this stays
     * null and activateContact cannot open a contact page in place.
     */
    private ViewGroup mContactPageFragment;

    /**
     * Callbacks from the child lists with a scroll delta in pixels, used to slide the tab/buttons
     * area out of view and back.
     */
    public interface OnListScrollListener {
        void scrollingUp(int delta);
        void scrollingDown(int delta);
    }

    /**
     * Both methods add delta to the current translation as given and clamp it: scrollingUp never
     * goes below 0, scrollingDown never above the view height. Example with height 120:
     * translation 100 plus 50 gives min(120, 150) = 120, fully hidden; translation 10 plus -30
     * gives max(0, -20) = 0, fully shown.
     */
    public OnListScrollListener mOnScrollListener = new OnListScrollListener() {
        @Override
        public void scrollingUp(int delta) {
            if (mButtonsView != null) {
                float translationY = Math.max(0, mButtonsView.getTranslationY() + delta);
                mButtonsView.setTranslationY(translationY);
            }
        }

        @Override
        public void scrollingDown(int delta) {
            if (mButtonsView != null) {
                float translationY =
                        Math.min(mButtonsView.getHeight(), mButtonsView.getTranslationY() + delta);
                mButtonsView.setTranslationY(translationY);
            }
        }
    };

    /**
     * Bundle key for the contact page vid saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String ACTIVE_CONTACT_VID = "ACTIVE_CONTACT_VID";
    /**
     * Bundle keys for the search overlay: the filter text and whether the overlay was open;
     * restoreSearchState reads both.
     */
    private static final String KEY_CONTACTS_FILTER = "contacts_filter";
    private static final String KEY_IS_CONTACTS_FILTER_SET = "is_contacts_filter_set";
    /**
     * Contact waiting to be opened. It is set by newInstance, by updateIntentData and from saved
     * state, applied in onResume, and cleared by removeDialogFragment, by a tab link in
     * updateIntentData and by the phone path of activateContact.
     */
    private String mActiveContact = null;

    /**
     * Given to the contacts list only on non-phone layouts, see getItem; it routes taps to
     * ActivityController.
     */
    private ContactListFragment.OnContactClickListener mOnContactClickListener =
                new ContactListFragment.OnContactClickListener() {
                    @Override
                    public void onContactClick(String vid) {
                        ActivityController.getInstance().ShowContactPage(vid);
                    }
                };

    /**
     * Given to the recent list on every layout; long-press style requests open the contact bottom
     * sheet through showContactMenu.
     */
    private ContactListRecentFragment.OnRecentContactClickListener mOnRecentContactClickListener =
            new ContactListRecentFragment.OnRecentContactClickListener() {
                @Override
                public void onContactClick(String vid) {
                    if (D) Log.d(LOG_TAG, "VMessengerFragment::onContactClick on recent");
                    if (D) Log.d(LOG_TAG, "onClick onContactClick " + vid);
                    ActivityController.getInstance().ShowContactPage(vid);
                }

                @Override
                public void showContactContextMenu(String vid) {
                    VMessengerFragment.this.showContactMenu(vid);
                }
            };

    /**
     * Passed to each contact page this fragment creates or reuses, and set again in onStart so a
     * page already sitting in the container sends its menu requests here.
     */
    private DialogFragment.DialogListener mDialogListener = new DialogFragment.DialogListener() {
        @Override
        public void showPhoneMenu(String vid) {
            VMessengerFragment.this.doShowPhoneMenu(vid);
        }

        @Override
        public void showContactMenu(String vid) {
            // Opens the page's own "more" sheet with the listener taken from the current contact
            // page; nothing happens when no contact page is in the container.
            if (getDialogFragment() != null) {
                showContactPageMoreMenu(vid, getDialogFragment().getOnMoreItemClickListener());
            }
        }

        @Override
        public void showVideoGallery(String vid) {
            VMessengerFragment.this.doShowVideoGallery(vid);
        }
    };

    /**
     * The contact is kept in a field rather than in arguments; after the fragment is recreated it
     * comes back only through ACTIVE_CONTACT_VID, which onSaveInstanceState fills from the open
     * contact page.
     */
    public static VMessengerFragment newInstance(String contact_to_open) {
        if (D) Log.d(LOG_TAG, "newInstance");
        VMessengerFragment f = new VMessengerFragment();
        f.mActiveContact = contact_to_open;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu lets onCreateOptionsMenu be called; setRetainInstance(false) means the
        // fragment is recreated together with its activity.
        setHasOptionsMenu(true);
        setRetainInstance(false);
        if (D) Log.d(LOG_TAG, "onCreate");
    }

    /**
     * Both gallery actions end in the contact page: editVideo goes through doEditVideo and
     * showCamera through captureVideo, each hiding the sheet first.
     */
    public void doShowVideoGallery(String vid) {
        mParentLayout.removeView(mCoordinatorLayout);
        mGalleryBottomSheetView = new GalleryBottomSheetView(getContext(), new GalleryBottomSheetView.Listener() {
            public void editVideo(GalleryItemData data) {
                doEditVideo(data);
            }

            public void showCamera() {
                captureVideo();
            }
        });
        showBottomSheet(mGalleryBottomSheetView);
    }

    /**
     * Shows a phone sheet for the contact; each of its two actions hides the sheet and runs 300 ms
     * later, the same delay captureVideo, doEditVideo and the drawer menu use.
     */
    private void doShowPhoneMenu(String vid) {
        mParentLayout.removeView(mCoordinatorLayout);
        mPhoneBottomSheetView = new PhoneBottomSheetView(getContext(), new PhoneBottomSheetView.Listener() {
            @Override
            public void belmedexCall(final String phone) {
                mCoordinatorLayout.hideWithAlpha();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Without all audio-call permissions this only requests them; the
                        // start-call command is not sent on this path.
                        if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
                            UtilsPermissions.AudioCall.requestPermissions(getActivity());
                        } else {
                            // Speaker routing is turned off before the start-call command is sent,
                            // so the call begins on the earpiece route.
                            AudioModeProvider.getInstance().routeToSpeaker(getContext(), false);
                            Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciStartPhoneCall);
                            cmd.phone = phone;

                            CommandDispatcher.getInstance().sendCommand(cmd);
                        }
                    }
                }, 300);
            }

            @Override
            public void phoneCall(final String phone) {
                mCoordinatorLayout.hideWithAlpha();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The phone text is appended to a tel: URI as it is and handed to whatever
                        // activity handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }
                }, 300);
            }
        });
        // The sheet is bound to the contact before showBottomSheet attaches it, so it is filled
        // when first shown.
        mPhoneBottomSheetView.bind(vid);
        showBottomSheet(mPhoneBottomSheetView);
    }

    private void captureVideo() {
        mCoordinatorLayout.hideWithAlpha();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The contact page is looked up when the delay ends, not when the sheet was
                // tapped; if it is gone by then nothing happens.
                if (getDialogFragment() != null) {
                    getDialogFragment().captureVideo();
                }
            }
        }, 300);
    }

    private void doEditVideo(final GalleryItemData data) {
        // Null data, a null path or an empty path returns at once, before the sheet is hidden, so
        // the gallery stays open.
        if (data == null || data.filePath == null || data.filePath.isEmpty()) {
            return;
        }

        mCoordinatorLayout.hideWithAlpha();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getDialogFragment() != null) {
                    getDialogFragment().doEditVideo(data);
                }
            }
        }, 300);
    }

    /**
     * Public entry used by mDialogListener; the caller supplies the listener that reacts to the
     * sheet's items.
     */
    public void showContactPageMoreMenu(String vid, DialogBottomSheetView.Listener listener) {
        mParentLayout.removeView(mCoordinatorLayout);

        mDialogBottomSheetView = new DialogBottomSheetView(getContext(), listener);
        mDialogBottomSheetView.bind(vid);
        showBottomSheet(mDialogBottomSheetView);
    }

    @Override
    public void onContactClick(String vid) {
        if (D) Log.d(LOG_TAG, "VMessengerFragment::onContactClick " + vid);
        ActivityController.getInstance().ShowContactPage(vid);
    }

    @Override
    public void showContactContextMenu(String vid) {
        VMessengerFragment.this.showContactMenu(vid);
    }

    /**
     * Only a contact that VCContactList still knows gets a sheet; for an unknown vid nothing
     * changes and any sheet already shown stays.
     */
    public void showContactMenu(String vid) {
        if (VCContactList.getContact(vid) != null) {
            mParentLayout.removeView(mCoordinatorLayout);

            mContactBottomSheetView = new ContactBottomSheetView(getContext(), mContactBottomSheetClickListener);
            mContactBottomSheetView.bind(vid);
            showBottomSheet(mContactBottomSheetView);
        }
    }

    public void showAddMenu() {
        mParentLayout.removeView(mCoordinatorLayout);

        mAddBottomSheetView = new AddBottomSheetView(getContext(), mAddBottomSheetClickListener);
        showBottomSheet(mAddBottomSheetView);
    }
    
    public void showMoreMenu() {
        mParentLayout.removeView(mCoordinatorLayout);

        mMoreBottomSheetView = new MoreBottomSheetView(getContext(), mMoreBottomSheetClickListener);
        showBottomSheet(mMoreBottomSheetView);
    }

    /**
     * Each call builds a fresh host filling mParentLayout; being added last it draws above the
     * other children of the FrameLayout. The child is set after the host is attached.
     */
    private void showBottomSheet(BTCoordinatorLayout.BTChildView view) {
        mCoordinatorLayout = new BTCoordinatorLayout(getContext(), new BTCoordinatorLayout.Listener() {
            @Override
            public void onHide() {

            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCoordinatorLayout.setLayoutParams(layoutParams);
        mParentLayout.addView(mCoordinatorLayout);
        mCoordinatorLayout.setChild(view);
    }

    /**
     * On phones the contact opens as DialogActivity; otherwise it is shown in the details
     * container, reusing a live page when possible and creating one only when none is usable.
     */
    private void activateContact(String vid) {
        if( VEnvironment.isPhone() ){
            // The activity intent is cleared and mActiveContact reset before starting
            // DialogActivity, so the same contact is not opened again on the next onResume.
            getActivity().setIntent(null);
            Intent intent = new Intent(getContext(), DialogActivity.class);
            intent.putExtra("vid", vid);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mActiveContact = null;
            getContext().startActivity(intent);
        } else {
            // Before any page decision the placeholder, vertical toolbar, its shadow and the
            // messenger list are hidden, even on the early-return paths below.
            DialogFragment contactPageFragment = getDialogFragment();
            if (mContactNotSelectedLayout != null) {
                mContactNotSelectedLayout.setVisibility(View.GONE);
            }

            if (mVerticalToolbarLayout != null) {
                mVerticalToolbarLayout.setVisibility(View.INVISIBLE);
            }

            if (mVerticalToolbarShadow != null) {
                mVerticalToolbarShadow.setVisibility(View.INVISIBLE);
            }

            if (mMessengerView != null) {
                mMessengerView.setVisibility(View.GONE);
            }

            // A page counts as stale when it is being removed, or is neither added nor visible.
            // Example: isRemoving false, isAdded false, isVisible false gives stale; isAdded true
            // alone gives live.
            boolean oldContactPage = (contactPageFragment != null) &&
                    ( contactPageFragment.isRemoving() ||
                            !(contactPageFragment.isAdded() || contactPageFragment.isVisible() ));
            // A live page already showing this vid is only scrolled to the end; no transaction is
            // made.
            if (contactPageFragment != null && !contactPageFragment.isRemoving() && !oldContactPage
                    && (vid != null) && (vid.equals(contactPageFragment.getVIDStr()))) {
                contactPageFragment.setScrollToEnd(true);
                if (D) Log.d(LOG_TAG, ">>> dbg dialog activate CANCEL"
                        + " isAdded " + contactPageFragment.isAdded()
                        + "; isVisible " + contactPageFragment.isVisible()
                        + "; isDetached " + contactPageFragment.isDetached()
                        + "; isRemoving " + contactPageFragment.isRemoving()
                        + "; isResumed " + contactPageFragment.isResumed()
                        + "; isInLayout " + contactPageFragment.isInLayout()
                        );
                return;
            }

            if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact vid.fullID()");
            // With no details container in the layout only a debug log is written and no page is
            // shown.
            if (mContactPageFragment != null) {
                contactPageFragment = getDialogFragment();
                if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact 1 vid.fullID() "
                                    + (contactPageFragment == null));
                if (contactPageFragment != null) {
                    if (D) Log.d(LOG_TAG, ">>> dbg dialog not null");
                    // The state is checked again on a fresh lookup; a stale page is dropped and
                    // the back stack popped so a new page replaces it below.
                    oldContactPage = contactPageFragment.isRemoving() ||
                            !(contactPageFragment.isAdded() || contactPageFragment.isVisible());
                    if (oldContactPage) {
                        contactPageFragment = null;
                        if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact 2 vid.fullID()");
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        // we already have contact page opened
                        if ((contactPageFragment.getVIDStr() != null) &&
                                contactPageFragment.getVIDStr().equals((vid == null) ? "" : vid)) {
                            // This contact page is already visible.
                            if (D) Log.d(LOG_TAG, ">>> dbg dialog vid equals");
                            return;
                        }
                    }
                }
                if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact 3 vid.fullID()");
                if (contactPageFragment == null) {
                    // New page for vid or "" and closable true; replace removes whatever fragment
                    // was in the container before adding it.
                    contactPageFragment = DialogFragment.newInstance(((vid == null) ? "" : vid), true);
                    contactPageFragment.setDialogListener(mDialogListener);

                    if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact 4 vid.fullID()");
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.details_fragments_container, contactPageFragment);
                    // commit() is asynchronous, so the debug readout below may still find the
                    // previous fragment or none.
                    transaction.commit();
                } else {
                    if (D) Log.d(LOG_TAG, ">>> dbg dialog activate contact 5 vid.fullID()");
                    // A live page showing another contact is switched in place, without a new
                    // transaction, and its listener set again.
                    contactPageFragment.setClosable(true);
                    contactPageFragment.setScrollToEnd(true);
                    contactPageFragment.setContact(((vid == null) ? "" : vid));
                    contactPageFragment.setDialogListener(mDialogListener);
                }
            } else {
                if (D) Log.d(LOG_TAG, "dialog activate failed -1 vid.fullID()");
            }
            if (D) {
                contactPageFragment = getDialogFragment();
                if (contactPageFragment != null)
                    Log.d(LOG_TAG, ">>> dbg dialog activate end"
                            + " isAdded " + contactPageFragment.isAdded()
                            + "; isVisible " + contactPageFragment.isVisible()
                            + "; isDetached " + contactPageFragment.isDetached()
                            + "; isRemoving " + contactPageFragment.isRemoving()
                            + "; isResumed " + contactPageFragment.isResumed()
                            + "; isInLayout " + contactPageFragment.isInLayout()
                            );
                else Log.d(LOG_TAG, ">>> dbg dialog not found");
            }
        }
    }

    /**
     * Whether the navigation drawer is open.
     */
    public boolean isDrawerOpen() {
        // False when the layout has no drawer, so callers need no null check.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Sets the toolbar navigation click to toggle the drawer and hides the search
     * when the drawer opens.
     */
    private void setupNavDrawer(View rootView) {
        // Layouts without a drawer skip all setup; the toolbar navigation click is then left
        // unset.
        if (mDrawerLayout == null) {
            return;
        }

        if (mActionBarToolbar != null) {
            // On non-phone landscape layouts the toolbar loses its left and right padding while
            // its top and bottom padding stay.
            if (!VEnvironment.isPhone() && Android.isLandscape()) {
                mActionBarToolbar.setPadding(0,
                        mActionBarToolbar.getPaddingTop(),
                        0,
                        mActionBarToolbar.getPaddingBottom());
            }

            // The navigation icon toggles the start drawer directly by its open state.
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer removes the search overlay so it does not stay above the
                // content afterwards.
                hideSearch();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Closes the nav drawer if there is one.
     */
    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Releases the image loader, detaches the drawer toggle and closes any dialogs this fragment
     * opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ImageLoaderUtils.destroy(mImageLoader);

        if (mDrawerLayout != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        mDrawerToggle = null;

        if (mMoveToGroupDialog != null) {
            mMoveToGroupDialog.dismiss();
            mMoveToGroupDialog = null;
        }

        if (mDoYouEnjoyDialog != null) {
            // dismissAllowingStateLoss is used because by onDestroy the state may already be
            // saved, when a plain dismiss would throw.
            mDoYouEnjoyDialog.dismissAllowingStateLoss();
            mDoYouEnjoyDialog = null;
        }

        if (mVisibilityDialog != null) {
            mVisibilityDialog.dismissAllowingStateLoss();
            mVisibilityDialog = null;
        }

        if (mNotificationsDialog != null) {
            mNotificationsDialog.dismissAllowingStateLoss();
            mNotificationsDialog = null;
        }
    }


    /**
     * Runs from mMenuListener after the drawer close delay; each item starts an activity, calls a
     * static controller or sends a command. Only ShowCalendar closes the drawers a second time.
     */
    private void processMenuItem() {
        switch (mMenuItem) {
            case ShowHistory: {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                intent.putExtra("vid", "");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getActivity().startActivity(intent);
            }
            break;

            case ShowPasswords: {
                showPasswordManager();
            }
            break;

            case ShowCalendar: {
                showCalendar();
                closeDrawers();
            }
            break;

            case ShowDialer: {
                startActivity(new Intent(getActivity().getApplicationContext(), DialerActivity.class));
            }
            break;

            case ShowMyProfile: {
                VCAccount.showAccountInfo();
            }
            break;

            case ShowSettings: {
                VCApplicationController.showOptions();
            }
            break;

            case ShowSecurity: {
                VAccountSecurity.showAccountSecurity();
            }
            break;

            case ShowFiles: {
                getActivity().startActivity(new Intent(getActivity(), FileManagerActivity.class));
            }
            break;

            case ShowNotes: {
                // Same navigation command as showNotes, built here inline.
                Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
                cmd.target = "vmemories";

                CommandDispatcher.getInstance().sendCommand(cmd);
            }
            break;

            case ShowNotEncrypted: {
                Utils.upgradeSubscriptions();
            }
            break;
            case Report: {
                showSendReportDialog();
            }
            break;
            case ShowShowHiddenContacts: {
                showHiddenContacts();
            }
            break;
            case HideHiddenContacts: {
                CommandDispatcher.getInstance().sendCommand(new Command.VContactListCommand(Command.CommandId.ciHideHiddenContacts));
            }
            break;
            case ClearRecent: {
                CommandDispatcher.getInstance().sendCommand(new Command.VContactListCommand(Command.CommandId.CiClearRecent));
            }
            break;
            case Lock: {
                lockApplication();
            }
            break;
            // Logout runs the close hook, clears the saved secret, then asks for a restart; Quit
            // runs the same hook and sends close without clearing the secret.
            case Logout: {
                App.beforeAppClose(getActivity());
                Settings.getInstance().clearSavingSecret();
                Command.VApplicationControllerCommand cmd
                        = new Command.VApplicationControllerCommand(Command.CommandId.ciRestart);
                CommandDispatcher.getInstance().sendCommand(cmd);

            }
            break;
            case Quit: {
                App.beforeAppClose(getActivity());
                CommandDispatcher.getInstance().sendCommand(new Command.VApplicationControllerCommand(Command.CommandId.ciClose));
            }
            break;
        }
    }

    /**
     * Order matters here: the navigation view exists before bind at the end, the toolbar is found
     * before setupNavDrawer uses it, and search state is restored last because showSearch needs
     * mParentLayout and mImageLoader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_messenger, container, false);
        
        AppBarLayout appbar = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        // The cast assumes the app bar's parent is a CoordinatorLayout; its default behaviour is
        // replaced by FixAppBarLayoutBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        layoutParams.setBehavior(new FixAppBarLayoutBehavior());
        
        mMainNavigationView = new MainNavigationView(getContext(), mMenuListener);
        mMainNavigationView.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mMenuContainer = (FrameLayout) rootView.findViewById(R.id.menu_container);
        mMenuContainer.addView(mMainNavigationView);

        mParentLayout = (FrameLayout) rootView.findViewById(R.id.parent_layout);

        mButtonsView = rootView.findViewById(R.id.pages_layout);
        mBottomButtonsView = rootView.findViewById(R.id.buttons);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // With only two pages a limit of 2 keeps both list fragments alive while switching tabs.
        mViewPager.setOffscreenPageLimit(2);

        mTabsLayout = (FrameLayout) rootView.findViewById(R.id.tabs_layout);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // setupWithViewPager links tabs and pages; the extra listener added after it also resets
        // the bottom buttons on each tab change.
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

        rootView.findViewById(R.id.tab_layout_shadow).setVisibility(View.GONE);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The chosen tab is stored in Settings and restored below without animation on the
                // next view creation.
                Settings.getInstance().setContactsTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mViewPager.setCurrentItem(Settings.getInstance().getContactsTab(), false);

        ImageView btnDialer = (ImageView)rootView.findViewById(R.id.dialer_button);
        VAccount account = VCAccount.getAccount();
        if (btnDialer != null) {
            // The dialer button shows only when the account has SIP enabled; the notes button
            // below takes the opposite state, and shows when the account is null.
            btnDialer.setVisibility((account != null) &&
                    account.isSipEnabled
                    ? View.VISIBLE : View.GONE);
            btnDialer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialer();
                }
            });
        }

        ImageView notesButton = (ImageView) rootView.findViewById(R.id.notes_button);
        if( notesButton != null ){
            notesButton.setVisibility((account != null) && account.isSipEnabled ? View.GONE : View.VISIBLE);
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNotes();
                }
            });
        }

        ImageView addButton = (ImageView) rootView.findViewById(R.id.add_button);
        // Layouts without add_button use add_button_toolbar instead, made visible here; both open
        // the add sheet.
        if (addButton == null) {
            View addButtonToolbar = rootView.findViewById(R.id.add_button_toolbar);
            if (addButtonToolbar != null) {
                addButtonToolbar.setOnClickListener(mAddActionsClickListener);
                addButtonToolbar.setVisibility(View.VISIBLE);
            }
        }
        if (addButton != null) {
            addButton.setOnClickListener(mAddActionsClickListener);
        }

        ImageView moreButton = (ImageView) rootView.findViewById(R.id.more_button);
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreMenu();
                }
            });
        }

        mNotificationsView = (AllNotificationsView) rootView.findViewById(R.id.notifications_view);

        mDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        // Registered as a drawer listener next to the one in setupNavDrawer and removed again in
        // onDestroy; its callbacks forward only when getActiveVFragment returns a fragment.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.empty, R.string.empty) {

            @Override
            public void onDrawerClosed(View drawerView) {
                if (getActiveVFragment() != null) {
                    if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                        getActiveVFragment().onDrawerAction(false);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (getActiveVFragment() != null) {
                    getActiveVFragment().onDrawerAction(true);
                }
            }
        };

        // Save disabled, so the view system does not restore the drawer's open state after
        // recreation.
        mDrawerLayout.setSaveEnabled(false);

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // An "entity" value in the saved bundle is copied back into the activity intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("entity")) {
            getActivity().getIntent().putExtra("entity", savedInstanceState.getString("entity"));
        }

        mActionBarToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (mActionBarToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);

            mSearchContacts = (ImageView) mActionBarToolbar.findViewById(R.id.search_contacts);

            if (mSearchContacts != null) {
                mSearchContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSearch();
                    }
                });
            }

            mStatusAdapter = new StatusInformation.StatusAdapter(getActivity());
            mStatusSpinner = (AppCompatSpinnerReselect) mActionBarToolbar.findViewById(R.id.status_picker);
            if( mStatusSpinner != null ){
                mStatusSpinner.setAdapter(mStatusAdapter);
                mStatusSpinner.setSelectionListener(mSetSelectionListener);
            }

            mConnectionsView = mActionBarToolbar.findViewById(R.id.connections_layout);
            mConnectionsCounterTextView = (TextView) mActionBarToolbar.findViewById(R.id.connections_counter_textview);

            if (mConnectionsView != null) {
                mConnectionsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three outcomes. Connections present and the subscription allows viewing:
                        // a list dialog. Subscription present without that right: an upgrade
                        // request with the flag set. Anything else, including a null subscription
                        // record with connections present, shows the "no self connections" toast.
                        VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                        VSubscriptions subscriptions = VDataStore.getInstance().obtainObject(VSubscriptions.class);
                        if (account.selfConnections.size() > 0 && subscriptions != null && subscriptions.subscription.view_self_connections_enabled) {
                            VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
                            builder.setTitle(R.string.selfconnections);
                            SelfConnAdapter listViewAdapter = new SelfConnAdapter(getActivity(), account.selfConnections);
                            builder.setAdapter(listViewAdapter, null);
                            // show() returns the dialog, which the adapter keeps so a row's exit
                            // button can close it.
                            listViewAdapter.setDialog(builder.show());
                        } else if (subscriptions != null && !subscriptions.subscription.view_self_connections_enabled) {
                            Command.VSubscriptionCommand cmd = new Command.VSubscriptionCommand(Command.CommandId.ciAskAboutSubscriptionUpgrade);
                            cmd.subscription.view_self_connections_enabled = true;
                            CommandDispatcher.getInstance().sendCommand(cmd);
                        } else {
                            Toast.makeText(getActivity(), R.string.no_self_connections, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            mDecryptedFilesView = mActionBarToolbar.findViewById(R.id.dectypted_files_view);
            mDecryptedFilesCounterTextView = (TextView) mActionBarToolbar.findViewById(R.id.decrypted_files_counter_textview);

            if (mDecryptedFilesView != null) {
                // Starts hidden; the delayed refresh shows it once files are counted.
                mDecryptedFilesView.setVisibility(View.GONE);
                mDecryptedFilesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilesUtils.showDecryptedFiles(getActivity());
                        mActionBarToolbar.performClick();
                    }
                });
            }
        }

        mContactPageFragment = (ViewGroup)rootView.findViewById(R.id.details_fragments_container);

        // Set up drawer click handling.
        setupNavDrawer(rootView);

        if (savedInstanceState != null
                && savedInstanceState.containsKey(ACTIVE_CONTACT_VID)) {
            if (D) Log.d(LOG_TAG, "restore mActiveContact");
            mActiveContact = savedInstanceState.getString(ACTIVE_CONTACT_VID);
        }

        // The bottom buttons bar exists for phones only and is hidden on other layouts.
        if(! VEnvironment.isPhone() && (mBottomButtonsView != null) )
            mBottomButtonsView.setVisibility(View.GONE);

        mButtonsScrollview = (ScrollView) rootView.findViewById(R.id.buttons_scrollview);

        View notes_imageview = rootView.findViewById(R.id.toolbar_notes_imageview);
        View passwords_imageview = rootView.findViewById(R.id.toolbar_passwords_imageview);
        View dialer_imageview = rootView.findViewById(R.id.toolbar_dialer_imageview);
        View files_imageview = rootView.findViewById(R.id.toolbar_filemanager_imageview);
        View toolbar_calendar_imageview = rootView.findViewById(R.id.toolbar_calendar_view);
        View toolbar_add_imageview = rootView.findViewById(R.id.toolbar_add_imageview);

        if (dialer_imageview != null) {
            dialer_imageview.setVisibility((account != null) && account.isSipEnabled ? View.VISIBLE : View.GONE);
            dialer_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialer();
                }
            });
        }
        if (toolbar_add_imageview != null) {
            toolbar_add_imageview.setOnClickListener(mAddActionsClickListener);
        }
        if (notes_imageview != null) {
            notes_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNotes();
                }
            });
        }
        if (files_imageview != null) {
            files_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFileManager();
                }
            });
        }
        if (passwords_imageview != null) {
            passwords_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPasswordManager();
                }
            });
        }
        if (toolbar_calendar_imageview != null) {
            toolbar_calendar_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCalendar();
                }
            });
        }

        if (mActionBarToolbar != null) {
            mActionBarToolbar.setNavigationIcon(R.drawable.vector_ic_menu);
        }

        // Keyboard check: the root height minus the visible frame height. Example: root 1920,
        // visible frame 0 to 1100, difference 820, above 250, so the buttons scroll view jumps to
        // its bottom.
        final View rootLayout = (rootView.findViewById(R.id.parent_layout) == null)
                ? mDrawerLayout
                : rootView.findViewById(R.id.parent_layout);
        if (rootLayout != null) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            rootLayout.getWindowVisibleDisplayFrame(r);
                            int heightDiff = rootLayout.getRootView().getHeight()
                                    - (r.bottom - r.top);
                            // if more than 250 pixels, it is probably a keyboard...
                            if (heightDiff > 250) {
                                if (mButtonsScrollview != null) {
                                    mButtonsScrollview.fullScroll(View.FOCUS_DOWN);
                                }
                            }
                        }
                    });
        }

        mContactNotSelectedLayout = rootView.findViewById(R.id.contact_not_selected_layout);

        mVerticalToolbarLayout = rootView.findViewById(R.id.vertical_toolbar_to_hide);
        mVerticalToolbarShadow = rootView.findViewById(R.id.icons_shadow_buttons);
        mMessengerView = rootView.findViewById(R.id.messenger_layout);

        // One contact-thumbnail loader serves the navigation view and the search overlay; the
        // decoded size is the list avatar width from resources.
        mImageLoader = ImageLoaderUtils.createContactThumbLoader(getContext(),
                getActivity().getSupportFragmentManager(),
                "NavigationMenuFragmentCacheTag",
                -1,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));
        mMainNavigationView.bind(mImageLoader);

        restoreSearchState(savedInstanceState);

        return rootView;
    }

    /**
     * Stores the item, closes the drawers and acts 300 ms later so the drawer can start closing
     * first.
     */
    private MainNavigationView.Listener mMenuListener = new MainNavigationView.Listener() {
        @Override
        public void onItem(MainNavigationView.Item item) {
            mMenuItem = item;
            closeDrawers();
            
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processMenuItem();
                }
            }, 300);
        }
    };
    
    /**
     * Runs only when the bundle holds the flag: true recreates the overlay and puts the saved
     * filter back, false removes any overlay.
     */
    private void restoreSearchState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IS_CONTACTS_FILTER_SET)) {
            boolean isFilterSet = savedInstanceState.getBoolean(KEY_IS_CONTACTS_FILTER_SET);
            if (isFilterSet) {
                showSearch();
                if (savedInstanceState.containsKey(KEY_CONTACTS_FILTER)) {
                    String filter = savedInstanceState.getString(KEY_CONTACTS_FILTER);
                    mSearchContactsView.setFilter(filter);
                }
            }
            else {
                hideSearch();
            }
        }
    }
    
    /**
     * Removal is delayed one second, giving the contact page time to open before the overlay
     * leaves.
     */
    void hideSearchContacts() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mParentLayout.removeView(mSearchContactsView);
                mSearchContactsView = null;
            }
        }, 1000);
    }

    private SearchContactsView.Listener mSearchContactsListener = new SearchContactsView.Listener() {
        @Override
        public void close() {
            // Removes the overlay and drops the reference.
            mParentLayout.removeView(mSearchContactsView);
            mSearchContactsView = null;
            mParentLayout.removeView(mSearchContactsView);
        }

        @Override
        public void openContactPage(final String vid) {
            if (mSearchContactsView != null) {
                mSearchContactsView.hideKeyboard();
            }
            
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityController.getInstance().ShowContactPage(vid);
                    hideSearchContacts();
                }
            }, 100);
        }

        @Override
        public void showContactContextMenu(final String vid) {
            if (mSearchContactsView != null) {
                mSearchContactsView.hideKeyboard();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContactMenu(vid);
                }
            }, 100);
        }
    };
    
    /**
     * Always builds a fresh overlay, so an earlier one and its filter are discarded;
     * restoreSearchState puts the filter back afterwards. The listener and loader are set after
     * the view is attached.
     */
    public void showSearch() {
        if (mSearchContactsView != null) {
            mParentLayout.removeView(mSearchContactsView);
        }
        
        mSearchContactsView = (SearchContactsView) LayoutInflater.from(getActivity()).inflate(R.layout.view_contacts_search, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSearchContactsView.setLayoutParams(layoutParams);
        mSearchContactsView.showKeyboard();
        mParentLayout.addView(mSearchContactsView);
        mSearchContactsView.set(mImageLoader, mSearchContactsListener);
    }
    
    private void showNotes() {
        Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        cmd.target = "vmemories";
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    private void showFileManager() {
        Intent intent = new Intent(getActivity(), FileManagerActivity.class);
        getActivity().startActivity(intent);
    }

    private void showDialer() {
        startActivity(new Intent(getActivity().getApplicationContext(), DialerActivity.class));
    }

    private void showPasswordManager() {
        Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        cmd.target = "vpasswordmanager";
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    /**
     * Assumes the layout has a drawer; mDrawerLayout is used without a null check.
     */
    private void closeDrawers() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Asks for the code that reveals hidden contacts; the text is passed on as typed, empty input
     * included.
     */
    private void showHiddenContacts() {

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.contact_security_enter_code_to_show);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_get_hidden_contact_code, null);
        final EditText mCodeEdit = (EditText) view.findViewById(R.id.unlock_code);
        builder.setView(view);

        // The positive button gets no listener here; its real handler is set in onShow because
        // AlertDialog returns its buttons only once the dialog is shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VCContactList.showHiddenContacts(mCodeEdit.getText().toString());
                        dlg.dismiss();
                    }
                });

                mCodeEdit.setFocusable(true);
                Utils.showInputMethod(mCodeEdit);
            }
        });

        dlg.show();
        // Focus and the keyboard are requested right after show() and again inside onShow.
        mCodeEdit.requestFocus();
        Utils.showInputMethod(mCodeEdit);
    }

    /**
     * The toast is shown before the lock command is sent.
     */
    private void lockApplication() {
        Utils.showToastCentered(getActivity(), R.string.app_locked);
        CommandDispatcher.getInstance().sendCommand(new Command.VApplicationControllerCommand(Command.CommandId.ciLock));

    }

    public void showSendReportDialog() {
        Utils.sendReport(getActivity(), false);
    }

    private void addContact() {
        VCContactList.addContact();
    }

    /**
     * No check on the name: any accepted text becomes a create-group command, and returning null
     * accepts the input.
     */
    private void addGroup() {
        SimpleEditTextDialog.newInstance(getActivity().getString(R.string.add_group),
                getActivity().getString(R.string.enter_group_name),
                null,
                new SimpleEditTextDialog.OnAcceptListener() {
                    @Override
                    public String onAccept(String text) {
                        Command.VContactListCommand c = new Command.VContactListCommand(Command.CommandId.ciCreateGroup);
                        c.name = text;
                        CommandDispatcher.getInstance().sendCommand(c);
                        return null;
                    }
                }).show(getChildFragmentManager(),"SimpleEditTextDialog");
    }

    private void addChat() {
        SimpleEditTextDialog.newInstance(getActivity().getString(R.string.add_chat_room),
                getActivity().getString(R.string.enter_room_name),
                null,
                new SimpleEditTextDialog.OnAcceptListener() {
                    @Override
                    public String onAccept(String text) {
                        // Text failing Utils.checkString returns an error message instead of null;
                        // the counter and the create-chat command run only for valid names.
                        if (!Utils.checkString(text)) {
                            return getActivity().getString(R.string.group_chat_cannot_be_empty);
                        }

                        Settings.getInstance().incAddContactCounter();

                        Command.VContactListCommand c = new Command.VContactListCommand(Command.CommandId.ciCreateChat);
                        c.name = text;
                        CommandDispatcher.getInstance().sendCommand(c);
                        return null;
                    }
                }).show(getChildFragmentManager(),"SimpleEditTextDialog");
    }

    private void tellAFriend() {
        Utils.tellAFriend(getActivity());
    }

    private void showCalendar() {
        Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        cmd.target = "vcalendarmanager";
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mViewPager.setCurrentItem(tab.getPosition());
            showBottomButtons();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            
        }
    };
    
    /**
     * Resets the slide offset to 0 so the bar is fully shown; builds below Honeycomb have no
     * translation API, so visibility is used there.
     */
    private void showBottomButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mButtonsView.setTranslationY(0);
        }
        else {
            mButtonsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the open contact page's vid and, when the search overlay is open, its filter; any
     * exception is logged so saving never fails outward.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            DialogFragment contactPageFragment = getDialogFragment();
            if (contactPageFragment != null) {
                outState.putString(ACTIVE_CONTACT_VID, contactPageFragment.getVIDStr());
                if (D) Log.d(LOG_TAG, "onSaveInstanceState >>> dbg dialog " + contactPageFragment.getVIDStr());
            }
            
            if (mSearchContactsView != null) {
                outState.putBoolean(KEY_IS_CONTACTS_FILTER_SET, true);
                outState.putString(KEY_CONTACTS_FILTER, mSearchContactsView.getSearchFilter());
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed in messenger fragment onSaveInstanceState "
                    + e.getLocalizedMessage());
        }
    }

    /**
     * Looks in the activity's support FragmentManager, not the child one; returns null for an
     * empty container or a fragment of another type.
     */
    private DialogFragment getDialogFragment() {
        Fragment dialogFragment =
                getActivity().getSupportFragmentManager().findFragmentById(
                        R.id.details_fragments_container);
        if (dialogFragment instanceof DialogFragment) {
            return (DialogFragment) dialogFragment;
        }
        return null;
    }

    /**
     * Restores the placeholder, vertical toolbar, shadow and list views, removes the contact page
     * and pops the back stack, then points the activity intent at the main window with an empty
     * vid.
     */
    public void removeDialogFragment() {
        if (D) Log.d(LOG_TAG, "removeDialogFragment");

        if (mContactNotSelectedLayout != null) {
            mContactNotSelectedLayout.setVisibility(View.VISIBLE);
        }

        if (mVerticalToolbarLayout != null) {
            mVerticalToolbarLayout.setVisibility(View.VISIBLE);
        }

        if (mVerticalToolbarShadow != null) {
            mVerticalToolbarShadow.setVisibility(View.VISIBLE);
        }

        if (mMessengerView != null) {
            mMessengerView.setVisibility(View.VISIBLE);
        }

        try {
            DialogFragment contactPageFragment = getDialogFragment();
            if (contactPageFragment != null) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.remove(contactPageFragment);
                transaction.commit();
                getActivity().getSupportFragmentManager().popBackStack();
                if (getActivity().getIntent() != null) {
                    getActivity().getIntent().putExtra("entity", "vmainwindow");
                    getActivity().getIntent().putExtra("vid", "");
                    getActivity().getIntent().putExtra("vid", "");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared even when no page was found or removal threw, so onResume will not reopen the
        // contact.
        mActiveContact = null;
    }

    public void updateIntentData(String intentData) {
        if (D) Log.d(LOG_TAG, ">>> dbg updateIntentData " + intentData);
        if (intentData == null) return;

        try {
            if ("News".equals(intentData)
                    || (!VID.fromString(intentData).isNull()
                        && !mPageIndexes.containsKey(Uri.parse(intentData) ))) {
                mActiveContact = intentData;
                if (D) Log.d(LOG_TAG, ">>> dbg updateIntentData set " + mActiveContact + " " + mIsActive);
                // While paused the contact is only stored; onResume opens it later.
                if (mIsActive) {
                    activateContact(mActiveContact);
                }
            } else if (mPageIndexes.containsKey(Uri.parse(intentData))) {
                mActiveContact = null;
                try {
                    if( !getResources().getBoolean(R.bool.messenger_has_two_panes) )
                        removeDialogFragment();
                } catch(Exception e) {
                    Log.e(LOG_TAG, ">>> dbg updateIntentData removeDialog " + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            if (D) Log.e(LOG_TAG, ">>> dbg updateIntentData " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registrations made here are undone in onStop.
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
        if (D) Log.d(LOG_TAG, "onStart");
        if (mImageLoader != null) {
            mImageLoader.setListener(mListener);
        }
        // On the first counted launch the drawer opens once; the counter is raised first so later
        // starts skip it, and post() waits for layout.
        if( mDrawerLayout != null && Settings.getInstance().getLaunchCounter() == 1 ) {
            Settings.getInstance().incLaunchCounter();
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(GravityCompat.START);                    
                }
            });
        }

        bind();
        
        // Notification views added here are destroyed in onStop, so each start repopulates them.
        if (mNotificationsView != null) {
            mNotificationsView.addView(Integer.valueOf(R.layout.view_active_calls));
            mNotificationsView.addView(Integer.valueOf(R.layout.synch_progress));
            mNotificationsView.populateNotifications();
        }

        if (D) Log.d(LOG_TAG, ">>> dbg end of onStart " + mActiveContact);
        ProximitySensorManager.disable();
        // After five seconds the rating dialog is shown unless one with the same tag exists or
        // canShow refuses; any exception is ignored so the delayed check cannot crash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getChildFragmentManager().findFragmentByTag("DoYouEnjoyDialog") == null && DoYouEnjoyDialog.canShow()) {
                        mDoYouEnjoyDialog = new DoYouEnjoyDialog();
                        mDoYouEnjoyDialog.show(getChildFragmentManager(), "DoYouEnjoyDialog");
                    }
                } catch (Exception e) {

                }
            }
        }, 5000);

        if (getDialogFragment() != null) {
            getDialogFragment().setDialogListener(mDialogListener);
        }
    }

    /**
     * Mirrors onStart: listeners removed, subscription dropped, activity flag cleared and
     * notification views destroyed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.d(LOG_TAG, "onStop");

        if (mImageLoader != null) {
            mImageLoader.setListener(null);
        }
        
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);

        mIsActive = false;
        
        if (mNotificationsView != null) {
            mNotificationsView.destroyViews();
        }
    }

    private Handler mUpdateDecryptedFilesInfoHandler = new Handler();
    /**
     * Counts files under the decrypted-files root, treating a null list as 0, and shows the
     * toolbar counter only when the count is above 0.
     */
    private Runnable mUpdateDecryptedFilesInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsActive) {
                ArrayList<FilesUtils.FileInfo> info = FilesUtils.getAllFiles(FilesUtils.getRootForDecryptedFiles(getActivity()));
                int count = info != null ? info.size() : 0;
                if (mDecryptedFilesView != null) {
                    mDecryptedFilesCounterTextView.setText(String.valueOf(count));
                    mDecryptedFilesView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    };
    
    /**
     * Posts the refresh after 100 ms only while active; onPause removes a refresh still pending.
     */
    private void updateDecryptedFilesInfo() {
        if (mIsActive) {
            mUpdateDecryptedFilesInfoHandler.postDelayed(mUpdateDecryptedFilesInfoRunnable, 100);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        ImageLoaderUtils.resume(mImageLoader);
        // Set before activateContact so calls from here and from updateIntentData see the fragment
        // as active.
        mIsActive = true;
        if (D) Log.d(LOG_TAG, "onResume " + mActiveContact + "; "
            + getUserVisibleHint() + "; "
                + hashCode());

        updateDecryptedFilesInfo();
        
        try {
            // A pending non-empty contact is opened; otherwise, when the messenger_has_two_panes
            // resource is false, any contact page is removed.
            if (mActiveContact != null && !mActiveContact.isEmpty()) {
                if (D) Log.d(LOG_TAG, "onResume " + mActiveContact);
                activateContact(mActiveContact);
            } else {
                if (D) Log.d(LOG_TAG, "onResume clear");
                try {
                    if( !getResources().getBoolean(R.bool.messenger_has_two_panes) )
                        removeDialogFragment();
                } catch(Exception e) {
                    Log.e(LOG_TAG, "onResume failed1 " + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onResume failed " + e.getLocalizedMessage());
        }

        mNotificationsView.updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (D) Log.d(LOG_TAG, "onPause");
        mIsActive = false;
        
        mUpdateDecryptedFilesInfoHandler.removeCallbacks(mUpdateDecryptedFilesInfoRunnable);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Passes the result to every non-null child fragment; super is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null) f.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void hideSearch() {
        if (mSearchContactsView != null) {
            mParentLayout.removeView(mSearchContactsView);
            mSearchContactsView = null;
        }
    }

    /**
     * Back press priority: search overlay, visible bottom sheet, open drawer, the contact page's
     * own handling, removing the contact page, then the current tab's fragment. Returns false only
     * when none of them used it.
     */
    @Override
    public boolean onFragmentBackPressed() {
        if (D) Log.d(LOG_TAG, "onFragmentBackPressed");
        if (mSearchContactsView != null) {
            mSearchContactsView.hideKeyboard();
            // When the overlay does not handle back itself, it is removed.
            if (!mSearchContactsView.onBackPressed()) {
                hideSearch();
            }
            return true;
        }

        if (mCoordinatorLayout != null && mCoordinatorLayout.getVisibility() == View.VISIBLE) {
            mCoordinatorLayout.hideWithAlpha();
            return true;
        }

        if (isDrawerOpen()) {
            closeNavDrawer();
            if (D) Log.d(LOG_TAG, "onFragmentBackPressed drawer closed");
            return true;
        }

        DialogFragment contactPage = getDialogFragment();
        if ( (contactPage != null )
                && contactPage.onFragmentBackPressed()) {
            if (D) Log.d(LOG_TAG, "onFragmentBackPressed dialog fragment");
            return true;
        }

        if (contactPage != null) {
            removeDialogFragment();
            if (D) Log.d(LOG_TAG, "dialogFragment removed? " + (getDialogFragment() == null));
            return true;
        }

        if (mViewPagerAdapter != null) {
            Fragment f = mViewPagerAdapter.getActiveFragment(mViewPager.getCurrentItem());
            if ((f instanceof OnBackPressed) &&
                    ((OnBackPressed) f).onFragmentBackPressed()) {
                if (D) Log.d(LOG_TAG, "viewPager adapter");
                return true;
            }
        }

        return false;
    }

    /**
     * Only the file-decrypted command reacts, by scheduling the counter refresh.
     */
    @Override
    public void dispatchCommand(Command.CommandBase cmd) {
        if (cmd instanceof Command.VFSEncryptedManagerCommand) {
            Command.VFSEncryptedManagerCommand encryptedManagerCommand = (Command.VFSEncryptedManagerCommand) cmd;
            if (encryptedManagerCommand.commandId == Command.CommandId.ciFileDecrypted) {
                updateDecryptedFilesInfo();
            }
        }
    }
    
    /**
     * Account changes rebind the toolbar; a contact list change shows the search icon once
     * contacts exist and refreshes an open search overlay.
     */
    @Override
    public void onDataChange(Object data) {
        if (data instanceof VAccount) {
            bind();
        }

        if ((mSearchContacts != null)
                && (mSearchContacts.getVisibility() == View.GONE)
                && (data instanceof VContactList)){
            VContactList contactList = (VContactList) data;
            mSearchContacts.setVisibility(
                    contactList.contacts.size() > 0 ? View.VISIBLE : View.GONE);
        }
        if (data instanceof VContactList) {
            if (mSearchContactsView != null) {
                mSearchContactsView.updateContacts();
            }
        }
    }

    /**
     * Refreshes the navigation header, status picker and connections counter from the stored
     * account; nothing changes when there is no account.
     */
    private void bind() {
        if( VDataStore.getInstance() != null ) {
            mMainNavigationView.bind(mImageLoader);

            VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);

            if (account != null) {
                if (StatusInformation.getStatusInfo(account.status) != null) {
                    if (mStatusSpinner != null) {
                        try {
                            // The listener is detached while the selection is set, so this
                            // programmatic change does not send a status command back.
                            mStatusSpinner.setSelectionListener(null);
                            // hidden accounts show the invisible entry, except when offline or free for chat
                            int status = account.visibility == Visibility.INVISIBLE && account.status != Status.OFFLINE
                                         ? Status.VISIBILITY_INVISIBLE : account.status;
                            // Examples: invisible and online gives VISIBILITY_INVISIBLE; invisible
                            // and connecting gives INVISIBLE_CONNECTING; invisible and offline
                            // keeps OFFLINE.
                            status = account.visibility == Visibility.INVISIBLE && account.status == Status.CONNECTING
                                     ? Status.INVISIBLE_CONNECTING : status;
                            mStatusSpinner.setSelection(StatusInformation.StatusAdapter.getStatusIndex(status));
                            mStatusSpinner.setSelectionListener(mSetSelectionListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (mConnectionsView != null) {
                    // A null or empty list hides the connections view; the counter shows the list
                    // size, 0 for null.
                    mConnectionsView.setVisibility(account.selfConnections == null || account.selfConnections.size() <= 0 ? View.GONE : View.VISIBLE);

                    if (mConnectionsCounterTextView != null) {
                        String counterText = String.format(Locale.getDefault(), "%d", account.selfConnections == null ? 0 : account.selfConnections.size());
                        mConnectionsCounterTextView.setText(counterText);
                    }
                }
            }
        }
    }
    
    private AppCompatSpinnerReselect.OnItemSetSelectionListener mSetSelectionListener = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
        @Override
        public void itemSelected(int position) {
            mActionBarToolbar.performClick();
            
            // Maps the picked row back to a status; the invisible entry sends a visibility
            // command, every other entry a status command.
            int status = mStatusAdapter.getStatusInformation(position).status;
            // the invisible entry switches visibility instead of status
            if (status == Status.VISIBILITY_INVISIBLE) {
                Command.VSelfStatusCommand cmd = new Command.VSelfStatusCommand(Command.CommandId.ciSetVisibility);
                cmd.visibility = Visibility.INVISIBLE;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
            else {
                Command.VSelfStatusCommand cmd = new Command.VSelfStatusCommand(Command.CommandId.ciSetStatus);
                cmd.status = status;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        }
    };
    
    private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {
        @Override
        public void imageAddedToCache(String vid) {
            // Only the signed-in account's own avatar triggers a rebind of the navigation header.
            if (VCAccount.getVidStr() != null && VCAccount.getVidStr().equals(vid)) {
                mMainNavigationView.bind(mImageLoader);
            }
        }
    };

    /**
     * Forwards the result to child fragments that implement the callback and are user-visible;
     * super runs only when none received it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean handled = false;
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null && f instanceof ActivityCompat.OnRequestPermissionsResultCallback && f.getUserVisibleHint()) {
                f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                handled = true;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rows show each connection's resource and address; the exit icon sends a close command for
     * that connection id, then closes the dialog.
     */
    public class SelfConnAdapter extends ArrayAdapter<VAccount.SelfConnection> {
        AlertDialog mDialog;
        public SelfConnAdapter(Context context, List<VAccount.SelfConnection> list) {
            super(context, R.layout.item_self_connection, list);
        }

        public void setDialog(AlertDialog dialog) {
            this.mDialog = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused and only inflated when none is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_self_connection, parent, false);
            }
            VAccount.SelfConnection item = getItem(position);
            if (item != null) {
                ((TextView) convertView.findViewById(R.id.connection_title)).setText(item.resource);
                ((TextView) convertView.findViewById(R.id.connection_ip)).setText(item.ip);
                final String connectionId = item.connectionId;
                ((ImageView) convertView.findViewById(R.id.exit_to_app)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Command.VSelfAccountCommand cmd = new Command.VSelfAccountCommand(Command.CommandId.ciConnectClose);
                        cmd.id = connectionId;
                        CommandDispatcher.getInstance().sendCommand(cmd);
                        try {
                            // mDialog is set only after the dialog is shown, hence the null check.
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Keeps references to both list fragments so back handling and listeners can reach them.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter implements SlidingTabLayout.PageIconSource {
        /* package */ ContactListFragment mContactsFragment;
        /* package */ ContactListRecentFragment mRecentFragment;

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Returns the cached fragment for a tab index, or null for any other index or before
         * creation.
         */
        Fragment getActiveFragment(int position) {
            if (position == TAB_INDEX_CONTACTS) {
                return mContactsFragment;
            } else if (position == TAB_INDEX_RECENT) {
                return mRecentFragment;
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates each list once and reuses it; the scroll listener is set on every call.
            if (position == TAB_INDEX_CONTACTS) {
                if (mContactsFragment == null) {
                    mContactsFragment = new ContactListFragment();
                    if (D) Log.d(LOG_TAG, ">>> contacts create contacts");
                }
                if( !VEnvironment.isPhone() ) {
                    if (D) Log.d(LOG_TAG, ">>> dbg activate mOnContactClickListener");
                    mContactsFragment.setOnContactClickListener(mOnContactClickListener);
                }
                mContactsFragment.setOnScrollListener(mOnScrollListener);
                return mContactsFragment;
            }

            if (position == TAB_INDEX_RECENT) {
                if (mRecentFragment == null) {
                    mRecentFragment = ContactListRecentFragment.newInstance();
                    if (D) Log.d(LOG_TAG, ">>> contacts create recent");
                }
                if (D) Log.d(LOG_TAG, ">>> dbg activate " + VEnvironment.isPhone());
                mRecentFragment.setOnRecentContactClickListener(mOnRecentContactClickListener);
                mRecentFragment.setOnScrollListener(mOnScrollListener);
                return mRecentFragment;
            }

            // Only the two tab indices exist; any other position throws.
            throw new IllegalStateException("No fragment at position " + position);
        }
        
        /**
         * The two list types keep their position; any other object returns POSITION_NONE, so
         * notifyDataSetChanged drops it.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof ContactListFragment) {
                return PagerAdapter.POSITION_UNCHANGED;
            } else if (object instanceof ContactListRecentFragment) {
                return PagerAdapter.POSITION_UNCHANGED;
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == TAB_INDEX_CONTACTS) {
                return getString(R.string.contacts);
            }
            if (position == TAB_INDEX_RECENT) {
                return getString(R.string.chats);
            }
            return "";
        }

        /**
         * After recreation FragmentStatePagerAdapter can return restored fragments without calling
         * getItem, so the cached references and scroll listener are refreshed here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case TAB_INDEX_CONTACTS: {
                    mContactsFragment = (ContactListFragment) f;
                    mContactsFragment.setOnScrollListener(mOnScrollListener);
                }
                    break;
                case TAB_INDEX_RECENT:
                    mRecentFragment = (ContactListRecentFragment) f;
                    mRecentFragment.setOnScrollListener(mOnScrollListener);
                    break;
            }
            return f;
        }

        /**
         * The contacts icon is the same in both states; the recent icon changes with selection;
         * other positions get 0.
         */
        @Override
        public int getPageIcon(int position, boolean selected) {
            if(selected) {
                if( position == TAB_INDEX_CONTACTS )
                    return R.drawable.vector_users_outline;
                if( position == TAB_INDEX_RECENT )
                    return R.drawable.recent_chats_outline_white;
            } else {
                if( position == TAB_INDEX_CONTACTS )
                    return R.drawable.vector_users_outline;
                if( position == TAB_INDEX_RECENT )
                    return R.drawable.recent_chats_outline_blue;
            }
            return 0;
        }
    }
    
    public VBaseFragment.IBaseFragment getActiveVFragment() {
        return null;
    }

    /**
     * Each action looks the contact up again by vid and does nothing when it is gone; dialogs are
     * kept in fields so onDestroy can dismiss them.
     */
    private ContactBottomSheetView.Listener mContactBottomSheetClickListener = new ContactBottomSheetView.Listener() {
        @Override
        public void setNotifications(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                mNotificationsDialog = VCContact.setNotificationMode(getActivity().getSupportFragmentManager(), contactItem);
            }
        }

        @Override
        public void setContactVisibility(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                mVisibilityDialog = UtilsContactList.showVisibilityDialog(getActivity().getSupportFragmentManager(), contactItem);
            }
        }

        @Override
        public void rename(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                UtilsContactList.renameContact(getActivity(), contactItem);
            }
        }

        @Override
        public void moveToGroup(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                mMoveToGroupDialog = UtilsContactList.moveContactToGroup(getActivity(), contactItem);
            }
        }

        @Override
        public void showInformation(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                VCContactList.showContactInfo(contactItem.vid);
            }
        }

        @Override
        public void showSecurity(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                // The controller is told first, then ContactSecurityActivity starts with the vid
                // under the "VID" key.
                VCContactList.showContactSecurity(contactItem.vid);

                Intent intent = new Intent(getActivity(), ContactSecurityActivity.class);
                intent.putExtra("VID", vid);
                startActivity(intent);
            }
        }

        @Override
        public void removeFromRecent(String vid) {
            VCContact.removeFromRecent(vid);
        }

        @Override
        public void toggleNeverShowInRecent(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                // Inverts the contact's current flag; the blacklist toggle below works the same
                // way.
                VCContact.setVisibleInRecent(contactItem.vid, !contactItem.is_visible_in_recent_mode);
            }
        }

        @Override
        public void toggleBlacklist(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                VCContact.setBlackListMode(contactItem.vid, !contactItem.blacklist);
            }
        }

        @Override
        public void removeContact(String vid) {
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null) {
                UtilsContactList.removeContact(getActivity(), contactItem);
            }
        }
    };

    private AddBottomSheetView.Listener mAddBottomSheetClickListener = new AddBottomSheetView.Listener() {
        @Override
        public void onAddContact() {
            addContact();
        }

        @Override
        public void onAddGroup() {
            addGroup();
        }

        @Override
        public void onAddGroupChat() {
            addChat();
        }

        @Override
        public void onTellAbout() {
            tellAFriend();
        }

        // Tries the store app link for this package first and falls back to the web page when no
        // activity can open it.
        @Override
        public void onRateUs() {
            final String appPackageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };
    
    private View.OnClickListener mAddActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAddMenu();
        }
    };
    
    /**
     * Each entry forwards to the same helper the drawer and toolbar buttons use, except transfers,
     * which call FilesUtils.showRecentFiles.
     */
    private MoreBottomSheetView.Listener mMoreBottomSheetClickListener = new MoreBottomSheetView.Listener() {
        @Override
        public void onLock() {
            lockApplication();
        }

        @Override
        public void onSettings() {
            VCApplicationController.showOptions();
        }

        @Override
        public void onPasswords() {
            showPasswordManager();
        }

        @Override
        public void onNotes() {
            showNotes();
        }

        @Override
        public void onFiles() {
            showFileManager();
        }

        @Override
        public void onTransfers() {
            FilesUtils.showRecentFiles();
        }

        @Override
        public void onCalendar() {
            showCalendar();
        }
    };
}
