/*
 * Shows password records from a shared VPasswordManager object in a RecyclerView, limited to one
 * group and narrowed further by search text. The fragment listens to VDataStore only between
 * onStart and onStop. Each data change runs bind, which picks the group's records, hands them to
 * PasswordsAdapter and sets the toolbar title from the matching directory. The adapter keeps the
 * group's records plus a filtered copy, and the search toolbar's text watcher refilters that copy.
 * Row actions and the add item go to the host activity through OnPasswordControlListener, while
 * saving records and groups goes out as commands through CommandDispatcher.
 */
package com.belmedex.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.SimpleEditTextDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Through onFragmentBackPressed, a back press closes an open search bar before anything else
 * happens.
 */
public class PasswordsFragment extends Fragment implements VDataChangeListener, OnBackPressed {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated, so both places
     * must use the same constants.
     */
    private static final String LAYOUT_MANAGER_KEY = "LAYOUT_MANAGER_KEY";
    private static final String PASSWORDS_GROUP_KEY = "passwords_group_key";
    private static final String IS_SEARCH_VISIBLE_KEY = "is_search_visible_key";
    /**
     * Number of columns in grid mode; linear mode is always a single column.
     */
    private static final int SPAN_COUNT = 2;
    private enum LayoutManagerType { GRID_LAYOUT_MANAGER, LINEAR_LAYOUT_MANAGER };
    /**
     * True only between onStart and onStop. While it is false, bind returns at once, so data
     * changes and updateGroup calls that arrive then are dropped until onStart binds again.
     */
    private boolean mAfterCreate = false;
    private RecyclerView mRecyclerView;
    private PasswordsAdapter mPasswordsAdapter;
    private LayoutManagerType mCurrentLayoutManagerType;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Guid of the directory whose records are shown, matched against Directory.guid for the title
     * and Record.directory for filtering; null or empty shows every record under the all-passwords
     * title.
     */
    private String mGroup;
    private EditText mPasswordSearchEditText;
    private ImageView mClearPlacesButton;
    private Toolbar mSearchToolbar;
    private Toolbar mToolbar;

    /**
     * The group is kept in a field, not in the fragment arguments, so after recreation it comes
     * back only through the saved-state bundle read in onViewCreated.
     */
    public static PasswordsFragment newInstance(String group) {
        PasswordsFragment passwordslFragment = new PasswordsFragment();
        passwordslFragment.mGroup = group;
        return passwordslFragment;
    }

    public PasswordsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebinds at once from the cached manager object. Before onStart the bind call returns early,
     * and the new group is used at the next onStart.
     */
    public void updateGroup(String group) {
        mGroup = group;
        bind(VDataStore.getInstance().obtainObject(VPasswordManager.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views and listeners are set up here; the adapter and layout manager are created in
        // onViewCreated, so the listeners below must allow mPasswordsAdapter to still be null.
        View v = inflater.inflate(R.layout.fragment_passwords, container, false);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_close);

        // The close icon goes through the activity's back handling rather than finishing the
        // activity directly.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        mToolbar.setTitle(R.string.passwords_title);

        mSearchToolbar = (Toolbar) v.findViewById(R.id.search_toolbar);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mSearchToolbar.setVisibility(View.GONE);
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });

