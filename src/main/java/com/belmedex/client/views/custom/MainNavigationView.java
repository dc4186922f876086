/*
 * Builds a scrollable navigation menu entirely in code: a colored account header, sixteen
 * icon-and-label rows split into groups by inset divider lines, and a tappable warning bar pinned
 * to the bottom edge. Every tappable view shares one click listener, which matches the tapped view
 * by identity and reports a matching Item constant to the Listener passed to the constructor. The
 * public bind methods fill the header from account data and show or hide rows and the warning bar
 * from account and subscription data. The scroll view's bottom margin is recalculated with the
 * warning bar's visibility so the bar never covers the last rows.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.widgets.BezelImageView;

/**
 * A FrameLayout with two children: a scroll view holding the header and rows, and a bottom-aligned
 * container holding the warning bar, which is drawn over the scroll view's bottom margin area.
 */
public class MainNavigationView extends FrameLayout {
  private ScrollView             mScrollView;
  private LinearLayout           mNavigationViewLayout;
  private LinearLayout           mHeaderLayout;

  private BezelImageView         mImageView;
  private TextView               mDisplayNameView;
  private TextView               mEmailView;
  private TextView               mDataNotEncryptedText;

  /**
   * Row views built by createItemView; the click listener compares the tapped view against these
   * references, so each must keep pointing to the exact view that was added to the layout.
   */
  private ViewGroup mMyProfileItem;
  private ViewGroup mSecurityItem;
  private ViewGroup mSettingsItem;
  private ViewGroup mShowHiddenContactsItem;
  private ViewGroup mHideHiddenContactsItem;
  private ViewGroup mClearRecentItem;
  private ViewGroup mDialerItem;
  private ViewGroup mNotesItem;
  private ViewGroup mPasswordsItem;
  private ViewGroup mFilesItem;
  private ViewGroup mCalendarItem;
  private ViewGroup mHistoryItem;
  private ViewGroup mReportItem;
  private ViewGroup mLockItem;
  private ViewGroup mLogoutItem;
  private ViewGroup mQuitItem;
  /**
   * The warning bar; its visibility also decides the scroll view's bottom margin in
   * bind(VSubscriptions).
   */
  private ViewGroup mNotEncrypted;

  /**
   * Set only by the constructor; when it is null, taps are ignored.
   */
  private Listener mListener;

  /**
   * The whole view tree is built here, so the view is ready to show before any bind call.
   */
  public MainNavigationView(@NonNull Context context,
                            Listener listener) {
    super(context);
    mListener = listener;
    init();
  }

