/*
 * Runs a three-panel rating prompt: an opening question, then a feedback form after "no" or a
 * store-review prompt after "yes". Which layout is visible is the only state; onSaveInstanceState
 * records it and onCreateDialog restores it by replaying no() or yesSure(). Outcomes are stored in
 * Settings. Sending a report or opening the store sets the don't-show flag, while "not now" or
 * Back resets the first-open time. canShow uses that flag, that time and the add-contact counter
 * to decide whether the prompt may appear.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.utils.Utils;

public class DoYouEnjoyDialog extends DialogFragment {

	private static final String LOG_TAG = "DoYouEnjoyDialog";
	private static final String DO_YOU_ENJOY_USING = "do_you_enjoy_using";
	private static final String ANY_ISSUES = "any_issues";
	private static final String LEAVE_REVIEW = "leave_review";
	/**
	 * Key for the saved panel name, whose value is one of the three constants above it.
	 */
	private static final String LAST_VIEW = "last_view";
	private static final String FEEDBACK = "feedback";
	private ViewGroup mDoYouEnjoyAnyIssuesLayout;
	private ViewGroup mDoYouEnjoyLeaveReviewLayout;
	private ViewGroup mDoYouEnjoyUsingLayout;
	private EditText mAnyIssuesTextEdit;
	private Button mSendReportButton;
	/**
	 * Holds milliseconds since the epoch. later() overwrites it, so the week counted by canShow
	 * starts again from that moment.
	 */
	private static final String FIRST_OPEN_TIME = "first_open_time";
    private static final String DONT_SHOW_ENJOY_DIALOG = "dont_show_enjoy_dialog";

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_do_you_enjoy, null);
		mDoYouEnjoyUsingLayout = (ViewGroup) view.findViewById(R.id.do_you_enjoy_using_layout);
		mDoYouEnjoyAnyIssuesLayout = (ViewGroup) view.findViewById(R.id.do_you_enjoy_any_issues_layout);
		mDoYouEnjoyLeaveReviewLayout = (ViewGroup) view.findViewById(R.id.do_you_enjoy_leave_review_layout);
		// Every fresh dialog starts on the question panel. Saved state may switch it further down.
		mDoYouEnjoyUsingLayout.setVisibility(View.VISIBLE);
		mDoYouEnjoyAnyIssuesLayout.setVisibility(View.GONE);
		mDoYouEnjoyLeaveReviewLayout.setVisibility(View.GONE);

		mAnyIssuesTextEdit = (EditText) mDoYouEnjoyAnyIssuesLayout.findViewById(R.id.any_issues_textedit);
		mAnyIssuesTextEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Runs after every edit, so the send button always matches whether the text is empty.
			@Override public void afterTextChanged(Editable s) {updateSendButton();}
		});


		mSendReportButton = (Button) mDoYouEnjoyAnyIssuesLayout.findViewById(R.id.send_report_button);
		mSendReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReport();
			}
		});

		mDoYouEnjoyUsingLayout.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				later();
			}
		});

		// Every panel has its own "not now" button, and all of them lead to later().
		mDoYouEnjoyAnyIssuesLayout.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				later();
			}
		});

		mDoYouEnjoyLeaveReviewLayout.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				later();
			}
		});
		
		mDoYouEnjoyLeaveReviewLayout.findViewById(R.id.leave_review_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				leaveReview();
			}
		});

		
		mDoYouEnjoyUsingLayout.findViewById(R.id.yes_sure_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				yesSure();
			}
		});

		mDoYouEnjoyUsingLayout.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				no();
			}
		});
		builder.setView(view);

		Dialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface di, int keyCode, KeyEvent keyEvent) {
				// The dialog is not cancelable, so Back alone would not close it; this handler
				// closes it through later().
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					later();
				}
				return false;
			}
		});

		if (savedInstanceState != null && savedInstanceState.containsKey(LAST_VIEW)) {
			// Replays the transition rather than setting visibility directly, so no() also reopens
			// the keyboard and refreshes the send button.
			if (ANY_ISSUES.equals(savedInstanceState.getString(LAST_VIEW))) no();
			else if (LEAVE_REVIEW.equals(savedInstanceState.getString(LAST_VIEW))) yesSure();
			// Setting the text fires afterTextChanged, which re-enables the send button when the
			// restored text is not empty.
			if (savedInstanceState.containsKey(FEEDBACK)) mAnyIssuesTextEdit.setText(savedInstanceState.getString(FEEDBACK));
		}
		setCancelable(false);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String lastView = DO_YOU_ENJOY_USING;
		// The feedback panel is checked before the review panel. If neither is visible, the
		// question panel is saved.
		if (mDoYouEnjoyAnyIssuesLayout.getVisibility() == View.VISIBLE) lastView = ANY_ISSUES;
		else if (mDoYouEnjoyLeaveReviewLayout.getVisibility() == View.VISIBLE) lastView = LEAVE_REVIEW;
		outState.putString(LAST_VIEW, lastView);
		// The feedback text is saved even when the form is hidden or empty.
		outState.putString(FEEDBACK, mAnyIssuesTextEdit.getText().toString());
	}


	private void leaveReview() {
		Settings.getInstance().setBoolean(DONT_SHOW_ENJOY_DIALOG, true);
		final String appPackageName = getActivity().getPackageName();
		try {
			// Tries the market scheme first and falls back to the web page when no installed app
			// handles that scheme.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		dismiss();
	}

	private void sendReport() {
		Command.VApplicationControllerCommand command = new Command.VApplicationControllerCommand(	Command.CommandId.ciPrepareReport);
		// Adds the typed feedback to the prepare-report command. The dispatcher then handles the
		// command.
		command.message = "'\nMessage:\n" + mAnyIssuesTextEdit.getText().toString();
		CommandDispatcher.getInstance().sendCommand(command);
		Settings.getInstance().setBoolean(DONT_SHOW_ENJOY_DIALOG, true);
		Utils.hideInputMethod(mAnyIssuesTextEdit);
		dismiss();
	}

	public void later() {
		// Writing the current time makes canShow wait a full week again from now, not from the
		// first launch.
		Settings.getInstance().setLong(FIRST_OPEN_TIME, System.currentTimeMillis());
		Utils.hideInputMethod(mAnyIssuesTextEdit);
		dismiss();
	}

	private void yesSure() {
		mDoYouEnjoyUsingLayout.setVisibility(View.GONE);
		mDoYouEnjoyAnyIssuesLayout.setVisibility(View.GONE);
		mDoYouEnjoyLeaveReviewLayout.setVisibility(View.VISIBLE);
		Utils.hideInputMethod(mAnyIssuesTextEdit);
	}

	private void no() {
		mDoYouEnjoyUsingLayout.setVisibility(View.GONE);
		mDoYouEnjoyAnyIssuesLayout.setVisibility(View.VISIBLE);
		mDoYouEnjoyLeaveReviewLayout.setVisibility(View.GONE);
		mAnyIssuesTextEdit.requestFocus();
		Utils.showInputMethod(mAnyIssuesTextEdit);
		updateSendButton();
	}

	private void updateSendButton() {
		// Any character, whitespace included, enables sending. Only an empty field disables it.
		boolean enabled = mAnyIssuesTextEdit.getText().length() > 0;
		mSendReportButton.setEnabled(enabled);
		mSendReportButton.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.primary_color : R.color.text_color_secondary));
	}

	public static boolean canShow() {
		if (Settings.getInstance().getBoolean(DONT_SHOW_ENJOY_DIALOG, false))
			return false;

		// -1 means no time has been recorded. The first call only records the current time and
		// returns false, so the prompt never appears on that first check.
		long firstOpenTime = Settings.getInstance().getLong(FIRST_OPEN_TIME, -1);
		if (firstOpenTime == -1) {
			Settings.getInstance().setLong(FIRST_OPEN_TIME, System.currentTimeMillis());
			return false;
		} else {
			long elapsedMilliSeconds = System.currentTimeMillis() - firstOpenTime;
			// at least one week since the first open
			if (elapsedMilliSeconds >= 604800000L && Settings.getInstance().getAddContactCounter() >= 3) {
				return true;
			}
		}

		return false;
	}

}
