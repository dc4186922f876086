/*
 * Hosts the SOCKS5 proxy settings fragment behind a custom action bar with discard and done
 * buttons, and reports the result through CommandDispatcher. Discard and the back key each send
 * ciHide. Done copies the fragment's fields into a VProxyOptions on a ciAccept command and then
 * finishes. The options menu is emptied whenever it is built, and the window is made floating when
 * shouldBeFloatingWindow says so.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.fragments.VSocks5DialogFragment;
import com.belmedex.client.model.VDataStore;

public class VSocks5DialogActivity extends BaseActivity implements View.OnClickListener{

	VSocks5DialogFragment mSocks5DialogFragment;
	
	FrameLayout mDiscardLayout;
	FrameLayout mDoneLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no VDataStore instance the activity finishes at once and the rest of onCreate is
		// skipped.
		if (VDataStore.getInstance() == null) {
			finish();
			return;
		}
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done_cancel);
		// The mask covers the custom, home and title flags but only custom is set, so home and
		// title are switched off.
		getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM, android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME | android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        if (getSupportActionBar().getCustomView() != null) {
        	mDiscardLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard);
        	mDoneLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done);
        	// Clicks are wired only when both buttons are found in the custom view; otherwise
        	// neither responds.
        	if (mDiscardLayout != null && mDoneLayout != null) {
        		mDiscardLayout.setOnClickListener(this);
        		mDoneLayout.setOnClickListener(this);
        	}
        }
        
        setContentView(R.layout.activity_socks5);
        
        // Looked up after setContentView inflates the layout that declares it; it can still be
        // null, and onClick checks for that.
        mSocks5DialogFragment = (VSocks5DialogFragment) getSupportFragmentManager().findFragmentById(R.id.socks5_fragment);

		if (shouldBeFloatingWindow()) {
			setupFloatingWindow();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
        	finish();
    		return true;
        }
        return false;
    }
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Empties the menu before the superclass runs; onPostCreate invalidates the menu so this
		// runs again once creation is done.
		if (menu != null) {
			menu.clear();
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Sends the same ciHide that discard sends, after the superclass has handled back.
		Command.VSocks5DialogCommand cmd = new Command.VSocks5DialogCommand(Command.CommandId.ciHide);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	@Override
	public void onClick(View v) {
		if (v == mDiscardLayout) {
			Command.VSocks5DialogCommand cmd = new Command.VSocks5DialogCommand(Command.CommandId.ciHide);
			CommandDispatcher.getInstance().sendCommand(cmd);
			finish();
		}
		else if (v == mDoneLayout) {
			// With no fragment, done does nothing and the activity stays open.
			if (mSocks5DialogFragment != null) {
				Command.VSocks5DialogCommand cmd = new Command.VSocks5DialogCommand(Command.CommandId.ciAccept);
				cmd.proxy_options = new Command.VOptionsCommand.VProxyOptions();
		        cmd.proxy_options.enable = mSocks5DialogFragment.useProxy();
		        cmd.proxy_options.host = mSocks5DialogFragment.host();
		        try {
		        	// A port that is not a number, including empty text, becomes 0 instead of
		        	// failing. For example, "1080" gives 1080 and "abc" gives 0.
		        	cmd.proxy_options.port = Integer.parseInt(mSocks5DialogFragment.port());
		        } catch (NumberFormatException e1) {
		        	cmd.proxy_options.port = 0;
		        }
		        cmd.proxy_options.user = mSocks5DialogFragment.user();
		        cmd.proxy_options.password = mSocks5DialogFragment.password();
				CommandDispatcher.getInstance().sendCommand(cmd);
				finish();
			}
		}
	}

	@Override
	public String getBelmedexEntity() {
		return "vsocks5dialog";
	}
}
