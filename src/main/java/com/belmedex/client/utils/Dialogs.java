/*
 * Builds a phone-number picker: a ListView backed by PhoneListAdapter inside a VAlertDialogBuilder
 * dialog with a Cancel button, returned without being shown.
 */
package com.belmedex.client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.dialogs.VAlertDialogBuilder;

import java.util.ArrayList;

public class Dialogs {
	public static AlertDialog createPhoneSelectionDialog(Context context, LayoutInflater inflater, 
			String title, ArrayList<PhoneListAdapter.Phone> items, AdapterView.OnItemClickListener listener) {
		VAlertDialogBuilder dlgBuilder = new VAlertDialogBuilder(context);
        dlgBuilder.setTitle(title);
        ListView view = new ListView(context);
        PhoneListAdapter adapter = new PhoneListAdapter(context, inflater, items);
        view.setAdapter(adapter);
        dlgBuilder.setView(view);
        dlgBuilder.setNeutralButton(R.string.cancel, null);
        AlertDialog dialog = dlgBuilder.create();
        // Item clicks go only to listener; nothing here dismisses the dialog, so the listener must
        // close it when needed.
        view.setOnItemClickListener(listener);
        return dialog;
	}
}
