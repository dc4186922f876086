/*
 * Builds a chat screen entirely in code: a message list inside a pull-to-refresh layout, a main
 * toolbar and a second toolbar sharing the top edge, an optional notice, and an editor area at the
 * bottom with a scrollable button bar, a separator line and the input row. Floating overlays sit
 * above the editor: a date label, an active-calls button, a scroll-down button and its counter
 * badge. onMeasure and onLayout size and place every child by hand, stacking the bottom area
 * upward from the bottom edge. The message list receives whatever height is left. onMeasure also
 * infers whether the soft keyboard is open from changes in the measured height and reports this to
 * a weakly held listener.
 */
package com.belmedex.client.views.custom.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.AudioPlayerView;
import com.belmedex.client.views.custom.CustomViewGroup;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;
import com.belmedex.client.views.vedittext.VEditTextView;

import java.lang.ref.WeakReference;

/**
 * Children are created and attached once in the constructor, so every field except the audio
 * player is non-null after construction; the audio player appears only after the first
 * showAudioPlayer call.
 */
public class DialogFragmentView extends CustomViewGroup {
    /**
     * Keeps the first 15 characters of the simple class name. "DialogFragmentView" has 18
     * characters, so the tag is "DialogFragmentV". A shorter class name here would make substring
     * throw.
     */
    public static final String LOG_TAG = DialogFragmentView.class.getSimpleName().substring(0, 15);
		
	private Toolbar mToolbar;
    private Toolbar mCABToolbar;
    private FrameLayout mViewContainer;
    private AudioPlayerView mAudioPlayerView;

    /**
     * Plain view painted with the window background colour. onLayout stretches it from the
     * separator line's bottom to the bottom edge, behind the editor row.
     */
    private View mEditorBgView;
    private VEditTextView mMessageView;
    private HorizontalScrollView mButtonsScroll;
    /**
     * Holds the format and attachment buttons in a fixed order. It is wrapped by mButtonsScroll so
     * the bar can scroll sideways when it is wider than the screen.
     */
    private LinearLayout mButtonsLayout;

    private ImageView mHideFormatIcons;
    private ImageView mFormatBold;
    private ImageView mFormatItalic;
    private ImageView mFormatUnderline;
    private ImageView mFormatStrikethrough;
    private ImageView mShowFormatIcons;
    private ImageView mSendPhoto;
    private ImageView mSendFiles;
    private ImageView mSendImages;
    private ImageView mSendVideo;
    private ImageView mSendLocation;
    private ImageView mShowContactFiles;
    private ImageView mShowCPActions;
    private ImageView mSmileView;
    private ImageView mSendButton;
    private ImageView mVoiceMailButton;
    private ImageView mScrollDownButton;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * One-dp separator line. Its top is the anchor for the list's bottom edge, the editor
     * background and the floating buttons in onLayout.
     */
    private View mLineView;
    private TextView mDateView;
    /**
     * Chat wallpaper view. It is added first so it is drawn under every later child.
     */
    private View mBgView;
    /**
     * These three views are created in init but are never added to this group.
     */
    private View mDialerView;
    private TextView mNewEventsView;
    private FloatingActionButton mActiveCalls;
    private View mActiveCallsView;
    private View mOpenMediaConferenceView;
    private AppCompatTextView mDataNotEncryptedView;

    /**
     * Last measured height reported to the listener. Starting at 0 makes the first non-zero
     * measure fire a callback.
     */
    private int prevHeight = 0;
    /**
     * Height with no keyboard open (display height minus status bar). reset recomputes it before
     * each comparison.
     */
    private int maxHeight = 0;
    /**
     * Only read by the debug log in reset.
     */
    private Rect rect = new Rect();
    
    /**
     * Held weakly, so this view does not keep the listener alive. If the listener is collected,
     * get() returns null and onMeasure stops calling it.
     */
    private WeakReference<OnKBLayoutChangesListener> mListener;
    
    public interface OnKBLayoutChangesListener {
        /**
         * afterKeyboard is true when the height loss looks like a keyboard. keyboardHeight is then
         * the lost height in pixels, otherwise -1.
         */
        void beforeKeyboard(boolean afterKeyboard, int keyboardHeight);
    }
    
