/*
 * Shows a contact list beside a history pane and keeps the pane pointed at the selected contact.
 * The active contact id comes from the saved state or the launching intent's "vid" extra.
 * setContact reapplies it on each resume, and it changes when a contact is clicked or when "show
 * all history" passes an empty id. setContact either updates the fragment declared in the layout
 * or creates, shows or updates one in the history container and hides the placeholder views;
 * removeHistoryFragment shows them again. Page index and period are recorded through the save
 * methods, written to the instance state and pushed back into the layout fragment by onStart and
 * restorePagePosition.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.fragments.ContactListFragment;
import com.belmedex.client.fragments.HistoryFragment;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.cache.Android;

public class HistoryActivity extends BaseActivity implements ImageLoader.ImageLoaderControlListener {
    private static final String LOG_TAG = "HistoryActivity";

    private final String PAGE_INDEX = "PageIndex";
    private final String SEARCH_PERIOD = "SearchPeriod";

    /**
     * -1 means no page index has been recorded, and onStart and restorePagePosition skip restoring
     * while it stays -1.
     */
    private int mLastPageIndex = -1;
    /**
     * -1 means no period has been recorded, and restorePagePosition skips the period while it
     * stays -1.
     */
    private int mLastPeriod = -1;
    private static final String ACTIVE_CONTACT_VID = "ACTIVE_CONTACT_VID";
    private static final String NO_ACTIVE_CONTACT_VID = "NO_ACTIVE_CONTACT_VID";
    /**
     * Fragment declared in the layout as fragment_history, looked up once in onCreate. When it is
     * null, setContact takes the container path instead.
     */
    private HistoryFragment mHistoryFragment;

    private ImageLoader mImageLoader;
    private View mContactsLayoutDiffVisibility;
    private View mContactNotSelectedLayout;

    /**
     * Id of the contact whose history is shown. When it is null, onResume applies nothing; the
     * show all history menu item sets it to an empty string.
     */
    private String mActiveVID;

    @Override
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the window secure, which blocks screenshots, unless the build is debuggable or the
        // screenshot flag is set. A failure here is only logged.
        if (!VEnvironment.isDebuggable() && !Android.sIsAllowScreenshotIsSet) {
            try {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setContentView(R.layout.activity_history);
        mHistoryFragment = (HistoryFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_history);
        // Saved state takes precedence over the intent, so after recreation the "vid" extra is
        // ignored. Each key is read only if present, so missing keys keep the -1 or null defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ACTIVE_CONTACT_VID))
                mActiveVID = savedInstanceState.getString(ACTIVE_CONTACT_VID);
            if (savedInstanceState.containsKey(PAGE_INDEX))
                mLastPageIndex = savedInstanceState.getInt(PAGE_INDEX);
            if (savedInstanceState.containsKey(SEARCH_PERIOD))
                mLastPeriod = savedInstanceState.getInt(SEARCH_PERIOD);
        } else {
            if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null)
                mActiveVID = getActivity().getIntent().getExtras().getString("vid");
        }

        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "mActiveVID - " + mActiveVID);
        }

        // Thumbnail loader sized to the contact avatar width and exposed through getImageLoader.
        // The lifecycle methods below pause, resume, flush and close it.
        mImageLoader = ImageLoaderUtils.createContactThumbLoader(this, getSupportFragmentManager(),
                "ContactListFragmentCacheTag", R.drawable.vector_profile_contact_outline_bg_48dp,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));

        // Errors while wiring the contact list are only logged, so the history screen still opens.
        try {
            initContactList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Either view may be null here; setContact and removeHistoryFragment check for that before
        // changing their visibility.
        mContactsLayoutDiffVisibility = (View) findViewById(R.id.contacts_layout_diff_visibility);
        mContactNotSelectedLayout = (View) findViewById(R.id.contact_not_selected_layout);

    }

    /**
     * Removes whatever fragment sits in the history container with a close transition, then shows
     * the placeholder views again. mHistoryFragment and mActiveVID are left unchanged.
     */
    public void removeHistoryFragment() {
        if (VEnvironment.isDebuggable()) {
            Log.d(LOG_TAG, "removeDialogFragment");
        }
        try {
            HistoryFragment historyFr = getHistoryFragment();
            if (historyFr != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fragmentTransaction.remove(historyFr);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mContactsLayoutDiffVisibility != null)
            mContactsLayoutDiffVisibility.setVisibility(View.VISIBLE);
        if (mContactNotSelectedLayout != null)
            mContactNotSelectedLayout.setVisibility(View.VISIBLE);
    }
    /**
     * With a layout fragment, the fragment is updated in place and marked not closable. Otherwise
     * the container fragment is created with replace or shown if already added, then given the id
     * and marked closable, and the placeholders are hidden. Any exception is dropped.
     */
    private void setContact(String contact) {
        try {
            if (mHistoryFragment != null) {
                mHistoryFragment.setClosable(false);
                mHistoryFragment.setContact(contact);
            } else {
                HistoryFragment historyFr = getHistoryFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = null;
                fragmentTransaction = fragmentManager.beginTransaction();

                // First selection: a new closable fragment goes into the container with an open
                // transition.
                if (historyFr == null) {
                    Log.d(LOG_TAG, "history fragment not found");
                    historyFr = HistoryFragment.newInstance(contact, true);
                    fragmentTransaction.replace(R.id.history_fragment_container, historyFr);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    // A fragment that is found but not yet added is not shown. It still receives
                    // the contact below, and the transaction is committed with no operations.
                    if (historyFr.isAdded()) {
                        fragmentTransaction.show(historyFr);
                        Log.d(LOG_TAG, "history fragment isAdded ac");
                    } else {
                        Log.d(LOG_TAG, "history fragment notAdded ac");
                    }
                }
                if (historyFr != null) {
                    historyFr.setContact(contact);
                    historyFr.setClosable(true);
                }
                fragmentTransaction.commit();

                if (mContactsLayoutDiffVisibility != null)
                    mContactsLayoutDiffVisibility.setVisibility(View.GONE);
                if (mContactNotSelectedLayout != null)
                    mContactNotSelectedLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }
    /**
     * The container fragment gets the result first. A failure there is logged and does not stop
     * the base class call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (getHistoryFragment() != null)
                getHistoryFragment().onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whatever fragment sits in the history container, unlike getCurrentHistoryFragment,
     * which returns the fragment from the layout.
     */
    private HistoryFragment getHistoryFragment() {
        return (HistoryFragment) getSupportFragmentManager()
                .findFragmentById(R.id.history_fragment_container);
    }

    public HistoryFragment getCurrentHistoryFragment() {
        return mHistoryFragment;
    }

    @Override
    public String getBelmedexEntity() {
        return "VHistory";
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mImageLoader != null)
            mImageLoader.setExitTasksEarly(false);
        // Runs on every resume, so the last active contact is reapplied each time the activity
        // returns to the foreground.
        if (mActiveVID != null) {
            setContact(mActiveVID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending image work and writes the cache out while the activity is in the
        // background.
        if (mImageLoader != null) {
            mImageLoader.setExitTasksEarly(true);
            mImageLoader.flushCache();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mImageLoader != null)
            mImageLoader.setExitTasksEarly(false);
        // Reapplies the recorded page to the layout fragment with false, whereas
        // restorePagePosition passes true.
        if (mLastPageIndex != -1 && mHistoryFragment != null)
            mHistoryFragment.setPage(mLastPageIndex, false);
    }
    public void saveCurrentPageIndex(int index) {
        mLastPageIndex = index;
    }
    public void saveCurrentPeriod(int period) {
        mLastPeriod = period;
    }

    /**
     * Runs only when the layout has a contact list fragment. It rebuilds that list's toolbar with
     * a back arrow and the history menu, and routes contact clicks into the history pane.
     */
    private void initContactList() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_contactlist);

        if (f != null) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.contacts_toolbar);

            if (toolbar != null) {
                // Clears the toolbar's child views before the title, navigation icon and menu are
                // set.
                toolbar.removeAllViews();
                toolbar.setTitle(R.string.contacts_list);

                toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
                toolbar.inflateMenu(R.menu.options_contactlist_history_tablet);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stores an empty id, so each later resume reapplies it too. Returning
                        // false leaves the click reported as unhandled.
                        if (item != null && item.getItemId() == R.id.menu_show_all_history) {
                            mActiveVID = "";
                            setContact("");
                        }
                        return false;
                    }
                });
            }

            ContactListFragment fr = (ContactListFragment) f;
            fr.setOnContactClickListener(new ContactListFragment.OnContactClickListener() {
                @Override
                public void onContactClick(String vid) {
                    // The click is remembered for later resumes. An existing container fragment
                    // just gets the new id; otherwise setContact builds or updates the pane.
                    mActiveVID = vid;
                    if (getHistoryFragment() != null)
                        getHistoryFragment().setContact(vid);
                    else
                        setContact(vid);
                }
            });

            fr.removeFooter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the cache and drops the loader, so the null checks in the other lifecycle
            // methods skip it.
            if (mImageLoader != null) {
                mImageLoader.closeCache();
                mImageLoader = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // finish runs even when the default handling only popped a fragment, so back always leaves
        // this screen.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id held by the layout fragment, falling back to the container fragment, rather
        // than mActiveVID. Page index and period are written even while they are still -1.
        HistoryFragment fr = mHistoryFragment;
        if (fr == null)
            fr = getHistoryFragment();
        if (fr != null)
            outState.putString(ACTIVE_CONTACT_VID, fr.getVIDStr());
        else
            outState.putString(NO_ACTIVE_CONTACT_VID, "");
        outState.putInt(PAGE_INDEX, mLastPageIndex);
        outState.putInt(SEARCH_PERIOD, mLastPeriod);
    }
    /**
     * Pushes the recorded period, then the recorded page, into the layout fragment. Each step is
     * skipped while its value is -1 or there is no layout fragment.
     */
    public void restorePagePosition() {
        if (mLastPeriod != -1 && mHistoryFragment != null)
            mHistoryFragment.setPeriod(mLastPeriod);
        if (mLastPageIndex != -1 && mHistoryFragment != null)
            mHistoryFragment.setPage(mLastPageIndex, true);
    }

    /**
     * This screen has no chat avatar loader, so callers get null.
     */
    @Override
    public ImageLoader getChatAvatarLoader() {
        return null;
    }
}
