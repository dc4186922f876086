/*
 * Lets the user pick either the default server or a custom server. The custom server takes a host,
 * port, login and password. The constructor inflates the layout and routes both radio buttons'
 * clicks to this view. Each click unchecks the other button and shows or hides the custom-server
 * fields to match. isCustomServerSelected reads the current choice straight from the radio button.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;

public class P2PServerSelectionView extends RelativeLayout 
		                              implements VDataChangeListener, View.OnClickListener {
	
	
	
	RadioButton  mBelmedexServerRadioButton;
	RadioButton  mCustomServerRadioButton;
	
	
	EditText     mCustomServerEdit;
	EditText     mCustomServerPortEdit;
	EditText     mCustomServerLoginEdit;
	EditText     mCustomServerPasswordEdit;
	
	LinearLayout mCustomServerLayout;
	

	
	
	public P2PServerSelectionView(Context context) {
		super(context);
		
		init();
	}	
	
	/**
	 * Inflating into this view makes the layout's children reachable through findViewById. Every
	 * field below is looked up here, so nothing may use them before the constructor finishes.
	 */
	private void init(){
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.p2p_server_selection, this);
		
		mBelmedexServerRadioButton  =   (RadioButton) findViewById(R.id.server_radio_button);
		mCustomServerRadioButton  =   (RadioButton) findViewById(R.id.custom_server_radio_button);
		
		mCustomServerLayout       =   (LinearLayout) findViewById(R.id.custom_server_layout);
		
		mCustomServerEdit         =   (EditText) findViewById(R.id.p2p_server_edit);
		mCustomServerPortEdit     =   (EditText) findViewById(R.id.p2p_server_port_edit);
		
		
		mCustomServerLoginEdit    =   (EditText) findViewById(R.id.p2p_server_login_edit);
		mCustomServerPasswordEdit =   (EditText) findViewById(R.id.p2p_server_password_edit);
		

	    
	    // No checked state or initial visibility is set in code. The starting selection and
	    // whether the custom fields show come from the layout resource.
	    mBelmedexServerRadioButton.setOnClickListener(this);
	    mCustomServerRadioButton.setOnClickListener(this);

	}

	@Override
	public void onDataChange(Object data) {
	}

	/**
	 * The answer reflects only the custom button's checked state, which onClick updates whenever
	 * the other button is clicked.
	 */
	public boolean isCustomServerSelected(){
		return mCustomServerRadioButton.isChecked();
	}
	
	
	@Override
	public void onClick(View view) {
		// Choosing the default server sets the custom-server block to GONE. That hides it and also
		// frees its layout space. Choosing the custom server makes the block VISIBLE again. The
		// edit fields keep whatever text they hold while hidden.
		if (view == mBelmedexServerRadioButton) {
			mCustomServerRadioButton.setChecked(false);
			mCustomServerLayout.setVisibility(View.GONE);
			
		}
		else if (view == mCustomServerRadioButton) {
			mBelmedexServerRadioButton.setChecked(false);
			mCustomServerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Holds the custom server's host, port, login and password as public fields. The caller reads
	 * them directly.
	 */
	public class CustomServer{
		public String mServer;
		public int    mPort;
		public String mLogin;
		public String mPassword;
		
	}
	
	public CustomServer getCustomServer(){
		
		
		return new CustomServer();
	}	
	
}
