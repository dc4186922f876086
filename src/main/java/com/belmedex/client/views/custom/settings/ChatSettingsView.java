/*
 * Builds a full-screen chat settings panel in code. At the top is a toolbar whose close icon
 * notifies the Listener. Below it are two rows: a switch that picks the chat style, and a row
 * showing the message text size, which opens a number picker dialog when tapped. Both rows write
 * their values to Settings immediately. The open dialog is kept in a field so it can be dismissed
 * when the panel leaves the window.
 */
package com.belmedex.client.views.custom.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.utils.cache.Android;

public class ChatSettingsView extends LinearLayout {

  /**
   * Receives the close request from the toolbar's navigation icon; until setListener is called it
   * is null and the icon does nothing.
   */
  public interface Listener {
    void close();
  }

  private SwitchCompat mSwitchView;
  private TextView mTextSizeView;
  private Listener mListener;
  private NumberPicker mChatMessagesTextSizePicker;
  /**
   * The text size dialog most recently shown; replaced on each row tap and cleared on detach.
   */
  private AlertDialog mDialog;

  public ChatSettingsView(Context context) {
    super(context);
    init();
  }

  private void init() {
    // A clickable root consumes touches, so taps on empty parts of the panel do not reach views
    // underneath it.
    setClickable(true);
    setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    setOrientation(LinearLayout.VERTICAL);

    // Inflating with this view as root attaches the layout, and the lookup finds the toolbar
    // inside it.
    Toolbar toolbar = (Toolbar) LayoutInflater.from(getContext()).inflate(R.layout.include_toolbar, this).findViewById(R.id.toolbar);
    toolbar.setContentInsetsAbsolute(0, 0);
    toolbar.setContentInsetStartWithNavigation(0);
    toolbar.setBackgroundColor(Android.getColor(getContext(), R.color.primary_color));
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    toolbar.setNavigationIcon(R.drawable.vector_ic_close);
    toolbar.setTitle(R.string.options_chats);
    // Replaces the zero insets set above with an 80dp start inset and a zero end inset.
    toolbar.setContentInsetsAbsolute(Android.dpToSz(80), 0);

    toolbar.setNavigationOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Guarded because a listener may never have been set.
        if (mListener != null)
          mListener.close();
      }
    });

    // The toolbar is removed and added again before any row is added, so it sits at the top of the
    // vertical list with the params set above.
    removeView(toolbar);
    addView(toolbar);

    FrameLayout frameLayout = createLayout();
    frameLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping anywhere on the row flips the switch, which in turn triggers its checked-change
        // listener and saves the style.
        mSwitchView.setChecked(!mSwitchView.isChecked());
      }
    });
    addView(frameLayout);

    TextView title = createTitle();
    title.setText(R.string.plain_text_chat);
    frameLayout.addView(title);

    // Created after the row listener is registered; that listener reads the field only when
    // tapped, and by then it is set.
    mSwitchView = new SwitchCompat(getContext());

    FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    switchParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    mSwitchView.setLayoutParams(switchParams);
    mSwitchView.setPadding(Android.dpToSz(16), Android.dpToSz(8),
            Android.dpToSz(8), Android.dpToSz(8));
    mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch shows the inverse of the stored flag: checked true stores oldSchool false,
        // and unchecked stores true.
        Settings.setOldSchoolChatStyle(!mSwitchView.isChecked());
      }
    });
    // The initial value is set after the listener is attached. If this changes the default
    // unchecked state, the listener fires and writes back the same value it just read.
    mSwitchView.setChecked(!Settings.isOldSchoolChatStyle());
    frameLayout.addView(mSwitchView);

    View divider = new View(getContext());
    divider.setLayoutParams(new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, Android.dpToSz(1))
    );
    divider.setBackgroundColor(Android.getColor(getContext(),
            R.color.divider));
    addView(divider);

    frameLayout = createLayout();
    frameLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap builds a fresh dialog through setChatMessagesTextSize.
        setChatMessagesTextSize();
      }
    });
    addView(frameLayout);

    title = createTitle();
    title.setText(R.string.messages_text_size);
    frameLayout.addView(title);

    mTextSizeView = new TextView(getContext());

    FrameLayout.LayoutParams textSizeViewParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    textSizeViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    mTextSizeView.setLayoutParams(textSizeViewParams);
    mTextSizeView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
    mTextSizeView.setPadding(Android.dpToSz(16), Android.dpToSz(8),
            Android.dpToSz(16), Android.dpToSz(8));
    mTextSizeView.setSingleLine(true);
    mTextSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    mTextSizeView.setGravity(Gravity.CENTER_HORIZONTAL);
    mTextSizeView.setText(String.valueOf(Settings.chatMessagesTextSize()));
    frameLayout.addView(mTextSizeView);
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  /**
   * Builds a new dialog with a picker limited to 14 through 22 and preselected with the stored
   * size. OK saves the picked value and refreshes the row label; Cancel only dismisses.
   */
  private void setChatMessagesTextSize() {
    AlertDialog.Builder builder = new VAlertDialogBuilder(getContext());
    builder.setTitle(R.string.messages_text_size);
    builder.setCancelable(true);

    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.NumberPickerText);
    mChatMessagesTextSizePicker = new NumberPicker(contextThemeWrapper);
    // Keeps the picker's inner text field from taking focus, so the value is chosen by scrolling
    // rather than typing.
    mChatMessagesTextSizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    mChatMessagesTextSizePicker.setMinValue(14);
    mChatMessagesTextSizePicker.setMaxValue(22);
    mChatMessagesTextSizePicker.setValue(Settings.chatMessagesTextSize());
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mDialog.dismiss();
      }
    });
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mDialog.dismiss();
        Settings.setChatMessagesTextSize(mChatMessagesTextSizePicker.getValue());
        // The label is read back from Settings rather than the picker, so it shows what was
        // actually stored.
        mTextSizeView.setText(String.valueOf(Settings.chatMessagesTextSize()));
      }
    });

    builder.setView(mChatMessagesTextSizePicker);
    mDialog = builder.create();
    mDialog.show();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Dismisses a dialog still open when the panel is detached, so it does not outlive the panel.
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
  }

  /**
   * Single-line, 16sp title placed at the vertical centre on the left of a row; used by both rows.
   */
  private TextView createTitle() {
    TextView title = new TextView(getContext());

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    title.setLayoutParams(params);
    title.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
    title.setPadding(Android.dpToSz(16), Android.dpToSz(8),
            Android.dpToSz(16), Android.dpToSz(8));
    title.setSingleLine(true);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    title.setGravity(Gravity.CENTER_HORIZONTAL);

    return title;
  }

  /**
   * Full-width row 60dp high with the selectable background; clickable so the row's own click
   * listener receives taps.
   */
  private FrameLayout createLayout() {
    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Android.dpToSz(60)));

    frameLayout.setBackgroundResource(Android.sSelectableItemBackground);
    frameLayout.setClickable(true);

    return frameLayout;
  }
}
