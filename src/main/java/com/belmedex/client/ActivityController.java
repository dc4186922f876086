/*
 * Routes screen requests to Android activities by keeping a table from entity id strings to
 * ActivityDefine records. Each record holds the activity class, a weak reference to its live
 * instance and two flags. Show, hide, destroy and open-url requests arrive as VProxyServiceCommand
 * objects through dispatchCommand, which checks lock state, hidden mode and call-screen rules
 * before it builds an Intent with getIntent or finishes the registered instance. Activities report
 * themselves through the static checkAndRegisterActivity and unregisterActivity, which reach the
 * table through the instance stored by the constructor, so the constructor must run before any
 * activity registers. mCurrentEntity tracks the entity last shown on top, and ShowStartPage
 * reopens it.
 */
package com.belmedex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.belmedex.client.activities.AccountInfoActivity;
import com.belmedex.client.activities.AccountSecurityActivity;
import com.belmedex.client.activities.AddContactActivity;
import com.belmedex.client.activities.AppLaunchActivity;
import com.belmedex.client.activities.AskNewPasswordActivity;
import com.belmedex.client.activities.AskNewSecretActivity;
import com.belmedex.client.activities.AskSecretActivity;
import com.belmedex.client.activities.AskSmsCodeActivity;
import com.belmedex.client.activities.CalendarActivity;
import com.belmedex.client.activities.CalendarNotificationsActivity;
import com.belmedex.client.activities.CheckCertificatesActivity;
import com.belmedex.client.activities.ContactInfoActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.FilesCopyActivity;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.activities.IncomingCallsActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.MessageBoxActivity;
import com.belmedex.client.activities.MultipleMessageActivity;
import com.belmedex.client.activities.NewProfileActivity;
import com.belmedex.client.activities.NewsActivity;
import com.belmedex.client.activities.NotesActivity;
import com.belmedex.client.activities.PasswordManagerActivity;
import com.belmedex.client.activities.RecentFilesActivity;
import com.belmedex.client.activities.SearchContactsActivity;
import com.belmedex.client.activities.ServerSettingsActivity;
import com.belmedex.client.activities.SetSmsPhoneActivity;
import com.belmedex.client.activities.SettingsActivity;
import com.belmedex.client.activities.UnlockActivity;
import com.belmedex.client.activities.UserInfoViewActivity;
import com.belmedex.client.activities.UsersBrowserActivity;
import com.belmedex.client.activities.VCallsActivity;
import com.belmedex.client.activities.VSocks5DialogActivity;
import com.belmedex.client.activities.VideoCallActivity;
import com.belmedex.client.activities.VideoConferenceCallActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMessageBox;
import com.belmedex.client.model.VOpenProfile;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContactList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityController implements CommandSubscriber {
	private static String LOG_TAG = "ActivityController";
	
	/**
	 * Used for every launch; because the intents built here add FLAG_ACTIVITY_NEW_TASK, launches
	 * work even if this is not an Activity context.
	 */
	private Context mContext;
	/**
	 * Keyed by entity id, matched case-sensitively as written (for example "VMessageBox" next to
	 * "vmainwindow"); several keys can share one class, such as the four MainActivity entries.
	 */
	private HashMap<String, ActivityDefine> mActivityList 
			= new HashMap<String, ActivityDefine>();
	/**
	 * Id of the entity on top. Showing an entry replaces it only when that entry has mayBeTop set,
	 * and closing that entity resets it to null. ShowStartPage falls back to a default when it is
	 * null or has no table entry.
	 */
	private String mCurrentEntity = null;
	/**
	 * Starts true, so nothing is shown until setHiddenMode(false) runs or a call screen is
	 * requested; while true, startActivity, ShowStartPage, ShowSubscriptions and showVMessageBox
	 * show nothing.
	 */
	private boolean mHiddenMode = true;
	/**
	 * Assigned by the constructor; the static register and unregister methods reach the table only
	 * through it.
	 */
	private static ActivityController instance;
	
	/**
	 * Read once at construction, whereas isInHiddenMode queries VEnvironment on every call.
	 */
	private final boolean D = VEnvironment.isDebuggable();
	
	/**
	 * Per-entity record: visible decides whether a registering activity is kept or finished, and
	 * mayBeTop decides whether showing it updates mCurrentEntity.
	 */
	public static class ActivityDefine {
		public WeakReference<Class<? extends CoreEntityActivityInterface>> 
				 activityClass;
		public WeakReference<CoreEntityActivityInterface> activityInstance; 
		public boolean visible;
		public boolean mayBeTop;
		
		/**
		 * Leaves visible and mayBeTop false, so an instance of such an entry finishes itself on
		 * registration until something marks it visible.
		 */
		ActivityDefine(Class<? extends CoreEntityActivityInterface> activityClass) {
			this.activityClass = new WeakReference<>(activityClass);
			this.activityInstance = null;
			visible = false;
		}
		
		ActivityDefine(Class<? extends CoreEntityActivityInterface> activityClass, 
				boolean visible, boolean mayBeTop) {
			this.activityClass = new WeakReference<>(activityClass);
			this.activityInstance = null;
			this.visible = visible;
			this.mayBeTop = mayBeTop;
		}
	}
	
	/**
	 * Entries created with visible true (the MainActivity entities, server settings, new profile
	 * and the three call screens) can register without a prior show; the rest become visible only
	 * when startActivity, ShowSubscriptions or showVMessageBox launches them.
	 */
	public ActivityController(Context context) {
		mContext = context;
        mCurrentEntity = "vsplashscreen";
        mActivityList.put("vsplashscreen", new ActivityDefine(MainActivity.class, true, false));
        mActivityList.put("vstartdialog", new ActivityDefine(MainActivity.class, true, true));
        mActivityList.put("vopenprofiledialog", new ActivityDefine(MainActivity.class, true, true));
        mActivityList.put("vmainwindow", new ActivityDefine(MainActivity.class, true, true));
        mActivityList.put("vaskpassworddialog", new ActivityDefine(AskNewPasswordActivity.class, false, true));
        mActivityList.put("vaccountsecurity", new ActivityDefine(AccountSecurityActivity.class, false, true));
        mActivityList.put("vaccountinfo", new ActivityDefine(AccountInfoActivity.class, false, true));
        mActivityList.put("voptions", new ActivityDefine(SettingsActivity.class, false, true));
        mActivityList.put("vserversettingsdialog", new ActivityDefine(ServerSettingsActivity.class, true, false));
        mActivityList.put("vpasswordmanager", new ActivityDefine(PasswordManagerActivity.class, false, true));
        mActivityList.put("vnewprofiledialog", new ActivityDefine(NewProfileActivity.class, true, false));
        mActivityList.put("vaddcontact", new ActivityDefine(AddContactActivity.class, false, true));
        mActivityList.put("vsearchcontacts", new ActivityDefine(SearchContactsActivity.class, false, true));
        mActivityList.put("vusersbrowser", new ActivityDefine(UsersBrowserActivity.class, false, true));
        mActivityList.put("vasknewsecretdialog", new ActivityDefine(AskNewSecretActivity.class, false, true));
        mActivityList.put("VMessageBox", new ActivityDefine(MessageBoxActivity.class, false, true));
        mActivityList.put("vasksecretdialog", new ActivityDefine(AskSecretActivity.class, false, true));
        mActivityList.put("vfilescopy", new ActivityDefine(FilesCopyActivity.class, false, true));
        mActivityList.put("vunlockdialog", new ActivityDefine(UnlockActivity.class, false, true));
        mActivityList.put("vcallsincomingui", new ActivityDefine(IncomingCallsActivity.class, false, true));
        mActivityList.put("vcallsui", new ActivityDefine(VCallsActivity.class, true, true));
        mActivityList.put("VContactInfo", new ActivityDefine(ContactInfoActivity.class, false, true));
        mActivityList.put("VCallUI", new ActivityDefine(VideoCallActivity.class, true, false));
        mActivityList.put("VConferenceCallUI", new ActivityDefine(VideoConferenceCallActivity.class, true, false));
        mActivityList.put("vmemories", new ActivityDefine(NotesActivity.class, false, true));
        mActivityList.put("vsocks5dialog", new ActivityDefine(VSocks5DialogActivity.class, false, true));
        mActivityList.put("vrecentfiles", new ActivityDefine(RecentFilesActivity.class, false, true));
        mActivityList.put("vmultiplesend", new ActivityDefine(MultipleMessageActivity.class, false, true));
        mActivityList.put("vasksmscodedialog", new ActivityDefine(AskSmsCodeActivity.class, false, true));
        mActivityList.put("vsetsmsphonedialog", new ActivityDefine(SetSmsPhoneActivity.class, false, true));
        mActivityList.put("vcalendarmanager", new ActivityDefine(CalendarActivity.class, false, true));
        mActivityList.put("vcheckcertificates", new ActivityDefine(CheckCertificatesActivity.class, false, true));
        mActivityList.put("vuserinfoview", new ActivityDefine(UserInfoViewActivity.class, false, true));
        
        // Only proxy-service commands are subscribed, so only those reach dispatchCommand; the
        // instance is published after subscribing.
        CommandDispatcher.getInstance().subscribe(
        		Command.VProxyServiceCommand.class, this);
        instance = this;
	}
	
	public static ActivityController getInstance() {
		return instance;
	}
	
	public String getCurrentEntity() {
		return mCurrentEntity;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Creates a fresh WebView on every call rather than reusing one.
	 */
	public WebView getWebView() {
		return new WebView(mContext);
	}
	
	public boolean isInHiddenMode() {
		if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "mHiddenMode - " + mHiddenMode);
		return mHiddenMode;
	}
	public void setHiddenMode(boolean mode) {
		mHiddenMode = mode;
	}
	
	public void resetCurrentEntity() {
		mCurrentEntity = "vmainwindow";
	}
	
	/**
	 * Called by an activity with its entity id. With no controller constructed, it sends the user
	 * to AppLaunchActivity and finishes the caller; otherwise lock rules run first, and then the
	 * instance is recorded if its entry is visible.
	 */
	public static void checkAndRegisterActivity(String vid, 
			CoreEntityActivityInterface coreActivity) {
		
		if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "checkAndRegisterActivity " + vid);
		
    	if (getInstance() == null) {
    		if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "checkAndRegisterActivity getInstance() == null");
    		
    		Activity activity = (Activity) coreActivity;
            Intent intent = new Intent(activity, AppLaunchActivity.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP 
            		| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
            		| Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);
            coreActivity.doFinishActivity(vid);
            
    	}else {
    		if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "checkAndRegisterActivity getInstance() != null");
    		// While locked, only the unlock and call screens may register
    		if ((VAccount.sLocked && Utils.checkString(vid) && 
    				!vid.equals("vunlockdialog") && 
    				!vid.equals("vcallsincomingui") &&
    				!vid.equals("vcallsui")) ||
    				(VAccount.sLocked && !Utils.checkString(vid))) {
    			// A locked request whose id fails Utils.checkString is also refused but cannot be
    			// finished by id; in both cases an activate command is sent in place of
    			// registering.
    			if (Utils.checkString(vid))
    				coreActivity.doFinishActivity(vid);
	        	CommandDispatcher.getInstance().sendCommand(
	        			new Command.VApplicationControllerCommand(Command.CommandId.ciActivate));
	        	return;
        	}
    		
	        // Ids absent from the table are neither recorded nor finished; they only go on to the
	        // message-box check.
	        ActivityDefine actDef = getInstance().mActivityList.get(vid);
	        if (actDef != null) {
		        		if (actDef.visible) {
			        		actDef.activityInstance = new WeakReference<CoreEntityActivityInterface>(coreActivity);
		        		} else {
		        			if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "checkAndRegisterActivity !actDef.visible");
		        			// An entry not yet marked visible, for example one no show request has
		        			// passed through startActivity for, is finished at once.
		        			coreActivity.doFinishActivity(vid);
		        		}
	        }
	        
	        // Each accepted registration retries any pending message box; the message box's own
	        // registration is excluded so it does not launch itself again.
	        if (!VAccount.sLocked && !"VMessageBox".equals(vid)) {
	        	getInstance().showVMessageBox();
	        }
    	}
	}
	
	/**
	 * Drops only the instance reference; visible stays set and mCurrentEntity is untouched. If no
	 * controller exists, getInstance() is null and the resulting exception is caught and printed.
	 */
	public static void unregisterActivity(String vid) {
		try {
			if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "unregisterActivity " + vid + "; current - " + getInstance().getCurrentEntity());
			ActivityDefine actDef = getInstance().mActivityList.get(vid);
			if (actDef != null) {
				actDef.activityInstance = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens history for the given id directly, without consulting the entity table or
	 * mCurrentEntity.
	 */
	public void showHistory(String vid) {
		Intent intent = new Intent(mContext, HistoryActivity.class);
     	intent.putExtra("vid", vid);
     	intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP 
          		| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
          		| Intent.FLAG_ACTIVITY_NEW_TASK);
     	mContext.startActivity(intent);
	}
	
	/**
	 * Visits every entry that has a live instance. MainActivity hosts several entities, so it is
	 * finished with "vmainwindow" whichever key it registered under.
	 */
	public void closeAllActivities() {
		Iterator<Map.Entry<String, ActivityDefine>> it = mActivityList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ActivityDefine> entry = it.next();
			ActivityDefine actDef = entry.getValue();
			if (actDef != null && actDef.activityInstance != null && 
					actDef.activityInstance.get() != null) {
				if (MainActivity.class.equals(actDef.activityClass.get()))
					actDef.activityInstance.get().doFinishActivity("vmainwindow");
				else actDef.activityInstance.get().doFinishActivity(entry.getKey());
			}
		}
	}

	/**
	 * Reopens the current entity. If mCurrentEntity is null or has no table entry, it picks
	 * vopenprofiledialog when there is no account or its vid is null, and vmainwindow otherwise;
	 * for example, after the current entity was closed and set to null, a stored account with a
	 * vid leads to the main window.
	 */
	public void ShowStartPage() {
		if (mHiddenMode){
			Log.d(LOG_TAG, "ShowStartPage cancelled ");
			return;
		}
		VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
		if (mCurrentEntity == null) {
	        Log.e(LOG_TAG, "ShowStartPage - mCurrentEntity = null");
			if (account == null || account.vid == null) {
				mCurrentEntity = "vopenprofiledialog";
			} else {
	        	Log.d(LOG_TAG, "set mCurrentEntity to VMAINWINDOW");
		        mCurrentEntity = "vmainwindow";
			}
		}
        if (D) Log.d(LOG_TAG, "ShowStartPage " + mCurrentEntity);
        Intent intent = getIntent(mCurrentEntity);
        if (intent == null) {
        	if (D) Log.d(LOG_TAG, "intent == null");
			if (account == null || account.vid == null) {
				mCurrentEntity = "vopenprofiledialog";
			} else
				mCurrentEntity = "vmainwindow";
        	intent = getIntent(mCurrentEntity);
        }
        Log.d(LOG_TAG, "startActivity " + mCurrentEntity);
        mContext.startActivity(intent);
     
	}
	
	/**
	 * Uses the recent data URI, in contrast to the contacts URI that startActivity attaches when
	 * showing vmainwindow.
	 */
	public void ShowRecent() {
		Intent intent = getIntent("vmainwindow");
		intent.setData(Uri.parse("belmedex://recent"));
		mContext.startActivity(intent);
	}
	
	public void ShowFilesTransfers() {
        FilesUtils.showRecentFiles();
	}
	
	/**
	 * News and both notification screens use SINGLE_TOP in place of CLEAR_TOP, so an instance
	 * already on top is reused without clearing activities above it.
	 */
	public void ShowNews() {
     	Intent intent = new Intent(mContext, NewsActivity.class);
     	intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
          		| Intent.FLAG_ACTIVITY_SINGLE_TOP 
          		| Intent.FLAG_ACTIVITY_NEW_TASK);
 		mContext.startActivity(intent);
	}
	
	public void ShowTasksNotifications() {
		
		Intent intent = new Intent(mContext, CalendarNotificationsActivity.class);
     	intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
          		| Intent.FLAG_ACTIVITY_SINGLE_TOP 
          		| Intent.FLAG_ACTIVITY_NEW_TASK);
 		mContext.startActivity(intent);
	}
	
	/**
	 * Same as ShowTasksNotifications: both launch CalendarNotificationsActivity with the same
	 * flags and no extras.
	 */
	public void ShowRemindersNotifications() {

		Intent intent = new Intent(mContext, CalendarNotificationsActivity.class);
     	intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
          		| Intent.FLAG_ACTIVITY_SINGLE_TOP 
          		| Intent.FLAG_ACTIVITY_NEW_TASK);
 		mContext.startActivity(intent);
	}
	
	/**
	 * A contact not found in VCContactList goes to the add-contact flow through a navigate command
	 * carrying the vid; a known contact opens in MainActivity with entity "VContactPage".
	 */
	public void ShowContactPage(String vid) {
		if (D) Log.d(LOG_TAG, "ShowContactPage " + vid);
		if (VCContactList.getContact(vid) == null) {
			Command.VApplicationControllerCommand navigateCommand = 
  	        		new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
  	        navigateCommand.target = "add_contact";
  	        navigateCommand.vid = vid;
  	        CommandDispatcher.getInstance().sendCommand(navigateCommand);
		} else {
			if (vid != null && mContext != null) {
	            Intent intent = new Intent(mContext, MainActivity.class);
	            intent.putExtra("vid", vid);
	            intent.putExtra("entity", "VContactPage");
	            intent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP 
	            		| Intent.FLAG_ACTIVITY_NEW_TASK); 
	            
	            
			 	mContext.startActivity(intent);
				Command.VProxyServiceCommand command = new Command.VProxyServiceCommand();
	            command.target = "VContactPage";
	            command.extra = vid;
			}
		}
	}
	
	/**
	 * Goes through the table like other entities; getIntent returns null when "vsubscriptions" has
	 * no entry, and then nothing is launched.
	 */
	public void ShowSubscriptions() {
		if (mHiddenMode) return;
		ActivityDefine actDef = getInstance().
			mActivityList.get("vsubscriptions");
		
		Intent intent = getIntent("vsubscriptions");
	 	if (intent != null) {
	 		intent.putExtra("vid", "vsubscriptions");
	 		intent.putExtra("flag", "vsubscriptions");
			if (actDef.mayBeTop) {
				mCurrentEntity = "vsubscriptions";
			}
			actDef.visible = true;
			mContext.startActivity(intent);
	 	}
	}
	
	public void closeSubscriptions() {
		closeActivity("vsubscriptions");
	}
	
	/**
	 * Returns null for ids absent from the table or whose class reference has been cleared;
	 * otherwise the intent carries the id as the "entity" extra, which lets one class such as
	 * MainActivity tell its entities apart.
	 */
	private Intent getIntent(String vid) {
		Intent intent = null;
		if (mActivityList.containsKey(vid)) {
			ActivityDefine actDef = mActivityList.get(vid);
			Class<? extends CoreEntityActivityInterface> cls;
			if (actDef != null) {
				cls = actDef.activityClass.get();
				if (cls != null) {
					intent = new Intent(mContext, cls);
					intent.putExtra("entity", vid);
			        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP 
			        		| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT 
			        		| Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
		}
		return intent;
	}
	
	/**
	 * Hide and destroy are handled alike; command ids other than show, hide, destroy and open-url
	 * are ignored.
	 */
	@Override
	public void dispatchCommand(Command.CommandBase c) {
		if (c instanceof Command.VProxyServiceCommand) {
			Command.VProxyServiceCommand atc = (Command.VProxyServiceCommand)c;
			if (c.commandId == Command.CommandId.ciShow) {
				startActivity(atc);
			} else if (c.commandId == Command.CommandId.ciHide ||
					c.commandId == Command.CommandId.ciDestroy) {
				closeActivity(atc);
			} else if (c.commandId == Command.CommandId.ciOpenUrl) {
				String url = atc.extra;
				Utils.openBrowser(mContext, url);
			}
		}
	}
	
	/**
	 * Checks run in a fixed order and each can drop the request: call screens clear hidden mode
	 * first, a pending password dialog blocks everything, hidden mode only records dialogs, a lock
	 * blocks all but the unlock and call screens, and the call-screen rules block some switches.
	 */
	private void startActivity(Command.VProxyServiceCommand atc) {
		String vid = Command.CommandFactory.getClearTarget(atc.target);


		if ("vcallsincomingui".equals(vid) || "vcallsui".equals(vid)) {
			mHiddenMode = false;
		}
		if (D) Log.d(LOG_TAG, "startActivity " + vid + " current = " + mCurrentEntity +
				"; isInHiddenMode " + mHiddenMode);
		// Checked after the call-screen flag, so a call request still ends hidden mode even when
		// it is dropped here.
		if ("vaskpassworddialog".equals(mCurrentEntity))
	    	return;
		// When the start dialog requests the open-profile dialog and the preselected id is among
		// the known profiles, the id is reset to an empty string while setId stays true.
		if ("vopenprofiledialog".equals(vid) && 
				"vstartdialog".equals(mCurrentEntity)) {
			VOpenProfile openProfile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
			if (openProfile != null && openProfile.setId) {
				if (openProfile.setId && openProfile.profiles.contains(openProfile.id)) {
					if (D) Log.d(LOG_TAG, "startActivity set_id ");
					openProfile.setId = true;
					openProfile.id = "";
				}
			}
		}
		// Recording the start or open-profile dialog lets a later ShowStartPage open it once
		// hidden mode ends.
		if (mHiddenMode) {
			if ("vopenprofiledialog".equals(vid) || 
					"vstartdialog".equals(vid)) 
				mCurrentEntity = vid;
			return;
		}
		// A locked app never shows a message box; checkAndRegisterActivity likewise skips it while
		// locked.
		if (VAccount.sLocked && "VMessageBox".equals(vid)) {
			if (D) Log.d(LOG_TAG, "sLocked && VMESSAGEBOX");
			return;
		}
        if (VAccount.sLocked && !vid.equals("vunlockdialog") && 
        		!vid.equals("vcallsincomingui") &&
        		!vid.equals("vcallsui"))	{
			CommandDispatcher.getInstance().sendCommand(
	        			new Command.VApplicationControllerCommand(Command.CommandId.ciActivate));
        	return;
    	}
		// With extra_flag set, a contact-page request becomes VHistory; otherwise a live
		// contact-page instance is told to switch to the contact in extra, in place of launching
		// again.
		if ("VContactPage".equals(vid)) 
		{
			if (atc.extra_flag) {
				vid = "VHistory";
			} else {
				ActivityDefine actDef = getInstance().mActivityList.get(vid);
				if (actDef != null) {
					if (actDef.activityInstance != null && 
						actDef.activityInstance.get() != null) {
		
						if (actDef.activityInstance.get() instanceof DialogActivity)
							((DialogActivity)actDef.activityInstance.get()).setActiveContact(atc.extra);
						else if (actDef.activityInstance.get() instanceof MainActivity) 
							((MainActivity)actDef.activityInstance.get()).openContactPage(atc.extra);
						return;
					}
				}
			}
		}
		if (getInstance().mActivityList.containsKey(vid) && getInstance().mActivityList.get(vid) != null) {
			ActivityDefine actDef = getInstance().mActivityList.get(vid);
			// An incoming-call or conference screen on top is not replaced by the calls list, and
			// a calls or call screen on top is not replaced by a contact page.
			if (("vcallsincomingui".equals(mCurrentEntity) && 
					"vcallsui".equals(vid)) || 
					("VConferenceCallUI".equals(mCurrentEntity) && 
					"vcallsui".equals(vid))) {
				return;
			}
			
		 	if (("vcallsui".equals(mCurrentEntity) || "VCallUI".equals(mCurrentEntity)) &&
	    			"VContactPage".equals(vid))
		 		return;
		 	
		 	if (D) Log.d(LOG_TAG, "startActivity " + vid + " after checks");
			Intent intent = getIntent(vid);
			
		 	if (intent != null) {
		 		// extra is attached as the vid extra only when it passes Utils.checkString, while
		 		// the flag extra is attached every time.
		 		if (Utils.checkString(atc.extra)) intent.putExtra("vid", atc.extra);
		 		intent.putExtra("flag", atc.extra_flag);
				if (actDef.mayBeTop) {
					mCurrentEntity = atc.target;
				}
				
				if ("vmainwindow".equals(vid)) {
					intent.setData(Uri.parse("belmedex://contacts"));
				}

				// Marking the entry visible before the launch lets the new activity pass
				// checkAndRegisterActivity without finishing itself.
				actDef.visible = true;
				if (D) Log.d(LOG_TAG, "startActivity start " + vid + " current = " + mCurrentEntity);
		 		mContext.startActivity(intent);
		 	}
		} else {
			if (D) Log.d(LOG_TAG, "startActivity inv state " + vid + " current = " + mCurrentEntity);
		}
	}
	
	
	
	/**
	 * When the calls list closes with zero calls left, audio mode is told the calls finished and
	 * the proximity sensor is disabled; closing the audio player notifies audio mode too.
	 * Contact-page close requests return before any activity is finished.
	 */
	private void closeActivity(Command.VProxyServiceCommand atc) {
		String vid = Command.CommandFactory.getClearTarget(atc.target);
		
		if ("vcallsui".equals(vid) && VCCalls.getCallsCount() == 0) {
			AudioModeProvider.getInstance().callsFinished(getContext());
            ProximitySensorManager.disable();
		} 
		else if ("vaudioplayer".equals(vid))
			AudioModeProvider.getInstance().audioPlayerFinished(getContext());
		
		if (vid != null) {
			if (vid.equals("VContactPage"))
				return;
			
		}
		
		ActivityDefine actDef = getInstance().mActivityList.get(vid);
		
		if (actDef != null) {
			if (actDef.activityInstance != null && 
					actDef.activityInstance.get() != null) {
				actDef.activityInstance.get().doFinishActivity(vid);
			}
		}
		
		// Clearing the current id makes the next ShowStartPage fall back to the open-profile
		// dialog or the main window.
		if (vid != null && vid.equals(mCurrentEntity)) {
			mCurrentEntity = null;
		}
	}
	
	/**
	 * String form used by closeSubscriptions; unlike the command form, it skips the call-audio
	 * handling and the contact-page exception.
	 */
	private void closeActivity(String vid) {
		if (vid == null) return;
		
		ActivityDefine actDef = getInstance().mActivityList.get(vid);
		
		if (actDef != null) {
			if (actDef.activityInstance != null &&
				actDef.activityInstance.get() != null) {
				actDef.activityInstance.get().doFinishActivity(vid);
			}
		}
		
		if (vid.equals(mCurrentEntity)) {
			mCurrentEntity = null;
		}
	}
	
	/**
	 * Shows the last active message box in store order; for example, boxes [active A, inactive B,
	 * active C] show C's selector. The entry is marked visible first so MessageBoxActivity can
	 * register, and nothing launches when no box is active.
	 */
	public void showVMessageBox() {
		if (mHiddenMode) return;
		String selector = null;
		VMessageBox []messageBoxes = 
				VDataStore.getInstance().obtainObjects(VMessageBox.class);
		if (messageBoxes != null) {
			for (int i = 0; i < messageBoxes.length; i++) {
				if (messageBoxes[i].active)
					selector = messageBoxes[i].getSelector();
			}
		}
		if (selector != null) {
			getInstance().mActivityList.get("VMessageBox").visible = true;
			Intent intent = getIntent("VMessageBox");
			intent.putExtra("vid", selector);
			mContext.startActivity(intent);
		}
		
	}
	
}
