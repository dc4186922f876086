/*
 * Builds a bottom-sheet menu for one phone number, with a title row showing the number and rows to
 * copy it, call it in the app when SIP is enabled, or place a regular phone call. The constructor
 * builds the rows once, and bind supplies the number that both the title and the actions use. A
 * tap hides the hosting sheet if it is still alive and runs the action through processItem after
 * 300 ms, so bind has to be called before any row can be used.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PhoneBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {

    /**
     * Weak so the view does not keep the sheet layout alive; null until setBTCoordinatorLayout
     * runs.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;

    public interface Listener {
        void phoneCall(String phone);
        void belmedexCall(String phone);
    }

    /**
     * Set by bind and read unchecked by processItem, so bind must run before any row is tapped.
     */
    private String mPhone;

    private enum Type {
        COPY,
        BELMEDEX_CALL,
        PHONE_CALL
    }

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

    private HashMap<Type, FrameLayout> mItems = new HashMap<>();
    private TextView mTitleView;
    private Listener mViewListener;

    private final OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (mViewListener != null) {
                // Each row is tagged with its Type when it is created, so this cast holds.
                final Type type = (Type) view.getTag();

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

    // Max height (in px) of the widget
    private int mMaxChildHeight = 0;

    public PhoneBottomSheetView(Context context, Listener listener) {
        super(context);
        setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));

        mViewListener = listener;
        setOrientation(LinearLayout.VERTICAL);

        mItemsData.add(new Item(Type.COPY, R.drawable.vector_copy_outline,
                R.string.menu_copy));
        // The in-app call row is offered only when an account exists and has SIP enabled.
        if (VCAccount.getAccount() != null && VCAccount.getAccount().isSipEnabled)
            mItemsData.add(new Item(Type.BELMEDEX_CALL, R.drawable.vector_call_outline,
                    R.string.list_item_app_call));
        mItemsData.add(new Item(Type.PHONE_CALL, R.drawable.vector_smartphone_24dp,
                R.string.call));

        createTitleView();
        // The title is added before the loop so it stays above the action rows.
        addView(mTitleView);

        for (Item item : mItemsData) {
            FrameLayout layout = createItemView(item.type, item.icon,
                    getContext().getString(item.title), false);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Android.dpToSz(48)));

            layout.setTag(item.type);
            layout.setOnClickListener(mOnItemClickListener);
            addView(layout);
            mItems.put(item.type, layout);
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    }

    private void createTitleView() {
        mTitleView = new TextView(getContext());
        mTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
        // 56dp tall, which is taller than the 48dp action rows.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(56));
        lp.gravity = Gravity.CENTER_VERTICAL;
        mTitleView.setLayoutParams(lp);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setPadding(Android.dpToSz(16), 0, Android.dpToSz(16), 0);
    }

    private FrameLayout createItemView(Type type, int icon, String title, boolean hasSwitch) {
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

        return layout;
    }

    private void processItem(Type type) {
        switch (type) {
            case COPY:
                // The toast is shown before the copy is made; both use the number given to bind.
                Utils.showToastCentered(getContext(), R.string.toast_text_copied);
                Utils.copyToClipboardS(getContext(), mPhone);
                break;
            case BELMEDEX_CALL:
                // In-app calls always get a leading plus, e.g. "12345" becomes "+12345" while
                // "+12345" is passed unchanged; regular calls below get the number as bound.
                mViewListener.belmedexCall((mPhone.startsWith("+")) ? mPhone : "+" + mPhone);
                break;
            case PHONE_CALL:
                mViewListener.phoneCall(mPhone);
                break;
        }
    }

    /**
     * Stores the number and shows it as the title; the return value is always 0.
     */
    public int bind(String phone) {
        mPhone = phone;
        mTitleView.setText(mPhone);

        return 0;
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

    public int getMaxHeight(){
        // Counts only the action rows at 48dp each, leaving out the 56dp title and the padding, so
        // with SIP enabled this is 3 * 48 = 144dp.
        return mItems.size() * Android.dpToSz(48);
    }

    @Override
    public int getMaxChildHeight() {
        return 0;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }
}
