/*
 * Shows the signed-in user's own profile and subscription in a collapsing-header screen, and lets
 * the user replace or clear the profile avatar. Profile and subscription objects are read from the
 * VDataStore singleton and drawn by the two bind overloads; this activity registers as the store's
 * change listener between onStart and onStop, so later updates redraw the same views. Button taps,
 * avatar saves and the final close are sent as Command objects through CommandDispatcher. The
 * avatar flow runs through chained activity results: a gallery pick or camera shot goes to the
 * image editor, and the edited file is turned into a bitmap, compressed to PNG and sent in a save
 * command. The activity also finishes early in onCreate when the store has no instance.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.Button;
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
import com.belmedex.client.model.VAccountInfo;
import com.belmedex.client.model.VAccountName;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements VDataChangeListener so that store updates delivered to onDataChange re-run the bind
 * overloads on the already inflated views.
 */
public class AccountInfoActivity extends BaseActivity implements VDataChangeListener {
    private static final String LOG_TAG = "AccountInfoActivity";

    /**
     * Keys passed to VCard.getFieldById; each selects the vcard field drawn into one profile
     * section (phones, address, details, mails, custom).
     */
    public static final String PHONES_FIELD_ID = "__phones__";
    public static final String ADDRESS_FIELD_ID = "__address__";
    public static final String DETAILS_FIELD_ID = "__details__";
    public static final String MAILS_FIELD_ID = "__mails__";
    public static final String CUSTOM_FIELD_ID = "__custom__";

    private Toolbar mToolbar;
    private MenuItem mEditMenuItem;
    private FrameLayout mPhonesLayout;
    private LinearLayout mPhonesInfoLayout;
    private FrameLayout mEmailsLayout;
    private LinearLayout mEmailsInfoLayout;
    private FrameLayout mAddressLayout;
    private FrameLayout mCommentsLayout;
    private FrameLayout mCustomLayout;
    private LinearLayout mCustomInfoLayout;
    private LinearLayout mContactInfoInfoLayout;
    private ImageView mContactAvatar;
    private ImageLoader mImageLoader;
	/**
	 * Set only by the toolbar home button and the back key, so onDestroy sends the close command
	 * only when the user left the screen and not on other destroys.
	 */
	private boolean mCloseFlag;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private TextView mSubscriptionName;
    private Button mUpgradeButton;
    private Button mSubscriptionCart;
    private TextView mBalanceValue;
    private ImageView mIcon;
    private TextView mPaidTo;
    private TextView mPaidTill;
    private TextView mTextStatus;
	private ContactInfoDialog mContactInfoDialog;
    private Button mDepositButton;