        mClearPlacesButton = (ImageView)mSearchToolbar.findViewById(R.id.clear_places);
        mClearPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing the text also fires afterTextChanged below, which resets the adapter
                // filter and hides this button.
                mPasswordSearchEditText.setText("");
                mClearPlacesButton.setVisibility(View.GONE);
            }
        });
        mClearPlacesButton.setVisibility(View.GONE);

        mPasswordSearchEditText = (EditText)v.findViewById(R.id.contact_filter);
        mPasswordSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire before onViewCreated creates the adapter; in that case only
                // the clear button's visibility changes.
                if(mPasswordsAdapter != null) {
                    mPasswordsAdapter.setFilterForItems(s.toString());
                }
                // The clear button shows only while there is text: typing "a" shows it, and
                // deleting it hides it again.
                mClearPlacesButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.files_recyclerview);
        UIUtils.initRecyclerViewAnimator(mRecyclerView);
        // setHasOptionsMenu turns on onOptionsItemSelected, while createOptionsMenu builds the
        // toolbar's own menu and needs mToolbar assigned above.
        registerForContextMenu(mRecyclerView);
        setHasOptionsMenu(true);
        createOptionsMenu();
        return v;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh start uses the linear layout; a saved bundle overrides both the layout type and
        // the group.
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(LAYOUT_MANAGER_KEY);
            mGroup = savedInstanceState.getString(PASSWORDS_GROUP_KEY);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        // The adapter starts empty and gets records only when onStart calls bind.
        mPasswordsAdapter = new PasswordsAdapter(null);
        mRecyclerView.setAdapter(mPasswordsAdapter);
        mRecyclerView.setHasFixedSize(true);
        // When search was open, the field's current text is reapplied. The adapter stores it as
        // its filter, so the later setRecordsData from bind keeps filtering by it.
        if (savedInstanceState != null) {
            boolean is_search_visible = savedInstanceState.getBoolean(IS_SEARCH_VISIBLE_KEY);
            mSearchToolbar.setVisibility(is_search_visible ? View.VISIBLE : View.GONE);
            if(is_search_visible) {
                mPasswordsAdapter.setFilterForItems(mPasswordSearchEditText.getText().toString());
            }
        }
    }

    /**
     * Validates a record and sends it as a save command. Returns false for a null record, or when
     * a context is given and Utils.checkString rejects both title and url, in which case a toast
     * explains why. With a null context that check is skipped. True means only that the command
     * was sent; the outcome of the save is not seen here.
     */
    public static boolean addPasswordRecord(Context context, VPasswordManager.Record record) {
        if(record == null) {
            return false;
        }
        if(context != null && !Utils.checkString(record.title) && !Utils.checkString(record.url)) {
            Utils.showToastCentered(context, R.string.title_and_link_not_specified);
            return false;
        }
        Command.VPasswordManagerCommand passwordManagerCommand = new Command.VPasswordManagerCommand(Command.CommandId.ciSave);
        passwordManagerCommand.record = record;
        CommandDispatcher.getInstance().sendCommand(passwordManagerCommand);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(LAYOUT_MANAGER_KEY, mCurrentLayoutManagerType);
        savedInstanceState.putString(PASSWORDS_GROUP_KEY, mGroup);
        // Only the search bar's visibility is saved, not its text; onViewCreated reads the text
        // back from the field itself.
        savedInstanceState.putBoolean(IS_SEARCH_VISIBLE_KEY, mSearchToolbar.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Keeps the scroll place across the swap: it reads the old manager's first fully visible item,
     * installs the new manager and scrolls back there. The cast works in both modes because
     * GridLayoutManager extends LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        // The chosen type is also stored in mCurrentLayoutManagerType so that changeLayout and
        // onSaveInstanceState see the layout that is actually shown.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);

    }

    public void createOptionsMenu(){
        // Clearing first stops repeated calls from adding the menu items twice.
        mToolbar.getMenu().clear();
        mToolbar.inflateMenu(R.menu.options_passwords);
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
    }

    /**
     * Created together with the fragment instance, so it already exists when onCreateView calls
     * createOptionsMenu.
     */
    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.menu_passwd_add_password:
                    // Adding a record is left to the host activity, which receives the current
                    // group guid; nothing happens if the host does not implement the listener.
                    if(getActivity() instanceof PasswordsFragment.OnPasswordControlListener) {
                        ((PasswordsFragment.OnPasswordControlListener)getActivity()).onPasswordAdd(mGroup);
                    }
                    break;
                case R.id.menu_passwd_add_group:
                    addGroup();
                    break;
                case R.id.menu_password_search:
                    showSearch();
                    break;
                case R.id.menu_files_search:
                    break;
                case R.id.menu_files_change_layout:
                    changeLayout();
                    break;
                // Returning false for unknown items leaves them to other handlers.
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Asks for a group name in SimpleEditTextDialog and sends a save command carrying a Directory
     * with only its name set.
     */
    void addGroup() {

        SimpleEditTextDialog simpleEditTextDialog = SimpleEditTextDialog.newInstance(
            getActivity().getString(R.string.add_group),
            getActivity().getString(R.string.enter_group_name),
            null,
            new SimpleEditTextDialog.OnAcceptListener() {
            @Override
            public String onAccept(String newName) {
                // Returns the error text when Utils.checkString rejects the name, and null once
                // the command has been sent.
                if(!Utils.checkString(newName)) {
                    return getActivity().getString(R.string.group_cannot_be_empty);
                }
                Command.VPasswordManagerCommand passwordManagerCommand = new Command.VPasswordManagerCommand(Command.CommandId.ciSave);
                passwordManagerCommand.directory = new VPasswordManager.Directory();
                passwordManagerCommand.directory.name = newName;

                CommandDispatcher.getInstance().sendCommand(passwordManagerCommand);
                return null;
            }
        });

        simpleEditTextDialog.show(getChildFragmentManager(), "SimpleEditTextDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Home finishes the activity and also sends a close command of the file manager type.
            case android.R.id.home:
                getActivity().finish();
                Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciClose);
                CommandDispatcher.getInstance().sendCommand(command);
                return true;
            case R.id.menu_files_change_layout:
                changeLayout();
                return true;
            case R.id.menu_password_search:
                showSearch();
                return true;
        }
        return false;
    }

    public void changeLayout() {
        // Toggles the layout: linear becomes a grid with SPAN_COUNT columns, and a grid becomes
        // linear.
        mCurrentLayoutManagerType = (mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag must be set before bind, which checks it. The listener is registered before the
        // cached object is read, so later changes also reach bind.
        mAfterCreate = true;
        VDataStore.getInstance().setOnDataCacheListener(this);

        bind(VDataStore.getInstance().obtainObject(VPasswordManager.class));
    }

    /**
     * Narrows the manager's records to the current group before handing them to the adapter, which
     * checks the group again and applies the search text. A null record list empties the adapter,
     * and a null manager leaves the screen unchanged.
     */
    private void bind(VPasswordManager passwordManagerData) {
        if(!mAfterCreate) {
            return;
        }

        if (passwordManagerData != null) {
            if (passwordManagerData.records != null) {
                // Example: with group "g1" and records in "g1", in "g2" and in no directory, only
                // the first record is kept.
                if (mGroup != null && !mGroup.equals("")) {
                    ArrayList<VPasswordManager.Record> records = new ArrayList<>();
                    for (VPasswordManager.Record r : passwordManagerData.records) {
                        if (r != null && mGroup.equals(r.directory)) {
                            records.add(r);
                        }
                    }
                    mPasswordsAdapter.setRecordsData(records);
                } else {
                    mPasswordsAdapter.setRecordsData(passwordManagerData.records);
                }
            } else {
                mPasswordsAdapter.setRecordsData(null);
            }


            // The title becomes the name of the directory whose guid equals mGroup. If no
            // directory matches, the title set earlier stays.
            if(passwordManagerData.directories != null) {
                for(VPasswordManager.Directory directory: passwordManagerData.directories) {
                    if(directory != null && directory.guid != null && directory.guid.equals(mGroup)) {
                        mToolbar.setTitle(directory.name);
                        break;
                    }
                }
            }

            // With no group selected, this overrides any directory title with the all-passwords
            // text.
            if(mGroup == null || mGroup.equals("")) {
                mToolbar.setTitle(R.string.all_passwords);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with onStart: once stopped, no data callback reaches these views.
        mAfterCreate = false;
        VDataStore.getInstance().removeOnDataCacheListener(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onDataChange(Object data) {
        // Changes to other object types in the store are ignored.
        if(data instanceof VPasswordManager) {
            bind((VPasswordManager)data);
        }
    }


    /**
     * Ignored until onViewCreated has created the adapter; otherwise it only changes the toolbar
     * title.
     */
    public void setPath(String newPath) {
        if (newPath == null || mPasswordsAdapter == null)
            return;

        mToolbar.setTitle(newPath);

    }
    /**
     * Inner class that reads the fragment's mGroup at each rebuild, so changing the group takes
     * effect only at the next setRecordsData or setFilterForItems.
     */
    public class PasswordsAdapter extends RecyclerView.Adapter<PasswordsAdapter.ViewHolder> {

        /**
         * Rows on screen, meaning the group's records that pass the filter; adapter positions
         * index into this list.
         */
        private ArrayList<VPasswordManager.Record> mRecords;
        /**
         * The group's records without the search applied, kept as the source for refiltering.
         */
        private ArrayList<VPasswordManager.Record> mRecordsBeforeFilter;
        /**
         * Guid of the single expanded row, or null when every row is collapsed; shared by all
         * holders.
         */
        private String mActiveGuid;
        /**
         * Last search text, kept so that setRecordsData applies it to newly arriving data.
         */
        private String mItemsFilter;

        public PasswordsAdapter(ArrayList<VPasswordManager.Record> records) {
            setRecordsData(records);
        }

        /**
         * Rebuilds mRecords from mRecordsBeforeFilter using the same group rule as setRecordsData
         * and then refreshes the whole list; an empty value brings back every record of the group.
         */
        public void setFilterForItems(String value) {
            mItemsFilter = value;

            mRecords = new ArrayList<>();

            if (mRecordsBeforeFilter != null) {
                for (VPasswordManager.Record r : mRecordsBeforeFilter) {
                    if (r == null)
                        continue;
                    if (mGroup != null && !mGroup.equals("")) {
                        if (r.directory != null && !r.directory.isEmpty() && r.directory.equals(mGroup)) {
                            if (isItemMatchToFilter(r)) {
                                mRecords.add(r);
                            }
                        } else {
                            if ((r.directory == null || r.directory.isEmpty()) && (mGroup == null || mGroup.isEmpty())) {
                                if (isItemMatchToFilter(r)) {
                                    mRecords.add(r);
                                }
                            }
                        }
                    } else {
                        if (isItemMatchToFilter(r)) {
                            mRecords.add(r);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Rebuilds both lists from scratch. Null entries are skipped, and null input gives empty
         * lists. mRecordsBeforeFilter keeps every record of the group, and mRecords those of them
         * that also pass the current search text. setFilterForItems works from the group's set.
         */
        public void setRecordsData(ArrayList<VPasswordManager.Record> records) {
            mRecords = new ArrayList<>();
            mRecordsBeforeFilter = new ArrayList<>();
            if (records != null) {
                for (VPasswordManager.Record r : records) {
                    if (r == null)
                        continue;
                    if (mGroup != null && !mGroup.equals("")) {
                        if (r.directory != null && !r.directory.isEmpty() && r.directory.equals(mGroup)) {
                            mRecordsBeforeFilter.add(r);
                            if (isItemMatchToFilter(r)) {
                                mRecords.add(r);
                            }
                        } else {
                            if ((r.directory == null || r.directory.isEmpty()) && (mGroup == null || mGroup.isEmpty())) {
                                mRecordsBeforeFilter.add(r);
                                if (isItemMatchToFilter(r)) {
                                    mRecords.add(r);
                                }
                            }
                        }
                    } else {
                        mRecordsBeforeFilter.add(r);
                        if (isItemMatchToFilter(r)) {
                            mRecords.add(r);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring match against title, login, details or url, using the default
         * locale. Example: filter "Mail" lowercases to "mail", which is found in the title "Gmail
         * account". If Utils.checkString rejects the filter, or the record is null, the record
         * passes.
         */
        boolean isItemMatchToFilter(VPasswordManager.Record record) {
            boolean isItemFound = true;
            if(Utils.checkString(mItemsFilter) && record != null) {
                boolean titleMatches = record.title != null && record.title.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()));
                boolean loginMatches = record.login != null && record.login.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()));
                boolean detailsMatches = record.details != null && record.details.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()));
                boolean urlMatches = record.url != null && record.url.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()));

                if(!titleMatches && !loginMatches && !detailsMatches && !urlMatches) {
                    isItemFound = false;
                }
            }

            return isItemFound;
        }

        @Override
        public PasswordsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_password, parent, false);

            return new ViewHolder(v);

        }

        /**
         * Linear search of the visible rows. Returns -1 when no row has that guid, which includes
         * a null guid or an active record that is currently filtered out.
         */
        int positionByGuid(String guid) {

            for (VPasswordManager.Record record: mRecords) {
                if(record != null && record.guid != null && record.guid.equals(guid)) {
                    return mRecords.indexOf(record);
                }
            }

            return -1;
        }

        /**
         * Bounds-checked lookup that returns null instead of throwing for positions out of range.
         */
        VPasswordManager.Record getItem(int position) {
            if(mRecords != null && position >= 0 && position < mRecords.size()) {
                return mRecords.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(PasswordsAdapter.ViewHolder holder, int position) {
            if (holder == null)
                return;

            // The holder reads its own adapter position inside bind instead of using the position
            // argument.
            holder.bind();
        }


        @Override
        public int getItemCount() {
            if (mRecords == null)
                return 0;
            else
                return mRecords.size();
        }

        /**
         * One row. mRecord is set in bind and read by the click listeners, so a click acts on the
         * record last bound to this holder, or passes null if none was bound.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mInfoLayout;
            public final View mMainLayout;
            public final View mTitleLayout;
            public VPasswordManager.Record mRecord = null;
            public final TextView mTitle;
            public final View mRemovePassword;
            public final View mCopyPasswordTitle;

            public final TextView mGroupLabel;
            public final TextView mGroupTitle;
            public final TextView mLoginLabelTextView;
            public final TextView mLoginTextView;
            public final TextView mPasswordTextView;
            public final TextView mHyperlinkTextView;
            public final TextView mDescriptionTextView;
            public final View mCopyLoginLayout;
            public final View mCopyPasswordLayout;
            public final View mSharePasswordLayout;
            public final View mEditPasswordLayout;

            public ViewHolder(View itemView) {
                super(itemView);

                mCopyPasswordTitle = itemView.findViewById(R.id.copy_password_title);
                mCopyPasswordTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each row action only forwards the record to the host activity, and does
                        // nothing when the host does not implement OnPasswordControlListener.
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordCopyTitle(mRecord);
                        }
                    }
                });
                mRemovePassword = itemView.findViewById(R.id.remove_password);
                mRemovePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordRemove(mRecord);
                        }
                    }
                });

                mInfoLayout = itemView.findViewById(R.id.info_layout);
                mMainLayout = itemView.findViewById(R.id.main_layout);
                mTitleLayout = itemView.findViewById(R.id.title_layout);

                mTitle = (TextView)itemView.findViewById(R.id.listitem_password_title);
                mGroupLabel = (TextView)itemView.findViewById(R.id.group_label);
                mGroupTitle = (TextView)itemView.findViewById(R.id.group_title);
                mLoginLabelTextView = (TextView)itemView.findViewById(R.id.login_label);
                mLoginTextView = (TextView)itemView.findViewById(R.id.login_textview);
                mPasswordTextView = (TextView)itemView.findViewById(R.id.password_textview);
                mHyperlinkTextView = (TextView)itemView.findViewById(R.id.hyperlink_textview);
                mDescriptionTextView = (TextView)itemView.findViewById(R.id.description_textview);

                mCopyLoginLayout = itemView.findViewById(R.id.copy_login_layout);
                mCopyPasswordLayout= itemView.findViewById(R.id.copy_password_layout);
                mSharePasswordLayout = itemView.findViewById(R.id.share_password_layout);
                mEditPasswordLayout = itemView.findViewById(R.id.edit_password_layout);

                mCopyLoginLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordCopyLogin(mRecord);
                        }
                    }
                });
                mCopyPasswordLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordCopyPassword(mRecord);
                        }
                    }
                });
                mSharePasswordLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordShare(mRecord);
                        }
                    }
                });
                mEditPasswordLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof OnPasswordControlListener) {
                            ((OnPasswordControlListener)getActivity()).onPasswordEdit(mRecord);
                        }
                    }
                });

                mTitleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a title toggles its expansion. Example: A is expanded and B is
                        // tapped, so oldPosition is A's index, mActiveGuid becomes B's guid, and
                        // both rows rebind so that A collapses and B expands. Tapping B again sets
                        // null and collapses it.
                        if (view == mTitleLayout && mRecord != null) {
                            if(mRecord.guid != null && mRecord.guid.equals(mActiveGuid)) {
                                mActiveGuid = null;
                                notifyItemChanged(getAdapterPosition());
                            } else {
                                int oldPosition = positionByGuid(mActiveGuid);
                                mActiveGuid = mRecord.guid;
                                notifyItemChanged(getAdapterPosition());
                                if (oldPosition != -1) {
                                    notifyItemChanged(oldPosition);
                                }
                            }
                        }
                    }
                });
            }

            public void bind() {

                // Holders are reused, so the row is reset to collapsed and unbound before the new
                // record is applied; otherwise a previous row's expansion would carry over.
                mRecord = null;

                if (mRecords == null)
                    return;

                mInfoLayout.setVisibility(View.GONE);
                mCopyPasswordTitle.setVisibility(View.INVISIBLE);
                mRemovePassword.setVisibility(View.INVISIBLE);

                if (getAdapterPosition() < mRecords.size() && mRecords.get(getAdapterPosition()) != null) {


                    mRecord = mRecords.get(getAdapterPosition());
                    if (mRecord != null)
                    {
                        mTitle.setText(mRecord.title);
                        // Falls back to the url when Utils.checkString rejects the title.
                        mTitle.setText(Utils.checkString(mRecord.title) ? mRecord.title : mRecord.url);
                        if(mRecord.guid != null && mRecord.guid.equals(mActiveGuid)) {
                            mInfoLayout.setVisibility(View.VISIBLE);
                            mCopyPasswordTitle.setVisibility(View.VISIBLE);
                            mRemovePassword.setVisibility(View.VISIBLE);
                            // Scrolls the list so that the newly expanded row is brought into
                            // view.
                            scrollToPosition(getAdapterPosition());
                        }
                        // The group name is looked up in the cached manager on every bind; it is
                        // empty when no directory matches the record's guid.
                        VPasswordManager passwordManagerData = VDataStore.getInstance().obtainObject(VPasswordManager.class);
                        VPasswordManager.Directory directory = passwordManagerData != null ? passwordManagerData.directoryByGuid(mRecord.directory) : null;
                        String groupName = directory == null ? "" : directory.name;
                        mGroupTitle.setText(groupName);
                        mLoginTextView.setText(mRecord.login == null ? "" : mRecord.login);
                        // A non-null password is always shown as the same eight-character mask,
                        // whatever its real length.
                        mPasswordTextView.setText(mRecord.password == null ? "" : "********");
                        mHyperlinkTextView.setText(mRecord.url == null ? "" : mRecord.url);
                        mDescriptionTextView.setText(mRecord.details == null ? "" : mRecord.details);

                        // Each label and value is hidden when empty; for example, a record without
                        // a login hides the login label, the value and the copy-login button.
                        boolean hasGroup = groupName.length() > 0;
                        mGroupLabel.setVisibility(hasGroup ? View.VISIBLE : View.GONE);
                        mGroupTitle.setVisibility(hasGroup ? View.VISIBLE : View.GONE);

                        boolean hasLogin = mLoginTextView.getText().length() > 0;
                        mLoginLabelTextView.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
                        mLoginTextView.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
                        mCopyLoginLayout.setVisibility(hasLogin ? View.VISIBLE : View.GONE);

                        mHyperlinkTextView.setVisibility(mHyperlinkTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                        mDescriptionTextView.setVisibility(mDescriptionTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);


                    }
                }

            }
        }

    }


    /**
     * Implemented by the host activity. Every call here first checks the activity with instanceof,
     * so a host without it turns these actions into no-ops.
     */
    public interface OnPasswordControlListener {
        void onPasswordCopyPassword(VPasswordManager.Record record);
        void onPasswordCopyLogin(VPasswordManager.Record record);
        void onPasswordCopyTitle(VPasswordManager.Record record);
        void onPasswordEdit(VPasswordManager.Record record);
        void onPasswordAdd(String group);
        void onPasswordRemove(VPasswordManager.Record record);
        void onPasswordShare(VPasswordManager.Record record);
        void onPasswordGroupRename(VPasswordManager.Directory directory);
        void onPasswordGroupDelete(VPasswordManager.Directory directory);
        void onPasswordGroupSelected(String group);
    }

    public String getTitle() {
        return "";
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back closes an open search and returns true to report that it was handled; false lets
        // the host go on with its normal back behaviour.
        if(mSearchToolbar.getVisibility() == View.VISIBLE) {
            hideSearch();
            return true;
        }
        return false;
    }

    public void hideSearch() {
        mSearchToolbar.setVisibility(View.GONE);
        Utils.hideInputMethod(mPasswordSearchEditText);
        // Setting empty text fires the text watcher, which clears the adapter filter and hides the
        // clear button.
        mPasswordSearchEditText.setText("");
    }

    public void showSearch() {
        mSearchToolbar.setVisibility(View.VISIBLE);
        // Focus is requested before the keyboard is shown, so that typing goes into the search
        // field.
        mPasswordSearchEditText.requestFocus();
        Utils.showInputMethod(mPasswordSearchEditText);
    }

    private void scrollToPosition(int item) {
        // Checked for null because holder binding calls this, and mRecyclerView is only assigned
        // in onCreateView.
        if(mRecyclerView != null) {
            mRecyclerView.scrollToPosition(item);
        }
    }

}
