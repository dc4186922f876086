/*
 * Shows a choice between a server role and a client role for a direct peer connection, along with
 * server and port text fields. The constructor inflates the layout and wires both radio buttons to
 * this view's click handler, which keeps only one of them checked. The server role starts
 * selected.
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

public class P2PDirectConnectionRoleView extends RelativeLayout 
		                              implements VDataChangeListener, View.OnClickListener {
	
	
	
	RadioButton  mServerRoleRButton;
	RadioButton  mClientRoleRButton;
	
	EditText     mServerEdit;
	EditText     mPortEdit;
	
	LinearLayout mServerInfoLayout;
	

	
	
	public P2PDirectConnectionRoleView(Context context) {
		super(context);
		
		init();
	}	
	
	/**
	 * Inflating with this as the root attaches the layout's children to this view, so the
	 * findViewById calls below can find them. Any later field access depends on init having run
	 * from the constructor first.
	 */
	private void init(){
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.p2p_direct_connection_role, this);
		
		mServerRoleRButton = (RadioButton) findViewById(R.id.server_role_button);
		mClientRoleRButton = (RadioButton) findViewById(R.id.client_role_button);
		
	    mServerEdit        = (EditText) findViewById(R.id.p2p_server_edit);
	    mPortEdit          = (EditText) findViewById(R.id.p2p_port_edit);
	    
	
	    // Both checked states are set explicitly here, so the view always opens in the server role
	    // no matter what the layout declares.
	    mServerRoleRButton.setChecked(true);
	    mClientRoleRButton.setChecked(false);
	    
	    mServerRoleRButton.setOnClickListener(this);
	    mClientRoleRButton.setOnClickListener(this);

	}

	@Override
	public void onDataChange(Object data) {
	}

	@Override
	public void onClick(View view) {
		// The two buttons are kept exclusive by hand: a click on one unchecks the other. A click
		// from any other view changes nothing.
		if (view == mServerRoleRButton) mClientRoleRButton.setChecked(false);
		else if (view == mClientRoleRButton) mServerRoleRButton.setChecked(false);
	}
	
	
	public class Role{
		public String mServer;
		public int mPort;
		
		boolean mIsServer;
	}
	
	public Role getRole(){
		
		
		return new Role();
	}	
	
}
