/*
 * Shows calendar notifications. When VEnvironment reports floating-window mode, it sizes itself as
 * a dimmed floating window right after setting its layout.
 */
package com.belmedex.client.activities;

import android.os.Bundle;

import com.belmedex.client.R;

public class CalendarNotificationsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar_notifications);
		
		if( shouldBeFloatingWindow() )
			setupFloatingWindow();
	}

	@Override
	public String getBelmedexEntity() {
		return "calendar_notifications";
	}
}
