/*
 * Shows a feedback screen with two panes, help links and a report form, switched by mShowLinks
 * through updateState; back and the close icon return from the form to the links before the
 * activity closes. Link views open the URL held in their String tag and are underlined while
 * pressed. The form takes a sender email, checked on every edit by updateFromError, and a message;
 * sendReport validates both, then sends a prepare-report command through CommandDispatcher and
 * logs it to Crashlytics, or shows a dialog naming the problem. Some exact message texts instead
 * trigger hidden actions, and the email can be filled from a Google account picker.
 */
package com.belmedex.client.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.AccountPicker;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.dialogs.DoYouEnjoyDialog;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAccount;

import java.util.Locale;
import java.util.UUID;

public class SendReportActivity extends BaseActivity {
    private static final String TAG = "SendReportFragment";
    /**
     * Typing exactly this into the message, in any letter case, opens the app log file through
     * Utils.
     */
    private static final String SECRET_SHOW_LOG_KEY = "#log";
    /**
     * Typing exactly this, in any letter case, puts memory usage before and after a GC request at
     * the top of the message.
     */
    private static final String SECRET_SHOW_MEMORY_USAGE_KEY = "#memory";
    /**
     * Request code that onActivityResult matches to recognise the account picker's result.
     */
    public static final int CHOOSE_ACCOUNT_REQUEST = 1;
    /**
     * True shows the links pane and false the report form; saved across recreation under
     * "show_links".
     */
    private boolean mShowLinks = true;
    /**
     * Set only when the launching intent has a show_reg_help extra; the extra's value is ignored
     * and only its presence counts.
     */
    private boolean mShowRegHelp = false;
    private RelativeLayout mReportLayout;
    private RelativeLayout mLinksLayout;
    private EditText mReportMessage;
    private TextInputLayout mFromLayout;
    private EditText mFromLine;
    private Button mAskQuestionButton;

    /**
     * Kept so onDestroy can dismiss the dialog opened by the do_you_enjoy message.
     */
    DoYouEnjoyDialog mDoYouEnjoyDialog;

