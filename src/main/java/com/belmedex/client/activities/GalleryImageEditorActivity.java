/*
 * Lets the user page through a selection of up to ten gallery images, rotate, crop or drop each
 * one, and hand the selection back to the calling activity. An edit is applied at once to the
 * on-screen preview bitmap and saved as the preview JPEG. A static background worker then replays
 * the same rotate or crop on a private copy of the original and may rebuild the preview. A handler
 * poll every 400 ms collects rebuilt previews and refreshes the pager and thumbnail strip. The
 * selection and the pending task map are Parcelable, so they survive recreation; the task map is
 * static and guarded by shared locks.
 */
package com.belmedex.client.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.ImageNativeEditor;
import com.belmedex.client.R;
import com.belmedex.client.fragments.GalleryImageEditorFragment;
import com.belmedex.client.utils.ImageEditorFactory;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lifecycle callbacks feed runFromIntent, which restores or reads the selection and then schedules
 * a delayed start runnable. Menu actions, back and the send and cancel buttons do nothing until
 * that runnable sets mDataInitialized. Menu actions and back also do nothing while
 * mWaitingConfirmation is set.
 */
public class GalleryImageEditorActivity extends AppCompatActivity {
	protected final static String TAG = "GalleryImageEditorActivity";

	/**
	 * Result extras: a result carrying RESULT_CANCELLATION means the selection and its edits were
	 * discarded. RESULT_RESUME means the caller gets the selection and the pending task state back
	 * so that editing can continue later.
	 */
	public final static String RESULT_CANCELLATION = "Cancellation";
	public final static String RESULT_RESUME = "Resume";
	/**
	 * These keys name extras in the incoming intent and in the result intent, and the same strings
	 * key the Bundle written by onSaveInstanceState.
	 */
	public final static String INTENT_SELECTED_FILES = "SelectedFiles";
	public final static String INTENT_NICKNAME_RECEIVER = "NicknameReceiver";
	public final static String INTENT_HIDE_SELECTED_IMAGES_VIEW = "HideSelectedImagesView";
	public final static String INTENT_REDUCE_PHOTO_STATUS = "ReducePhotoStatus";
	public final static String INTENT_SAVED_IMAGES_TASKS = "SavedImagesTasks";
	public final static String INTENT_HIDE_QUALITY_SELECTION = "HideQualitySelection";
	public final static String INTENT_SEND_BUTTON_TITLE = "SendButtonTitle";
	public final static String INTENT_DISABLE_ADD_FILES = "DisableAddFiles";

	protected Toolbar mToolbar;
	private GridView mSelectedImagesGrid;
	private HorizontalScrollView mSelectedImagesScroll;
	protected TextView mSendButton;
	protected View mCancelAllButton;
	protected ViewPager mImagesPager;
	protected MenuItem mReducePhoto;
	protected Context mContext;

	/**
	 * Keys used only in the saved-state Bundle. Booleans are stored under them as 1 or 0 ints and
	 * read back with == 1.
	 */
	protected final String SELECTED_INDEX = "SelectedIndex";
	protected final String MAX_IMAGE_SIZE = "MaxImageSize";
	protected final String WAITING_CONFIRM = "WaitingThreadConfirm";
	protected final String REDUCE_IMAGE_DIALOG_SHOW = "ReduceImageDialogShow";
	protected final String REDUCE_IMAGE_DIALOG_ACTION = "ReduceImageDialogAction";
	/**
	 * Prefix for the throwaway copy of the preview that is handed to the crop activity;
	 * onActivityResult deletes that copy.
	 */
	protected final String CROP_FILE_PREFIX = "crop_";
	/**
	 * Degrees per rotate step. rotateImage queues +90 for clockwise and -90 for counterclockwise,
	 * and addTask sums consecutive rotations for the same file.
	 */
	protected final int ANGLE_ROTATION = 90;
	/**
	 * Smallest preview bitmap edge, in pixels, for which cropping is allowed.
	 */
	protected final int MIN_CROP_SIZE = 100;
	/**
	 * Retry period of the start runnable while the window has not yet had focus.
	 */
	protected final int RUN_DELAY_MS = 100;
	protected final int SELECTED_IMAGE_SIZE_DP = 80;
	protected final int SELECTED_IMAGE_PADDING_DP = 2;
	/**
	 * JPEG quality used when the activity writes a preview file itself.
	 */
	protected final int TEMP_EDITABLE_FILE_COMPRESS = 90;
	/**
	 * Memory estimates assume four bytes per pixel, so a 1000x800 bitmap is counted as 3,200,000
	 * bytes.
	 */
	protected final int BYTES_PER_PIXEL = 4;
	protected final int PREVIEW_UPDATE_DELAY_MS = 400;
	/**
	 * Error codes for finishWithResultError. Each one picks a toast, while 0 finishes silently;
	 * every code ends in cancellation.
	 */
	protected final int RESULT_NOT_ENOUGH_MEMORY = -1;
	protected final int RESULT_UNABLE_TO_LOAD_FILE = -2;
	protected final int RESULT_FATAL_ERROR = -3;
	/**
	 * Chunk size in bytes for copyFile.
	 */
	protected final int COPY_BUFFER_SIZE = 16*1024;
	/**
	 * Poll period of the wait loop that holds the send action until the worker is idle.
	 */
	protected final long WAITING_TIME_DELAY_MS = 500;
	/**
	 * makeEditableFileName tries index postfixes 0 through 100, so it makes at most 101 attempts
	 * before giving up.
	 */
	protected final static int MAX_FOLDER_INDEX_POSTFIX_COUNT_CHANGE = 100;

	/**
	 * Codes stored in mReduceImageDialogAction, which tell the low-memory dialog which edit to
	 * retry; they are saved with the instance state.
	 */
	protected final int DIALOG_CONFIRM_ACTION_ROTATE_CW = 1;
	protected final int DIALOG_CONFIRM_ACTION_ROTATE_CCW = 2;
	protected final int DIALOG_CONFIRM_ACTION_CROP = 3;

	protected final int REQUEST_IMAGE_CROP = 101;

	/**
	 * mDialogConfirm and mConfirmWaitDialog are kept so onDestroy can dismiss them.
	 */
	protected AlertDialog mDialogConfirm;
	protected ProgressDialog mConfirmWaitDialog;

	/**
	 * Index into mSelectedFiles of the image currently shown; the pager, the thumbnail strip and
	 * every edit action read it.
	 */
	private AtomicInteger mCurrentFileIndex = new AtomicInteger(0);
	/**
	 * Smaller of the screen width and height in pixels, set by the start runnable; it bounds the
	 * decoded preview size and is passed to the worker.
	 */
	private int mMaxImageSize = 0;
	/**
	 * mReduceImageDialogAction is one of the DIALOG_CONFIRM_ACTION codes.
	 */
	private int mReduceImageDialogAction = 0;
	private boolean mDataInitialized = false;
	private boolean mWaitingConfirmation = false;
	/**
	 * One-shot flag set by the low-memory dialog's OK button. The next rotate or crop that lacks
	 * memory consumes it and falls back to a downsampled size instead of asking again.
	 */
	private boolean mReduceImageSize = false;
	/**
	 * mReduceImageDialogShow is saved so that a recreated activity shows the low-memory dialog
	 * again.
	 */
	private boolean mReduceImageDialogShow = false;
	/**
	 * The start runnable waits until this becomes true.
	 */
	private boolean mActivityOnceFocused = false;
	private boolean mHideSelectedImagesView = false;
	private boolean mReducePhotoStatus = true;
	/**
	 * Set by a thumbnail tap that changed the page, so onPageSelected skips scrolling the strip;
	 * onPageSelected clears it after every page change.
	 */
	private boolean mNoImagesBarScroll = false;
	private boolean mDisableAddFiles = false;

	/**
	 * Crop rectangle returned by the crop activity, as fractions 0..1 of the preview. It stays set
	 * until applyCrop passes its checks, so it can still be applied after recreation or after the
	 * low-memory dialog.
	 */
	private RectF mCropScaledRect = null;

	private SelectedFiles mSelectedFiles = new SelectedFiles();
	private String mNicknameReceiver = "";
	private Handler mHandler = new Handler();
	private SelectedImagesAdapter mSelectedImagesAdapter;
	private ImagesPreviewPageAdapter mImagesPreviewAdapter;

	/**
	 * Thumbnails indexed like mSelectedFiles. Entries may be null holes, which makePreviewImage
	 * fills on demand.
	 */
	private ArrayList<Bitmap> mPreviewImages = new ArrayList<>();
	/**
	 * Fragments reported through fragmentAttached; attachFragments gives them to the pager adapter
	 * in onStart and empties this list.
	 */
	private ArrayList<GalleryImageEditorFragment> mAddImageFragments = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views are looked up and the editor directory is set before
		// runFromIntent, which uses the grid, the toolbar and the static task map.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_editor);

		mContext = this;

		mSelectedImagesGrid 			= (GridView)findViewById(R.id.selected_images_grid);
		mSelectedImagesScroll 			= (HorizontalScrollView)findViewById(R.id.selected_images_scroll);
		mSendButton 					= (TextView)findViewById(R.id.button_send_photos);

		String sendButtonTitle = getIntent().getStringExtra(INTENT_SEND_BUTTON_TITLE);
		if(Utils.checkString(sendButtonTitle)) {
			mSendButton.setText(sendButtonTitle);
		}

		mCancelAllButton 				= findViewById(R.id.button_cancel_photos);

		mImagesPreviewAdapter = new ImagesPreviewPageAdapter(getSupportFragmentManager());

		mImagesPager = (ViewPager)findViewById(R.id.image_preview_pager);
		if(mImagesPager != null) {
			mImagesPager.setAdapter(mImagesPreviewAdapter);
		}

