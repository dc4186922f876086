/*
 * Builds, in code, a vertical menu of five tappable rows and one divider row, shown inside a
 * BTCoordinatorLayout bottom sheet. The constructor turns the ordered mItemsData list into child
 * views, tags each tappable row with its Type and gives them all one shared click listener. A tap
 * first asks the owning coordinator to fade the sheet out. About 300 ms later, processItem maps
 * the tag's Type to one Listener callback. The coordinator reads getMaxChildHeight and
 * isCollapsible to size the sheet and to open it fully expanded.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AddBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {
    /**
     * Set by the coordinator in setChild and held weakly. Until it is set, a tap skips the fade
     * but still dispatches to the Listener.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;
    private FrameLayout mBlackListLayout;
    private SwitchCompat mBlackListSwitch;
    private Listener mViewListener;
    private ArrayList<Item> mItemsData = new ArrayList<>();
    private HashMap<Type, FrameLayout> mItems = new HashMap<>();
    /**
     * Without a Listener a tap does nothing, not even hide the sheet. The Type is copied from the
     * row's tag into a final local so the delayed Runnable can use it. The 300 ms delay outlasts
     * the coordinator's 200 ms background fade, so the callback runs once the fade has had time to
     * end.
     */
    private final OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mViewListener != null) {
                final Type type = (Type)v.getTag();
                if (mBottomSheetLayout != null && mBottomSheetLayout.get() != null) {
                    mBottomSheetLayout.get().hideWithAlpha();
                }

                AddBottomSheetView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processItem(type);
                    }
                }, 300);
            }
        }
    };

    private int mMaxChildHeight = 0 ;


    /**
     * LINE marks the divider row, which gets no tag and no click listener, so processItem never
     * receives it.
     */
    private enum Type {
        ADD_CONTACT,
        ADD_GROUP,
        ADD_GROUP_CHAT,
        LINE,
        TELL_ABOUT,
        RATE_US
    }

    private class Item {
        Type type;
        int icon, title;

        Item(Type type, int icon, int title){
            this.type = type;
            this.icon = icon;
            this.title = title;
        }
    }
    public AddBottomSheetView(Context context, Listener mViewListener) {
        super(context);
        // The 8 dp of top and bottom padding is the 16 dp of borders counted in mMaxChildHeight.
        setPadding(0, Android.dpToSz(8), 0,  Android.dpToSz(8));
        this.mViewListener = mViewListener;
        setOrientation(LinearLayout.VERTICAL);
        // Rows are added in exactly this list order. mItems is keyed by Type, so a second entry
        // with an existing Type would replace the first in mItems, although both rows would still
        // be added.
        mItemsData.add(new Item(Type.ADD_CONTACT, R.drawable.vector_user_plus_outline, R.string.menu_add_contact));
        mItemsData.add(new Item(Type.ADD_GROUP_CHAT, R.drawable.vector_group_chat_outline, R.string.menu_add_chat));
        mItemsData.add(new Item(Type.ADD_GROUP, R.drawable.vector_users_outline, R.string.add_group));
        mItemsData.add(new Item(Type.LINE, -1, -1));
        mItemsData.add(new Item(Type.TELL_ABOUT, R.drawable.vector_share_outline, R.string.tell_about_app));
        mItemsData.add(new Item(Type.RATE_US, R.drawable.vector_ic_equalizer_black_24dp, R.string.menu_rate_us_in_google_play));

        // Worked value in dp: 5 × 48 = 240, plus 2 × 8 = 16 for the divider row, plus 16 on the
        // next line, gives 272 dp.
        mMaxChildHeight = (Android.dpToSz(48) * 5) + (Android.dpToSz(8) * 2); // 5 items plus the divider row
        mMaxChildHeight = mMaxChildHeight + Android.dpToSz(16); //borders

        for (Item item : mItemsData) {
            if (item.type == Type.LINE) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                // A 16 dp frame holds a 1 dp line placed 7 dp from its top, which leaves 8 dp
                // below it.
                frameLayout.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  Android.dpToSz(16)));
                addView(frameLayout);
                View divider = new View(getContext());
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
                lp.setMargins(0, Android.dpToSz(7),0,0);
                divider.setLayoutParams(lp);
                frameLayout.addView(divider);
                mItems.put(item.type, frameLayout);
            } else {
                // Every row built here passes showSwitch as false, so each title keeps a 16 dp
                // right margin.
                FrameLayout frameLayout = createItemView(item.icon, getContext().getString(item.title), false);
                frameLayout.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.dpToSz(48)));
                frameLayout.setTag(item.type);
                frameLayout.setOnClickListener(mOnItemClickListener);
                addView(frameLayout);
                mItems.put(item.type, frameLayout);
            }
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    }

    /**
     * Returns a clickable frame with a 24 dp tinted icon set 16 dp from the left. The title is
     * vertically centred and starts 80 dp from the left, clear of the 16 + 24 + 16 dp icon column.
     */
    private FrameLayout createItemView(int icon, String title, boolean showSwitch) {
        FrameLayout item = new FrameLayout(getContext());
        item.setClickable(true);
        item.setBackgroundResource(Android.sSelectableItemBackground);
        ImageView imageView = new ImageView(getContext());
        imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
        imageView.setImageResource(icon);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Android.dpToSz(16);
        lp.rightMargin = Android.dpToSz(16);
        imageView.setLayoutParams(lp);
        item.addView(imageView);
        TextView tvTitle = new TextView(getContext());
        tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Android.dpToSz(80);
        lp.rightMargin = Android.dpToSz(showSwitch ? 80 : 16);
        tvTitle.setLayoutParams(lp);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setText(title);
        item.addView(tvTitle);
        if (showSwitch) {
            mBlackListLayout = item;
            SwitchCompat sw = new SwitchCompat(getContext());
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.rightMargin = Android.dpToSz(16);
            sw.setLayoutParams(lp);
            item.addView(sw);
            sw.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlackListLayout.performClick();
                }
            });
            mBlackListSwitch = sw;
        }

        return item;
    }

    /**
     * Runs after the 300 ms delay. mViewListener was non-null when the tap was handled. LINE has
     * no case here.
     */
    private void processItem(Type type) {
        switch (type) {
            case ADD_CONTACT:
                mViewListener.onAddContact();
                break;
            case ADD_GROUP_CHAT:
                mViewListener.onAddGroupChat();
                break;
            case ADD_GROUP:
                mViewListener.onAddGroup();
                break;
            case TELL_ABOUT:
                mViewListener.onTellAbout();
                break;
            case RATE_US:
                mViewListener.onRateUs();
                break;
        }
    }

    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout layout) {
        mBottomSheetLayout = new WeakReference<>(layout);
    }

    @Override
    public int getMaxChildHeight() {
        return mMaxChildHeight ;
    }

    /**
     * Counts every entry in mItems, the divider included, at 48 dp each: 6 × 48 = 288 dp.
     */
    public int getMaxHeight() {
        return (mItems.size() * Android.dpToSz(48));
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returning false makes the coordinator skip the collapsed state and open the sheet fully
     * expanded.
     */
    @Override
    public boolean isCollapsible() {
        return false;
    }

    /**
     * The coordinator calls this when the sheet reaches the hidden state.
     */
    @Override
    public void doDestroy() {
    }


    public interface Listener {
        void onAddContact();
        void onAddGroup();
        void onAddGroupChat();
        void onTellAbout();
        void onRateUs();
    }
}
