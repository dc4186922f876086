/*
 * Implements a contacts screen that lets the user browse a directory tree, search users by a
 * chosen category, and collect users into a selection to be added. All state lives in the shared
 * VSearchContacts object obtained from VDataStore: current base_dn, per-directory result maps,
 * selected_contacts, and loading flags. User actions send Command objects through
 * CommandDispatcher, and results appear when bind() is called again and copies that state into the
 * views and the ContactsAdapter. Selected users appear as text labels in a horizontal strip with a
 * counter and a button that calls Listener.addUsers. Every view reference is looked up in
 * onFinishInflate, so that must finish before any other method is called.
 */
package com.belmedex.client.views.searchcontacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.utils.AnimationUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.BTCoordinatorLayout;
import com.belmedex.client.views.custom.FooterItemView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The layout must contain every id looked up in onFinishInflate, because later methods dereference
 * those views without null checks.
 */
public class SearchContactsUsersView extends RelativeLayout {
    
    
    final private static String LOG_TAG = "SearchContactsUsersView";
    
    /**
     * May be null; every place that calls back through it checks first, so the screen still works
     * without one.
     */
    private Listener mListener;
    private Toolbar mToolbar;
    private Toolbar mSearchToolbar;
    private ViewGroup mSearchViewGroup;
    private View mBeginSearchView;
    private TextInputLayout mSearchQueryTextInput;
    private EditText mSearchQueryEditText;
    private EditText mSearchFirstNameEditText;
    private EditText mSearchMiddleNameEditText;
    private EditText mSearchLastNameEditText;
    private TextView mReceiverCounterView;
    private HorizontalScrollView mSelectedContactsScrollView;
    private LinearLayout mSelectedcontactView;
    private FloatingActionButton mDoAddUsersButton;
    private RecyclerView mRrecyclerView;
    private ContactsAdapter mContactsAdapter;
    private TextView mNoContactsTextView;
    private LinearLayout mNameLayout;
    private FrameLayout mBottomSheetContainer;
    private BTCoordinatorLayout mCoordinatorLayout;
    private SearchContactsUserDetailsView mUserDetailsView;
    private TextView mConnectionLostTextView;
    
    /**
     * Caches the shared VSearchContacts without holding it alive; bind re-obtains it from
     * VDataStore whenever the reference is unset or has been cleared.
     */
    private WeakReference<VSearchContacts> mSearchContactsRef;
    /**
     * Read by mUserDetailsRunnable when it runs, not when it is posted, so it must hold the user
     * to show by that time.
     */
    private VSearchContacts.User mUser;

