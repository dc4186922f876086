/*
 * Edits the nickname and avatar of the contact named by the "VID" intent extra, and finishes at
 * once if that contact is not in the VContactList. Display data comes from the VContactInfo in
 * VDataStore, keyed by mVid.toString(true). A pending avatar edit (a new bitmap, or null for
 * clear) lives in that object's use_saved_avatar and avatar_saved_state, which lets it survive
 * recreation and feed both isDataChanged and save; the typed nickname survives through the
 * instance-state bundle. A new avatar comes from the gallery or the camera, passes through
 * GalleryImageEditorActivity, and becomes the pending bitmap; the Save menu item sends a
 * VContactInfoCommand, and backing out with changes asks first and then resets the pending state.
 */
package com.belmedex.client.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VContactInfo;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.ImageResizer;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupChatInfoEditorActivity extends BaseActivity {

    private final boolean mDebug = false;
    private static final String LOG_TAG = "GChatInfoEditor";

    private EditText mNicknameView;

    private ImageView mAvatarView;
    /**
     * Request codes that onActivityResult uses to tell the three avatar flows apart.
     */
    protected static final int TAKE_PICTURE_REQUEST_CODE = 243;
    protected static final int TAKE_PHOTO_REQUEST_CODE = 244;
    protected static final int EDIT_PHOTO_REQUEST_CODE = 245;
    /**
     * The path of the image currently moving through the camera, pick and editor flow.
     */
    private String mCurrentPhotoPath;

    private VID mVid;
    private ImageLoader mImageLoader;

    /**
     * Transparent to 55-alpha black; the two drawables run this gradient in opposite directions.
     */
    private final int[] mGradientColors = new int[]{0x00000000, 0x55000000};
    private GradientDrawable mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mGradientColors);
    private GradientDrawable mActionBarGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mGradientColors);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupchatinfo_editor);
        // A floating window keeps free rotation, while the full-screen layout is locked to
        // portrait.
        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mAvatarView = (ImageView) findViewById(R.id.avatar_view);

        ImageView v = (ImageView) findViewById(R.id.change_avatar);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSetAvatarMenu();
            }
        });

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundDrawable(mActionBarGradientDrawable);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_alwayswhite_24dp);
        toolbar.inflateMenu(R.menu.options_contactinfo_editor);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The save runs before finish, so the command is already dispatched when the
                // screen closes.
                if (item.getItemId() == R.id.menu_save) {
                    save();
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });

        mNicknameView = (EditText) findViewById(R.id.nickname_view);

        // Succeeds only when the extra parses to a VID and the contact list holds that contact.
        // finish() does not leave onCreate, so it returns right after.
        boolean success = false;
        if (getIntent() != null) {
            if (getIntent().getStringExtra("VID") != null) {
                String vid = getIntent().getStringExtra("VID");
                // fromString can give null, which the check below turns into a failed open.
                mVid = VID.fromString(vid);

                VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                VContactList.ContactItem item = null;
                if (mVid != null) {
                    // Contacts are looked up by fullID, the same key the image listener compares
                    // against.
                    item = contactList.getContact(mVid.fullID());
                    if (item != null) {
                        toolbar.setTitle(item.formatNickName());
                        success = true;
                    }
                }
            }
        }
        if (!success) {
            if (getActivity() != null) getActivity().finish();
            return;
        }

        mImageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getSupportFragmentManager(),
                "ContactInfoFragmentCacheTag", -1, Android.getDisplayWidth());

        // A null contactInfo leaves the fields empty on first creation; loadAvatar is then skipped
        // as well.
        VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        // On first creation the fields come from the store. After recreation the nickname comes
        // from the bundle and the avatar from any pending edit, so unsaved changes are not
        // overwritten.
        if (savedInstanceState == null) {
            bind(contactInfo);
        } else {
            mNicknameView.setText(savedInstanceState.getString(KEY_NICK));
            mNicknameView.setSelection(mNicknameView.getText().length());

            if (contactInfo != null) {
                if (contactInfo.use_saved_avatar) {
                    saveAvatar(contactInfo.avatar_saved_state);
                } else {
                    loadAvatar();
                }
            }
        }
    }

    /**
     * The bundle key for the typed nickname across recreation.
     */
    private static final String KEY_NICK = "nick";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NICK, mNicknameView.getText().toString());
    }

    /**
     * The contact counts as changed when the field differs from the shown nickname or any avatar
     * edit is pending, including a pending clear. Example: customNick "Bob" with nick "rob" shows
     * "Bob", so typing nothing leaves it unchanged.
     */
    private boolean isDataChanged() {
        VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        if (contactInfo != null) {
            String nick = (Utils.checkString(contactInfo.customNick))?contactInfo.customNick:contactInfo.nick;
            if (!mNicknameView.getText().toString().equals(nick)) {
                    return true;
            }
            if (contactInfo.use_saved_avatar) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The confirmation appears only when isDataChanged finds an edit; otherwise the default
        // back behaviour runs.
        if (isDataChanged()) {
            VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.confirmation);
            builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
                    if (contactInfo != null) {
                        // Dropping the pending avatar here keeps a discarded edit from reappearing
                        // the next time this contact's editor opens.
                        contactInfo.resetSavedState();
                    }
                    forceBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finishes directly and skips the change check in onBackPressed, which would otherwise show
     * the dialog again.
     */
    void forceBackPressed() {
        getActivity().finish();
    }

    private void bind(VContactInfo contactInfo) {

        if (contactInfo != null) {

            // A customNick that passes Utils.checkString takes priority over the plain nick, in
            // the same way as in isDataChanged.
            String nick = (Utils.checkString(contactInfo.customNick))?contactInfo.customNick:contactInfo.nick;

            mNicknameView.setText(nick);
            mNicknameView.setSelection(mNicknameView.getText().length());

                loadAvatar();
        }
    }

    /**
     * The private avatar wins (last argument true), then the public one (false), then a letter
     * tile. Nothing changes if the loader, the VID or the contact is missing.
     */
    private void loadAvatar() {
        if (mImageLoader != null && mVid != null) {
            VContactList.ContactItem contactItem = getContact();

            if (contactItem != null) {
                if (contactItem.private_avatar_exists) {
                    mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatarView, true);
                } else if (contactItem.avatar_exists) {
                    mImageLoader.loadContactImage("contactinfo", VCContactList.getContact(mVid.fullID()), mAvatarView, false);
                } else {
                    setLetterDrawable();
                }
            }
        }
    }

    private void setLetterDrawable() {
        VContactList.ContactItem contactItem = getContact();
        if (contactItem != null) {
            // The tile is half the display width on each side, with the letter taking 0.3 of the
            // tile.
            int size = Android.getDisplayWidth()/2;
            LetterTileDrawable letterTileDrawable =  LetterTileDrawable.createLetterTileDrawable(this,
                    contactItem.formatNickName(),
                    contactItem.getLogin(),
                    size,size,
                    LetterTileDrawable.Type.Letter);
            letterTileDrawable.setLetterToTileRatio(0.3f);
            mAvatarView.setImageDrawable(letterTileDrawable);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The loader is released with the activity; it may be null if onCreate finished early.
        ImageLoaderUtils.destroy(mImageLoader);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoaderUtils.resume(mImageLoader);

        // The listener is attached on each resume, so cache hits for this contact refresh the
        // avatar.
        if (mImageLoader != null) mImageLoader.setListener(mListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderUtils.pause(mImageLoader);
    }

    private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {

        @Override
        public void imageAddedToCache(final String url) {

            // Reacts only when the cached image is this contact's. Only the stored avatar is
            // reloaded, and not while an avatar edit is pending.
            if (mVid != null && mVid.fullID().equals(url)) {
                VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
                if (contactInfo != null && !contactInfo.use_saved_avatar) {
                    loadAvatar();
                }
            }
        }
    };

    /**
     * The nickname is always sent. The avatar goes along only when an edit is pending, and a
     * pending clear sends update_avatar true with a null custom_avatar, because getImageByteArray
     * returns null for a null bitmap.
     */
    private void save() {
        VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        if (contactInfo != null) {

            Command.VContactInfoCommand command = new Command.VContactInfoCommand(Command.CommandId.ciSave, mVid.fullID());
            command.custom_nick = mNicknameView.getText().toString();

            if (contactInfo.use_saved_avatar) {
                command.update_avatar = true;
                command.custom_avatar = getImageByteArray(contactInfo.avatar_saved_state);
            }
            CommandDispatcher.getInstance().sendCommand(command);

            Toast.makeText(getActivity(), R.string.contact_info_successfylly_saved, Toast.LENGTH_SHORT).show();

            // Clearing the pending state after sending means isDataChanged no longer reports the
            // avatar.
            contactInfo.resetSavedState();
        }
    }

    private VContactList.ContactItem getContact() {
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        // Gives null when the store has no contact list, and callers treat that as no contact.
        if (contactList == null) {return null;}
        return contactList.getContact(mVid.fullID());
    }

    /**
     * Lists "clear" only when a private avatar exists, followed by pick-picture and take-photo.
     */
    protected void showSetAvatarMenu() {

        final VContactList.ContactItem contactItem = getContact();
        // If the contact vanished, the editor closes rather than showing the menu.
        if (contactItem == null) {finish();return;}

        final boolean hasCustomAvatar = contactItem.private_avatar_exists;

        List<String> strings = new ArrayList<>();
        if (hasCustomAvatar) {
            strings.add(getString(R.string.clear));
        }
        strings.add(getString(R.string.take_picture));
        strings.add(getString(R.string.take_photo));

        VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
        builder.setAdapter(new AvatarMenuAdapter(getActivity(), strings), new DialogInterface.OnClickListener() {
            private final static int CLEAR_AVATAR = 0;

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // without the "clear" entry the list starts one position later
                if (!hasCustomAvatar) which += 1;
                // Example: with no custom avatar, tapping the first entry (take picture) gives
                // which 0, shifted to 1, and opens the picker.
                switch (which) {
                    case CLEAR_AVATAR: {
                        // A null bitmap records a pending clear that save later sends.
                        saveAvatar(null);
                        setLetterDrawable();
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // The picked image comes back in onActivityResult under
                        // TAKE_PICTURE_REQUEST_CODE.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), TAKE_PICTURE_REQUEST_CODE);
                        break;
                    }
                    case 2: {
                        takePhoto();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Binds each menu string into text1 of the stock one-line list row, reusing convertView when
     * given.
     */
    private class AvatarMenuAdapter extends ArrayAdapter<String> {

        AvatarMenuAdapter(Context context, List<String> strings) {
            super(context, android.R.layout.simple_list_item_1, strings);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            String data = getItem(position);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(data);
            return view;
        }
    }

    /**
     * Marks an avatar edit as pending and shows it. Null means clear, which shows the letter tile.
     * Display exceptions are swallowed, but the pending state is set before them.
     */
    private void saveAvatar(Bitmap bitmap) {
        VContactInfo contactInfo = VDataStore.getInstance().obtainObject(VContactInfo.class, mVid.toString(true));
        if (contactInfo != null) {
            contactInfo.use_saved_avatar = true;
            contactInfo.avatar_saved_state = bitmap;
            try {
                if (contactInfo.avatar_saved_state != null) {
                    mAvatarView.setImageBitmap(contactInfo.avatar_saved_state);
                } else {
                    setLetterDrawable();
                }
            } catch (Exception ex) {
            }


        }
    }

    /**
     * The returned path is kept so the result handler can pass it to the editor. Without
     * permission it only requests it, and onRequestPermissionsResult calls this again once all are
     * granted.
     */
    private void takePhoto() {
        boolean canTakePhoto = UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity());
        if (canTakePhoto) {
            mCurrentPhotoPath = Utils.takePhoto(this, null, TAKE_PHOTO_REQUEST_CODE);
        } else {
            UtilsPermissions.Camera.requestPermissions(getActivity());
        }
    }

    /**
     * Opens GalleryImageEditorActivity on one file, with the selection view and quality choice
     * hidden and an "OK" send button. An empty name or a failed makeSelectedFiles stops the flow
     * quietly.
     */
    private void openPhotoEditor(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            Log.e(LOG_TAG, "FileName is empty!");
            return;
        }

        Context context = getActivity().getApplicationContext();

        GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(fileName, context);

        if (selectedFiles == null) {
            return;
        }

        final Intent intent = new Intent(context, GalleryImageEditorActivity.class);
        intent.putExtra("SelectedFiles", selectedFiles);
        intent.putExtra("HideSelectedImagesView", true);
        intent.putExtra("HideQualitySelection", true);
        intent.putExtra("SendButtonTitle", "OK");
        startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests other than the camera one are passed to the superclass unchanged.
        if (requestCode == UtilsPermissions.Camera.requestId()) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                takePhoto();
            } else {
                UtilsPermissions.Camera.showMissingPermissionError(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the 95 quality argument has no effect. A
     * null bitmap or a failed compress gives null.
     */
    private byte[] getImageByteArray(Bitmap bitmap) {
        byte[] byteArray = null;

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream);

            if (success) {
                byteArray = stream.toByteArray();
            }
        }

        return byteArray;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result goes straight to the superclass
        // call below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST_CODE: {
                    openPhotoEditor(mCurrentPhotoPath);
                    break;
                }
                case TAKE_PICTURE_REQUEST_CODE: {
                    // The picked URI is copied to a temporary file so that the editor receives a
                    // file path.
                    Uri photoUri = data.getData();
                    String fileName = FilesUtils.getFileNameFromUri(getActivity(), photoUri);
                    mCurrentPhotoPath = FilesUtils.getTmpFileCopy(getActivity(), photoUri, fileName);
                    openPhotoEditor(mCurrentPhotoPath);
                    break;
                }
                case EDIT_PHOTO_REQUEST_CODE: {
                    // The editor can return RESULT_OK and still report cancellation with
                    // Cancellation set to 1; the flow then ends and the path is cleared.
                    int cancellation = data.getIntExtra("Cancellation", 0);
                    if (cancellation == 1) {
                        mCurrentPhotoPath = null;
                        break;
                    }
                    GalleryImageEditorActivity.SelectedFiles selectedFiles = data.getParcelableExtra("SelectedFiles");
                    // When the extra is absent, reducePhotoStatus defaults to true.
                    boolean reducePhotoStatus = data.getBooleanExtra("ReducePhotoStatus", true);

                    List<String> resFiles = selectedFiles.getSelectedFilesResult(reducePhotoStatus, this);

                    if (resFiles != null && resFiles.size() > 0) {
                        // Only the first result file is used, decoded with 960 as both the width
                        // and the height limit, and made the pending avatar.
                        mCurrentPhotoPath = resFiles.get(0);
                        int maxSize = 960;
                        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(mCurrentPhotoPath, maxSize, maxSize, null);
                        saveAvatar(bitmap);
                    }
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getBelmedexEntity() {
        // This editor gives no entity name, unlike FilesCopyActivity.
        return null;
    }

}
