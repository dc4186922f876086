/*
 * Shows a browsable tree of organisational units as a RecyclerView of folder rows with a progress
 * footer, a search toolbar that filters rows by name, and a button that reports the current unit
 * to a Listener. All navigation state lives in the VUsersBrowser object from VDataStore:
 * current_ou, ouData (a cached list and scroll position per unit id) and parents_info (child id to
 * parent unit). Opening a row records its parent, saves the scroll position and sends a CiExpandOU
 * command; a list arrives through doLoadOU, which adds a ".." row for non-root units. Going back
 * reuses cached lists where they exist. onFinishInflate must run before bind, saveState or any
 * navigation, because all of them use the views it looks up.
 */
package com.belmedex.client.views.usersbrowser;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.FooterItemView;

import java.util.ArrayList;

public class UsersBrowserOUView  extends RelativeLayout {

    private final static String LOG_TAG = UsersBrowserOUView.class.getSimpleName();

    /**
     * Rows are the filtered units followed by one footer row. The footer shows a progress bar
     * while mIsLoading is set.
     */
    class OUAdapter extends RecyclerView.Adapter<OUAdapter.ViewHolder>
    {
        class OUViewHolder extends ViewHolder
        {
            private UsersBrowserOUItemView mView;
            private VUsersBrowser.OU mOU;

