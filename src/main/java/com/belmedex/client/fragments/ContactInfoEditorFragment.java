/*
 * Edits the user's own overrides for one contact: nickname, first, middle and last name, phones,
 * emails, additional fields, address, details and avatar. Each override is shown next to the
 * read-only value from the contact's card. onCreateView finds the contact from the host intent's
 * "VID" extra. onStart fills the widgets from the VContactInfo held in VDataStore, using either
 * the stored custom values or the snapshot that onSaveInstanceState wrote into its *_saved_state
 * fields. Avatar changes stay pending in use_saved_avatar and avatar_saved_state until save()
 * sends a ciSave command through CommandDispatcher. A back press with unsaved differences asks for
 * confirmation before discarding them.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.GalleryImageEditorActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccountName;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VContactInfo;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.VCardMultiFieldEdit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactInfoEditorFragment extends Fragment
{
	private static final String LOG_TAG = "ContactInfoEditor";
	/**
	 * Read once per instance from VEnvironment.isDebuggable(); it gates every Log.d call here and
	 * the extra bounds decode in onActivityResult.
	 */
	private final boolean D = VEnvironment.isDebuggable();

	/**
	 * Stays null when ImageLoader.create returns null; onCreate and loadAvatar check for that
	 * before using it, and ImageLoaderUtils receives it as is.
	 */
	private ImageLoader mImageLoader;
	private ImageView mAvatar;
	private Button mSetPhotoButton;
	private VCardMultiFieldEdit mPhones;
	private VCardMultiFieldEdit mEmails;
	private VCardMultiFieldEdit mAdditional;
	private Toolbar mToolbar;

	private TextView mNickName;
	private TextView mFirstName;
	private TextView mMiddleName;
	private TextView mLastName;
	private TextView mAddress;
	private TextView mDetails;

	private EditText mCustomNickName;
	private EditText mCustomFirstName;
	private EditText mCustomMiddleName;
	private EditText mCustomLastName;
	private EditText mCustomAddress;
	private EditText mCustomDetails;
	
	/**
	 * Path of the photo in progress, set by takePhoto, by a gallery pick and by the editor result;
	 * it is kept in the bundle under "CurrentPhotoPath" so a camera result can still find its file
	 * after recreation.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Parsed from the "VID" intent extra in onCreateView; most methods use mVid.toString(true) as
	 * the VDataStore key for this contact's VContactInfo.
	 */
	private VID mVid;
	/**
	 * True when the view was recreated from saved state; bind then reads the *_saved_state
	 * snapshots instead of the stored custom values, and onStart skips its early avatar load.
	 */
	private boolean mRestoreState = false;
	private boolean mSaveOnClose = false;
	/**
	 * After the first onStart this is true, so later starts only refresh the avatar and do not
	 * overwrite what the user has typed; onCreateView resets it so each new view gets one full
	 * bind.
	 */
	private boolean mBound = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored before anything else because the TAKE_PHOTO_REQUEST_CODE branch of
        // onActivityResult opens the file at this path.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");

        // Cache settings for the avatar loader: the memory cache is limited to 15 percent by
        // setMemCacheSizePercent(0.15f).
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "contacts_images_cache", "ContactInfoFragmentCache");
        cacheParams.setMemCacheSizePercent(0.15f);

        // The cache is attached through the host activity's fragment manager, and only when a
        // loader was actually created.
        mImageLoader = ImageLoader.create("contacts_images_cache", getActivity(), 400, "ContactInfoFragmentCache");
        if (mImageLoader != null)
            mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_contactinfo_editor, container, false);
        // Becomes true only when the VID parses and its contact is present in VContactList;
        // otherwise the host activity is finished below.
        boolean isActive =false;
		mPhones = (VCardMultiFieldEdit)v.findViewById(R.id.phones_multi_field);
		mPhones.setValueHint(R.string.contact_info_phone);
		// Phone values get a phone keypad; emails and additional fields keep the default input
		// type.
		mPhones.setTextInputForValues(InputType.TYPE_CLASS_PHONE);
		mEmails = (VCardMultiFieldEdit)v.findViewById(R.id.emails_multi_field);
		mEmails.setValueHint(R.string.contact_info_email);
		mAdditional = (VCardMultiFieldEdit)v.findViewById(R.id.additional_multi_field);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.inflateMenu(R.menu.options_contactinfo_editor);
        // The navigation arrow goes through the activity's back handling instead of finishing
        // directly, so back presses take the same path either way.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	ContactInfoEditorFragment.this.getActivity().onBackPressed();
            }
        });
		
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Save sends the command and closes without the discard prompt; save() has already
                // reset the saved state.
                if (item.getItemId() == R.id.menu_save)
                {
                    save();
                    getActivity().finish();
                    return true;

                }

                return false;
            }
        });
        // Each condition guards the one after it: no activity, no intent or no "VID" extra all
        // leave isActive false.
        if(getActivity()!=null && getActivity().getIntent()!=null && getActivity().getIntent().getStringExtra("VID")!=null)
        {
        	mVid = VID.fromString(getActivity().getIntent().getStringExtra("VID"));

        	VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        	if(mVid != null)
        	{
        		VContactList.ContactItem contact = contactList.getContact(mVid.fullID());
        		if(contact != null)
        		{
                    // The toolbar shows the formatted nickname as the title and the login as the
                    // subtitle.
                    mToolbar.setTitle(contact.formatNickName());
                    mToolbar.setSubtitle(contact.getLogin());
        			isActive = true;
        		}
        	}
        }

		// finish() does not end this method, so the view lookups below still run and the fields
		// are non-null for the rest of the lifecycle.
		if(!isActive && getActivity() != null)
			getActivity().finish();
        
		mNickName = (TextView)v.findViewById(R.id.nickname_text_view);
		mFirstName = (TextView)v.findViewById(R.id.first_name_text_view);
		mMiddleName = (TextView)v.findViewById(R.id.middle_name_text_view);
		mLastName = (TextView)v.findViewById(R.id.last_name_text_view);
		mAddress = (TextView)v.findViewById(R.id.address_text_view);
		mDetails = (TextView)v.findViewById(R.id.details_text_view);

		mCustomNickName = (EditText)v.findViewById(R.id.nickname_edit_text);
		mCustomFirstName = (EditText)v.findViewById(R.id.first_name_edit_text);
		mCustomMiddleName = (EditText)v.findViewById(R.id.middle_name_edit_text);
		mCustomLastName = (EditText)v.findViewById(R.id.last_name_edit_text);
		mCustomAddress = (EditText)v.findViewById(R.id.address_edit_text);
		mCustomDetails = (EditText)v.findViewById(R.id.details_edit_text);

		mAvatar = (ImageView)v.findViewById(R.id.contact_avatar);
		
		mSetPhotoButton = (Button)v.findViewById(R.id.set_photo_button);
		mSetPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetAvatarMenu();
			}
		});
		
		// A non-null bundle means the fragment is being recreated; onStart passes this flag to
		// bind so the snapshot is restored.
		mRestoreState = savedInstanceState != null;
		// A freshly inflated view has empty widgets, so the next onStart must do a full bind.
		mBound = false;
        return v;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(D) Log.d(LOG_TAG, "onSaveInstanceState");
		// Only the photo path goes into the bundle; the edited texts are snapshotted onto the
		// VContactInfo object that VDataStore holds, and bind(true) reads them back.
		outState.putString("CurrentPhotoPath", mCurrentPhotoPath);

		// Without a VID there is no VContactInfo key, so there is nothing to snapshot.
		if(mVid == null)
			return;
		
		VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
		if(vcinfo != null)
		{
			vcinfo.custom_nick_saved_state = getCustomNick();
			vcinfo.custom_name_saved_state = getCustomName();
			vcinfo.custom_vcard_saved_state = getCustomVCard();
		}
		mSaveOnClose = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(D) Log.d(LOG_TAG, "onResume");
		// The loader's work is paused in onPause and resumed here, so it only runs while the
		// fragment is in the foreground.
		ImageLoaderUtils.resume(mImageLoader);
		// Clears focus and hides the keyboard so the screen does not open with the soft keyboard
		// on the nickname field.
		mCustomNickName.clearFocus();
		Utils.hideInputMethod(mCustomNickName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(D) Log.d(LOG_TAG, "onPause");
		ImageLoaderUtils.pause(mImageLoader);
	}

	@Override
    public void onStart()
    {
        super.onStart();
        if(D) Log.d(LOG_TAG, "onStart");
        // The early load runs only on a fresh start with no pending avatar and with stored custom
        // avatar bytes; it passes true as the last argument, as loadAvatar does for a private
        // avatar.
        VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        if( vcinfo != null && !vcinfo.use_saved_avatar && (mRestoreState == false) && (mImageLoader != null) && vcinfo.customAvatar != null)
	        mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatar, true);
        // The first start binds every field. Later starts, for example on return from the camera
        // or the editor, only refresh the avatar so that text edits survive.
        if(mBound)
        	loadAvatar();
        else
        	bind(mRestoreState);
        mBound = true;
        mSaveOnClose = true;
    }

	@Override
	public void onStop()
	{
		super.onStop();
		if(D) Log.d(LOG_TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		if(D) Log.d(LOG_TAG, "onDestroy");
		// The loader is released before the superclass tears the fragment down.
		ImageLoaderUtils.destroy(mImageLoader);
		super.onDestroy();
	}

	/**
	 * Compares the current widgets with the stored custom values and returns on the first
	 * difference; any pending avatar counts as a change. Returns false when there is no
	 * VContactInfo.
	 */
	private boolean isDataChanged()
	{
		VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
		if(vcinfo != null)
		{
			VAccountName custom_name = getCustomName();
			
			// The name is compared part by part against what getCustomName builds from the three
			// EditTexts.
			if( (!Utils.isStringsEquals(vcinfo.customName.first, custom_name.first)) || 
				(!Utils.isStringsEquals(vcinfo.customName.middle, custom_name.middle)) ||
				(!Utils.isStringsEquals(vcinfo.customName.last, custom_name.last)) )
			{
				if(D) Log.d(LOG_TAG, "VAccountName changed");
				return true;
			}

			if(!Utils.isStringsEquals(vcinfo.customNick, getCustomNick()))
			{
				if(D) Log.d(LOG_TAG, "customNick changed");
				return true;
			}
			if(vcinfo.use_saved_avatar)
			{
				if(D) Log.d(LOG_TAG, "avatar changed");
				return true;
			}
			
			// When there is no custom card or no "__phones__" field, null is passed; how null
			// compares with the widget values is decided by Utils.isMultiValuesFieldEquals.
			if(!Utils.isMultiValuesFieldEquals(mPhones.getValues(), vcinfo.customVCard == null ? null : (VCard.MultiValuesField)vcinfo.customVCard.getFieldById("__phones__")))
			{
				if(D) Log.d(LOG_TAG, "mPhones changed");
				return true;
			}

			if(!Utils.isMultiValuesFieldEquals(mEmails.getValues(), vcinfo.customVCard == null ? null : (VCard.MultiValuesField)vcinfo.customVCard.getFieldById("__mails__")))
			{
				if(D) Log.d(LOG_TAG, "emails changed");
				return true;
			}
			
			if(!Utils.isMultiValuesFieldEquals(mAdditional.getValues(), vcinfo.customVCard == null ? null : (VCard.MultiValuesField)vcinfo.customVCard.getFieldById("__custom__")))
			{
				if(D) Log.d(LOG_TAG, "additional changed");
				return true;
			}
			
			// The nested ternary yields null when there is no custom card or no "__address__"
			// field, and otherwise that field's value.
			if(!Utils.isStringsEquals(mCustomAddress.getText().toString(), vcinfo.customVCard == null ? null : vcinfo.customVCard.getFieldById("__address__") == null ? null : vcinfo.customVCard.getFieldById("__address__").value))
			{
				if(D) Log.d(LOG_TAG, "address changed");
				return true;
			}
			String details = mCustomDetails.getText().toString();
			// Details are compared the same way as the address. In debug builds both strings are
			// logged to show which side differs.
			String cardDetails = vcinfo.customVCard == null ? null : vcinfo.customVCard.getFieldById("__details__") == null ? null : vcinfo.customVCard.getFieldById("__details__").value;
			if(!Utils.isStringsEquals(details, cardDetails))
			{
				if(D) Log.d(LOG_TAG, "details changed details - "+details+"; cardDetails - "+cardDetails);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true when it has taken the back press by showing the discard dialog, and false to
	 * let the caller go back normally. OK resets the snapshot and pending avatar and then finishes
	 * the activity. Cancel only closes the dialog, so the edits stay.
	 */
	public boolean onBackPressed() {
		if(isDataChanged())
		{
			AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
			builder.setTitle(R.string.confirmation);
			builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
					if(vcinfo != null)
						vcinfo.resetSavedState();
					forceBackPressed();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.show();
			return true;
		}
		return false;
	}

	/**
	 * Finishes the host activity directly and skips the change check in onBackPressed.
	 */
	void forceBackPressed()
	{
		getActivity().finish();
	}
	
	/**
	 * Builds the avatar menu. "Clear" is offered only when there is something to clear: a private
	 * avatar on the contact, or a non-null pending bitmap. The gallery and camera entries always
	 * follow it.
	 */
	protected void showSetAvatarMenu() {
		VContactInfo contactinfo;
		VContactList.ContactItem contact = getContact();
		contactinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
			
		boolean hasCustomAvatar;
		if(contact.private_avatar_exists)
			hasCustomAvatar = true;
		else
		if(contactinfo.use_saved_avatar && contactinfo.avatar_saved_state != null)
			hasCustomAvatar = true;
		else
			hasCustomAvatar = false;
		// A final copy is needed so the anonymous click listener can read it to shift the item
		// indices.
		final boolean mCustomAvatar = hasCustomAvatar;
		List<String> menu = new ArrayList<String>();
		if(hasCustomAvatar)
			menu.add(getString(R.string.clear));
    	menu.add(getString(R.string.take_picture));
    	menu.add(getString(R.string.take_photo));
    	VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
		builder.setAdapter(new AvatarMenuAdapter(getActivity(), menu),
				new DialogInterface.OnClickListener() {
					private static final int CLEAR_AVATAR = 0;
					private static final int GALLERY_AVATAR = 1;
					private static final int CAMERA_AVATAR = 2;

					public void onClick(DialogInterface dialog, int which) {
						// without a custom avatar the "clear" item is absent, so indices shift by one
						which = mCustomAvatar ? which : which + 1;
						// Example: with no custom avatar the menu is [take picture, take photo].
						// Tapping the second row gives which = 1, which is shifted to 2,
						// CAMERA_AVATAR. With a custom avatar the same row is the gallery item and
						// stays 1.
						switch (which) {
						case CLEAR_AVATAR:
							// A pending change is simply dropped, so loadAvatar falls back to the
							// contact's stored avatars. Otherwise a pending null avatar is
							// recorded, so loadAvatar shows only the public avatar or the
							// placeholder, and save() sends update_avatar with no image bytes.
							if(contactinfo.use_saved_avatar)
							{
								contactinfo.use_saved_avatar = false;
								contactinfo.avatar_saved_state = null;
								mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
							}
							else
							{
								saveAvatar(null);
								mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
							}
							loadAvatar();
							break;

						case GALLERY_AVATAR:
						{
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							// onActivityResult handles the picked image under this request code.
							startActivityForResult(Intent.createChooser(intent,
							getString(R.string.select_picture)), TAKE_PICTURE_REQUEST_CODE);
							break;
						}
						case CAMERA_AVATAR:
							takePhoto();
							break;
						}
					}
				});

		builder.show();
	}

	private void takePhoto()
	{
		// Without the camera permission it only asks for it; onRequestPermissionsResult calls
		// takePhoto again once the permission is granted.
		if (!UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity()))
		{
			UtilsPermissions.Camera.requestPermissions(getActivity());
			return;
		}
		// The returned path is what onActivityResult later opens in the editor.
		mCurrentPhotoPath = Utils.takePhoto(getActivity(), this, TAKE_PHOTO_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only the camera permission request is handled here; every other request code goes to the
		// superclass.
		if(requestCode == UtilsPermissions.Camera.requestId())
		{
			if (UtilsPermissions.isAllPermissionsGranted(grantResults))
				takePhoto();
			else
				UtilsPermissions.Camera.showMissingPermissionError(getActivity());
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Builds a fresh VAccountName from the EditTexts, so empty fields come back as "" and never as
	 * null.
	 */
	private VAccountName getCustomName()
	{
		VAccountName name = new VAccountName();
		name.first = mCustomFirstName.getText().toString();
		name.middle = mCustomMiddleName.getText().toString();
		name.last = mCustomLastName.getText().toString();
		return name;
	}
	
	private String getCustomNick()
	{
		return mCustomNickName.getText().toString();
	}
	
	/**
	 * Builds the card in this order: phones, emails, additional, then address and details as
	 * FIELD_TYPE_NORMAL fields. The ids "__address__" and "__details__" are the ones bindAddress,
	 * bindDetails and isDataChanged look up.
	 */
	private VCard getCustomVCard()
	{
		VCard vcard = new VCard();
		vcard.fields.add(mPhones.getValues());
		vcard.fields.add(mEmails.getValues());
		vcard.fields.add(mAdditional.getValues());
		VCard.Field field = new VCard.Field();
		field.type = VCard.FieldTypes.FIELD_TYPE_NORMAL.ordinal();
		field.id = "__address__";
		field.value = mCustomAddress.getText().toString();
		vcard.fields.add(field);
		field = new VCard.Field();
		field.type = VCard.FieldTypes.FIELD_TYPE_NORMAL.ordinal();
		field.id = "__details__";
		field.value = mCustomDetails.getText().toString();
		vcard.fields.add(field);
		return vcard;
	}

	/**
	 * With a pending avatar, the pending bitmap is encoded as PNG; PNG is lossless, so Android
	 * ignores the quality value of 95. Without one, the stored customAvatar bytes are returned
	 * unchanged. Returns null for a pending null bitmap, a failed compress or no avatar at all.
	 */
	private byte[] getImageByteArray()
	{
		VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
		if(vcinfo != null)
		{
			Bitmap bmp = null;
			if(vcinfo.use_saved_avatar)
			{
				if(D) Log.d(LOG_TAG, ">>> dbg images cached bitmap");
				bmp = vcinfo.avatar_saved_state;
			}
			else
			{
				VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
				if(contactInfo.customAvatar != null)
				{
					return contactInfo.customAvatar;
				}
			}
			
			if(bmp != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if(bmp.compress(Bitmap.CompressFormat.PNG, 95, out))
				{
					return out.toByteArray();
				}
			}
		}
		return null;
	}
	
	/**
	 * Sends every custom value in a single ciSave command keyed by the contact's full ID.
	 * update_avatar tells the receiver whether custom_avatar holds a change, including a null one
	 * from "clear".
	 */
	private void save()
	{
		VContactInfo vcinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
		if(vcinfo != null)
		{
			Command.VContactInfoCommand cmd = new Command.VContactInfoCommand(Command.CommandId.ciSave, mVid.fullID());
			cmd.custom_name = getCustomName();
			cmd.custom_vcard = getCustomVCard();
			cmd.custom_nick = getCustomNick();
			cmd.custom_avatar = getImageByteArray();
			cmd.update_avatar = vcinfo.use_saved_avatar;
			
			// send command
			CommandDispatcher.getInstance().sendCommand(cmd);
			// The toast is shown right after sendCommand returns; the command's result is not
			// checked.
			Toast.makeText(getActivity(), R.string.contact_info_successfylly_saved, Toast.LENGTH_SHORT).show();
			// Afterwards the saved state is reset in the same way as on the discard path.
			vcinfo.resetSavedState();
		}
	}
    
    /**
     * Fills each pair of widgets: the read-only value from contactinfo and the editable custom
     * value. When restore is true the snapshot is used. The nickname takes custom_nick_saved_state
     * even when it is null, which shows as "". The card-based binders fall back to customVCard
     * when their snapshot is null.
     */
    private void bind(boolean restore)
    {
    	VContactInfo contactinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
    	if(contactinfo != null)
    	{
			loadAvatar();
			String custom_nick = contactinfo.customNick;
			if(restore)
			{
				custom_nick = contactinfo.custom_nick_saved_state;
			}
            mNickName.setText(contactinfo.nick != null ? contactinfo.nick : "");
            mCustomNickName.setText(custom_nick != null ? custom_nick : "");
            bindName(contactinfo, restore);
            bindPhones(contactinfo, restore);
            bindEmails(contactinfo, restore);
            bindAddress(contactinfo, restore);
            bindAdditional(contactinfo, restore);
            bindDetails(contactinfo, restore);
    	}
    }
    
    /**
     * Returns null when VDataStore has no contact list, as well as when the contact is missing
     * from it.
     */
    private VContactList.ContactItem getContact()
    {
    	VContactList contacts = VDataStore.getInstance().obtainObject(VContactList.class);
    	if(contacts != null)
    		return contacts.getContact(mVid.fullID());
    	return null;
    }
    
    /**
     * Picks one image in order of priority. A pending change comes first: the pending bitmap, else
     * the public avatar, else the placeholder. Without one: the private avatar, then the public
     * avatar, then the placeholder. Example: after clearing a private avatar, a contact with a
     * public avatar shows the public one.
     */
    private void loadAvatar()
    {
        if(mImageLoader != null && mVid != null)
        {
        	VContactList.ContactItem contact = getContact();
        	VContactInfo contactinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        	if(contact != null && contactinfo != null)
        	{
				if(contactinfo.use_saved_avatar)
				{
					if(contactinfo.avatar_saved_state != null)
					{
						mAvatar.setImageBitmap(contactinfo.avatar_saved_state);
					}
					else if(contact.avatar_exists)
					{
						mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatar, false);
					}
					else
					{
						mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_256dp);
					}
				}
				else
				{
					if(contact.private_avatar_exists)
					{
						if(D) Log.d(LOG_TAG, "loadAvatar private_avatar_exists");
						mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatar, true);
					}
					else
					if(contact.avatar_exists)
						mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatar, false);
					else
						mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_256dp);
				}
        	}
        }
        else
        {
        	// Without a loader or a VID only the placeholder can be shown.
        	mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_256dp);
        }
    }

    /**
     * The read-only name comes from contactinfo.name. The custom name is taken from the snapshot
     * when restoring, otherwise from customName. These fields are not cleared first, so a null
     * source leaves their current text.
     */
    private void bindName(VContactInfo contactinfo, boolean restore)
    {
    	if(contactinfo != null)
    	{
    		if(contactinfo.name != null)
    		{
    			mFirstName.setText(contactinfo.name.first != null ? contactinfo.name.first : "");
    			mMiddleName.setText(contactinfo.name.middle != null ? contactinfo.name.middle : "");
    			mLastName.setText(contactinfo.name.last != null ? contactinfo.name.last : "");
    		}

    		VAccountName custom_name = contactinfo.customName;
        	if(restore)
        	{
        		custom_name = contactinfo.custom_name_saved_state;
        	}
    		
	        if(custom_name != null)
    		{
	        	mCustomFirstName.setText(custom_name.first != null ? custom_name.first : "");
	        	mCustomMiddleName.setText(custom_name.middle != null ? custom_name.middle : "");
	        	mCustomLastName.setText(custom_name.last != null ? custom_name.last : "");
    		}
    	}
    }
    
    /**
     * Binds the server values first and then overlays the custom ones under the same "__phones__"
     * id that isDataChanged compares.
     */
    private void bindPhones(VContactInfo contactinfo, boolean restore)
    {
    	if(contactinfo != null)
    	{
    		VCard custom_vcard = contactinfo.customVCard;
    		if(restore && contactinfo.custom_vcard_saved_state != null) {
    			custom_vcard = contactinfo.custom_vcard_saved_state;
    		}
    		mPhones.setImage(R.drawable.vector_call_outline);
    		mPhones.bind("__phones__", contactinfo.vcard);
    		if(custom_vcard != null)
    			mPhones.bindCustom("__phones__", custom_vcard);
    	}
    }
    
    private void bindAddress(VContactInfo contactinfo, boolean restore)
    {
    	// clear all first
		mAddress.setText("");
		mCustomAddress.setText("");
		
		// fill the data
    	if(contactinfo != null)
    	{
	    	VCard.Field field;
    		if(contactinfo.vcard != null)
    		{
    			field = contactinfo.vcard.getFieldById("__address__");
    			if(field != null)
    				mAddress.setText(field.value);
    		}
    		VCard custom_vcard = contactinfo.customVCard;
    		// The snapshot replaces the stored custom card only when it exists; otherwise the
    		// stored custom address is shown.
    		if(restore && contactinfo.custom_vcard_saved_state != null) {
    			custom_vcard = contactinfo.custom_vcard_saved_state;
    		}
    		if(custom_vcard != null)
    		{
    			field = custom_vcard.getFieldById("__address__");
    			if(field != null)
    				mCustomAddress.setText(field.value);
    		}
    	}
    }
    
    private void bindDetails(VContactInfo contactinfo, boolean restore)
    {
    	// clear all first
		mDetails.setText("");
		mCustomDetails.setText("");
		
		// fill the data
    	if(contactinfo != null)
    	{
	    	VCard.Field field;
    		if(contactinfo.vcard != null)
    		{
    			field = contactinfo.vcard.getFieldById("__details__");
    			if(field != null)
    				mDetails.setText(field.value);
    		}
    		VCard custom_vcard = contactinfo.customVCard;
    		if(restore && contactinfo.custom_vcard_saved_state != null) {
    			custom_vcard = contactinfo.custom_vcard_saved_state;
    		}
    		if(custom_vcard != null)
    		{
    			field = custom_vcard.getFieldById("__details__");
    			if(field != null)
    				mCustomDetails.setText(field.value);
    		}
    	}
    }
    
    /**
     * Same steps as bindPhones, under the "__mails__" id with the email icon.
     */
    private void bindEmails(VContactInfo contactinfo, boolean restore)
    {
    	if(contactinfo != null)
    	{
    		VCard custom_vcard = contactinfo.customVCard;
    		if(restore && contactinfo.custom_vcard_saved_state != null) {
    			custom_vcard = contactinfo.custom_vcard_saved_state;
    		}
    		mEmails.setImage(R.drawable.email);
    		mEmails.bind("__mails__", contactinfo.vcard);
    		if(custom_vcard != null)
    			mEmails.bindCustom("__mails__", custom_vcard);
    	}
    }
    
    /**
     * Same steps as bindPhones, under the "__custom__" id; these values are compared by
     * isDataChanged and sent by getCustomVCard as the additional field.
     */
    private void bindAdditional(VContactInfo contactinfo, boolean restore)
    {
    	if(contactinfo != null)
    	{
    		VCard custom_vcard = contactinfo.customVCard;
    		if(restore && contactinfo.custom_vcard_saved_state != null) {
    			custom_vcard = contactinfo.custom_vcard_saved_state;
    		}
    		mAdditional.setImage(R.drawable.vector_edit_outline);
    		mAdditional.bind("__custom__", contactinfo.vcard);
    		if(custom_vcard != null)
    			mAdditional.bindCustom("__custom__", custom_vcard);
    	}
    }
    
    /**
     * Records a pending avatar on VContactInfo without sending it. A null bitmap means "no
     * avatar": getImageByteArray then returns null while update_avatar is true. It does nothing
     * when there is no VContactInfo.
     */
    private void saveAvatar(Bitmap bitmap)
    {
		VContactInfo contactinfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
		if(contactinfo == null)
			return;
    	contactinfo.use_saved_avatar = true;
 		contactinfo.avatar_saved_state = bitmap;
    }
    
    /**
     * Opens the image editor for one file, with the selected-images strip and quality choice
     * hidden and the send button titled "OK". The result comes back under EDIT_PHOTO_REQUEST_CODE.
     * A null or empty path is only logged, and the editor does not open when makeSelectedFiles
     * returns null.
     */
    private void openPhotoEditor(String file)
    {
		if(file != null && !file.isEmpty()) 
		{
			Context context = getActivity().getApplicationContext();

			// Prepare parameters variables
			GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(file, context);
			if( selectedFiles == null )
				return;

			Intent intent = new Intent(context, GalleryImageEditorActivity.class);
			intent.putExtra("SelectedFiles", selectedFiles);
			intent.putExtra("HideSelectedImagesView", true);
			intent.putExtra("HideQualitySelection", true);	
			intent.putExtra("SendButtonTitle", "OK");	
	        startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
		} else {
			Log.e("accountinfo", "FileName is empty!");
		}    	
    }
    //FOR PROFILE PICTURE
	protected static final int EDIT_PHOTO_REQUEST_CODE = 245;
	/**
	 * These request codes separate three flows in onActivityResult: a gallery pick is copied to a
	 * temp file and opened in the editor, a camera shot is opened in the editor, and the editor
	 * result becomes the avatar.
	 */
	protected static final int TAKE_PICTURE_REQUEST_CODE = 243;
	protected static final int TAKE_PHOTO_REQUEST_CODE = 244;
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored here but still passed to the superclass below.
		if (resultCode == Activity.RESULT_OK)
		{
			Uri selectedImage;
			switch (requestCode) 
			{
				case TAKE_PICTURE_REQUEST_CODE:
					// The gallery returns a Uri, so the image is copied to a temp file first; the
					// editor is given a file path.
					selectedImage = data.getData();
					String fileName = FilesUtils.getFileNameFromUri(getActivity(), selectedImage);	
					mCurrentPhotoPath = FilesUtils.getTmpFileCopy(getActivity(), selectedImage, fileName);
					openPhotoEditor(mCurrentPhotoPath);
					break;
				case TAKE_PHOTO_REQUEST_CODE:
					// The camera wrote to the path chosen in takePhoto, possibly restored from the
					// bundle in onCreate.
					openPhotoEditor(mCurrentPhotoPath);
					break;
				case EDIT_PHOTO_REQUEST_CODE:
					// A "Cancellation" extra of 1 means the user left the editor; the path is
					// dropped and the avatar stays as it was.
					int cancellation = data.getIntExtra("Cancellation", 0);
					if(cancellation == 1)
						mCurrentPhotoPath = null;
					else
					{
						GalleryImageEditorActivity.SelectedFiles selectedFiles = (GalleryImageEditorActivity.SelectedFiles)data.getParcelableExtra("SelectedFiles");
						// ReducePhotoStatus defaults to true when it is absent; only the first
						// resulting file is used.
						boolean reducePhotoStatus = data.getBooleanExtra("ReducePhotoStatus", true);
						ArrayList<String> files = selectedFiles.getSelectedFilesResult(reducePhotoStatus, getContext());
						if(files != null && files.size() > 0)
						{
							mCurrentPhotoPath = files.get(0);
							if(D) Log.d(LOG_TAG, "TAKE_PHOTO_REQUEST_CODE " + mCurrentPhotoPath);
	                        // Debug only: inJustDecodeBounds reads the size without decoding
	                        // pixels. The file length is divided by 1024 with integer division, so
	                        // 150000 bytes is logged as 146Kb.
	                        if(D)
	                        {
		                        BitmapFactory.Options opts = new BitmapFactory.Options();
		                        opts.inJustDecodeBounds = true;
		                        BitmapFactory.decodeFile(mCurrentPhotoPath, opts);
		                        Log.d(LOG_TAG, "saveAvatar w-" + opts.outWidth + "x" + opts.outHeight + "; " + (new File(mCurrentPhotoPath)).length() / 1024 + "Kb");
	                        }
							// The processed bitmap becomes the pending avatar and is sent only on
							// save; a null result leaves everything unchanged.
							Bitmap bmp = BitmapUtils.processAvatar(mCurrentPhotoPath);
							if(bmp != null) {
								saveAvatar(bmp);
								// onStart has already bound the view, so the pending bitmap is drawn here.
								mAvatar.setImageBitmap(bmp);
							}
						}
					}
				break;
			}
		}
		// The superclass is called for every result, whether handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One plain text row per menu string, reusing convertView when given. Row positions match the
	 * menu list indices that the avatar click listener shifts.
	 */
	public class AvatarMenuAdapter extends ArrayAdapter<String> {

		public AvatarMenuAdapter(Context context, List<String> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			} else {
				view = convertView;
			}
			String str = getItem(position);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(str);
			return view;
		}
	}
}