    /**
     * Re-reads the cached display and status bar sizes each time, so a change in those values, for
     * example after rotation, is picked up on the next height change.
     */
    public void reset() {
        maxHeight = Android.sDisplayHeight;
        maxHeight-= Android.sStatusBarHeight;
        if (VEnvironment.isDebuggable()) {
        Log.d(LOG_TAG, "reset maxHeight - "+maxHeight+"; "+rect.height()+"; "+Android.sStatusBarHeight);
        }
    }
    
    /**
     * Wraps the listener in a fresh weak reference. Only one listener is kept, and a second call
     * replaces the first.
     */
    public void setListener(OnKBLayoutChangesListener listener) {
        mListener = new WeakReference<OnKBLayoutChangesListener>(listener);
    }
    
    /**
     * Keeps mListener non-null but empty, so the null check in onMeasure and the check on get()
     * both still work.
     */
    public void removeListener() {
        mListener = new WeakReference<OnKBLayoutChangesListener>(null);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The keyboard check runs before any measuring, and only when a live listener exists and
        // the offered height has changed. Example: display 1920 and status bar 60 give maxHeight
        // 1860. w = 1000 leaves 860, which is above 1920/4 = 480, so the listener gets (true,
        // 860). w = 1800 leaves 60, which is under 480, so it gets (false, -1).
        if (mListener!= null && mListener.get()!= null) {
            int w = MeasureSpec.getSize(heightMeasureSpec);
            if (w != prevHeight) {
                reset();
                boolean isKeyboard = maxHeight > w && maxHeight-w > Android.sDisplayHeight/4;
                int keyboardHeight = -1;
                if (isKeyboard) {
                    keyboardHeight= maxHeight-w;
                }
                mListener.get().beforeKeyboard(isKeyboard, keyboardHeight);
                // Updated after the callback, so repeated measures at the same height do not
                // notify again.
                prevHeight= w;
            }
        }
    	
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Every fixed child is measured against the full spec with no used space. Only the list
        // below is measured with the other children's heights taken off.
        measureChildWithMargins(mEditorBgView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mBgView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        if (mAudioPlayerView!= null) {
            measureChildWithMargins(mAudioPlayerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        measureChildWithMargins(mDateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mActiveCalls, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mDataNotEncryptedView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mNewEventsView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mScrollDownButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mViewContainer, widthMeasureSpec, 0, heightMeasureSpec, 0);

        try {
            measureChildWithMargins(mToolbar, widthMeasureSpec, 0, heightMeasureSpec, 0);
        } catch (Exception e) {
            // errors while measuring the toolbar are ignored
        }
        measureChildWithMargins(mCABToolbar, widthMeasureSpec, 0, heightMeasureSpec, 0);
        
        // The button bar and the editor must be measured before the refresh layout, because their
        // measured heights make up the height used that it is measured with.
        onMeasureButtons(widthMeasureSpec, heightMeasureSpec);
        onMeasureEditor(widthMeasureSpec, heightMeasureSpec);
        // The list gets the full height minus the toolbars, editor, button bar, line, notice,
        // audio player and container. Example: a height of 1800 minus 400 in total leaves the list
        // at most 1400.
        measureChildWithMargins(mSwipeRefreshLayout, widthMeasureSpec, 0, heightMeasureSpec,
                getHeightInLayout(mToolbar)+ getHeightInLayout(mCABToolbar)+ getHeightInLayout(mMessageView)+
                getHeightInLayout(mButtonsScroll)+ getHeightInLayout(mLineView)+ getHeightInLayout(mDataNotEncryptedView)+
                getHeightInLayout(mAudioPlayerView)+ getHeightInLayout(mViewContainer));
        
        // This view always takes exactly the size it is offered, whatever its children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 
                MeasureSpec.getSize(heightMeasureSpec));
        
    }
    private void onMeasureButtons(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(mButtonsScroll, widthMeasureSpec, 0, heightMeasureSpec, 0);
    }
    
    /**
     * The smile, send and voice buttons are measured first so their widths can be counted as used
     * width when the message field is measured. The field gets whatever width is left.
     */
    private void onMeasureEditor(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(mLineView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(mSmileView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mSendButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mVoiceMailButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        
        measureChildWithMargins(mMessageView, widthMeasureSpec, getWidthInLayout(mSmileView)+
                getWidthInLayout(mSendButton)+ getWidthInLayout(mVoiceMailButton), heightMeasureSpec, 0);
        
    }

    public DialogFragmentView(Context context) {
        super(context);
        init();
    }
    /**
     * Children are added in drawing order: background first, then list, bars and editor, then the
     * overlays. Each later child is drawn over the ones before it.
     */
    private void init() {
        mBgView = new View(getContext());
        // Runs before mBgView is added or laid out, so the background is set on a detached view.
        updateBackground();
        MarginLayoutParams layout = new MarginLayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mBgView.setLayoutParams(layout);
        addView(mBgView);

        mEditorBgView = new View(getContext());
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mEditorBgView.setLayoutParams(layout);
        mEditorBgView.setBackgroundColor(Android.getColor(getContext(), R.color.window_background));
        addView(mEditorBgView);

        mDataNotEncryptedView = new AppCompatTextView(getContext());
        layout = new MarginLayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mDataNotEncryptedView.setLayoutParams(layout);
        mDataNotEncryptedView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mDataNotEncryptedView.setBackgroundColor(Android.getColor(getContext(), R.color.paper_white));
        mDataNotEncryptedView.setPadding(Android.dpToSz(16), Android.dpToSz(8),
                Android.dpToSz(16), Android.dpToSz(8));
        mDataNotEncryptedView.setSingleLine(false);
        // The notice wraps onto at most two lines, centred.
        mDataNotEncryptedView.setMaxLines(2);
        mDataNotEncryptedView.setText(R.string.data_not_encrypted);
        mDataNotEncryptedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDataNotEncryptedView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mDataNotEncryptedView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mDataNotEncryptedView);

        mSwipeRefreshLayout = new SwipeRefreshLayout(getContext());
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mSwipeRefreshLayout.setLayoutParams(layout);

        mRecyclerView = new RecyclerView(getContext());
        LayoutParams layout1 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(layout1);
        // The list fills the refresh layout, which becomes the one child sized to the remaining
        // height.
        mSwipeRefreshLayout.addView(mRecyclerView);
        addView(mSwipeRefreshLayout);
        
        initButtons();
        initEditor();
        
        mDialerView = new View(getContext());
        mActiveCallsView = new View(getContext());
        mOpenMediaConferenceView = new View(getContext());

        mViewContainer = new FrameLayout(getContext());
        layout = new MarginLayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mViewContainer.setLayoutParams(layout);
        addView(mViewContainer);
        
        mDateView = new TextView(getContext());
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Android.sChatMessagesTextSize-2);
        layout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, Android.dpToSz(4), 0, 0);
        mDateView.setLayoutParams(layout);
        mDateView.setBackgroundResource(R.drawable.item_history_date_background);
        mDateView.setTextColor(Android.getColor(getContext(), R.color.window_background));
        mDateView.setPadding(Android.dpToSz(8), Android.dpToSz(4), Android.dpToSz(8), Android.dpToSz(4));
        addView(mDateView);

        // Passing this as the root makes the inflater attach the inflated layout to this group and
        // return the group itself. The toolbar is then found inside it, and its params are
        // replaced with MarginLayoutParams.
        mToolbar = (Toolbar) LayoutInflater.from(getContext()).inflate(
                R.layout.include_toolbar, this).findViewById(R.id.toolbar);
        mToolbar.setPadding(0, 0, 0, 0);
        mToolbar.setContentInsetsAbsolute(0, 0);
        mToolbar.setContentInsetStartWithNavigation(0);
        mToolbar.setBackgroundColor(Android.getColor(getContext(), R.color.primary_color));
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mToolbar.setLayoutParams(layout);

        mCABToolbar = (Toolbar) LayoutInflater.from(getContext()).inflate(
                R.layout.include_cab_toolbar, this).findViewById(R.id.cab_toolbar);
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mCABToolbar.setLayoutParams(layout);
        
        // Adds the scroll-down button and badge after the toolbars, so they are drawn above them.
        initNewMessages();

        mActiveCalls = new FloatingActionButton(getContext());
        mActiveCalls.setSize(FloatingActionButton.SIZE_NORMAL);
        mActiveCalls.setImageResource(R.drawable.vector_call_outline);
        mActiveCalls.setColorFilter(Android.getColor(getContext(), R.color.window_background));
        mActiveCalls.setBackgroundTintList(ColorStateList.valueOf(Android.getColor(getContext(), R.color.primary_color_green)));
        layout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mActiveCalls.setUseCompatPadding(true);
        mActiveCalls.setLayoutParams(layout);
        mActiveCalls.setClickable(true);
        // Starts hidden. Callers show it through getActiveCalls. A gone button measures to no
        // height, so onLayout leaves no gap for it.
        mActiveCalls.setVisibility(View.GONE);
        addView(mActiveCalls);

        setClickable(true);
        // The bar starts in its collapsed state, with only the show-format button visible among
        // the format controls.
        setFormatButtonsVisible(false);
    }
    
    /**
     * Public so callers can repaint the wallpaper after construction. It only restyles mBgView and
     * does not re-lay it out.
     */
    public void updateBackground() {
        ChatUtils.setChatBackground(mBgView);
    }
    
    private void initNewMessages() {
        mScrollDownButton = new ImageView(getContext());
        mScrollDownButton.setBackgroundResource(R.drawable.circle_scroll_down);
        mScrollDownButton.setImageResource(R.drawable.vector_arrow_down_black);
        mScrollDownButton.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        // Fixed 48 dp square with 12 dp right and 16 dp bottom margins.
        MarginLayoutParams layout = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        layout.setMargins(0, 0, Android.dpToSz(12), Android.dpToSz(16));
        // 6 dp at the sides leave a 36x24 dp image room for its word inside the 48 dp circle.
        mScrollDownButton.setPadding(Android.dpToSz(6), Android.dpToSz(12), Android.dpToSz(6), Android.dpToSz(12));
        mScrollDownButton.setLayoutParams(layout);
        mScrollDownButton.setClickable(true);
        addView(mScrollDownButton);

        // Counter badge placed over the scroll-down button in onLayout. setNewEvents rebuilds its
        // size and background for each count.
        mNewEventsView = new TextView(getContext());
        mNewEventsView.setTextColor(Android.getColor(getContext(), R.color.window_background));
        mNewEventsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        UIUtils.setBold(mNewEventsView);
        mNewEventsView.setGravity(Gravity.CENTER);
        mNewEventsView.setIncludeFontPadding(false);
        mNewEventsView.setSingleLine();
        mNewEventsView.setBackgroundResource(R.drawable.contactlist_new_events_gb);
        layout = new MarginLayoutParams(Android.dpToSz(22), Android.dpToSz(22));
        mNewEventsView.setLayoutParams(layout);
        addView(mNewEventsView);
    }
    
    /**
     * Buttons are added to the bar in this order, so the format group is on the left, followed by
     * the show-format toggle, the attachment actions and the more button.
     */
    private void initButtons() {
        mHideFormatIcons = createFormatButton(R.drawable.vector_ic_close);
        // Untinted, so the word on its image stays readable.
        mHideFormatIcons.clearColorFilter();
        mFormatBold = createFormatButton(R.drawable.vector_ic_format_bold_black_24dp);
        mFormatItalic = createFormatButton(R.drawable.vector_ic_format_italic_black_24dp);
        mFormatUnderline = createFormatButton(R.drawable.vector_ic_format_underlined_black_24dp);
        mFormatStrikethrough = createFormatButton(R.drawable.vector_ic_strikethrough_s_black_24dp);

        mShowFormatIcons = createButton(R.drawable.vector_ic_format_color_text_black_24dp);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mShowFormatIcons.getLayoutParams();
        // Only the show-format button gets a 6 dp left margin, which keeps its 4 dp right margin.
        lp.setMargins(Android.dpToSz(6), lp.topMargin, lp.rightMargin, lp.bottomMargin);
        mShowContactFiles = createButton(R.drawable.vector_folder_outline);
        // Hidden from the start, so it takes no space in the bar until a caller makes it visible.
        mShowContactFiles.setVisibility(View.GONE);
        mSendFiles = createButton(R.drawable.vector_file_outline_copy);
        mSendPhoto = createButton(R.drawable.vector_photo_camera_outline);
        mSendImages = createButton(R.drawable.vector_image_outline);
        mSendVideo = createButton(R.drawable.vector_video_call_outline);
        mSendLocation = createButton(R.drawable.vector_location_outline);
        mShowCPActions = createButton(R.drawable.vector_ic_more_horiz);

        mButtonsLayout = new LinearLayout(getContext());
        mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonsLayout.addView(mHideFormatIcons);
        mButtonsLayout.addView(mFormatBold);
        mButtonsLayout.addView(mFormatItalic);
        mButtonsLayout.addView(mFormatUnderline);
        mButtonsLayout.addView(mFormatStrikethrough);
        mButtonsLayout.addView(mShowFormatIcons);
        mButtonsLayout.addView(mShowContactFiles);
        mButtonsLayout.addView(mSendFiles);
        mButtonsLayout.addView(mSendPhoto);
        mButtonsLayout.addView(mSendImages);
        mButtonsLayout.addView(mSendVideo);
        mButtonsLayout.addView(mSendLocation);
        mButtonsLayout.addView(mShowCPActions);

        mButtonsScroll = new HorizontalScrollView(getContext());
        mButtonsScroll.setHorizontalScrollBarEnabled(false);
        mButtonsScroll.addView(mButtonsLayout);
        MarginLayoutParams layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mButtonsScroll.setLayoutParams(layout);
        addView(mButtonsScroll);

        mLineView = new View(getContext());
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        mLineView.setLayoutParams(layout);
        mLineView.setBackgroundColor(Android.getColor(getContext(), R.color.primary_color));
        addView(mLineView);
    }

    /**
     * Builds one attachment-style bar button, tinted with the primary colour. mutate keeps the
     * tint on this button's drawable from spreading to other drawables loaded from the same
     * resource.
     */
    private ImageView createButton(int id) {
        ImageView button = new ImageView(getContext());
        Drawable d = Drawables.getDrawable(id);
        button.setImageDrawable(d.mutate());
        // 48 dp wide with no side padding: the image gets 48x24 dp for its word, and each button
        // still takes 52 dp of the bar with its 4 dp gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Android.dpToSz(48),
                Android.dpToSz(36));
        button.setLayoutParams(lp);
        button.setColorFilter(Android.getColor(getContext(), R.color.primary_color));
        button.setClickable(true);
        button.setPadding(Android.dpToSz(0), Android.dpToSz(6), Android.dpToSz(0), Android.dpToSz(6));
        // Changing the params after setLayoutParams still takes effect because it is the same
        // object. Every bar button gets a 4 dp right gap.
        lp.setMargins(Android.dpToSz(0), Android.dpToSz(0), Android.dpToSz(4), Android.dpToSz(0));
        return button;
    }

