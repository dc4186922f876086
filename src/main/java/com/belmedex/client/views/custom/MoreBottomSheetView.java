/*
 * Builds the app's "more" menu as a vertical list of icon-and-title rows shown inside a bottom
 * sheet. The constructor picks the entries from the current account, with the notes entry added
 * only when SIP is enabled, and builds one 48dp row per entry plus a 16dp divider strip. A tap
 * hides the hosting sheet if it is still alive, waits 300 ms and then forwards the choice to the
 * Listener through processItem. The hosting BTCoordinatorLayout hands itself in through
 * setBTCoordinatorLayout and queries the height getters to size the sheet.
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
import com.belmedex.client.model.VAccount;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MoreBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {

    /**
     * Held weakly so this view does not keep the sheet layout alive; it stays null until
     * setBTCoordinatorLayout is called.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;

    public interface Listener {
        void onPasswords();
        void onNotes();
        void onFiles();
        void onTransfers();
        void onCalendar();
        void onSettings();
        void onLock();
    }

    /**
     * LINE stands for the divider strip, which has no icon, no title and no click handling.
     */
    private enum Type {
        NOTES,
        FILES,
        CALENDAR,
        PASSWORDS,
        SETTINGS,
        LINE,
        LOCK
    }

    /**
     * Icon and title hold resource IDs; a LINE entry uses -1 for both and the constructor never
     * resolves them.
     */
    private class Item {
        Type type;
        int icon;
        int title;

        Item(Type type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }
    }

    private ArrayList<Item> mItemsData = new ArrayList<>();

    /**
     * One view per entry type; each type is added at most once, so the map size equals the number
     * of rows built.
     */
    private HashMap<Type, FrameLayout> mItems = new HashMap<>();
    /**
     * Filled only by createItemView when it is asked for a switch row.
     */
    private FrameLayout mBlackListLayout;
    private SwitchCompat mBlackListSwitch;
    private Listener mViewListener;

    private final OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (mViewListener != null) {
                // Every clickable row is tagged with its Type in the constructor, so the cast
                // holds for any view that uses this listener.
                final Type type = (Type) view.getTag();

                // The sheet is hidden only if it was set and has not been garbage collected; the
                // action is still scheduled either way.
                if (mBottomSheetLayout != null && mBottomSheetLayout.get() != null)
                    mBottomSheetLayout.get().hideWithAlpha();

                // Run the action after a short delay while the sheet hides.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processItem(type);
                    }
                }, 300);
            }
        }
    };

    // Max height(in px) of the widget when the more menu is expanded
    private int mMaxChildHeight = 0;

    public MoreBottomSheetView(Context context, Listener listener) {
        super(context);
        setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));

        mViewListener = listener;
        setOrientation(LinearLayout.VERTICAL);

        VAccount account = VCAccount.getAccount();
        // A missing account is treated the same as SIP being disabled.
        boolean isSipEnabled = account != null && account.isSipEnabled;

        mItemsData.add(new Item(Type.SETTINGS, R.drawable.vector_gear_outline,
                R.string.mmenu_item_options));
        if (isSipEnabled)
            mItemsData.add(new Item(Type.NOTES, R.drawable.vector_note_outline,
                    R.string.mmenu_item_memories));
        mItemsData.add(new Item(Type.PASSWORDS, R.drawable.vector_key_outline,
                R.string.mmenu_item_passwords));
        mItemsData.add(new Item(Type.FILES, R.drawable.vector_folder_outline,
                R.string.mmenu_item_files));
        mItemsData.add(new Item(Type.CALENDAR, R.drawable.vector_calendar_outline,
                R.string.calendar_title));
        mItemsData.add(new Item(Type.LINE, -1, -1));
        mItemsData.add(new Item(Type.LOCK, R.drawable.vector_lock_outline,
                R.string.mmenu_item_lock));

        // Set Max height of more menu
        mMaxChildHeight = ((isSipEnabled ? 7 : 6) - 1) * Android.dpToSz(48) +
                Android.dpToSz(8) * 2 + Android.dpToSz(16);

        for (Item item : mItemsData) {
            if (item.type == Type.LINE) {
                FrameLayout layout = new FrameLayout(getContext());
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, Android.dpToSz(16)));
                addView(layout);

                View view = new View(getContext());
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(1));
                // A 7dp top margin in a 16dp strip puts the 1dp line roughly in the middle.
                lp.setMargins(0, Android.dpToSz(7), 0, 0);
                view.setLayoutParams(lp);
                layout.addView(view);

                mItems.put(item.type, layout);
                // Divider strips get no tag or click listener, so processItem never receives LINE.
                continue;
            }

            FrameLayout layout = createItemView(item.icon,
                    getContext().getString(item.title), false);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Android.dpToSz(48)));

            // The tag is how the shared click listener learns which entry was tapped.
            layout.setTag(item.type);
            layout.setOnClickListener(mOnItemClickListener);
            addView(layout);
            mItems.put(item.type, layout);
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    }

    /**
     * Builds one row with a 24dp icon at 16dp from the start and a title starting at 80dp. When
     * hasSwitch is true the title's end margin grows to 80dp to leave room for a switch at the
     * end, and a tap on the switch is forwarded to the row's own click.
     */
    private FrameLayout createItemView(int icon, String title, boolean hasSwitch) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setClickable(true);
        layout.setBackgroundResource(Android.sSelectableItemBackground);

        // Icon
        ImageView imageView = new ImageView(getContext());
        imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
        imageView.setImageResource(icon);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Android.dpToSz(24), Android.dpToSz(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Android.dpToSz(16);
        lp.rightMargin = Android.dpToSz(16);
        imageView.setLayoutParams(lp);
        layout.addView(imageView);

        // Text
        TextView textView = new TextView(getContext());
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Android.dpToSz(80);
        lp.rightMargin = Android.dpToSz(hasSwitch ? 80 : 16);
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(title);
        layout.addView(textView);

        if (hasSwitch) {
            mBlackListLayout = layout;
            SwitchCompat switchCompat = new SwitchCompat(getContext());
            lp = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.rightMargin = Android.dpToSz(16);
            switchCompat.setLayoutParams(lp);
            layout.addView(switchCompat);
            switchCompat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlackListLayout.performClick();
                }
            });
            mBlackListSwitch = switchCompat;
        }

        return layout;
    }

    /**
     * Runs after the hide delay and assumes mViewListener is non-null, which the click listener
     * checks before scheduling. LINE has no case and does nothing.
     */
    private void processItem(Type type) {

        switch (type) {
            // For menu settings
            case SETTINGS:
                mViewListener.onSettings();
                break;
            // For menu notes
            case NOTES:
                mViewListener.onNotes();
                break;
            // For menu passwords
            case PASSWORDS:
                mViewListener.onPasswords();
                break;
            // For menu files
            case FILES:
                mViewListener.onFiles();
                break;
            // For calendar
            case CALENDAR:
                mViewListener.onCalendar();
                break;
            // For lock
            case LOCK:
                mViewListener.onLock();
                break;
        }
    }

    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout bottomSheetLayout) {
        mBottomSheetLayout = new WeakReference<>(bottomSheetLayout);
    }

    @Override
    public void doDestroy() {

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Counts every entry, the divider included, as a 48dp row and leaves out the padding, so with
     * SIP disabled this is 6 * 48 = 288dp.
     */
    public int getMaxHeight(){
        return mItems.size() * Android.dpToSz(48);
    }

    public int getMaxChildHeight() {
        return mMaxChildHeight;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }
}
