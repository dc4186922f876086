/*
 * Edits the account profile held as a shared VAccountInfo in VDataStore: names, nickname, phone,
 * email and custom multi-fields, address, details and the avatar. Fields are filled from the
 * stored account on first start, or from the account's *_saved_state copies after the fragment is
 * recreated. onSaveInstanceState writes the current edits into those copies, and the Bundle keeps
 * only the photo path. A new avatar is staged in avatar_saved_state with use_saved_avatar set, and
 * nothing is sent until save builds a VAccountInfoCommand and hands it to CommandDispatcher. A
 * picked or captured photo goes to a temporary file, then through GalleryImageEditorActivity, then
 * through BitmapUtils.processAvatar before it is staged.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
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
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.GalleryImageEditorActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccountInfo;
import com.belmedex.client.model.VAccountName;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.views.VCardMultiFieldEdit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountInfoEditorFragment extends Fragment {
	private static final String LOG_TAG = "AccountInfoEditor";
	/**
	 * Gates the debug-only logging and the bounds decode in onActivityResult.
	 */
	private final boolean D = VEnvironment.isDebuggable();

	private VCardMultiFieldEdit mPhones;
	private VCardMultiFieldEdit mEmails;
	private VCardMultiFieldEdit mAdditional;
	private EditText mCustomNickName;
	private ImageView mAvatar;
	private Button mSetPhotoButton;

	private EditText mCustomFirstName;
	private EditText mCustomMiddleName;
	private EditText mCustomLastName;
	private EditText mCustomAddress;
	private EditText mCustomDetails;
	private Toolbar mToolbar;

	private ImageLoader mImageLoader;

	/**
	 * When true, bind reads the account's *_saved_state copies instead of its stored values. It is
	 * set from savedInstanceState in onCreateView and forced to true after the first onStart.
	 */
	private boolean mRestoreState = false;
	private boolean mSaveOnClose = false;
	
	/**
	 * Each request code identifies one step of the avatar flow in onActivityResult: camera
	 * capture, editor result, or gallery pick.
	 */
	protected static final int TAKE_PHOTO_REQUEST_CODE = 244;
	protected static final int EDIT_PHOTO_REQUEST_CODE = 245;
	protected static final int TAKE_PICTURE_REQUEST_CODE = 243;
	/**
	 * Path of the image file currently moving through the capture and edit steps. It is kept in
	 * the Bundle under "CurrentPhotoPath" so a camera result still finds its file after the
	 * fragment is recreated.
	 */
	private String mCurrentPhotoPath;

	/**
	 * Redraws the avatar when the loader caches the image whose id equals the account's
	 * vid.fullID(). It is attached in onResume only when no avatar is staged, and detached in
	 * onPause and saveAvatar, so a late cache hit cannot replace a staged picture.
	 */
	private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {
		@Override
		public void imageAddedToCache(String virtualImageId) {
			VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
			if (account != null && account.vid != null && account.vid.fullID().equals(virtualImageId)) {
				if (mImageLoader != null)
					mImageLoader.loadSelfImage(mAvatar);
			} 
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");
		// The loader lives as long as the fragment and is released in onDestroy. Every avatar draw
		// of the stored image goes through loadSelfImage on it.
		mImageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getActivity().getSupportFragmentManager(), "VAccountInfoFragmentCache", -1, 400);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_accountinfo_editor, container, false);

		// The three multi-field editors are filled later by bindCustom with the ids "__phones__",
		// "__mails__" and "__custom__", and their values are read back by getValues.
		mPhones = (VCardMultiFieldEdit)view.findViewById(R.id.phones_multi_field);
		mPhones.setValueHint(R.string.contact_info_phone);
		mPhones.setTextInputForValues(InputType.TYPE_CLASS_PHONE);

		mEmails = (VCardMultiFieldEdit)view.findViewById(R.id.emails_multi_field);
		mEmails.setValueHint(R.string.contact_info_email);

		mAdditional = (VCardMultiFieldEdit)view.findViewById(R.id.additional_multi_field);
		mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		mToolbar.inflateMenu(R.menu.options_contactinfo_editor);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// save() sends the command and finishes the activity. The saved-state copies are
				// then reset on the shared account so they do not reappear the next time the
				// editor opens.
				if (item.getItemId() == R.id.menu_save) {
					AccountInfoEditorFragment.this.save();
					VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
					if (account != null) {
						account.resetSavedState();
					}
					getActivity().finish();
					return true;
				}
				return false;
			}
		});
		mToolbar.setTitle(R.string.mmenu_item_myprofile);

		mCustomNickName = (EditText)view.findViewById(R.id.nickname_edit_text);

		mCustomFirstName = (EditText)view.findViewById(R.id.first_name_edit_text);
		mCustomMiddleName = (EditText)view.findViewById(R.id.middle_name_edit_text);
		mCustomLastName = (EditText)view.findViewById(R.id.last_name_edit_text);

		mCustomAddress = (EditText)view.findViewById(R.id.address_edit_text);
		mCustomDetails = (EditText)view.findViewById(R.id.details_edit_text);
		
		mAvatar = (ImageView)view.findViewById(R.id.account_avatar);
		mSetPhotoButton = (Button)view.findViewById(R.id.set_photo_button);

		mSetPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSetAvatarMenu();
			}
		});

		// On a fresh creation there is no Bundle, so any saved state left on the shared account
		// from an earlier session is reset before onStart binds the stored values.
		mRestoreState = savedInstanceState != null;
		if (!mRestoreState) {
			VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
			if (account != null) {
				account.resetSavedState();
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (D) Log.d(LOG_TAG, "onSaveInstanceState mCachedBitmap==null - ");
		// Only the photo path goes into the Bundle. The form contents are copied onto the shared
		// account object, where bind(true) reads them back.
		outState.putString("CurrentPhotoPath", mCurrentPhotoPath);

		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		if (account != null) {
			account.nick_saved_state = getCustomNick();
			account.name_saved_state = getCustomName();
			account.vcard_saved_state = getCustomVCard();
		}

		mSaveOnClose = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D) Log.d(LOG_TAG, "onStart mRestoreState " + mRestoreState);

		mSaveOnClose = true;

		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		if (account != null) {
			// The stored avatar is loaded only when no pending avatar exists. bind() below draws
			// the pending bitmap instead.
			if (!account.use_saved_avatar && mImageLoader != null) {
				// When an avatar is staged, the stored image is not loaded here, so it cannot
				// overwrite the staged bitmap.
				mImageLoader.loadSelfImage(mAvatar);
			}
		}

		// The first start binds stored values on a fresh creation and saved copies after
		// recreation. Setting the flag to true makes every later start rebind from the saved
		// copies.
		bind(mRestoreState);
		mRestoreState = true;

	}

	@Override
	public void onStop() {
		super.onStop();
		if (D) Log.d(LOG_TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		if (D) Log.d(LOG_TAG, "onDestroy");

		ImageLoaderUtils.destroy(mImageLoader);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Detaching the listener while paused stops cache callbacks from touching the view when it
		// is not visible.
		ImageLoaderUtils.pause(mImageLoader);
		if (mImageLoader != null)
			mImageLoader.setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoaderUtils.resume(mImageLoader);

		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		// The listener is reattached only when the account is missing or has no staged avatar,
		// matching the rule used in onStart.
		if (mImageLoader != null && (account == null || !account.use_saved_avatar))
			mImageLoader.setListener(mListener);

	}

	/**
	 * Compares each form value with the stored account in a fixed order and returns true at the
	 * first difference. Any staged avatar counts as a change, even a staged clear. It returns
	 * false when the account is absent. A missing vcard or missing field is compared as null.
	 */
	private boolean isDataChanged() {
        VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
        if (account != null) {
			VAccountName accountName = getCustomName();

            if (!Utils.isStringsEquals(account.name.first, accountName.first)
                    || !Utils.isStringsEquals(account.name.middle, accountName.middle)
                    || !Utils.isStringsEquals(account.name.last, accountName.last)) {
                if (D) Log.d(LOG_TAG, "VAccountName changed");
                return true;
            }

            if (!Utils.isStringsEquals(account.nick, getCustomNick())) {
                if (D) Log.d(LOG_TAG, "customNick changed");
                return true;
            }

			if (account.use_saved_avatar) {
                    if (D) Log.d(LOG_TAG, "avatar changed");
                    return true;
            }

            if (!Utils.isMultiValuesFieldEquals(mPhones.getValues(), account.vcard == null ? null : (VCard.MultiValuesField)account.vcard.getFieldById("__phones__"))) {
                if (D) Log.d(LOG_TAG, "mPhones changed");
                return true;
            }

            if (!Utils.isMultiValuesFieldEquals(mEmails.getValues(), account.vcard == null ? null : (VCard.MultiValuesField)account.vcard.getFieldById("__mails__"))) {
                if (D) Log.d(LOG_TAG, "emails changed");
                return true;
            }

            if (!Utils.isMultiValuesFieldEquals(mAdditional.getValues(), account.vcard == null ? null : (VCard.MultiValuesField)account.vcard.getFieldById("__custom__"))) {
                if (D) Log.d(LOG_TAG, "additional changed");
                return true;
            }

			String custom_address = mCustomAddress.getText().toString();
			String vcard_address  = account.vcard == null ? null : account.vcard.getFieldById("__address__") == null ? null : account.vcard.getFieldById("__address__").value;
			if (!Utils.isStringsEquals(custom_address, vcard_address)) {
				if (D) Log.d(LOG_TAG, "address changed");
				return true;
			}

			String details_address  = mCustomDetails.getText().toString();
			String vcard_details  = account.vcard == null ? null : account.vcard.getFieldById("__details__") == null ? null : account.vcard.getFieldById("__details__").value;
			if (!Utils.isStringsEquals(details_address, vcard_details)) {
				if (D) Log.d(LOG_TAG, "details changed details - " + details_address + "; cardDetails - " + vcard_details);
				return true;
			}

        }
		return false;
	}

	/**
	 * Returns true when it has taken over the back press by showing the discard dialog, and false
	 * when nothing changed so the host can handle back normally. Confirming resets the saved
	 * copies and finishes the activity.
	 */
	public boolean onBackPressed() {
		if (isDataChanged()) {
			VAlertDialogBuilder  ad = new VAlertDialogBuilder(getActivity());
			ad.setTitle(R.string.confirmation);
			ad.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
			ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
					if (account != null)
						account.resetSavedState();
					forceBackPressed();
				}
			});
			ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.show();
		} else {
			return false;
		}
		return true;
	}

    void forceBackPressed() {
        getActivity().finish();
    }

	protected void showSetAvatarMenu() {
		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		List<String> items = new ArrayList<>();
		// The "clear" item appears only when there is an image to clear: the staged bitmap if an
		// avatar is staged, otherwise the stored avatar_exists flag.
		boolean mCustomAvatar = account.use_saved_avatar ? account.avatar_saved_state != null : account.avatar_exists;
		if (mCustomAvatar) {
			items.add(getString(R.string.clear));
		}
		items.add(getString(R.string.take_picture));
		items.add(getString(R.string.take_photo));
		
		VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
		ListAdapter adapter = new AvatarMenuAdapter(getActivity(), items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			private static final int CLEAR_AVATAR = 0;
			private static final int GALLERY_AVATAR = 1;
			private static final int CAMERA_AVATAR = 2;
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Without an avatar the "clear" entry is not shown, so the list starts at the gallery item
				if (!mCustomAvatar) {
					position++;
				}
				Intent intent;
				switch (position) {
				case CLEAR_AVATAR:
					VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
					// When a staged avatar exists, clearing only drops the staged one and shows
					// the stored image again if there is one. Otherwise a null bitmap is staged,
					// so save sends update_avatar true with null bytes.
					if(account.use_saved_avatar){
						account.use_saved_avatar = false;
						account.avatar_saved_state = null;
						mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
						if (mImageLoader != null && account.avatar_exists)
							mImageLoader.loadSelfImage(mAvatar);
					} else {
						saveAvatar(null);
						mAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
					}
					break;
				case GALLERY_AVATAR:
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					// The picked image comes back as TAKE_PICTURE_REQUEST_CODE with its Uri in the
					// result data.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), TAKE_PICTURE_REQUEST_CODE);
					break;
				case CAMERA_AVATAR:
					takePhoto();
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}
	
	private void takePhoto() {
		// Without camera permission it only asks for it and returns. onRequestPermissionsResult
		// calls takePhoto again once every permission is granted.
		if(!UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity())){
			UtilsPermissions.Camera.requestPermissions(getActivity());
			return;
		}
		
		// Utils.takePhoto returns the target file path, which must be kept so the
		// TAKE_PHOTO_REQUEST_CODE result can open that file in the editor.
		mCurrentPhotoPath = Utils.takePhoto(getActivity(), this, TAKE_PHOTO_REQUEST_CODE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Other request codes are left to the superclass.
		if(requestCode == UtilsPermissions.Camera.requestId()){
			if(UtilsPermissions.isAllPermissionsGranted(grantResults)){
				takePhoto();
			}else{
				UtilsPermissions.Camera.showMissingPermissionError(getActivity());
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Shows each menu label in a one-line list row, reusing the recycled row when one is given.
	 */
	public class AvatarMenuAdapter extends ArrayAdapter<String> {
		public AvatarMenuAdapter(Context context, List<String> items) {
			super(context, android.R.layout.simple_list_item_1, items);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View returnedView = view;

			if (returnedView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				returnedView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			String item = getItem(position);
			
			TextView textView = (TextView)returnedView.findViewById(android.R.id.text1);
			textView.setText(item);

			return returnedView;
		}
	}

	/**
	 * Empty text fields give empty strings, not null, so isDataChanged compares "" against
	 * whatever the account stores.
	 */
	private VAccountName getCustomName() {
		VAccountName name = new VAccountName();

		name.first = mCustomFirstName.getText().toString();
		name.middle = mCustomMiddleName.getText().toString();
		name.last = mCustomLastName.getText().toString();

		return name;
	}

	private String getCustomNick() {
		return mCustomNickName.getText().toString();
	}

	/**
	 * Builds a card with five fields: the three multi-field values as returned by their editors,
	 * then address and details as normal fields. The ids match those read by bind and
	 * isDataChanged.
	 */
	private VCard getCustomVCard() {
		VCard vcard = new VCard();

		vcard.fields.add(mPhones.getValues());
		vcard.fields.add(mEmails.getValues());
		vcard.fields.add(mAdditional.getValues());

        VCard.Field field = new VCard.Field();
        field.type = VCard.FieldTypes.FIELD_TYPE_NORMAL.ordinal();
        field.id = "__address__";
		field.value = mCustomAddress.getText().toString();
        vcard.fields.add(field);

		VCard.Field detailsField = new VCard.Field();
		detailsField.type = VCard.FieldTypes.FIELD_TYPE_NORMAL.ordinal();
		detailsField.id = "__details__";
		detailsField.value = mCustomDetails.getText().toString();
		vcard.fields.add(detailsField);

		return vcard;
	}

	/**
	 * Picks the staged bitmap when an avatar is staged, otherwise the stored one, and encodes it
	 * as PNG. PNG is lossless, so the quality of 100 has no effect. It returns null when there is
	 * no bitmap or compression fails.
	 */
	private byte[] getImageByteArray() {
		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		if (account != null) {
			Bitmap bmp = null;
			if (account.use_saved_avatar) {
				Log.d(LOG_TAG, ">>> dbg images cached bitmap");
				bmp = account.avatar_saved_state;
			} else {
				bmp = account.avatar;
			}
			if (bmp != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				boolean result = bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				if (result) {
					return stream.toByteArray();
				}
			}
		}
		return null;
	}

	private void save() {
		Command.VAccountInfoCommand cmd = new Command.VAccountInfoCommand(Command.CommandId.ciSave);
		cmd.name = getCustomName();
		cmd.vcard = getCustomVCard();
		cmd.nick = getCustomNick();
        cmd.avatar = getImageByteArray();
		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		// Carries the staged flag, so the command tells whether the avatar bytes are a new choice,
		// including a staged clear with null bytes.
		cmd.update_avatar = account.use_saved_avatar;

		CommandDispatcher.getInstance().sendCommand(cmd);

		Toast.makeText(getActivity(), R.string.account_info_successfylly_saved, Toast.LENGTH_SHORT).show();
		getActivity().finish();
	}


	/**
	 * Sets the login as the toolbar subtitle, or an empty one without a vid, and draws the staged
	 * bitmap if present. It then fills every field from either the stored or the saved copies.
	 */
	private void bind(boolean useSavedState) {

		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		if (account != null) {
			if (account.vid != null)
				mToolbar.setSubtitle(account.vid.getLogin());
			else
				mToolbar.setSubtitle("");
			if(account.use_saved_avatar){
				if(account.avatar_saved_state != null){
					mAvatar.setImageBitmap(account.avatar_saved_state);
				}
			}

			if(useSavedState){
				// Unlike the other fields, the nickname uses nick_saved_state without falling back
				// to account.nick.
				mCustomNickName.setText(account.nick_saved_state);
			}else{
				mCustomNickName.setText(account.nick);
			}
			bindName(account, useSavedState);

			bindPhones(account, useSavedState);
			bindEmails(account, useSavedState);
			bindAddress(account, useSavedState);
            bindAdditional(account, useSavedState);
			bindDetails(account, useSavedState);
		}
	}

	private void bindName(VAccountInfo account, boolean useSavedState) {
		if (account != null) {
			VAccountName name = account.name;
			// The saved name is used only when one was recorded. Null parts show as empty text.
			if(useSavedState && account.name_saved_state != null)
				name = account.name_saved_state;
			if (name != null) {
				mCustomFirstName.setText(name.first != null ? name.first : "");
				mCustomMiddleName.setText(name.middle != null ? name.middle : "");
				mCustomLastName.setText(name.last != null ? name.last : "");
			}
		}
	}

	private void bindPhones(VAccountInfo account, boolean useSavedState) {
		if (account != null) {
			VCard vcard = account.vcard;
			if(useSavedState && account.vcard_saved_state != null)
				vcard = account.vcard_saved_state;
			if (vcard != null) {
				mPhones.setImage(R.drawable.vector_call_outline);
				mPhones.bindCustom("__phones__", vcard);
			}
		}
	}

	private void bindAddress(VAccountInfo account, boolean useSavedState) {
		// Clearing first means a card without an "__address__" field leaves the box empty instead
		// of keeping old text. bindDetails does the same for "__details__".
		mCustomAddress.setText("");
		if (account != null) {
			VCard vcard = account.vcard;
			if(useSavedState && account.vcard_saved_state != null)
				vcard = account.vcard_saved_state;
			if (vcard != null) {
				VCard.Field field = vcard.getFieldById("__address__");
				if (field != null)
					mCustomAddress.setText(field.value);
			}
		}
	}

	private void bindDetails(VAccountInfo account, boolean useSavedState) {
		mCustomDetails.setText("");
		if (account != null) {
			VCard vcard = account.vcard;
			if(useSavedState && account.vcard_saved_state != null)
				vcard = account.vcard_saved_state;
			if (vcard != null) {
				VCard.Field field = vcard.getFieldById("__details__");
				if (field != null)
					mCustomDetails.setText(field.value);
			}
		}
	}

	private void bindEmails(VAccountInfo account, boolean useSavedState) {
		if (account != null) {
			VCard vcard = account.vcard;
			if(useSavedState && account.vcard_saved_state != null)
				vcard = account.vcard_saved_state;
			if (vcard != null) {
				mEmails.setImage(R.drawable.email);
				mEmails.bindCustom("__mails__", vcard);
			}
		}
	}

    private void bindAdditional(VAccountInfo account, boolean useSavedState) {
        if (account != null) {
			VCard vcard = account.vcard;
			if(useSavedState && account.vcard_saved_state != null)
				vcard = account.vcard_saved_state;
            if (vcard != null) {
                mAdditional.setImage(R.drawable.vector_edit_outline);
                mAdditional.bindCustom("__custom__", vcard);
            }
        }
    }

	/**
	 * Stages the bitmap without sending it. The listener is detached so a stored image arriving
	 * from the cache cannot replace the staged one. A null bitmap stages a cleared avatar.
	 */
	private void saveAvatar(Bitmap bmp) {
		if (mImageLoader != null)
			mImageLoader.setListener(null);
		
		VAccountInfo account = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		if (account != null) {
			account.use_saved_avatar = true;
			account.avatar_saved_state = bmp;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Results other than RESULT_OK are ignored here, but every result still reaches the
		// superclass at the end.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case TAKE_PHOTO_REQUEST_CODE:{
				openPhotoEditor(mCurrentPhotoPath);
				break;
			}case TAKE_PICTURE_REQUEST_CODE:{
				// The gallery Uri is copied to a temporary file so the editor receives a file
				// path, as it does for a camera shot.
				Uri uri = data.getData();
				String fileName = FilesUtils.getFileNameFromUri(getActivity(), uri);
				mCurrentPhotoPath = FilesUtils.getTmpFileCopy(getActivity(), uri, fileName);
				openPhotoEditor(mCurrentPhotoPath);
				break;
			}case EDIT_PHOTO_REQUEST_CODE:
				if(data.getIntExtra("Cancellation", 0) == 1){
					mCurrentPhotoPath = null;
					break;
				}
				
				GalleryImageEditorActivity.SelectedFiles result = ((GalleryImageEditorActivity.SelectedFiles)data.getParcelableExtra("SelectedFiles"));
				// When the extra is absent, reduction defaults to on. Only the first returned file
				// becomes the avatar.
				final boolean reducePhoto = data.getBooleanExtra("ReducePhotoStatus", true);
				ArrayList<String> files = result.getSelectedFilesResult(reducePhoto, getContext());
				
				if(files != null && files.size() > 0){
					mCurrentPhotoPath = files.get(0);

					if (D)
						Log.d(LOG_TAG, "TAKE_PHOTO_REQUEST_CODE " + mCurrentPhotoPath);
					
					if (D) {
						// Decodes only the image bounds, with no pixel memory, just to log size
						// and file kilobytes.
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inJustDecodeBounds=true;
						BitmapFactory.decodeFile(mCurrentPhotoPath,options);
						
						Log.d(LOG_TAG, "saveAvatar w-" + options.outWidth + "x" + options.outHeight + "; " + new File(mCurrentPhotoPath).length()/1024 + "Kb");
					}
					
					// A null result from processAvatar leaves the avatar unchanged.
					Bitmap bmp = BitmapUtils.processAvatar(mCurrentPhotoPath);
					if(bmp != null){
						saveAvatar(bmp);
						// onStart has already bound the view, so the pending bitmap is drawn here.
						mAvatar.setImageBitmap(bmp);
					}
					
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void openPhotoEditor(String photoPath) {
		// With a null or empty path the editor is not opened and an error is logged. A null
		// selection from makeSelectedFiles also aborts.
		if (photoPath != null && !photoPath.isEmpty()) {
			final Context app_context = getActivity().getApplicationContext();
			GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(photoPath, app_context);
			if(selectedFiles == null){
				return;
			}
			
			// Opens the editor for a single image with the selection view and quality choice
			// hidden. Its result comes back as EDIT_PHOTO_REQUEST_CODE.
			Intent intent = new Intent(app_context, GalleryImageEditorActivity.class);
			intent.putExtra("SelectedFiles", selectedFiles);
			intent.putExtra("HideSelectedImagesView", true);
			intent.putExtra("HideQualitySelection", true);
			intent.putExtra("SendButtonTitle", "OK");
			startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
		} else
			Log.e("accountinfo", "FileName is empty!");
	}
}
