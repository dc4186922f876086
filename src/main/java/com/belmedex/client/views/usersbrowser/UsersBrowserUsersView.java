/*
 * Shows a searchable, paged list of users held in the VUsersBrowser object from VDataStore, and
 * turns user actions into commands sent through CommandDispatcher. Typing a query, picking a
 * search category from the filter menu, or setting an OU each calls doSearch. doSearch resets the
 * shared VUsersBrowser, stores the query and sends a search command; results come back through
 * reset, bind and appendUsers, which the owner calls. Scrolling near the end sends a fetch-next
 * command and marks the shared object as loading, and the footer row reads that flag to show its
 * progress bar. The shared object also keeps the query, category, error text and scroll position,
 * so bind and saveState can restore the screen; views are looked up in onFinishInflate, which must
 * run before the other methods are used.
 */
package com.belmedex.client.views.usersbrowser;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.custom.FooterItemView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UsersBrowserUsersView extends RelativeLayout {
    private static final String LOG_TAG = "UsersBrowserUsersView";

    private Listener mListener;
    private EditText mSearchQueryEditText;
    private TextInputLayout mSearchQueryTextInput;
    private Toolbar mToolbar;
    private Toolbar mSearchToolbar;
    private ImageView mClearSearchImageView;
    private FrameLayout mBottomSheetContainer;
    private EditText mSearchOUEditText;

    /**
     * Starts as an empty OU rather than null, but setOU may store null, so doSearch checks for
     * null before reading ouId.
     */
    private VUsersBrowser.OU mOU = new VUsersBrowser.OU();

    enum Type {
        Directory,
        User,
        Title
    }

    private RecyclerView mRecyclerView;
    private TextView mNoContactsTextView;
    private TextView mConnectionLostTextView;

    /**
     * onBackPressed is invoked by the navigation icon of either toolbar; showOU is invoked by a
     * tap on the OU field, after the keyboard has been hidden.
     */
    public interface Listener {
        void onBackPressed();

        void showOU();
    }

    public UsersBrowserUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text watcher is detached while the stored query is written back, so restoring the text
     * does not trigger doSearch and reset the results it is about to show. prev is also set to the
     * stored query, so a later setText with the same text is ignored by afterTextChanged. If
     * VDataStore has no VUsersBrowser, the view is left as it was and only the watcher is
     * reattached.
     */
    public void bind() {
        mSearchQueryEditText.removeTextChangedListener(mTextWatcher);
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser != null) {
            prev = usersBrowser.search_users;
            this.mSearchQueryEditText.setText(usersBrowser.search_users);
            mClearSearchImageView.setVisibility(mSearchQueryEditText.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);

            mContactsAdapter.setData(usersBrowser.users);
            LinearLayoutManager manager = (LinearLayoutManager) this.mRecyclerView.getLayoutManager();
            // Restores the first visible row and its pixel offset saved by saveState, so the list
            // reopens where it was left.
            manager.scrollToPositionWithOffset(usersBrowser.users_position.position, usersBrowser.users_position.offset);

            doShowError(usersBrowser.error);
        }
        mSearchQueryEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Empties the list down to its footer row and hides the error banner, because an empty string
     * hides it in doShowError.
     */
    public void reset() {
        doShowError("");
        mContactsAdapter.setData(new ArrayList<VUsersBrowser.User>());
    }

    public void appendUsers(ArrayList<VUsersBrowser.User> users) {
        mContactsAdapter.append(users);
    }

    /**
     * Setting an OU always starts a new search, even when it is the same OU. An OU that is null or
     * has an empty ouId shows the all-organizations label, and doSearch then sends an empty ou.
     */
    public void setOU(VUsersBrowser.OU OU) {
        mOU = OU;
        if (mOU != null && !TextUtils.isEmpty(mOU.ouId)) {
            mSearchOUEditText.setText(mOU.name);
        } else {
            mSearchOUEditText.setText(R.string.users_browser_search_in_all_organizations);
        }
        doSearch();
    }

    /**
     * Null or empty text hides the banner; any other text is shown in it.
     */
    public void doShowError(String error) {
        if (TextUtils.isEmpty(error)) {
            mConnectionLostTextView.setVisibility(GONE);
        } else {
            mConnectionLostTextView.setVisibility(VISIBLE);
            mConnectionLostTextView.setText(error);
        }
    }

    private ContactsAdapter mContactsAdapter;
    /**
     * Paging trigger: it fires only on downward scrolls (dy > 0), when no fetch is in progress and
     * the store allows more users. It also needs the last visible row to be within 30 rows of the
     * item count. Example: 100 users give 101 rows with the footer; lastVisible 71 gives 101 - 71
     * = 30, so a fetch is sent, while lastVisible 70 (31) is not.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
            if (usersBrowser == null)
                return;

            if (!usersBrowser.mLoading && usersBrowser.can_fetch_more_users) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (dy > 0 && (mContactsAdapter.getItemCount() - lastVisible <= 30)) {
                    // mLoading is set before the command is sent so that later scroll events skip
                    // this block until the store clears it. The last row, the footer, is rebound
                    // so its progress bar appears.
                    usersBrowser.mLoading = true;
                    mContactsAdapter.notifyItemChanged(mContactsAdapter.getItemCount() - 1);
                    Command.VUsersBrowserCommand command = new Command.VUsersBrowserCommand(Command.CommandId.CiFetchNextUsers);
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }
    };

    /**
     * Saves the first visible row and the top of its view into the shared VUsersBrowser, for bind
     * to restore. If that row has no laid-out view, the offset keeps its earlier value.
     */
    public void saveState() {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser == null)
            return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        usersBrowser.users_position.position = layoutManager.findFirstVisibleItemPosition();
        View view = mRecyclerView.getLayoutManager().findViewByPosition(usersBrowser.users_position.position);
        if (view != null) {
            usersBrowser.users_position.offset = view.getTop();
        }
    }

    /**
     * Rows are the users in mAllData followed by one footer row. The footer has no backing item:
     * getItem returns null for its index, so getItemViewType gives it the footer type.
     */
    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
        private final int USER_VIEW_TYPE = 0;
        private final int FOOTER_VIEW_TYPE = 4;
        private ArrayList<VUsersBrowser.User> mUsers = new ArrayList<>();
        private ArrayList<Object> mAllData = new ArrayList<>();
        private int mDirsCount = 0;
        private int mLastContactIndex = 0;

        /**
         * The list is replaced rather than cleared in place. A null argument leaves only the
         * footer row, which is how the search menu item and onFinishInflate blank the list.
         */
        public void setData(ArrayList<VUsersBrowser.User> users) {
            mAllData = new ArrayList<>();
            if (users != null)
                mAllData.addAll(users);

            notifyDataSetChanged();
        }

        /**
         * A null or empty page is ignored. Otherwise users are added after the rows already shown:
         * the footer's row becomes the first new user, and the rest and the footer are inserted
         * after it, so the rows in view stay in place.
         */
        public void append(ArrayList<VUsersBrowser.User> users) {
            if (users != null && users.size() > 0) {
                // Example: with 50 users shown, row 50 (the old footer) is rebound as the first
                // new user, and rows 51 onward are inserted for the remaining users and the moved
                // footer.
                int oldSize = mAllData.size();
                mAllData.addAll(users);
                notifyItemChanged(oldSize);
                notifyItemRangeInserted(oldSize + 1, users.size());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof VUsersBrowser.User)
                return USER_VIEW_TYPE;
            return FOOTER_VIEW_TYPE; // add footer
        }

        @Override
        public UsersBrowserUsersView.ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == USER_VIEW_TYPE) {
                UsersBrowserUserView item = new UsersBrowserUserView(getContext());
                return new UserViewHolder(item);
            } else if (FOOTER_VIEW_TYPE == viewType) {
                FooterItemView view = new FooterItemView(getContext());
                return new FooterViewHolder(view);
            }
            // No other view type is produced by getItemViewType, but a null holder is still
            // handled in onBindViewHolder.
            return null;
        }

        @Override
        public void onBindViewHolder(ContactsAdapter.ViewHolder holder, int position) {
            if (holder == null)
                return;

            // getItemCount() - 2 is the index of the last user row, just above the footer.
            // Example: 3 users give 4 rows, so lastItem is true at position 2.
            holder.bind(getItem(position), getItemCount() - 2== position);
        }

        Object getItem(int index) {
            if (index >= 0 && index < mAllData.size())
                return mAllData.get(index);
            return null;
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer, so an empty list still has one row.
            return mAllData.size() + 1; // add footer
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(final View itemView) {
                super(itemView);
            }

            /**
             * The base holder binds nothing; the footer and user holders override this method.
             */
            public void bind(Object item, boolean lastItem) {
            }
        }

        class FooterViewHolder extends ViewHolder {

            FooterItemView mView;

            FooterViewHolder(final FooterItemView itemView) {
                super(itemView);
                mView = itemView;
            }

            @Override
            public void bind(Object item, boolean lastItem) {
                VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
                if (usersBrowser != null)
                    mView.setProgressBarVisible(usersBrowser.mLoading);
                else
                    mView.setProgressBarVisible(false);
            }
        }

        class UserViewHolder extends ViewHolder {

            private UsersBrowserUserView mView;
            private VUsersBrowser.User mUser;

            UserViewHolder(final View itemView) {
                super(itemView);
                // A click sends a show-user-info command for the user last bound to this holder,
                // then rebinds the same row.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userClicked(mUser);
                        notifyItemChanged(getAdapterPosition());
                    }
                });

                // onCreateViewHolder always passes a UsersBrowserUserView here; otherwise mView
                // stays null and bind leaves the row unchanged.
                if (itemView instanceof UsersBrowserUserView) {
                    mView = (UsersBrowserUserView) itemView;
                }
            }

            @Override
            public void bind(Object item, boolean lastItem) {
                if (item instanceof VUsersBrowser.User) {
                    mUser = (VUsersBrowser.User) item;
                    if (mView != null)
                        mView.bind(mUser,
                                getAdapterPosition() == mLastContactIndex - 1 || lastItem);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor's preview, no views are looked up and no listeners are attached.
        if (!isInEditMode()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mToolbar.setTitle(R.string.contacts_list);
            mToolbar.inflateMenu(R.menu.search_contacts_main);

            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The search item hides the main toolbar and the no-contacts text, shows the
                    // search group and empties the list.
                    if (item.getItemId() == R.id.menu_search) {
                        mNoContactsTextView.setVisibility(GONE);
                        mToolbar.setVisibility(GONE);
                        mSearchViewGroup.setVisibility(VISIBLE);
                        mContactsAdapter.setData(null);
                        return true;
                    }
                    return false;
                }
            });

            mToolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onBackPressed();
                }
            });

            mSearchViewGroup = (ViewGroup) findViewById(R.id.search_layout);
            mSearchViewGroup.setVisibility(GONE);
            mSearchToolbar = (Toolbar) findViewById(R.id.toolbar_search);

            mSearchToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.vector_ic_tune_black_24dp));
            mSearchToolbar.setTitle(R.string.add_contact);
            mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mSearchToolbar.inflateMenu(R.menu.users_browser_filter);
            mSearchToolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onBackPressed();
                }
            });

            mSearchToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each of the four filter items stores its category ordinal in the shared
                    // VUsersBrowser. Returning false for other items, or when there is no store,
                    // leaves the click unhandled.
                    boolean selected = false;
                    VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
                    if (usersBrowser != null) {
                        switch (item.getItemId()) {
                            case R.id.menu_search_login:
                                usersBrowser.search_category = VUsersBrowser.SearchCategory.LOGIN.ordinal();
                                selected = true;
                                break;
                            case R.id.menu_search_full_name:
                                usersBrowser.search_category = VUsersBrowser.SearchCategory.NAME.ordinal();
                                selected = true;
                                break;
                            case R.id.menu_search_phone:
                                usersBrowser.search_category = VUsersBrowser.SearchCategory.PHONE.ordinal();
                                selected = true;
                                break;
                            case R.id.menu_search_job_title:
                                usersBrowser.search_category = VUsersBrowser.SearchCategory.JOB_TITLE.ordinal();
                                selected = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (selected) {
                        // Updating the checked item and hint and running the new search are posted
                        // to run after this menu callback returns.
                        mSearchToolbar.post(new Runnable() {
                            @Override
                            public void run() {
                                bindSearchFilter();
                                doSearch();
                            }
                        });
                    }
                    return selected;
                }
            });

            mSearchOUEditText = (EditText) findViewById(R.id.search_ou_view);
            // The OU field is tinted and disabled, so taps go to the enclosing mOULayout rather
            // than opening the keyboard.
            mSearchOUEditText.getBackground()
                    .setColorFilter(getResources().getColor(R.color.window_background), PorterDuff.Mode.SRC_ATOP);
            mSearchOUEditText.setEnabled(false);

            mOULayout = (FrameLayout) findViewById(R.id.ou_layout);
            mOULayout.setClickable(true);
            mOULayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        hideInputMethod();
                        mListener.showOU();
                    }
                }
            });

            mNoContactsTextView = (TextView) findViewById(R.id.no_contacts);
            mRecyclerView = (RecyclerView) findViewById(R.id.contacts_list);

            // The adapter must exist before the scroll listener is added, because onScrolled reads
            // mContactsAdapter.
            UIUtils.initRecyclerViewAnimator(mRecyclerView);
            mContactsAdapter = new UsersBrowserUsersView.ContactsAdapter();

            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setAdapter(mContactsAdapter);
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            mSearchQueryTextInput = (TextInputLayout) findViewById(R.id.search_query_layout);
            mSearchQueryEditText = (EditText) findViewById(R.id.search_query_view);
            mSearchQueryEditText.getBackground()
                    .setColorFilter(getResources().getColor(R.color.window_background), PorterDuff.Mode.SRC_ATOP);

            mBottomSheetContainer = (FrameLayout) findViewById(R.id.bottomsheet_container);
            // Needs mSearchToolbar's menu and mSearchQueryTextInput, both set above, to restore
            // the checked category and its hint.
            bindSearchFilter();
            mConnectionLostTextView = (TextView) findViewById(R.id.connection_lost_textview);
            mConnectionLostTextView.setVisibility(GONE);

            // The screen opens directly in search mode: main toolbar hidden, search group shown,
            // and only the footer row in the list.
            mNoContactsTextView.setVisibility(GONE);
            mToolbar.setVisibility(GONE);
            mSearchViewGroup.setVisibility(View.VISIBLE);
            mContactsAdapter.setData(null);

            mClearSearchImageView = (ImageView) findViewById(R.id.clear_search_contacts);
            mClearSearchImageView.setClickable(true);
            mClearSearchImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text goes through the text watcher once bind has attached it:
                    // that hides this icon and runs a search with an empty query.
                    mSearchQueryEditText.setText("");
                }
            });
            mClearSearchImageView.setVisibility(GONE);
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private ViewGroup mSearchViewGroup;
    private FrameLayout mOULayout;
    /**
     * Text of the query field before the latest edit, used to skip edits that leave the text
     * unchanged.
     */
    private String prev = null;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before every edit, so afterTextChanged can tell whether the text really
            // changed.
            prev = mSearchQueryEditText.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: replacing "ann" with "ann" via setText gives equal strings, so no search is
            // sent and the clear icon is not touched.
            if (mSearchQueryEditText.getText().toString().equals(prev)) {
                return;
            }

            mClearSearchImageView.setVisibility(mSearchQueryEditText.getText().toString().length() > 0 ? VISIBLE : GONE);
            doSearch();
        }
    };

    /**
     * Does nothing when VDataStore has no VUsersBrowser. The store is reset before the new query
     * is saved, so the saved query survives the reset. The command carries the query text, the OU
     * id (empty when no OU is set) and the category ordinal as its mode.
     */
    private void doSearch() {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser == null)
            return;

        String ou = "";
        if (mOU != null && mOU.ouId != null)
            ou = mOU.ouId;
        usersBrowser.doReset();
        usersBrowser.search_users = mSearchQueryEditText.getText().toString();
        Command.VUsersBrowserCommand command = new Command.VUsersBrowserCommand(Command.CommandId.CiSearchUsers);
        command.text = mSearchQueryEditText.getText().toString();
        command.ou = ou;
        command.mode = usersBrowser.search_category;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Menu items that are not found are ignored, so an unknown id leaves the current check
     * unchanged.
     */
    private void selectMenuItem(int item) {
        Menu menu = mSearchToolbar.getMenu();
        if (menu != null && menu.findItem(item) != null) {
            menu.findItem(item).setChecked(true);
        }
    }

    /**
     * A category that matches none of the four values leaves both the checked menu item and the
     * hint unchanged.
     */
    private void bindSearchFilter() {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser == null)
            return;
        if (usersBrowser.search_category == VUsersBrowser.SearchCategory.NAME.ordinal()) {
            selectMenuItem(R.id.menu_search_full_name);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_name_hint));
        } else if (usersBrowser.search_category == VUsersBrowser.SearchCategory.JOB_TITLE.ordinal()) {
            selectMenuItem(R.id.menu_search_job_title);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_job_title_hint));
        } else if (usersBrowser.search_category == VUsersBrowser.SearchCategory.PHONE.ordinal()) {
            selectMenuItem(R.id.menu_search_phone);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_phone_hint));
        } else if (usersBrowser.search_category == VUsersBrowser.SearchCategory.LOGIN.ordinal()) {
            selectMenuItem(R.id.menu_search_login);
            mSearchQueryTextInput.setHint(getContext().getString(R.string.search_contacts_login_hint));
        }
    }


    /**
     * The login is taken from the user's vid. A new empty file in the app cache directory, with
     * prefix "tmp" and the default ".tmp" suffix, is created and its path is passed with the
     * command. If creating it fails, the command is still sent, without avatar_filename being set
     * here.
     */
    private void userClicked(VUsersBrowser.User user) {
        Command.VUsersBrowserCommand command = new Command.VUsersBrowserCommand(Command.CommandId.CiShowUserInfo);
        command.login = new VID(user.vid).getLogin();
        try {
            command.avatar_filename = File.createTempFile("tmp", null, getContext().getCacheDir()).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Hides the keyboard through the query field; the OU click calls this before asking the
     * listener to show the OU list.
     */
    public void hideInputMethod() {
        Utils.hideInputMethod(mSearchQueryEditText);
    }
}