    /**
     * Transparent to black at alpha 85; both drawables below share these two stops so the header
     * text and toolbar icons stay readable over a light avatar.
     */
    private final int[] mGradientColors = {
            Color.TRANSPARENT, Color.argb(85, 0, 0, 0)
    };
    /**
     * TOP_BOTTOM darkens towards the bottom edge of the title area, while the toolbar copy below
     * uses BOTTOM_TOP and darkens towards the top of the screen.
     */
    private GradientDrawable mTitleGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mGradientColors);
    private GradientDrawable mActionBarGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mGradientColors);

    /**
     * Maps a subscription icon key to a drawable; bind(VSubscriptions) sets an icon only for keys
     * found here and otherwise falls back per plan.
     */
    private static HashMap<String, Integer> mIcons = new HashMap<String, Integer>();
    static {
        mIcons.put("belmedex_free", R.drawable.logo_free);
        mIcons.put("belmedex_pro", R.drawable.logo_pro);
    }
    /**
     * Status text colors keyed by SubscriptionStatus ordinal; the map is static but filled in
     * every onCreate, which simply overwrites the same keys with the same values.
     */
    private static HashMap<Integer, Integer> mStColors = new HashMap<Integer, Integer>();

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Edit opens the separate editor activity; home marks a user close before finishing so
     * onDestroy sends ciClose.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_contactinfo_edit: {
                final Intent intent = new Intent(getActivity(), AccountInfoEditorActivity.class);
                startActivity(intent);
                return true;
            }
            case android.R.id.home: {
                mCloseFlag = true;
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the views in a fixed order: colors and window mode, image loader, toolbar, header
     * listeners, then the store check and the first profile bind. Subscription data is not bound
     * here but in onResume, after the subscription views have been found below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        // Each status ordinal gets its own color resource, looked up later when the status text is
        // painted.
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionWaitingPayment.ordinal(),
                getResources().getColor(R.color.cSubscriptionWaitingPayment));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionTrial.ordinal(),
                getResources().getColor(R.color.cSubscriptionTrial));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionGranted.ordinal(),
                getResources().getColor(R.color.cSubscriptionGranted));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionRunsOut.ordinal(),
                getResources().getColor(R.color.cSubscriptionRunsOut));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionLoyality.ordinal(),
                getResources().getColor(R.color.cSubscriptionLoyality));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionError.ordinal(),
                getResources().getColor(R.color.cSubscriptionError));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionReserved.ordinal(),
                getResources().getColor(R.color.cSubscriptionReserved));
        mStColors.put(VSubscriptions.SubscriptionStatus.SubscriptionClosed.ordinal(),
                getResources().getColor(R.color.cSubscriptionClosed));

        // Tablets or similar layouts get a floating window; otherwise orientation is fixed to
        // portrait.
        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        } else {
            // Lock in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        findViewById(R.id.subscriptions_layout).setVisibility(View.VISIBLE);

        // The loader may be null, so every later use is guarded or goes through ImageLoaderUtils.
        mImageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getSupportFragmentManager(),
                "VAccountInfoFragmentCache", -1, Android.getDisplayWidth());
	if(mImageLoader != null)
	        mImageLoader.setImageFadeIn(true);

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

        // The action bar exists only after setSupportActionBar, and getSupportActionBar can still
        // return null, hence the check before enabling the up arrow.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setPadding(0, 0, 0, 0);

        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Toolbar icons switch to the white variants while most of the header is still visible
                final double k = 0.6d;
                // verticalOffset runs from 0 (fully expanded) down to minus the total scroll range.
                // With a range of 500 the threshold is verticalOffset >= -290: at -280 it gives 20
                // and the icons stay white, at -295 it gives 5 and they switch to the dark variants.
                final boolean isMenuAlwaysWhite = verticalOffset + appBarLayout.getTotalScrollRange() * k >= 10.0d;

                if (mIsAlwaysWhite != isMenuAlwaysWhite) {
                    mIsAlwaysWhite = isMenuAlwaysWhite;
                    updateMenuItems();
                }
            }
        });

        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mContactAvatar = (ImageView) findViewById(R.id.contact_avatar);
        // The photo button opens the clear/gallery/camera chooser built in showSetAvatarMenu.
        findViewById(R.id.set_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetAvatarMenu();
            }
        });
        // Attaches the two gradient drawables declared as fields to the toolbar strip and the
        // title strip.
        findViewById(R.id.toolbar_background).setBackgroundDrawable(mActionBarGradientDrawable);
        findViewById(R.id.title_background).setBackgroundDrawable(mTitleGradientDrawable);

        // Without a data store there is nothing to show, so the activity finishes before binding;
        // the return keeps the subscription views below from being set up.
        if(VDataStore.getInstance() == null) {
            finish();
            return;
        }

        // Draws name, contact sections and avatar right away; onResume binds again along with the
        // subscription data.
        bind(VDataStore.getInstance().obtainObject(VAccountInfo.class));

        mSubscriptionName = (TextView) findViewById(R.id.subscriptions_subscription_name);
        mBalanceValue = (TextView) findViewById(R.id.subscriptions_balance_value);
        mIcon = (ImageView) findViewById(R.id.subscriptions_icon);
        mPaidTo = (TextView) findViewById(R.id.subscriptions_subscription_paidto);
        mPaidTill = (TextView) findViewById(R.id.subscriptions_subscription_paidtill);
        mTextStatus = (TextView) findViewById(R.id.subscriptions_subscription_text_status);
        mDepositButton = (Button) findViewById(R.id.deposit_button);
        // Each of the three subscription buttons only sends a VSubscriptionCommand with its own
        // id; the screen itself does not change until new data arrives through onDataChange.
        mDepositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VSubscriptionCommand c = new Command.VSubscriptionCommand(Command.CommandId.ciDepositFunds);
                CommandDispatcher.getInstance().sendCommand(c);
            }
        });
        mUpgradeButton = (Button) findViewById(R.id.upgrade_button);
        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VSubscriptionCommand c = new Command.VSubscriptionCommand(Command.CommandId.ciUpgradeSubscription);
                CommandDispatcher.getInstance().sendCommand(c);
            }
        });
        mSubscriptionCart = (Button) findViewById(R.id.subscriptions_cart);
        mSubscriptionCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VSubscriptionCommand c = new Command.VSubscriptionCommand(Command.CommandId.ciGoToWebLogin);
                CommandDispatcher.getInstance().sendCommand(c);
            }
        });
        // Starts with upgrade, cart and paid-to rows hidden and empty; bind(VSubscriptions) shows
        // the ones that apply to the current plan.
        mUpgradeButton.setVisibility(View.GONE);
        mSubscriptionCart.setVisibility(View.GONE);
        mUpgradeButton.setVisibility(View.GONE);
        mPaidTo.setVisibility(View.GONE);
        mPaidTill.setVisibility(View.GONE);
        mPaidTo.setText("");
        mPaidTill.setText("");
        mTextStatus.setText("");

    }

    /**
     * Inflates the shared contact-info menu, hides the security entry that does not apply to one's
     * own account, and keeps the edit item so its icon can follow the header collapse.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contactinfo_main, menu);

        menu.findItem(R.id.menu_contactinfo_security).setVisible(false);

        mEditMenuItem = menu.findItem(R.id.menu_contactinfo_edit);

        updateMenuItems();
        return true;
    }

    /**
     * Starts true to match a fully expanded header; the offset listener flips it and calls
     * updateMenuItems only when it changes.
     */
    private boolean mIsAlwaysWhite = true;

    /**
     * Picks the white or dark back arrow and edit icon from mIsAlwaysWhite; the edit item is null
     * until onCreateOptionsMenu has run, hence the check.
     */
    private void updateMenuItems() {
        mToolbar.setNavigationIcon(mIsAlwaysWhite ? R.drawable.vector_ic_arrow_back_alwayswhite_24dp : R.drawable.vector_ic_arrow_back_24dp);
        if (mEditMenuItem != null) mEditMenuItem.setIcon(mIsAlwaysWhite ? R.drawable.vector_edit_outline_alwayswhite : R.drawable.vector_edit_outline);
    }

	/**
	 * Sends ciClose only after a user close, closes any open contact dialog, then releases the
	 * image loader.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        if(mCloseFlag) {
            final Command.VAccountInfoCommand c = new Command.VAccountInfoCommand(Command.CommandId.ciClose);
            CommandDispatcher.getInstance().sendCommand(c);
        }
        dismissDialogs();
		ImageLoaderUtils.destroy(mImageLoader);
	}

	/**
	 * Finds the contact dialog by the tag used in showContactInfoDialog and dismisses it; any
	 * exception from the dismiss is swallowed so teardown continues.
	 */
	private void dismissDialogs()
	{
		try {
			Fragment frg = null;
			frg = getSupportFragmentManager().findFragmentByTag("ContactInfoDialog");
			if(frg != null)
				((ContactInfoDialog) frg).dismiss();
		} catch (Exception e) {
		}
	}

    /**
     * Resumes the loader paused in onPause and re-attaches mListener so finished avatar downloads
     * trigger a rebind, then redraws both data objects from the store.
     */
    @Override
    public void onResume() {
        super.onResume();

        ImageLoaderUtils.resume(mImageLoader);
        if(mImageLoader != null)
            mImageLoader.setListener(mListener);
        bind(VDataStore.getInstance().obtainObject(VAccountInfo.class));
        bind(VDataStore.getInstance().obtainObject(VSubscriptions.class));
    }

    /**
     * Fills the subscription card; a null object changes nothing, and a null subscription leaves
     * name, status and buttons untouched but still updates the balance text.
     */
    private void bind(VSubscriptions data) {
        if(data != null)
        {
            if(data.subscription != null)
            {
                mSubscriptionName.setText(data.subscription.name);
                mTextStatus.setText(data.subscription.textStatus);
                // The color comes from mStColors under key status + 1; for example a status of 0
                // reads the entry stored under ordinal 1 in onCreate.
                mTextStatus.setTextColor(mStColors.get(data.subscription.status + 1));

                // Only known icon keys set an image here; the plan branches below set a default
                // icon only when the key itself is null.
                if (mIcons.containsKey(data.subscription.icon))
                    mIcon.setImageResource(mIcons.get(data.subscription.icon));

                // No plan hides upgrade, cart and the balance value; the balance text is still set
                // below even though it is hidden.
                if(data.subscription.plan == null)
                {
                    mUpgradeButton.setVisibility(View.GONE);
                    mSubscriptionCart.setVisibility(View.GONE);
                    mBalanceValue.setVisibility(View.GONE);
                }
				else if(data.subscription.plan.equals("free"))
                {
                    // The free plan offers the upgrade button and hides the cart.
                    mUpgradeButton.setVisibility(View.VISIBLE);
                    mSubscriptionCart.setVisibility(View.GONE);
                    if (data.subscription.icon == null)
                        mIcon.setImageResource(mIcons.get("belmedex_free"));
                }
                else
                {
                    // Any other plan hides upgrade and shows the cart; the paid-to date is shown
                    // only for the "pro" plan with a non-null paidTo.
                    if(data.subscription.paidTo != null && data.subscription.plan.equals("pro")) {
                        mPaidTo.setVisibility(View.VISIBLE);
                        mPaidTill.setVisibility(View.VISIBLE);

                        // Formats the date as year-month-day, e.g. "2020-03-15" style, with the
                        // default locale of SimpleDateFormat.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        mPaidTo.setText(df.format(data.subscription.paidTo));
                    }
                    mUpgradeButton.setVisibility(View.GONE);
                    mSubscriptionCart.setVisibility(View.VISIBLE);
                    if (data.subscription.icon == null)
                        mIcon.setImageResource(mIcons.get("belmedex_pro"));
                }
            }

            // Two decimals and the currency, with "USD" shown as "$": a balance of 12.5 in USD
            // gives "12.50 $", and in "EUR" gives "12.50 EUR"; the decimal separator follows the
            // device locale.
            mBalanceValue.setText(String.format(Locale.getDefault(), "%.2f %s",
                    data.balance, ("USD".equals(data.currency) ? "$" : data.currency)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderUtils.pause(mImageLoader);
    }

    /**
     * A back press counts as a user close, like the home button, so onDestroy sends ciClose.
     */
    @Override
    public void onBackPressed() {
        mCloseFlag = true;
        super.onBackPressed();
    }

    /**
     * Registers for store changes only while visible; onStop removes the same registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Routes a changed object to the matching bind overload by type; objects of any other type are
     * ignored.
     */
    @Override
    public void onDataChange(Object obj) {
        if (obj instanceof VSubscriptions)
        {
            bind((VSubscriptions) obj);
        }
        else if( obj instanceof VAccountInfo)
        {
            bind((VAccountInfo)obj);
        }
    }

	// set photo
    protected static final int TAKE_PICTURE_REQUEST_CODE = 243;
    /**
     * Three distinct request codes let onActivityResult tell a gallery pick, a camera shot and an
     * editor result apart.
     */
    protected static final int TAKE_PHOTO_REQUEST_CODE  = 244;
    protected static final int EDIT_PHOTO_REQUEST_CODE  = 245;
    /**
     * Path of the file to edit or save: set by takePhoto, by the gallery copy, or by the editor
     * result, and cleared when the editor is cancelled.
     */
    private String mCurrentPhotoPath;

    /**
     * Builds the avatar chooser; the "clear" entry is listed first and only when the account
     * already has a custom avatar.
     */
    protected void showSetAvatarMenu() {

        // Reads the flag from the store each time the menu opens, so the menu matches the latest
        // profile data.
        final boolean hasCustomAvatar = VDataStore.getInstance().obtainObject(VAccountInfo.class).avatar_exists;

        final List<String> menuList = new ArrayList<>();
        if (hasCustomAvatar) {
            menuList.add(getString(R.string.clear));
        }
        menuList.add(getString(R.string.take_picture));
        menuList.add(getString(R.string.take_photo));

        final VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
        builder.setAdapter(new AvatarMenuAdapter(getActivity(), menuList), new DialogInterface.OnClickListener() {
            // Positions in the full three-entry list; the click handler maps a shorter list onto
            // these values.
            private static final int CLEAR_AVATAR = 0;
            private static final int GALLERY_AVATAR = 1;
            private static final int CAMERA_AVATAR = 2;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the clear entry the list has two rows, so which 0 becomes GALLERY_AVATAR
                // (1) and which 1 becomes CAMERA_AVATAR (2).
                int index = which;
                // Without a custom avatar the "clear" entry is absent, so shift the index
                if (! hasCustomAvatar) {
                    ++index;
                }

                switch (index) {
                    case CLEAR_AVATAR: {
                        // Clearing sends a save with a null avatar and shows the default outline
                        // image at once instead of waiting for a reload.
                        saveAvatar(null);
                        mContactAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_256dp);
                        break;
                    }
                    case GALLERY_AVATAR: {
                        final Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // The gallery pick comes back under TAKE_PICTURE_REQUEST_CODE and is
                        // copied to a temp file before editing.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), AccountInfoActivity.TAKE_PICTURE_REQUEST_CODE);
                        break;
                    }
                    case CAMERA_AVATAR: {
                        takePhoto();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Launches the camera when camera permissions are granted and keeps the target path returned
     * by Utils.takePhoto; otherwise requests the permissions, and onRequestPermissionsResult calls
     * this again on success.
     */
    private void takePhoto()
    {
        if (UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity())) {
            mCurrentPhotoPath = Utils.takePhoto(this, null, TAKE_PHOTO_REQUEST_CODE);
        } else {
            UtilsPermissions.Camera.requestPermissions(getActivity());
        }
    }

    /**
     * Opens the image editor for a single file with its selection strip and quality choice hidden;
     * a null or empty name only logs, and a null result from makeSelectedFiles stops without
     * opening anything.
     */
    private void openPhotoEditor(String fileName) {
        if((fileName == null) || fileName.isEmpty()) {
            Log.e(LOG_TAG, "FileName is empty!");
            return;
        }

        // The intent is built with the application context, while startActivityForResult is still
        // called on this activity so the result comes back here.
        Context activityContext = getActivity().getApplicationContext();
        GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(fileName, activityContext);

        if(selectedFiles == null)
            return;

        Intent intent = new Intent(activityContext, GalleryImageEditorActivity.class);
        intent.putExtra("SelectedFiles", selectedFiles);
        intent.putExtra("HideSelectedImagesView", true);
        intent.putExtra("HideQualitySelection", true);
        intent.putExtra("SendButtonTitle", "OK");

        startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
    }

    /**
     * Handles only RESULT_OK; cancelled or failed results skip straight to the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch(requestCode) {
                // The camera wrote to the path saved in takePhoto, so that file goes directly to
                // the editor.
                case TAKE_PHOTO_REQUEST_CODE:
                    openPhotoEditor(mCurrentPhotoPath);
                    break;
                case TAKE_PICTURE_REQUEST_CODE:
                    // A picked content Uri is copied to a temporary file first, since the editor
                    // works on a file name.
                    final Uri uri = data.getData();
                    String fileName = FilesUtils.getFileNameFromUri(getActivity(), uri);
                    mCurrentPhotoPath = FilesUtils.getTmpFileCopy(getActivity(), uri, fileName);
                    openPhotoEditor(mCurrentPhotoPath);
                    break;
                case EDIT_PHOTO_REQUEST_CODE:
                {
                    // Get result
                    int cancelState = data.getIntExtra("Cancellation", 0);
                    // The editor reports cancellation through the "Cancellation" extra; a value of
                    // 1 drops the path and saves nothing.
                    if(cancelState == 1) {
                        mCurrentPhotoPath = null;
                    } else {
                        // Reads the edited selection back from the "SelectedFiles" extra;
                        // reduction defaults to true when the editor does not send
                        // ReducePhotoStatus.
                        GalleryImageEditorActivity.SelectedFiles files = (GalleryImageEditorActivity.SelectedFiles) data.getParcelableExtra("SelectedFiles");
                        boolean reduce = data.getBooleanExtra("ReducePhotoStatus", true);
                        ArrayList<String> result = files.getSelectedFilesResult(reduce, this);

                        // Only the first result file is used; processAvatar turning it into a
                        // bitmap is required before saveAvatar, and a null bitmap saves nothing.
                        if ((result != null) && (result.size() > 0)) {
                            mCurrentPhotoPath = result.get(0);
                            Bitmap avatar = BitmapUtils.processAvatar(mCurrentPhotoPath);
                            if (avatar != null) {
                                saveAvatar(avatar);
                            }
                        }
                    }
                }
            }
        }
        // The superclass still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * List adapter for the avatar chooser that shows each string in the platform's one-line list
     * item.
     */
    private class AvatarMenuAdapter extends ArrayAdapter<String> {
        AvatarMenuAdapter(Context context, final List<String> list) {
            super(context, android.R.layout.simple_list_item_1, list);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates only when no recycled row is offered; a reused row just gets its text
            // replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final String item = getItem(position);

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(item);

            return convertView;
        }
    }

    /**
     * Handles only the camera permission request: a full grant retries takePhoto, otherwise the
     * missing-permission error is shown; other requests go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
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
     * While mUseCachedBitmap is true, getImageByteArray reads mCachedBitmap instead of the stored
     * profile avatar; saveAvatar sets both right before its save.
     */
    private boolean mUseCachedBitmap;
    private Bitmap mCachedBitmap;

    /**
     * Returns the avatar as PNG bytes, or null when there is no bitmap or compression fails; a
     * null result is what a clear sends.
     */
    private byte[] getImageByteArray() {
        Bitmap bitmap;
        // The cached branch covers a new or cleared avatar from saveAvatar; otherwise the avatar
        // already held in the store's VAccountInfo is encoded.
        if (mUseCachedBitmap) {
            bitmap = mCachedBitmap;
        } else {
            final VAccountInfo accountInfo = VDataStore.getInstance().obtainObject(VAccountInfo.class);
            bitmap = (accountInfo.avatar != null) ? accountInfo.avatar : null;
        }
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                // After a successful encode of the cached bitmap the flag is reset and the bitmap
                // recycled, since its pixels are no longer needed once the bytes exist.
                if (mUseCachedBitmap) {
                    mUseCachedBitmap = false;
                    if (mCachedBitmap != null && ! mCachedBitmap.isRecycled()) {
                        mCachedBitmap.recycle();
                    }
                    mCachedBitmap = null;
                    if (! bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return stream.toByteArray();
            }
        }
        return null;
    }

    /**
     * Stores the new bitmap (or null to clear) in the cache fields, sends it with the current
     * nick, vcard and name through saveData, then recycles the bitmap; exceptions are printed and
     * not rethrown.
     */
    private void saveAvatar(Bitmap avatar) {
        try {
            mCachedBitmap = avatar;
            mUseCachedBitmap = true;
            final VAccountInfo accountInfo = VDataStore.getInstance().obtainObject(VAccountInfo.class);

            // Name, nick and vcard are taken unchanged from the store so that only the avatar
            // differs in the save command.
            saveData(accountInfo.nick, accountInfo.vcard, accountInfo.name, getImageByteArray());

            // Recycles again in case getImageByteArray did not, e.g. when compression failed; the
            // isRecycled checks prevent a second recycle.
            if (mCachedBitmap != null && ! mCachedBitmap.isRecycled()) {
                mCachedBitmap.recycle();
                mCachedBitmap = null;
            }
            mCachedBitmap = null;
            if (avatar != null && ! avatar.isRecycled()) {
                avatar.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ciSave with every profile part and update_avatar set to true, shows the saved toast
     * right after sending, and asks the loader to reload the self image.
     */
    private void saveData(final String nick, final VCard vcard, final VAccountName name, final byte[] avatar) {
        Command.VAccountInfoCommand c = new Command.VAccountInfoCommand(Command.CommandId.ciSave);
        c.name = name;
        c.vcard = vcard;
        c.nick = nick;
        c.avatar = avatar;
        c.update_avatar = true;
        CommandDispatcher.getInstance().sendCommand(c);
        Toast.makeText(getActivity(), R.string.account_info_successfylly_saved, Toast.LENGTH_SHORT).show();
        if (mImageLoader != null) {
            mImageLoader.loadSelfImage(mContactAvatar);
        }
    }

    /**
     * Rebuilds the name rows from scratch: a null object leaves the section empty, otherwise the
     * first row shows the formatted nick with the login below it.
     */
    private void bindName(VAccountInfo data) {
        mContactInfoInfoLayout.removeAllViews();
        if (data == null) {
            return;
        }
        mCollapsingToolbar.setTitle(getString(R.string.mmenu_item_myprofile));

	    // Each row is inflated without a parent and added to the container afterwards; rows are
	    // not clickable.
	    final View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
	    parent.setClickable(false);
	    final TextView labelField1 = (TextView) parent.findViewById(R.id.label);
	    final TextView descriptionField1 = (TextView) parent.findViewById(R.id.description);

	    labelField1.setText(data.formatNickName());
	    descriptionField1.setText(data.vid.getLogin());

	    mContactInfoInfoLayout.addView(parent);

	    // fullName and otFullName are both read from data.name, with "" standing in when the name
	    // object is null.
	    final String fullName = data.name == null ? "" : data.name.fullName();

	    final String otFullName = data.name == null ? "" : data.name.fullName();

	    // A second row is added only when one of the two strings passes Utils.checkString.
	    if (Utils.checkString(fullName)
			    || Utils.checkString(otFullName)
			    ) {
            final String label;
            final String description;
            // If fullName fails the check, otFullName becomes the label with an empty description;
            // otherwise fullName is the label and otFullName the description.
            if (! Utils.checkString(fullName)) {
                label = otFullName;
                description = "";
            } else {
                label = fullName;
                description = otFullName;
            }
            final View nameParent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
            nameParent.setClickable(false);
            final TextView labelField2 = (TextView) nameParent.findViewById(R.id.label);
            final TextView descriptionField2 = (TextView) nameParent.findViewById(R.id.description);
            labelField2.setText(label);
            descriptionField2.setText(description);
            // An empty or failing description is hidden so the row shows just the label.
            if (! Utils.checkString(description)) {
                descriptionField2.setVisibility(View.GONE);
            }
            mContactInfoInfoLayout.addView(nameParent);
	    }
    }

    /**
     * Shows the avatar: with avatar_exists the loader fetches the self image, otherwise the
     * default outline is set; nothing happens when the loader or account object is null.
     */
    private void loadAvatar() {
        if (mImageLoader != null) {
            final VAccountInfo accountInfo = VDataStore.getInstance().obtainObject(VAccountInfo.class);
            if (accountInfo != null) {
                if (accountInfo.avatar_exists) {
                    mImageLoader.loadSelfImage(mContactAvatar);
                } else {
                    mContactAvatar.setImageResource(R.drawable.vector_profile_contact_outline_bg_256dp);
                }
            }
        }
    }

    /**
     * Draws every profile section from one VAccountInfo in order: name rows, phones, mails,
     * address, details, custom fields, then the avatar; null data leaves the views unchanged.
     */
    private void bind(VAccountInfo data) {
        if (data != null) {
            bindName(data);

            bindMulti(data, PHONES_FIELD_ID, ContactInfoDialog.Type.Phone, mPhonesLayout, mPhonesInfoLayout);

            bindMulti(data, MAILS_FIELD_ID, ContactInfoDialog.Type.Email, mEmailsLayout, mEmailsInfoLayout);

            bindSingle(data, ADDRESS_FIELD_ID, mAddressLayout);
            bindSingle(data, DETAILS_FIELD_ID, mCommentsLayout);

            bindMulti(data, CUSTOM_FIELD_ID, ContactInfoDialog.Type.Text, mCustomLayout, mCustomInfoLayout);

            loadAvatar();
        }
    }

    /**
     * Rebuilds one multi-value section: its rows are cleared first, and the whole section is
     * hidden when no row was added.
     */
    private void bindMulti(VAccountInfo data, String multiValuesFieldId, ContactInfoDialog.Type type, FrameLayout layout, LinearLayout infoLayout) {
        // A missing vcard, a missing field or a field that is not a MultiValuesField all yield no
        // rows.
        final VCard.Field field = (data.vcard == null) ? null : data.vcard.getFieldById(multiValuesFieldId);
        final VCard.MultiValuesField multiValuesField = (field instanceof VCard.MultiValuesField) ? (VCard.MultiValuesField) field : null;
	    infoLayout.removeAllViews();
        int foundFields = 0;
        if (multiValuesField != null) {
            foundFields += bindMultiValuesField(multiValuesField, type, infoLayout);
        }
        // foundFields is the row count from bindMultiValuesField; zero gives GONE and any positive
        // count gives VISIBLE.
        layout.setVisibility(foundFields <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads one single-value field by id, using "" when the vcard or the field is missing, and
     * hands it to the layout overload.
     */
    private void bindSingle(VAccountInfo data, String singleValueFieldId, FrameLayout layout) {
        final VCard.Field field = (data.vcard == null) ? null : data.vcard.getFieldById(singleValueFieldId);
        String value = "";
        if (field != null) value = field.value;
        bindSingle(layout, value);
    }

    /**
     * Shows one value as a tappable row that copies the value to the clipboard; a value failing
     * Utils.checkString hides the section and adds nothing.
     */
    private void bindSingle(FrameLayout layout, String value) {
        final boolean hasValue = Utils.checkString(value);
        if (hasValue) {
	        // Removes any child with id parent_layout from the section before the new row is
	        // added.
	        final View largeParent = layout.findViewById(R.id.parent_layout);
            if (largeParent != null) {
                layout.removeView(largeParent);
            }

            final View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);
            final TextView labelField = (TextView) parent.findViewById(R.id.label);
            final TextView descriptionField = (TextView) parent.findViewById(R.id.description);

            labelField.setText(value);

            // The value and type are stored as view tags so the shared click listener reads them
            // from the tapped view.
            parent.setTag(R.id.info_id, ContactInfoDialog.Type.Text);
            parent.setTag(R.id.text_id, value);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.copyToClipboard(AccountInfoActivity.this, (String) v.getTag(R.id.text_id));
                }
            });

            descriptionField.setVisibility(View.GONE);

            layout.addView(parent);
        }
        // Visibility follows the current value, so a section whose value was cleared is hidden on
        // the next bind.
        layout.setVisibility(hasValue ? View.VISIBLE : View.GONE);
    }

	/**
	 * Dismisses the previous contact dialog, ignoring any error from that, and shows a new one
	 * under the "ContactInfoDialog" tag that dismissDialogs looks up in onDestroy.
	 */
	private void showContactInfoDialog(ContactInfoDialog.Type type, String value)
	{
		try {
			if(mContactInfoDialog != null)
				mContactInfoDialog.dismiss();
			mContactInfoDialog = null;
		} catch (Exception e) {
		}

		mContactInfoDialog = new ContactInfoDialog();
		mContactInfoDialog.set(type, value);
		mContactInfoDialog.show(getSupportFragmentManager(), "ContactInfoDialog");
	}

    /**
     * Adds one row per entry whose name or value passes Utils.checkString and returns how many
     * rows were added; bindMulti uses that count to set section visibility.
     */
    private int bindMultiValuesField(VCard.MultiValuesField multiField, ContactInfoDialog.Type type, LinearLayout layout) {
        int count = 0;
        // Null entries are skipped; entries whose name and value both fail the check add no row
        // and are not counted.
        for(Map.Entry<String, VCard.MultiValuesField.InnerField> e : multiField.values.entrySet()) {
            if(e == null)
                continue;
            // The row label is the value and the description is the entry's name, e.g. a phone
            // number labeled with its type name.
            if(Utils.checkString(e.getValue().name) || Utils.checkString(e.getValue().value)) {
                ++count;
                final View parent = LayoutInflater.from(this).inflate(R.layout.view_item_with_description, null);

                final TextView labelField = (TextView) parent.findViewById(R.id.label);
                final TextView descriptionField = (TextView) parent.findViewById(R.id.description);

                labelField.setText(e.getValue().value);
                descriptionField.setText(e.getValue().name);

                parent.setTag(R.id.info_id, type);
                parent.setTag(R.id.text_id, e.getValue().value);
                parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Email and phone rows open the contact dialog with the row's type and
						// value; rows of any other type, such as custom text, copy the value to
						// the clipboard instead.
						if(v.getTag(R.id.info_id) == ContactInfoDialog.Type.Email ||
								v.getTag(R.id.info_id) == ContactInfoDialog.Type.Phone)
						{
							showContactInfoDialog((ContactInfoDialog.Type)v.getTag(R.id.info_id), (String) v.getTag(R.id.text_id));
						}
						else
						{
							Utils.copyToClipboard(AccountInfoActivity.this, (String) v.getTag(R.id.text_id));
						}
                    }
                });

                // A missing name hides the description line so only the value is shown.
                if (! Utils.checkString(e.getValue().name)) {
                    descriptionField.setVisibility(View.GONE);
                }
                layout.addView(parent);
            }
        }
        return count;
    }
    /**
     * Set on the loader in onResume; when an image enters the loader cache the profile is re-read
     * from the store and bound again, which also reruns loadAvatar.
     */
    private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {
	@Override
	public void imageAddedToCache(String filePath) {
		VAccountInfo accountInfo = VDataStore.getInstance().obtainObject(VAccountInfo.class);
		bind(accountInfo);
	}
    };
	/**
	 * Returns the fixed string "vaccountinfo" that identifies this screen to BaseActivity.
	 */
	@Override
	public String getBelmedexEntity() {
		return "vaccountinfo";
	}
}
