/*
 * Shows one contact's details screen, with name rows, phones, emails, address, comments, custom
 * fields and an avatar, all built from the VContactInfo that VDataStore holds for the VID passed
 * in the "vid" extra. bind clears and rebuilds those views. It runs on create, on resume, when the
 * store reports a change for this VID, and when the image loader caches an image keyed by this
 * contact's full VID. Contact-list changes are debounced through a Handler, so the avatar reloads
 * once, one second after the last change. A new avatar goes from a gallery pick or camera shot,
 * through the image editor, to a ciSave command carrying PNG bytes. ciClose is sent on destroy
 * only after the user left through Up or Back.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.ContactInfoDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccountName;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VContactInfo;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactInfoActivity extends BaseActivity implements VDataChangeListener {

	private static final String LOG_TAG = "ContactInfoActivity";
    
    /**
     * Intent extra key holding the VID string that onCreate parses. onSaveInstanceState writes the
     * same key into the saved-state bundle.
     */
    private static final String KEY_VID = "vid";

    /**
     * Ids passed to VCard.getFieldById. Each id is looked up in both the contact's vcard and its
     * customVCard, and both results are shown together.
     */
    public static final String PHONES_FIELD_ID = "__phones__";
    public static final String MAILS_FIELD_ID = "__mails__";
    public static final String ADDRESS_FIELD_ID = "__address__";
    public static final String DETAILS_FIELD_ID = "__details__";
    public static final String CUSTOM_FIELD_ID = "__custom__";
    
	/**
	 * Request codes matched in onActivityResult: gallery pick, camera shot, and image editor
	 * result.
	 */
	protected static final int TAKE_PICTURE_REQUEST_CODE = 243;
    protected static final int TAKE_PHOTO_REQUEST_CODE = 244;
    protected static final int EDIT_PHOTO_REQUEST_CODE = 245;
    
    private FrameLayout mPhonesLayout;
    private FrameLayout mEmailsLayout;
    private FrameLayout mAddressLayout;
    private FrameLayout mCommentsLayout;
    private FrameLayout mCustomLayout;
    private LinearLayout mPhonesInfoLayout;
	private LinearLayout mEmailsInfoLayout;
	private LinearLayout mCustomInfoLayout;
	private LinearLayout mContactInfoInfoLayout;
	/**
	 * Path of the image moving through pick or camera, then editor, then save. takePhoto sets it
	 * before the camera starts, because the TAKE_PHOTO result branch reads no data from the
	 * returned intent.
	 */
	private String mCurrentPhotoPath;
	private ImageView mContactAvatar;
	private ImageView mContactAvatarOriginal;
	private Toolbar mToolbar;
	private AppBarLayout mAppBarLayout;
	private CollapsingToolbarLayout mCollapsingToolbar;
	private VID mVid;
	/**
	 * Set only by Up and Back. onDestroy sends ciClose only when it is true, so a destroy with
	 * neither of those sends nothing.
	 */
	private boolean mCloseFlag;
	private ContactInfoDialog mContactInfoDialog;
	private ImageLoader m_imageLoader;
	private MenuItem mEditMenuItem;
	private MenuItem mSecurityMenuItem;
	
	private final boolean mDebugEnabled = false;
	
	/**
	 * Two-stop gradient from fully transparent to black at alpha 0x55 (85 of 255, about a third).
	 * The title drawable darkens toward the bottom and the toolbar drawable darkens toward the
	 * top.
	 */
	private final int[] mGradientColors = new int[]{0, 0x55000000};
    private GradientDrawable mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mGradientColors);
    private GradientDrawable mActionBarGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mGradientColors);
    
    public ImageLoader getImageLoader() {
		return m_imageLoader;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up sets mCloseFlag just as onBackPressed does, so onDestroy sends ciClose in both cases.
		switch (item.getItemId()) {
			case android.R.id.home:
				mCloseFlag = true;
				finish();
				return true;
			case R.id.menu_contactinfo_edit:
				// Group chats (is_forum) open GroupChatInfoEditorActivity and everything else
				// opens ContactInfoEditorActivity. Both get the full VID under "VID", and onResume
				// rebinds after they return.
				if ((getContact() != null) && (getContact().is_forum)) {
					Intent intent = new Intent(this, GroupChatInfoEditorActivity.class);
					intent.putExtra("VID", mVid.fullID());
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(this, ContactInfoEditorActivity.class);
					intent.putExtra("VID", mVid.fullID());
					startActivity(intent);
				}
				return true;
			case R.id.menu_contactinfo_security:
				// The dispatcher gets ciShowContactSecurity for this VID before the security
				// screen is started.
				final Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciShowContactSecurity);
		        command.vid = mVid.fullID();
		        CommandDispatcher.getInstance().sendCommand(command);
				Intent contactSecurity = new Intent(getActivity(), ContactSecurityActivity.class);
				contactSecurity.putExtra("VID", mVid.fullID());
				startActivity(contactSecurity);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_contactinfo);
        
        // Without extras mVid stays null, and onCreate finishes the activity further down.
        if (getIntent().getExtras() != null) {
        	mVid = VID.fromString(getIntent().getExtras().getString(KEY_VID));
        }

        // When shouldBeFloatingWindow returns true the window is set up as floating; otherwise
        // orientation is locked to portrait.
        if (shouldBeFloatingWindow()) {
        	setupFloatingWindow();
        }
        else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
		// The loader may be null. Fade-in is set only when it exists, and loadAvatar returns early
		// without it.
		m_imageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getSupportFragmentManager(), "ContactInfoFragmentCacheTag", -1, Android.getDisplayWidth());
		if (m_imageLoader != null) {
			m_imageLoader.setImageFadeIn(true);
		}
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mPhonesLayout = (FrameLayout) findViewById(R.id.phones_layout);
		mPhonesInfoLayout = (LinearLayout) findViewById(R.id.phones_info_layout);
		mEmailsLayout = (FrameLayout) findViewById(R.id.emails_layout);
		mEmailsInfoLayout = (LinearLayout) findViewById(R.id.emails_info_layout);
		mAddressLayout = (FrameLayout) findViewById(R.id.address_layout);
		mCommentsLayout = (FrameLayout) findViewById(R.id.comments_layout);
		mCustomLayout = (FrameLayout) findViewById(R.id.custom_layout);
		mCustomInfoLayout = (LinearLayout) findViewById(R.id.custom_info_layout);
		mContactInfoInfoLayout = (LinearLayout) findViewById(R.id.contact_info_info_layout);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		// verticalOffset is 0 when the bar is fully expanded and falls to minus the total scroll
		// range when collapsed. With a range of 500, the white state holds while offset + 300 >=
		// 10, i.e. down to an offset of -290. Icons are swapped only when the state flips.
		mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				double k = 0.6;
				boolean newAlwaysWhiteState = (verticalOffset + k * appBarLayout.getTotalScrollRange() >= 10);
				if (mIsAlwaysWhite != newAlwaysWhiteState) {
					mIsAlwaysWhite = newAlwaysWhiteState;
					
					updateMenuItems();
				}
			}
		});
		mContactAvatar = (ImageView) findViewById(R.id.contact_avatar);
		findViewById(R.id.set_photo_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSetAvatarMenu();
			}
		});
		// The second avatar view stays hidden until loadAvatar finds both a private and a public
		// avatar.
		mContactAvatarOriginal = (ImageView) findViewById(R.id.contact_avatar_original);
		mContactAvatarOriginal.setVisibility(View.GONE);
		findViewById(R.id.toolbar_background).setBackgroundDrawable(mActionBarGradientDrawable);
		findViewById(R.id.title_background).setBackgroundDrawable(mTitleGradientDrawable);
		// With no data store there is nothing to bind, so the activity finishes and the rest of
		// setup is skipped.
		if (VDataStore.getInstance() == null) {
			finish();
			return;
		}
		if (mVid != null) {
			// obtainObject may return null at this point; bind ignores null, and onResume and
			// onDataChange bind again later.
			bind(VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true)));
		}
		else {
			finish();
		}
    }
    
    /**
     * True while the app bar is mostly expanded, and it selects the white icon set. It starts true
     * to match the initial expanded bar.
     */
    private boolean mIsAlwaysWhite = true;
    
    /**
     * The offset listener can fire before the menu exists, so the menu items are null-checked.
     * onCreateOptionsMenu calls this again after inflating the menu.
     */
    private void updateMenuItems() {
		mToolbar.setNavigationIcon(mIsAlwaysWhite ? R.drawable.vector_ic_arrow_back_alwayswhite_24dp : R.drawable.vector_ic_arrow_back_24dp);
		if (mEditMenuItem != null) mEditMenuItem.setIcon(mIsAlwaysWhite ? R.drawable.vector_edit_outline_alwayswhite : R.drawable.vector_edit_outline);
		if (mSecurityMenuItem != null) mSecurityMenuItem.setIcon(mIsAlwaysWhite ? R.drawable.vector_security_outline_alwayswhite : R.drawable.vector_security_outline);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contactinfo_main, menu);
        
        mEditMenuItem = menu.findItem(R.id.menu_contactinfo_edit);
        mSecurityMenuItem = menu.findItem(R.id.menu_contactinfo_security);
        
        updateMenuItems();
        
        return true;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mCloseFlag) {
    		// ciClose with the full VID is sent only for a user-initiated close (see mCloseFlag).
    		Command.VContactInfoCommand command = new Command.VContactInfoCommand(Command.CommandId.ciClose, mVid.fullID());
    		CommandDispatcher.getInstance().sendCommand(command);
    	}
		try {
			// Dismisses a dialog left open by showContactInfoDialog, found by the same tag. Any
			// exception while doing so is ignored.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("ContactInfoDialog"); 
			if (prev != null) {
	            ((ContactInfoDialog)prev).dismiss();
			}
        } catch (Exception e) {
        	//ignore
        }
		// Drops a pending debounced avatar reload so loadAvatar does not run after the loader is
		// destroyed on the next line.
		mAvatarUpdateHandler.removeCallbacks(mAvatarUpdateRunnable);
		ImageLoaderUtils.destroy(m_imageLoader);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The listener is attached on each resume so imageAddedToCache can rebind. The bind below
    	// picks up changes made while this screen was hidden, such as in the editor activities.
    	ImageLoaderUtils.resume(m_imageLoader);
    	if (m_imageLoader != null) {
    		m_imageLoader.setListener(mListener);
    	}
    	bind(VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true)));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	ImageLoaderUtils.pause(m_imageLoader);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		outState.putString(KEY_VID, mVid.toString(true));
    }
    
    @Override
    public void onBackPressed() {
    	mCloseFlag = true;
    	super.onBackPressed();
    }
	
	@Override
	public void onStart() {
		super.onStart();
    	// Registered in onStart and removed in onStop, so onDataChange runs only while the
    	// activity is visible. Changes missed while stopped are covered by the bind in onResume.
    	VDataStore.getInstance().setOnDataCacheListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
    	VDataStore.getInstance().removeOnDataCacheListener(this);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick or camera shot leaves mCurrentPhotoPath
        // as it was.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case TAKE_PICTURE_REQUEST_CODE:
                        // Copy the picked image to a temporary file before editing
        				// The picked content Uri is copied to a local temp file so the editor gets
        				// a plain file path.
        				Uri uri = data.getData();
        				// The display name from the Uri becomes the name of the temporary copy.
        				String displayName = FilesUtils.getFileNameFromUri(getActivity(), uri);
        				mCurrentPhotoPath = FilesUtils.getTmpFileCopy(getActivity(), uri, displayName);
                        openPhotoEditor(mCurrentPhotoPath);
                        break;
                    case TAKE_PHOTO_REQUEST_CODE:
                    	// The camera wrote to the path takePhoto stored before launching it.
                    	openPhotoEditor(mCurrentPhotoPath);
                        break;
                    case EDIT_PHOTO_REQUEST_CODE:
                    	// The editor sets "Cancellation" to 1 when the user backs out. The pending
                    	// path is then dropped and nothing is saved.
                    	if(data.getIntExtra("Cancellation", 0) == 1) {
                			mCurrentPhotoPath = null;
                		} else {
                            GalleryImageEditorActivity.SelectedFiles selectedFiles = data.getParcelableExtra("SelectedFiles");
                            // ReducePhotoStatus defaults to true when the extra is missing. Only
                            // the first returned path is used for the avatar. If processAvatar
                            // yields null, nothing is saved.
                            boolean reducePhotos = data.getBooleanExtra("ReducePhotoStatus", true);
                            ArrayList<String> filePaths = selectedFiles.getSelectedFilesResult(reducePhotos, this);
                			if ((filePaths != null) && (filePaths.size() > 0)) {
                				mCurrentPhotoPath = filePaths.get(0);
                				Bitmap bitmap = BitmapUtils.processAvatar(mCurrentPhotoPath);
                				if (bitmap != null) {
                					saveAvatar(bitmap);
                				}
                			}
                		}
                    	break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onDataChange(Object object) {
		// A contact-info change rebinds only when its VID matches this screen. A contact-list
		// change restarts a 1000 ms timer, so a burst of list updates produces a single loadAvatar
		// call one second after the last update.
		if (object instanceof VContactInfo) {
	    	VContactInfo contactInfo = (VContactInfo)object;
	    	if (contactInfo.vid.equals(mVid)) {
	    		bind(contactInfo);
	    	}
		} else if(object instanceof VContactList) {
			mAvatarUpdateHandler.removeCallbacks(mAvatarUpdateRunnable);
			mAvatarUpdateHandler.postDelayed(mAvatarUpdateRunnable, AVATAR_UPDATE_PERIOD);
		}
	}
	
	/**
	 * Debounce delay in milliseconds for avatar reloads triggered by contact-list changes.
	 */
	int AVATAR_UPDATE_PERIOD = 1000;
	Handler mAvatarUpdateHandler = new Handler();
	Runnable mAvatarUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			loadAvatar();		
		}
	};
	
	/**
	 * Builds the avatar action list and shows it in a dialog. The local adapter draws each string
	 * in simple_list_item_1 and reuses convertView when one is passed in.
	 */
	protected void showSetAvatarMenu() {
        final class AvatarMenuAdapter extends ArrayAdapter<String> {
			AvatarMenuAdapter(Context context, List<String> items) {
				super(context, android.R.layout.simple_list_item_1, items);
			}
			
			@NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    final LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }

                final String item = getItem(position);

                TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
                textView1.setText(item);

                return convertView;
            }
        }
		
		VContactList.ContactItem contact = getContact();
		
		// If the contact is no longer in the contact list, the screen closes instead of showing
		// the menu.
		if(contact == null) {
			this.finish();
			return;
		}
		
		// A custom avatar exists if the contact has a private avatar, or if it is a group chat
		// with an avatar and the user is its owner or moderator. Only then is Clear offered.
		boolean hasCustomAvatar = contact.private_avatar_exists || 
				(contact.is_forum && contact.avatar_exists && 
						(contact.is_forum_owner || contact.is_forum_moderator));

		// Menu order is Clear (only with a custom avatar), then gallery, then camera.
		List<String> names = new ArrayList<String>();
		if (hasCustomAvatar) {
			names.add(getString(R.string.clear));
		}
		names.add(getString(R.string.take_picture));
		names.add(getString(R.string.take_photo));
	    VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
		builder.setAdapter(new AvatarMenuAdapter(getActivity(), names), new DialogInterface.OnClickListener() {
			private static final int CLEAR_AVATAR = 0;
			private static final int GALLERY_AVATAR = 1;
			private static final int CAMERA_AVATAR = 2;
			public void onClick(DialogInterface dialog, int pos) {
				// Maps the tapped row onto the constants. Without Clear, row 0 becomes
				// GALLERY_AVATAR (1) and row 1 becomes CAMERA_AVATAR (2). With Clear, row and
				// constant already match.
				int type = pos;
				if(!hasCustomAvatar) {
					type++;
				}
				switch (type) {
                case CLEAR_AVATAR:
                	// A null bitmap makes getImageByteArray return null, so ciSave is sent with a
                	// null avatar and update_avatar set.
                	saveAvatar(null);
                    break;
				case GALLERY_AVATAR:
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_picture)), TAKE_PICTURE_REQUEST_CODE);
					break;
				case CAMERA_AVATAR:
					takePhoto();
					break;
				}
			}
		});
	    builder.show();
	}
	
	/**
	 * Without camera permissions this asks for them and returns; onRequestPermissionsResult calls
	 * takePhoto again once they are granted. Utils.takePhoto returns the file path that the
	 * TAKE_PHOTO result later hands to the editor.
	 */
	private void takePhoto() {
        if(!UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Camera.requestPermissions(getActivity());
            return;
        }
        mCurrentPhotoPath = Utils.takePhoto(this, null, TAKE_PHOTO_REQUEST_CODE);
    }
	
    /**
     * Wraps the single file in SelectedFiles and opens the image editor with the image strip and
     * quality choice hidden and an "OK" button. A null SelectedFiles stops the flow silently, and
     * an empty name is only logged.
     */
    private void openPhotoEditor(String fileName) {
		if ((fileName != null) && (!fileName.isEmpty())) {
			Context context = getActivity().getApplicationContext();
			GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(fileName, context);
			if (selectedFiles == null) {
				return;
			}
	        Intent intent = new Intent(context, GalleryImageEditorActivity.class);
	        intent.putExtra("SelectedFiles", selectedFiles);
	        intent.putExtra("HideSelectedImagesView", true);
	        intent.putExtra("HideQualitySelection", true);
	        intent.putExtra("SendButtonTitle", "OK");
	        startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
		}
		else {
			Log.e(LOG_TAG, "FileName is empty!");
		}
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the camera permission request is handled here; any other request code goes to the
		// superclass.
		if(requestCode == UtilsPermissions.Camera.requestId()) {
            if(UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                takePhoto();
            } else {
                UtilsPermissions.Camera.showMissingPermissionError(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	/**
	 * PNG is lossless, so Bitmap.compress ignores the 95 quality value. Returns null for a null
	 * bitmap or a failed compression.
	 */
	private byte[] getImageByteArray(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        if (bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream)) {
	        	return stream.toByteArray();
	        }
		}
		return null;
	}
	
	/**
	 * Looks the contact up fresh in the store's contact list on every call. Returns null when the
	 * list is absent or does not contain this VID.
	 */
	private VContactList.ContactItem getContact() {
		VContactList list = VDataStore.getInstance().obtainObject(VContactList.class);
		if (list != null) {
			return list.getContact(mVid.fullID());
		}
		return null;
	}
	
	/**
	 * Resends the current custom nick, vcard and name so the save changes only the avatar. The
	 * bitmap is recycled after its PNG bytes are taken. Any exception, including a missing
	 * VContactInfo, is printed and the save and toast are skipped.
	 */
	private void saveAvatar(Bitmap bitmap) {
		try {
			VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
			saveData(contactInfo.customNick, contactInfo.customVCard, contactInfo.customName, getImageByteArray(bitmap));
			if ((bitmap != null) && (!bitmap.isRecycled())) bitmap.recycle();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * update_avatar is always true here, so every save from this screen also carries
	 * custom_avatar, even when it is null. The toast appears as soon as the command is dispatched,
	 * not after any confirmation.
	 */
	private void saveData(String custom_nick, VCard custom_vcard, VAccountName custom_name, byte[] custom_avatar) {
    	Command.VContactInfoCommand command = new Command.VContactInfoCommand(Command.CommandId.ciSave, mVid.fullID());
    	command.custom_name = custom_name;
    	command.custom_vcard = custom_vcard;
        command.custom_nick = custom_nick;
    	command.custom_avatar = custom_avatar;
    	command.update_avatar = true;
    	CommandDispatcher.getInstance().sendCommand(command);	
		Toast.makeText(getActivity(), R.string.contact_info_successfylly_saved, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rebuilds the name rows. The title uses the formatted custom nick when one is set, otherwise
	 * the formatted nick. The first row shows the nick over the login. A second row shows the
	 * custom full name over the real one; with no custom name, the real name moves up as the label
	 * and the empty description is hidden. If both names are empty, no second row is added.
	 */
	private void bindName(VContactInfo contactInfo) {
		mContactInfoInfoLayout.removeAllViews();
    	if (contactInfo == null) {
    		return;
    	}
    	String displayNickName = null;
	    if (Utils.checkString(contactInfo.customNick)) {
	    	displayNickName = contactInfo.formatCustomNickName();
	    }
	    else {
	    	displayNickName = contactInfo.formatNickName();
	    }
    	mCollapsingToolbar.setTitle(displayNickName);
		View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
		parent.setClickable(false);
		TextView labelView = (TextView) parent.findViewById(R.id.label);
		TextView descriptionView = (TextView) parent.findViewById(R.id.description);
		labelView.setText(contactInfo.formatNickName());
		descriptionView.setText(contactInfo.vid.getLogin());
		mContactInfoInfoLayout.addView(parent);
		boolean needDraw = false;
		String label = contactInfo.customName == null ? "" : contactInfo.customName.fullName();
		String description = contactInfo.name == null ? "" : contactInfo.name.fullName();
		if (Utils.checkString(label) || Utils.checkString(description)) {
			needDraw = true;
		}
		if (needDraw) {
			if (!Utils.checkString(label)) {
				label = description;
				description = "";
			}
			parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
			parent.setClickable(false);
			labelView = (TextView) parent.findViewById(R.id.label);
			descriptionView = (TextView) parent.findViewById(R.id.description);
			labelView.setText(label);
			descriptionView.setText(description);
			if (!Utils.checkString(description)) {
				descriptionView.setVisibility(View.GONE);
			}
			mContactInfoInfoLayout.addView(parent);
		}
    }

	/**
	 * Same label and description rule as bindName, but using customNick over nick, and with no
	 * login row. The title prefers customNick when it is set.
	 */
	private void bindGroupChatName(VContactInfo contactInfo) {
		mContactInfoInfoLayout.removeAllViews();
    	if (contactInfo == null) {
    		return;
    	}
    	String displayNickName = Utils.checkString(contactInfo.customNick) ? contactInfo.customNick : contactInfo.nick;
    	mCollapsingToolbar.setTitle(displayNickName);
		boolean needDraw = false;
		String label = contactInfo.customNick;
		String description = contactInfo.nick;
		if (Utils.checkString(label) || Utils.checkString(description)) {
			needDraw = true;
		}
		if (needDraw) {
			if (!Utils.checkString(label)) {
				label = description;
				description = "";
			}
			View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
			parent.setClickable(false);
			TextView labelView = (TextView) parent.findViewById(R.id.label);
			TextView descriptionView = (TextView) parent.findViewById(R.id.description);
			labelView.setText(label);
			descriptionView.setText(description);
			if (!Utils.checkString(description)) {
				descriptionView.setVisibility(View.GONE);
			}
			mContactInfoInfoLayout.addView(parent);
		}
    }
	
	/**
	 * Chooses the avatar source. A private avatar goes into the main view, and if a public avatar
	 * also exists it is shown in the second view. A public avatar alone goes into the main view.
	 * With neither, a letter tile half the display width square is drawn, for example 540 px on a
	 * 1080 px wide screen.
	 */
	private void loadAvatar() {
		if(m_imageLoader == null || this.mVid == null) {
			return;
		}
		VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
		VContactList.ContactItem contact = null;
		if(contactList != null)
			contact = contactList.getContact(mVid.fullID());
		if(contact != null) {
			if(contact.private_avatar_exists) {
				m_imageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mContactAvatar, true);
				if(contact.avatar_exists) {
					m_imageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mContactAvatarOriginal, false);
					mContactAvatarOriginal.setVisibility(View.VISIBLE);
				} else {
					mContactAvatarOriginal.setVisibility(View.GONE);
				}
			} else if(contact.avatar_exists) {
				m_imageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mContactAvatar, false);
				mContactAvatarOriginal.setVisibility(View.GONE);
			} else {
				mContactAvatarOriginal.setVisibility(View.GONE);
				int dimension = Android.getDisplayWidth() / 2;
				LetterTileDrawable letterDrawable = LetterTileDrawable.createLetterTileDrawable(this, contact.formatNickName(), contact.getLogin(), 
						dimension, dimension, LetterTileDrawable.Type.Letter);
				letterDrawable.setLetterToTileRatio(0.3f);
		        mContactAvatar.setImageDrawable(letterDrawable);
			}
		}
	}
	
	/**
	 * Null input is ignored. Otherwise this picks group or person naming, fills the five vcard
	 * sections and reloads the avatar. It runs repeatedly, so each helper clears or replaces what
	 * an earlier pass added.
	 */
	private void bind(VContactInfo contactInfo) {
    	if (contactInfo == null) {
    		return;
    	}
		if ((getContact() != null) && (getContact().is_forum)) {
			bindGroupChatName(contactInfo);
		}
		else {
			bindName(contactInfo);
		}
		
        bindMulti(contactInfo, PHONES_FIELD_ID, ContactInfoDialog.Type.Phone, mPhonesLayout, mPhonesInfoLayout);
        bindMulti(contactInfo, MAILS_FIELD_ID, ContactInfoDialog.Type.Email, mEmailsLayout, mEmailsInfoLayout);
        bindSingle(contactInfo, ADDRESS_FIELD_ID, mAddressLayout);
        bindSingle(contactInfo, DETAILS_FIELD_ID, mCommentsLayout);
        bindMulti(contactInfo, CUSTOM_FIELD_ID, ContactInfoDialog.Type.Text, mCustomLayout, mCustomInfoLayout);
		
		loadAvatar();
	}
	
    /**
     * Custom values are listed first, then the contact's own values, in one list. Fields that are
     * not MultiValuesField are skipped, and the section is hidden when no row was added.
     */
    private void bindMulti(VContactInfo contactInfo, String id, ContactInfoDialog.Type type, FrameLayout layout, LinearLayout infoLayout) {

        int fieldsCount = 0;

    	VCard.Field vcard = contactInfo.vcard == null ? null : contactInfo.vcard.getFieldById(id);
    	VCard.Field customVCard = contactInfo.customVCard == null ? null : contactInfo.customVCard.getFieldById(id);

    	VCard.MultiValuesField vcardField = (vcard instanceof VCard.MultiValuesField) ? ((VCard.MultiValuesField) vcard) : null;
		VCard.MultiValuesField customVCardField = (customVCard instanceof VCard.MultiValuesField) ? ((VCard.MultiValuesField) customVCard) : null;

        infoLayout.removeAllViews();

        if (customVCardField != null) {
            fieldsCount += bindMultiValuesField(customVCardField, type, infoLayout);
        }

        if (vcardField != null) {
            fieldsCount += bindMultiValuesField(vcardField, type, infoLayout);
        }

        layout.setVisibility(fieldsCount > 0 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The custom vcard value becomes the label and the contact's own value the description. A
     * missing field counts as an empty string.
     */
    private void bindSingle(VContactInfo contactInfo, String id, FrameLayout layout) {

    	VCard.Field vcard = contactInfo.vcard == null ? null : contactInfo.vcard.getFieldById(id);
    	VCard.Field customVCard = contactInfo.customVCard == null ? null : contactInfo.customVCard.getFieldById(id);
		
		String label = customVCard == null ? "" : customVCard.value;
		String description = vcard == null ? "" : vcard.value;
	
		bindSingle(layout, label, description);
    }
	
    /**
     * Removes the row from an earlier pass, found by R.id.parent_layout, before adding a new one.
     * Example: label "" and description "Main St" give label "Main St" with the description
     * hidden. Tapping the row copies the label to the clipboard. When both strings are empty, no
     * row is built and the section is hidden.
     */
    private void bindSingle(FrameLayout layout, String label, String description) {
		boolean needDraw = false;
		if (Utils.checkString(label) || Utils.checkString(description)) {
			needDraw = true;
		}
		if (needDraw) {
			View view = layout.findViewById(R.id.parent_layout);
			if (view != null) layout.removeView(view);
			if (!Utils.checkString(label)) {
				label = description;
				description = "";
			}
			View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
			TextView labelView = (TextView) parent.findViewById(R.id.label);
			TextView descriptionView = (TextView) parent.findViewById(R.id.description);
			labelView.setText(label);
			descriptionView.setText(description);
			parent.setTag(R.id.info_id, ContactInfoDialog.Type.Text);
			parent.setTag(R.id.text_id, label);
			parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.copyToClipboard(ContactInfoActivity.this, (String)view.getTag(R.id.text_id));
				}
			});
			if (!Utils.checkString(description)) {
				descriptionView.setVisibility(View.GONE);
			}
			layout.addView(parent);
		}
		layout.setVisibility(needDraw ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Only one info dialog is kept open: any previous one is dismissed, ignoring errors, before a
     * new one is shown under the tag onDestroy looks for.
     */
    private void showContactInfoDialog(ContactInfoDialog.Type type, String data) {
    	try {
    		if (mContactInfoDialog != null) {
    			mContactInfoDialog.dismiss();
				mContactInfoDialog = null;
    		}
    	}
    	catch(Exception e) {
    		
    	}
    	mContactInfoDialog = new ContactInfoDialog();
    	mContactInfoDialog.set(type, data);
    	mContactInfoDialog.show(getSupportFragmentManager(), "ContactInfoDialog");
    }
    
    /**
     * Adds one row per entry whose name or value is non-empty. The value is the label and the name
     * the description, hidden when empty. Tapping a Phone or Email row opens the info dialog; a
     * Text row copies its label. Rows follow the iteration order of values, and the return value
     * is the number of rows added.
     */
    private int bindMultiValuesField(VCard.MultiValuesField multiValuesField, ContactInfoDialog.Type type, final LinearLayout infoLayout) {
        int fieldsCount = 0;
        for (Map.Entry<String, VCard.MultiValuesField.InnerField> entry : multiValuesField.values.entrySet()) {
            if (entry != null && (Utils.checkString(entry.getValue().name) || Utils.checkString(entry.getValue().value))) {
            	String label = entry.getValue().value;
            	String description = entry.getValue().name;
                ++fieldsCount;
                View view = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
                TextView labelView = (TextView) view.findViewById(R.id.label);
                TextView descriptionView = (TextView) view.findViewById(R.id.description);
                labelView.setText(label);
                descriptionView.setText(description);
                view.setTag(R.id.info_id, type);
                view.setTag(R.id.text_id, label);
                view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if ((view.getTag(R.id.info_id) == ContactInfoDialog.Type.Email) || (view.getTag(R.id.info_id) == ContactInfoDialog.Type.Phone)) {
							showContactInfoDialog((ContactInfoDialog.Type)view.getTag(R.id.info_id), (String)view.getTag(R.id.text_id));
						}
						else {
							Utils.copyToClipboard(ContactInfoActivity.this, (String)view.getTag(R.id.text_id));
						}
					}
				});
                if (!Utils.checkString(description)) {
                	descriptionView.setVisibility(View.GONE);
                }
                infoLayout.addView(view);
            }
        }
        return fieldsCount;
    }
    
    /**
     * Rebinds when the loader reports a cached image whose url equals this contact's full VID. It
     * is attached in onResume.
     */
    private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() 
    {
    	@Override
    	public void imageAddedToCache(String url)
        {
    		if(mVid != null && mVid.fullID().equals(url)){
        		VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
    			bind(contactInfo);
    		}  
        }
    };

	@Override
	public String getBelmedexEntity() {
		return "VContactInfo";
	}
}
