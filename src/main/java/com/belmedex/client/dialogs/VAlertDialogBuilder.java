/*
 * Alert dialog builder whose dialogs cancel on an outside tap unless create(false) is used. Every
 * dialog in this package is built with it.
 */
package com.belmedex.client.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class VAlertDialogBuilder extends AlertDialog.Builder {
	public VAlertDialogBuilder(Context context) {
		super(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public VAlertDialogBuilder(Context context, int themeResId) {
		super(context, themeResId);
		init();
	}

	public AlertDialog create() {
		AlertDialog dialog = super.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Lets a caller choose outside-tap cancellation explicitly instead of the default true.
	 */
	public AlertDialog create(boolean canceledOnTouchOutside) {
		AlertDialog dialog = super.create();
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		return dialog;
	}

	private void init() {

	}

}
