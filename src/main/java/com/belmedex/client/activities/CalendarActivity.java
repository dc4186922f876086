/*
 * Hosts the calendar fragment and reports its closing to the core. mCloseFlag is set only on
 * user-driven exits: toolbar home, back, or forceBackPressed. onDestroy sends a ciClose
 * VCalendarCommand only when the flag is set, so a destroy from recreation sends nothing.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.fragments.OnBackPressed;

public class CalendarActivity extends BaseActivity {

	private boolean	mCloseFlag = false;
	private Fragment mCalendarFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_calendar);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looked up once here, so back presses can be offered to the fragment first.
		mCalendarFragment = fragmentManager.findFragmentById(R.id.calendar_fragment);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mCloseFlag = true;
				finish();
				return true;
		}
		// Other menu items are left unhandled.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance; returning true consumes the back press and keeps the
		// activity open.
		if (mCalendarFragment instanceof OnBackPressed) {
			if (((OnBackPressed) mCalendarFragment).onFragmentBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
		mCloseFlag = true;
		finish();
	}

	public void forceBackPressed() {
		mCloseFlag = true;
		finish();
	}

	@Override
	public void onDestroy() {
		if(mCloseFlag) {
			// Sent before super.onDestroy(), which unregisters the activity from
			// ActivityController.
			Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.ciClose);
			CommandDispatcher.getInstance().sendCommand(cmd);
		}
		super.onDestroy();
	}

	@Override
	public String getBelmedexEntity() {
		return "vcalendarmanager";
	}
}
