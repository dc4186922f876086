/*
 * Displays the profile of the user held by the data store's VUserInfoView object: a letter tile or
 * decoded avatar, name, title, login, presence status or last-seen time, and tappable phone and
 * email rows. bind() redraws the whole page from that object on start and whenever its listener
 * reports update(), while the status-related callbacks redraw only the status line. Button taps
 * become dispatcher commands: call (once audio permissions are granted), send message, and add to
 * contacts through whichever of the search or users-browser objects exists. The listener is
 * attached in onStart and removed in onStop, and at start, resume, pause and stop the activity
 * finishes if the object is gone.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.model.VUserInfoView;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsContactList;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UserInfoViewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = UserInfoViewActivity.class.getSimpleName();

    private TextView mTitleView;
    private TextView mNameView;
    private TextView mLoginView;
    private TextView mStatusView;
    private FrameLayout mCallButton;
    private FrameLayout mChatButton;
    private ImageView mContactAvatar;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private ViewGroup mButtonLayout;
    private View mShadowView;
    /**
     * Set only when the user backs out, so onDestroy can tell a user close from destruction for
     * any other reason, such as a configuration change.
     */
    private boolean mCloseFlag;

    /**
     * Chooses between the two back-arrow icons; the app bar offset listener flips it and
     * updateMenuItems applies it.
     */
    private boolean mIsAlwaysWhite = true;
    private Button mAddToContactsButton;

    /**
     * Each section has an outer container that stays hidden when there is nothing to show and an
     * inner list that receives one row per entry.
     */
    private FrameLayout mPhonesLayout;
    private LinearLayout mPhonesInfoLayout;
    private FrameLayout mEmailsLayout;
    private LinearLayout mEmailsInfoLayout;

    /**
     * Without all audio-call permissions this only requests them; onRequestPermissionsResult calls
     * back in here once they are granted, so the call command is sent only with permissions in
     * place.
     */
    private void call() {
        if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
        } else {
            CommandDispatcher.getInstance().sendCommand(new Command.VUserInfoViewCommand(Command.CommandId.ciCall));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfoview);

        mShadowView = findViewById(R.id.shadow_view);
        mContactAvatar = findViewById(R.id.contact_avatar);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Sets the initial navigation icon; it must run after mToolbar is found because
        // updateMenuItems uses it.
        updateMenuItems();

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAppBarLayout = findViewById(R.id.appbar);
        mCollapsingToolbar = findViewById(R.id.collapsing_toolbar);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when the bar is expanded down to minus the scroll
                // range when it is collapsed. With a range of 500 px the sum is 300 at full
                // expansion and drops below 10 once the offset passes -290, about 58% collapsed,
                // so the white arrow is used only above that point.
                boolean transition = (verticalOffset + appBarLayout.getTotalScrollRange() * 0.6) >= 10;
                // Icons are swapped only when the threshold is crossed, not on every scroll frame.
                if (mIsAlwaysWhite != transition) {
                    mIsAlwaysWhite = transition;
                    updateMenuItems();
                }
            }
        });

        mButtonLayout = findViewById(R.id.button_layout);
        mShadowView.setBackground(UIUtils.getBottomGradientDrawable(this));
        mTitleView = findViewById(R.id.title_view);
        mNameView = findViewById(R.id.name_view);
        mLoginView = findViewById(R.id.login_view);
        mStatusView = findViewById(R.id.status_view);
        // The text views start hidden; bind() reveals each one only when its value is non-empty.
        mTitleView.setVisibility(View.GONE);
        mNameView.setVisibility(View.GONE);
        mLoginView.setVisibility(View.GONE);
        mStatusView.setVisibility(View.GONE);

        mCallButton = findViewById(R.id.call_button);
        mChatButton = findViewById(R.id.chat_button);
        mAddToContactsButton = findViewById(R.id.add_to_contacts_button);

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });

        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VAccount acc = VCAccount.getAccount();
                VUserInfoView uiv = VDataStore.getInstance().obtainObject(VUserInfoView.class);
                // The command is sent only when both a current account and the viewed user object
                // exist; otherwise the tap does nothing.
                if (acc == null || uiv == null) {
                    return;
                }
                CommandDispatcher.getInstance()
                        .sendCommand(new Command.VUserInfoViewCommand(Command.CommandId.CiSendMessage));
            }
        });

        mAddToContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VSearchContacts vc = VDataStore.getInstance().obtainObject(VSearchContacts.class);
                VUserInfoView uiv = VDataStore.getInstance().obtainObject(VUserInfoView.class);

                if (uiv == null) {
                    return;
                }

                // The contact-search flow takes precedence: when its object exists, the user's vid
                // is sent as a one-element add-users list. Otherwise the users browser, if
                // present, receives an add-contact command. With neither object present, the tap
                // does nothing.
                if (vc != null) {
                    Command.VSearchContactsCommand c = new Command.VSearchContactsCommand(Command.CommandId.CiAddUsers);
                    c.users = new ArrayList<>();
                    VSearchContacts.User u = new VSearchContacts.User();
                    u.login = uiv.vid;
                    c.users.add(u);
                    CommandDispatcher.getInstance().sendCommand(c);
                } else {
                    VUsersBrowser ub = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
                    if (ub != null) {
                        Command.VUsersBrowserCommand c = new Command.VUsersBrowserCommand(Command.CommandId.ciAddContact);
                        c.login = uiv.vid;
                        CommandDispatcher.getInstance().sendCommand(c);
                    }
                }
            }
        });


        mPhonesLayout = findViewById(R.id.phones_layout);
        mEmailsLayout = findViewById(R.id.emails_layout);
        mEmailsInfoLayout = findViewById(R.id.emails_info_layout);
        mPhonesInfoLayout = findViewById(R.id.phones_info_layout);
        // Both sections stay hidden until bind() finds a phone or email to show.
        mPhonesLayout.setVisibility(View.GONE);
        mEmailsLayout.setVisibility(View.GONE);
    }

    private void updateMenuItems() {
        // Uses the always-white arrow while the bar is above the collapse threshold, and the
        // normal arrow otherwise.
        mToolbar.setNavigationIcon(mIsAlwaysWhite ? R.drawable.vector_ic_arrow_back_alwayswhite_24dp : R.drawable.vector_ic_arrow_back_24dp);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed has begun finishing; onDestroy runs later and still sees
        // the flag.
        mCloseFlag = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ciClose is sent only for a user-initiated close, so a rotation or system teardown does
        // not send a close command.
        if (mCloseFlag) {
            CommandDispatcher.getInstance().sendCommand(new Command.VUserInfoViewCommand(Command.CommandId.ciClose));
        }
    }

    /**
     * True while the store still holds the viewed user; the lifecycle methods finish the activity
     * as soon as this turns false.
     */
    private boolean checkObject() {
        return VDataStore.getInstance().obtainObject(VUserInfoView.class) != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!checkObject()) {
            finish();
        } else {
            // The listener is registered before bind() so later changes to the object arrive as
            // callbacks; onStop removes it again.
            VDataStore.getInstance().obtainObject(VUserInfoView.class).setListener(mListener);
            bind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkObject()) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also checked at pause, so the activity closes even if the object disappears while
        // another window covers it.
        if (!checkObject()) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!checkObject()) {
            finish();
        } else {
            // The listener is removed only while the object still exists to hold it.
            VDataStore.getInstance().obtainObject(VUserInfoView.class).removeListener(mListener);
        }
    }

    /**
     * Receives changes from VUserInfoView. Status and last-time changes re-read the current object
     * and redraw only the status line, update() redraws the whole page, and setError and
     * setProgress have no effect here.
     */
    private VUserInfoView.Listener mListener = new VUserInfoView.Listener() {

        @Override
        public void setLastTimeVisible(boolean value) {
            VUserInfoView vUserInfoView = VDataStore.getInstance().obtainObject(VUserInfoView.class);
            if (vUserInfoView != null){
                bindStatus(vUserInfoView);
            }
        }

        @Override
        public void setStatusVisible(boolean value) {
            VUserInfoView vUserInfoView = VDataStore.getInstance().obtainObject(VUserInfoView.class);
            if (vUserInfoView != null){
                bindStatus(vUserInfoView);
            }
        }

        @Override
        public void setError(String value) {

        }

        @Override
        public void setProgress(String value) {

        }

        @Override
        public void setStatus(int value) {
            VUserInfoView vUserInfoView = VDataStore.getInstance().obtainObject(VUserInfoView.class);
            if (vUserInfoView != null){
                bindStatus(vUserInfoView);
            }
        }

        @Override
        public void setLastTime(Date value) {
            VUserInfoView vUserInfoView = VDataStore.getInstance().obtainObject(VUserInfoView.class);
            if (vUserInfoView != null){
                bindStatus(vUserInfoView);
            }
        }

        @Override
        public void setAddToContactVisible(boolean value) {
            // The toast appears only on a visible-to-hidden transition of the button bar; hiding
            // an already hidden bar stays silent.
            if (!value && mButtonLayout.getVisibility() == View.VISIBLE) {
                Utils.showToast(UserInfoViewActivity.this, R.string.user_added_to_contactlist);
            }

            mButtonLayout.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        @Override
        public void update() {
            bind();
        }

        @Override
        public void openContactPage(final String login) {
            // If the contact list does not hold the login yet, opening is deferred by 500 ms
            // through a Handler on the current thread's looper; the deferred call does not check
            // the list again.
            if (VCContactList.getContact(login) != null) {
                UtilsContactList.openContactPage(getActivity(), login);
            } else {
                Handler mh = new Handler();
                mh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UtilsContactList.openContactPage(getActivity(),  login);
                    }
                }, 500);
            }
        }
    };

    private void bind() {
        VUserInfoView vUserInfoView = VDataStore.getInstance().obtainObject(VUserInfoView.class);
        // Both sections are hidden first, so a value that became empty since the last bind does
        // not leave a stale section visible.
        mPhonesLayout.setVisibility(View.GONE);
        mEmailsLayout.setVisibility(View.GONE);
        if (vUserInfoView != null) {
            // The model carries one email and one phone; each is wrapped in a single-element list
            // for the list-based binders.
            if (!TextUtils.isEmpty(vUserInfoView.email)) {
                ArrayList<String> list = new ArrayList<>();
                list.add(vUserInfoView.email);
                bindEmails(list);
            }

            if (!TextUtils.isEmpty(vUserInfoView.phone)) {
                ArrayList<String> list = new ArrayList<>();
                list.add(vUserInfoView.phone);
                bindPhones(list);
            }

            mButtonLayout.setVisibility(vUserInfoView.isAddToContactVisible ? View.VISIBLE : View.GONE);
            mCollapsingToolbar.setTitle(vUserInfoView.name);
            // The letter tile is half the display width on both sides and is shown first; a
            // decodable avatar file replaces it further down.
            int size = Android.getDisplayWidth() / 2;
            LetterTileDrawable ltd = LetterTileDrawable
                    .createLetterTileDrawable(this, vUserInfoView.name, vUserInfoView.vid, size, size, LetterTileDrawable.Type.Letter);
            ltd.setLetterToTileRatio(0.3f);
            mContactAvatar.setImageDrawable(ltd);
            mTitleView.setVisibility(TextUtils.isEmpty(vUserInfoView.title) ? View.GONE : View.VISIBLE);
            mNameView.setVisibility(TextUtils.isEmpty(vUserInfoView.name) ? View.GONE : View.VISIBLE);
            mLoginView.setVisibility(TextUtils.isEmpty(vUserInfoView.vid) ? View.GONE : View.VISIBLE);
            // bindStatus, called below, sets the status view's visibility again in every branch,
            // so its result is what stays on screen.
            mStatusView.setVisibility(vUserInfoView.isStatusVisible || vUserInfoView.isLastTimeVisible ? View.GONE : View.VISIBLE);
            mTitleView.setText(vUserInfoView.title);
            mNameView.setText(vUserInfoView.name);
            mLoginView.setText(vUserInfoView.vid);
            bindStatus(vUserInfoView);
            // The avatar is treated as a file path. A null decode result, from a missing or
            // undecodable file, leaves the letter tile in place, and exceptions are logged rather
            // than propagated.
            if (vUserInfoView.avatar != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(vUserInfoView.avatar);
                    if (bitmap != null) {
                        mContactAvatar.setImageBitmap(bitmap);
                        Log.e(LOG_TAG, "error - bitmap " + bitmap.getWidth() + " " + bitmap.getHeight());
                    } else {
                        Log.e(LOG_TAG, "error - invalid bitmap " + vUserInfoView.avatar);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "error - " + e.getMessage());
                }
            }
        } else {
            mTitleView.setVisibility(View.GONE);
            mNameView.setVisibility(View.GONE);
            mLoginView.setVisibility(View.GONE);
            mStatusView.setVisibility(View.GONE);
        }
    }

    public boolean isPhoneNumberValid(String phoneNumber) {
        // The platform PHONE pattern is loose and must match the whole string, so formatted
        // numbers with spaces, dashes or parentheses still pass.
        return android.util.Patterns.PHONE.matcher(phoneNumber).matches();
    }

    public boolean isEmailValid(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Rebuilds the phone rows from scratch: the section is shown only for a non-empty list, old
     * rows are removed, and each number becomes a clickable row. A divider follows an entry unless
     * the first index of its value is the last position; with the single-element lists passed by
     * bind, no divider is added.
     */
    private void bindPhones(ArrayList<String> list) {
        mPhonesLayout.setVisibility(View.GONE);
        if (list != null && list.size() > 0) {
            mPhonesLayout.setVisibility(View.VISIBLE);
            mPhonesInfoLayout.removeAllViews();
            for (final String phoneNumber :list) {
                TextView textView = getTitleView();
                textView.setText(phoneNumber);
                textView.setOnClickListener(mOnPhoneClickListener);
                mPhonesInfoLayout.addView(textView);
                if (list.indexOf(phoneNumber) != list.size() - 1) {
                    mPhonesInfoLayout.addView(getDividerView());
                }
            }
        }
    }

    /**
     * The tapped row's text is the number. A valid number gets a tel: prefix unless it already has
     * one, for example "+1 555 0100" becomes "tel:+1 555 0100", and is opened with ACTION_VIEW. An
     * invalid one is copied to the clipboard with a centered toast. Exceptions, such as no app
     * handling the intent, are swallowed.
     */
    private View.OnClickListener mOnPhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof  TextView)) {
                return;
            }

            try {
                String phone = ((TextView)v).getText().toString();
                if (isPhoneNumberValid(phone)) {
                    if (!phone.startsWith("tel:")) {
                        phone = "tel:" + phone;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
                    startActivity(intent);
                } else {
                    Utils.showToastCentered(UserInfoViewActivity.this, R.string.invalid_phone_number_text_copied_to_clipboard);
                    Utils.copyToClipboardS(UserInfoViewActivity.this, phone);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Same flow as the phone listener, but with a mailto: prefix always added; here exceptions are
     * logged instead of ignored.
     */
    private View.OnClickListener mOnEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String email = ((TextView)v).getText().toString();
                Log.e("error", email + " " + isEmailValid(email));
                if (isEmailValid(email)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                    startActivity(intent);
                } else {
                    Utils.showToastCentered(UserInfoViewActivity.this, R.string.invalid_email_text_copied_to_clipboard);
                    Utils.copyToClipboardS(UserInfoViewActivity.this, email);
                }
            } catch (Exception ex) {
                Log.e("error", ex.getMessage());
            }
        }
    };

    /**
     * Mirrors bindPhones for email rows, attaching the email click listener instead.
     */
    private void bindEmails(ArrayList<String> list) {
        mEmailsLayout.setVisibility(View.GONE);
        if (list != null && list.size() > 0) {
            mEmailsLayout.setVisibility(View.VISIBLE);
            mEmailsInfoLayout.removeAllViews();
            for (final String email :list) {
                TextView textView = getTitleView();
                textView.setText(email);
                textView.setOnClickListener(mOnEmailClickListener);
                mEmailsInfoLayout.addView(textView);
                if (list.indexOf(email) != list.size() - 1) {
                    mEmailsInfoLayout.addView(getDividerView());
                }
            }
        }
    }

    /**
     * A 1 dp line in the divider color, indented 64 dp so it lines up with the 64 dp left text
     * padding of the rows.
     */
    private View getDividerView() {
        View divider = new View(this);
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        layoutParams.leftMargin = Android.dpToSz(64);
        divider.setLayoutParams(layoutParams);
        return divider;
    }

    /**
     * Builds one clickable full-width row with 16 sp primary-colored text, 64 dp left padding and
     * 16 dp on the other sides, and the selectable-item background for touch feedback.
     */
    private TextView getTitleView() {
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, R.color.text_color_primary));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(
                Android.dpToSz(64),
                Android.dpToSz(16),
                Android.dpToSz(16),
                Android.dpToSz(16));

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setBackgroundResource(Android.sSelectableItemBackground);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * There are three outcomes. If the status is visible and has known info, it is shown.
     * Otherwise a visible last-seen time is shown as relative text. Otherwise the status line is
     * hidden. Status wins when both flags are set.
     */
    private void bindStatus(VUserInfoView vUserInfoView) {
        StatusInformation status = StatusInformation.getStatusInfo(vUserInfoView.status);
        if (vUserInfoView.isStatusVisible && status != null) {
            // Two spaces on each side widen the colored background into a label around the text;
            // when colorId is not positive, the security-disabled string is shown instead.
            if (status.colorId > 0) {
                String statusText = "  " + getString(status.getTextResId()) + "  ";

                int textColor = Color.WHITE;
                int bgColor = getActivity().getResources().getColor(status.colorId);

                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(statusText);
                spannableString.setSpan(new ForegroundColorSpan(textColor), 0, statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new BackgroundColorSpan(bgColor), 0, statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mStatusView.setText(spannableString);
            } else {
                mStatusView.setText(R.string.contact_security_disabled);
            }
            mStatusView.setVisibility(View.VISIBLE);
        } else if (vUserInfoView.isLastTimeVisible) {
            SimpleDateFormat timeFormat;
            // The time follows the device's 12/24-hour setting, e.g. "14:05" or "2:05 PM".
            if (android.text.format.DateFormat.is24HourFormat(this)) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }

            String time = timeFormat.format(vUserInfoView.lastTime);
            SimpleDateFormat dateFormat;
            String lastOnlineText = "";
            // The date part gets coarser with age: today and yesterday use fixed phrases, this
            // week adds the weekday name, this year adds month and day, and older dates use the
            // locale's short date. For example, a time earlier this week reads as the last-online
            // string followed by " Tue, 14:05".
            if (DateUtils.isNowDate(vUserInfoView.lastTime)) {
                lastOnlineText = getResources().getString(R.string.last_online_today_at) + " " + time;
            } else if (DateUtils.isYesterday(vUserInfoView.lastTime)) {
                lastOnlineText = getResources().getString(R.string.last_online_yesterday_at) + " " + time;
            } else if (DateUtils.isDateInThisWeek(vUserInfoView.lastTime)) {
                dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                lastOnlineText = getResources().getString(R.string.last_online) + " " + dateFormat.format(vUserInfoView.lastTime) + ", " + time;
            } else if (DateUtils.isDateInThisYear(vUserInfoView.lastTime)) {
                dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
                lastOnlineText = getResources().getString(R.string.last_online) + " " + dateFormat.format(vUserInfoView.lastTime) + ", " + time;
            } else {
                lastOnlineText = getResources().getString(R.string.last_online) + " " + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(vUserInfoView.lastTime) + ", " + time;
            }

            mStatusView.setText(lastOnlineText);
            mStatusView.setVisibility(View.VISIBLE);
        } else {
            mStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the audio-call request is handled here. On grant, call() runs again and now sends
        // the command; on denial, an explanation is shown. Other request codes go to the
        // superclass.
        switch (requestCode) {
            case UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS: {
                if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                    call();
                } else {
                    UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_call_permission);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vuserinfoview";
    }
}
