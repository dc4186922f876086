/*
 * Hosts a two-pane contact page: a recent-contacts list in a sliding pane beside a conversation
 * fragment for one contact, keyed by a vid string. The active vid comes from the launching intent,
 * then saved instance state (which overrides it), then the contact list's last opened page;
 * onPause writes it back to that model. List clicks, bottom-sheet menus and gallery actions reach
 * the dialog fragment, modal dialogs or the command dispatcher through the listener fields.
 * Opening the pane deactivates the dialog fragment and closing it reactivates it, so pane state
 * decides which side is live.
 */
package com.belmedex.client.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.belmedex.client.ActivityController;
import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.dialogs.VisibilityDialog;
import com.belmedex.client.fragments.ContactListRecentFragment;
import com.belmedex.client.fragments.DialogFragment;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.UtilsContactList;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.video.views.GalleryBottomSheetView;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.VSlidingPaneLayout;
import com.belmedex.client.views.custom.ContactBottomSheetView;
import com.belmedex.client.views.custom.PhoneBottomSheetView;
import com.belmedex.client.views.custom.activity.DialogActivityView;

/*
 * this activity is used to show ContactPage Activity
 * 
 */
public class DialogActivity extends BaseActivity implements ImageLoader.ImageLoaderControlListener {
    private static final String	LOG_TAG	= DialogActivity.class.getSimpleName();
    /**
     * Read once per instance; only gates the debug log calls below.
     */
    private final boolean		D		= VEnvironment.isDebuggable();

    /**
     * Bundle key under which mActiveVid is saved in onSaveInstanceState and read back in onCreate.
     */
    protected static final String	CONTACT_VID							= "contact_vid";
    
    /**
     * Both fragments are looked up by tag or created in onCreate and set to null in onDestroy,
     * which is why callers check them for null.
     */
    private ContactListRecentFragment	mContactListFragment;
    private DialogFragment				mDialogFragment;
    private	DialogActivityView			mView;
    private	VSlidingPaneLayout			mSlidingLayout;
    
    /**
     * Dialogs opened from the contact menu are kept here only so onDestroy can dismiss them.
     */
    private NotificationsDialog mNotificationsDialog;
    private Dialog mMoveToGroupDialog;
    private VisibilityDialog mVisibilityDialog;
    
    /**
     * Vid of the contact being shown; stays null when neither extras, saved state nor the model
     * supply one.
     */
    private String mActiveVid;
    
    /**
     * Read in onResume to decide whether to close the pane; true on first creation, otherwise
     * restored from "is_pane_closed".
     */
    private boolean		mClosePane	= true;
    
    private ImageLoader	mImageLoader;

    /**
     * Receives clicks from the recent-contacts list in the sliding pane.
     */
    private ContactListRecentFragment.OnRecentContactClickListener mOnRecentContactClickListener = new ContactListRecentFragment.OnRecentContactClickListener() {
        @Override
        public void onContactClick(String vid) {
            if (vid != null) {
                if (mDialogFragment != null) {
                    // Hides the list so the conversation for the clicked contact is shown,
                    // scrolled to its newest entry.
                    mSlidingLayout.closePane();
                    mDialogFragment.setScrollToEnd(true);
                    mDialogFragment.setContact(vid);
                } else {
                    // if dialog hasn't been initialized, initialize it by ShowContactPage
                    ActivityController.getInstance().ShowContactPage(vid);
                }
            }
        }

        @Override
        public void showContactContextMenu(String vid) {
            // The context menu is shown only for vids the contact list knows; unknown vids are
            // ignored silently.
            if(VCContactList.getContact(vid) != null){
                mView.showContactMenu(vid, mContactBottomSheetClickListener);
            }
        }
    };

    /**
     * Menu actions for one contact; every handler except removeFromRecent resolves the vid first
     * and does nothing if the contact is unknown.
     */
    private ContactBottomSheetView.Listener mContactBottomSheetClickListener = new ContactBottomSheetView.Listener() {
        @Override
        public void setNotifications(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                mNotificationsDialog = VCContact.setNotificationMode(getSupportFragmentManager(), ci);
            }
        }

