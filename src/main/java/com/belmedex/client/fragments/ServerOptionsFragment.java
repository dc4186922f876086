/*
 * Edits the connection settings (host, port, CA directory, certificate and fallback ports) and
 * reports the entered values through public getters for whatever hosts it. onResume fills the
 * fields from the cached VOptions, and checking "use default" disables every custom field through
 * updateElements. The CA directory and certificate fields are hidden when the view is created but
 * are still filled and read. While started, the fragment listens to the data store and finishes
 * the activity when the options ask to hide this dialog.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.utils.Utils;

public class ServerOptionsFragment extends Fragment implements VDataChangeListener {
	CheckBox mUseDefaultCheckBox;
	EditText mHostEdit;
	EditText mPortEdit;
	EditText mCADirEdit;
	EditText mCertificateEdit;
	LinearLayout mParamsLayout;
	CheckBox mUseFallbackPorts;

	public ServerOptionsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance survives configuration changes, but onCreateView rebuilds the
		// views, and onResume refills them from the store.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_server_options_editor, container, false);
		mUseDefaultCheckBox = (CheckBox)view.findViewById(R.id.use_default_checkbox);
		mHostEdit = (EditText)view.findViewById(R.id.host_edit);
		mPortEdit = (EditText)view.findViewById(R.id.port_edit);
		// The filter is given the bounds "0" and "65535", the range of a network port.
		mPortEdit.setFilters(new InputFilter[]{ new Utils.InputFilterMinMax("0", "65535")});
		mCADirEdit = (EditText)view.findViewById(R.id.ca_dir_edit);
		mCertificateEdit = (EditText)view.findViewById(R.id.certificate_edit);
		mParamsLayout = (LinearLayout)view.findViewById(R.id.params_layout);
		mUseFallbackPorts = (CheckBox)view.findViewById(R.id.use_fallback_ports_checkbox);

		mUseDefaultCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateElements();
			}
		});

		mCADirEdit.setVisibility(View.GONE);
		mCertificateEdit.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Every editable field follows the "use default" box: checked disables them all, unchecked
	 * enables them.
	 */
	void updateElements() {
		mHostEdit.setEnabled(!mUseDefaultCheckBox.isChecked());
		mPortEdit.setEnabled(!mUseDefaultCheckBox.isChecked());
		mCADirEdit.setEnabled(!mUseDefaultCheckBox.isChecked());
		mCertificateEdit.setEnabled(!mUseDefaultCheckBox.isChecked());
		mUseFallbackPorts.setEnabled(!mUseDefaultCheckBox.isChecked());
	}

	/**
	 * These getters read the views directly, so they are valid only after onCreateView and return
	 * text as typed, without checks.
	 */
	public boolean useDefault() {
		return mUseDefaultCheckBox.isChecked();
	}

	public boolean useFallbackPorts() {
		return mUseFallbackPorts.isChecked();
	}

	public String host() {
		return mHostEdit.getText().toString();
	}

	public String port() {
		return mPortEdit.getText().toString();
	}

	public String caDir() {
		return mCADirEdit.getText().toString();
	}

	public String certificate() {
		return mCertificateEdit.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		bind(VDataStore.getInstance().obtainObject(VOptions.class));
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

	private void bind(VOptions options) {
		// Without cached options or network options the fields keep whatever they already hold.
		if(options==null || options.network_options ==null) {
			return;
		}
		mUseDefaultCheckBox.setChecked(options.network_options.is_default_server);
		mHostEdit.setText(options.network_options.host);
		if(options.network_options.host !=null) {
			// Puts the cursor after the host text so typing continues at the end.
			mHostEdit.setSelection(options.network_options.host.length());
		}

		mPortEdit.setText(String.format("%d", options.network_options.port));
		mCADirEdit.setText(options.network_options.server_ca);
		mCertificateEdit.setText(options.network_options.server_certificate);
		// isPorts is false for a null or empty fallback_ports string, which hides the fallback
		// checkbox.
		boolean isPorts = !(options.network_options.fallback_ports == null
				|| options.network_options.fallback_ports.length() == 0);
		// The checkbox label embeds the fallback port list through the format string.
		mUseFallbackPorts.setText(String.format(getActivity().getResources()
				.getString(R.string.if_connection_fails_use_fallback_ports_s), options.network_options.fallback_ports));
		mUseFallbackPorts.setChecked(options.network_options.use_fallback_ports);
		mUseFallbackPorts.setVisibility(isPorts ? View.VISIBLE : View.GONE);
		// Called last so the enabled states follow the is_default_server value just loaded.
		updateElements();
	}

	@Override
	public void onDataChange(Object data) {
		// Only an options update with hide_server_options_dialog set closes the screen; other data
		// is ignored.
		if(data instanceof VOptions && ((VOptions)data).hide_server_options_dialog) {
			getActivity().finish();
		}
	}
}
