/*
 * Gives preference-screen activities the same ActivityController registration as BaseActivity,
 * keyed by getBelmedexEntity(). It registers in onCreate and onStart and unregisters in onStop and
 * onDestroy. It has no pause or resume hooks and no theme handling.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belmedex.client.ActivityController;
import com.belmedex.client.CoreEntityActivityInterface;

public abstract class BasePreferenceActivity extends PreferenceActivity
		implements CoreEntityActivityInterface {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityController.unregisterActivity(getBelmedexEntity());
	}

	@Override
	public void onStart() {
		super.onStart();
		ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityController.unregisterActivity(getBelmedexEntity());
	}
	@Override
	public void doFinishActivity(String entity) {
		finish();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

}