		// One column per possible file keeps all thumbnails in a single row inside the horizontal
		// scroll view; updateGridWidth sets the visible width separately.
		mSelectedImagesGrid.setNumColumns(SelectedFiles.MAX_SELECTED_FILES);
		mSelectedImagesGrid.setColumnWidth(dpToPixels(SELECTED_IMAGE_SIZE_DP));

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presses are ignored while the send wait is running, so a second press cannot
				// start another wait dialog.
				if(mWaitingConfirmation) {
					return;
				}
				confirmSelection();
			}
		});

		mCancelAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWaitingConfirmation) {
					return;
				}
				cancellation();
			}
		});

        // The editor directory is a static shared by instances and is filled only once; the native
        // editor receives it as its temporary directory.
        if(ImageEditorFactory.editorDirectory.isEmpty()) {
            ImageEditorFactory.updateEditableDir(mContext);
        }
		ImageNativeEditor.setTemporaryDir(ImageEditorFactory.editorDirectory);

		runFromIntent(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves the item unhandled; the toolbar listener still reports the click
		// as consumed.
		if(!mDataInitialized || mWaitingConfirmation) {
			return false;
		}
		boolean result = true;
		switch(item.getItemId()){
			case R.id.rotate_photo_cw: {
				rotateImage(true);
				break;
			}
			case R.id.crop_photo: {
				startCropActivity();
				break;
			}
			case R.id.remove_photo: {
				removePhoto();
				break;
			}
			case R.id.reduce_photo: {
				// Toggles the checkmark and mirrors it into mReducePhotoStatus, which is written
				// into both the resume and the send result.
				mReducePhoto.setChecked(!mReducePhoto.isChecked());
				mReducePhotoStatus = mReducePhoto.isChecked();
				break;
			}
			default: {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Saving copies the static task map into the Bundle, and runFromIntent puts it back when the
	 * live map was lost. The crop
	 * rect is saved as four floats only while a crop is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(INTENT_SELECTED_FILES, mSelectedFiles);
		// The copy is taken under taskLock so the worker cannot change the static map while it is
		// being copied.
		synchronized (ImageEditorTasks.taskLock) {
			outState.putParcelable(INTENT_SAVED_IMAGES_TASKS, new ImageTasksState(ImageEditorTasks.mImageTasks));
		}
		outState.putBoolean(INTENT_HIDE_SELECTED_IMAGES_VIEW, mHideSelectedImagesView);
		outState.putInt(SELECTED_INDEX, mCurrentFileIndex.get());
		outState.putInt(MAX_IMAGE_SIZE, mMaxImageSize);
		outState.putInt(WAITING_CONFIRM, mWaitingConfirmation ? 1 : 0);
		outState.putInt(REDUCE_IMAGE_DIALOG_SHOW, mReduceImageDialogShow ? 1 : 0);
		outState.putInt(REDUCE_IMAGE_DIALOG_ACTION, mReduceImageDialogAction);
		outState.putString(INTENT_NICKNAME_RECEIVER, mNicknameReceiver);
		outState.putInt(INTENT_REDUCE_PHOTO_STATUS, mReducePhotoStatus ? 1 : 0);
		outState.putInt(INTENT_DISABLE_ADD_FILES, mDisableAddFiles ? 1 : 0);

		// Only a crop that is still pending is saved; runFromIntent restores the rect only when
		// all four keys are present.
		if(mCropScaledRect != null) {
			outState.putFloat("CropRectLeft", mCropScaledRect.left);
			outState.putFloat("CropRectRight", mCropScaledRect.right);
			outState.putFloat("CropRectTop", mCropScaledRect.top);
			outState.putFloat("CropRectBottom", mCropScaledRect.bottom);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the first image is shown and while the send wait runs.
		if(!mDataInitialized || mWaitingConfirmation) {
			return;
		}
		// Back discards all edits but still returns a resume result, with an empty selection and
		// an empty task state.
		resumeWithUnselected();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDataInitialized = false;
		// stopThread only clears the active flag; the worker leaves its loop on its next pass,
		// after finishing any task already started.
		ImageEditorTasks.stopThread();
		// Removes the pending start runnable, the preview poll and the send wait loop, so none of
		// them runs against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if(mConfirmWaitDialog != null) {
			mConfirmWaitDialog.dismiss();
		}
		if(mDialogConfirm != null) {
			mDialogConfirm.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fragments restored by the FragmentManager report themselves before this point; this
		// registers them with the adapter under the pager positions.
		attachFragments();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// The start runnable keeps rescheduling itself every 100 ms until this flag is set.
			mActivityOnceFocused = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing data intent is treated as nothing to do, whatever the result code.
		if(data == null) {
			return;
		}

		if(requestCode == REQUEST_IMAGE_CROP) {
			// The copy handed to the crop activity is deleted whether or not the crop was
			// confirmed.
			if(data.hasExtra("ImageFileName")) {
				String fileName = data.getStringExtra("ImageFileName");
				if (!new File(fileName).delete()) {
					Log.e(TAG, "Unable to remove file: " + fileName);
				}
			}

			if(resultCode != RESULT_OK) {
				return;
			}

			// Missing extras default to 0, so an incomplete result yields an empty rect, and
			// testMemoryForCrop then rejects it.
			mCropScaledRect = new RectF();
			mCropScaledRect.left = data.getFloatExtra("CropRectLeft", 0);
			mCropScaledRect.right = data.getFloatExtra("CropRectRight", 0);
			mCropScaledRect.top = data.getFloatExtra("CropRectTop", 0);
			mCropScaledRect.bottom = data.getFloatExtra("CropRectBottom", 0);
			// When the result arrives before the start runnable has run, the rect is only stored,
			// and the runnable applies it once the pager is ready.
			if(!mDataInitialized) {
				return;
			}
			applyCrop(mCropScaledRect);
		}
	}

	/**
	 * Makes a fresh folder under the editor directory and returns a path for a copy inside it. For
	 * source "/x/IMG.jpg" at millisecond 12345 it tries folder "<dir>/IMG.jpg_12345" and returns
	 * "<dir>/IMG.jpg_12345/IMG.jpg". On failure it retries with " 1", " 2" and so on appended to
	 * the folder name, reading the clock again each time, and returns "" after the last attempt.
	 */
	public static String makeEditableFileName(String sourceFile, Context context) {
		if(ImageEditorFactory.editorDirectory.isEmpty()) {
			ImageEditorFactory.updateEditableDir(context);
		}
		int indexPostfix = 0;
		while(true) {
			String fileName = getFileName(sourceFile);
			String imagePreviewFolder = ImageEditorFactory.editorDirectory + "/" + fileName + "_" + System.currentTimeMillis() + (indexPostfix > 0 ? " " + indexPostfix : "");
			if(ImageEditorFactory.makeDirectory(imagePreviewFolder)) {
				return imagePreviewFolder + "/" + fileName;
			} else {
				Log.e(TAG, "Unable to create edit folder: " + imagePreviewFolder);
			}
			if(indexPostfix < MAX_FOLDER_INDEX_POSTFIX_COUNT_CHANGE) {
				++indexPostfix;
			} else {
				break;
			}
		}

		return "";
	}

	/**
	 * Deletes every file in the app files directory whose name contains both "editpreview" and
	 * ".jpg", the naming used for preview paths by the SelectedFiles list constructor; failures
	 * are only logged.
	 */
	public static void cleanupPreviewFiles(Context context) {
		for(File file : context.getFilesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				return fileName.contains("editpreview") && fileName.contains(".jpg");
			}
		})) {
			if(!file.delete()) {
				Log.e(TAG, "Unable to delete image preview file: " + file.getPath());
			}
		}
	}

	public void fragmentAttached(GalleryImageEditorFragment fragment) {
		// Fragments are kept in arrival order; attachFragments later maps that order to pager
		// positions 0, 1, 2 and onward.
		mAddImageFragments.add(fragment);
	}

	private void attachFragments() {
		// Before onCreate has built the adapter, the list is kept for a later call.
		if(mImagesPreviewAdapter == null) {
			return;
		}
		if(mAddImageFragments.isEmpty()) {
			return;
		}
		int index = 0;
		for(GalleryImageEditorFragment fragment : mAddImageFragments) {
			mImagesPreviewAdapter.attachFragment(fragment, index);
			++index;
		}
		mAddImageFragments.clear();
	}

	private void initializeToolbar() {
		// Without the toolbar view, the menu, back arrow and reduce item are never set up.
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		if(mToolbar == null) {
			Log.e(TAG, "Toolbar initialization failed!");
			return;
		}

		mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mToolbar.inflateMenu(R.menu.options_photo_editor);
		// The hide flag removes both the remove item and the reduce item.
		if(getIntent().getBooleanExtra(INTENT_HIDE_QUALITY_SELECTION, false)) {
			MenuItem removeItem = mToolbar.getMenu().findItem(R.id.remove_photo);
			MenuItem reduceItem = mToolbar.getMenu().findItem(R.id.reduce_photo);
			if(removeItem != null) {
				removeItem.setVisible(false);
			}
			if(reduceItem != null) {
				reduceItem.setVisible(false);
			}
		}

		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			// Every menu click is routed to onOptionsItemSelected and reported as consumed.
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				return true;
			}
		});

		mToolbar.setTitle(getString(R.string.gallery_editor_title));
		mToolbar.setSubtitle(mNicknameReceiver);

		// mReducePhoto is used unchecked in onOptionsItemSelected, so the reduce item must exist
		// in the menu resource.
		mReducePhoto = mToolbar.getMenu().findItem(R.id.reduce_photo);
		mReducePhoto.setChecked(mReducePhotoStatus);
	}

	private void runFromIntent(Bundle savedInstanceState) {
		// Recreation path: state comes from the Bundle rather than from the intent.
		if(savedInstanceState != null) {
			mSelectedFiles = savedInstanceState.getParcelable(INTENT_SELECTED_FILES);
			// Reactivates the worker, or starts a new one when none is alive, because the previous
			// instance's onDestroy cleared its active flag.
			ImageEditorTasks.runTaskThread();
			ImageTasksState taskState = savedInstanceState.getParcelable(INTENT_SAVED_IMAGES_TASKS);
			// The saved map is used only when the static map is empty. When the process survived,
			// the static map is kept instead.
			if(taskState != null && ImageEditorTasks.mImageTasks.isEmpty()) {
				ImageEditorTasks.setTasksState(taskState);
			}

			// The rect is restored only when all four keys were saved, which onSaveInstanceState
			// does only for a pending crop.
			boolean isRectInitialized = savedInstanceState.containsKey("CropRectLeft")
					&& savedInstanceState.containsKey("CropRectRight")
					&& savedInstanceState.containsKey("CropRectTop");
			if(isRectInitialized && savedInstanceState.containsKey("CropRectBottom")) {
				mCropScaledRect = new RectF();
				mCropScaledRect.left = savedInstanceState.getFloat("CropRectLeft");
				mCropScaledRect.right = savedInstanceState.getFloat("CropRectRight");
				mCropScaledRect.top = savedInstanceState.getFloat("CropRectTop");
				mCropScaledRect.bottom = savedInstanceState.getFloat("CropRectBottom");
			}

			mHideSelectedImagesView = savedInstanceState.getBoolean(INTENT_HIDE_SELECTED_IMAGES_VIEW, false);
			mCurrentFileIndex.set(savedInstanceState.getInt(SELECTED_INDEX));
			mMaxImageSize = savedInstanceState.getInt(MAX_IMAGE_SIZE);
			mWaitingConfirmation = savedInstanceState.getInt(WAITING_CONFIRM) == 1;
			mReduceImageDialogShow = savedInstanceState.getInt(REDUCE_IMAGE_DIALOG_SHOW) == 1;
			mReduceImageDialogAction = savedInstanceState.getInt(REDUCE_IMAGE_DIALOG_ACTION);
			mNicknameReceiver = savedInstanceState.getString(INTENT_NICKNAME_RECEIVER);
			mReducePhotoStatus = savedInstanceState.getInt(INTENT_REDUCE_PHOTO_STATUS) == 1;
			mDisableAddFiles = savedInstanceState.getInt(INTENT_DISABLE_ADD_FILES) == 1;
			mSelectedImagesAdapter = new SelectedImagesAdapter();
			mSelectedImagesGrid.setAdapter(mSelectedImagesAdapter);

			updateGridWidth();
			initializeToolbar();

			// Both paths end the same way: grid width and toolbar now, image display once the
			// window has focus.
			runStartLoadingEditorImages();
		} else {
			Intent dataIntent = getIntent();
			// Missing input ends the activity through cancellation with code 0, which shows no
			// toast.
			if(dataIntent == null) {
				finishWithResultError(0);
				return;
			}

			mSelectedFiles = dataIntent.getParcelableExtra(INTENT_SELECTED_FILES);
			if(mSelectedFiles == null || mSelectedFiles.getSelectionCount() < 1) {
				finishWithResultError(0);
				return;
			}

			// Pending tasks handed back by an earlier resume result are installed before previews
			// are requested, so autoUpdatePreviewFile finds existing entries.
			ImageTasksState taskState = dataIntent.getParcelableExtra(INTENT_SAVED_IMAGES_TASKS);
			if(taskState != null) {
				ImageEditorTasks.setTasksState(taskState);
			}

			// For each file whose preview JPEG does not exist yet, this adds a task entry for the
			// edited copy, or for the original when there is no copy. The entry has no queued
			// edits and a zero preview time, so the worker builds the preview.
			for(int i = 0; i < mSelectedFiles.getSelectionCount(); ++i) {
				SelectedFile selectedFile = mSelectedFiles.getItem(i);
				if(selectedFile.editedFile.isEmpty()) {
					ImageEditorTasks.autoUpdatePreviewFile(selectedFile.originalFile, selectedFile.editedPreview);
				} else {
					ImageEditorTasks.autoUpdatePreviewFile(selectedFile.editedFile, selectedFile.editedPreview);
				}
			}

			mSelectedImagesAdapter = new SelectedImagesAdapter();
			mSelectedImagesGrid.setAdapter(mSelectedImagesAdapter);

			mHideSelectedImagesView = dataIntent.getBooleanExtra(INTENT_HIDE_SELECTED_IMAGES_VIEW, false);
			if(dataIntent.hasExtra(INTENT_NICKNAME_RECEIVER)) {
				mNicknameReceiver = dataIntent.getStringExtra(INTENT_NICKNAME_RECEIVER);
			}
			// The reduce option defaults to on when the caller does not pass it.
			mReducePhotoStatus = dataIntent.getBooleanExtra(INTENT_REDUCE_PHOTO_STATUS, true);

			if(dataIntent.hasExtra(INTENT_DISABLE_ADD_FILES)) {
				mDisableAddFiles = dataIntent.getBooleanExtra(INTENT_DISABLE_ADD_FILES, false);
			}

			updateGridWidth();
			initializeToolbar();

			runStartLoadingEditorImages();
		}
	}

	/**
	 * Runs once on the main thread after the window has first gained focus, retrying every 100 ms
	 * until then. It sizes the previews, shows the current image, marks the data initialized and
	 * replays any pending confirm, dialog or crop. It then sets the worker's memory budget, fills
	 * the pager and starts the worker and the preview poll.
	 */
	private void runStartLoadingEditorImages() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!mActivityOnceFocused) {
					mHandler.postDelayed(this, RUN_DELAY_MS);
					return;
				}

				int selectedIndex = mCurrentFileIndex.get();
				mSelectedImagesScroll.setVisibility(mHideSelectedImagesView ? View.GONE : View.VISIBLE);
				// Must run before showImage and the memory budget, which both use mMaxImageSize.
				updateMaxImageSize();

				SelectedFile startSelected = mSelectedFiles.getItem(selectedIndex);
				showImage(startSelected, selectedIndex);
				mDataInitialized = true;
				mSelectedImagesAdapter.notifyDataSetChanged();

				int selectedWidth = dpToPixels(SELECTED_IMAGE_SIZE_DP);
				mSelectedImagesScroll.scrollTo(selectedIndex*selectedWidth, 0);

				// A send wait or low-memory dialog that was pending before recreation is resumed
				// here.
				if(mWaitingConfirmation) {
					confirmSelection();
				}
				if(mReduceImageDialogShow) {
					askUserAboutReduceImage(mReduceImageDialogAction);
				}

				// Reserves room for ten thumbnails plus one full-screen preview. With thumbnails
				// of 200 px and a 1080 px screen, 200*200*4*10 = 1,600,000 plus 1080*1080*4 =
				// 4,665,600 gives 6,265,600 bytes taken off the budget.
				int previewImageSize = getPreviewImageSize();
				ImageEditorTasks.updateMaxAvailableMemory(previewImageSize*previewImageSize*BYTES_PER_PIXEL*10 + mMaxImageSize*mMaxImageSize*BYTES_PER_PIXEL);
				ImageEditorTasks.setMaxPreviewImageSize(mMaxImageSize);

				// A crop confirmed before recreation or before initialization is applied now that
				// fragments can exist.
				if(mCropScaledRect != null) {
					applyCrop(mCropScaledRect);
				}

				// The pager adapter reports zero pages until mDataInitialized is true, so the
				// refresh here is what creates the pages.
				mImagesPreviewAdapter.notifyDataSetChanged();
				mImagesPager.addOnPageChangeListener(mImagePreviewPageChangeListener);
				mImagesPager.setCurrentItem(selectedIndex);

				ImageEditorTasks.runTaskThread();
				// Starts the repeating poll that picks up previews rebuilt by the worker.
				mHandler.postDelayed(mUpdatePreviewFile, PREVIEW_UPDATE_DELAY_MS);
			}
		}, RUN_DELAY_MS);
	}

	private void showImage(SelectedFile file, int index) {
		// When the fragment for this position does not exist yet, nothing is loaded; the adapter's
		// getItem calls showImage when it creates the fragment.
		GalleryImageEditorFragment fragment = mImagesPreviewAdapter.getFragment(index);
		if(fragment != null) {
			fragment.setEditorImage(loadImageEditedPreview(file));
		}
	}

	/**
	 * Decodes the preview JPEG bounded by mMaxImageSize. It holds previewFileLock so the worker
	 * cannot rewrite the file mid-read, and returns null for an empty path, an out-of-memory error
	 * or a missing file.
	 */
	private Bitmap loadImageEditedPreview(SelectedFile file) {
		if(file.editedPreview.isEmpty()) {
			return null;
		}
		ImageEditorFactory.ScaledBitmapInfo scaledInfo;
		synchronized (ImageEditorTasks.previewFileLock) {
			try {
				scaledInfo = ImageEditorFactory.loadWithRequiredSize(file.editedPreview, mMaxImageSize, true);
			} catch (java.lang.OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemory when loading file: " + file.editedPreview);
				return null;
			} catch (java.io.FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException when loading file: " + file.editedPreview);
				return null;
			}
		}
		return scaledInfo.image;
	}

	private void updateMaxImageSize() {
		// Uses the smaller side, so the bound stays the same in portrait and landscape.
		DisplayMetrics metrics = getDisplayMetrics();
		mMaxImageSize = Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	private int getWindowWidth() {
		return getDisplayMetrics().widthPixels;
	}

	private DisplayMetrics getDisplayMetrics() {
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics;
	}

	/**
	 * Rotates the shown preview at once and queues the same rotation for the full-size edited
	 * copy. Memory is tried in three steps: an in-memory rotation, then a rotation using a file
	 * buffer, then asking the user to accept a downsampled image. After the user agrees,
	 * mReduceImageSize makes the second call pick a reduced size.
	 */
	private void rotateImage(boolean right) {
		boolean useFileFlag = false;
		ResizedImageProperties resizedProperties = null;
		int selectedIndex = mCurrentFileIndex.get();
		// The preview file must exist, since the fragment's bitmap and the saved preview both come
		// from it.
		if(!isPreviewImageReady(selectedIndex)) {
			Log.e(TAG, "rotateImage(" + right + ") canceled. Image not ready!");
			return;
		}
		SelectedFile file = mSelectedFiles.getItem(selectedIndex);
		// Once the worker has failed on this file, further edits are refused.
		if(ImageEditorTasks.isFileTasksFailed(file.editedFile)) {
			showToast(R.string.gallery_unable_to_continue_tasks);
			return;
		}

		int memoryAlloc = ImageNativeEditor.getMemoryUsageForImageRotateWithoutFileBuffer(file.width, file.height);
		int memoryAllocFile = ImageNativeEditor.getMemoryUsageForImageRotateWithFileBuffer(file.width, file.height);
		// The file-buffer route is chosen only when the plain in-memory rotation does not fit the
		// budget.
		useFileFlag = !ImageEditorTasks.isMemoryAvailable(memoryAlloc);
		if(useFileFlag) {
			if (!ImageEditorTasks.isMemoryAvailable(memoryAllocFile)) {
				if (!mReduceImageSize) {
					askUserAboutReduceImage(right ? DIALOG_CONFIRM_ACTION_ROTATE_CW : DIALOG_CONFIRM_ACTION_ROTATE_CCW);
					return;
				} else {
					mReduceImageSize = false;
					resizedProperties = getReducedImageSizeForRotate(file.width, file.height);
					if (resizedProperties == null) {
						showToast(R.string.gallery_no_memory);
						return;
					}
				}
			}
		}
		// Cleared on every path that reaches here, so a later edit asks again.
		mReduceImageSize = false;
		GalleryImageEditorFragment fragment = mImagesPreviewAdapter.getFragment(selectedIndex);
		if(fragment == null) {
			Log.e(TAG, "No fragment for index " + selectedIndex);
			return;
		}
		if(!fragment.makeRotated(right)) {
			Log.e(TAG, "Unable to rotate image!");
			finishWithResultError(RESULT_UNABLE_TO_LOAD_FILE);
			return;
		}
		//make reduced preview image
		if(!saveBitmapPreview(fragment.getEditorImage(), file)) {
			Log.e(TAG, "Unable to save rotated image!");
			finishWithResultError(RESULT_UNABLE_TO_LOAD_FILE);
			return;
		}
		// Only an already built thumbnail is refreshed; a missing one is built lazily by the strip
		// adapter.
		if(selectedIndex < mPreviewImages.size()) {
			int previewImageSize = getPreviewImageSize();
			makePreviewImage(selectedIndex, previewImageSize, previewImageSize);
			mSelectedImagesAdapter.notifyDataSetChanged();
		}

		// The first edit of a file copies the original into its own folder; all queued tasks act
		// on that copy, never on the original.
		if(!makeEditableFile(file)) {
			Log.e(TAG, "Unable to make editable file!");
			finishWithResultError(RESULT_FATAL_ERROR);
			return;
		}

		// Stored sizes track the edited copy. For 4000x3000 reduced with sample 2 to 2000x1500,
		// the swap gives 1500x2000.
		int samples = 1;
		if(resizedProperties != null) {
			samples = resizedProperties.sampleSize;
		}
		if(resizedProperties != null) {
			file.width = resizedProperties.width;
			file.height = resizedProperties.height;
		}
		int currentWidth = file.width;
		file.width = file.height;
		file.height = currentWidth;
		int angle = ANGLE_ROTATION*(right ? 1 : -1);
		// Tasks are keyed by the edited copy's path; addTask merges this rotation into a directly
		// preceding rotation of the same file.
		ImageEditorTasks.addTask(file.editedFile, file.editedPreview, new TaskSetup(ImageEditorTasks.TASK_ROTATE, angle, samples, null, useFileFlag));
	}

	private void removePhoto() {
		int selectedIndex = mCurrentFileIndex.get();
		if(selectedIndex < mPreviewImages.size()) {
			// The thumbnail list is kept aligned with the selection by removing the same index.
			mPreviewImages.remove(selectedIndex);
		}
		SelectedFile file = mSelectedFiles.getItem(selectedIndex);
		// Pending worker tasks for the file are dropped before unselectItem deletes its edited
		// copy, folder and preview.
		ImageEditorTasks.removeTask(file != null ? file.editedFile : "");
		mSelectedFiles.unselectItem(selectedIndex);
		// When the last item was removed, the index steps back: with three files, removing index 2
		// leaves index 1 selected.
		if(selectedIndex > 0 && selectedIndex >= mSelectedFiles.getSelectionCount()) {
			--selectedIndex;
		}
		mCurrentFileIndex.set(selectedIndex);

		// With nothing left, the result is a cancellation when adding files is disabled, and
		// otherwise a resume so the caller can pick more.
		if(mSelectedFiles.getSelectionCount() == 0) {
			if (mDisableAddFiles) {
				cancellation();
			} else {
				resumeWithSelection();
			}
			return;
		}

		showImage(mSelectedFiles.getItem(selectedIndex), selectedIndex);
		updateGridWidth();
		mSelectedImagesAdapter.notifyDataSetChanged();
		mImagesPreviewAdapter.notifyDataSetChanged();

		//showing imagePreview that currently became current by code above
		mImagesPager.setCurrentItem(selectedIndex);
	}

	private void startCropActivity() {
		int selectedIndex = mCurrentFileIndex.get();
		if(!isPreviewImageReady(selectedIndex)) {
			Log.e(TAG, "startCropActivity() canceled. Image not ready!");
			return;
		}
		GalleryImageEditorFragment fragment = mImagesPreviewAdapter.getFragment(selectedIndex);
		if(fragment == null) {
			Log.e(TAG, "No fragment for index " + selectedIndex);
			return;
		}
		Bitmap bmp = fragment.getEditorImage();
		// Both sides of the preview bitmap must be at least 100 px.
		if(bmp.getWidth() < MIN_CROP_SIZE || bmp.getHeight() < MIN_CROP_SIZE) {
			showToast(R.string.gallery_too_small_image);
			return;
		}
		SelectedFile file = mSelectedFiles.getItem(mCurrentFileIndex.get());
		// The copy sits next to the preview with the crop_ prefix; for ".../editpreviewA.jpg" it
		// is ".../crop_editpreviewA.jpg".
		final String imageFileName = getFileDir(file.editedPreview) + "/" + CROP_FILE_PREFIX + getFileName(file.editedPreview);
		// Copying under previewFileLock keeps the worker from rewriting the preview during the
		// copy.
		synchronized (ImageEditorTasks.previewFileLock) {
			if(!copyFile(file.editedPreview, imageFileName)) {
				Log.e(TAG, "Unable to copy preview image for crop: " + file.originalFile + " to " + imageFileName);
				return;
			}
		}
		Intent intent = new Intent(getApplicationContext(), GalleryImageCropActivity.class);
		intent.putExtra("ImageFileName", imageFileName);
		startActivityForResult(intent, REQUEST_IMAGE_CROP);
	}

	/**
	 * Mirrors rotateImage for a crop given as fractions of the preview. It checks memory for the
	 * cropped size, and for the full size on API levels below 10. If memory is short it asks once
	 * and then retries with a downsampled size; after that it crops the preview bitmap, saves it,
	 * and queues the crop for the edited copy.
	 */
	private void applyCrop(RectF imageRect) {
		ResizedImageProperties scaledData = null;
		int selectedIndex = mCurrentFileIndex.get();
		SelectedFile file = mSelectedFiles.getItem(selectedIndex);
		// Once the worker has failed on this file, the crop is refused and the pending rect stays
		// set.
		if(ImageEditorTasks.isFileTasksFailed(file.editedFile)) {
			showToast(R.string.gallery_unable_to_continue_tasks);
			return;
		}

		// An empty crop rect also fails this test, so it reaches the dialog rather than the
		// worker.
		if(!testMemoryForCrop(file, imageRect)) {
			if (!mReduceImageSize) {
				askUserAboutReduceImage(DIALOG_CONFIRM_ACTION_CROP);
				return;
			} else {
				mReduceImageSize = false;
				scaledData = getReducedImageSizeForCrop(file.width, file.height, imageRect);
				if (scaledData == null) {
					showToast(R.string.gallery_no_memory);
					return;
				}
			}
		}

		// The pending rect is cleared only after the memory checks pass, so a crop waiting on the
		// dialog can still be replayed.
		mCropScaledRect = null;
		mReduceImageSize = false;
		GalleryImageEditorFragment fragment = mImagesPreviewAdapter.getFragment(selectedIndex);
		if(fragment == null) {
			Log.e(TAG, "No fragment for index " + selectedIndex);
			return;
		}
		if(!fragment.makeCropRect(imageRect)) {
			Log.e(TAG, "Unable to make cropped image!");
			finishWithResultError(RESULT_UNABLE_TO_LOAD_FILE);
			return;
		}
		if(!saveBitmapPreview(fragment.getEditorImage(), file)) {
			Log.e(TAG, "Unable to save cropped image!");
			finishWithResultError(RESULT_UNABLE_TO_LOAD_FILE);
			return;
		}
		if(selectedIndex < mPreviewImages.size()) {
			int previewImageSize = getPreviewImageSize();
			makePreviewImage(selectedIndex, previewImageSize, previewImageSize);
			mSelectedImagesAdapter.notifyDataSetChanged();
		}

		if(!makeEditableFile(file)) {
			Log.e(TAG, "Unable to make editable file!");
			finishWithResultError(RESULT_FATAL_ERROR);
			return;
		}

		int samples = 1;
		if(scaledData != null) {
			samples = scaledData.sampleSize;
		}
		// Without reduction the new size is the rect's share of the stored size: 4000 wide with
		// left 0.25 and right 0.75 gives 4000*0.75 - 4000*0.25 = 2000.
		if(scaledData != null) {
			file.width = scaledData.width;
			file.height = scaledData.height;
		} else {
			file.width = (int)(file.width * imageRect.right - file.width * imageRect.left);
			file.height = (int)(file.height * imageRect.bottom - file.height * imageRect.top);
		}

		// Crop tasks carry the fractional rect and no angle; the worker maps it to pixels of the
		// edited copy, taking its EXIF orientation into account.
		ImageEditorTasks.addTask(file.editedFile, file.editedPreview, new TaskSetup(ImageEditorTasks.TASK_CROP, 0, samples, imageRect, false));
	}

	private void showToast(int textResId) {
		Toast.makeText(getApplicationContext(), getString(textResId), Toast.LENGTH_SHORT).show();
	}

	private void finishWithResultError(int resultCode) {
		// Code 0 shows no toast; the unable-to-load and fatal codes share the same message.
		if(resultCode == RESULT_NOT_ENOUGH_MEMORY) {
			showToast(R.string.gallery_no_memory);
		} else
		if(resultCode == RESULT_UNABLE_TO_LOAD_FILE) {
			showToast(R.string.gallery_cant_open_file);
		} else
		if(resultCode == RESULT_FATAL_ERROR) {
			showToast(R.string.gallery_cant_open_file);
		}
		cancellation();
	}

	/**
	 * Shows a spinner that cannot be dismissed and polls every 500 ms. Once no task is queued or
	 * busy, it stops the worker; once the thread has exited, it calls confirmSelection again,
	 * which then finishes with the result.
	 */
	private void waitingThreadTasks() {
		// Saved with the instance state, so a recreated activity restarts the wait from the start
		// runnable.
		mWaitingConfirmation = true;
		mConfirmWaitDialog = new ProgressDialog(this);
		mConfirmWaitDialog.setTitle(getString(R.string.gallery_image_editor_confirm_wait_title));
		mConfirmWaitDialog.setMessage(getString(R.string.gallery_image_editor_confirm_wait_message));
		mConfirmWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mConfirmWaitDialog.setCancelable(false);
		mConfirmWaitDialog.show();
		Runnable waitTask = new Runnable() {
			@Override
			public void run() {
				if(ImageEditorTasks.isTasksEmpty()) {
					ImageEditorTasks.stopThread();
				}
				if(ImageEditorTasks.isThreadAlive()) {
					mHandler.postDelayed(this, WAITING_TIME_DELAY_MS);
				} else {
					confirmSelection();
				}
			}
		};
		mHandler.postDelayed(waitTask, WAITING_TIME_DELAY_MS);
	}

	private void confirmSelection() {
		// The result is sent only when the task map is idle and the worker thread has exited;
		// otherwise the wait loop runs first.
		if(ImageEditorTasks.isTasksEmpty() && !ImageEditorTasks.isThreadAlive()) {
			Intent dataIntent = new Intent();
			// The send result carries the selection and the reduce flag, but no task state and no
			// resume marker.
			dataIntent.putExtra(INTENT_SELECTED_FILES, mSelectedFiles);
			dataIntent.putExtra(INTENT_REDUCE_PHOTO_STATUS, mReducePhotoStatus);
			setResult(RESULT_OK, dataIntent);
			finish();
			return;
		}
		waitingThreadTasks();
	}

	private void resumeWithSelection() {
		// Keeps the selection and hands pending tasks over in the result; getTasksState empties
		// the static map in the process.
		prepareDefaultData();
		finish();
	}

	private void resumeWithUnselected() {
		// Stops the worker, drops all tasks, and deletes edited copies and previews before
		// returning the empty resume result.
		ImageEditorTasks.stopThread();
		ImageEditorTasks.clear();
		mSelectedFiles.clear();
		prepareDefaultData();
		finish();
	}

	private void cancellation() {
		// Like resumeWithUnselected, edited copies and previews are deleted, but the result
		// carries the cancellation marker instead of the resume data.
		ImageEditorTasks.stopThread();
		ImageEditorTasks.clear();
		mSelectedFiles.clear();
		Intent dataIntent = new Intent();
		dataIntent.putExtra(RESULT_CANCELLATION, 1);
		setResult(RESULT_OK, dataIntent);
		finish();
	}

	private void prepareDefaultData() {
		// The result carries the selection, the pending task state, the reduce flag and the resume
		// marker, all under RESULT_OK.
		Intent dataIntent = new Intent();
		dataIntent.putExtra(INTENT_SELECTED_FILES, mSelectedFiles);
		dataIntent.putExtra(INTENT_SAVED_IMAGES_TASKS, ImageEditorTasks.getTasksState());
		dataIntent.putExtra(INTENT_REDUCE_PHOTO_STATUS, mReducePhotoStatus);
		dataIntent.putExtra(RESULT_RESUME, 1);
		setResult(RESULT_OK, dataIntent);
	}
	
	private int dpToPixels(int sizeDp) {
		// Rounds down by the int cast; at density 2.625, 80 dp gives 210 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, getResources().getDisplayMetrics());
	}

	private void updateGridWidth() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mSelectedImagesGrid.getLayoutParams();
		// The grid gets one cell per file plus one for the add placeholder when adding is enabled
		// and fewer than ten files are selected. For three files that is 4 * 80 dp.
		int cellsUsed = mDisableAddFiles || !mSelectedFiles.isRoomsAvailable() ? mSelectedFiles.getSelectionCount() : mSelectedFiles.getSelectionCount() + 1;
		params.width = dpToPixels(SELECTED_IMAGE_SIZE_DP)*cellsUsed;
		mSelectedImagesGrid.setLayoutParams(params);
	}

	/**
	 * Builds a square thumbnail from the preview file and stores it at index, growing the list
	 * with nulls as needed. Returns false without touching the list when the file is missing, and
	 * ends the activity when decoding runs out of memory or the file cannot be opened.
	 */
	private boolean makePreviewImage(int index, int width, int height) {
		Bitmap previewBmp = null;
		SelectedFile file = mSelectedFiles.getItem(index);
		if(file == null || file.editedPreview.isEmpty() || !new File(file.editedPreview).exists()) {
			return false;
		}

		synchronized (ImageEditorTasks.previewFileLock) {
			try {
				previewBmp = ImageEditorFactory.getCroppedRectImageFromFile(file.editedPreview, width, height, false);
			} catch (OutOfMemoryError e) {
				finishWithResultError(RESULT_NOT_ENOUGH_MEMORY);
				return false;
			} catch (FileNotFoundException e) {
				finishWithResultError(RESULT_NOT_ENOUGH_MEMORY);
				return false;
			}
		}

		// For a list of size 1 and index 3, fill = 3 - 1 + 1 = 3 nulls, giving size 4 so set(3) is
		// valid.
		if(index >= mPreviewImages.size()) {
			int fill = index - mPreviewImages.size() + 1;
			for(int i = 0; i < fill; ++i) {
				mPreviewImages.add(null);
			}
		}
		mPreviewImages.set(index, previewBmp);

		return true;
	}

	private int getPreviewImageSize() {
		// Thumbnail edge is the 80 dp cell minus 2 dp padding on each side, that is 76 dp in
		// pixels.
		return dpToPixels(SELECTED_IMAGE_SIZE_DP) - dpToPixels(SELECTED_IMAGE_PADDING_DP)*2;
	}

	private ViewPager.OnPageChangeListener mImagePreviewPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			SelectedFile selectedFile = mSelectedFiles.getItem(position);
			if(selectedFile != null) {
				showImage(selectedFile, position);
			}
			mCurrentFileIndex.set(position);
			// A page change with an empty selection returns to the caller with a resume result.
			if(mSelectedFiles.getSelectionCount() == 0) {
				resumeWithSelection();
				return;
			}
			mSelectedImagesAdapter.notifyDataSetChanged();
			if(!mNoImagesBarScroll) {
				int selectedWidth = dpToPixels(SELECTED_IMAGE_SIZE_DP);
				int selectedPosition = position*selectedWidth;
				//scroll the bar only when the selected cell is out of sight
				if(mSelectedImagesScroll.getScrollX() > selectedPosition
						|| mSelectedImagesScroll.getScrollX() + getWindowWidth() < selectedWidth + selectedPosition) {
					mSelectedImagesScroll.scrollTo(selectedPosition, 0);
				}
			}
			mNoImagesBarScroll = false;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Main-thread half of the preview poll. It stops for good once the activity is not initialized
	 * or the worker has been deactivated, and otherwise reposts itself every 400 ms. Each pass
	 * takes the previews the worker rebuilt since the last pass, reloads the big image only when
	 * it belongs to the current file, and rebuilds the thumbnail of each such file.
	 */
	private final Runnable mPostUpdatePreviewFile = new Runnable() {
		@Override
		public void run() {
			if(!mDataInitialized) {
				return;
			}
			if(!ImageEditorTasks.getActiveFlag()) {
				return;
			}
			int index = mCurrentFileIndex.get();
			// A stale index after a removal skips this pass but keeps polling.
			if(index >= mSelectedFiles.getSelectionCount()) {
				mHandler.postDelayed(mUpdatePreviewFile, PREVIEW_UPDATE_DELAY_MS);
				return;
			}
			SelectedFile selectedFile = mSelectedFiles.getItem(index);
			if(selectedFile == null) {
				mHandler.postDelayed(mUpdatePreviewFile, PREVIEW_UPDATE_DELAY_MS);
				return;
			}

			// Taking the list clears it, so each rebuilt preview is handled by one pass only.
			ArrayList<String> updatedPreviewList = ImageEditorTasks.extractUpdatedPreviewList();
			for(String edited : updatedPreviewList) {
				if(!mDataInitialized) {
					return;
				}

				int editedIndex = mSelectedFiles.getFileIndexByPreview(edited);
				// Paths not in the selection, for example from a file removed meanwhile, are
				// skipped.
				if(editedIndex == -1) {
					Log.e(TAG, "Wrong updated preview file: " + edited);
					continue;
				}
				SelectedFile editedSelectedFile = mSelectedFiles.getItem(editedIndex);
				if(editedSelectedFile == null) {
					continue;
				}
				if(selectedFile.editedPreview.equals(edited)) {
					showImage(editedSelectedFile, editedIndex);
				}
				int previewSize = getPreviewImageSize();
				makePreviewImage(editedIndex, previewSize, previewSize);
			}
			if(!mDataInitialized) {
				return;
			}
			// Adapters are refreshed only when something changed, which avoids redrawing the strip
			// every 400 ms.
			if(!updatedPreviewList.isEmpty()) {
				mSelectedImagesAdapter.notifyDataSetChanged();
				mImagesPreviewAdapter.notifyDataSetChanged();
			}
			mHandler.postDelayed(mUpdatePreviewFile, PREVIEW_UPDATE_DELAY_MS);
		}
	}; private final Runnable mUpdatePreviewFile = new Runnable() {
		@Override
		public void run() {
			mHandler.post(mPostUpdatePreviewFile);
		}
	};

	/**
	 * Overwrites the preview JPEG at quality 90 under previewFileLock. The result reports only
	 * whether the stream could be opened and closed.
	 */
	private boolean saveBitmapPreview(Bitmap bitmap, SelectedFile file) {
		synchronized (ImageEditorTasks.previewFileLock) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file.editedPreview);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, TEMP_EDITABLE_FILE_COMPRESS, out);

			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	private boolean makeEditableFile(SelectedFile file) {
		// An existing edited copy is reused, so only the first edit of a file copies the original.
		if(!file.editedFile.isEmpty()) {
			return true;
		}
		// If no folder could be made, the path is "" and the copy then fails.
		file.editedFile = makeEditableFileName(file.originalFile, getApplicationContext());
		if(!copyFile(file.originalFile, file.editedFile)) {
			Log.e(TAG, "Unable to copy editable image: " + file.originalFile + " to " + file.editedFile);
			return false;
		}

		return true;
	}

	/**
	 * Decodes outputFile bounded by the worker's preview size and writes it as a JPEG to
	 * inputFile, carrying outputFile's EXIF data; each failure is logged and returns false. Unlike
	 * remakePreviewImage in the worker, it takes no lock itself.
	 */
	private boolean remakePreviewImageUnlocked(String outputFile, String inputFile) {
		ImageEditorFactory.ScaledBitmapInfo info;
		try {
			info = ImageEditorFactory.loadWithRequiredSize(outputFile, ImageEditorTasks.mMaxPreviewImageSize, true);
		} catch (java.lang.OutOfMemoryError e) {
			Log.e(TAG, "Unable to load image for make preview: " + outputFile);
			return false;
		} catch (java.io.FileNotFoundException e) {
			Log.e(TAG, "Unable to load image for make preview: " + outputFile);
			return false;
		}
		if(info == null || info.image == null) {
			Log.e(TAG, "Unable to load image for make preview: " + outputFile);
			return false;
		}

		ExifInterface exif;
		try {
			exif = new ExifInterface(outputFile);
		} catch (IOException e) {
			Log.e(TAG, "remakePreviewImageUnlocked ExifInterface failed: " + e);
			return false;
		}

		if(!ImageEditorFactory.saveImageAsJpeg(info.image, inputFile, TEMP_EDITABLE_FILE_COMPRESS, exif)) {
			Log.e(TAG, "Unable to save preview image: " + inputFile);
			return false;
		}

		return true;
	}

	/**
	 * Decodes the source at full size and writes it as a JPEG at quality 90 without EXIF data; a
	 * missing source returns false.
	 */
	private boolean savePngToJpeg(String sourcePng, String destJpeg) {
		Bitmap bmp = null;
		try {
			bmp = ImageEditorFactory.loadOriginalFile(sourcePng);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Load bitmap error: " + sourcePng + ". " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return ImageEditorFactory.saveImageAsJpeg(bmp, destJpeg, TEMP_EDITABLE_FILE_COMPRESS, null);
	}

	/**
	 * Copies bytes in 16 KiB chunks and closes both streams. Any failure to open, read, write or
	 * close returns false, and the destination may then be left partly written.
	 */
	private boolean copyFile(String source, String destination) {
		boolean result = true;
		InputStream src;
		try {
			src = new FileInputStream(source);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		OutputStream dst;
		try {
			dst = new FileOutputStream(destination);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				src.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
			return false;
		}
		byte[] buf = new byte[COPY_BUFFER_SIZE];
		int len;
		try {
			while ((len = src.read(buf)) > 0) {
				dst.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		try {
			src.close();
			dst.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private static String getFileName(String fileName) {
		// "/x/y/a.jpg" gives "a.jpg"; a path without a slash is returned whole.
		int index = fileName.lastIndexOf("/");
		if(index == -1) {
			return fileName;
		}

		return fileName.substring(index + 1, fileName.length());
	}

	public String getFileDir(String file) {
		// "/x/y/a.jpg" gives "/x/y"; a path without a slash is returned whole.
		int index = file.lastIndexOf("/");
		if(index == -1) {
			return file;
		}

		return file.substring(0, index);
	}

	/**
	 * Sums width*height*4 over all sizes and compares the total with the worker's budget;
	 * 2000x1500 counts as 12,000,000 bytes. The sum is an int.
	 */
	private boolean checkMemoryForImages(ArrayList<ImageEditorFactory.Size> imageSizes) {
		int fullBitmapAreaMemory = 0;
		try {
			for (ImageEditorFactory.Size size : imageSizes) {
				fullBitmapAreaMemory += (size.width * size.height) * BYTES_PER_PIXEL;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		}

		return ImageEditorTasks.isMemoryAvailable(fullBitmapAreaMemory);
	}

	/**
	 * Counts the cropped bitmap, and on API levels below 10 also the full source. A 4000x3000 file
	 * with a 0.25..0.75 rect gives a 2000x1500 crop. An empty or inverted rect returns false.
	 */
	private boolean testMemoryForCrop(SelectedFile file, RectF imageRect) {
		ArrayList<ImageEditorFactory.Size> bitmapSizes = new ArrayList<>();
		final int ANDROID_BITMAP_MEMORY_RELEASE_SDK = 10;
		if(Build.VERSION.SDK_INT < ANDROID_BITMAP_MEMORY_RELEASE_SDK) {
			bitmapSizes.add(new ImageEditorFactory.Size(file.width, file.height));
		}

		Rect rect = new Rect((int) (file.width * imageRect.left), (int) (file.height * imageRect.top),
				(int) (file.width * imageRect.right), (int) (file.height * imageRect.bottom));
		ImageEditorFactory.Size cropSize = new ImageEditorFactory.Size(rect.width(), rect.height());
		if(cropSize.width <= 0 || cropSize.height <= 0) {
			return false;
		}
		bitmapSizes.add(cropSize);

		return checkMemoryForImages(bitmapSizes);
	}

	/**
	 * Same as testMemoryForCrop for a reduced size, but it always counts both the reduced source
	 * and the crop.
	 */
	private boolean testMemoryForReducedCrop(int width, int height, RectF imageRect) {
		ArrayList<ImageEditorFactory.Size> bitmapSizes = new ArrayList<>();

		Rect rect = new Rect((int) (width * imageRect.left), (int) (height * imageRect.top),
				(int) (width * imageRect.right), (int) (height * imageRect.bottom));
		ImageEditorFactory.Size cropSize = new ImageEditorFactory.Size(rect.width(), rect.height());
		if(cropSize.width <= 0 || cropSize.height <= 0) {
			return false;
		}
		bitmapSizes.add(new ImageEditorFactory.Size(width, height));
		bitmapSizes.add(cropSize);

		return checkMemoryForImages(bitmapSizes);
	}

	/**
	 * A reduced size together with the sample factor that produced it; the worker decodes with
	 * that factor.
	 */
	private class ResizedImageProperties {
		public int width;
		public int height;
		public int sampleSize;
		public ResizedImageProperties(int w, int h, int s) {
			width = w;
			height = h;
			sampleSize = s;
		}
	}

	/**
	 * Halves the size step by step until the file-buffer rotation fits. For 4000x3000, halves are
	 * 2000x1500; sample 2 tries 2000x1500, sample 4 tries 1000x750, and so on. Returns the first
	 * fit, or null once a side drops to 1 or less.
	 */
	private ResizedImageProperties getReducedImageSizeForRotate(int width, int height) {
		int halfWidth = width/2;
		int halfHeight = height/2;
		if(halfWidth <= 0 || halfHeight <= 0) {
			return null;
		}
		int currentSampleSize = 2;
		int currentWidth;
		int currentHeight;
		do {
			//reduced sizes are kept even
			currentWidth = (halfWidth/currentSampleSize)*2;
			currentHeight = (halfHeight/currentSampleSize)*2;
			int releaseMemory = ImageNativeEditor.getMemoryUsageForImageRotateWithFileBuffer(currentWidth, currentHeight);
			if(ImageEditorTasks.isMemoryAvailable(releaseMemory)) {
				break;
			}
			currentSampleSize *= 2;
		} while(currentWidth > 1 && currentHeight > 1);

		if(currentWidth <= 1 || currentHeight <= 1) {
			return null;
		}

		return new ResizedImageProperties(currentWidth, currentHeight, currentSampleSize);
	}

	/**
	 * Same search as for rotation but tested with testMemoryForReducedCrop. It returns the crop's
	 * size at the reduced scale: a 2000x1500 reduction with a 0.25..0.75 rect yields 1000x750 with
	 * that sample factor.
	 */
	private ResizedImageProperties getReducedImageSizeForCrop(int width, int height, RectF imageRect) {
		int halfWidth = width/2;
		int halfHeight = height/2;
		if(halfWidth <= 0 || halfHeight <= 0) {
			return null;
		}
		int currentSampleSize = 2;
		int currentWidth;
		int currentHeight;
		do {
			//reduced sizes are kept even
			currentWidth = (halfWidth/currentSampleSize)*2;
			currentHeight = (halfHeight/currentSampleSize)*2;
			if(testMemoryForReducedCrop(currentWidth, currentHeight, imageRect)) {
				break;
			}
			currentSampleSize *= 2;
		} while(currentWidth > 1 && currentHeight > 1);

		if(currentWidth <= 1 || currentHeight <= 1) {
			return null;
		}

		Rect rect = new Rect((int) (currentWidth * imageRect.left), (int) (currentHeight * imageRect.top),
				(int) (currentWidth * imageRect.right), (int) (currentHeight * imageRect.bottom));
		return new ResizedImageProperties(rect.width(), rect.height(), currentSampleSize);
	}

	/**
	 * Asks whether to retry with a reduced image. OK sets the one-shot reduce flag and reruns the
	 * stored action; Cancel just clears the flags.
	 */
	private void askUserAboutReduceImage(final int callAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.gallery_no_memory));

		String message = getString(R.string.gallery_dialog_out_of_memory_message);

		builder.setMessage(message);

		String positive = getString(R.string.gallery_dialog_ok);
		builder.setPositiveButton(positive,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mReduceImageSize = true;
					mReduceImageDialogShow = false;
					// The action comes from the field rather than the parameter; the field is
					// restored from saved state, so a dialog shown again after recreation retries
					// the right edit.
					switch(mReduceImageDialogAction) {
						case DIALOG_CONFIRM_ACTION_ROTATE_CW: {
							rotateImage(true);
							break;
						}
						case DIALOG_CONFIRM_ACTION_ROTATE_CCW: {
							rotateImage(false);
							break;
						}
						case DIALOG_CONFIRM_ACTION_CROP: {
							// The crop is retried only while the rect is still pending.
							if(mCropScaledRect != null) {
								applyCrop(mCropScaledRect);
							}
							break;
						}
					}
				}
			});

		String negative = getString(R.string.gallery_dialog_cancel);
		builder.setNegativeButton(negative,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mReduceImageSize = false;
					mReduceImageDialogShow = false;
				}
			});

		// Not cancelable, so only the two buttons close the dialog and reset its flags.
		builder.setCancelable(false);
		mDialogConfirm = builder.create();
		mDialogConfirm.show();
		mReduceImageDialogShow = true;
		mReduceImageDialogAction = callAction;
	}

	/**
	 * Checks that the preview file exists, under previewFileLock so the check does not race a
	 * rewrite by the worker.
	 */
	private boolean isPreviewImageReady(int index) {
		SelectedFile file = mSelectedFiles.getItem(index);
		synchronized (ImageEditorTasks.previewFileLock) {
			File imageFile = new File(file.editedPreview);
			return imageFile.exists();
		}
	}

	/**
	 * Pages one fragment per selected file. The fragments are tracked by position in mFragments so
	 * the activity can reach the fragment of any page.
	 */
	private class ImagesPreviewPageAdapter extends FragmentPagerAdapter {
		private HashMap<Integer, GalleryImageEditorFragment> mFragments = new HashMap<>();

		public ImagesPreviewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may return a restored fragment instead of one from getItem, so
			// the map entry is replaced with the instance actually used.
			GalleryImageEditorFragment fragment = (GalleryImageEditorFragment)super.instantiateItem(container, position);
			mFragments.remove(position);
			mFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null until initialized or for a position without a file; getCount is 0
			// before initialization, so the pager does not request pages then.
			if(!mDataInitialized) {
				return null;
			}
			SelectedFile file = mSelectedFiles.getItem(position);
			if(file == null) {
				return null;
			}
			if(mFragments.containsKey(position)) {
				// A fragment attached after recreation is reused and reloaded instead of being
				// created again.
				showImage(file, position);
				return mFragments.get(position);
			}
			GalleryImageEditorFragment fragment = GalleryImageEditorFragment.newInstance(file.editedPreview);
			mFragments.put(position, fragment);
			showImage(file, position);
			return fragment;
		}

		@Override
		public int getCount() {
			if(mDataInitialized) {
				return mSelectedFiles.getSelectionCount();
			}
			return 0;
		}

		public void attachFragment(GalleryImageEditorFragment fragment, int index) {
			mFragments.put(index, fragment);
		}

		/**
		 * Finds a fragment by the file name it reports, or returns null.
		 */
		public GalleryImageEditorFragment getFragment(String fileName) {
			for(GalleryImageEditorFragment fragment : mFragments.values()) {
				if(fragment.getFileName().equals(fileName)) {
					return fragment;
				}
			}
			return null;
		}

		public GalleryImageEditorFragment getFragment(int index) {
			return mFragments.get(index);
		}

		public int getFragmentIndex(GalleryImageEditorFragment fragment) {
			int index = 0;
			for(GalleryImageEditorFragment item : mFragments.values()) {
				if(item == fragment) {
					return index;
				}
				++index;
			}
			return -1;
		}
	}

	private class SelectedImagesAdapter extends BaseAdapter {
		/**
		 * Both sizes are fixed when the adapter is built in runFromIntent.
		 */
		private final int IMAGE_PADDING = dpToPixels(SELECTED_IMAGE_PADDING_DP);
		private final int IMAGE_SIZE = getPreviewImageSize();

		public SelectedImagesAdapter() {
		}

		@Override
		public int getCount() {
			if(mSelectedFiles != null && mDataInitialized) {
				// The extra cell at the end is the add placeholder.
				if(!mDisableAddFiles && mSelectedFiles.isRoomsAvailable()) {
					return mSelectedFiles.getSelectionCount() + 1;
				}
				return mSelectedFiles.getSelectionCount();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mSelectedFiles.getItem(position);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageViewHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_gallery_selected_image, null);
				holder = new ImageViewHolder();
				holder.imageCell = convertView.findViewById(R.id.selected_image_cell);
				holder.imageAddPlaceholder = (ImageView)convertView.findViewById(R.id.add_image_placeholder);
				holder.imageView = (ImageView)convertView.findViewById(R.id.selected_image);
				holder.selectedCurrent = (FrameLayout)convertView.findViewById(R.id.selected_image_current);
				convertView.setTag(holder);
			} else {
				holder = (ImageViewHolder)convertView.getTag();
			}

			// Cells are recycled, so padding, sizes and visibility are reset on every bind.
			holder.imageCell.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
			setViewSize(holder.selectedCurrent, IMAGE_SIZE, IMAGE_SIZE);
			setViewSize(holder.imageAddPlaceholder, IMAGE_SIZE, IMAGE_SIZE);
			holder.selectedCurrent.setVisibility(View.GONE);
			holder.imageAddPlaceholder.setVisibility(View.GONE);

			if(position < mSelectedFiles.getSelectionCount()) {
				// Thumbnails are built lazily. A cell is left empty when the preview file does not
				// exist yet; the preview poll refreshes the strip once the worker has written it.
				if(position >= mPreviewImages.size() || mPreviewImages.get(position) == null) {
					if(!new File(mSelectedFiles.getItem(position).editedPreview).exists()) {
						return convertView;
					}
					if(!makePreviewImage(position, IMAGE_SIZE, IMAGE_SIZE)) {
						Log.e(TAG, "Unable to make preview for file: " + (position < mSelectedFiles.getSelectionCount()
								? mSelectedFiles.getItem(position).editedPreview
								: "bad index: " + position + "/" + mSelectedFiles.getSelectionCount()));
						return convertView;
					}
				}
				holder.imageView.setImageBitmap(mPreviewImages.get(position));
				// Tapping another thumbnail switches the big image and the pager. It then sets
				// mNoImagesBarScroll, which onPageSelected reads to skip scrolling the strip and
				// then clears.
				holder.imageCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position == mCurrentFileIndex.get()) {
							return;
						}
						showImage(mSelectedFiles.getItem(position), position);
						mCurrentFileIndex.set(position);
						notifyDataSetChanged();
						mImagesPager.setCurrentItem(position);
						mNoImagesBarScroll = true;
					}
				});
			} else if(!mDisableAddFiles) {
				// The placeholder returns to the caller with a resume result so more files can be
				// picked.
				holder.imageAddPlaceholder.setVisibility(View.VISIBLE);
				holder.imageView.setImageDrawable(null);
				holder.imageCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resumeWithSelection();
					}
				});
			}

			// The current file's cell shows the highlight frame.
			if(mCurrentFileIndex.get() == position) {
				holder.selectedCurrent.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		private void setViewSize(View view, int width, int height) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Items are never enabled, so the grid itself does not select cells; taps are handled
			// by the cell listeners.
			return false;
		}
	}

	private class ImageViewHolder {
		public ImageView imageAddPlaceholder;
		public View imageCell;
		public ImageView imageView;
		public FrameLayout selectedCurrent;
	}

	/**
	 * Shows a bitmap fitted and centered inside the view and keeps a crop frame in view
	 * coordinates. It can crop or rotate the bitmap it holds. Every image setter recomputes scale,
	 * center and frame from the current view size.
	 */
	public static class GalleryEditableImageView extends ImageView {

		private Paint mPaintBitmap;
		private boolean mIsInitialized;
		/**
		 * The initial crop frame covers 3/4 of the largest centered square.
		 */
		protected final float INITIAL_FRAME_SCALE = 3f / 4f;

		private int mViewWidth = 0;
		private int mViewHeight = 0;
		private float mScale = 1;
		private float mImgWidth = 0;
		private float mImgHeight = 0;
		private PointF mCenter = new PointF();
		private RectF mFrameRect;
		/**
		 * mImageRect is where the bitmap is drawn and mFrameRect is the crop frame, both in view
		 * pixels.
		 */
		private RectF mImageRect;

		public GalleryEditableImageView(Context context) {
			this(context, null);
		}

		public GalleryEditableImageView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public GalleryEditableImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			mIsInitialized = false;

			initialize();
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Nothing is drawn by this class until initializeLayout has run for the current
			// drawable.
			if(!mIsInitialized) {
				return;
			}

			Matrix matrix = initializeMatrix();
			Bitmap bitmap = getBitmap();
			if(bitmap != null) {
				canvas.drawBitmap(bitmap, matrix, mPaintBitmap);
			}
		}

		@Override
		public void setImageBitmap(Bitmap bitmap) {
			// Each setter marks the layout stale first and recomputes it; before the first layout
			// the view size is 0.
			mIsInitialized = false;
			super.setImageBitmap(bitmap);
			updateDrawableInfo();
		}

		@Override
		public void setImageResource(int resId) {
			mIsInitialized = false;
			super.setImageResource(resId);
			updateDrawableInfo();
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			mIsInitialized = false;
			super.setImageDrawable(drawable);
			updateDrawableInfo();
		}

		@Override
		public void setImageURI(Uri uri) {
			mIsInitialized = false;
			super.setImageURI(uri);
			updateDrawableInfo();
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}

		/**
		 * Turns fractions of the image into view coordinates. With the image drawn from x = 100
		 * and 800 px wide, left 0.25 gives 100 + 200 = 300. The frame is then clamped into the
		 * image.
		 */
		public void setCropRect(RectF scaledRect) {
			Bitmap bmp = getBitmap();
			if(bmp == null) {
				return;
			}
			float scaleWidth = mImageRect.width();
			float scaleHeight = mImageRect.height();
			mFrameRect.left = mImageRect.left + scaleWidth * scaledRect.left;
			mFrameRect.top = mImageRect.top + scaleHeight * scaledRect.top;
			mFrameRect.right = mImageRect.left + scaleWidth * scaledRect.right;
			mFrameRect.bottom = mImageRect.top + scaleHeight * scaledRect.bottom;
			checkScaleBounds();
			invalidate();
		}

		public Bitmap getBitmap() {
			Drawable drawable = getDrawable();
			if(drawable != null && drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable)drawable).getBitmap();
			}
			return null;
		}

		/**
		 * Replaces the bitmap with the part under the crop frame, in bitmap pixels; setImageBitmap
		 * then resets the layout for the new bitmap.
		 */
		public boolean makeCropped() {
			Bitmap bmp = getBitmap();
			if(bmp == null) {
				return false;
			}
			RectF rect = getCurrentCropFrame();
			if(rect == null) {
				return false;
			}
			Bitmap bitmap = Bitmap.createBitmap(bmp, (int)rect.left, (int)rect.top,
					(int)rect.width(), (int)rect.height(), null, true);
			if(bitmap == null) {
				return false;
			}
			setImageBitmap(bitmap);
			return true;
		}

		public boolean makeRotated(float angle) {
			Bitmap bmp = getBitmap();
			if(bmp == null) {
				return false;
			}
			Bitmap bitmap = ImageEditorFactory.rotateImage(bmp, angle);
			if(bitmap == null) {
				return false;
			}
			setImageBitmap(bitmap);

			return true;
		}

		/**
		 * Converts the frame from view to bitmap pixels by dividing by the scale and removing the
		 * image offset. With scale 0.5, frame left 300 and image left 100, left is 600 - 200 =
		 * 400. Width and height are cut back so the right and bottom edges stay inside the bitmap.
		 */
		private RectF getCurrentCropFrame() {
			Bitmap bmp = getBitmap();
			if(bmp == null) {
				return null;
			}

			float sel_left = mFrameRect.left / mScale;
			float sel_top = mFrameRect.top / mScale;
			float sel_right = mFrameRect.right / mScale;
			float sel_bottom = mFrameRect.bottom / mScale;
			float offs_left = mImageRect.left / mScale;
			float offs_top = mImageRect.top / mScale;

			float left_pos = sel_left - offs_left;
			float top_pos = sel_top - offs_top;
			float width = sel_right - sel_left;
			float height = sel_bottom - sel_top;
			if(left_pos + width > bmp.getWidth()) {
				width = bmp.getWidth() - left_pos;
			}
			if(top_pos + height > bmp.getHeight()) {
				height = bmp.getHeight() - top_pos;
			}

			return new RectF(left_pos, top_pos, left_pos + width, top_pos + height);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The view takes the full size offered by its parent, whatever the spec mode.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The content size excludes padding; setter calls made before layout use the last
			// stored size.
			mViewWidth = right - left - getPaddingLeft() - getPaddingRight();
			mViewHeight = bottom - top - getPaddingTop() - getPaddingBottom();

			if(getDrawable() != null) {
				initializeLayout(mViewWidth, mViewHeight);
			}
		}

		private void initialize() {
			mPaintBitmap = new Paint();
			mPaintBitmap.setFilterBitmap(true);

			mScale = 1;
		}

		/**
		 * Moves the image so its center lands on mCenter, then scales about that point.
		 */
		private Matrix initializeMatrix() {
			Matrix matrix = new Matrix();
			matrix.setTranslate(mCenter.x - mImgWidth*0.5f, mCenter.y - mImgHeight*0.5f);
			matrix.postScale(mScale, mScale, mCenter.x, mCenter.y);

			return matrix;
		}

		/**
		 * Fits the image inside the view, keeping its aspect. A 1000x800 view (ratio 1.25) and a
		 * 2000x1000 image (ratio 2) scale by width: 1000/2000 = 0.5, drawn as 1000x500. Drawables
		 * without intrinsic size take the view size.
		 */
		private void initializeLayout(int width, int height) {
			mImgWidth = getDrawable().getIntrinsicWidth();
			mImgHeight = getDrawable().getIntrinsicHeight();

			if(mImgWidth <= 0) {
				mImgWidth = width;
			}
			if(mImgHeight <= 0) {
				mImgHeight = height;
			}

			float viewDimRatio = width/(float)height;
			float imageDimRatio = mImgWidth/mImgHeight;
			float imageScale = 1;

			if(imageDimRatio >= viewDimRatio) {
				imageScale = width/mImgWidth;
			} else
			if(imageDimRatio < viewDimRatio) {
				imageScale = height/mImgHeight;
			}
			setCenter(new PointF(getPaddingLeft() + width*0.5f, getPaddingTop() + height*0.5f));
			setScale(imageScale);
			initCropFrame();
			adjustRatio();

			mIsInitialized = true;
		}

		/**
		 * Maps the image corners through the matrix; the top-left (points 0,1) and bottom-right
		 * (points 6,7) give the drawn image rect, which the frame starts equal to.
		 */
		private void initCropFrame() {
			Matrix matrix = initializeMatrix();
			float[] points = new float[8];
			points[0] = 0;
			points[1] = 0;
			points[2] = 0;
			points[3] = mImgHeight;
			points[4] = mImgWidth;
			points[5] = 0;
			points[6] = mImgWidth;
			points[7] = mImgHeight;
			matrix.mapPoints(points);

			float left = points[0];
			float top = points[1];
			float right = points[6];
			float bottom = points[7];

			mFrameRect = new RectF(left, top, right, bottom);
			mImageRect = new RectF(left, top, right, bottom);
		}

		/**
		 * Pulls each frame edge back inside the drawn image rect.
		 */
		private void checkScaleBounds() {
			float bitmapLeft = mFrameRect.left - mImageRect.left;
			float bitmapRight = mFrameRect.right - mImageRect.right;
			float bitmapTop = mFrameRect.top - mImageRect.top;
			float bitmapBottom = mFrameRect.bottom - mImageRect.bottom;

			if(bitmapLeft < 0) {
				mFrameRect.left -= bitmapLeft;
			}
			if(bitmapRight > 0) {
				mFrameRect.right -= bitmapRight;
			}
			if(bitmapTop < 0) {
				mFrameRect.top -= bitmapTop;
			}
			if(bitmapBottom > 0) {
				mFrameRect.bottom -= bitmapBottom;
			}
		}

		/**
		 * Makes the frame a square centered on the image, with a side of 3/4 of the image's
		 * shorter side. A 1000x500 drawn image has ratio 2 > 1, so the square is 500x500, and the
		 * frame ends up 375x375 around the same center.
		 */
		private void adjustRatio() {
			if(mImageRect == null) {
				return;
			}

			//square frame
			final float frameRatio = 1.0f;
			float rectRatio = (mImageRect.right - mImageRect.left) / (mImageRect.bottom - mImageRect.top);
			float current_left = mImageRect.left;
			float current_top = mImageRect.top;
			float current_right = mImageRect.right;
			float current_bottom = mImageRect.bottom;

			if(frameRatio >= rectRatio) {
				current_left = mImageRect.left;
				current_right = mImageRect.right;
				float centerV = (mImageRect.top + mImageRect.bottom)*0.5f;
				float radV = ((mImageRect.right - mImageRect.left)/frameRatio*0.5f);
				current_top = centerV - radV;
				current_bottom = centerV + radV;
			} else
			if(frameRatio < rectRatio) {
				current_top = mImageRect.top;
				current_bottom = mImageRect.bottom;
				float centerH = (mImageRect.left + mImageRect.right)*0.5f;
				float radH = (((mImageRect.bottom - mImageRect.top)*frameRatio)*0.5f);
				current_left = centerH - radH;
				current_right = centerH + radH;
			}

			float frameWidth = (current_right - current_left);
			float frameHeight = (current_bottom - current_top);
			float centerX = current_left + frameWidth/2;
			float centerY = current_top + frameHeight/2;
			float radWidth = ((frameWidth*INITIAL_FRAME_SCALE)/2);
			float radHeight = ((frameHeight*INITIAL_FRAME_SCALE)/2);

			mFrameRect = new RectF(centerX - radWidth, centerY - radHeight, centerX + radWidth, centerY + radHeight);
			invalidate();
		}

		private void updateDrawableInfo() {
			if(getDrawable() != null) {
				initializeLayout(mViewWidth, mViewHeight);
			}
		}

		private void setScale(float scale) {
			mScale = scale;
		}

		private void setCenter(PointF center) {
			mCenter = center;
		}

	}

	/**
	 * Ordered list of selected files, capped at ten and unique by original path. Removing or
	 * clearing entries also deletes their edited copies and previews on disk; the
	 * unselectWithoutDelete variant does not.
	 */
	public static class SelectedFiles implements Parcelable {
		public final static int MAX_SELECTED_FILES = 10;

		private ArrayList<SelectedFile> files = new ArrayList<>();

		public SelectedFiles() {
		}

		/**
		 * Deep copy: each SelectedFile is copied, so edits to the copy leave the source list
		 * unchanged.
		 */
		public SelectedFiles(SelectedFiles original) {
			files.clear();
			for(SelectedFile item : original.files) {
				files.add(new SelectedFile(item));
			}
		}

		/**
		 * Each preview path is the app files directory, then "editpreview", then the original file
		 * name with its extension changed by changeFileExt to ".jpg". Construction reads each
		 * image's size from its file.
		 */
		public SelectedFiles(ArrayList<String> originalFileNames, Context context) {
			String imageEditPreviewPath = context.getFilesDir().getPath() + "/";
			for(String fileName : originalFileNames) {
				addSelection(fileName, imageEditPreviewPath + "editpreview" + ImageEditorFactory.changeFileExt(getFileName(fileName), ".jpg"));
			}
		}

		public boolean addSelection(String file, String editedPreview) {
			return addSelection(file, "", editedPreview);
		}

		public boolean addSelection(String file, String editedFile, String editedPreview) {
			// Adding fails when ten files are already selected or the original path is already
			// present.
			if(files.size() >= MAX_SELECTED_FILES) {
				return false;
			}
			if(isFileSelected(file)) {
				return false;
			}
			files.add(new SelectedFile(file, editedFile, editedPreview));

			return true;
		}

		/**
		 * The loop returns right after removing, so removing from the list being iterated ends the
		 * iteration at once.
		 */
		public boolean unselectFile(String file) {
			for(SelectedFile item : files) {
				if(item.originalFile.equals(file)) {
					removeSelection(item);
					files.remove(item);
					return true;
				}
			}
			return false;
		}

		public boolean unselectWithoutDelete(String file) {
			for(SelectedFile item : files) {
				if(item.originalFile.equals(file)) {
					files.remove(item);
					return true;
				}
			}
			return false;
		}

		public int getFileIndex(String file) {
			int index = 0;
			for(SelectedFile item : files) {
				if(item.originalFile.equals(file)) {
					return index;
				}
				++index;
			}
			return -1;
		}

		public int getFileIndexByPreview(String previewFile) {
			int index = 0;
			for(SelectedFile item : files) {
				if(item.editedPreview.equals(previewFile)) {
					return index;
				}
				++index;
			}
			return -1;
		}

		/**
		 * getItem(int) uses ArrayList.get, which throws for an index out of range.
		 */
		public boolean unselectItem(int index) {
			return unselectFile(getItem(index).originalFile);
		}

		public SelectedFile getItem(int index) {
			return files.get(index);
		}

		public SelectedFile getItem(String originalFile) {
			for(SelectedFile item : files) {
				if(item.originalFile.equals(originalFile)) {
					return item;
				}
			}
			return null;
		}

		public int getSelectionCount() {
			return files.size();
		}

		/**
		 * Deletes every entry's edited copy, its folder and its preview before emptying the list.
		 */
		public void clear() {
			for(SelectedFile item : files) {
				removeSelection(item);
			}
			files.clear();
		}

		public boolean isRoomsAvailable() {
			return files.size() < MAX_SELECTED_FILES;
		}

		/**
		 * Returns the edited copy's path where one exists and otherwise the original. The reduce
		 * step is done by GalleryPhotosBrowserActivity.reduceImagesSize.
		 */
		public ArrayList<String> getSelectedFilesResult(boolean reduceImages, Context context) {
			ArrayList<String> result = new ArrayList<>();
			for(SelectedFile item : files) {
				if(!item.editedFile.isEmpty()) {
					result.add(item.editedFile);
				} else {
					result.add(item.originalFile);
				}
			}
			if(reduceImages) {
				result = GalleryPhotosBrowserActivity.reduceImagesSize(result, context);
			}
			return result;
		}

		public boolean isFileSelected(String file) {
			for(SelectedFile item : files) {
				if(item.originalFile.equals(file)) {
					return true;
				}
			}

			return false;
		}

		public boolean isPreviewFileExists(String previewFile) {
			for(SelectedFile item : files) {
				if(item.editedPreview.equals(previewFile)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Files missing from the other list are unselected and their files deleted. Then the other
		 * list's entries are added, and entries already present are skipped by the duplicate
		 * check, so they keep their current edited paths.
		 */
		public void setFilesFrom(SelectedFiles from) {
			ArrayList<SelectedFile> unselectFiles = new ArrayList<>();
			for(SelectedFile item : files) {
				if(!from.isFileSelected(item.originalFile)) {
					unselectFiles.add(item);
				}
			}
			for(SelectedFile item : unselectFiles) {
				unselectFile(item.originalFile);
			}
			for(SelectedFile item : from.files) {
				addSelection(item.originalFile, item.editedFile, item.editedPreview);
			}
		}

		private void deleteFile(String fileName) {
			File preview = new File(fileName);
			if(!preview.delete()) {
				Log.e(TAG, "Unable to remove file: " + fileName);
			}
		}

		/**
		 * Deletes the folder holding the file; File.delete only removes an empty directory, so
		 * this works only after the file itself is gone.
		 */
		private void deleteFileFolder(String file) {
			int index = file.lastIndexOf("/");
			if(index == -1) {
				return;
			}
			String folder = file.substring(0, index);
			File folderFile = new File(folder);
			if(!folderFile.delete()) {
				Log.e(TAG, "Unable to remove folder: " + folder);
			}
		}

		/**
		 * The edited copy and its folder are deleted under editFileLock, and the preview under
		 * previewFileLock, so the worker is not reading them at that moment.
		 */
		private void removeSelection(SelectedFile item) {
			if(!item.editedFile.isEmpty()) {
				synchronized (ImageEditorTasks.editFileLock) {
					deleteFile(item.editedFile);
					deleteFileFolder(item.editedFile);
				}
			}

			if(!item.editedPreview.isEmpty()) {
				synchronized (ImageEditorTasks.previewFileLock) {
					deleteFile(item.editedPreview);
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(files.size());
			for(SelectedFile item : files) {
				dest.writeString(item.originalFile);
				dest.writeString(item.editedFile);
				dest.writeString(item.editedPreview);
				dest.writeInt(item.width);
				dest.writeInt(item.height);
			}
		}

		protected SelectedFiles(Parcel in) {
			int count = in.readInt();
			for(int i=0;i<count;++i) {
				String original = in.readString();
				String edited = in.readString();
				String editedPreview = in.readString();
				int width = in.readInt();
				int height = in.readInt();
				files.add(new SelectedFile(original, edited, editedPreview, width, height));
			}
		}

		public static final Creator<SelectedFiles> CREATOR = new Creator<SelectedFiles>() {
			@Override
			public SelectedFiles createFromParcel(Parcel in) {
				return new SelectedFiles(in);
			}

			@Override
			public SelectedFiles[] newArray(int size) {
				return new SelectedFiles[size];
			}
		};
	}

	/**
	 * One selected image: its original path, the edited copy's path ("" until the first edit), the
	 * preview JPEG path, and the size of the file that edits apply to.
	 */
	public static class SelectedFile {
		public String originalFile;
		public String editedFile;
		public String editedPreview;
		public int width;
		public int height;

		public SelectedFile(SelectedFile original) {
			this.originalFile = original.originalFile;
			this.editedFile = original.editedFile;
			this.editedPreview = original.editedPreview;
			this.width = original.width;
			this.height = original.height;
		}

		public SelectedFile(String file, String editedFile, String editedPreview) {
			this.originalFile = file;
			this.editedFile = editedFile;
			this.editedPreview = editedPreview;
			updateImageSize();
		}

		/**
		 * Used by the Parcel constructor, so restored entries keep their stored size without
		 * reading the file.
		 */
		public SelectedFile(String file, String editedFile, String editedPreview, int width, int height) {
			this.originalFile = file;
			this.editedFile = editedFile;
			this.editedPreview = editedPreview;
			this.width = width;
			this.height = height;
		}

		public void updateImageSize() {
			// Reads the size from the edited copy when one exists; on any exception the previous
			// size is kept.
			String fileItem = editedFile.isEmpty() ? originalFile : editedFile;
			ImageEditorFactory.Size size;
			try {
				size = ImageEditorFactory.getImageSizeFromFile(fileItem);
			} catch (Exception e) {
				Log.e(TAG, "Unable to update image size from file: " + fileItem);
				return;
			}
			this.width = size.width;
			this.height = size.height;
		}
	}

	/**
	 * Work queue for one edited file. A failed queue gets no more edits. The busy flag marks a
	 * task popped and still running. previewModifiedTime is 0 when the preview needs rebuilding
	 * and otherwise holds the time of the last stamp.
	 */
	public static class ImageTasksQueue {
		public String fileName;
		public String filePreview;
		public boolean failed = false;
		public boolean busy = false;
		public long previewModifiedTime;
		public ArrayList<TaskSetup> queue = new ArrayList<>();
		public ImageTasksQueue(String f, String preview, boolean fail, boolean isBusy, long previewTime) {
			fileName = f;
			filePreview = preview;
			failed = fail;
			busy = isBusy;
			previewModifiedTime = previewTime;
		}

		/**
		 * Copies queue entries one by one; busy is not copied and keeps its default of false.
		 */
		public ImageTasksQueue(ImageTasksQueue original) {
			this.fileName = original.fileName;
			this.filePreview = original.filePreview;
			this.failed = original.failed;
			this.previewModifiedTime = original.previewModifiedTime;
			for(TaskSetup item : original.queue) {
				this.queue.add(new TaskSetup(item));
			}
		}
	}

	/**
	 * Parcelable snapshot of the worker's task map, stored as a list and turned back into a map
	 * keyed by file name.
	 */
	public static class ImageTasksState implements Parcelable {
		private ArrayList<ImageTasksQueue> mImageTasks;

		public ImageTasksState() {
			mImageTasks = new ArrayList<>();
		}

		public ImageTasksState(ImageTasksState original) {
			mImageTasks = new ArrayList<>();
			for(ImageTasksQueue taskOriginal : original.mImageTasks) {
				mImageTasks.add(new ImageTasksQueue(taskOriginal));
			}
		}

		/**
		 * Copies each entry and its queue, taking the file name from the map key.
		 */
		public ImageTasksState(HashMap<String, ImageTasksQueue> data) {
			mImageTasks = new ArrayList<>();
			for(HashMap.Entry<String, ImageTasksQueue> entry : data.entrySet()) {
				ImageTasksQueue currentTaskItems = entry.getValue();
				ImageTasksQueue newTaskItems = new ImageTasksQueue(entry.getKey(), currentTaskItems.filePreview,
						currentTaskItems.failed, currentTaskItems.busy, currentTaskItems.previewModifiedTime);
				for(TaskSetup setup : entry.getValue().queue) {
					newTaskItems.queue.add(new TaskSetup(setup));
				}
				mImageTasks.add(newTaskItems);
			}
		}

		/**
		 * The returned map holds this state's own queue objects, so setTasksState makes them the
		 * live ones.
		 */
		public HashMap<String, ImageTasksQueue> getTasks() {
			HashMap<String, ImageTasksQueue> result = new HashMap<>();
			for(ImageTasksQueue item : mImageTasks) {
				result.put(item.fileName, item);
			}
			return result;
		}

		public void removeTask(String fileName) {
			// An empty name is ignored; a name not found is logged.
			if(fileName.isEmpty()) {
				return;
			}
			for(ImageTasksQueue item : mImageTasks) {
				if(item.fileName.equals(fileName)) {
					mImageTasks.remove(item);
					return;
				}
			}

			Log.e(TAG, "Unable to remove task in storage: " + fileName);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mImageTasks.size());
			for(ImageTasksQueue taskItems : mImageTasks) {
				dest.writeString(taskItems.fileName);
				dest.writeString(taskItems.filePreview);
				dest.writeByte((byte)(taskItems.failed ? 1 : 0));
				dest.writeByte((byte)(taskItems.busy ? 1 : 0));
				dest.writeLong(taskItems.previewModifiedTime);
				dest.writeInt(taskItems.queue.size());
				for(TaskSetup taskSetup : taskItems.queue) {
					dest.writeInt(taskSetup.task);
					dest.writeInt(taskSetup.rotateAngle);
					dest.writeInt(taskSetup.sampleSize);
					dest.writeByte((byte)(taskSetup.useFileBuffer ? 1 : 0));

					dest.writeByte((byte)(taskSetup.cropRect == null ? 0 : 1));
					if(taskSetup.cropRect != null) {
						dest.writeFloat(taskSetup.cropRect.left);
						dest.writeFloat(taskSetup.cropRect.top);
						dest.writeFloat(taskSetup.cropRect.right);
						dest.writeFloat(taskSetup.cropRect.bottom);
					}
				}
			}
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them.
		 */
		protected ImageTasksState(Parcel in) {
			if(mImageTasks == null) {
				mImageTasks = new ArrayList<>();
			}

			int taskItemsCount = in.readInt();
			for(int i = 0;i < taskItemsCount; ++i) {
				String fileName = in.readString();
				String previewName = in.readString();
				boolean isFailed = in.readByte() == 1;
				boolean isBusy = in.readByte() == 1;
				long previewModifiedTime = in.readLong();
				int taskSetupCount = in.readInt();
				ImageTasksQueue newTaskItems = new ImageTasksQueue(fileName, previewName, isFailed, isBusy, previewModifiedTime);
				mImageTasks.add(newTaskItems);
				for(int k = 0;k < taskSetupCount; ++k) {
					int taskType = in.readInt();
					int rotateAngle = in.readInt();
					int sampleSize = in.readInt();
					boolean useFile = in.readByte() == 1;

					RectF rect = null;
					boolean isRectInitialized = in.readByte() == 1;
					if(isRectInitialized) {
						float left = in.readFloat();
						float top = in.readFloat();
						float right = in.readFloat();
						float bottom = in.readFloat();
						rect = new RectF(left, top, right, bottom);
					}
					newTaskItems.queue.add(new TaskSetup(taskType, rotateAngle, sampleSize, rect, useFile));
				}
			}
		}

		public static final Creator<ImageTasksState> CREATOR = new Creator<ImageTasksState>() {
			@Override
			public ImageTasksState createFromParcel(Parcel in) {
				return new ImageTasksState(in);
			}

			@Override
			public ImageTasksState[] newArray(int size) {
				return new ImageTasksState[size];
			}
		};
	}

	/**
	 * One queued edit: the task type, the rotation in degrees, the decode sample factor, the crop
	 * rect as fractions, and whether the native rotation uses a file buffer.
	 */
	public static class TaskSetup {
		public int task;
		public int rotateAngle;
		public int sampleSize;
		public RectF cropRect;
		public boolean useFileBuffer;

		public TaskSetup(int task, int rotateAngle, int sampleSize, RectF cropRect, boolean useFileBuffer) {
			this.task = task;
			this.rotateAngle = rotateAngle;
			this.sampleSize = sampleSize;
			this.cropRect = cropRect;
			this.useFileBuffer = useFileBuffer;
		}

		public TaskSetup(TaskSetup original) {
			this.task = original.task;
			this.rotateAngle = original.rotateAngle;
			this.sampleSize = original.sampleSize;
			// The copy refers to the same RectF object as the original.
			this.cropRect = original.cropRect;
			this.useFileBuffer = original.useFileBuffer;
		}
	}

	/**
	 * Process-wide worker shared by all activity instances. The activity adds tasks and the worker
	 * thread pops them one at a time, applies them to the edited copy, and may rebuild its
	 * preview. Rebuilt preview paths are collected in a set that the activity drains from its
	 * poll.
	 */
	private static class ImageEditorTasks {
		private final static String PNG = ".png";
		private final static int IMAGE_COMPRESS = 90;
		private static final int THREAD_SLEEP_MS = 30;
		public static final int TASK_ROTATE = 1;
		public static final int TASK_CROP = 2;
		/**
		 * taskLock guards the task map and the active flag. previewFileLock guards preview files
		 * and the preview size. editFileLock guards edited copies. previewSetLock guards the set
		 * of rebuilt previews.
		 */
		public static final Object taskLock = new Object();
		public static final Object previewFileLock = new Object();
		public static final Object editFileLock = new Object();
		private static final Object previewSetLock = new Object();

		/**
		 * Budget in bytes that edits may allocate, set by updateMaxAvailableMemory.
		 */
		private static int mAvailableMemory = 0;

		private static HashMap<String, ImageTasksQueue> mImageTasks = new HashMap<>();
		private static HashSet<String> mPreviewUpdatedFiles = new HashSet<>();
		private static Thread mTaskThread;
		private static boolean mThreadIsActive = true;
		private static int mMaxPreviewImageSize = 0;

		/**
		 * The budget is 75% of the heap limit, or 35% before Honeycomb, minus the reserved amount.
		 * With a 268,435,456 byte limit and 6,265,600 reserved, it is 201,326,592 - 6,265,600 =
		 * 195,060,992.
		 */
		public static void updateMaxAvailableMemory(int unavailableMemory) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mAvailableMemory = (int) (Runtime.getRuntime().maxMemory() * 0.35);
			} else {
				mAvailableMemory = (int) (Runtime.getRuntime().maxMemory() * 0.75);
			}

			mAvailableMemory -= unavailableMemory;
		}

		public static boolean isMemoryAvailable(int size) {
			// A request exactly equal to the budget is refused.
			return size < mAvailableMemory;
		}

		public static void addTask(String fileName, String filePreview, TaskSetup setup) {
			synchronized (taskLock) {
				ImageTasksQueue imageTaskItems = mImageTasks.get(fileName);
				if (imageTaskItems == null) {
					// A new entry is stamped with the current time, so it is not treated as a file
					// whose preview still needs building.
					imageTaskItems = new ImageTasksQueue(fileName, filePreview, false, false, System.currentTimeMillis());
					mImageTasks.put(fileName, imageTaskItems);
				}
				// A rotation right after another rotation of the same file is merged: +90 then +90
				// becomes 180, and +90 then -90 becomes 0, which the worker's rotateImage skips.
				if(setup.task == TASK_ROTATE && !imageTaskItems.queue.isEmpty()) {
					TaskSetup last = imageTaskItems.queue.get(imageTaskItems.queue.size() - 1);
					if(last.task == setup.task) {
						last.rotateAngle += setup.rotateAngle;
						return;
					}
				}

				imageTaskItems.queue.add(setup);
			}
		}

		public static void removeTask(String fileName) {
			if(fileName.isEmpty()) {
				return;
			}
			synchronized (taskLock) {
				ImageTasksQueue item = mImageTasks.get(fileName);
				if (item != null) {
					mImageTasks.remove(fileName);
				} else {
					Log.e(TAG, "Unable to remove task: " + fileName);
				}
			}
		}

		public static void stopThread() {
			synchronized (taskLock) {
				// Only the flag changes; the thread checks it at the top of each pass and exits
				// there.
				mThreadIsActive = false;
			}
		}

		public static boolean isThreadAlive() {
			return mTaskThread != null && mTaskThread.isAlive();
		}

		public static boolean getActiveFlag() {
			synchronized (taskLock) {
				return mThreadIsActive;
			}
		}

		public static ImageTasksState getTasksState() {
			synchronized (taskLock) {
				ImageTasksState result = new ImageTasksState(mImageTasks);
				// Reading the state drains the live task map, so this is a hand-off.
				// prepareDefaultData moves the pending tasks into the result. They run again
				// only once setTasksState restores them.
				mImageTasks.clear();
				return result;
			}
		}

		public static void setTasksState(ImageTasksState state) {
			synchronized (taskLock) {
				// The live map is replaced by a new map holding the state's queue objects.
				mImageTasks = state.getTasks();
			}
		}
		
		/**
		 * Ensures a preview exists: when the preview file is missing, an entry with no tasks and
		 * time 0 is added, and the worker builds the preview from the edited path. An existing
		 * entry is left as it is.
		 */
		public static void autoUpdatePreviewFile(String edited, String preview) {
			if(!preview.isEmpty() && new File(preview).exists()) {
				return;
			}
			synchronized (ImageEditorTasks.taskLock) {
				ImageTasksQueue item = mImageTasks.get(edited);
				if (item == null) {
					item = new ImageTasksQueue(edited, preview, false, false, 0);
					mImageTasks.put(edited, item);
				}
			}
		}

		public static void clear() {
			synchronized (taskLock) {
				mImageTasks.clear();
			}
		}

		public static boolean isTasksEmpty() {
			synchronized (ImageEditorTasks.taskLock) {
				for(HashMap.Entry<String, ImageTasksQueue> entry : mImageTasks.entrySet()) {
					// A busy entry counts as pending, because its task runs outside the lock after
					// being removed from the queue.
					if(!entry.getValue().queue.isEmpty() || entry.getValue().busy) {
						return false;
					}
				}
			}
			return true;
		}

		public static boolean isTaskQueueEmpty(String fileName) {
			synchronized (ImageEditorTasks.taskLock) {
				ImageTasksQueue item = mImageTasks.get(fileName);
				if(item != null) {
					return item.queue.isEmpty() && !item.busy;
				}
			}
			return true;
		}

		public static boolean isFileTasksFailed(String fileName) {
			if(fileName.isEmpty()) {
				return false;
			}
			synchronized (ImageEditorTasks.taskLock) {
				ImageTasksQueue item = mImageTasks.get(fileName);
				if (item != null) {
					return item.failed;
				}
			}
			return false;
		}

		/**
		 * True only when the file has an entry stamped later than the given time.
		 */
		public static boolean isPreviewUpdatedByTask(String fileName, long time) {
			synchronized (ImageEditorTasks.taskLock) {
				ImageTasksQueue imageTaskItem = mImageTasks.get(fileName);
				if (imageTaskItem != null) {
					return imageTaskItem.previewModifiedTime > time;
				}
				return false;
			}
		}

		public static void setMaxPreviewImageSize(int size) {
			synchronized (ImageEditorTasks.previewFileLock) {
				mMaxPreviewImageSize = size;
			}
		}

		/**
		 * Sets the active flag and starts a new thread only when none is alive. An alive thread
		 * just keeps running with the flag set again.
		 */
		public static void runTaskThread() {
			synchronized (taskLock) {
				mThreadIsActive = true;
			}
			if(mTaskThread == null || (mTaskThread != null && !mTaskThread.isAlive())) {
				mTaskThread = new Thread(new Runnable() {
					@Override
					public void run() {
						String fileName = null;
						String previewName = null;
						TaskSetup setup = null;
						boolean skipEdit = false;
						// Each pass, under taskLock, clears every busy flag and picks the first
						// entry met in map order that has a task to run, or that has no runnable
						// task and a preview time of 0. The lock is released, the thread sleeps 30
						// ms, and the picked work then runs without holding taskLock.
						while(true) {
							synchronized (taskLock) {
								if (!mThreadIsActive) {
									break;
								}
								for (HashMap.Entry<String, ImageTasksQueue> entry : mImageTasks.entrySet()) {
									ImageTasksQueue item = entry.getValue();
									item.busy = false;
									// After a pick, the remaining entries only get their busy
									// flags cleared.
									if (fileName != null) {
										continue;
									} else
									if (item.queue.isEmpty() || item.failed) {
										//only the preview has to be remade
										if (item.previewModifiedTime == 0) {
											fileName = entry.getKey();
											previewName = item.filePreview;
											skipEdit = true;
										}
									} else {
										// The task is copied and removed from the queue, so the
										// queue shrinks before the work starts; busy stays set
										// until the next pass.
										fileName = entry.getKey();
										previewName = item.filePreview;
										setup = new TaskSetup(item.queue.get(0));
										item.queue.remove(0);
										item.busy = true;
										// Only a crop resets the time to 0, which lets
										// remakePreviewImage rebuild the preview after it. After a
										// rotation the time stays nonzero, and remakePreviewImage
										// leaves the preview alone.
										if(setup.task == ImageEditorTasks.TASK_CROP) {
											item.previewModifiedTime = 0;
										}
									}
								}
							}
							try {
								Thread.sleep(THREAD_SLEEP_MS);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt ends the thread.
								break;
							}
							if (fileName != null) {
								// A failed task marks the queue failed and drops its remaining
								// tasks; the preview step still runs either way.
								if (!skipEdit && !executeTask(fileName, setup)) {
									queueFailed(fileName);
								}
								remakePreviewImage(fileName, previewName);
								fileName = null;
								previewName = null;
								setup = null;
								skipEdit = false;
							}
						}
					}
				});

				mTaskThread.start();
			}
		}

		private static boolean executeTask(String fileName, TaskSetup data) {
			// An unknown task type returns false and so marks the queue failed.
			boolean result = false;
			switch(data.task) {
				case TASK_ROTATE: {
					result = rotateImage(fileName, data);
					break;
				}
				case TASK_CROP: {
					result = cropImage(fileName, data);
					break;
				}
			}
			return result;
		}

		private static void queueFailed(String fileName) {
			synchronized (taskLock) {
				ImageTasksQueue item = mImageTasks.get(fileName);
				if (item != null) {
					item.failed = true;
					item.queue.clear();
				}
			}
		}

		private static boolean rotateImage(String fileName, TaskSetup data) {
			// A rotation merged down to 0 degrees counts as done without touching the file.
			if(data.rotateAngle == 0) {
				return true;
			}

			Bitmap original;
			ExifInterface exif;

			synchronized (ImageEditorTasks.editFileLock) {
				// A sample factor above 1 decodes a downsampled image, which saveBitmapToFile then
				// writes back over the edited copy, so the copy shrinks.
				if (data.sampleSize > 1) {
					original = ImageEditorFactory.loadWithInSampleSize(fileName, data.sampleSize);
				} else {
					try {
						original = ImageEditorFactory.loadOriginalFile(fileName);
					} catch (java.lang.OutOfMemoryError e) {
						return false;
					} catch (java.io.FileNotFoundException e) {
						return false;
					}
				}
				try {
					exif = new ExifInterface(fileName);
				} catch (IOException e) {
					Log.e(TAG, "rotateImage ExifInterface failed: " + e);
					return false;
				}
			}

			if(original == null) {
				Log.e(TAG, "Unable to load image for rotate: " + fileName + " (sampleSize: " + data.sampleSize + ")");
				return false;
			}

			Bitmap rotated = null;
			try {
				rotated = (Bitmap)ImageNativeEditor.rotateImage(original, data.rotateAngle, data.useFileBuffer);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
				return false;
			}

			if(rotated == null) {
				Log.e(TAG, "Rotate failed! Angle: " + data.rotateAngle + "; File buffer: " + data.useFileBuffer);
				return false;
			}

			// The rotated bitmap replaces the edited copy, and the EXIF data read beforehand is
			// passed along.
			return saveBitmapToFile(rotated, fileName, exif);
		}

		private static boolean cropImage(String fileName, TaskSetup data) {
			// Sample 1 or less decodes only the crop region from the file; otherwise the image is
			// decoded downsampled and cut in memory.
			if(data.sampleSize <= 1) {
				if(!cropImageFromFile(fileName, data)) {
					return false;
				}
			} else {
				if(!cropImageFromImage(fileName, data)) {
					return false;
				}
			}
			return true;
		}

		private static boolean cropImageFromFile(String fileName, TaskSetup data) {
			Bitmap cropTile = null;
			ExifInterface exif;

			synchronized (ImageEditorTasks.editFileLock) {
				// A zero width or height aborts the crop.
				ImageEditorFactory.Size imageSize = ImageEditorFactory.getImageSizeFromFile(fileName);
				if (imageSize.width == 0 || imageSize.height == 0) {
					Log.e(TAG, "Wrong original image size! Cropping aborted.");
					return false;
				}

				try {
					exif = new ExifInterface(fileName);
				} catch (IOException e) {
					Log.e(TAG, "cropImageFromFile ExifInterface failed: " + e);
					return false;
				}

				// The rect is mapped to pixels of the stored image using its EXIF orientation,
				// then the bottom edge is pulled inside the image before the tile is decoded.
				Rect rectPerOrientation = rotateRectForOrientation(data.cropRect, imageSize.width, imageSize.height, exif);
				adjustingCropRectWorkaround(rectPerOrientation, imageSize);

				try {
					cropTile = ImageEditorFactory.loadTile(fileName, rectPerOrientation);
				} catch (IOException e) {
					return false;
				} catch (java.lang.OutOfMemoryError e) {
					return false;
				}
			}

			if(cropTile == null) {
				Log.e(TAG, "Unable to load tile: " + fileName);
				return false;
			}

			return saveBitmapToFile(cropTile, fileName, exif);
		}

		private static boolean cropImageFromImage(String fileName, TaskSetup data) {
			Bitmap original;
			ExifInterface exif;

			synchronized (ImageEditorTasks.editFileLock) {
				original = ImageEditorFactory.loadWithInSampleSize(fileName, data.sampleSize);
				if (original == null) {
					Log.e(TAG, "Unable to load image with samples: " + data.sampleSize);
					return false;
				}

				try {
					exif = new ExifInterface(fileName);
				} catch (IOException e) {
					Log.e(TAG, "cropImageFromImage ExifInterface failed: " + e);
					return false;
				}
			}

			Rect rectPerOrientation = rotateRectForOrientation(data.cropRect, original.getWidth(), original.getHeight(), exif);

			int x = rectPerOrientation.left;
			int y = rectPerOrientation.top;
			int width = rectPerOrientation.right - x;
			int height = rectPerOrientation.bottom - y;
			// Bitmap.createBitmap throws IllegalArgumentException when the rect reaches outside
			// the decoded image.
			Bitmap cropped = Bitmap.createBitmap(original, x, y, width, height);
			if(cropped == null) {
				Log.e(TAG, "Unable to make cropped image: " + x + "x" + y + " size: " + width + "x" + height);
				return false;
			}
			return saveBitmapToFile(cropped, fileName, exif);
		}

		/**
		 * Maps a rect given as fractions of the displayed image to pixels of the stored image
		 * according to its EXIF orientation. For ROTATE_90 on a stored 4000x3000 image and the
		 * rect 0.1, 0.2, 0.5, 0.6 (left, top, right, bottom), the result is left 4000*0.2 = 800,
		 * top 3000 - 1500 = 1500, right 800 + 1600 = 2400, bottom 1500 + 1200 = 2700. Orientations
		 * without a case use the fractions directly.
		 */
		private static Rect rotateRectForOrientation(RectF rect, int width, int height, ExifInterface exif) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			Rect imgCropRect = new Rect();
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				{
					imgCropRect.left = (int)(width - width*rect.right);
					imgCropRect.top = (int)(height - height*rect.bottom);
					imgCropRect.right = (int)(imgCropRect.left + width*rect.width());
					imgCropRect.bottom = (int)(imgCropRect.top + height*rect.height());
					break;
				}
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_ROTATE_90:
				{
					imgCropRect.left = (int)(width*rect.top);
					imgCropRect.top = (int)(height - height*rect.right);
					imgCropRect.right = (int)(imgCropRect.left + width*rect.height());
					imgCropRect.bottom = (int)(imgCropRect.top + height*rect.width());
					break;
				}
				case ExifInterface.ORIENTATION_TRANSVERSE:
				case ExifInterface.ORIENTATION_ROTATE_270:
				{
					imgCropRect.left = (int)(width - width*rect.bottom);
					imgCropRect.top = (int)(height*rect.left);
					imgCropRect.right = (int)(imgCropRect.left + width*rect.height());
					imgCropRect.bottom = (int)(imgCropRect.top + height*rect.width());
					break;
				}
				default: {
					imgCropRect.left = (int)(width*rect.left);
					imgCropRect.top = (int)(height*rect.top);
					imgCropRect.right = (int)(width*rect.right);
					imgCropRect.bottom = (int)(height*rect.bottom);
				}
			}

			return imgCropRect;
		}

		/**
		 * Saves as PNG when the extension is .png in any case, and otherwise as JPEG at quality 90
		 * with the given EXIF data. The bitmap is recycled only after a successful save.
		 */
		private static boolean saveBitmapToFile(Bitmap bitmap, String file, @Nullable ExifInterface exif) {
			synchronized (ImageEditorTasks.editFileLock) {
				if (getFileExt(file).toLowerCase().equals(PNG)) {
					if (!ImageEditorFactory.saveImageAsPng(bitmap, file)) {
						Log.e(TAG, "Unable to save image: " + file);
						return false;
					}
				} else {
					if (!ImageEditorFactory.saveImageAsJpeg(bitmap, file, IMAGE_COMPRESS, exif)) {
						Log.e(TAG, "Unable to save image: " + file);
						return false;
					}
				}
			}
			bitmap.recycle();

			return true;
		}

		/**
		 * Only the bottom edge is adjusted: for an image 3000 high, a bottom of 3000 becomes 2999.
		 */
		private static void adjustingCropRectWorkaround(Rect rect, ImageEditorFactory.Size size) {
			//keep the bottom edge inside the image
			if (rect.bottom >= size.height) {
				rect.bottom = size.height - 1;
			}
		}

		/**
		 * Rebuilds the preview JPEG from the edited file, but only when the activity has set a
		 * preview size, the file's queue is empty and its time is 0. The time is stamped before
		 * the slow work, so later passes do not pick the file again. On success the preview path
		 * is added to the set the activity polls.
		 */
		private static void remakePreviewImage(String edited, String filePreview) {
			synchronized (previewFileLock) {
				if (mMaxPreviewImageSize == 0) {
					return;
				}
			}
			synchronized (taskLock) {
				ImageTasksQueue queue = mImageTasks.get(edited);
				if(queue == null) {
					return;
				}
				// Further queued tasks would change the file again, so the rebuild waits for the
				// last one.
				if (!queue.queue.isEmpty() || queue.previewModifiedTime != 0) {
					return;
				}
				queue.previewModifiedTime = System.currentTimeMillis();
			}
			synchronized (previewFileLock) {
				// Checked again under previewFileLock, because the size may have changed while the
				// lock was released.
				if (mMaxPreviewImageSize == 0) {
					return;
				}
				ImageEditorFactory.ScaledBitmapInfo info;
				ExifInterface exif;
				// The decode and the EXIF read are done under editFileLock so they do not overlap
				// a save to the same file.
				synchronized (editFileLock) {
					try {
						info = ImageEditorFactory.loadWithRequiredSize(edited, mMaxPreviewImageSize, true);
					} catch (java.lang.OutOfMemoryError e) {
						Log.e(TAG, "Unable to load image for make preview: " + edited);
						return;
					} catch (java.io.FileNotFoundException e) {
						Log.e(TAG, "Unable to load image for make preview: " + edited);
						return;
					}

					try {
						exif = new ExifInterface(edited);
					} catch (IOException e) {
						Log.e(TAG, "remakePreviewImage ExifInterface failed: " + e);
						return;
					}
				}

				if(info == null || info.image == null) {
					Log.e(TAG, "Unable to load image for make preview: " + edited);
					return;
				}

				if(!ImageEditorFactory.saveImageAsJpeg(info.image, filePreview, IMAGE_COMPRESS, exif)) {
					Log.e(TAG, "Unable to save preview image: " + filePreview);
					return;
				}
				// A failed orientation fix is only logged; the preview still counts as updated.
				try {
					ImageEditorFactory.rotateImageToNormal(filePreview, filePreview, IMAGE_COMPRESS);
				} catch (IOException | OutOfMemoryError e) {
					Log.e(TAG, "Unable to rotate image to normal orientation in remakePreviewImage(): " + filePreview + " " + e);
				}

			}
			synchronized (previewSetLock) {
				mPreviewUpdatedFiles.add(filePreview);
			}
		}

		/**
		 * Returns the rebuilt preview paths and empties the set in one step, so no path is handed
		 * out twice.
		 */
		public static ArrayList<String> extractUpdatedPreviewList() {
			synchronized(previewSetLock) {
				ArrayList<String> result = new ArrayList<>(mPreviewUpdatedFiles);
				mPreviewUpdatedFiles.clear();
				return result;
			}
		}

		private static String getFileExt(String fileName) {
			// "a/b.PNG" gives ".PNG"; a name without a dot is returned whole, which then never
			// equals ".png".
			int index = fileName.lastIndexOf(".");
			if(index == -1) {
				return fileName;
			}

			return fileName.substring(index, fileName.length());
		}

	}
}
