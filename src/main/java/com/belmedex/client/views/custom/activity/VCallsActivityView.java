/*
 * Builds an in-call screen and lays it out by hand from the bottom up. A list of other calls sits
 * at the bottom, with a bar of round call buttons above it and a container filling the space left
 * at the top. Two overlays sit above the bar: an audio-mode popup that starts hidden and lines up
 * with the hold button, and a dialer pad inflated on first demand. onMeasure subtracts each lower
 * strip's height before measuring the next, and onLayout stacks the strips from the bottom edge
 * using the same heights. Getters expose the parts so callers can wire clicks and fill the
 * container and list.
 */
package com.belmedex.client.views.custom.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;
import com.belmedex.client.widgets.DialerPadWidget;

public class VCallsActivityView extends CustomViewGroup {
    /**
     * Top area. It is measured as wrap-content, but onLayout stretches it to fill everything above
     * the button bar.
     */
    private FrameLayout mContainerLayout;
    /**
     * A 56dp high strip in the primary color; the buttons sit in mCallButtonsLayout inside it.
     */
    private FrameLayout mCallButtons;
    private RecyclerView mAnotherCallsView;
    private ImageView mKeyboardButton,
            mHoldButton,
            mSpeakerMuteView,
            mMicrophoneButton,
            mAudioModeIcon,
            mAudioModeView;

    private DialerPadWidget mDialerPadWidget;
    private LinearLayout mCallButtonsLayout, mAudioModeLayout;
    private FrameLayout mAudioModeBluetooth,
            mAudioModeSpeakerItem,
            mAudioModeEarpieceItem,
            mAudioModeWiredHeadsetItem,
            mAudioModeBluetoothItem;

    public VCallsActivityView(Context context) {
        super(context);
        init();
    }