    private View.OnTouchListener mOnUrlTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Adds the underline on press and removes it on release or cancel, so a link is
            // underlined only while it is held.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                TextView tv = (TextView) v;
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                TextView tv = (TextView) v;
                tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            // Returning false leaves the event unconsumed, so the click listener still fires and
            // opens the URL.
            return false;
        }
    };

    private View.OnClickListener mOnSupportUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views whose tag is not a String, including a null tag, do nothing when clicked.
            if (v.getTag() instanceof String) {
                openUrl((String) v.getTag());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);
        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }

        // The null checks cover an activity started without extras; only the key's presence is
        // tested.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("show_reg_help")) {
            mShowRegHelp = true;
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.mmenu_item_feedback));
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                int id = item.getItemId();
                boolean ret = false;
                // Only android.R.id.home is handled; other items return false so they are not
                // consumed here.
                switch (id) {
                    case android.R.id.home:
                        onBackPressed();
                        ret = true;
                        break;
                    default:
                        break;
                }
                return ret;
            }
        });


        // This toolbar belongs to the report form; its close icon acts like back and so returns to
        // the links pane first.
        Toolbar report_toolbar = (Toolbar) findViewById(R.id.report_toolbar);
        report_toolbar.setTitle(getString(R.string.feedback));
        report_toolbar.setNavigationIcon(R.drawable.vector_ic_close);
        report_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        report_toolbar.inflateMenu(R.menu.options_report);
        report_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    // Home here goes back to the links pane without leaving the activity.
                    case android.R.id.home:
                        mShowLinks = true;
                        updateState();
                        return true;
                    case R.id.menu_report_send:
                        // The activity closes only when sendReport accepted the input; otherwise
                        // it stays open behind the error dialog.
                        if (sendReport()) {
                            finish();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });


        mAskQuestionButton = (Button) findViewById(R.id.ask_question_button);
        mAskQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Switches from the links pane to the report form.
                mShowLinks = false;
                updateState();
            }
        });

        mReportLayout = (RelativeLayout) findViewById(R.id.report_layout);
        mLinksLayout = (RelativeLayout) findViewById(R.id.links_layout);

        mFromLayout = (TextInputLayout) findViewById(R.id.from_layout);
        ((ImageView) findViewById(R.id.select_account)).setOnClickListener(mSelectAccount);
        mFromLine = (EditText) findViewById(R.id.from);
        // Runs once before the watcher below is attached, so the field starts with the right
        // inline error state.
        updateFromError();
        TextView mHaveYouReadOurFaqYetLine = (TextView) findViewById(R.id.have_you_read_our_faq_yet);
        mHaveYouReadOurFaqYetLine.setVisibility(View.VISIBLE);

        LinearLayout mNotLoggedInLayout = (LinearLayout) findViewById(R.id.not_logged_in_layout);
        // The not-logged-in and logged-in groups get opposite visibility from
        // VCAccount.isAccountOk(), so one of them shows; the registration block below can hide
        // both.
        mNotLoggedInLayout.setVisibility(VCAccount.isAccountOk() ? View.GONE : View.VISIBLE);

        TextView support_cant_sign_up = (TextView) findViewById(R.id.support_cant_sign_up);
        TextView support_forgot_all = (TextView) findViewById(R.id.support_forgot_all);
        TextView support_cant_login = (TextView) findViewById(R.id.support_cant_login);
        TextView support_account_recovery = (TextView) findViewById(R.id.support_account_recovery);
        TextView how_to_reload_profile = (TextView) findViewById(R.id.how_to_reload_profile);
        TextView support_other1 = (TextView) findViewById(R.id.support_other1);

        support_cant_sign_up.setOnClickListener(mOnSupportUrlClickListener);
        support_forgot_all.setOnClickListener(mOnSupportUrlClickListener);
        support_cant_login.setOnClickListener(mOnSupportUrlClickListener);
        support_account_recovery.setOnClickListener(mOnSupportUrlClickListener);
        how_to_reload_profile.setOnClickListener(mOnSupportUrlClickListener);
        support_other1.setOnClickListener(mOnSupportUrlClickListener);

        support_cant_sign_up.setOnTouchListener(mOnUrlTouchListener);
        support_forgot_all.setOnTouchListener(mOnUrlTouchListener);
        support_cant_login.setOnTouchListener(mOnUrlTouchListener);
        support_account_recovery.setOnTouchListener(mOnUrlTouchListener);
        how_to_reload_profile.setOnTouchListener(mOnUrlTouchListener);
        support_other1.setOnTouchListener(mOnUrlTouchListener);

        LinearLayout mLoggedInLayout = (LinearLayout) findViewById(R.id.logged_in_layout);
        mLoggedInLayout.setVisibility(VCAccount.isAccountOk() ? View.VISIBLE : View.GONE);
        TextView support_add_contacts = (TextView) findViewById(R.id.support_add_contacts);
        TextView support_invite_friends = (TextView) findViewById(R.id.support_invite_friends);
        TextView support_connection_issues = (TextView) findViewById(R.id.support_connection_issues);
        TextView support_upgrade_account = (TextView) findViewById(R.id.support_upgrade_account);
        TextView cant_send_messages = (TextView) findViewById(R.id.cant_send_messages);
        TextView cant_receive_messages = (TextView) findViewById(R.id.cant_receive_messages);
        TextView how_to_change_login = (TextView) findViewById(R.id.how_to_change_login);
        TextView support_other2 = (TextView) findViewById(R.id.support_other2);

        support_add_contacts.setOnClickListener(mOnSupportUrlClickListener);
        support_invite_friends.setOnClickListener(mOnSupportUrlClickListener);
        support_connection_issues.setOnClickListener(mOnSupportUrlClickListener);
        support_upgrade_account.setOnClickListener(mOnSupportUrlClickListener);
        cant_send_messages.setOnClickListener(mOnSupportUrlClickListener);
        cant_receive_messages.setOnClickListener(mOnSupportUrlClickListener);
        how_to_change_login.setOnClickListener(mOnSupportUrlClickListener);
        support_other2.setOnClickListener(mOnSupportUrlClickListener);

        support_add_contacts.setOnTouchListener(mOnUrlTouchListener);
        support_invite_friends.setOnTouchListener(mOnUrlTouchListener);
        support_connection_issues.setOnTouchListener(mOnUrlTouchListener);
        support_upgrade_account.setOnTouchListener(mOnUrlTouchListener);
        cant_send_messages.setOnTouchListener(mOnUrlTouchListener);
        cant_receive_messages.setOnTouchListener(mOnUrlTouchListener);
        how_to_change_login.setOnTouchListener(mOnUrlTouchListener);
        support_other2.setOnTouchListener(mOnUrlTouchListener);

        LinearLayout mRegLayout = (LinearLayout) findViewById(R.id.reg_layout);
        // Registration help replaces both account-based link groups; its three links get the same
        // click and touch listeners as the others.
        if (mShowRegHelp) {
            mLoggedInLayout.setVisibility(View.GONE);
            mNotLoggedInLayout.setVisibility(View.GONE);
            mRegLayout.setVisibility(View.VISIBLE);

            TextView cant_create_a_new_account = (TextView) findViewById(R.id.cant_create_a_new_account);
            TextView do_not_receive_account_activation_email =
                    (TextView) findViewById(R.id.do_not_receive_account_activation_email);
            TextView server_connection_issues = (TextView) findViewById(R.id.server_connection_issues);

            cant_create_a_new_account.setOnClickListener(mOnSupportUrlClickListener);
            do_not_receive_account_activation_email.setOnClickListener(mOnSupportUrlClickListener);
            server_connection_issues.setOnClickListener(mOnSupportUrlClickListener);

            cant_create_a_new_account.setOnTouchListener(mOnUrlTouchListener);
            do_not_receive_account_activation_email.setOnTouchListener(mOnUrlTouchListener);
            server_connection_issues.setOnTouchListener(mOnUrlTouchListener);
        } else {
            mRegLayout.setVisibility(View.GONE);
        }

        mReportMessage = (EditText) findViewById(R.id.report_message);
        // Re-validates the sender on every change, including text set by setAccount or by state
        // restore.
        mFromLine.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFromError();
            }
        });


        mReportMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole message, lowercased with Locale.US, must equal a key: "#LOG" matches
                // but "#log please" does not. A match acts at once as the text changes.
                if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals(SECRET_SHOW_LOG_KEY)) {
                    Utils.openBelmedexLogFile(getActivity());
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals("allow_sc")) {
                    // These keys write boolean flags into Settings; allow_sc and deny_sc set the
                    // same flag to true and to false.
                    Settings.getInstance().setBoolean("allow_sc", true);
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals("allow_visible_cache")) {
                    Settings.getInstance().setBoolean("allow_visible_cache", true);
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals("deny_sc")) {
                    Settings.getInstance().setBoolean("allow_sc", false);
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals("fcm_log")) {
                    Settings.getInstance().setBoolean("fcm_log", true);
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals("do_you_enjoy")) {
                    // The tag lookup keeps a second dialog from being added while one is already
                    // shown.
                    if (getSupportFragmentManager()
                            .findFragmentByTag("DoYouEnjoyDialog") == null) {
                        mDoYouEnjoyDialog = new DoYouEnjoyDialog();
                        mDoYouEnjoyDialog.show(getSupportFragmentManager(), "DoYouEnjoyDialog");
                    }
                } else if (mReportMessage.getText().toString()
                        .toLowerCase(Locale.US).equals(SECRET_SHOW_MEMORY_USAGE_KEY)) {
                    // The message becomes two memory lines followed by the original "#memory"
                    // text, so the setText below re-enters this watcher with text that no longer
                    // equals a key, and nothing repeats.
                    String memoryUsage = Utils.memoryUsageToString("Before GC") + "\n";
                    System.gc();
                    memoryUsage += Utils.memoryUsageToString("After GC") + "\n";
                    memoryUsage += mReportMessage.getText().toString();
                    mReportMessage.setText(memoryUsage);
                }
            }
        });

        // The links pane is the default; a saved state overrides it along with both field texts,
        // and updateState then shows the chosen pane.
        mShowLinks = true;
        if (savedInstanceState != null) {
            mShowLinks = savedInstanceState.getBoolean("show_links");
            mFromLine.setText(savedInstanceState.getString("from_line"));
            mReportMessage.setText(savedInstanceState.getString("report_message"));
        }

        updateState();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("show_links", mShowLinks);
        outState.putString("from_line", mFromLine.getText().toString());
        outState.putString("report_message", mReportMessage.getText().toString());
    }

    private void updateState() {

        // The two panes get opposite visibility, so exactly one of them is visible.
        mReportLayout.setVisibility(mShowLinks ? View.GONE : View.VISIBLE);
        mLinksLayout.setVisibility(mShowLinks ? View.VISIBLE : View.GONE);
    }

    private void openUrl(String url) {
        // Any exception from parsing the URL or starting the viewer, such as no app handling the
        // URI, is caught, and the tap does nothing.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after state has
        // been saved; the field is then cleared.
        if (mDoYouEnjoyDialog != null) {
            mDoYouEnjoyDialog.dismissAllowingStateLoss();
            mDoYouEnjoyDialog = null;
        }
        super.onDestroy();
    }

    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns -1 for a valid sender, otherwise a string resource id for sendReport's dialog. When
     * Utils.checkString rejects the text, the inline error is cleared and email_not_selected is
     * returned. For an invalid address the inline error is set only when it differs from the one
     * already shown, so each keystroke does not set the same error again.
     */
    private int updateFromError() {

        int error = R.string.invalid_email_address;
        String from = mFromLine.getText().toString();

        if (!Utils.checkString(from)) {
            mFromLayout.setError(null);
            error = R.string.email_not_selected;
        } else if (!isEmailValid(from)) {
            String errorText = getString(R.string.invalid_email_address);
            if (!errorText.equals(mFromLayout.getError())) {
                mFromLayout.setError(errorText);
            }
        } else {
            mFromLayout.setError(null);
            error = -1;
        }

        return error;
    }

    /**
     * Returns true only when both checks pass, and the caller then finishes the activity. Example:
     * a valid sender with the message "   " trims to length 0, so the dialog shows
     * you_can_t_send_empty_report. An invalid sender shows its own error even when the message is
     * also empty.
     */
    public boolean sendReport() {

        int error = updateFromError();
        boolean fromIsValid = error == -1;
        boolean reportMessageIsValid = mReportMessage.getText().toString().trim().length() > 0;
        boolean isValid = fromIsValid && reportMessageIsValid;
        if (isValid) {
            Command.VApplicationControllerCommand command =
                    new Command.VApplicationControllerCommand(Command.CommandId.ciPrepareReport);
            // The same string, holding the raw sender and text, goes to the dispatcher and to the
            // Crashlytics log.
            command.message = "\nFrom: '"
                    + mFromLine.getText().toString()
                    + "'\nMessage:\n"
                    + mReportMessage.getText().toString();
            CommandDispatcher.getInstance().sendCommand(command);
            Crashlytics.log(command.message);
            // Crashlytics attaches logged lines to the next recorded exception, so this non-fatal
            // one carries the report text; the random UUID gives each one a different message.
            Crashlytics.logException(new Exception(UUID.randomUUID().toString()));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With a valid sender the only failure left is the empty message; otherwise the
            // resource id from updateFromError is shown.
            builder.setMessage(fromIsValid ? R.string.you_can_t_send_empty_report : error)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return isValid;
    }

    /**
     * Opens the Google Play services account chooser limited to com.google accounts; the pick
     * comes back in onActivityResult under CHOOSE_ACCOUNT_REQUEST. Failures to build or start the
     * intent are printed, not rethrown.
     */
    private View.OnClickListener mSelectAccount = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                String[] googleTypes = {"com.google"};
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, googleTypes, false, null, null, null,
                        null);
                startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void setAccount(String account) {
        // Does nothing before the field exists or when Utils.checkString rejects the name; the
        // trimmed name set here re-runs validation through the field's watcher.
        if ((mFromLine != null) && (Utils.checkString(account))) {
            mFromLine.setText(account.trim());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or another request code skips this; a missing data intent throws
        // inside the try and is only printed.
        if (requestCode == CHOOSE_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            try {
                setAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the report form for the links pane; only from the links pane does it
        // close the activity.
        if (!mShowLinks) {
            mShowLinks = true;
            updateState();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getBelmedexEntity() {
        return null;
    }
}