            OUViewHolder(View itemView)
            {
                super(itemView);
                if (itemView instanceof UsersBrowserOUItemView) {
                    mView = (UsersBrowserOUItemView) itemView;
                    mView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The click is handled 300 ms after the tap. A ".." row goes up one
                            // level; any other row clears the list, switches the footer to loading
                            // and opens the tapped unit.
                            mView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOU != null && "..".equals(mOU.ouId)) {
                                        onBackPressed(false);
                                    } else {
                                        mAllData.clear();
                                        mFilteredData.clear();
                                        mIsLoading = true;
                                        OUAdapter.this.notifyDataSetChanged();
                                        // This must run before goToOU, because goToOU replaces
                                        // current_ou and the scroll position must be stored under
                                        // the unit being left.
                                        saveCurrentPosition();
                                        goToOU(mOU, false);
                                        hideInputMethod();
                                        // Opening a unit also closes an open search. Clearing the
                                        // text fires the TextWatcher, which resets the filter.
                                        if (mSearchToolbar.getVisibility() == View.VISIBLE) {
                                            mSearchToolbar.setVisibility(View.GONE);
                                            mSearchQueryEditText.setText("");
                                            mToolbar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }, 300);
                        }

                    });
                }
            }

            @Override
            public void bind(Object o, boolean isLastItem)
            {
                if (o instanceof VUsersBrowser.OU) {
                    mOU = (VUsersBrowser.OU) o;
                    // The last-row flag comes from mDirsCount, the number of displayed units,
                    // rather than from the isLastItem argument.
                    mView.bind(mOU, getAdapterPosition() == mDirsCount - 1);
                }
            }
        }

        class FooterViewHolder extends ViewHolder {

            FooterItemView mView;

            FooterViewHolder(FooterItemView v) {
                super(v);
                mView = v;
            }

            @Override
            public void bind(Object o, boolean isLastItem) {
                mView.setProgressBarVisible(mIsLoading);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public ViewHolder(View v)
            {
                super(v);
            }
            public void bind(Object o, boolean isLastItem) {

            }
        }

        private final int OU_VIEW_TYPE = 0;
        private final int FOOTER_VIEW_TYPE = 1;
        /**
         * mAllData holds the full list for the current unit, including the ".." entry;
         * mFilteredData is what the adapter actually shows.
         */
        private ArrayList<Object> mAllData = new ArrayList<>();
        private ArrayList<Object> mFilteredData = new ArrayList<>();
        private int mDirsCount = 0;
        /**
         * Starts true, so the footer spins until the first setData or until doShowError reports an
         * error.
         */
        private boolean mIsLoading = true;

        public void setData(String ou, ArrayList<VUsersBrowser.OU> data) {
            // Accepts a list only if it belongs to the unit now shown. With a non-empty id and a
            // current unit, the ids must match. Otherwise the list must be for the root while the
            // current unit is also root. For example, ou "" arriving while current_ou.ouId is "B"
            // is dropped.
            boolean isRootOU =  TextUtils.isEmpty(ou)  &&
                    (mUsersBrowser.current_ou == null || TextUtils.isEmpty(mUsersBrowser.current_ou.ouId));
            if (!(!TextUtils.isEmpty(ou) && mUsersBrowser.current_ou != null ?
                    ou.equals(mUsersBrowser.current_ou.ouId) : isRootOU)) {
                return;
            }

            // A new list replaces mAllData, so the list the caller passed is not kept.
            mAllData = new ArrayList<>();
            if (null != data)
            {
                mAllData.addAll(data);
            }
            mIsLoading = false;
            mDirsCount = mAllData.size();

            // The shown list is reset to the full list here, without applying the search text.
            mFilteredData.clear();
            mFilteredData.addAll(mAllData);
            // The ".." entry counts as a row, so a non-root unit with no children never shows the
            // empty label; only an empty root list does.
            mNoOUTextView.setVisibility(mDirsCount == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        public void setFilter(String filter) {

            if (TextUtils.isEmpty(filter)) {
                mFilteredData.clear();
                mFilteredData.addAll(mAllData);
            } else {
                mFilteredData.clear();
                // Matching is a case-insensitive substring test using the default-locale
                // toLowerCase. Units with a null name never match, and the ".." row stays only for
                // filters such as ".".
                for (Object object : mAllData) {
                    if (object instanceof VUsersBrowser.OU &&
                            ((VUsersBrowser.OU)object).name != null &&
                            ((VUsersBrowser.OU)object).name.toLowerCase().contains(filter.toLowerCase())) {
                        mFilteredData.add(object);
                    }
                }
            }
            mDirsCount = mFilteredData.size();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position)
        {
            Object o = getItem(position);
            // Any position without a unit, including the extra position past the data, is a
            // footer.
            int viewType = FOOTER_VIEW_TYPE;
            if (o instanceof VUsersBrowser.OU) {
                viewType = OU_VIEW_TYPE;
            }
            return viewType;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (OU_VIEW_TYPE == viewType)
            {
                UsersBrowserOUItemView v = new UsersBrowserOUItemView(getContext());
                return new OUViewHolder(v);
            }
            if (FOOTER_VIEW_TYPE == viewType)
            {
                FooterItemView footerView = new FooterItemView(getContext());
                return new FooterViewHolder(footerView);
            }
            // Unknown view types return a null holder; onBindViewHolder skips null holders.
            return null;
        }

        @Override
        public void onBindViewHolder(OUAdapter.ViewHolder holder, int position)
        {
            if (holder == null)
            {
                return;
            }
            // getItemCount() - 2 is the last data row, because the footer is always the final
            // position.
            holder.bind(getItem(position), (getItemCount() - 2) == position);
        }

        Object getItem(int position)
        {
            return position >= 0 && position < mFilteredData.size() ? mFilteredData.get(position) : null;
        }

        @Override
        public int getItemCount()
        {
            // The +1 is the footer, so the count is never below 1, even with no data.
            return mFilteredData.size() + 1;
        }
    }

    private OUAdapter mOUAdapter;
    private TextView mNoOUTextView;
    private TextView mConnectionLostTextView;
    private RecyclerView mRecyclerView;
    /**
     * Taken once when the view is built. Methods that use this field do not null-check the object,
     * unlike bind, restoreOU and saveState, which fetch it again.
     */
    private VUsersBrowser mUsersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);

    private Button    mSelectOUButton;
    private EditText mSearchQueryEditText;
    private TextView mOUTitleView;

    private TextInputLayout mSearchQueryTextInput;
    private View mClear;

    private Toolbar mToolbar;
    private Toolbar mSearchToolbar;

    enum Type {
        Directory,
        User,
        Title
    }

    /**
     * An empty message hides the banner. A non-empty one shows it and stops the footer spinner,
     * because no list will arrive.
     */
    public void doShowError(String error)
    {
        if (TextUtils.isEmpty(error)) {
            mConnectionLostTextView.setVisibility(View.GONE);
        } else {
            mConnectionLostTextView.setVisibility(View.VISIBLE);
            mConnectionLostTextView.setText(error);
            mOUAdapter.mIsLoading = false;
            mOUAdapter.notifyDataSetChanged();
        }
    }

    public interface Listener
    {
        /**
         * Receives current_ou, which is null or has an empty id at the root.
         */
        void onOUSelected(VUsersBrowser.OU o);
        void onBackPressed();
    }

    /**
     * Order matters here. The list is restored first; setting the search text afterwards fires the
     * TextWatcher, so the saved filter is applied to the restored rows.
     */
    public void bind()
    {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser != null) {
            doShowError(usersBrowser.error);
            restoreOU();
            mSearchQueryEditText.setText(usersBrowser.is_search_ou_visible ? usersBrowser.search_ou : "");
            mSearchToolbar.setVisibility(usersBrowser.is_search_ou_visible ? VISIBLE : GONE);
        }
    }

    private void restoreOU() {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser != null) {
            bindTitle(usersBrowser.current_ou);
            // Restores only when a cached list exists for a non-null current unit. At the root,
            // with current_ou null, only the title is reset.
            if (usersBrowser.current_ou != null && usersBrowser.ouData.containsKey(usersBrowser.current_ou.ouId)) {
                Pair<VUsersBrowser.Position, ArrayList<VUsersBrowser.OU>> pair = usersBrowser.ouData.get(usersBrowser.current_ou.ouId);
                doLoadOU(usersBrowser.current_ou.ouId, pair.second);
                VUsersBrowser.Position position = pair.first;
                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                // The scroll is applied after doLoadOU has replaced the adapter data, so the saved
                // position refers to the new rows.
                llm.scrollToPositionWithOffset(position.position, position.offset);
            }
        }
    }

    public void reset()
    {
        doShowError("");
    }

    /**
     * Stores only the search text and the search toolbar visibility; bind reads them back.
     */
    public void saveState() {
        VUsersBrowser usersBrowser = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        if (usersBrowser != null) {
            usersBrowser.search_ou = mSearchQueryEditText.getText().toString();
            usersBrowser.is_search_ou_visible = mSearchToolbar.getVisibility() == VISIBLE;
        }
    }

    public UsersBrowserOUView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Listener  mListener;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout editor preview stops here, because the view ids and data store are not
        // available there.
        if (isInEditMode()) return;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setTitle(R.string.browse_users_select_organization);
        mToolbar.inflateMenu(R.menu.search_contacts_main);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_search) {
                    // Opening search hides the empty label and focuses the query. The keyboard is
                    // shown 200 ms later, once the search toolbar is visible.
                    mNoOUTextView.setVisibility(View.GONE);
                    mToolbar.setVisibility(View.GONE);
                    mSearchToolbar.setVisibility(View.VISIBLE);
                    mSearchQueryEditText.requestFocus();
                    mSearchToolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showInputMethod(mSearchQueryEditText);
                        }
                    }, 200);

                    return true;
                }
                return false;
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(false);
            }
        });

        mSearchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing search through its back arrow clears the query, which through the
                // TextWatcher shows every row again.
                mSearchToolbar.setVisibility(View.GONE);
                mToolbar.setVisibility(View.VISIBLE);
                mSearchQueryEditText.setText("");
                hideInputMethod();
            }
        });

        mNoOUTextView = (TextView) findViewById(R.id.no_contacts);
        View shadowView = findViewById(R.id.shadow_view);
        shadowView.setBackground(UIUtils.getBottomGradientDrawable(getContext()));
        mNoOUTextView.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.contacts_list);
        UIUtils.initRecyclerViewAnimator(mRecyclerView);
        mOUAdapter = new OUAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mOUAdapter);

        mSearchQueryTextInput = (TextInputLayout) findViewById(R.id.search_query_layout);
        mSearchQueryEditText = (EditText) findViewById(R.id.ou_query_view);
        mConnectionLostTextView = (TextView) findViewById(R.id.connection_lost_textview);
        mConnectionLostTextView.setVisibility(View.GONE);

        mOUTitleView = (TextView) findViewById(R.id.ou_title_view);
        mSelectOUButton = (Button) findViewById(R.id.select_ou_button);
        mSelectOUButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                mToolbar.setVisibility(VISIBLE);
                mSearchToolbar.setVisibility(View.GONE);
                mSearchQueryEditText.setText("");
                    // Reports whichever unit is current, including null at the root, and closes
                    // search first.
                    if (mListener != null && mUsersBrowser != null)
                    {
                        mListener.onOUSelected(mUsersBrowser.current_ou);
                }
            }
        });

        mClear = findViewById(R.id.clear_search_ou);
        mClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchQueryEditText.setText("");
            }
        });
        mClear.setVisibility(mSearchQueryEditText.getText().toString().length() > 0 ? VISIBLE : GONE );

        mOUTitleView.setText(R.string.users_browser_search_in_all_organizations);
        mToolbar.setVisibility(VISIBLE);
        mSearchToolbar.setVisibility(View.GONE);

        mSearchQueryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the programmatic setText("") calls elsewhere, so
                // clearing the text always restores the full list.
                mOUAdapter.setFilter(mSearchQueryEditText.getText().toString());
                mClear.setVisibility(mSearchQueryEditText.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

    }

    public void onBackPressed(boolean ignoreParents) {
        // When search is open, back only closes it and does not change units.
        if (mSearchToolbar.getVisibility() == View.VISIBLE) {
            hideInputMethod();
            mSearchQueryEditText.setText("");
            mSearchToolbar.setVisibility(View.GONE);
            mToolbar.setVisibility(View.VISIBLE);
        }
        else {
            saveCurrentPosition();

            // ignoreParents set to true skips the parent lookup and goes straight to the listener.
            if (!ignoreParents && mUsersBrowser.current_ou != null &&
                    !TextUtils.isEmpty(mUsersBrowser.current_ou.ouId) &&
                    mUsersBrowser.parents_info.containsKey(mUsersBrowser.current_ou.ouId)) {
                // The parent can be null. A first-level unit opened from the root stores null, so
                // goToOU(null, true) falls through to doExpandOU and requests the root list again.
                VUsersBrowser.OU parent = mUsersBrowser.parents_info.get(mUsersBrowser.current_ou.ouId);
                goToOU(parent, true);
                return;
            }

            if (mListener != null) {
                mListener.onBackPressed();
            }
        }
    }

    private void saveCurrentPosition() {
        if (mUsersBrowser.current_ou != null && mUsersBrowser.ouData.containsKey(mUsersBrowser.current_ou.ouId)) {
            Pair<VUsersBrowser.Position, ArrayList<VUsersBrowser.OU>> pair = mUsersBrowser.ouData.get(mUsersBrowser.current_ou.ouId);
            VUsersBrowser.Position position = new VUsersBrowser.Position();
            // Saves the first visible adapter position and its top edge in pixels. If that row has
            // no view, the offset keeps the Position default.
            position.position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View v = mRecyclerView.getLayoutManager().findViewByPosition(position.position);
            if (v != null) {
                position.offset = v.getTop();
            }
            // A new pair replaces the old one, keeping the cached list and swapping only the
            // position.
            mUsersBrowser.ouData.put(mUsersBrowser.current_ou.ouId, new Pair<>(position, pair.second));
        }
    }

    public void doLoadOU(String ou, ArrayList<VUsersBrowser.OU> data)
    {
        ArrayList<VUsersBrowser.OU> allData = new ArrayList<>();
        // Non-root lists get a synthetic ".." unit at the top; tapping it goes up one level. data
        // must not be null, because ArrayList.addAll throws on null.
        if (!TextUtils.isEmpty(ou)) {
            VUsersBrowser.OU ouParent = new VUsersBrowser.OU();
            ouParent.ouId = "..";
            ouParent.name = "..";
            allData.add(ouParent);
        }
        allData.addAll(data);
        mOUAdapter.setData(ou, allData);
    }

    private void goToOU(VUsersBrowser.OU ou, boolean fromParents) {
        // Going up to a unit whose list is cached reuses it from ouData. Any other navigation asks
        // for the list again.
        if (fromParents && ou != null && mUsersBrowser.ouData.containsKey(ou.ouId)) {
            mUsersBrowser.current_ou = ou;
            restoreOU();
        } else {
            if (!fromParents) {
                // Only downward moves record a parent, mapping the new unit's id to the unit being
                // left.
                mUsersBrowser.parents_info.put(ou.ouId, mUsersBrowser.current_ou);
            }
            mUsersBrowser.current_ou = ou;
            doExpandOU(ou);
        }
        bindTitle(ou);
    }

    private void bindTitle(VUsersBrowser.OU ou) {
        if (ou == null || TextUtils.isEmpty(ou.ouId)) {
            mOUTitleView.setText(R.string.users_browser_search_in_all_organizations);
        } else {
            String ouName = ou.name;
            int maxLength = 128;
            int partLength = 96;
            // Landscape allows longer names. A name above the limit is cut to a prefix plus "...".
            // For example, a 200-character name in portrait becomes 96 characters plus "...".
            if (Android.sDisplayWidth > Android.sDisplayHeight) {
                maxLength = 256;
                partLength = 192;
            }
            if (!TextUtils.isEmpty(ouName) && ouName.length() > maxLength) {
                ouName = ouName.substring(0, partLength) + "...";
            }
            String title = getContext().getResources().getString(R.string.browse_users_search_in_organization_);
            title = String.format(title, ouName);

            mOUTitleView.setText(ouName);
        }
    }

    private void doExpandOU(VUsersBrowser.OU ou)
    {
        // A null unit or an empty id is sent as "", which asks for the root.
        String dir = ou == null ? "" : ou.ouId;
        if (TextUtils.isEmpty(dir))
        {
            dir = "";
        }
        Command.VUsersBrowserCommand command = new Command.VUsersBrowserCommand(Command.CommandId.CiExpandOU);
        command.ou = dir;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    private void hideInputMethod() {
        Utils.hideInputMethod(mSearchQueryEditText);
    }
}
