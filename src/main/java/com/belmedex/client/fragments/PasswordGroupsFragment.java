/*
 * Shows the password manager's groups (directories) in a RecyclerView, with a built-in "show all"
 * row first, and passes the user's group actions on to the host activity. Between onStart and
 * onStop the fragment is registered with VDataStore, and each VPasswordManager it gets rebuilds
 * the adapter's list. Selection is tracked in the adapter by the group's guid, with an empty guid
 * meaning the "show all" row. Adding a group goes out as a command through CommandDispatcher,
 * while selecting, adding a password, renaming and deleting go to the activity only if it
 * implements PasswordsFragment.OnPasswordControlListener. The list can switch between a linear and
 * a grid layout, and that choice and the paths are kept across re-creation in the saved state.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.dialogs.SimpleEditTextDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

public class PasswordGroupsFragment extends Fragment implements VDataChangeListener, OnBackPressed{
    // Number of columns used by the grid layout
    private static final int SPAN_COUNT = 2;

    /**
     * The two layouts the list can show; the current one is saved in the instance state and
     * toggled by changeLayout.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Bundle keys for the layout type, current path and root path, written in onSaveInstanceState
     * and read back in onViewCreated.
     */
    private static final String LAYOUT_MANAGER_KEY = "LAYOUT_MANAGER_KEY";
    private static final String LAST_PATH_KEY = "LAST_PATH_KEY";
    private static final String ROOT_PATH_KEY = "ROOT_PATH_KEY";

    private Toolbar mToolbar;
    /**
     * RecyclerView instance that displays the password groups.
     */
    private RecyclerView mRecyclerView;

    private PasswordGroupsAdapter mPasswordGroupsAdapter;

    /**
     * LayoutManager type, supporting both 2-D (grid) and
     * 1-D (list) layouts.
     */
    private LayoutManagerType mCurrentLayoutManagerType;

    /**
     * Current app path.
     */
    private String mCurrentPath;
    /**
     * Only ever restored from the saved state; it is the fallback for mCurrentPath in
     * onViewCreated and onResume.
     */
    private String mRootPath;


    public PasswordGroupsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootLayout = inflater.inflate(R.layout.fragment_passwordgroups, container, false);
        // The toolbar must be assigned before createOptionsMenu runs below, since that method uses
        // it.
        mToolbar = (Toolbar)rootLayout.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
                }
        });
        mToolbar.setTitle(R.string.passwords_groups_title);

        mRecyclerView = (RecyclerView)rootLayout.findViewById(R.id.files_recyclerview);

        UIUtils.initRecyclerViewAnimator(mRecyclerView);

        registerForContextMenu(mRecyclerView);

        setHasOptionsMenu(true);
        // The menu is put on the fragment's own toolbar rather than through the activity's options
        // menu.
        createOptionsMenu();

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Linear is the default and is only replaced when a saved layout type is restored.
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(LAYOUT_MANAGER_KEY);

            mCurrentPath = savedInstanceState.getString(LAST_PATH_KEY);
            mRootPath = savedInstanceState.getString(ROOT_PATH_KEY);

        } else {
            // With no saved state the browsing path starts at the root path.
            mCurrentPath = mRootPath;
        }

        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        // specify an adapter
        mPasswordGroupsAdapter = new PasswordGroupsAdapter(null);

        mRecyclerView.setAdapter(mPasswordGroupsAdapter);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        String cur_path = mCurrentPath;
        savedInstanceState.putSerializable(LAYOUT_MANAGER_KEY, mCurrentLayoutManagerType);
        savedInstanceState.putString(LAST_PATH_KEY, cur_path);
        savedInstanceState.putString(ROOT_PATH_KEY, mRootPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Stays 0 on the first call, when the RecyclerView has no layout manager yet.
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // GridLayoutManager extends LinearLayoutManager, so this cast works whichever of the
            // two layouts is set.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        RecyclerView.LayoutManager layoutManager;
        // Each branch also records the chosen type, so mCurrentLayoutManagerType always matches
        // the layout manager in use.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                layoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
        }

        mRecyclerView.setLayoutManager(layoutManager);
        // Returns the list to the first fully visible item from before the swap, so changing the
        // layout does not jump back to the top.
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    public void createOptionsMenu(){

        // Clearing first means repeated calls do not add the menu items twice.
        mToolbar.getMenu().clear();
        mToolbar.inflateMenu(R.menu.options_password_groups);
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
    }

    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Handle the menu item
            switch(item.getItemId()){
                case R.id.menu_passwd_add_group:
                    addGroup();
                    return true;
                case R.id.menu_passwd_add_password:
                    // A null directory guid asks the host to add a password without a group.
                    if (getActivity() instanceof PasswordsFragment.OnPasswordControlListener){
                        ((PasswordsFragment.OnPasswordControlListener)getActivity()).onPasswordAdd(null);
                        }
                    return true;

            }
            return false;
        }
    };

    void addGroup(){

        // onAccept returns error text for a name that fails Utils.checkString; otherwise it sends
        // a save command carrying a new Directory with that name and returns null.
        SimpleEditTextDialog.newInstance(getActivity().getString(R.string.add_group), getActivity().getString(R.string.enter_group_name), null, new SimpleEditTextDialog.OnAcceptListener() {
            @Override
            public String onAccept(String val) {
                if (!Utils.checkString(val)){
                    return getActivity().getString(R.string.group_cannot_be_empty);
                }
                Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciSave);
                command.directory = new VPasswordManager.Directory();
                command.directory.name = val;
                CommandDispatcher.getInstance().sendCommand(command);
                return null;
            }
        }).show(getChildFragmentManager(), "SimpleEditTextDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_id_transfers:{
                // Asks the application controller to navigate to the "vrecentfiles" target.
                Command.VApplicationControllerCommand command = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
                command.target = "vrecentfiles";
                CommandDispatcher.getInstance().sendCommand(command);
                return true;
            }
            case R.id.menu_files_change_layout:{
                changeLayout();
                return true;
            }
            case android.R.id.home:{
                // Finishes the activity and then tells the file manager through a close command.
                getActivity().finish();
                Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciClose);
                CommandDispatcher.getInstance().sendCommand(command);
                return true;
            }
            case R.id.menu_files_search:{
                // The search item is consumed but does nothing here.
                return true;
            }
        }
        return false;
    }

    public void changeLayout(){
        // Flips between the two types, e.g. LINEAR becomes GRID and GRID becomes LINEAR, then
        // applies the new one.
        mCurrentLayoutManagerType = (mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
    }

    /**
     * The directory whose context menu was opened last; set in showContextMenu and read when a
     * context item is chosen, so it always refers to the latest menu.
     */
    VPasswordManager.Directory mContextMenuDir;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item events are offered to each fragment in turn; returning false when this
        // fragment is not visible lets another one handle the item.
        if (!getUserVisibleHint()) return false;
        PasswordsFragment.OnPasswordControlListener control = null;
        if (getActivity() instanceof PasswordsFragment.OnPasswordControlListener){
            control = (PasswordsFragment.OnPasswordControlListener) getActivity();
        }

        switch (item.getItemId()){
            case R.id.menu_passwd_add_pass_to_directory:
                if (control !=null){

                    // Passes null instead of a guid when no directory has been recorded.
                    String guid = mContextMenuDir!=null?mContextMenuDir.guid:null;
                    control.onPasswordAdd(guid);
                }
                return true;
            case R.id.menu_passwd_delete_directory:
                if (control !=null){
                    control.onPasswordGroupDelete(mContextMenuDir);
                }
                return true;
            case R.id.menu_passwd_rename_directory:
                if (control !=null){
                    control.onPasswordGroupRename(mContextMenuDir);
                }
                return true;
        }
        // Items not handled here go to the default handling.
        return super.onContextItemSelected(item);
    }

    public String getTitle() {
        return "";
    }

    /**
     * Called when a fragment will be displayed
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeOnDataCacheListener in onStop, so updates only arrive while the
        // fragment is started.
        VDataStore.getInstance().setOnDataCacheListener(this);
        // Binds the cached object right away instead of waiting for the next change notification.
        bind(VDataStore.getInstance().obtainObject(VPasswordManager.class));
    }

    /**
     * Called when the fragment will start interacting with the user
     */
    @Override
    public void onResume() {
        super.onResume();
        // Falls back to the root path when no current path was set or restored.
        if (mCurrentPath==null){
            mCurrentPath = mRootPath;
        }
        setPath(mCurrentPath);
    }

    /**
     * Called when the Fragment is no longer resumed
     */
    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Always lets the activity handle the back press itself.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Adapter binds ArrayList to the RecyclerView
     */
    public class PasswordGroupsAdapter extends RecyclerView.Adapter<PasswordGroupsAdapter.ViewHolder> {
        /**
         * Log tag used by the long-click handler.
         */
        private static final String TAG = "CustomAdapter";

        /**
         * Provide a reference to the views for each data item
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
            public final View mMainLayout;
            public final TextView mTitle;

            /**
             * The directory bound to this row, replaced on each bind; it stays null when the
             * position has no item.
             */
            public VPasswordManager.Directory directory=null;
            public ViewHolder(View v) {
                super(v);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click listener sits on the item root, so this only passes when the
                        // root view itself has the main_layout id.
                        if (v == mMainLayout) {
                            // Looks up the previously selected row before the selection changes,
                            // so that row can be redrawn without its highlight.
                            int oldPos = positionByGuid(mSelectedGuid);
                            // A row with no directory selects the empty guid, the same as the
                            // "show all" row.
                            mSelectedGuid = directory==null?"":directory.guid;
                            passwordGroupSelected(mSelectedGuid);
                            // Only non-phone layouts show the selected row as highlighted.
                            if (!VEnvironment.isPhone()){
                                v.setSelected(true);
                            } else {
                                v.setSelected(false);
                            }
                            notifyItemChanged(oldPos);

                            // Redrawing both the old and the new row moves the highlight without
                            // rebinding the whole list.
                            notifyItemChanged(getAdapterPosition());
                        }
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " longClicked.");
                        // Returning false leaves the long click unhandled, so the view still opens
                        // its context menu.
                        return false;
                    }
                });
                mMainLayout = v.findViewById(R.id.main_layout);
                mTitle = (TextView)v.findViewById(R.id.title);
                v.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                VPasswordManager.Directory item = getItem(getAdapterPosition());
                if (item instanceof VPasswordManager.Directory){
                    VPasswordManager.Directory dir = item;
                    // Only rows with a non-empty guid get a context menu, so the "show all" row at
                    // position 0 never has one.
                    if (dir.guid!=null && dir.guid.length()>0){
                        showContextMenu(menu, dir);
                    }

                }
            }
        }

        /**
         * Initialize the dataset of the Adapter.
         *
         * @param dataSet
         */
        public PasswordGroupsAdapter(java.util.ArrayList<VPasswordManager.Directory> dataSet){
            // With a null data set the list still gets the "show all" row.
            setDirectoriesData(dataSet);
        }

        private ArrayList<VPasswordManager.Directory> mGroups=null;
        public void setDirectoriesData(ArrayList<VPasswordManager.Directory> dataSet){
            // A new list is built each time instead of changing the old one, with a placeholder
            // Directory with an empty guid at index 0; for example three directories give four
            // rows.
            mGroups = new ArrayList<>();
            VPasswordManager.Directory d = new VPasswordManager.Directory();
            d.guid="";
            mGroups.add(0, d);
            if (dataSet !=null){
                for (VPasswordManager.Directory dir: dataSet){
                    mGroups.add(dir);
                }
            }
            // After a reload the current selection is sent to the host again, so it stays in step
            // with the new data.
            if (mSelectedGuid!=null){
                passwordGroupSelected(mSelectedGuid);
            }

            notifyDataSetChanged();
        }

        private int positionByGuid(String guid){
            // Returns -1 for a null guid, a missing list or a guid that no directory has.
            if (guid ==null || mGroups ==null) return -1;
            VPasswordManager.Directory d = getItemByGuid(guid);
            if (d==null) return -1;
            return mGroups.indexOf(d);
        }
        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_password_directory, viewGroup, false);

            return new ViewHolder(v);
        }

        private String mSelectedGuid;
        VPasswordManager.Directory getItem(int pos){
            if (mGroups!=null && pos >= 0 && pos < mGroups.size()){
                return mGroups.get(pos);
            }
            return null;
        }

        VPasswordManager.Directory getItemByGuid(String guid){
            if (guid ==null) return null;
            VPasswordManager.Directory item = null;
            // Linear scan that returns the first directory with an equal guid, or null if none has
            // it.
            for (VPasswordManager.Directory i: mGroups){
                if (guid.equals(i.guid)){
                    item = i;
                    break;
                }
            }
            return item;
        }
        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            if (viewHolder ==null) return;
            // Holders are recycled, so the old directory and highlight are cleared before the row
            // is filled again.
            viewHolder.directory =null;
            if (mGroups ==null) return;
            if ( position < mGroups.size() && mGroups.get(position)!=null ) {
                viewHolder.directory = mGroups.get(position);
                // Position 0 is the placeholder, so it shows a fixed label instead of a directory
                // name.
                if (position == 0) {
                    viewHolder.mTitle.setText(R.string.show_all_passwords);
                } else if (viewHolder.directory != null) {
                    viewHolder.mTitle.setText(viewHolder.directory.name);
                }
            }
            viewHolder.mMainLayout.setSelected(false);
            if ( mSelectedGuid!=null && !VEnvironment.isPhone()) {
                // An empty selected guid marks the "show all" row; any other guid is matched
                // against the row's directory.
                if (mSelectedGuid.equals("") && position == 0) {
                    viewHolder.mMainLayout.setSelected(true);
                } else {
                    if (viewHolder.directory != null && viewHolder.directory.guid.equals(mSelectedGuid)){
                        viewHolder.mMainLayout.setSelected(true);
                    }
                }
            } else{
                viewHolder.mMainLayout.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the placeholder row, so a loaded list is one longer than its directory data.
            if (mGroups ==null) return 0;
            return mGroups.size();
        }
    }


    @Override
    public void onDataChange(Object data) {
        // Data of other types from the store is ignored.
        if (data instanceof VPasswordManager) {
            bind((VPasswordManager) data);
        }
    }

    /**
     * Bind the widget data to the UI
     *
     * @param pwd
     */
    private void bind(VPasswordManager pwd) {
        // A null manager leaves the current list as it is.
        if (pwd!=null) {
            mPasswordGroupsAdapter.setDirectoriesData(pwd.directories);
        }
    }

    public void setPath(String virtual_path){
        // Sends nothing if there is no path or the adapter is not set up yet.
        if (virtual_path==null || mPasswordGroupsAdapter==null) return;
        Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciShowVirtualPath);
        command.virtual_path = virtual_path;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    void passwordGroupSelected(String guid){
        // If the host activity does not implement the listener, a selection stays inside the
        // adapter.
        if (getActivity() instanceof PasswordsFragment.OnPasswordControlListener){
            ((PasswordsFragment.OnPasswordControlListener)getActivity()).onPasswordGroupSelected(guid);
        }
    }

    private void showContextMenu(ContextMenu menu, VPasswordManager.Directory directory) {
        if (directory!=null) {
            // Records the directory so onContextItemSelected knows which group the chosen action
            // is for.
            mContextMenuDir = directory;
            getActivity().getMenuInflater().inflate(R.menu.password_manager_dir_context, menu);
            menu.setHeaderTitle(directory.name);
            // Directories without a guid keep only the add-password item, hiding rename and
            // delete.
            if (directory.guid == null || directory.guid.isEmpty()){
                menu.findItem(R.id.menu_passwd_rename_directory).setVisible(false);
                menu.findItem(R.id.menu_passwd_delete_directory).setVisible(false);
            }

        }
    }
}
