/*
 * An Android fragment that edits one password record. It fills text fields and a directory spinner
 * from a record or from saved state, and record() reads them back. On view creation it loads
 * directories from the VPasswordManager cached in VDataStore, then fills fields from saved state
 * or else from the activity's intent extras, where a record guid wins over a group guid. While
 * started it listens to VDataStore, and onDataChange refreshes the directory list and shows any
 * password the manager carries. Tapping the password control opens a dialog that can generate,
 * copy or show the password.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.adapters.PasswordDirectoryAdapter;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.Utils;

public class PasswordEditorFragment extends Fragment
	implements VDataChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}


	/**
	 * Intent extra keys. ARG_PASSWD_RECORD names a record guid to edit; ARG_PASSWD_GROUP
	 * preselects a directory when no record is given, and also serves as the saved-state key for
	 * the selected directory.
	 */
	public static String ARG_PASSWD_RECORD = "PASSWD_RECORD";
	public static String ARG_PASSWD_GROUP = "PASSWD_GROUP";

	/**
	 * Bundle keys written by onSaveInstanceState and read by restoreState, which acts only when
	 * all six and ARG_PASSWD_GROUP are present.
	 */
	public static String ARG_PASSWD_GUID = "PASSWD_GUID";
	public static String ARG_PASSWD_TITLE = "PASSWD_TITLE";
	public static String ARG_PASSWD_LOGIN = "PASSWD_LOGIN";
	public static String ARG_PASSWD_PASS = "PASSWD_PASS";
	public static String ARG_PASSWD_LINK = "PASSWD_LINK";
	public static String ARG_PASSWD_DESCRIPTION = "PASSWD_DESCRIPTION";

	public EditText m_passwordNameEdit;
	public EditText m_loginEdit;
	public EditText m_passwordEdit;
	public EditText m_linkEdit;
	public EditText m_detailEdit;

	public AppCompatSpinner m_directoriesSpinner;
	View m_passwordControl;

	/**
	 * Working record, built through the Record(Record) constructor rather than holding the
	 * manager's instance; record() writes the field values into it.
	 */
	private VPasswordManager.Record mRecord;

	PasswordDirectoryAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps mRecord across configuration changes, while the views are
		// rebuilt by onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_password_editor, container, false);

		m_passwordNameEdit = (EditText) v.findViewById(R.id.passwd_record_name_edit);
		m_loginEdit = (EditText) v.findViewById(R.id.passwd_record_login_edit);
		m_passwordEdit = (EditText) v.findViewById(R.id.passwd_record_password_edit);
		m_linkEdit = (EditText) v.findViewById(R.id.passwd_record_link_edit);
		m_detailEdit = (EditText) v.findViewById(R.id.passwd_record_details_edit);
		m_directoriesSpinner = (AppCompatSpinner) v.findViewById(R.id.passwd_groups_spinner);
		m_passwordControl = v.findViewById(R.id.password_control);
			// Taps on this control open the password action dialog in onClick.
			m_passwordControl.setOnClickListener(this);

		VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);

		// The adapter starts without data; it is filled here if the manager is already cached,
		// otherwise later by bind.
		m_adapter = new PasswordDirectoryAdapter(getActivity(),inflater,null);

		if(pm != null) {
			m_adapter.setDirectoriesData(pm.directories);
		}

		m_directoriesSpinner.setAdapter(m_adapter);

		// Saved state takes precedence over the intent, so the user's edits are not replaced by
		// the stored record when the view is recreated.
		if (savedInstanceState != null) {
			// Restore the edited values.
			restoreState(savedInstanceState);
		} else {
			if (getActivity() != null && getActivity().getIntent() != null) {
				Intent intent = getActivity().getIntent();
				if (intent.getStringExtra(ARG_PASSWD_RECORD) != null) {
					showRecord(intent.getStringExtra(ARG_PASSWD_RECORD));
				} else if(intent.getStringExtra(ARG_PASSWD_GROUP) != null) {
					setCurrentDirectoryByGuid(intent.getStringExtra(ARG_PASSWD_GROUP));
				}
			}
		}

		return v;
	}

	/**
	 * Does nothing when the manager is not loaded or the guid matches no record, leaving mRecord
	 * unchanged.
	 */
	protected void showRecord(String guid) {
		VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);
		if (pm == null) return;

		VPasswordManager.Record r = pm.recordByGUID(guid);

		if (r != null) {
			mRecord = new VPasswordManager.Record(r);
			setRecord(mRecord);
		}
	}

	protected void restoreState(Bundle savedInstanceState) {
		VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);
		// onStart passes getArguments() here, which may be null, so both inputs are checked.
		if ((savedInstanceState == null) || (pm == null))
			return;

		// onSaveInstanceState writes these keys only when mRecord exists, so a fragment without a
		// record restores nothing.
		if (     savedInstanceState.containsKey(ARG_PASSWD_GUID)
				&& savedInstanceState.containsKey(ARG_PASSWD_TITLE)
				&& savedInstanceState.containsKey(ARG_PASSWD_GROUP)
				&& savedInstanceState.containsKey(ARG_PASSWD_LOGIN)
				&& savedInstanceState.containsKey(ARG_PASSWD_PASS)
				&& savedInstanceState.containsKey(ARG_PASSWD_LINK)
				&& savedInstanceState.containsKey(ARG_PASSWD_DESCRIPTION)


				) {

			mRecord = new VPasswordManager.Record(pm.recordByGUID(savedInstanceState.getString(ARG_PASSWD_GUID)));

			m_passwordNameEdit.setText(savedInstanceState.getString(ARG_PASSWD_TITLE));
			m_passwordNameEdit.setSelection(m_passwordNameEdit.getText().length());
			setCurrentDirectoryByGuid(savedInstanceState.getString(ARG_PASSWD_GROUP));
			m_passwordEdit.setText(savedInstanceState.getString(ARG_PASSWD_PASS));
			m_loginEdit.setText(savedInstanceState.getString(ARG_PASSWD_LOGIN));
			m_linkEdit.setText(savedInstanceState.getString(ARG_PASSWD_LINK));
			m_detailEdit.setText(savedInstanceState.getString(ARG_PASSWD_DESCRIPTION));

		}
	}

	/**
	 * Replaces both the field and the spinner's adapter, so later bind and directory lookups use
	 * the new one; it needs onCreateView to have set m_directoriesSpinner.
	 */
	public void setAdapter(PasswordDirectoryAdapter adapter) {
		m_adapter = adapter;
		m_directoriesSpinner.setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is written only when a record is being edited.
		if (mRecord != null) {
			VPasswordManager.Directory selectedDir = (VPasswordManager.Directory) m_directoriesSpinner.getSelectedItem();

			outState.putString(ARG_PASSWD_GUID, mRecord == null ? null : mRecord.guid);
			outState.putString(ARG_PASSWD_TITLE, m_passwordNameEdit.getText().toString());
			// The directory is saved as the selected item's guid, or null when nothing is
			// selected.
			outState.putString(ARG_PASSWD_GROUP, selectedDir == null ? null : selectedDir.guid);
			outState.putString(ARG_PASSWD_PASS, m_passwordEdit.getText().toString());
			outState.putString(ARG_PASSWD_LOGIN, m_loginEdit.getText().toString());
			outState.putString(ARG_PASSWD_LINK, m_linkEdit.getText().toString());
			outState.putString(ARG_PASSWD_DESCRIPTION, m_detailEdit.getText().toString());
		}
	}

	/**
	 * Linear search by guid: with four directories whose third has the guid, the spinner selects
	 * position 2. A null or unknown guid, or an empty adapter, leaves the selection as it was.
	 */
	private void setCurrentDirectoryByGuid(String guid) {
		if (guid == null || m_adapter == null) return;

		int cur_pos = -1;
		for (int i = 0; i < m_adapter.getCount(); ++i) {
			VPasswordManager.Directory item_check = m_adapter.getItem(i);


			if (item_check != null && item_check.guid != null) {
				if (item_check.guid.equals(guid)) {
					cur_pos = i;
					break;
				}
			}
		}

		if (cur_pos >= 0) {
			m_directoriesSpinner.setSelection(cur_pos);
		}
	}

	public void setRecord(VPasswordManager.Record r) {
		mRecord = new VPasswordManager.Record(r);

		if (mRecord != null) {
			m_passwordNameEdit.setText(mRecord.title);
			// Moves the cursor to the end of the title text.
			m_passwordNameEdit.setSelection(m_passwordNameEdit.getText().length());
			m_loginEdit.setText(mRecord.login);
			m_passwordEdit.setText(mRecord.password);
			m_linkEdit.setText(mRecord.url);
			m_detailEdit.setText(mRecord.details);

			// Selection works only once the adapter holds directories; before the manager loads,
			// no position matches and the spinner keeps its selection.
			setCurrentDirectoryByGuid(mRecord.directory);
		} else {
			mRecord = new VPasswordManager.Record();
		}
	}

	/**
	 * Copies the current field values into mRecord and returns that same instance, creating a
	 * blank record first if none exists. With no selected directory, or one without a guid, the
	 * directory becomes the empty string.
	 */
	public VPasswordManager.Record record() {
		if (mRecord == null)
			mRecord = new VPasswordManager.Record();

		mRecord.title = m_passwordNameEdit.getText().toString();
		mRecord.login = m_loginEdit.getText().toString();
		mRecord.password = m_passwordEdit.getText().toString();
		mRecord.url = m_linkEdit.getText().toString();
		mRecord.details = m_detailEdit.getText().toString();

		VPasswordManager.Directory d =
				(VPasswordManager.Directory) m_directoriesSpinner.getSelectedItem();

		if (d != null && d.guid != null ) {
			mRecord.directory = d.guid;
		} else {
			mRecord.directory = "";
		}

		return mRecord;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes any items already in the menu; this fragment adds none of its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		if(getActivity().isFinishing()) {
			return;
		}
	}

	@Override
	public void onDataChange(Object value) {
		// Values of any other type from the data store are ignored.
		if(value instanceof VPasswordManager) {
			bind((VPasswordManager)value);
		}
	}

	private void bind(VPasswordManager pm) {
		if(pm instanceof VPasswordManager) {
			VPasswordManager newpm = pm;
			m_adapter.setDirectoriesData(newpm.directories);

			// A freshly generated password is shown once, then cleared
			if (newpm.password != null) {
				setPassword(newpm.password);
				// Clearing the field on the shared manager stops the next bind, for example at the
				// next onStart, from writing the same password into the field again.
				newpm.password = null;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the fragment arguments hold all seven keys, the fields are refilled from them on
		// every start.
		restoreState(getArguments());
		// Registered here and removed in onStop, so updates arrive only while the fragment is
		// started.
		VDataStore.getInstance().setOnDataCacheListener(this);
		// Applies the cached manager at once; bind's instanceof check makes a null result a no-op.
		bind(VDataStore.getInstance().obtainObject(VPasswordManager.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	AlertDialog passwordDialog;

	// Toggles between visible and masked password input
	void showPassword() {
		// Compares the exact input type: any value other than visible text, including the initial
		// one, switches to visible; otherwise the field is masked again.
		if (((InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT) != m_passwordEdit.getInputType()))
			m_passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		else
			m_passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	}

	public void setPassword(String password) {
		// Forces the visible input type so a newly set password can be read.
		m_passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		m_passwordEdit.setText(password);
	}

	void copyPassword() {
		// Copies the text currently in the field, which may differ from the stored record.
		Utils.copyToClipboard(getActivity(), m_passwordEdit.getText().toString());
	}

	void generatePassword() {
		Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciGeneratePassword);
		// The generated password is not returned here; bind shows it when the manager reports one.
		CommandDispatcher.getInstance().sendCommand(command);
	}

	/**
	 * These indexes must follow the order of the entries in R.array.password_action.
	 */
	final static int GEN_PASSWD = 0;
	final static int COPY_PASSWD = 1;
	final static int SHOW_PASSWD = 2;

	private AlertDialog createPasswordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



		builder.setItems(R.array.password_action, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
					case GEN_PASSWD:
						generatePassword();
						break;
					case COPY_PASSWD:
						copyPassword();
						break;
					case SHOW_PASSWD:
						showPassword();
						break;
				}
			}
		});

		AlertDialog dialog = builder.create();

		// The title feature is requested after create() but before show(), which onClick calls
		// next.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v == m_passwordControl) {
            // A new dialog is built on each tap, replacing the previous reference.
            passwordDialog = createPasswordDialog();
            passwordDialog.show();
		}
	}
}