    /**
     * Like createButton, but tinted black, with no right margin and with its own copy of the
     * editor button background.
     */
    private ImageView createFormatButton(int id) {
        ImageView button = new ImageView(getContext());
        Drawable d = Drawables.getDrawable(id);
        button.setImageDrawable(d.mutate());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Android.dpToSz(48),
                Android.dpToSz(36));
        button.setLayoutParams(lp);
        button.setColorFilter(Color.BLACK);
        button.setClickable(true);
        Drawable dr = Drawables.getDrawable(R.drawable.editor_button_style);
        // newDrawable gives each format button its own background instance, so a state change on
        // one does not show on the others. Without a constant state the shared drawable is used
        // as-is.
        button.setBackgroundDrawable(dr.getConstantState()!= null ?
                dr.getConstantState().newDrawable().mutate() : dr);
        // 4 dp at the sides leave the image 40x20 dp for its word.
        button.setPadding(Android.dpToSz(4), Android.dpToSz(8), Android.dpToSz(4), Android.dpToSz(8));
        return button;
    }

    private void initEditor() {
        mSmileView = new ImageView(getContext());
        mSmileView.setImageDrawable(Drawables.getDrawable(R.drawable.smile_outline).mutate());
        mSmileView.setColorFilter(Android.getColor(getContext(), R.color.primary_color));
        MarginLayoutParams layout = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        // 4 dp at the sides leave the image 40x28 dp for its word.
        mSmileView.setPadding(Android.dpToSz(4), Android.dpToSz(10), Android.dpToSz(4), Android.dpToSz(10));
        mSmileView.setLayoutParams(layout);
        addView(mSmileView);

        mMessageView = new VEditTextView(getContext());
        // The single-argument setTextSize uses sp, so the field is one sp larger than the chat
        // message text size.
        mMessageView.setTextSize(Android.sChatMessagesTextSize+1);
        mMessageView.setMinimumHeight(Android.dpToSz(40));
        mMessageView.setPadding(Android.dpToSz(0), Android.dpToSz(4), Android.dpToSz(0), Android.dpToSz(0));
        layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mMessageView.setLayoutParams(layout);
        // Link colour comes from the theme rather than the resource colours used for the buttons.
        mMessageView.mEditor.setLinkTextColor(Theme.chat.edit_text_view_text_color_link);
        addView(mMessageView);
        
        mSendButton = new ImageView(getContext());
        mSendButton.setImageDrawable(Drawables.getDrawable(R.drawable.vector_send_outline).mutate());
        mSendButton.setColorFilter(Android.getColor(getContext(), R.color.primary_color));
        layout = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        mSendButton.setPadding(Android.dpToSz(10), Android.dpToSz(10), Android.dpToSz(10), Android.dpToSz(10));
        mSendButton.setLayoutParams(layout);
        addView(mSendButton);
        
        mVoiceMailButton = new ImageView(getContext());
        mVoiceMailButton.setImageDrawable(Drawables.getDrawable(R.drawable.vector_microphone_outline).mutate());
        mVoiceMailButton.setColorFilter(Android.getColor(getContext(), R.color.primary_color));
        layout = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        mVoiceMailButton.setPadding(Android.dpToSz(8), Android.dpToSz(8), Android.dpToSz(8), Android.dpToSz(8));
        mVoiceMailButton.setLayoutParams(layout);
        addView(mVoiceMailButton);
    }

    /**
     * Last line top used to place mEditorBgView. -1 makes sure the first layout positions it.
     */
    private int mLastLineViewTop = -1;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Both toolbars start at the top edge across the full width, so they overlap. Content
        // below uses the greater of their two bottoms.
        layoutChild(mToolbar, l, t, r-l);
        layoutChild(mCABToolbar, l, t, r-l);
        // The bottom area stacks upward: the container sits on the bottom edge, and the audio
        // player sits directly above it.
        layoutChild(mViewContainer, l, b-getHeightInLayout(mViewContainer), r-l);
        layoutChild(mAudioPlayerView, l, b-getHeightInLayout(mViewContainer)-
                getHeightInLayout(mAudioPlayerView), r-l);

        // The editor row must be placed before the buttons, because layoutButtons reads the
        // message field's top.
        layoutEditor(l, t, r, b);
        layoutButtons(l, t, r, b);
        // The editor background is only moved when the line's top has changed since the last
        // layout, which skips repeated layout calls on it.
        if (getTopInLayout(mLineView) != mLastLineViewTop) {
           mLastLineViewTop = getTopInLayout(mLineView);
           mEditorBgView.layout(l, getBottomInLayout(mLineView), r, b);
        }
        if (changed) {
            // Covers the whole display from y = 0, and is only redone when the bounds changed.
            mBgView.layout(l, 0, Android.sDisplayWidth, Android.sDisplayHeight);
        }
        layoutChild(mDataNotEncryptedView, l, Math.max(getBottomInLayout(mToolbar), getBottomInLayout(mCABToolbar)));
        // Centred horizontally. With r-l = 1080 and a date width of 200, the x position is 440.
        layoutChild(mDateView, l+(r-l-getWidthInLayout(mDateView))/2, t);
        // The list spans from below the notice or the taller toolbar, whichever is lower, down to
        // the line's top.
        mSwipeRefreshLayout.layout(l, Math.max(getBottomInLayout(mDataNotEncryptedView),
                Math.max(getBottomInLayout(mToolbar), getBottomInLayout(mCABToolbar))), r, getTopInLayout(mLineView));

        layoutChild(mActiveCalls, r- getWidthInLayout(mActiveCalls),
                getTopInLayout(mLineView)- getHeightInLayout(mActiveCalls));
        // Example: line top 1577, scroll button 150 and active calls 200 give 1227, then 16 dp is
        // added (48 px at density 3), giving 1275. With active calls gone its height is 0, so the
        // result is 1427.
        int scrollDownTop = getTopInLayout(mLineView)-getHeightInLayout(mScrollDownButton)-getHeightInLayout(mActiveCalls);
        if (getHeightInLayout(mActiveCalls) > 0) {
            // if active calls is visible, margin from active calls
            scrollDownTop+= Android.dpToSz(16);
        }
        layoutChild(mScrollDownButton, r-getWidthInLayout(mScrollDownButton), scrollDownTop);
        // The badge's right edge sits 8 dp inside the scroll button's right edge, and its top sits
        // 4 dp above the button, so it overlaps the button's upper corner.
        layoutChild(mNewEventsView, getRightInLayout(mScrollDownButton)- Android.dpToSz(8)-
                getWidthInLayout(mNewEventsView), getTopInLayout(mScrollDownButton)- Android.dpToSz(4));
    }
    
    private void layoutButtons(int l, int t, int r, int b) {
        layoutChild(mButtonsScroll, l, getTopInLayout(mMessageView)-getHeightInLayout(mButtonsScroll), r-l);
        layoutChild(mLineView, l, b-getHeightInLayout(mMessageView)-getHeightInLayout(mButtonsScroll)-
                getHeightInLayout(mViewContainer)-getHeightInLayout(mLineView)-getHeightInLayout(mAudioPlayerView), r-l);
    }

    /**
     * Each editor child's bottom is lifted by the container and audio player heights. The field
     * spans from the smile button's right edge to the left edge of the send or voice button.
     */
    private void layoutEditor(int l, int t, int r, int b) {
        layoutChild(mSmileView, l, b-getHeightInLayout(mSmileView)-
                getHeightInLayout(mViewContainer)-getHeightInLayout(mAudioPlayerView));
        layoutChild(mSendButton, r-getWidthInLayout(mSendButton), b-getHeightInLayout(mSendButton)-
                getHeightInLayout(mViewContainer)-getHeightInLayout(mAudioPlayerView));
        layoutChild(mVoiceMailButton, r-getWidthInLayout(mVoiceMailButton), b-getHeightInLayout(mVoiceMailButton)-
                getHeightInLayout(mViewContainer)-getHeightInLayout(mAudioPlayerView));
        layoutChild(mMessageView, getRightInLayout(mSmileView), b-getHeightInLayout(mMessageView)-
                getHeightInLayout(mViewContainer)-getHeightInLayout(mAudioPlayerView), Math.max(getLeftInLayout(mSendButton), getLeftInLayout(mVoiceMailButton))-
                getRightInLayout(mSmileView));
    }
    
    /**
     * Reads only the bold button, which setFormatButtonsVisible always switches together with the
     * rest of the format group.
     */
    public boolean isFormatButtonsVisible() {
        return mFormatBold.getVisibility() == View.VISIBLE;
    }
    /**
     * The show-format button takes the opposite state, so either it or the five format controls
     * are visible, never both.
     */
    public void setFormatButtonsVisible(boolean visible) {
        mHideFormatIcons.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFormatBold.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFormatItalic.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFormatUnderline.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFormatStrikethrough.setVisibility(visible ? View.VISIBLE : View.GONE);
        mShowFormatIcons.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public FrameLayout getViewContainer() {
        return mViewContainer;
    }

    public TextView getDateView() {
        return mDateView;
    }

    public View getNewMessagesView() {
        return mScrollDownButton;
    }
    public Toolbar getToolbar() {
        return mToolbar;
    }
    public Toolbar getCABToolbar() {
        return mCABToolbar;
    }
    public VEditTextView getMessageView() {
        return mMessageView;
    }
    public ImageView getHideFormatIcons() {
        return mHideFormatIcons;
    }
    public ImageView getFormatBold() {
        return mFormatBold;
    }
    public ImageView getFormatItalic() {
        return mFormatItalic;
    }
    public ImageView getFormatUnderline() {
        return mFormatUnderline;
    }
    public ImageView getFormatStrikethrough() {
        return mFormatStrikethrough;
    }
    public ImageView getFormatView() {
        return mShowFormatIcons;
    }
    public ImageView getSendButton() {
        return mSendButton;
    }
    public ImageView getVoiceMailView() {
        return mVoiceMailButton;
    }
    public ImageView getSmileView() {
        return mSmileView;
    }
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }
    public TextView getDataNotEncryptedView() {
        return mDataNotEncryptedView;
    }
    public ImageView getSendPhotoView() {
        return mSendPhoto;
    }
    public ImageView getCPActionsView() {
        return mShowCPActions;
    }
    public ImageView getShowContactFilesView() {
        return mShowContactFiles;
    }
    public ImageView getSendFilesView() {
        return mSendFiles;
    }
    public ImageView getSendImageView() {
        return mSendImages;
    }
    public ImageView getSendVideoView() {
        return mSendVideo;
    }
    public ImageView getLocationView() {
        return mSendLocation;
    }
    public View getActiveCalls() {
        return mActiveCalls;
    }
    /**
     * Send and voice share the same right-hand slot. Which one shows depends on whether the field
     * is empty at the moment of the call. Later typing does not switch them here.
     */
    public void setEditorVisible(boolean visible) {
        boolean isEmpty = mMessageView.isEmpty();
        mButtonsScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
        mSmileView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mSendButton.setVisibility(visible && !isEmpty ? View.VISIBLE : View.GONE);
        mVoiceMailButton.setVisibility(visible && isEmpty ? View.VISIBLE : View.GONE);
    }
    
    public SwipeRefreshLayout getSwipeRefreshView() {
        return mSwipeRefreshLayout;
    }

    /**
     * A negative count hides the badge, and zero still shows "0". Example: 1500 gives text size
     * 11, the wider background, wrap-content width and 2 dp side padding. A count of 50 gives size
     * 12 in a fixed 22 dp square.
     */
    public void setNewEvents(int count) {
        mNewEventsView.setVisibility(count >=0 ? View.VISIBLE : View.GONE);
        String text = String.valueOf(count);
        mNewEventsView.setText(text);
        mNewEventsView.setTextSize(count <= 99 ? 12 : 11);
        mNewEventsView.setBackgroundResource(count <= 999 ? R.drawable.contactlist_new_events_gb :
            R.drawable.contactlist_new_events_gb_1000);
        // Fresh params are built on each call, replacing the 22 dp params from initNewMessages and
        // adding 2 dp side margins.
        MarginLayoutParams lp = new MarginLayoutParams(count > 999 ? ViewGroup.LayoutParams.WRAP_CONTENT : Android.dpToSz(22), Android.dpToSz(22));
        lp.setMargins(Android.dpToSz(2), 0, Android.dpToSz(2), 0);
        mNewEventsView.setLayoutParams(lp);
        mNewEventsView.setPadding(count > 999 ? Android.dpToSz(2) : 0, 0,
                count > 999 ? Android.dpToSz(2) : 0, 0);
    }

    public boolean isScrollDownButtonVisible() {
        return mScrollDownButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows only the button. The badge's visibility is left to setNewEvents.
     */
    public void showScrollDownButton() {
        if (mScrollDownButton.getVisibility() != View.VISIBLE) {
            mScrollDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also hides the badge, so it never remains on screen without its button.
     */
    public void hideScrollDownButton() {
        if (mScrollDownButton.getVisibility() != View.GONE) {
            mScrollDownButton.setVisibility(View.GONE);
        }
        if (mNewEventsView.getVisibility() != View.GONE) {
            mNewEventsView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null until showAudioPlayer has been called once.
     */
    public AudioPlayerView getAudioPlayer() {
        return mAudioPlayerView;
    }

    /**
     * Does nothing before the player exists.
     */
    public void hideAudioPlayer() {
        if (mAudioPlayerView!= null) {
            mAudioPlayerView.setVisibility(View.GONE);
        }
    }

    /**
     * The player is inflated lazily on first use without being attached, then added here. Because
     * it is the last child, it is drawn over the others. Later calls only make it visible.
     */
    public void showAudioPlayer() {
        if (mAudioPlayerView== null) {
            mAudioPlayerView = (AudioPlayerView) LayoutInflater.from(getContext()).inflate(R.layout.view_audioplayer,
                    DialogFragmentView.this, false).findViewById(R.id.audio_player);
            MarginLayoutParams layout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mAudioPlayerView.setLayoutParams(layout);
            addView(mAudioPlayerView);
            invalidate();
        }
        mAudioPlayerView.setVisibility(View.VISIBLE);
    }
}
