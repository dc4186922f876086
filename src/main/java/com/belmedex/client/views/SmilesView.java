/*
 * Shows a picker of smiles and emoji as a ViewPager of grids with a row of tab buttons. Page 0
 * lists recently picked keys, page 1 lists the smiles from UtilsSmiles, and each further page
 * lists one emoji group read from string-array resources. The constructor fills the static emoji
 * lists when they are still empty and loads the recent keys from Settings. onFinishInflate then
 * wires the pager, its adapter and the tab row. A tap on a grid cell goes through onSmileClicked
 * to the listener, and a key not seen before is added to the front of the recent list, which is
 * saved back to Settings. Page index and tab child index are kept equal, so the tab row is built
 * in the same order in which SamplePagerAdapter numbers its pages.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsSmiles;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.TextLayoutView;

import java.util.ArrayList;

public class SmilesView extends LinearLayout {

    /**
     * Only GridAdapter.getView reads this: Smiles pages always render images, while Recent and
     * Emoji pages render text unless the key is one of the smiles.
     */
    public enum DataType {Recent, Smiles, Emoji}

    private SmilePopupActionListener mListener;

    /**
     * Settings key under which the recent list is stored and read back.
     */
    private final static String RECENT_SMILES_SETTINGS_TAG = "recent_smiles";
    /**
     * sTitles and sGroups are parallel and static, shared by every SmilesView: sTitles.get(k)
     * labels the tab for sGroups.get(k), which is shown on page k + 2.
     */
    private static final ArrayList<String> sTitles = new ArrayList<>();
    private static ArrayList<ArrayList<String>> sGroups = new ArrayList<>();
    /**
     * Category lists filled from resources; sGroups holds these same list objects, not copies.
     */
    private static ArrayList<String> sEmoticons = new ArrayList<>();
    private static ArrayList<String> sNature = new ArrayList<>();
    private static ArrayList<String> sSymbols = new ArrayList<>();
    private static ArrayList<String> sObjects = new ArrayList<>();
    private static ArrayList<String> sPlaces = new ArrayList<>();

    /**
     * Page indices, also used as tab tags; emoji group pages start right after these two, at 2.
     */
    private static final int RECENT_SMILES_COLUMN = 0;
    private static final int DEFAULT_SMILES_COLUMN = 1;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    /**
     * Newest key first, capped at 21 entries by onSmileClicked.
     */
    private ArrayList<String> mRecent = new ArrayList<>();
    /**
     * Set when the pager builds page 0, so it stays null until that page has been instantiated.
     */
    private GridAdapter mRecentAdapter;
    private LinearLayout mTabsLayout;

    public SmilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // sTitles only grows through addToGroups, so once at least one group has been loaded,
        // later instances skip this reload.
        if (sTitles.isEmpty()) {
            getEmojiFromResources(R.array.emoji_faces, sEmoticons);
            getEmojiFromResources(R.array.emoji_nature, sNature);
            getEmojiFromResources(R.array.emoji_symbols, sSymbols);
            getEmojiFromResources(R.array.emoji_objects, sObjects);
            getEmojiFromResources(R.array.emoji_places, sPlaces);
            // Both lists are cleared together so that titles and groups stay aligned by index.
            sTitles.clear();
            sGroups.clear();
            // Each call passes the code point used as that group's tab label; an empty group gets
            // no title, so it has neither a tab nor a page.
            addToGroups(sEmoticons, 0x1F600);
            addToGroups(sNature, 0x1F33C);
            addToGroups(sSymbols, 0x1F53A);
            addToGroups(sObjects, 0x1F451);
            addToGroups(sPlaces, 0x1F698);
        }
        // May be null when nothing has been stored yet.
        ArrayList<String> recent = Settings.getInstance().getStringArray(RECENT_SMILES_SETTINGS_TAG);
        mRecent = new ArrayList<>();
        // Recent keys are copied only when the smiles key set is also available; otherwise the
        // recent list starts empty and the view opens on page 1.
        if (UtilsSmiles.getAllSmilesKeys() != null && recent != null) {
            for (String key : recent) {
                mRecent.add(key);
            }
        }
    }

    /**
     * Character.toChars gives two chars for a code point above 0xFFFF and one char otherwise;
     * title and group are appended together, so both lists keep the same length.
     */
    private void addToGroups(ArrayList<String> group, int key) {
        if (group.size() > 0) {
            sTitles.add(String.valueOf(Character.toChars(key)));
            sGroups.add(group);
        }
    }

    /**
     * Each array item is parsed as a hexadecimal code point and turned into its string: "1F600"
     * becomes 0x1F600, two chars, while "263A" becomes one char.
     */
    private void getEmojiFromResources(int resourceId, ArrayList<String> res) {
        try {
            String[] emojies = getContext().getResources().getStringArray(resourceId);
            for (String s : emojies) {
                // The inner catch logs and skips a single bad item, such as a non-hex string or an
                // invalid code point, and the rest are still loaded; the outer catch covers a
                // failed resource lookup and leaves the list as it was.
                try {
                    // Items containing "|" are skipped without being parsed.
                    if (!s.contains("|")) {
                        long key =
                                Long.parseLong(s, 16);
                        res.add(String.valueOf(Character.toChars((int) key
                        )));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In edit mode the method returns before any wiring, so only the inflated layout is shown.
        if (isInEditMode()) {
            return;
        }
        findViewById(R.id.backspace_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backspace taps do nothing until a listener is set.
                if (mListener != null) {
                    mListener.onBackspace();
                }
            }
        });
        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabs.setVisibility(View.VISIBLE);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter reports sTitles.size() + 2 pages, matching the number of tabs initTabsLayout
        // adds.
        mViewPager.setAdapter(new SamplePagerAdapter());
        mTabsLayout = (LinearLayout) findViewById(R.id.tabs_layout);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for tab taps alike, because both end in a page change.
                updateTabsSelections(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tabs must exist before updateTabsSelections below, which walks mTabsLayout's
        // children.
        initTabsLayout();
        // The view opens on the recent page only if it has entries, otherwise on the smiles page.
        int start = mRecent.size() == 0 ? 1 : 0;
        mViewPager.setCurrentItem(start);
        // This is called directly, so the highlight is set whether or not the pager reports a page
        // change for the first item.
        updateTabsSelections(start);
    }

    private void updateTabsSelections(int curr) {
        // Child index i is treated as the page index; only the matching tab gets the line and
        // focus, and all others get the shade.
        for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
            View view = mTabsLayout.getChildAt(i);
            if (view instanceof SelectedTabLayout) {
                SelectedTabLayout tabLayout = (SelectedTabLayout) view;
                if (i == curr) {
                    tabLayout.showLine();
                    tabLayout.requestFocus();
                } else {
                    tabLayout.hideLine();
                }
            }
        }
    }

    /**
     * Builds an icon tab whose tag i is the page it opens; if loading or tinting the icon fails,
     * the tab is built without an image.
     */
    private SelectedTabLayout createSelectedTabLayout(int res, final int i) {
        ImageView view = new ImageView(getContext());
        try {
            Drawable drawable = getContext().getResources().getDrawable(res);
            DrawableCompat.setTint(drawable, getContext().getResources().getColor(R.color.tint_757575));
            view.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image keeps its own size, up to the tab's, so a word on it stays readable.
        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.CENTER;
        view.setLayoutParams(vParams);
        final SelectedTabLayout result = new SelectedTabLayout(getContext());
        result.addView(view);
        result.setTag(i);
        result.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page changes only when the tag is at least 0 and below the number of page
                // views the pager currently holds.
                if ((Integer) view.getTag() < mViewPager.getChildCount() && (Integer) view.getTag() >= 0)
                    mViewPager.setCurrentItem((Integer) view.getTag());
            }
        });
        // With no emoji groups the tab is a fixed 56dp wide; otherwise it gets zero width and
        // weight 1, sharing the row equally with the emoji tabs.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(sTitles.size() == 0 ? Android.dpToSz(56) : 0, ViewGroup.LayoutParams.MATCH_PARENT);
        if (sTitles.size() > 0)
            params.weight = 1f;
        params.gravity = Gravity.CENTER;
        result.setLayoutParams(params);
        // Every tab starts highlighted; updateTabsSelections then keeps the line on the current
        // page only.
        result.showLine();
        return result;
    }

    private void initTabsLayout() {
        // Adding recent first and smiles second makes their child indices 0 and 1, equal to their
        // page numbers.
        mTabsLayout.addView(createSelectedTabLayout(R.drawable.time_small, RECENT_SMILES_COLUMN));
        mTabsLayout.addView(createSelectedTabLayout(R.drawable.smile_outline, DEFAULT_SMILES_COLUMN));
        // One LayoutParams object is shared by every emoji tab.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1f;
        // i is incremented before use, so the first emoji tab gets tag 2; with three groups the
        // tags are 2, 3 and 4, and the pager has 5 pages.
        int i = 1;
        for (String title : sTitles) {
            i++;
            TextLayoutView view = new TextLayoutView(getContext());
            view.setTextSize(18);
            view.setText(title);
            view.setPadding(Android.dpToSz(8), 0, Android.dpToSz(8), 0);
            final SelectedTabLayout result = new SelectedTabLayout(getContext());
            result.setLayoutParams(params);
            result.setTag(i);
            result.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By construction the tag lies between 2 and sTitles.size() + 1, inside the
                    // pager's count.
                    mViewPager.setCurrentItem((Integer) view.getTag());
                }
            });
            FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            vParams.gravity = Gravity.CENTER;
            view.setLayoutParams(vParams);
            view.setIgnoreTouchEvents(true);
            result.addView(view);
            mTabsLayout.addView(result);
        }
    }

    /**
     * Tab container with two overlays added at construction: a 2dp accent line along the bottom
     * and a full-size shade. Exactly one of them is visible once showLine or hideLine has run.
     */
    private class SelectedTabLayout extends FrameLayout {

        private View mLineView;
        private View mShadowView;

        public SelectedTabLayout(Context context) {
            super(context);
            init();
        }

        private void init() {
            mLineView = new View(getContext());
            LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(2));
            lParams.gravity = Gravity.BOTTOM;
            mLineView.setLayoutParams(lParams);
            mLineView.setBackgroundColor(
                    Android.getThemeAccentColor(getContext())
            );
            addView(mLineView);
            mShadowView = new View(getContext());
            LayoutParams sParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            sParams.gravity = Gravity.BOTTOM;
            mShadowView.setLayoutParams(sParams);
            mShadowView.setBackgroundColor(0x55E4E7E9);
            addView(mShadowView);
        }

        /**
         * Removing and re-adding both overlays moves them after the icon or text added later, so
         * they draw on top of it; without this the content would cover them.
         */
        private void showLine() {
            if (mShadowView != null && mLineView != null) {
                removeView(mShadowView);
                removeView(mLineView);
                addView(mShadowView);
                addView(mLineView);
            }
            if (mLineView != null)
                mLineView.setVisibility(View.VISIBLE);
            if (mShadowView != null)
                mShadowView.setVisibility(View.GONE);
        }

        /**
         * The same reordering as showLine, but the shade is shown over the tab and the line is
         * hidden.
         */
        private void hideLine() {
            if (mShadowView != null && mLineView != null) {
                removeView(mShadowView);
                removeView(mLineView);
                addView(mShadowView);
                addView(mLineView);
            }
            if (mLineView != null)
                mLineView.setVisibility(View.GONE);
            if (mShadowView != null)
                mShadowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a listener, taps on cells neither notify anyone nor update the recent list, since
     * onSmileClicked checks the listener first.
     */
    public void setActionListener(SmilePopupActionListener listener) {
        this.mListener = listener;
    }

    public interface SmilePopupActionListener {

        /**
         * Receives the picked key: emoji text or a smile key.
         */
        void onSmile(String key);

        void onBackspace();
    }

    /**
     * Supplies the cells of one page from a list of keys.
     */
    public class GridAdapter extends BaseAdapter {

        private DataType mDataType;
        private ArrayList<String> mSmiles;

        public GridAdapter(DataType type, ArrayList<String> data) {
            mDataType = type;
            mSmiles = data;
        }

        /**
         * Copies newKeys into a new list, so later changes to mRecent do not reach this adapter
         * until the next call; a null argument leaves the adapter empty and sends no change
         * notice.
         */
        public void setSmiles(ArrayList<String> newKeys) {
            mSmiles = new ArrayList<>();
            if (newKeys != null) {
                for (String key : newKeys) {
                    mSmiles.add(key);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mSmiles.size();
        }

        @Override
        public String getItem(int i) {
            return mSmiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Equal keys produce equal ids.
            return (long) getItem(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh cell is built on every call. A key from the smiles array is drawn as an
            // image even on the recent page; any other key is drawn as text.
            if (mDataType == DataType.Smiles || UtilsSmiles.getSmilesArray().contains(getItem(i)))
                return getSmileGridViewItem(getItem(i));
            else
                return getEmojiGridViewItem(getItem(i));
        }
    }


    /**
     * Page 0 is recent, page 1 is smiles and page 2 onward are the emoji groups; with five groups
     * the count is 7.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return sTitles.size() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {
            // The frame is both the view added to the pager and the key object returned, which is
            // why isViewFromObject compares by identity.
            FrameLayout frameLayout = new FrameLayout(getContext());
            GridView gridview = new GridView(getContext());
            gridview.setColumnWidth(Android.dpToSz(48));
            viewGroup.addView(frameLayout);
            GridAdapter adapter;
            if (i == RECENT_SMILES_COLUMN) {
                // The recent adapter is kept so onSmileClicked can refresh it; each new
                // instantiation of page 0 replaces it.
                mRecentAdapter = adapter = new GridAdapter(DataType.Recent, mRecent);
                gridview.setAdapter(adapter);
            } else {
                if (i == DEFAULT_SMILES_COLUMN) {
                    adapter = new GridAdapter(DataType.Smiles, UtilsSmiles.getSmilesArray());
                    gridview.setAdapter(adapter);
                } else {
                    int pos = i - 2;
                    // pos maps the page to its sGroups index; a page outside that range gets a
                    // grid with no adapter.
                    if (pos >= 0 && pos < sGroups.size()) {
                        adapter = new GridAdapter(DataType.Emoji, sGroups.get(pos));
                        gridview.setAdapter(adapter);
                    }
                }
            }
            // With AUTO_FIT and a 48dp column width, the number of columns is the available width
            // divided by 48dp.
            gridview.setNumColumns(GridView.AUTO_FIT);
            gridview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(gridview);
            return frameLayout;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object o) {
            // o is the frame returned by instantiateItem for this page.
            viewGroup.removeView((View) o);

        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Pages have no titles; the labels live in mTabsLayout.
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }
    }

    // --------------------------------------- smiles grid item
    private void onSmileClicked(String key) {
        // The listener hears every valid tap, but the recent list changes only for a key it does
        // not already hold, and keys already in it keep their place.
        if (mListener != null && Utils.checkString(key)) {
            mListener.onSmile(key);
            if (!mRecent.contains(key)) {
                mRecent.add(0, key);
                // With 21 entries, a new key makes 22 and the last, oldest one is dropped.
                if (mRecent.size() > 21) mRecent.remove(mRecent.size() - 1);
                // The adapter receives its own copy, and the same list is stored in Settings, so
                // the order survives a new instance.
                mRecentAdapter.setSmiles(mRecent);
                Settings.getInstance().setStringArray(RECENT_SMILES_SETTINGS_TAG, mRecent);
            }
        }
    }

    /**
     * Emoji cell: the key is drawn as text of size 24, centred in a frame; the frame's tag holds
     * the key, and the click handler reads it back from there.
     */
    private View getEmojiGridViewItem(String key) {
        TextLayoutView view = new TextLayoutView(getContext());
        view.setTextSize(24);
        view.setText(key);
        view.setIgnoreTouchEvents(true);
        view.setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.CENTER;
        view.setLayoutParams(vParams);
        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(view);
        layout.setTag(key);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof String)
                    onSmileClicked((String) view.getTag());
            }
        });
        return layout;
    }

    /**
     * Smile cell: the image comes from UtilsSmiles by the key's drawable id, in a 48dp square that
     * matches the grid's column width. If loading fails, the error is logged and the cell stays
     * empty but still clickable.
     */
    private View getSmileGridViewItem(String smile) {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            Drawable d = UtilsSmiles.getDrawable(getContext(), UtilsSmiles.getDrawableId(smile));
            if (d != null) {
                view.setImageDrawable(d);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FrameLayout.LayoutParams vParams =
                new FrameLayout.LayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        vParams.gravity = Gravity.CENTER;
        view.setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        view.setLayoutParams(vParams);
        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(view);
        layout.setTag(smile);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof String)
                    onSmileClicked((String) view.getTag());
            }
        });
        return layout;
    }
}