  /**
   * Builds the tree top-down, then attaches listeners last, because initClickListeners
   * dereferences every row and the warning bar and would fail on a null field if called earlier.
   */
  private void init() {
    mScrollView = new ScrollView(getContext());
    mScrollView.setVerticalScrollBarEnabled(false);
    mScrollView.setHorizontalScrollBarEnabled(false);
    mScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
    mScrollView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // The 48 bottom margin matches the warning bar's 48 text height; the bar starts visible, so
    // this margin stays right until bind(VSubscriptions) recalculates it.
    params.setMargins(0,0,0, Android.dpToSz(48));
    mScrollView.setLayoutParams(params);
    addView(mScrollView);

    mNavigationViewLayout = new LinearLayout(getContext());
    mNavigationViewLayout.setOrientation(LinearLayout.VERTICAL);
    mNavigationViewLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // A ScrollView takes a single child, so every header and row view goes into this vertical
    // layout instead.
    mScrollView.addView(mNavigationViewLayout);

    mHeaderLayout = new LinearLayout(getContext());
    mHeaderLayout.setGravity(Gravity.BOTTOM);
    mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
    // A fixed 176 height with bottom gravity pushes the avatar, name and email to the header's
    // lower edge, with 16 padding on the sides and bottom.
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.dpToSz(176));
    mHeaderLayout.setPadding(Android.dpToSz(16), Android.dpToSz(0), Android.dpToSz(16), Android.dpToSz(16));
    mHeaderLayout.setLayoutParams(headerParams);
    mHeaderLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_color));
    mNavigationViewLayout.addView(mHeaderLayout);

    // The circle mask and border drawables give the 72 by 72 avatar its round shape and outline.
    Drawable avatarMask   = getResources().getDrawable(R.drawable.circle_mask);
    Drawable avatarBorder = getResources().getDrawable(R.drawable.circle_border_normal);
    mImageView = new BezelImageView(getContext(), avatarMask, null, true);
    mImageView.setBackgroundDrawable(avatarBorder);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(Android.dpToSz(72), Android.dpToSz(72));
    mImageView.setClickable(false);
    mImageView.setLayoutParams(imageParams);
    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mHeaderLayout.addView(mImageView);

    mDisplayNameView = new TextView(getContext());
    mDisplayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The 32 top margin separates the name from the avatar above; one line with an end ellipsis
    // keeps long names from growing the fixed-height header.
    titleParams.setMargins(Android.dpToSz(0), Android.dpToSz(32), Android.dpToSz(0), Android.dpToSz(0));
    mDisplayNameView.setLayoutParams(titleParams);
    mDisplayNameView.setMaxLines(1);
    mDisplayNameView.setText("");
    mDisplayNameView.setTypeface(null, Typeface.BOLD);
    mDisplayNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
    mDisplayNameView.setEllipsize(TextUtils.TruncateAt.END);
    mHeaderLayout.addView(mDisplayNameView);

    mEmailView = new TextView(getContext());
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mEmailView.setLayoutParams(textParams);
    mEmailView.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
    mEmailView.setText("");
    mHeaderLayout.addView(mEmailView);

    // One tint is shared by all row icons, so their colors match.
    int color =  ContextCompat.getColor(getContext(), R.color.tint_757575);
    mMyProfileItem            = createItemView(R.drawable.account_outline, R.string.mmenu_item_myprofile, color);
    mSecurityItem             = createItemView(R.drawable.vector_security_outline, R.string.mmenu_item_security, color);
    mSettingsItem             = createItemView(R.drawable.vector_gear_outline, R.string.mmenu_item_options, color);
    mShowHiddenContactsItem   = createItemView(R.drawable.eye_outline, R.string.show_hidden_contacts, color);
    mHideHiddenContactsItem   = createItemView(R.drawable.invisible_eye_outline, R.string.hide_hidden_contacts, color);
    mClearRecentItem          = createItemView(R.drawable.vector_clear_recent_24dp, R.string.clear_recent, color);
    mDialerItem               = createItemView(R.drawable.vector_dialpad_outline, R.string.dialer, color);
    mNotesItem                = createItemView(R.drawable.vector_note_outline, R.string.mmenu_item_memories, color);
    mPasswordsItem            = createItemView(R.drawable.vector_key_outline, R.string.mmenu_item_passwords, color);
    mFilesItem                = createItemView(R.drawable.vector_folder_outline, R.string.mmenu_item_files, color);
    mCalendarItem             = createItemView(R.drawable.vector_calendar_outline, R.string.calendar_title, color);
    mHistoryItem              = createItemView(R.drawable.vector_history_outline, R.string.mmenu_item_history, color);
    mReportItem               = createItemView(R.drawable.chat_outline, R.string.mmenu_item_feedback, color);
    mLockItem                 = createItemView(R.drawable.vector_lock_outline, R.string.mmenu_item_lock, color);
    mLogoutItem               = createItemView(R.drawable.logout_outline, R.string.mmenu_item_logout, color);
    mQuitItem                 = createItemView(R.drawable.vector_exit_to_app, R.string.mmenu_item_quit, color);

    // Insertion order sets the on-screen order; getLine is called anew for each separator because
    // one View can have only one parent.
    mNavigationViewLayout.addView(mMyProfileItem);
    mNavigationViewLayout.addView(mSecurityItem);
    mNavigationViewLayout.addView(mSettingsItem);
    mNavigationViewLayout.addView(getLine());
    mNavigationViewLayout.addView(mShowHiddenContactsItem);
    mNavigationViewLayout.addView(mHideHiddenContactsItem);
    mNavigationViewLayout.addView(mClearRecentItem);
    mNavigationViewLayout.addView(getLine());
    mNavigationViewLayout.addView(mDialerItem);
    mNavigationViewLayout.addView(mNotesItem);
    mNavigationViewLayout.addView(mPasswordsItem);
    mNavigationViewLayout.addView(mFilesItem);
    mNavigationViewLayout.addView(mCalendarItem);
    mNavigationViewLayout.addView(mHistoryItem);
    mNavigationViewLayout.addView(getLine());
    mNavigationViewLayout.addView(mReportItem);
    mNavigationViewLayout.addView(getLine());
    mNavigationViewLayout.addView(mLockItem);
    mNavigationViewLayout.addView(mLogoutItem);
    mNavigationViewLayout.addView(mQuitItem);


    // A bottom-gravity container sits over the scroll view in the FrameLayout, so the warning bar
    // stays fixed while the list scrolls.
    LinearLayout layout = new LinearLayout(getContext());
    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    params1.gravity = Gravity.BOTTOM;
    layout.setLayoutParams(params1);
    layout.setOrientation(LinearLayout.VERTICAL);
    addView(layout);

    LinearLayout.LayoutParams notEncryptedParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    mNotEncrypted = getNotEncryptedLayout();
    mNotEncrypted.setLayoutParams(notEncryptedParams);
    layout.addView(mNotEncrypted);

    initClickListeners();
  }

  private void initClickListeners() {
    // The header is made clickable explicitly, like the warning bar, so taps on it are delivered
    // as clicks and open the profile.
    mHeaderLayout.setClickable(true);
    mHeaderLayout.setOnClickListener(mOnClickListener);
    mMyProfileItem.setOnClickListener(mOnClickListener);
    mSecurityItem.setOnClickListener(mOnClickListener);
    mSettingsItem.setOnClickListener(mOnClickListener);
    mShowHiddenContactsItem.setOnClickListener(mOnClickListener);
    mHideHiddenContactsItem.setOnClickListener(mOnClickListener);
    mClearRecentItem.setOnClickListener(mOnClickListener);
    mDialerItem.setOnClickListener(mOnClickListener);
    mNotesItem.setOnClickListener(mOnClickListener);
    mPasswordsItem.setOnClickListener(mOnClickListener);
    mFilesItem.setOnClickListener(mOnClickListener);
    mCalendarItem.setOnClickListener(mOnClickListener);
    mHistoryItem.setOnClickListener(mOnClickListener);
    mReportItem.setOnClickListener(mOnClickListener);
    mLockItem.setOnClickListener(mOnClickListener);
    mLogoutItem.setOnClickListener(mOnClickListener);
    mQuitItem.setOnClickListener(mOnClickListener);
    mNotEncrypted.setClickable(true);
    mNotEncrypted.setOnClickListener(mOnClickListener);
  }

  /**
   * Returns a 48-high row: a 24 by 24 tinted icon at 16 from the left, and a title whose 72 left
   * margin starts it after the icon area (16 + 24 + 16 gaps); the icon and title are both
   * vertically centered.
   */
  private FrameLayout createItemView(int icon, int title, int colorFilter) {
    FrameLayout itemLayout = new FrameLayout(getContext());
    itemLayout.setClickable(true);
    itemLayout.setBackgroundResource(Android.sSelectableItemBackground);

    ImageView imageView = new ImageView(getContext());
    imageView.setColorFilter(colorFilter);
    imageView.setImageResource(icon);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
    params.gravity = Gravity.CENTER_VERTICAL;
    params.leftMargin = Android.dpToSz(16);
    params.rightMargin = Android.dpToSz(16);
    imageView.setLayoutParams(params);
    itemLayout.addView(imageView);

    TextView titleView = new TextView(getContext());
    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    titleParams.gravity = Gravity.CENTER_VERTICAL;
    titleParams.leftMargin = Android.dpToSz(72);
    titleParams.rightMargin = Android.dpToSz(16);
    titleView.setLayoutParams(titleParams);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    titleView.setText(title);
    itemLayout.addView(titleView);

    // The parameters are LinearLayout ones because every row is added to the vertical navigation
    // layout.
    itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Android.dpToSz(48)));

    return itemLayout;
  }

  /**
   * Builds the warning bar: a full-width divider on top, then a centered text of up to two lines;
   * it also assigns mDataNotEncryptedText, which bind(VSubscriptions) and the touch listener below
   * both use.
   */
  private LinearLayout getNotEncryptedLayout() {
    LinearLayout notEncryptedLayout = new LinearLayout(getContext());
    // The paper-white background is applied only when Android.sSelectableItemBackground is zero or
    // more.
    if (Android.sSelectableItemBackground >= 0) {
      notEncryptedLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paper_white));
    }
    FrameLayout.LayoutParams notEncryptedParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    notEncryptedParams.gravity = Gravity.BOTTOM;
    notEncryptedLayout.setClickable(true);
    notEncryptedLayout.setLayoutParams(notEncryptedParams);
    notEncryptedLayout.setOrientation(LinearLayout.VERTICAL);

    View divider = new View(getContext());
    divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider));
    divider.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.divider_height)));
    notEncryptedLayout.addView(divider);

    mDataNotEncryptedText = new TextView(getContext());
    // The text is fixed at 48 high, matching the scroll view's bottom margin, so up to two lines
    // must fit in that height.
    mDataNotEncryptedText.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, Android.dpToSz(48)));
    mDataNotEncryptedText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
    mDataNotEncryptedText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    mDataNotEncryptedText.setGravity(Gravity.CENTER);
    mDataNotEncryptedText.setSingleLine(false);
    mDataNotEncryptedText.setMaxLines(2);
    mDataNotEncryptedText.setText(R.string.data_not_encrypted);
    notEncryptedLayout.addView(mDataNotEncryptedText);

    // Pressed-state highlight for the warning text
    notEncryptedLayout.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paper_white_pressed));
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paper_white));
            break;
        }
        // Returning false leaves the event unconsumed, so the layout's own click handling still
        // runs and the tap reaches mOnClickListener.
        return false;
      }
    });

    return notEncryptedLayout;
  }

  /**
   * One listener for all tappable views; comparing references means each view maps to exactly one
   * branch, and a view not listed produces no callback.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mListener == null)
        return;
      // The header and the My Profile row both report ShowMyProfile, so tapping either has the
      // same effect.
      if (v == mHeaderLayout) {
        mListener.onItem(Item.ShowMyProfile);
      } else
        if (v == mMyProfileItem) {
          mListener.onItem(Item.ShowMyProfile);
        } else
          if (v == mSecurityItem) {
            mListener.onItem(Item.ShowSecurity);
          } else
            if (v == mSettingsItem) {
              mListener.onItem(Item.ShowSettings);
            } else
              if (v == mShowHiddenContactsItem) {
                mListener.onItem(Item.ShowShowHiddenContacts);
              } else
                if (v == mHideHiddenContactsItem) {
                  mListener.onItem(Item.HideHiddenContacts);
                } else
                  if (v == mClearRecentItem) {
                    mListener.onItem(Item.ClearRecent);
                  } else
                    if (v == mDialerItem) {
                      mListener.onItem(Item.ShowDialer);
                    } else
                      if (v == mNotesItem) {
                        mListener.onItem(Item.ShowNotes);
                      } else
                        if (v == mPasswordsItem) {
                          mListener.onItem(Item.ShowPasswords);
                        } else
                          if (v == mFilesItem) {
                            mListener.onItem(Item.ShowFiles);
                          } else
                            if (v == mCalendarItem) {
                              mListener.onItem(Item.ShowCalendar);
                            } else
                              if (v == mHistoryItem) {
                                mListener.onItem(Item.ShowHistory);
                              } else
                                if (v == mReportItem) {
                                  mListener.onItem(Item.Report);
                                } else
                                  if (v == mLockItem) {
                                    mListener.onItem(Item.Lock);
                                  } else
                                    if (v == mLogoutItem) {
                                      mListener.onItem(Item.Logout);
                                    } else
                                      if (v == mQuitItem) {
                                        mListener.onItem(Item.Quit);
                                      } else
                                        if (v == mNotEncrypted) {
                                          mListener.onItem(Item.ShowNotEncrypted);
                                        }
    }
  };

  /**
   * Receives the Item for each tap, called from the click listener on the thread that delivers the
   * view's clicks.
   */
  public interface Listener {
    void onItem(Item item);
  }

  /**
   * One constant per tappable view; ShowMyProfile serves both the header and the My Profile row,
   * so there are seventeen constants for eighteen tappable views.
   */
  public enum Item {
    ShowMyProfile,
    ShowSecurity,
    ShowSettings,
    ShowShowHiddenContacts,
    HideHiddenContacts,
    ClearRecent,
    ShowDialer,
    ShowNotes,
    ShowPasswords,
    ShowFiles,
    ShowCalendar,
    ShowHistory,
    Report,
    Lock,
    Logout,
    Quit,
    ShowNotEncrypted
  }


  /**
   * Reads the account and subscription objects from VDataStore and applies each; a null result
   * from either lookup is handled by the bind it goes to.
   */
  public void bind(ImageLoader imageLoader) {
    bind(VDataStore.getInstance().obtainObject(VAccount.class), imageLoader);
    bind(VDataStore.getInstance().obtainObject(VSubscriptions.class));
  }

  /**
   * A null subscription object counts as encrypted: the bar is hidden and the margin drops to
   * zero. Example: local file system encryption on and history encryption off sets the history
   * text and shows the bar.
   */
  private void bind(VSubscriptions vSubscriptions) {
    boolean isNotEncrypted = false;
    if (vSubscriptions != null) {
      // The bar is shown if either flag is off, which is what isNotEncrypted records.
      // With fs on and history off, the history-specific text is used. With fs off, the general
      // text is used whatever the history flag is.
      if (!vSubscriptions.subscription.encrypt_local_fs_enabled || !vSubscriptions.subscription.encrypt_local_history_enabled) {
        isNotEncrypted = true;
        if (!vSubscriptions.subscription.encrypt_local_history_enabled && vSubscriptions.subscription.encrypt_local_fs_enabled) {
          mDataNotEncryptedText.setText(R.string.history_not_encrypted);
        } else {
          mDataNotEncryptedText.setText(R.string.data_not_encrypted);
        }
      }
    }
    // The hidden bar uses GONE rather than INVISIBLE, so it takes up no space.
    mNotEncrypted.setVisibility(isNotEncrypted ? VISIBLE : GONE);

    // New parameters replace the old ones so the margin follows the bar: 48 when it is shown, and
    // 0 when it is hidden, letting the list reach the bottom edge.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    params.setMargins(0,0,0,  isNotEncrypted ? Android.dpToSz(48) : 0);
    mScrollView.setLayoutParams(params);
  }

  /**
   * Returns without changing anything when the account is null, so the header keeps its empty text
   * and the rows keep their last visibility.
   */
  public void bind(final VAccount vAccount, final ImageLoader imageLoader) {
    if (vAccount == null)
      return;

    int size = Android.dpToSz(72);
    // A letter tile built from the nickname and login goes in first, so the avatar has an image
    // even if the image loader is null.
    mImageView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(getContext(), vAccount.formatNickName(), vAccount.getLogin(), size, size, LetterTileDrawable.Type.Letter));
    mDisplayNameView.setText(vAccount.formatNickName());
    // With no vid the line is set to empty rather than left holding a previous account's value.
    mEmailView.setText(vAccount.vid == null ? "" : vAccount.vid.toString(true));

    // The Dialer row is shown only when SIP is enabled on the account.
    mDialerItem.setVisibility(vAccount.isSipEnabled ? VISIBLE : GONE);
    // Without server feature data the Clear Recent row keeps its current visibility, which is
    // visible from construction onward.
    if (vAccount.server_features != null) {
      mClearRecentItem.setVisibility(vAccount.server_features.is_dont_show_in_recent_supported ? VISIBLE : GONE);
    }


    // Asks the loader to load the account's own picture into the avatar, which may replace the
    // letter tile set above.
    if (imageLoader != null) {
      imageLoader.loadSelfImage(mImageView);
    }
  }

  /**
   * Returns a new divider each call; the 72 left margin lines it up with the row titles rather
   * than the icons, and the 4 bottom margin spaces it from the next group.
   */
  private View getLine() {
    View view = new View(getContext());
    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider));
    LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.divider_height));
    layoutParams.leftMargin = Android.dpToSz(72);
    layoutParams.bottomMargin = Android.dpToSz(4);
    view.setLayoutParams(layoutParams);

    return view;
  }

  /**
   * Gives callers the header's avatar view itself, so changes they make to it show in the header.
   */
  public BezelImageView getAvatar() {
    return mImageView;
  }
}
