/*
 * Lets the user pick a country from a searchable list and returns the choice to the caller as a
 * result. When the activity starts, it either reads the country list from the `CountryCode`
 * singleton or shows a spinner. In the second case it registers `mListener` and starts the load,
 * and the listener fills the list when reading ends. Typing in the search toolbar sends the text
 * to `CountriesAdapter`, which rebuilds its visible subset from the full copy it holds. Tapping a
 * row packs that country into the result intent and finishes. The `SCROLL_TO_REGION` extra picks
 * the row to scroll to and highlight.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.CountryCode;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

public class ChooseACountryActivity extends BaseActivity  {

    /**
     * Intent extra key naming the region to scroll to. The region is matched case-insensitively
     * against `Country.region`.
     */
    public static final String SCROLL_TO_REGION = "scroll_to_region";

    /**
     * Saved-state key that records whether the search toolbar was open, so that `onCreate` can
     * reopen it after recreation.
     */
    private static final String KEY_IS_SEARCH_PANEL_VISIBLE = "is_search_panel_visible";

    private Toolbar mToolbar;
    private Toolbar mSearchToolbar;
    private ImageView mClearSearchStringButton;

    private EditText mFilterEditText;
    private RecyclerView mCountriesListView;
    private CountriesAdapter mCountriesAdapter;
    private ProgressBar mLoadingIndicator;

    private String mScrollToRegion;

    @Override
    public void onCreate(Bundle icicle) {

        // The orientation is locked before `super.onCreate` so the window starts in portrait on
        // every device that is not a tablet.
        if (!VEnvironment.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(icicle);

        // Each call in this chain is guarded, so a launch without extras leaves `mScrollToRegion`
        // null. A null value means no scrolling and no highlighted row.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(SCROLL_TO_REGION)) {
            mScrollToRegion = getIntent().getExtras().getString(SCROLL_TO_REGION);
        }

        setContentView(R.layout.activity_choose_a_country);

        if (!VEnvironment.isPhone()) {
            setupFloatingWindow();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.phone_choose_a_country);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mToolbar.inflateMenu(R.menu.options_with_search_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_search) {
                    showSearch();
                }
                return false;
            }
        });

        mSearchToolbar = (Toolbar) findViewById(R.id.search_toolbar);
        mSearchToolbar.setContentInsetsAbsolute((int) getResources().
                getDimension(R.dimen.list_item_contact_name_margin_left), 0);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);

        mSearchToolbar.setVisibility(View.GONE);

        // Back navigation on the search toolbar closes only the search, not the activity.
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchToolbar();
            }
        });

        mClearSearchStringButton = (ImageView) mSearchToolbar.findViewById(R.id.clear_places);
        mClearSearchStringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires `afterTextChanged` while the search toolbar is still
                // visible. That resets the adapter filter to show every country.
                mFilterEditText.setText("");
                mClearSearchStringButton.setVisibility(View.GONE);
            }
        });
        mClearSearchStringButton.setVisibility(View.GONE);

        mFilterEditText = (EditText) mSearchToolbar.findViewById(R.id.contact_filter);
        mFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The filter is applied only while search is visible. This is why
                // `hideSearchToolbar` clears the text before hiding the toolbar: in the other
                // order the list would stay filtered.
                if (mCountriesAdapter != null && mSearchToolbar.getVisibility() == View.VISIBLE) {
                    mCountriesAdapter.setFilterForItems(editable.toString());
                }
                mClearSearchStringButton.setVisibility(editable.length() == 0 ?
                    View.GONE : View.VISIBLE);
            }
        });

        mCountriesListView = (RecyclerView) findViewById(R.id.countries_list);
        UIUtils.initRecyclerViewAnimator(mCountriesListView);
        // The adapter is only created here. It is attached in `onPostCreate`, after `onCreate` has
        // finished.
        mCountriesAdapter = new CountriesAdapter();
        mCountriesListView.setLayoutManager(new LinearLayoutManager(this));

        mLoadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        if (icicle != null && icicle.getBoolean(KEY_IS_SEARCH_PANEL_VISIBLE)) {
            showSearch();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the panel's visibility is saved. The `onCreate` method turns it back into a
        // `showSearch` call.
        outState.putBoolean(KEY_IS_SEARCH_PANEL_VISIBLE, mSearchToolbar.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the activity on screen. A second press
        // finishes it.
        if (mSearchToolbar.getVisibility() == View.VISIBLE) {
            hideSearchToolbar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mCountriesListView.setAdapter(mCountriesAdapter);
        // If the data is already loaded, the list is filled at once. Otherwise the list is hidden
        // behind the spinner until `mListener` fires. The listener is registered before `init` so
        // it is in place whenever the load reports completion.
        if (CountryCode.getInstance().isInitialized()) {
            setCountries();
        } else {
            mCountriesListView.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
            CountryCode.getInstance().addListener(mListener);
            CountryCode.getInstance().init();
        }
    }

    /**
     * The listener unregisters itself after filling the list, so one finished load is delivered
     * once. `onStop` also removes it, and `onRestart` adds it again while the spinner is still
     * showing.
     */
    CountryCode.StateListener mListener = new CountryCode.StateListener() {

        @Override
        public void onDataReadEnd() {
            ChooseACountryActivity.this.setCountries();
            CountryCode.getInstance().removeListener(mListener);
        }

    };

    private void setCountries() {
        // While `getCountries` returns null the spinner stays visible, because the views are only
        // switched inside this branch.
        if (CountryCode.getInstance().getCountries() != null) {
            int posToScroll = 0;

            if (!(mScrollToRegion == null)) {
                // The loop does not break, so when several countries share the region, the index
                // of the last match wins. For example, matches at 10 and 40 scroll to 40. With no
                // match the list stays at position 0.
                for (CountryCode.Country country :
                        CountryCode.getInstance().getCountries()) {
                    if (country == null || country.region == null) continue;
                    if (mScrollToRegion.equalsIgnoreCase(country.region)) {
                        posToScroll = CountryCode.getInstance().getCountries().indexOf(country);
                    }
                }
            }

            mCountriesListView.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);

            // The adapter copies the list and reapplies any filter typed before the data arrived,
            // and only then is the list scrolled.
            mCountriesAdapter.setCountries(CountryCode.getInstance().getCountries());
            mCountriesListView.scrollToPosition(posToScroll);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load still in progress when the activity stopped lost its listener in onStop.
        if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
            if (CountryCode.getInstance().isInitialized()) {
                setCountries();
            } else {
                CountryCode.getInstance().addListener(mListener);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CountryCode.getInstance().removeListener(mListener);
    }

    @Override
    public String getBelmedexEntity() {
        return ChooseACountryActivity.class.getSimpleName();
    }

    /**
     * Holds two copies of the list. `mCountries` is the full list and `mVisibleCountries` is the
     * filtered subset that the RecyclerView reads.
     */
    public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountryViewHolder> {

        private final String TAG = CountriesAdapter.class.getSimpleName();

        private ArrayList<CountryCode.Country> mCountries;
        private ArrayList<CountryCode.Country> mVisibleCountries;
        private String mItemsFilter;

        private final int COUNTRY_VIEW_TYPE = 1;

        /**
         * Rebuilds the visible subset from the full list on every call, so the result never
         * depends on the previous filter. Null entries are always dropped.
         */
        public void setFilterForItems(String filter) {
            mItemsFilter = filter;
            mVisibleCountries = new ArrayList<CountryCode.Country>();
            if (mCountries != null)
                for (CountryCode.Country item : mCountries) {
                    if (item == null) continue;
                    if (isItemMatchToFilter(item)) {
                        mVisibleCountries.add(item);
                    }
                }
            notifyDataSetChanged();
        }

        /**
         * A country matches when `Utils.checkString` rejects the filter, or when its localized
         * name, its name or its dialling code contains the filter. Names are compared lower-cased.
         * The code is compared as bare digits, so a filter of "37" matches code 375, but "+375"
         * matches no code.
         */
        boolean isItemMatchToFilter(CountryCode.Country item) {
            return !Utils.checkString(mItemsFilter) || item == null || (
                (item.localizedName != null && item.localizedName.toLowerCase().contains(mItemsFilter.toLowerCase()))
                || (item.name != null && item.name.toLowerCase().contains(mItemsFilter.toLowerCase()))
                || String.valueOf(item.code).contains(mItemsFilter.toLowerCase())
            );
        }

        public CountriesAdapter() {
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Other view types yield a null holder, but `getItemViewType` always returns
            // `COUNTRY_VIEW_TYPE`, so a row is inflated every time.
            CountryViewHolder viewHolder = null;
            if (COUNTRY_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_country_code, parent, false);
                viewHolder = new CountryViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            if (holder == null) return;
            if (mVisibleCountries == null) return;

            CountryCode.Country item = getItem(position);
            if (item != null) {
                holder.bind(item);
            }
        }

        /**
         * Returns null rather than throwing for out-of-range positions or before any data is set.
         */
        CountryCode.Country getItem(int position) {
            return (mVisibleCountries != null && position >= 0 && position < mVisibleCountries.size()) ? mVisibleCountries.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return mVisibleCountries == null ? 0 : mVisibleCountries.size();
        }

        /**
         * Copies the incoming list so that later changes to the singleton's list do not change the
         * rows shown. A null argument gives an empty list.
         */
        public void setCountries(ArrayList<CountryCode.Country> countries) {
            this.mVisibleCountries = new ArrayList<CountryCode.Country>();
            this.mCountries = new ArrayList<CountryCode.Country>();
            if (countries != null) {
                this.mCountries.addAll(countries);
                this.mVisibleCountries.addAll(countries);
            }
            // Passing the stored filter keeps the current search text in force when the data
            // arrives after the user has started typing.
            setFilterForItems(this.mItemsFilter);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return COUNTRY_VIEW_TYPE;
        }

        public class CountryViewHolder extends RecyclerView.ViewHolder {
            private final TextView mLocalizedNameView;
            private final TextView mNameView;
            private final TextView mCodeView;
            private CountryCode.Country mCountry;

            public CountryViewHolder(View itemView) {
                super(itemView);

                // The click reads `mCountry` at click time, so a recycled holder reports the
                // country it was last bound to.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        countryClicked(mCountry);
                    }
                });

                mLocalizedNameView = (TextView) itemView.findViewById(R.id.localized_name_view);
                mNameView = (TextView) itemView.findViewById(R.id.name_view);
                mCodeView = (TextView) itemView.findViewById(R.id.code_view);
            }

            public void bind(CountryCode.Country country) {
                this.mCountry = country;

                // A row is drawn in the primary colour when its region equals `SCROLL_TO_REGION`,
                // ignoring case. This is the same rule `setCountries` uses to choose the scroll
                // target.
                boolean selected = (mCountry != null && mCountry.region != null &&
                        mCountry.region.equalsIgnoreCase(mScrollToRegion));
                mLocalizedNameView.setTextColor(getResources().getColor(
                        selected ? R.color.primary_color :
                                        R.color.text_color_primary));
                mNameView.setTextColor(getResources().getColor(
                        selected ? R.color.primary_color :
                                R.color.text_color_secondary));
                mCodeView.setTextColor(getResources().getColor(
                        selected ? R.color.primary_color :
                                R.color.text_color_secondary));

                mLocalizedNameView.setText(country == null ? "" : country.localizedName);
                mNameView.setText(country == null ? "" : country.name);
                // The dialling code is shown with a leading plus, for example code 375 appears as
                // "+375".
                mCodeView.setText(mCountry == null ? "" : "+" + String.valueOf(mCountry.code));
            }
        }
    }

    /**
     * Hides the normal toolbar, shows the search toolbar, focuses the field and opens the
     * keyboard.
     */
    public void showSearch() {
        mToolbar.setVisibility(View.GONE);
        mSearchToolbar.setVisibility(View.VISIBLE);
        mFilterEditText.requestFocus();
        Utils.showInputMethod(mFilterEditText);
    }

    public void hideSearchToolbar() {
        mFilterEditText.setText("");
        mToolbar.setVisibility(View.VISIBLE);
        mSearchToolbar.setVisibility(View.GONE);
        Utils.hideInputMethod(mFilterEditText);
    }

    /**
     * A null country finishes the activity without setting a result. Otherwise the four fields go
     * back under fixed extra keys with `RESULT_OK`.
     */
    private void countryClicked(CountryCode.Country country) {

        if (country == null) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("country_region", country.region);
            intent.putExtra("country_localized_name", country.localizedName);
            intent.putExtra("country_name", country.name);
            intent.putExtra("country_code", country.code);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }


}