    /**
     * Runs mUserDetailsRunnable on the thread that created this view; setVisibility drops any
     * pending run when the view is hidden.
     */
    private Handler mUserDetailsHandler = new Handler();
    private Runnable mUserDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the container first keeps at most one details sheet on screen, even if the
            // runnable runs twice.
            mBottomSheetContainer.removeAllViews();
            mUserDetailsView = (SearchContactsUserDetailsView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_searchcontacts_user_details, null);
            mUserDetailsView.bind(mUser);
            mCoordinatorLayout = new BTCoordinatorLayout(getContext(), new BTCoordinatorLayout.Listener() {
                @Override
                public void onHide() {
                    // A null mCoordinatorLayout is how onBackPressed knows the sheet is closed, so
                    // it is cleared here; the early return makes a repeated onHide a no-op.
                    if (mCoordinatorLayout == null) return;
                    mCoordinatorLayout = null;
                    // The selection strip, counter and add button were hidden when the sheet
                    // opened, so they are restored only when there is a selection to show.
                    if (mSelectedcontactView.getVisibility() == View.VISIBLE) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            AnimationUtils.slideInByY(mSelectedContactsScrollView, mSlideAnimationEnd);
                            AnimationUtils.Android.scaleIn(mReceiverCounterView, 100, 1);
                            AnimationUtils.Android.scaleIn(mDoAddUsersButton, 100, 1);
                        } else {
                            // Just change visibility
                            mReceiverCounterView.setVisibility(mSelectedcontactView.getVisibility());
                            mDoAddUsersButton.setVisibility(mSelectedcontactView.getVisibility());
                        }
                    }
                }
            });
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mCoordinatorLayout.setLayoutParams(layoutParams);
            mBottomSheetContainer.addView(mCoordinatorLayout);
            mCoordinatorLayout.setChild(mUserDetailsView);
            // While the details sheet covers the list, the selection strip slides out and the
            // counter and add button scale out, but only when something is selected. The onHide
            // callback above reverses this.
            if (mSelectedcontactView.getVisibility() == View.VISIBLE) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    AnimationUtils.slideOutByY(mSelectedContactsScrollView, mSlideAnimationEnd);
                    AnimationUtils.Android.scaleOut(mReceiverCounterView, 100, 1);
                    AnimationUtils.Android.scaleOut(mDoAddUsersButton, 100, 1);
                } else {
                    // Just change visibility
                    mReceiverCounterView.setVisibility(View.INVISIBLE);
                    mDoAddUsersButton.setVisibility(View.INVISIBLE);
                }
                
            }
        }
    };
    
    /**
     * Passed to both slide animations; both callbacks do nothing, so no code waits for a slide to
     * finish.
     */
    private AnimatorListenerAdapter mSlideAnimationEnd = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * Built once in bind from the server's search_fields and then reused as the hint for the ALL
     * category; null means bind has not built it yet.
     */
    private String mSearchHint = null;
    /**
     * Posted 300 ms after bind decides to show the empty message. It animates only when the text
     * view has not been set GONE, because beginSearch uses GONE to hide the message completely.
     */
    private Runnable mShowNoContactsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNoContactsTextView.getVisibility() != View.GONE) {
                AnimationUtils.showHideWithAlpha(mNoContactsTextView, 300);
            }
        }
    };
    
    /**
     * Adding and cancelling both go through onUserAddClicked, which toggles membership in
     * selected_contacts, so the two callbacks behave the same.
     */
    private SearchContactsUserView.Listener mOnContactAddListener = new SearchContactsUserView.Listener() {
        @Override
        public void onAdd(VSearchContacts.User user) {
            onUserAddClicked(user);
            // mAllData holds rows in adapter order, so the index of the user is its row position,
            // and rebinding that row refreshes its checked state.
            mContactsAdapter.notifyItemChanged(mContactsAdapter.mAllData.indexOf(user));
        }

        @Override
        public void onCancelAdd(VSearchContacts.User user) {
            onUserAddClicked(user);
            mContactsAdapter.notifyItemChanged(mContactsAdapter.mAllData.indexOf(user));
        }
    };

    /**
     * Shows the connection-lost banner while disconnected and removes it from layout otherwise.
     */
    public void bindDisconnectedState(boolean isDisconnected) {
        mConnectionLostTextView.setVisibility(isDisconnected ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Only the super call happens here; all child lookups wait for onFinishInflate, when the
     * children exist.
     */
    public SearchContactsUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor there is no VDataStore or dispatcher to talk to, so setup stops
        // here.
        if (isInEditMode()) {
            return;
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setTitle(R.string.contacts_list);
        mToolbar.inflateMenu(R.menu.search_contacts_main);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                // The search action moves from directory browsing into search mode.
                case R.id.menu_search:
                    beginSearch();
                    return true;
                default:
                    return false;
                }
            }
        });
        
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBackPressed();
                }
            }
        });

        mBeginSearchView = findViewById(R.id.begin_search_view);
        mSearchViewGroup = (ViewGroup) findViewById(R.id.search_layout);
        // Search mode starts hidden, so the screen opens in browse mode with the main toolbar
        // showing.
        mSearchViewGroup.setVisibility(View.GONE);
        mBeginSearchView.setVisibility(View.GONE);
        
        // search toolbar
        mSearchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        // The overflow menu of the search toolbar is the category filter, so it gets a filter icon
        // instead of the default dots.
        mSearchToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.vector_ic_tune_black_24dp));
        mSearchToolbar.setTitle(R.string.add_contact);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mSearchToolbar.inflateMenu(R.menu.search_contacts_filter);
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBackPressed();
                }
            }
        });
        // Each filter item stores its category ordinal into the shared VSearchContacts, so
        // doSearch and bindSearchFilter read the choice from there rather than from the menu.
        mSearchToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
                // Returning false without shared state leaves the click unhandled and changes
                // nothing.
                if (searchContacts == null) return false;

                boolean itemSelected = false;
                switch (item.getItemId()) {
                case R.id.menu_search_all_categories:
                    searchContacts.search_category = VSearchContacts.SearchCategory.ALL.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_login:
                    searchContacts.search_category = VSearchContacts.SearchCategory.LOGIN.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_email:
                    searchContacts.search_category = VSearchContacts.SearchCategory.EMAIL.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_nickname:
                    searchContacts.search_category = VSearchContacts.SearchCategory.NICKNAME.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_job_title:
                    searchContacts.search_category = VSearchContacts.SearchCategory.POSITION.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_full_name:
                    searchContacts.search_category = VSearchContacts.SearchCategory.FULLNAME.ordinal();
                    itemSelected = true;
                    break;
                case R.id.menu_search_department:
                    searchContacts.search_category = VSearchContacts.SearchCategory.DEPARTMENT.ordinal();
                    itemSelected = true;
                    break;
                default:
                    break;
                }
                if (itemSelected) {
                    // The refresh is posted so that it runs after this handler returns;
                    // bindSearchFilter then sets the checked item and hint from the stored
                    // category.
                    mSearchToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            bindSearchFilter();
                        }
                    });
                } 
                // Unknown items return false so the toolbar's default handling still applies to
                // them.
                return itemSelected;
            }
        });


        mNoContactsTextView = (TextView) findViewById(R.id.no_contacts);
        mRrecyclerView = (RecyclerView) findViewById(R.id.contacts_list);
        // The animator must be set before the adapter starts issuing change notifications.
        UIUtils.initRecyclerViewAnimator(mRrecyclerView);
        mContactsAdapter = new ContactsAdapter();
        mRrecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRrecyclerView.setAdapter(mContactsAdapter);
        
        mReceiverCounterView = (TextView) findViewById(R.id.receiver_counter);
        // The counter starts at zero; updateCABTitle keeps it in step with selected_contacts
        // afterwards.
        mReceiverCounterView.setText(String.valueOf(0));
        mSelectedContactsScrollView = (HorizontalScrollView) findViewById(R.id.receivers_scroll);
        mSelectedcontactView = (LinearLayout) findViewById(R.id.receivers_container);
        mDoAddUsersButton = (FloatingActionButton) findViewById(R.id.send_button);
        mDoAddUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.addUsers();
                }
            }
        });

        mSearchQueryTextInput = (TextInputLayout) findViewById(R.id.search_query_layout);
        mSearchQueryEditText = (EditText) findViewById(R.id.search_query_view);
        // Tapping the begin-search view runs the query; there is no search on each keystroke.
        mBeginSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        
        mNameLayout = (LinearLayout) findViewById(R.id.name_layout);        
        // The name fields are hidden until the FULLNAME category is chosen; bindSearchFilter swaps
        // them with the single query field.
        mNameLayout.setVisibility(View.GONE);
        
        mSearchFirstNameEditText = (EditText) mNameLayout.findViewById(R.id.search_first_name_view);
        mSearchMiddleNameEditText = (EditText) mNameLayout.findViewById(R.id.search_middle_name_view);
        mSearchLastNameEditText = (EditText) mNameLayout.findViewById(R.id.search_last_name_view);

        mBottomSheetContainer = (FrameLayout) findViewById(R.id.bottomsheet_container);

        // Applies the category already stored in VSearchContacts, so a category chosen earlier is
        // shown on reopening.
        bindSearchFilter();
        
        mConnectionLostTextView = (TextView) findViewById(R.id.connection_lost_textview);
        mConnectionLostTextView.setVisibility(View.GONE);
    }

    /**
     * Sends a search for the current category and directory. All four text fields are sent
     * whatever the category is, so the receiver has to pick the fields it needs.
     */
    private void doSearch() {

        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts == null) return;
        // Replacing the result maps with empty ones means a bind before the answer arrives shows
        // no stale rows from the previous search or directory.
        searchContacts.directories = new HashMap <String, ArrayList < VSearchContacts.Directory > >();
        searchContacts.users = new HashMap <String, ArrayList < VSearchContacts.User > >();

        Command.VSearchContactsCommand command = new Command.VSearchContactsCommand(Command.CommandId.CiSearch);
        command.search_category = searchContacts.search_category;
        command.base_dn = searchContacts.base_dn;
        command.search_query = mSearchQueryEditText.getText().toString();
        command.first_name = mSearchFirstNameEditText.getText().toString();
        command.middle_name = mSearchMiddleNameEditText.getText().toString();
        command.last_name = mSearchLastNameEditText.getText().toString();
        CommandDispatcher.getInstance().sendCommand(command);

    }

    /**
     * Enters search mode. A GONE main toolbar is the marker that bind and onBackPressed test to
     * tell search mode from browse mode.
     */
    private void beginSearch() {
        mNoContactsTextView.setVisibility(View.GONE);
        mToolbar.setVisibility(View.GONE);
        mSearchViewGroup.setVisibility(View.VISIBLE);

        mBeginSearchView.setVisibility(View.VISIBLE);

        // With null lists the adapter holds only its footer row, so the old results vanish until
        // the search returns.
        mContactsAdapter.setData(null, null, false);
    }
    
    /**
     * Syncs the query inputs, checked menu item and hint with the stored search_category. Does
     * nothing before the shared state exists.
     */
    private void bindSearchFilter() {
        
        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts == null) return;
            
        // FULLNAME replaces the single query field with separate first, middle and last name
        // fields; every other category uses the single field.
        if (searchContacts.search_category == VSearchContacts.SearchCategory.FULLNAME.ordinal()) {
            mSearchQueryTextInput.setVisibility(View.GONE);
            mNameLayout.setVisibility(View.VISIBLE);
        } else {
            mSearchQueryTextInput.setVisibility(View.VISIBLE);
            mNameLayout.setVisibility(View.GONE);
        }
        
        if (searchContacts.search_category == VSearchContacts.SearchCategory.ALL.ordinal()) {
            selectMenuItem(R.id.menu_search_all_categories);
            // When bind has not built mSearchHint yet, a generic all-categories hint is shown
            // instead.
            if (TextUtils.isEmpty(mSearchHint)) {
                mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_all_categories_hint));
            } else {
                mSearchQueryTextInput.setHint(mSearchHint);
            }
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.LOGIN.ordinal()) {
            selectMenuItem(R.id.menu_search_login);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_login_hint));
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.EMAIL.ordinal()) {
            selectMenuItem(R.id.menu_search_email);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_email_hint));
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.NICKNAME.ordinal()) {
            selectMenuItem(R.id.menu_search_nickname);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_nickname_hint));
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.POSITION.ordinal()) {
            selectMenuItem(R.id.menu_search_job_title);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_job_title_hint));
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.FULLNAME.ordinal()) {
            // No hint is set for FULLNAME because the query field it belongs to is hidden.
            selectMenuItem(R.id.menu_search_full_name);
            mNameLayout.setVisibility(View.VISIBLE);
        } else if (searchContacts.search_category == VSearchContacts.SearchCategory.DEPARTMENT.ordinal()) {
            selectMenuItem(R.id.menu_search_department);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_department));
        }
    }

    /**
     * Does nothing if the menu or item is absent, so ids of items not in the inflated menu are
     * ignored.
     */
    private void selectMenuItem(int menuItem) {
        Menu menu = mSearchToolbar.getMenu();
        if (menu != null) {
            if (menu.findItem(menuItem) != null) {
                menu.findItem(menuItem).setChecked(true);
            }
        }
    }    
    
    /**
     * Adds one label for the user to the selection strip and records the user in selected_contacts
     * under its login. Does nothing for a null user or without shared state.
     */
    private void addToList(VSearchContacts.User user) {
        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts == null || user == null) return;
        
        TextView view = new TextView(getContext());
        view.setMaxLines(1);
        view.setTextColor(Android.getColor(getContext(), R.color.window_background));
        view.setPadding(0, 0, Android.dpToSz(8), 0);
        // Shows the nickname, or the login when the nickname is empty.
        view.setText(TextUtils.isEmpty(user.nickname) ? user.login : user.nickname);
        // The login tag lets onUserAddClicked find this exact label again with findViewWithTag
        // when the user is deselected.
        view.setTag(user.login);
        // Inserting at index 0 puts the most recent selection first, at the left of the strip.
        mSelectedcontactView.addView(view, 0);//like a stack

        // Keyed by login, so selecting the same login again replaces the stored user instead of
        // adding a duplicate entry.
        searchContacts.selected_contacts.put(user.login, user);

    }
    
    /**
     * Asks for a user's details, passing a new empty temp file in the cache directory as the place
     * to write the avatar. If the file cannot be created, the command is still sent, just without
     * a path being set.
     */
    private void userClicked(VSearchContacts.User user) {

        hideInputMethod();

        Command.VSearchContactsCommand command = new Command.VSearchContactsCommand(Command.CommandId.CiShowUserInfo);
        command.login = user.login;
        try {
            File photoFile = File.createTempFile("tmp", null, getContext().getCacheDir());
            command.avatar_filename = photoFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Toggles a user in or out of the selection and then refreshes the counter. Users flagged
     * alreadyInList cannot be toggled at all.
     */
    private void onUserAddClicked(VSearchContacts.User user) {

        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts == null || user == null || user.alreadyInList) return;

        // On removal both the map entry and the tagged label go; a missing label is tolerated.
        if (searchContacts.selected_contacts.containsKey(user.login)) {
            searchContacts.selected_contacts.remove(user.login);
            View view = mSelectedcontactView.findViewWithTag(user.login);
            if (view != null) mSelectedcontactView.removeView(view);
        } else {
            addToList(user);
        }

        updateCABTitle();
    }
    
    /**
     * Shows the selection strip, counter and add button only while selected_contacts is non-empty,
     * and writes the count. With no shared state the count is treated as zero.
     */
    private void updateCABTitle() {
        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        int size = (searchContacts == null) ? 0 : searchContacts.selected_contacts.size();
        // At zero the strip is emptied, so no label can outlive its map entry.
        if (size == 0) {
            mSelectedcontactView.removeAllViews();
        }

        mSelectedcontactView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        mReceiverCounterView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        mDoAddUsersButton.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        mReceiverCounterView.setText(String.valueOf(size));
    }
    
    /**
     * Rebuilds the strip from selected_contacts, because the labels are views of this instance
     * while the selection lives in shared state. Then refreshes the counter and binds the list.
     */
    public void onStart() {
        mSelectedcontactView.removeAllViews();
        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts != null) {
            for(Map.Entry<String, VSearchContacts.User> entry : searchContacts.selected_contacts.entrySet()) {
                addToList(entry.getValue());
            }
        }
        updateCABTitle();
        bind();
    }
    
    /**
     * Copies shared state into the screen; it is called again after every navigation and should be
     * called whenever the data changes.
     */
    public void bind() {

        if ( mSearchContactsRef == null || mSearchContactsRef.get() == null) {
            VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
            if (searchContacts == null) return;
            mSearchContactsRef = new WeakReference<VSearchContacts>(searchContacts);
        }
        
        
        // This block runs only until mSearchHint is set, which happens on the first bind that
        // finds shared state. The hint is the login label followed by ", " and the lowercased
        // label of each supported field. For example, with EMAIL and NICKNAME supported it is the
        // login label, then the email label, then the nickname label.
        if (mSearchHint == null) {
            mSearchHint = getContext().getString(R.string.search_contacts_login);
            
            if (mSearchContactsRef.get().search_fields.contains(VSearchContacts.SearchCategory.EMAIL)) {
                mSearchHint += ", " + getContext().getString(R.string.search_contacts_email).toLowerCase();
            }
            if (mSearchContactsRef.get().search_fields.contains(VSearchContacts.SearchCategory.NICKNAME)) {
                mSearchHint += ", " + getContext().getString(R.string.search_contacts_nickname).toLowerCase();
            }
            if (mSearchContactsRef.get().search_fields.contains(VSearchContacts.SearchCategory.POSITION)) {
                mSearchHint += ", " + getContext().getString(R.string.search_contacts_job_title).toLowerCase();
            }
            if (mSearchContactsRef.get().search_fields.contains(VSearchContacts.SearchCategory.FULLNAME)) {
                mSearchHint += ", " + getContext().getString(R.string.search_contacts_full_name).toLowerCase();
            }

            if (mSearchContactsRef.get().search_category == VSearchContacts.SearchCategory.ALL.ordinal()) {
                mSearchQueryTextInput.setHint(mSearchHint);
            }
            // Without LDAP there is no directory tree to browse, so the screen goes straight to
            // search mode.
            if (!mSearchContactsRef.get().is_ldap_enabled) {
                mNoContactsTextView.setVisibility(View.GONE);
                mToolbar.setVisibility(View.GONE);
                mSearchViewGroup.setVisibility(View.VISIBLE);
                mBeginSearchView.setVisibility(View.VISIBLE);
            }
        }

        if (mListener != null) {
            // The listener decides how to show that an add request is in progress; here it is only
            // told which state applies.
            if (mSearchContactsRef.get().adding_users) {
                mListener.showAddingUsersView();
            } else {
                mListener.hideAddingUsersView();
            }
        }
        // Hides filter menu items for categories the server does not support; login is always
        // offered.
        bindSearchFields(mSearchContactsRef.get());

        // setLogin is a one-shot request to search for a given login. The flag is cleared before
        // doSearch, so the search happens once even though later binds follow.
        if (mSearchContactsRef.get().setLogin) {
                beginSearch();
                mSearchQueryEditText.setText(mSearchContactsRef.get().login);
                mSearchContactsRef.get().setLogin = false;
                doSearch();
        } else {
            // Both maps are keyed by directory DN, so only the rows of the current base_dn are
            // shown; a missing key yields null and just that part is left out.
            mContactsAdapter.setData(mSearchContactsRef.get().directories.get(mSearchContactsRef.get().base_dn),
                    mSearchContactsRef.get().users.get(mSearchContactsRef.get().base_dn),
                    mSearchContactsRef.get().has_more);

            String noContactsText;
            boolean showMessage;

            // getItemCount includes the footer row, so subtracting 1 counts directories, users and
            // any has-more row.
            int contactsCount = mContactsAdapter.getItemCount() - 1;
            if (mToolbar.getVisibility() == View.GONE) {
                // In search mode the message waits for the search to finish, so an empty list
                // during the search shows nothing.
                showMessage = !mSearchContactsRef.get().searching_users && (contactsCount == 0);
                if (mNameLayout.getVisibility() == View.VISIBLE) {
                    // The three name parts are joined with single spaces and only the ends are
                    // trimmed. For example, first "Ann", an empty middle name and last "Lee" give
                    // "Ann  Lee" with two inner spaces.
                    String name = mSearchFirstNameEditText.getText().toString() + " " +
                            mSearchMiddleNameEditText.getText().toString() + " " +
                            mSearchLastNameEditText.getText().toString();
                    noContactsText = String.format(getContext().getString(R.string.search_contacts_no_results_found_for), name.trim());
                } else {
                    noContactsText = String.format(getContext().getString(R.string.search_contacts_no_results_found_for), mSearchQueryEditText.getText().toString());

                }
            } else {
                noContactsText = getContext().getString(R.string.search_contacts_no_contacts);
                // In browse mode the message also waits for directory loading to finish.
                showMessage = (contactsCount == 0) && !mSearchContactsRef.get().loading_dirs && !mSearchContactsRef.get().searching_users;
            }

            mNoContactsTextView.setText(noContactsText);
            // Any earlier pending show is dropped first, so repeated binds never stack runnables.
            mNoContactsTextView.removeCallbacks(mShowNoContactsRunnable);
            if (showMessage) {
                mNoContactsTextView.postDelayed(mShowNoContactsRunnable, 300L);
            } else {
                mNoContactsTextView.removeCallbacks(mShowNoContactsRunnable);
                // INVISIBLE, not GONE, keeps the view eligible for mShowNoContactsRunnable on a
                // later bind.
                mNoContactsTextView.setVisibility(View.INVISIBLE);
            }

            // directory's name in Toolbar if it exists
            if (mSearchContactsRef.get().names_info.containsKey(mSearchContactsRef.get().base_dn)) {
                mToolbar.setTitle(mSearchContactsRef.get().names_info.get(mSearchContactsRef.get().base_dn));
                mSearchToolbar.setTitle(mSearchContactsRef.get().names_info.get(mSearchContactsRef.get().base_dn));
            } else {
                // Directories without a recorded name, including the root, show the default
                // titles.
                mToolbar.setTitle(R.string.contacts_list);
                mSearchToolbar.setTitle(R.string.add_contact);
            }

            // The check-answer result is delivered once and then cleared. If no listener is set,
            // it stays stored so a later bind can deliver it.
            if (!TextUtils.isEmpty(mSearchContactsRef.get().check_answer_result_login)) {
                if (mListener != null) {
                    mListener.onCheckAnswerResult(mSearchContactsRef.get().check_answer_result_login,
                            mSearchContactsRef.get().check_answer_result_is_answer_matched);
                    mSearchContactsRef.get().check_answer_result_login = null;
                }
            }

        }
    }

    /**
     * Shows only the filter items for categories listed in search_fields. Login stays available
     * whatever the server reports.
     */
    private void bindSearchFields(VSearchContacts searchContacts) {
        if (searchContacts != null) {
            setMenuItemVisible(R.id.menu_search_all_categories, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.ALL));
            setMenuItemVisible(R.id.menu_search_login, true);
            setMenuItemVisible(R.id.menu_search_email, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.EMAIL));
            setMenuItemVisible(R.id.menu_search_nickname, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.NICKNAME));
            setMenuItemVisible(R.id.menu_search_job_title, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.POSITION));
            setMenuItemVisible(R.id.menu_search_full_name, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.FULLNAME));
            setMenuItemVisible(R.id.menu_search_department, searchContacts.search_fields.contains(VSearchContacts.SearchCategory.DEPARTMENT));
        }        
    }
    
    /**
     * Ignores missing menus or item ids, like selectMenuItem.
     */
    private void setMenuItemVisible(int itemId, boolean show) {
        Menu menu = mSearchToolbar.getMenu();
        if (menu != null) {
            if (menu.findItem(itemId) != null) {
                menu.findItem(itemId).setVisible(show);
            }
        }        
    }

    /**
     * Handles back in priority order: close the details sheet, then leave search mode when LDAP
     * browsing is enabled, then move up to the parent directory. Returns false only when none
     * applies, so the caller can close the screen.
     */
    public boolean onBackPressed() {
        if (mCoordinatorLayout != null) {
            mCoordinatorLayout.hideWithAlpha();
            return true;
        }

        if ( (mSearchContactsRef != null) && (mSearchContactsRef.get() != null) ) {
            // Only with LDAP enabled is there a browse mode to return to; without it, search mode
            // is the whole screen.
            if (mSearchContactsRef.get().is_ldap_enabled && (mToolbar.getVisibility() == View.GONE)) {
                mToolbar.setVisibility(View.VISIBLE);
                mSearchViewGroup.setVisibility(View.GONE);
                mBeginSearchView.setVisibility(View.GONE);

                if (mSearchContactsRef != null && mSearchContactsRef.get() != null) {
                    // The old results are cleared before reloading so the next bind shows an empty
                    // list instead of search results.
                    mSearchContactsRef.get().directories.clear();
                    mSearchContactsRef.get().users.clear();
                    if (mSearchContactsRef.get().is_ldap_enabled) {
                        getDirectories(mSearchContactsRef.get().base_dn, "");
                    } else {
                        Command.VSearchContactsCommand command = new Command.VSearchContactsCommand(Command.CommandId.CiSearch);
                        command.search_category = VSearchContacts.SearchCategory.ALL.ordinal();
                        CommandDispatcher.getInstance().sendCommand(command);
                    }
                }
                bind();
                return true;
            }
        }

        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        // parent_info exists only for directories entered from a shallower one, so the root has no
        // entry and back falls through to false.
        if ( (searchContacts != null) && searchContacts.parent_info.containsKey(searchContacts.base_dn)) {
            // A null name leaves names_info unchanged; since the parent's DN is shorter,
            // getDirectories records nothing new anyway.
            getDirectories(searchContacts.parent_info.get(searchContacts.base_dn), null);
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Switches to browse mode, makes dn the current directory and requests its contents, then
     * binds straight away. The list shows what is already stored for dn, which may be empty until
     * the reply arrives.
     */
    private void getDirectories(String dn, String dirName) {

        hideInputMethod();

        mToolbar.setVisibility(View.VISIBLE);
        mSearchViewGroup.setVisibility(View.GONE);
        mBeginSearchView.setVisibility(View.GONE);

        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
        if (searchContacts != null) {
            // A longer DN is taken as a child of the current one. For example, moving from a
            // 10-character base_dn to an 18-character dn records the old base as the parent, which
            // onBackPressed later follows upward.
            if (dn.length() > searchContacts.base_dn.length()) {
                searchContacts.parent_info.put(dn, searchContacts.base_dn);
                // The name is stored only when given, so bind can use it as the toolbar title for
                // that directory.
                if (!TextUtils.isEmpty(dirName)) {
                    searchContacts.names_info.put(dn, dirName);
                }
            }
            searchContacts.base_dn = dn;
        }

        Command.VSearchContactsCommand command = new Command.VSearchContactsCommand(Command.CommandId.CiGetDirectories);
        command.base_dn = dn;
        CommandDispatcher.getInstance().sendCommand(command);

        bind();
    }
    
    /**
     * Each visibility change refreshes the selection bar. Hiding also cancels a pending details
     * sheet and closes the keyboard, so neither appears over a hidden screen.
     */
    @Override
    public void setVisibility(int visibility ) {
        super.setVisibility(visibility);
        updateCABTitle();

        if (visibility == GONE || visibility == INVISIBLE) {
            mUserDetailsHandler.removeCallbacks(mUserDetailsRunnable);
            hideInputMethod();
        }
    }

    /**
     * Each of the four input fields is handled, because any of them may hold focus depending on
     * the category.
     */
    private void hideInputMethod() {
        Utils.hideInputMethod(mSearchQueryEditText);
        Utils.hideInputMethod(mSearchFirstNameEditText);
        Utils.hideInputMethod(mSearchMiddleNameEditText);
        Utils.hideInputMethod(mSearchLastNameEditText);
    }
    
    /**
     * Kinds of rows the list can show: directories, users and titles.
     */
    enum Type {
        Directory,
        User,
        Title,
    }
    
    
    /**
     * Flattens directories, then users, then an optional has-more marker into mAllData, and adds
     * one footer row after them. The runtime class of each element picks its row type.
     */
    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
        
        private final int USER_VIEW_TYPE = 0;
        private final int DIRECTORY_VIEW_TYPE = 1;
        private final int TITLE_VIEW_TYPE = 2;
        private final int HAS_MORE_VIEW_TYPE = 3;
        private final int FOOTER_VIEW_TYPE = 4;

        private ArrayList <VSearchContacts.Directory> mDirectories = new ArrayList <VSearchContacts.Directory> ();
        private ArrayList <VSearchContacts.User> mUsers = new ArrayList <VSearchContacts.User> ();
        /**
         * Rebuilt on each setData; positions in this list equal adapter positions for every row
         * except the footer, which lies just past its end.
         */
        private ArrayList <Object> mAllData = new ArrayList <Object>();
        /**
         * Lets DirectoryViewHolder tell which directory row is the final one before the users
         * begin.
         */
        private int mDirsCount = 0;
        private int mLastContactIndex = 0;

        /**
         * Example: 2 directories, 3 users and has_more give [d1, d2, u1, u2, u3, 3], so the count
         * is 7 with the footer at position 6. The Integer carries the number of users shown.
         */
        public void setData(ArrayList <VSearchContacts.Directory> directories, ArrayList <VSearchContacts.User> users, boolean has_more) {
            mAllData = new ArrayList <Object>();
            mDirsCount = (directories != null) ? directories.size() : 0;

            VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
            if (directories != null) {
                mAllData.addAll(directories);
            }
            if (users != null) {
                mAllData.addAll(users);
            }
            // The has-more marker is added only when there are users, so an empty page never
            // offers more.
            if (has_more && (users != null) && (users.size() > 0) ) {
                mAllData.add(Integer.valueOf(users.size()));
            }
            notifyDataSetChanged();
        }

        /**
         * Positions outside mAllData, which means the footer, get null from getItem and fall
         * through to FOOTER_VIEW_TYPE.
         */
        @Override
        public int getItemViewType(int position) {

            Object object = getItem(position);
            if (object instanceof VSearchContacts.User) return USER_VIEW_TYPE;
            if (object instanceof VSearchContacts.Directory) return DIRECTORY_VIEW_TYPE;
            if (object instanceof String) return TITLE_VIEW_TYPE;
            if (object instanceof Integer) return HAS_MORE_VIEW_TYPE;
            return FOOTER_VIEW_TYPE;
        }
        
        /**
         * Builds each row view in code instead of inflating it from XML; the view type picks both
         * the view class and its holder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view and viewholder
            View v = null;
            ViewHolder vh = null;

            if (USER_VIEW_TYPE == viewType) {
                v = new SearchContactsUserView(getContext());
                vh = new UserViewHolder(v);
            } else if (DIRECTORY_VIEW_TYPE == viewType) {
                v = new SearchContactsDirectoryView(getContext());
                vh = new DirectoryViewHolder(v);
            } else if (TITLE_VIEW_TYPE == viewType) {
                v = new SearchContactsTitleView(getContext());
                vh = new TitleViewHolder((SearchContactsTitleView)v);
            } else if (HAS_MORE_VIEW_TYPE == viewType) {
                v = new SearchContactsHasMoreView(getContext());
                vh = new HasMoreViewHolder((SearchContactsHasMoreView)v);
            } else if (FOOTER_VIEW_TYPE == viewType) {
                v = new FooterItemView(getContext());
                vh = new FooterViewHolder((FooterItemView)v);
            }

            return vh;
        }

        /**
         * Shows a progress bar in the footer while directories load or users are being searched.
         */
        class FooterViewHolder extends ViewHolder {

            FooterItemView mView;
            // Polls the loading state and shows the progress bar while loading
            private Runnable mUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    if ( (mSearchContactsRef != null) && (mSearchContactsRef.get() != null) ) {
                        boolean showProgress = mSearchContactsRef.get().loading_dirs || mSearchContactsRef.get().searching_users;
                        mView.setProgressBarVisible(showProgress);
                    } else {
                        mView.setProgressBarVisible(false);
                    }
                    // Rebinding the footer calls bind, which posts this runnable again. As a
                    // result the footer rechecks the loading flags every 500 ms for as long as it
                    // keeps being rebound.
                    notifyItemChanged(getAdapterPosition());
                }
            };

            FooterViewHolder(FooterItemView v) {
                 super(v);
                 mView = v;
            }

            @Override
            public void bind(Object object, boolean last) {
                // The first check is delayed, so short loads do not make the progress bar flash.
                mView.postDelayed(mUpdateRunnable, 500L);
            }
        }

        /**
         * Binds a user row with its checked state. Tapping the row opens details, and the add
         * control inside the row toggles selection through mOnContactAddListener.
         */
        class UserViewHolder extends ViewHolder {

            private SearchContactsUserView mView;
            private VSearchContacts.User mUser;
            
            UserViewHolder(View v) {
                super(v);
                
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is rebound after the click so that it reflects any state that
                        // userClicked changed.
                        userClicked(mUser);
                        notifyItemChanged(getAdapterPosition());
                    }
                });
                
                if (v instanceof SearchContactsUserView) {
                    mView = (SearchContactsUserView)v;
                }
            }
            
            @Override
            public void bind(Object object, boolean last) {
                if (object instanceof VSearchContacts.User) {
                    mUser = (VSearchContacts.User)object;
                    if (mView != null) {
                        VSearchContacts searchContacts = VDataStore.getInstance().obtainObject(VSearchContacts.class);
                        // The checked state comes from selected_contacts by login, so it survives
                        // rebinds and scrolling.
                        boolean checked = (searchContacts != null) && searchContacts.selected_contacts.containsKey(mUser.login);
                        last = (getAdapterPosition() == mLastContactIndex - 1) || last;
                        mView.bind(mUser, checked, last, mOnContactAddListener);
                    }
                }
            }
        }

        // Directory's view
        class DirectoryViewHolder extends ViewHolder {

            /**
             * Tapping a directory opens it, passing its name so the toolbar can show it.
             */
            private SearchContactsDirectoryView mView;
            private VSearchContacts.Directory mDirectory;
            
            DirectoryViewHolder(View v) {
                super(v);
                
                if (v instanceof SearchContactsDirectoryView) {
                    mView = (SearchContactsDirectoryView) v;
                    mView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getDirectories(mDirectory.dn, mDirectory.name);
                        }
                    });
                }
            }

            @Override
            public void bind(Object object, boolean last) {
                if (object instanceof VSearchContacts.Directory) {
                    mDirectory = (VSearchContacts.Directory)object;
                    // This marker DN stands for contacts outside the directory tree. Its name is
                    // replaced with a localized title on the shared Directory object itself, so
                    // the change persists.
                    if ("__not_in_ldap_dir__".equals(mDirectory.dn)) {
                        mDirectory.name = getContext().getString(R.string.search_contacts_others_title);
                    }
                    // The last-row flag goes to the final directory, at position mDirsCount - 1,
                    // before any users start.
                    mView.bind(mDirectory, getAdapterPosition() == mDirsCount - 1);
                }
            }
        }

        /**
         * Shows a String row as a section title.
         */
        class TitleViewHolder extends ViewHolder {

            private SearchContactsTitleView mView;
            private String mTitle;
            
            TitleViewHolder(SearchContactsTitleView v) {
                super(v);
                mView = v;
            }

            @Override
            public void bind(Object object, boolean last) {
                if (object instanceof String) {
                    mTitle = (String)object;
                    mView.bind(mTitle);
                }
            }
        }

        /**
         * Shows the has-more row, passing the number of users listed so far.
         */
        class HasMoreViewHolder extends ViewHolder {

            private SearchContactsHasMoreView mView;
            
            HasMoreViewHolder(SearchContactsHasMoreView v) {
                super(v);
                mView = v;
            }

            @Override
            public void bind(Object object, boolean last) {
                if (object instanceof Integer) {
                    mView.bind((Integer)object);
                }
            }
        }

        /**
         * Common base for the row holders. The default bind ignores its data, and each row type
         * overrides it.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

            public void bind(Object object, boolean last) {
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A holder can be null if onCreateViewHolder got an unknown type, so binding skips it.
            if (holder == null) return;

            Object object = getItem(position);
            // getItemCount includes the footer, so count - 2 is the last data row; in the example
            // above that is position 5.
            boolean last = (getItemCount() - 2 == position);
            holder.bind(object, last);
        }

        /**
         * Returns null past the end, which is the footer row, instead of throwing.
         */
        Object getItem(int pos) {
            if (pos < 0 || pos >= mAllData.size()) return null;
            return mAllData.get(pos);
        }
        
        
        /**
         * The extra row is the footer, so even an empty list has one row.
         */
        @Override
        public int getItemCount() {
            return mAllData.size() + 1;
        }
    }
    
    /**
     * Implemented by the host screen: it performs the add, shows or hides the adding-in-progress
     * UI, handles back when the toolbars are tapped, and receives answer-check results.
     */
    public interface Listener {
        
        public void addUsers();
        public void hideAddingUsersView();
        public void showAddingUsersView();
        public void onBackPressed();
        /**
         * Receives the login and whether the answer matched; bind clears the stored login once
         * this has been called.
         */
        void onCheckAnswerResult(String user, boolean result);
    }
}
