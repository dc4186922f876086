/*
 * Hosts one content area (R.id.content_fragment) and switches it between the start dialog,
 * open-profile, splash and messenger screens, each named by an entity string. Navigation requests
 * come from intents through onNewIntent and navigateByIntent, or from direct calls, and all of
 * them end in setEntity, which swaps the fragment. The static mCurrentEntity remembers the last
 * screen. mIsActive decides whether an intent is acted on now or only kept with setIntent for
 * onResume to replay, and mCreated blocks fragment transactions after state is saved. The activity
 * also owns a contact thumbnail loader that follows the lifecycle, and it routes back presses and
 * permission results to the shown fragment.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager.LayoutParams;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.dialogs.AskSecretDialog;
import com.belmedex.client.fragments.OnBackPressed;
import com.belmedex.client.fragments.OpenProfileFragment;
import com.belmedex.client.fragments.SplashScreenFragment;
import com.belmedex.client.fragments.StartDialogFragment;
import com.belmedex.client.fragments.VBaseFragment;
import com.belmedex.client.fragments.VMessengerFragment;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOpenProfile;
import com.belmedex.client.model.VStartDialog;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;

import java.util.List;

public class MainActivity extends BaseActivity implements ImageLoader.ImageLoaderControlListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Taken from VEnvironment.isDebuggable(); when true it turns on the debug logging below, and
	 * when false onCreate marks the window secure.
	 */
	private static final boolean D = VEnvironment.isDebuggable();	
	/**
	 * True only between onResume and onPause or onStop; onNewIntent acts on an intent only while
	 * it is set.
	 */
	private boolean mIsActive = false;
	
	/**
	 * Gates setEntity. It is set in onCreate, onStart and onResume and cleared in onStop and
	 * onSaveInstanceState, so no fragment transaction is committed after state is saved, which
	 * FragmentTransaction.commit() would reject with an IllegalStateException.
	 */
	private boolean mCreated = false;
	
	public static String LOG_TAG = "MainActivity";	
	

	/**
	 * Static, so the last shown entity outlives this instance and is seen by a recreated activity;
	 * it holds the normalized name, with VContactPage stored as vmainwindow.
	 */
	public static String mCurrentEntity;
	
	
	private ImageLoader mImageLoader;

	int LICENSE_AGREEMENT_ACTIVITY = 1;

	@Override
	public String getBelmedexEntity() {
		String me = mCurrentEntity;
		if (me == null)
			me = "mainactivity";
		return me;
	}

	@Override
	public ImageLoader getImageLoader() {
		boolean avatarCacheEnabled = Settings.getInstance().isAvatarsCacheEnabled();
		if (!avatarCacheEnabled) {
			return null;
		}
		return mImageLoader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In hidden mode the activity closes at once and skips layout and loader setup;
		// onNewIntent likewise ignores intents in that mode.
		if (ActivityController.getInstance() != null && ActivityController.getInstance().isInHiddenMode()) {
			android.util.Log.d(LOG_TAG, "ActivityController is in hiden mode, exiting from onCreate ");
			finish();
			return;
		}

		if (isFinishing())
			return;

		// Non-debuggable builds block screenshots and recent-apps thumbnails with FLAG_SECURE
		// unless Android.sIsAllowScreenshotIsSet is set.
		if (!D && !Android.sIsAllowScreenshotIsSet) {
			try {
				getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			setContentView(R.layout.activity_main);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (savedInstanceState != null) {
			// Activity restored after crash
			// (or it's just a changed configuration, as screen rotation)
			FragmentManager fragmentManager = getSupportFragmentManager();
			// When the fragment manager brings the secret dialog back, its accept listener is set
			// again, so accepting it after recreation still sends a navigate command to
			// vpasswordmanager.
			AskSecretDialog dialog = (AskSecretDialog) fragmentManager.findFragmentByTag(AskSecretDialog.LOG_TAG);
			if (dialog != null) {
				dialog.setOnSecretAccepted(new AskSecretDialog.OnSecretAccepted() {
					@Override
					public void onAccept() {
						Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(
								Command.CommandId.ciNavigate);
						cmd.target = "vpasswordmanager";

						CommandDispatcher.getInstance().sendCommand(cmd);
					}
				});
			}
		}


		// The loader may be null; the resume, pause and destroy helpers below receive it as is.
		mImageLoader = ImageLoaderUtils.createContactThumbLoader(this,getSupportFragmentManager(),"ContactListFragmentCacheTag",
				R.drawable.vector_profile_contact_outline_bg_48dp, getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));
		if(mImageLoader!=null) {
			mImageLoader.setImageFadeIn(true);
		}
		mCreated = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (D)
			android.util.Log.d(LOG_TAG, "onStart");

		mCreated = true;

		ProximitySensorManager.disable();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (D)
			android.util.Log.d(LOG_TAG, "onStop");
		mIsActive = false;
		mCreated = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// mIsActive must be true before onNewIntent runs below, otherwise that call would only
		// store the intent and return without navigating.
		mCreated = true;
		mIsActive = true;

		if (D)
			android.util.Log.d(LOG_TAG, "onResume");

		ImageLoaderUtils.resume(mImageLoader);


		// After a process restart the static field is empty, so the controller's current entity
		// becomes the fallback screen.
		if (mCurrentEntity == null) {
			mCurrentEntity = ActivityController.getInstance().getCurrentEntity();
		}

		try {
			if (D) {
				android.util.Log.d(LOG_TAG,">>> dbg setEntity from onResume getIntent() == null "+
						(getIntent() == null)+"; mCurrentEntity - "+mCurrentEntity);
			}

			// Replays the latest intent, which onNewIntent stored while the activity was paused,
			// so a request that arrived in the background takes effect now; with no intent, or if
			// the replay throws, the remembered entity is shown again.
			if (getIntent() != null)
				onNewIntent(getIntent());
			else
				setEntity(mCurrentEntity, null, null);
		} catch (Exception e) {
			android.util.Log.e("MainActivity", "Resume failed " + e.getMessage());
			setEntity(mCurrentEntity, null, null);
		}

		ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);

		supportInvalidateOptionsMenu();
		VCAccount.checkPermissions(this, getSupportFragmentManager());
	}

	
	/**
	 * Returns the fragment in content_fragment only when it implements IBaseFragment, otherwise
	 * null.
	 */
	public VBaseFragment.IBaseFragment getActiveVFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
		if (fragment instanceof VBaseFragment.IBaseFragment)
			return (VBaseFragment.IBaseFragment)fragment;
		
		return null;
	}
	
	/**
	 * A null vid is ignored; otherwise the messenger screen opens, with vid passed as the third
	 * argument, which setEntity only logs.
	 */
	public void openContactPage(  String vid)
	{
		if (D) {
			android.util.Log.d(LOG_TAG,">>> dbg setEntity from openContactPage");
		}
		if(vid != null)
			setEntity("vmainwindow", null, vid);
	}

	/**
	 * Maps an entity name to a fragment and places it in content_fragment; a null or unknown
	 * entity changes nothing and leaves mCurrentEntity as it was.
	 */
	public void setEntity(  String entity,   String param, String vid)
	{
		if (!mCreated) {
			Logger.info("MainWindow", "setEntity not created");
			return;
		}

		try {
			// With a connected account (a VAccount whose vid is non-null), pre-login screens are
			// redirected; for example "vopenprofiledialog" becomes "vmainwindow", so the messenger
			// fragment is shown instead.
			VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
			boolean isConncted = account != null && account.vid != null;
			if (isConncted) {
				if (entity != null && (entity.equals("vsplashscreen") ||
						entity.equals("vopenprofiledialog") || entity.equals("vstartdialog"))) {
					entity = "vmainwindow";
				}
			}
		} catch (Exception e) {
			android.util.Log.e("MainActivity", "Resume failed " + e.getMessage());
		}
		Fragment fragmentF = null;
		if (entity != null) {
			// The start and open-profile screens turn off the action bar's up and home buttons.
			if (entity.equals("vstartdialog")) {
				fragmentF = new StartDialogFragment();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setHomeButtonEnabled(false);
				}
		    } else if (entity.equals("vopenprofiledialog")) {
               	fragmentF = new OpenProfileFragment();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setHomeButtonEnabled(false);
				}
		    } else if (entity.equals("vsplashscreen")) {
				fragmentF = new SplashScreenFragment();
			} else if (entity.equals("vmainwindow") || entity.equals("VContactPage")) {
				entity = "vmainwindow";
				fragmentF = getSupportFragmentManager().findFragmentByTag("vmainwindow");
				if (fragmentF instanceof VMessengerFragment)  {
					if (D)
						android.util.Log.d(LOG_TAG, ">>> dbg fragment found ");
				} else {
					fragmentF = new VMessengerFragment();
				}
				((VMessengerFragment) fragmentF).updateIntentData(param);
				if ("vmainwindow".equals(entity))  {
					// Entering the main window while the app-lock setting is on and the account is
					// not yet locked sends a ciLock command first; hidden mode is then cleared.
					if (Settings.getInstance().getKeyIsAppLocked() && !VAccount.sLocked) {
						Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(
								Command.CommandId.ciLock);
						CommandDispatcher.getInstance().sendCommand(cmd);
					}
					ActivityController.getInstance().setHiddenMode(false);
				}
			}
		}
		if (fragmentF != null) {
			if (D)
				android.util.Log.d(LOG_TAG,  ">>> dbg setEntity(" + entity + ", " + param + ", " + vid + ")");
			mCurrentEntity = entity;
			try {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
				// The replace runs only when the shown fragment is of a different class, so asking
				// again for the current screen keeps the existing instance and drops the new one.
				// The entity string becomes the fragment tag, which is how the vmainwindow lookup
				// above finds it.
				if (fragment == null || !fragment.getClass().equals(fragmentF.getClass())) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					ft.replace(R.id.content_fragment, fragmentF, entity);
					ft.commit();
				}
			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, ">>> dbg contactPage extra exception " + e.getMessage());
			}
		}
	}
	
	@Override
	public void doFinishActivity(String entity) {
		// Only the names this activity answers to, "vmainwindow" and "mainactivity", finish it;
		// other entities, and strings rejected by Utils.checkString, are ignored.
		if (!Utils.checkString(entity))
			return;
		if (entity.equals("vmainwindow") || entity.equals("mainactivity"))
			super.doFinishActivity(entity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mCreated = false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// In hidden mode the intent is dropped before setIntent, so onResume will not replay it
		// either.
		if (ActivityController.getInstance() != null && ActivityController.getInstance().isInHiddenMode()) {
			android.util.Log.d(LOG_TAG, "ActivityController is in hidden mode " + (intent == null ? "" : intent.getAction()));
			return;
		}

		android.util.Log.d(LOG_TAG, "onNewIntent " + (intent == null ? "" : intent.getAction()));

		// To force getInent() return this intent everywhere
		setIntent(intent);
		
		// While paused the intent is only kept; onResume passes getIntent() back here once the
		// activity is active.
		if (!mIsActive)
			return;
		
		if (D && intent != null) {
			String entity = intent.getExtras().getString("entity");
			String param = intent.getExtras().getString("vid");
			String vid = intent.getExtras().getString("vid");			
			android.util.Log.d(LOG_TAG, ">>> dbg onNewIntent " + entity + " " + param + " " + vid);
		}

		// While the main window is showing, a request for the open-profile dialog is cancelled, so
		// it cannot replace the messenger.
		if (mCurrentEntity != null && mCurrentEntity.equals("vmainwindow")) {
			if (intent != null && intent.getExtras() != null &&
			    intent.getExtras().getString("entity") != null &&
			    "vopenprofiledialog".equals(intent.getExtras().getString("entity"))) {
				Logger.info(LOG_TAG,"onNewIntent CANCELED " + intent.getExtras().getString("entity")+
						"/" +intent.getDataString() + " current = " + mCurrentEntity);
				return;
			}
		}

		if (intent != null && intent.getExtras() != null) {
			Logger.info(LOG_TAG,"onNewIntent " + intent.getExtras().getString("entity") + "/"+ 
		                        intent.getDataString() + " current = " + mCurrentEntity);
		}
		navigateByIntent(intent);
	}

	/**
	 * The extras "entity" and "vid" drive navigation; param and vid both read "vid", and a
	 * non-null intent data string takes param's place when passed to setEntity.
	 */
	private void navigateByIntent(Intent intent) {
		if (D)
			android.util.Log.d(LOG_TAG, ">>> dbg setEntity navigateByIntent ");

		if (intent != null && intent.getExtras() != null) {
			String entity = intent.getExtras().getString("entity");
			String param = intent.getExtras().getString("vid");
			String vid = intent.getExtras().getString("vid");
			
			if (mIsActive) {
					if (D) {
						android.util.Log.d(LOG_TAG, ">>> dbg setEntity from navigateByIntent " + param);
					}
					android.util.Log.d(LOG_TAG, intent.getExtras().toString());
					Logger.info("MainWindow", "setEntity " + entity  + "/"+ 
							intent.getDataString() + " current = " + mCurrentEntity);
					setEntity(entity, intent.getDataString() != null ? intent.getDataString() : param, vid);
				
			} else {
				// When inactive, only recognized entity names are remembered (VContactPage as
				// vmainwindow) so a later setEntity(mCurrentEntity) can show them; unknown names
				// are logged and dropped.
				if (entity != null && (entity.equals("vsplashscreen") ||
							   entity.equals("vopenprofiledialog") || 
							   entity.equals("vstartdialog") ||
                                                           entity.equals("vmainwindow") ||
							   entity.equals("VContactPage")) ) {
					Logger.info("MainWindow", " Set entity to " + entity + " current = " + mCurrentEntity);
					mCurrentEntity = entity;
					if (entity.equals("VContactPage"))
						mCurrentEntity = "vmainwindow";
				} else {
					Logger.error("MainWindow", "Unknown entity " + entity + " current = " + mCurrentEntity);
                                }
			} 
		}
	}
	
	@Override
	public void onDestroy() {
		if (D)
			android.util.Log.d(LOG_TAG, "onDestroy");

		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs outside the try, so the loader is released even if super.onDestroy throws.
		ImageLoaderUtils.destroy(mImageLoader);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (D)
			android.util.Log.d(LOG_TAG, "onPause");

		ImageLoaderUtils.pause(mImageLoader);

		// From here until onResume, incoming intents are stored rather than acted on.
		mIsActive = false;
	}

	
	@Override
	public void onBackPressed() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
		// The shown fragment gets the first chance, and true means it consumed the press.
		// Otherwise default back handling runs when a start-dialog or open-profile model object
		// exists or the main window is showing; from any other screen, back resets the
		// controller's entity and returns to the main window.
		if (currentFragment != null && currentFragment instanceof OnBackPressed) {
		    boolean result = ((OnBackPressed)currentFragment).onFragmentBackPressed();
		    if (!result) {
				VStartDialog dlg = VDataStore.getInstance().obtainObject(VStartDialog.class);
				VOpenProfile profile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
				if (dlg != null || profile != null ||
						"vmainwindow".equals(mCurrentEntity)) {
					super.onBackPressed();
				} else {
					ActivityController.getInstance().resetCurrentEntity();
					setEntity("vmainwindow", null, null);
					if (D)
						android.util.Log.d(LOG_TAG, ">>> dbg setEntity from onBackPressed");
				}
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		android.util.Log.d(LOG_TAG, "onRequestPermissionsResult code - " + requestCode);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        android.util.Log.d(LOG_TAG, "onRequestPermissionsResult "+fragments.size());
		boolean callIsHandled = false;
        // Every fragment that implements the callback and has userVisibleHint true receives the
        // result, so more than one may receive it; null entries are skipped, and the activity's
        // own handling runs only when none took it.
        for (Fragment fragment : fragments) {
            android.util.Log.d(LOG_TAG, "onRequestPermissionsResult "+(fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback));
			if(fragment !=null && (fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback)
				&& (fragment.getUserVisibleHint())) {
            	callIsHandled = true;
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
        }		
        if(!callIsHandled)
        	super.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }

	@Override
	public ImageLoader getChatAvatarLoader() {
		// This activity supplies no chat avatar loader.
		return null;
	}

}