        @Override
        public void setContactVisibility(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                mVisibilityDialog = UtilsContactList.showVisibilityDialog(getSupportFragmentManager(), ci);
            }
        }

        @Override
        public void rename(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                UtilsContactList.renameContact(DialogActivity.this, ci);
            }
        }

        @Override
        public void moveToGroup(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                mMoveToGroupDialog = UtilsContactList.moveContactToGroup(getActivity(), ci);
            }
        }

        @Override
        public void showInformation(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                VCContactList.showContactInfo(ci.vid);
            }
        }

        @Override
        public void showSecurity(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if(ci != null){
                VCContactList.showContactSecurity(ci.vid);
                // Besides notifying the core, opens ContactSecurityActivity with the vid under the
                // extra "VID".
                Intent intent = new Intent(getActivity(), ContactSecurityActivity.class);
                intent.putExtra("VID", ci.vid);
                startActivity(intent);
            }
        }

        @Override
        public void removeFromRecent(String vid) {
            // Passes the vid through without checking that the contact exists.
            VCContact.removeFromRecent(vid);
        }

        @Override
        public void toggleNeverShowInRecent(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                // Flips the contact's current flag, so two calls in a row restore the original
                // setting.
                VCContact.setVisibleInRecent(ci.vid, !ci.is_visible_in_recent_mode);
            }
        }

        @Override
        public void toggleBlacklist(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                VCContact.setBlackListMode(ci.vid, !ci.blacklist);
            }
        }

        @Override
        public void removeContact(String vid) {
            VContactList.ContactItem ci = VCContactList.getContact(vid);
            if (ci != null) {
                UtilsContactList.removeContact(DialogActivity.this, ci);
            }
        }
    };

    /**
     * Both phone actions fade the bottom sheet out first and run the actual call 300 ms later on
     * the main thread.
     */
    private PhoneBottomSheetView.Listener mPhoneBottomSheetViewListener = new PhoneBottomSheetView.Listener() {
        @Override
        public void belmedexCall(final String phone) {
            mView.mCoordinatorLayout.hideWithAlpha();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Without audio permissions the request is made and the call is dropped;
                    // nothing here retries it once permission is granted.
                    if(!UtilsPermissions.AudioCall.hasAllPermissionsGranted(DialogActivity.this)){
                        UtilsPermissions.AudioCall.requestPermissions(DialogActivity.this);
                        return;
                    }
                    AudioModeProvider.getInstance().routeToSpeaker(DialogActivity.this, false);
                    // The call is started through the core as a ciStartPhoneCall command carrying
                    // the number.
                    Command.VContactListCommand vcc = new Command.VContactListCommand(Command.CommandId.ciStartPhoneCall);
                    vcc.phone = phone;
                    CommandDispatcher.getInstance().sendCommand(vcc);
                }
            }, 300);
        }

        @Override
        public void phoneCall(final String phone) {
            mView.mCoordinatorLayout.hideWithAlpha();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Builds a tel: URI from the encoded number, so "+1 555" becomes
                    // "tel:%2B1%20555", and hands it to the system.
                    Intent phoneIntent = new Intent("android.intent.action.VIEW", Uri.parse("tel:" + Uri.encode(phone)));
                    startActivity(phoneIntent);
                }
            }, 300);
        }
    };

    /**
     * Callbacks from the dialog fragment that need the activity's view to show menus or the
     * gallery.
     */
    private DialogFragment.DialogListener mDialogListener = new DialogFragment.DialogListener() {
        @Override
        public void showPhoneMenu(String phone) {
            mView.doShowPhoneMenu(phone, mPhoneBottomSheetViewListener );
        }

        @Override
        public void showContactMenu(String vid) {
            // The "more" menu reuses the fragment's own item listener, so it is skipped once the
            // fragment reference is gone.
            if(mDialogFragment != null){
                mView.showContactPageMoreMenu(vid, mDialogFragment.getOnMoreItemClickListener());
            }
        }

        @Override
        public void showVideoGallery(String vid){
            mView.showVideoGallery(vid);
        }
    };

    /**
     * Reuses this instance for a new contact: intents without a "vid" extra are ignored, otherwise
     * the fragment switches to that vid scrolled to the end; the pane is closed even when the
     * fragment is null.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null    // safety check
                || !intent.hasExtra("vid"))
            return;

        String vid = intent.getStringExtra("vid");

        if (D)
            Log.d(LOG_TAG, "onNewIntent" + " " + vid);

        if(mDialogFragment != null){
            mActiveVid = vid;
            mDialogFragment.setScrollToEnd(true);
            mDialogFragment.setContact(vid);
        }
        mSlidingLayout.closePane();
    }

    @Override
    public String getBelmedexEntity() {
        // Name under which this activity registers and unregisters with ActivityController.
        return "VContactPage";
    }

    @Override
    public ImageLoader getImageLoader() {
        // While avatar caching is off, no loader is returned. The loader itself is kept so it can
        // be released in onDestroy.
        if(!Settings.getInstance().isAvatarsCacheEnabled()) {
            return null;
        }
        return mImageLoader;
    }

    @Override
    public ImageLoader getChatAvatarLoader() {
        // No separate chat avatar loader is provided by this activity.
        return null;
    }

    /**
     * Order matters: the active vid is resolved before the fragments are created, and fragments
     * are attached before the contact is set on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (D)
            Log.d(LOG_TAG, "onCreate" + " " + isFinishing());

        super.onCreate(savedInstanceState);
        
        // In non-debuggable builds screenshots and screen capture are blocked unless screenshots
        // were explicitly allowed; failures are only printed.
        if(!VEnvironment.isDebuggable() && !Android.sIsAllowScreenshotIsSet){
            try{
                getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE,  WindowManager.LayoutParams.FLAG_SECURE );
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // Bails out after super when the activity is already finishing, before any view or
        // fragment is built.
        if (isFinishing()){
            return;
        }

        // Get vid parameter from extras
        if(getIntent().getExtras() != null 
                && getIntent().getExtras().getString("vid") != null) {
            mActiveVid	= getIntent().getExtras().getString("vid");
        }
        
        // A vid saved in the instance state takes precedence over the intent extra
        if(savedInstanceState != null
                && savedInstanceState.containsKey(CONTACT_VID)){
            mActiveVid = savedInstanceState.getString(CONTACT_VID);
        }

        // Falls back to the page last recorded by onPause when neither extras nor saved state gave
        // a vid.
        if (mActiveVid == null) {
            VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
            if (cl != null && cl.lastOpenedContactPage != null) {
                mActiveVid = cl.lastOpenedContactPage;
            }
        }

        mView = new DialogActivityView(getActivity());
        mView.setGalleryListener(new GalleryBottomSheetView.Listener() {
            @Override
            public void editVideo(GalleryItemData selectedItem) {
                doEditVideo(selectedItem);
            }

            @Override
            public void showCamera() {
                captureVideo();
            }
        });
        setContentView(mView);

        // The sliding layout comes from the view, so it exists only after setContentView.
        mSlidingLayout = mView.getVSlidingPaneLayout();
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        mSlidingLayout.setTouchEventInterceptor(SmilesView.class);

        mView.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Check to see if we have retained the fragments
        // Find the fragments in the manager
        mContactListFragment = (ContactListRecentFragment) getSupportFragmentManager()
                .findFragmentByTag("contact_list_fragment");
        // After recreation the fragment manager restores fragments by tag; looking them up first
        // keeps a second copy from being added.
        mDialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("dialog_fragment");

        if (mContactListFragment == null) {
            mContactListFragment = new ContactListRecentFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(mView.getContactListContainer().getId(), mContactListFragment,
                            "contact_list_fragment").commit();
        }

        if (mDialogFragment == null) {
            mDialogFragment = new DialogFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(mView.getDialogContainer().getId(), mDialogFragment, "dialog_fragment").commit();
        }

        // Set on every creation because a restored fragment does not keep this activity's
        // listener.
        mDialogFragment.setDialogListener(mDialogListener);

        // The contact is set only on first creation; a restored fragment is left as is, and an
        // empty string is passed when no vid was found.
        if (savedInstanceState == null) {
            if(mActiveVid != null) {
                mDialogFragment.setContact(mActiveVid);
            } else {
                mDialogFragment.setContact("");
            }
        }

        mContactListFragment.setInSlidingPane(true);
        mContactListFragment.setOnRecentContactClickListener(mOnRecentContactClickListener);
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new FirstLayoutListener());

        // May yield null, so later pause, resume and destroy calls receive whatever this returns.
        mImageLoader = ImageLoaderUtils.createContactThumbLoader(this, getSupportFragmentManager(), "ContactListFragmentCacheTag",
                R.drawable.vector_profile_contact_outline_bg_48dp,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));

        if(mImageLoader != null){
            mImageLoader.setImageFadeIn(true);
        }

        // Close the pane on first creation, otherwise restore its saved state
        if (savedInstanceState == null) {
            mClosePane = true;
        } else {
            mClosePane = savedInstanceState.getBoolean("is_pane_closed");
        }
    }
    
    /**
     * Hides the bottom sheet and starts video capture in the fragment 300 ms later.
     */
    private void captureVideo() {
        mView.hideBottomSheet();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDialogFragment.captureVideo();
            }
        }, 300);
    }
    
    private void doEditVideo(final GalleryItemData item) {
        // Items without a file path are ignored and the bottom sheet stays open.
        if (item == null
                || item.filePath == null
                || item.filePath.isEmpty()) {
            return;
        }

        mView.hideBottomSheet();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDialogFragment.doEditVideo(item);
            }
        }, 300);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the inverse of isOpen, matching the "is_pane_closed" key that onCreate reads.
        outState.putBoolean("is_pane_closed", !mSlidingLayout.isOpen());
        outState.putString(CONTACT_VID, mActiveVid);
    }

    @Override
	public void onStart(){
        super.onStart();
        // Runs before onResume, so with mClosePane true the pane is opened here and then closed
        // again in onResume.
        mSlidingLayout.openPane();
    }
    
    /**
     * Acts only when the fragment already shows a vid and it differs from the given one; null, the
     * same vid or a fragment with no vid leave state unchanged.
     */
    public void setActiveContact(String vid){
        if(vid != null 
                && mDialogFragment != null
                && mDialogFragment.getVIDStr() != null
                && !mDialogFragment.getVIDStr().equals(vid)){
            mActiveVid = vid;
            doActivate();
        }
    }
    
    public void setTouchEventInterceptorEnabled(boolean enabled){
        if(mSlidingLayout != null){
            mSlidingLayout.setTouchEventInterceptorEnabled(enabled);
        }
    }

    /**
     * With no active vid the list pane is opened; otherwise the core receives ciActivate for the
     * vid, the fragment shows it and the pane closes.
     */
    protected void doActivate() {

        ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
        
        if(mActiveVid == null){
            mSlidingLayout.openPane();
        }
        else {
            if(mDialogFragment != null) {

                Command.VContactCommand cm = new Command.VContactCommand(Command.CommandId.ciActivate, mActiveVid);
                CommandDispatcher.getInstance().sendCommand(cm);

                mDialogFragment.setContact(mActiveVid);
                mSlidingLayout.closePane();
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if(D) Log.d(LOG_TAG, "onStop" );
    }

    @Override
	public void onResume(){            
        super.onResume();
        if(D) Log.d(LOG_TAG, "onResume");

        if (mClosePane)
            mSlidingLayout.closePane();

        ImageLoaderUtils.resume(mImageLoader);
    }
    
    @Override
	public void onPause(){
        super.onPause();
        if(D) Log.d(LOG_TAG, "onPause");
        ImageLoaderUtils.pause(mImageLoader);

        // Records the shown contact so a later onCreate without a vid can reopen it.
        VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
        if (cl != null && mActiveVid != null) {
            cl.lastOpenedContactPage = mActiveVid;
        }
    }

    /**
     * Dialogs are dismissed allowing state loss because the instance state may already be saved at
     * this point.
     */
    @Override
	public void onDestroy(){
        super.onDestroy();
        if(D) Log.d(LOG_TAG, "onDestroy");

        if (mNotificationsDialog != null){
            mNotificationsDialog.dismissAllowingStateLoss();
            mNotificationsDialog = null;
        }

        if (mMoveToGroupDialog != null){
            mMoveToGroupDialog.dismiss();
            mMoveToGroupDialog = null;
        }

        if(mVisibilityDialog != null){
            mVisibilityDialog.dismissAllowingStateLoss();
            mVisibilityDialog = null;
        }

        ImageLoaderUtils.destroy(mImageLoader);

        // Dropping these references makes the listeners and callbacks above see null and skip
        // their work if invoked after destruction.
        mActiveVid = null;
        mDialogFragment = null;
        mContactListFragment = null;
        mSlidingLayout = null;
    }
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order by the view, then by the fragment while the conversation is
        // visible, and only then does the activity unregister and close.
        if ( mView.onBackPressed() ) {
            return;
        }

        // if pane is not opened and dialog fragment consumes back press event
        if ( !mSlidingLayout.isOpen() && mDialogFragment != null && mDialogFragment.onFragmentBackPressed() ) {
            return;
        }

        ActivityController.unregisterActivity(getBelmedexEntity());
        ActivityController.getInstance().resetCurrentEntity();

        // Exceptions from the default back handling are printed and swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards results to every visible fragment implementing the permissions callback; the
     * activity's default handling runs only when none received it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean dispatched = false;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment != null && fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback && fragment.getUserVisibleHint()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                dispatched = true;
            }
        }
        if(!dispatched)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Removes itself after the first layout pass of the panes.
     */
    private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Does no work beyond removing itself, so it fires for the first layout pass only.
         */
        @Override
        public void onGlobalLayout() {
            mSlidingLayout.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Ties the dialog fragment's active state to the pane: open means list in front, closed means
     * conversation in front.
     */
    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override
        public void onPanelOpened(View panel) {
            if (mDialogFragment != null) {
                // Hide keyboard when sliding pane is opened by user without interacting with Action Bar 
                mDialogFragment.hideKeyboard();
                mDialogFragment.onActivate(false);
            }
        }

        @Override
        public void onPanelClosed(View panel) {
            if (mDialogFragment != null) {
                mDialogFragment.onActivate(true);
            }
        }
    }
}
