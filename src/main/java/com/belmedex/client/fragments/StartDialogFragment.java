/*
 * Hosts a child container that starts on either a welcome page or a server page and passes back
 * presses down to them. The first page is added only on a fresh create, because after recreation
 * the child fragment manager restores its own fragments. A back press goes first to the server
 * page, and is then used to pop back to the welcome page when both exist.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;

public class StartDialogFragment extends VBaseFragment {
	private static final String LOG_TAG			= "StartDialogFragment";
	private boolean D							= VEnvironment.isDebuggable();
	
	private static final String FRAGMENT_TAG_SERVER = "fragment_server";
	private static final String FRAGMENT_TAG_WELCOME = "fragment_welcome";
	
	/**
	 * Nothing in this class sets this to true, so the welcome page is shown first here.
	 */
	private boolean mShowServerFirst = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_startdialog, container, false);
		
		if (savedInstanceState == null) {
			if (!mShowServerFirst) {
				showWelcomeFragment();
			}
			else {
				showServerFragment();
			}
		}
		
		return rootView;
	}
	
	/**
	 * Returns true when a child consumed the press or the back stack was popped; false leaves the
	 * press to the host.
	 */
	@Override
	public boolean onFragmentBackPressed () {
		FragmentManager fm = getChildFragmentManager();
		Fragment serverFragment = fm.findFragmentByTag(FRAGMENT_TAG_SERVER);
		Fragment welcomeFragment = fm.findFragmentByTag(FRAGMENT_TAG_WELCOME);
		
		StartDialogServerFragment serverFrg = null;
		StartDialogWelcomeFragment welcomeFrg = null;
		if (serverFragment instanceof StartDialogServerFragment)
			serverFrg = (StartDialogServerFragment) serverFragment;
		
		if (serverFrg != null)
			if (serverFrg.onFragmentBackPressed()) {
				return true;
			}
			
		
		if (welcomeFragment instanceof StartDialogWelcomeFragment)
			welcomeFrg = (StartDialogWelcomeFragment) welcomeFragment;
		
		// Pops the last transaction, which undoes the replace that put the server page over the
		// welcome page.
		if ((serverFrg != null) && (welcomeFrg != null) && (serverFrg.isVisible())) {
			fm.popBackStack();
			
			return true;
		}
		
		return false;
	}
	
	public void showServerFragment() {
		StartDialogWelcomeFragment.restoreStatusbarColor(getActivity());
		
		StartDialogServerFragment serverFragment = new StartDialogServerFragment();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.container_layout, serverFragment, FRAGMENT_TAG_SERVER);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Both show methods add to the back stack, so even the first page's transaction can be
		// popped.
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void showWelcomeFragment() {
		StartDialogWelcomeFragment welcomeFragment = new StartDialogWelcomeFragment();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.container_layout, welcomeFragment, FRAGMENT_TAG_WELCOME);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
}
