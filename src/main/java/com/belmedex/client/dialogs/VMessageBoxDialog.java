/*
 * Shows a message box whose title, HTML body and type come from the arguments bundle that
 * newInstance fills, so they survive recreation. onCreateDialog reads them back, always adds a
 * positive button, and adds a negative button and explicit cancelability only for QUESTION and
 * ERROR_QUESTION. Button clicks and dismissal are forwarded to optional listeners, which are not
 * saved across recreation. The yes/no flag only changes button labels and must be set before the
 * dialog is created.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belmedex.client.R;

public class VMessageBoxDialog extends DialogFragment {

	public static final String TAG = "MessageDialog";

	/**
	 * Only QUESTION and ERROR_QUESTION change behavior in this class; every other type yields a
	 * single-button box with the same icon.
	 */
	public enum DialogType {
		CUSTOM,
		ERROR,
		WARNING,
		QUESTION,
		INFO,
		ERROR_QUESTION
	}

	private static final String KEY_TITLE_TEXT = "TITLE_TEXT";
	private static final String KEY_MSG_TEXT = "MSG_TEXT";
	private static final String KEY_DLG_TYPE = "DLG_TYPE";

	private DialogInterface.OnClickListener onOkClickListener;
	private DialogInterface.OnClickListener onCancelClickListener;
	private DialogInterface.OnDismissListener onDismissListener;

	/**
	 * Read only in onCreateDialog and not stored in the arguments, so after recreation the labels
	 * fall back to OK and Cancel.
	 */
	private boolean mIsYesNoCancel = false;

	public void setYesNoCancel(boolean yesNoCancel) {
		mIsYesNoCancel = yesNoCancel;
	}

	public static VMessageBoxDialog newInstance(String titleMessage, String bodyMessage, DialogType dialogType) {
		VMessageBoxDialog frag = new VMessageBoxDialog();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE_TEXT, titleMessage);
		args.putString(KEY_MSG_TEXT, bodyMessage);
		// The type is stored by ordinal, so reordering the constants changes how stored arguments
		// decode; ERROR_QUESTION is stored as 5.
		args.putInt(KEY_DLG_TYPE, dialogType.ordinal());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
		builder.setTitle(getArguments().getString(KEY_TITLE_TEXT));
		// The body is parsed as HTML, so markup in the message renders as formatting.
		builder.setMessage(Html.fromHtml(getArguments().getString(KEY_MSG_TEXT)));
		// Reverses the ordinal stored by newInstance; an index of 5 yields ERROR_QUESTION.
		final DialogType dialogType = DialogType.values()[getArguments().getInt(KEY_DLG_TYPE)];
		builder.setIcon(R.mipmap.ic_launcher);


		builder.setPositiveButton(mIsYesNoCancel ? R.string.yes : R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (onOkClickListener != null) {
							onOkClickListener.onClick(dialog, whichButton);
						}
					}
				}
		);

		if (dialogType == DialogType.QUESTION || dialogType == DialogType.ERROR_QUESTION) {
			builder.setNegativeButton(mIsYesNoCancel ? R.string.no : R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (onCancelClickListener != null) {
								onCancelClickListener.onClick(dialog, whichButton);
							}
						}
					}
			);
		}

		// Passes true so outside-tap cancellation is explicit rather than relying on the builder
		// default.
		final AlertDialog dlg = builder.create(true);

		if (dialogType == DialogType.QUESTION || dialogType == DialogType.ERROR_QUESTION) {
			dlg.setCancelable(true);
		}

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// getContext returns null once the fragment is detached; in that case the buttons
				// keep their default colors.
				if (getContext() != null) {
					// Button text colors can only be changed after show, when getButton returns
					// the views; each lookup is null-checked before use.
					if (dlg.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
						dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
					}
					if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
						dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
					}
				}
			}
		});

		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The caller's listener runs before the fragment's own dismissal handling.
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setOnOkClickListener(DialogInterface.OnClickListener onClickListener) {
		this.onOkClickListener = onClickListener;
	}

	public void setOnCancelClickListener(DialogInterface.OnClickListener onClickListener) {
		this.onCancelClickListener = onClickListener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

}