    /**
     * Children are added in this order: container, button bar, calls list, audio popup. A dialer
     * pad, once made, is added last, so it draws over all of them.
     */
    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));

        mContainerLayout = new FrameLayout(getContext());
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContainerLayout.setLayoutParams(layoutParams);
        addView(mContainerLayout);

        mCallButtons = new FrameLayout(getContext());
        mCallButtons.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        ViewGroup.MarginLayoutParams callButtonsLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(56));
        mCallButtons.setLayoutParams(callButtonsLayoutParams);
        addView(mCallButtons);

        mCallButtonsLayout = new LinearLayout(getContext());
        // Wrap-content width with CENTER_HORIZONTAL keeps the row of buttons centred whatever its
        // count.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mCallButtonsLayout.setLayoutParams(params);
        mCallButtons.addView(mCallButtonsLayout);

        // The order of these calls sets the order in the bar: keyboard, hold, bluetooth frame,
        // audio mode, speaker, microphone.
        mKeyboardButton = addCallButton(R.drawable.vector_dialpad_outline, false);
        mHoldButton = addCallButton(R.drawable.pause_outline, false);
        // Padding of 10dp instead of 12dp above and below leaves a 28dp tall icon area in the 48dp
        // tall button (48 - 2*10) instead of 24dp (48 - 2*12).
        mHoldButton.setPadding(Android.dpToSz(4), Android.dpToSz(10), Android.dpToSz(4), Android.dpToSz(10));
        addBluetoothButton();

        mAudioModeView = addCallButton(R.drawable.headphone_sound, false);
        mSpeakerMuteView = addCallButton(R.drawable.speaker_outline, false);
        mMicrophoneButton = addCallButton(R.drawable.vector_microphone_outline, false);

        mAnotherCallsView = new RecyclerView(getContext());
        ViewGroup.MarginLayoutParams anotherCallsLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mAnotherCallsView.setLayoutParams(anotherCallsLayoutParams);
        addView(mAnotherCallsView);

        mAudioModeLayout = new LinearLayout(getContext());
        // Fixed 256dp width. Four 48dp rows give it a content height of 192dp.
        ViewGroup.MarginLayoutParams audioModeLP = new ViewGroup.MarginLayoutParams(Android.dpToSz(256), LayoutParams.WRAP_CONTENT);
        mAudioModeLayout.setLayoutParams(audioModeLP);
        mAudioModeLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mAudioModeLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mAudioModeLayout);
        // Starts GONE; callers reveal it through getAudioModeLayout. It is still measured and laid
        // out on every pass.
        mAudioModeLayout.setVisibility(GONE);

        // One shared params object makes every row full width and 48dp high.
        LinearLayout.LayoutParams audioModeItemLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(48));
        mAudioModeSpeakerItem = createItemView(R.drawable.speaker_sound, getContext().getString(R.string.audio_mode_speaker));
        mAudioModeEarpieceItem = createItemView(R.drawable.headphone_sound, getContext().getString(R.string.audio_mode_earpiece));
        mAudioModeWiredHeadsetItem = createItemView(R.drawable.vector_ic_headset_mic_black_24dp, getContext().getString(R.string.audio_mode_wired_headset));
        mAudioModeBluetoothItem = createItemView(R.drawable.vector_ic_bluetooth_black_24dp, getContext().getString(R.string.audio_mode_bluetooth));
        mAudioModeSpeakerItem.setLayoutParams(audioModeItemLP);
        mAudioModeEarpieceItem.setLayoutParams(audioModeItemLP);
        mAudioModeWiredHeadsetItem.setLayoutParams(audioModeItemLP);
        mAudioModeBluetoothItem.setLayoutParams(audioModeItemLP);

        mAudioModeLayout.addView(mAudioModeSpeakerItem);
        mAudioModeLayout.addView(mAudioModeEarpieceItem);
        mAudioModeLayout.addView(mAudioModeWiredHeadsetItem);
        mAudioModeLayout.addView(mAudioModeBluetoothItem);

    }

    /**
     * A 72dp frame holding the clickable oval bluetooth icon and a dropdown arrow that is not
     * clickable. Passing true to addCallButton keeps both out of the bar, so they are added to
     * this frame, and the frame is placed in the bar between hold and audio mode.
     */
    private void addBluetoothButton() {
        // The frame itself takes no clicks, so taps go to the oval icon placed inside it.
        mAudioModeBluetooth = new FrameLayout(getContext());
        mAudioModeBluetooth.setClickable(false);

        mAudioModeIcon = addCallButton(R.drawable.vector_ic_bluetooth_black_24dp, true);
        mAudioModeIcon.setBackgroundResource(R.drawable.flat_clickable_layout_non_white_bg_oval);
        mAudioModeIcon.setClickable(true);

        ImageView mAudioModeBluetoothArrowIcon = addCallButton(R.drawable.vector_ic_arrow_drop_down_black_24dp, true);
        mAudioModeBluetoothArrowIcon.setClickable(false);
        // No oval of its own: it would cover the word on the icon it overlaps.
        mAudioModeBluetoothArrowIcon.setBackgroundResource(0);

        // Same 56x48dp size as a regular call button. Inside the 72dp frame this leaves 16dp to
        // its right.
        FrameLayout.LayoutParams audioModeIconLP = new FrameLayout.LayoutParams(Android.dpToSz(56), Android.dpToSz(48));
        mAudioModeIcon.setLayoutParams(audioModeIconLP);
        mAudioModeBluetooth.addView(mAudioModeIcon);

        FrameLayout.LayoutParams audioModeArrowLP = new FrameLayout.LayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        audioModeArrowLP.gravity = Gravity.END;
        // With END gravity, the negative margin shifts the 48dp arrow 16dp past the frame's end
        // edge, so it shows right of the 56dp icon and leaves the word on the icon uncovered.
        audioModeArrowLP.rightMargin = -Android.dpToSz(16);
        mAudioModeBluetoothArrowIcon.setLayoutParams(audioModeArrowLP);
        mAudioModeBluetooth.addView(mAudioModeBluetoothArrowIcon);

        // Same 48dp height, vertical centring and 2dp side margins as the buttons from
        // addCallButton, but 16dp wider to fit the arrow.
        LinearLayout.LayoutParams audioModeContainerLP = new LinearLayout.LayoutParams(Android.dpToSz(72), Android.dpToSz(48));
        audioModeContainerLP.gravity = Gravity.CENTER_VERTICAL;
        audioModeContainerLP.setMargins(Android.dpToSz(2), 0, Android.dpToSz(2), 0);
        mAudioModeBluetooth.setLayoutParams(audioModeContainerLP);

        mCallButtonsLayout.addView(mAudioModeBluetooth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, then the children are measured again here. The final size is
        // always the full spec width and height, whatever the children need.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int sumHeight = 0;

        if (mDialerPadWidget != null) {
            // The pad is measured with no height used, so its size does not depend on the strips
            // below it.
            measureChildWithMargins(mDialerPadWidget, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

        // A GONE bar is skipped and adds no height; an INVISIBLE bar still takes its space.
        if (mCallButtons.getVisibility() == View.VISIBLE || mCallButtons.getVisibility() == View.INVISIBLE) {
            measureChildWithMargins(mCallButtons, widthMeasureSpec, 0, heightMeasureSpec, 0);
            sumHeight += getHeightInLayout(mCallButtons);
        }

        // sumHeight holds the height already used by lower strips. The list is measured after the
        // bar's share is taken, and the container after both.
        measureChildWithMargins(mAnotherCallsView, widthMeasureSpec, 0, heightMeasureSpec, sumHeight);
        sumHeight += getHeightInLayout(mAnotherCallsView);
        measureChildWithMargins(mContainerLayout, widthMeasureSpec, 0, heightMeasureSpec, sumHeight);

        // Measured with the same used height as the container, so the popup is limited to the room
        // above the bar and the list.
        measureChildWithMargins(mAudioModeLayout, widthMeasureSpec, 0, heightMeasureSpec, sumHeight);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions count up from the bottom edge, where bottom - top is this view's height. In a
        // 1000px view where the list's layout height is 200 and the bar's is 168, the list starts
        // at 800, the bar at 632, and the container spans 0 to 632.
        layoutChild(mAnotherCallsView, 0, bottom - top - getHeightInLayout(mAnotherCallsView));
        layoutChild(mCallButtons, 0, bottom - top - getHeightInLayout(mAnotherCallsView) - getHeightInLayout(mCallButtons));
        // The container gets its rectangle directly rather than its measured size, so it always
        // fills the area above the bar.
        mContainerLayout.layout(0, 0, right - left, bottom - top - getHeightInLayout(mAnotherCallsView) - getHeightInLayout(mCallButtons));
        if (mDialerPadWidget != null) {
            // The pad's top is set so that a pad of its own height ends at the bar's top edge. It
            // then covers the lower part of the container.
            layoutChild(mDialerPadWidget, 0, bottom - top - getHeightInLayout(mDialerPadWidget) - getHeightInLayout(mCallButtons) - getHeightInLayout(mAnotherCallsView));
        }

        // The left edge is the hold button's right, read from the button-bar layout and shifted
        // into this view's coordinates.
        layoutChild(mAudioModeLayout, mCallButtons.getLeft() + mCallButtonsLayout.getLeft() + mHoldButton.getRight(), bottom - top - getHeightInLayout(mAudioModeLayout) - getHeightInLayout(mCallButtons) - getHeightInLayout(mAnotherCallsView));
    }

    /**
     * With forAudioMode true, the button comes back without params and not attached, and the
     * caller must place it. Otherwise it is a 56dp wide, 48dp tall button with 2dp side margins,
     * appended to the bar. Its padding leaves a 48x24dp icon area, room for a word.
     */
    private ImageView addCallButton(int icon, boolean forAudioMode) {
        // Each button gets the oval background, and its icon is tinted with the window background
        // color so it stands out on the primary-colored bar.
        ImageView mCallButtonView = new ImageView(getContext());
        mCallButtonView.setImageResource(icon);
        mCallButtonView.setBackgroundResource(R.drawable.flat_clickable_layout_non_white_bg_oval);
        mCallButtonView.setClickable(true);
        // CENTER_INSIDE shrinks an icon to fit the padded area but never enlarges it.
        mCallButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mCallButtonView.setPadding(Android.dpToSz(4), Android.dpToSz(12), Android.dpToSz(4), Android.dpToSz(12));
        mCallButtonView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));

        if (!forAudioMode) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Android.dpToSz(56), Android.dpToSz(48));
            p.gravity = Gravity.CENTER_VERTICAL;
            p.setMargins(Android.dpToSz(2), 0, Android.dpToSz(2), 0);
            mCallButtonView.setLayoutParams(p);

            mCallButtonsLayout.addView(mCallButtonView);
        }

        return mCallButtonView;
    }

    /**
     * The pad is inflated only on the first request to show it; after that, only its visibility
     * changes. Hiding it before it exists just clears the keyboard button's selected state. That
     * state always matches whether the pad is shown.
     */
    public void setDialerPadWidgetVisible(boolean visible) {
        if (visible) {
            if (mDialerPadWidget == null) {
                // Inflated without a parent, so its size comes only from the params set below.
                mDialerPadWidget = (DialerPadWidget) LayoutInflater.from(getContext()).inflate(R.layout.widget_dialer_pad, null);
                mDialerPadWidget.setBackgroundColor(getResources().getColor(R.color.window_background));
                MarginLayoutParams p2 = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mDialerPadWidget.setLayoutParams(p2);
                addView(mDialerPadWidget);
            }
            mDialerPadWidget.setVisibility(VISIBLE);
            mKeyboardButton.setSelected(true);
        } else {
            if (mDialerPadWidget != null) {
                mDialerPadWidget.setVisibility(GONE);
            }
            mKeyboardButton.setSelected(false);
        }
    }

    /**
     * Builds one popup row: a 24dp icon 16dp from the start, and a single-line title from 72dp
     * that ends in an ellipsis when too long. The 72dp start clears the icon column (16 + 24 + 16
     * = 56dp) with 16dp to spare.
     */
    private FrameLayout createItemView(int icon, String title) {
        FrameLayout item = new FrameLayout(getContext());
        item.setClickable(true);
        // A clickable row with the selectable background gives touch feedback; callers attach
        // handlers through the item getters.
        item.setBackgroundResource(Android.sSelectableItemBackground);

        ImageView mAudioModeIcon = new ImageView(getContext());
        mAudioModeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
        mAudioModeIcon.setImageResource(icon);
        FrameLayout.LayoutParams audioModeIconLP = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
        audioModeIconLP.gravity = Gravity.CENTER_VERTICAL;
        audioModeIconLP.leftMargin = Android.dpToSz(16);
        audioModeIconLP.rightMargin = Android.dpToSz(16);
        mAudioModeIcon.setLayoutParams(audioModeIconLP);
        item.addView(mAudioModeIcon);

        TextView v = new TextView(getContext());
        v.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = Android.dpToSz(72);
        p.rightMargin = Android.dpToSz(16);
        v.setLayoutParams(p);

        // The title is set in sp, so it follows the user's font scale, unlike the dp sizes used
        // for the layout.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setText(title);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(v);

        return item;
    }

    public FrameLayout getContainerLayout() {
        return mContainerLayout;
    }

    public FrameLayout getCallButtons() {
        return mCallButtons;
    }

    public RecyclerView getAnotherCallsView() {
        return mAnotherCallsView;
    }

    public ImageView getKeyboardButton() {
        return mKeyboardButton;
    }

    public ImageView getHoldButton() {
        return mHoldButton;
    }

    public FrameLayout getAudioModeBluetooth() {
        return mAudioModeBluetooth;
    }

    public ImageView getAudioModeIcon() {
        // The clickable oval inside the bluetooth frame; the frame returned by
        // getAudioModeBluetooth takes no clicks itself.
        return mAudioModeIcon;
    }

    public ImageView getAudioModeView() {
        return mAudioModeView;
    }

    public ImageView getSpeakerMuteView() {
        return mSpeakerMuteView;
    }

    public ImageView getMicrophoneButton() {
        return mMicrophoneButton;
    }

    public DialerPadWidget getDialerPadWidget() {
        // Null until setDialerPadWidgetVisible(true) has been called once.
        return this.mDialerPadWidget;
    }

    public LinearLayout getAudioModeLayout() {
        return mAudioModeLayout;
    }

    public FrameLayout getAudioModeSpeakerItem() {
        return mAudioModeSpeakerItem;
    }

    public FrameLayout getAudioModeEarpieceItem() {
        return mAudioModeEarpieceItem;
    }

    public FrameLayout getAudioModeWiredHeadsetItem() {
        return mAudioModeWiredHeadsetItem;
    }

    public FrameLayout getAudioModeBluetoothItem() {
        return mAudioModeBluetoothItem;
    }
}
