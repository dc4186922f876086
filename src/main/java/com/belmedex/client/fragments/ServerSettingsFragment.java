/*
 * Collects a server host, port and access code and, on the load button, sends them as a ciAccept
 * VServerSettingsDialogCommand through CommandDispatcher. The port field starts at "37212" on
 * first creation; when it is left empty, port() falls back to the cached VServerSettings
 * default_port. Progress and error state from VServerSettings is shown in the StatusPanel. That
 * state is applied on resume and on each data-store change while the fragment is started.
 */
package com.belmedex.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VServerSettings;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.StatusPanel;

public class ServerSettingsFragment extends Fragment implements VDataChangeListener {
	EditText mSettingsServerEditText;
	EditText mSettingsPortEditText;
	EditText mSettingsAccessCodeEditText;
	StatusPanel mStatusPanel;

	public ServerSettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance survives configuration changes; onCreateView still rebuilds the
		// views.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_server_settings, container, false);
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.parameters);
		toolbar.setNavigationIcon(R.drawable.vector_ic_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					getActivity().onBackPressed();
			}
		});

		mSettingsServerEditText =  (EditText)view.findViewById(R.id.server_edit);
		mSettingsPortEditText = (EditText)view.findViewById(R.id.port_edit);
		mSettingsAccessCodeEditText = (EditText)view.findViewById(R.id.access_code_edit);
		mStatusPanel = (StatusPanel)view.findViewById(R.id.error_message);

		View button = view.findViewById(R.id.load_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Command.VServerSettingsDialogCommand command = new Command.VServerSettingsDialogCommand(Command.CommandId.ciAccept);
				command.host = ServerSettingsFragment.this.host();
				try {
					// A port that does not parse is sent as 0, e.g. an empty field with no cached
					// settings gives "" and thus port 0.
					command.port = Integer.parseInt(ServerSettingsFragment.this.port());
				} catch (NumberFormatException e) {
					command.port = 0;
				}
				command.access_code = ServerSettingsFragment.this.accessCode();
				CommandDispatcher.getInstance().sendCommand(command);
			}
		});

		mSettingsPortEditText.setFilters(new InputFilter[]{ new Utils.InputFilterMinMax("0", "65535")});

		// Only set on first creation, so a restored view keeps the port the user typed.
		if (savedInstanceState==null) {
			mSettingsPortEditText.setText("37212");
		}
		return view;
	}

	public String host() {
		return mSettingsServerEditText.getText().toString();
	}

	public String port() {
		// Empty text is replaced by the cached default_port; without cached settings the empty
		// string is returned.
		String ret = mSettingsPortEditText.getText().toString();
		if(ret.isEmpty()) {
			VServerSettings serverSettings = VDataStore.getInstance().obtainObject(VServerSettings.class);
			if(serverSettings!=null) {
				ret = String.format("%d", serverSettings.default_port);
			}
		}
		return  ret;
	}

	public String accessCode() {
		return mSettingsAccessCodeEditText.getText().toString();
	}


	@Override
	public void onResume() {
		super.onResume();
		bind(VDataStore.getInstance().obtainObject(VServerSettings.class));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		VDataStore.getInstance().setOnDataCacheListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDataChange(Object data) {
		if(data instanceof VServerSettings) {
			bind((VServerSettings)data);
		}
	}

	private void bind(VServerSettings serverSettings) {
		if(serverSettings==null) {
			return;
		}

		// An error takes precedence over progress; with neither flag set the panel is hidden.
		if(serverSettings.error ||  serverSettings.progress) { //visible
			mStatusPanel.setVisibility(View.VISIBLE);
			if(serverSettings.error) {
				mStatusPanel.setError(serverSettings.error_message);
			} else if (serverSettings.progress) {
				mStatusPanel.setProgress(serverSettings.progress_message);
			}
		} else { //hide
			mStatusPanel.setVisibility(View.GONE);
		}
	}
}
