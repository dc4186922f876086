/*
 * Lets the user browse the device's images by directory, pick one or several, pass them to
 * GalleryImageEditorActivity and return the final file list as the activity result. Once storage
 * permission is granted, runGallery reads every image from MediaStore into mFolders, one entry per
 * directory plus a folder holding all images. makeGridSize then waits for the first window focus
 * before it sizes the grids, inserts month header rows and builds the folder adapter. Opening a
 * folder builds a FilesAdapter whose cells are filled by an ImagesLoaderThread. Selecting an image
 * queues a reduced edit preview on an ImagesPreviewMakerThread, and the editor opens only after
 * that queue is empty. The editor's result either returns the selection or resumes browsing with a
 * snapshot kept for the back key, and selection, tasks, opened folder, scroll position and pending
 * previews are kept in the instance bundle.
 */
package com.belmedex.client.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.R;
import com.belmedex.client.activities.GalleryImageEditorActivity.ImageTasksState;
import com.belmedex.client.activities.GalleryImageEditorActivity.SelectedFile;
import com.belmedex.client.activities.GalleryImageEditorActivity.SelectedFiles;
import com.belmedex.client.utils.ImageEditorFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Activity methods run on the UI thread. loadImage is also called from the loader threads and
 * makeImagePreviewForEdit from the preview maker thread. The only folder data those threads write
 * is FileInfo.thumbnail, and they write it under mFolderDataLock.
 */
public class GalleryPhotosBrowserActivity extends AppCompatActivity {
	/**
	 * Extra key read from the starting intent and passed unchanged to the editor; the same string
	 * is also the bundle key for this value.
	 */
	public static final String INTENT_NICKNAME_RECEIVER = "NicknameReceiver";
	/**
	 * Result extra that carries the chosen paths, set by confirmSelectedFiles.
	 */
	public static final String FILES_LIST_INTENT = "ResultFilesList";

	protected final static String TAG = GalleryPhotosBrowserActivity.class.getSimpleName();
	/**
	 * Marks an absent folder, grid position, date, thumbnail path or label throughout this class.
	 */
	private final static String NONE = "";

	/**
	 * Keys for saveToBundle and loadFromBundle; the reduce-photo flag instead uses the literal
	 * "ReducePhotoStatus", which matches the extra exchanged with the editor.
	 */
	private final String SELECTED_FILES_LIST = "SelectedFilesList";
	private final String SELECTED_PREVIOUS_FILES_LIST = "SelectedPreviousFilesList";
	private final String IMAGES_TASKS_STATE = "ImagesTasksState";
	private final String IMAGES_PREVIOUS_TASKS_STATE = "ImagesPreviousTasksState";
	private final String OPENED_FOLDER = "OpenedFolder";
	private final String GRID_POSITION = "GridPosition";
	private final String BACK_TO_EDITOR = "BackToEditor";
	private final String PREVIEW_IMAGES_TASKS = "PreviewImagesTasks";
	private final String WAITING_PREVIEW_IMAGES = "WaitingPreviewImages";

	/**
	 * mFolders key and directory of the folder that collects every image; makeSortedFolders ranks
	 * it right after camera folders.
	 */
	protected final String ALL_FILES_FOLDER = "/all_files_custom_folder_pictures";

	/**
	 * onActivityResult passes every result to both handlers, and each handler acts only on its own
	 * request code.
	 */
	protected final int EXTERNAL_STORAGE_PERMISSION_REQUEST = 101;
	protected final int IMAGE_EDITOR_SELECTION_REQUEST = 201;
	protected final int TAKE_A_PHOTO_REQUEST = 301;

	/**
	 * Target cell sizes in dp; getImageRectSize widens them so a whole number of columns fills the
	 * container width.
	 */
	protected final int FOLDER_COLUMN_WIDTH_DP = 150;
	protected final int FILE_COLUMN_WIDTH_DP = 128;
	protected final int IMAGE_PADDING_DP = 2;
	/**
	 * Height of a month header row in the files grid.
	 */
	protected final int SEPARATOR_HEIGHT_DP = 40;

	/**
	 * Poll interval for the preview-wait loop; DELAY_MS is the retry interval while makeGridSize
	 * waits for window focus.
	 */
	protected final int PREVIEW_IMAGES_WAIT_MS = 100;
	protected final int DELAY_MS = 100;

	/**
	 * Limits used by reduceImagesSize: a side over 1500 px is reduced toward 1280, and a PNG still
	 * over 200 KB afterwards is re-saved as JPEG at quality 80.
	 */
	protected static final int PNG_SIZE_LIMIT_BYTES = 200 * 1024;
	protected static final int PHOTO_REDUCE_SIZE = 1280;
	protected static final int PHOTO_REDUCE_SIDE_THRESHOLD = 1500;
	protected static final int PHOTO_REDUCE_COMPRESSION_QUALITY = 80;
	protected static final boolean PHOTO_REDUCE_BY_MIN_SIDE = false;

	/**
	 * JPEG quality of edit previews. The name parts build names such as editpreview42.jpg and are
	 * also the markers that cleanUnusedEditPreviews looks for.
	 */
	protected static final int EDIT_IMAGE_COMPRESSION = 90;
	protected static final String EDIT_PREVIEW_FILE = "editpreview";
	protected static final String EDIT_PREVIEW_FILE_EXT = ".jpg";
	/**
	 * rowHeight value for a filler cell that takes a full image cell's size instead of a header
	 * row's height.
	 */
	private static final int AUTO_HEIGHT = -1;

	/**
	 * Produce the month labels that double as grouping keys in groupFilesByMonths; see
	 * getFormattedDate for when the year is included.
	 */
	private static final SimpleDateFormat DATE_FORMAT_MONTH_YEAR = new SimpleDateFormat("LLLL, yyyy", Locale.getDefault());
	private static final SimpleDateFormat DATE_FORMAT_MONTH = new SimpleDateFormat("LLLL", Locale.getDefault());

	protected Toolbar mToolbar;
	private MenuItem mConfirmSelectionButton;

	/**
	 * Non-cancelable spinner shown by waitingPreviewImages while edit previews are still being
	 * made.
	 */
	protected ProgressDialog mPreviewWaitDialog;

	/**
	 * Restored from the bundle and used once by restoreSavedData, which resets each one to NONE
	 * after use.
	 */
	private String mSavedFolder = NONE;
	private String mSavedFilePosition = NONE;
	private String mNicknameReceiver = NONE;

	/**
	 * Default only; onCreate replaces it with the shorter screen side in pixels.
	 */
	private int MAX_EDIT_IMAGE_SIZE = 320;

	private View mFoldersView;
	private GridView mGalleryFolders;
	private FoldersAdapter mFoldersAdapter;

	private View mFilesView;
	private GridView mFilesGrid;
	private FilesAdapter mFilesAdapter;

	/**
	 * Runs the layout and preview-wait runnables on the UI thread; onDestroy removes anything
	 * still pending.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Directory path to folder, plus the ALL_FILES_FOLDER entry. The same FileInfo object sits in
	 * both its own folder and the all-images folder.
	 */
	private HashMap<String, GalleryFolder> mFolders = new HashMap<>();

	/**
	 * Set when saved or returned selection must be applied; the runnable in makeGridSize calls
	 * restoreSavedData once the grid exists.
	 */
	private boolean mApplySelection = false;
	/**
	 * Set when the editor cancels before the grid is built; the makeGridSize runnable then
	 * finishes instead of building it.
	 */
	private boolean mCloseOnRun = false;
	/**
	 * Records that the confirm button should be visible once initializeToolbar creates it.
	 */
	private boolean mConfirmButtonVisibleOnInitialize = false;
	/**
	 * True while any file is selected; taps then toggle selection instead of opening the editor.
	 */
	private boolean mMultiselectMode = false;
	/**
	 * Back presses are ignored until the grid and selection are ready.
	 */
	private boolean mDataInitialized = false;
	private boolean mActivityOnceFocused = false;
	/**
	 * True after the editor returned with "Resume" and a non-empty selection; back then reopens
	 * the editor with the saved snapshot.
	 */
	private boolean mBackToEditor = false;
	/**
	 * Blocks back, menu and cell taps while the wait dialog is shown.
	 */
	private boolean mWaitingPreviewImages = false;
	private boolean mReducePhotoStatus = true;
	/**
	 * Number of image columns in the files grid. It stays 1 until makeGridSize measures the
	 * container, and it sets how many cells a month header and row padding take.
	 */
	private int mFilesCols = 1;

	/**
	 * Snapshot of the selection and editor tasks taken when the editor asked to resume browsing;
	 * onBackPressed restores it and toggleFileSelection reuses its edited files.
	 */
	private SelectedFiles mPreviousSelectedFiles = new SelectedFiles();
	private SelectedFiles mSelectedFiles = new SelectedFiles();
	private ImageTasksState mPreviousTaskState = new ImageTasksState();
	private ImageTasksState mImageTasksState = new ImageTasksState();
	/**
	 * Preview tasks restored from the bundle, handed to the maker thread when makeGridSize creates
	 * it.
	 */
	private ImagesPreviewMakerState mPreviewMakerSavedState;
	private ImagesPreviewMakerThread mPreviewMakerThread;
	/**
	 * Guards FileInfo.thumbnail and orientation, which both loader threads and the UI-thread
	 * first-position load read and write.
	 */
	private final Object mFolderDataLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery_browser);

		// The preview size is read from the screen before any preview can be queued.
		MAX_EDIT_IMAGE_SIZE = getEditPreviewImageSize(getApplicationContext());
		ImageEditorFactory.updateEditableDir(getApplicationContext());

		// Saved state is loaded before the permission check, because runGallery may run at once
		// from there and its runnable relies on mApplySelection and the saved folder.
		loadFromBundle(savedInstanceState);
		checkExternalStoragePermission();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the pending layout runnable and preview-wait polls so none of them runs after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);

		// Each stopImageLoader and stopThread call joins its worker thread, so the UI thread
		// blocks until the thread's current decode finishes.
		if (mFilesAdapter != null)
			mFilesAdapter.stopImageLoader();
		if (mFoldersAdapter != null)
			mFoldersAdapter.stopImageLoader();
		if (mPreviewMakerThread != null)
			mPreviewMakerThread.stopThread();
		if (mPreviewWaitDialog != null)
			mPreviewWaitDialog.dismiss();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Any other request code closes the gallery, as does a denial below.
		if (requestCode != EXTERNAL_STORAGE_PERMISSION_REQUEST) {
			finish();
			return;
		}
		if (!isPermissionGranted(grantResults)) {
			finish();
		} else {
			runGallery();
		}
	}

	@Override
	public void onBackPressed() {
		// Also keeps the views untouched before runGallery has found them.
		if (!mDataInitialized)
			return;
		if (mWaitingPreviewImages)
			return;
		// Back steps out one level: open files view first, then the editor snapshot, and only then
		// leaves the activity.
		if (mFilesView.getVisibility() == View.VISIBLE) {
			mFilesView.setVisibility(View.GONE);
			// Clearing the opened folder keeps saveToBundle and proceedCameraResult from treating
			// it as still open.
			mFoldersAdapter.resetCurrentFolder();
			return;
		}
		if (mBackToEditor) {
			mBackToEditor = false;
			// Restores the state from when the editor asked to resume, dropping selection changes
			// made since then.
			mSelectedFiles.setFilesFrom(mPreviousSelectedFiles);
			mImageTasksState = new ImageTasksState(mPreviousTaskState);

			openImageEditor();
			return;
		}
		// Clearing before finishing means nothing is carried into a later result.
		if (mSelectedFiles != null)
			mSelectedFiles.clear();

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false while previews are pending keeps the confirm button from opening a
		// second wait dialog.
		if (mWaitingPreviewImages)
			return false;
		if (item.getItemId() == R.id.photos_confirm_selection_button) {
			openImageEditor();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// Both handlers are called; each returns at once unless the request code is its own.
		proceedSelectionResult(requestCode, resultCode, intent);
		proceedCameraResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveToBundle(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Forwarded so each image cache can drop or halve its bitmaps; see
		// ImagesLoaderThread.trimMemory.
		if (mFoldersAdapter != null)
			mFoldersAdapter.trimMemory(level);
		if (mFilesAdapter != null)
			mFilesAdapter.trimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The window has been laid out by the first focus, so makeGridSize can then read real view
		// widths.
		if (hasFocus)
			mActivityOnceFocused = true;
	}

	/**
	 * Builds a one-image selection whose edit preview is made synchronously on the calling thread.
	 * It returns null when the preview cannot be made, for example when the file cannot be decoded
	 * or its EXIF cannot be read.
	 */
	public static SelectedFiles makeSelectedFilesFromFileInfo(FileInfo fileInfo, Context context, int maxPreviewImageSize) {
		ImageEditorFactory.updateEditableDir(context);
		// The preview name comes from fileInfo.fileId, so FileInfo objects with the same id write
		// the same preview file.
		String editPreview = makeImagePreviewForEdit(fileInfo.file, fileInfo.fileId, ImageEditorFactory.editorDirectory, maxPreviewImageSize);
		if (editPreview.isEmpty()) {
			Log.e(TAG, "Unable to make preview for photo: " + fileInfo.file);
			return null;
		}

		SelectedFiles files = new SelectedFiles();
		files.addSelection(fileInfo.file, editPreview);

		return files;
	}

	/**
	 * Builds a one-image selection for a path; a null or empty path returns null.
	 */
	public static SelectedFiles makeSelectedFiles(String file, Context context) {
		if (file == null || file.isEmpty()) {
			Log.e(TAG, "File is empty!");
			return null;
		}

		int orientation = 0;
		ExifInterface exif;
		try {
			exif = new ExifInterface(file);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			Log.e(TAG, "ExifInterface failed for file: " + file);
		}
		int maxImageSize = getEditPreviewImageSize(context);
		// fileId is 0 here, so every call writes its preview to the name built from id 0 in the
		// editor directory.
		return makeSelectedFilesFromFileInfo(new FileInfo(false, false, -1, 0, file, NONE, NONE, orientation), context, maxImageSize);
	}

	/**
	 * Reduces images by side length first, then checks each result again: a PNG still over
	 * PNG_SIZE_LIMIT_BYTES is re-saved as JPEG under the name from changeFileExt. For example, a
	 * 300 KB a.png becomes the entry for the .jpg copy, while a 150 KB PNG keeps its path.
	 */
	public static ArrayList<String> reduceImagesSize(ArrayList<String> images, Context context) {
		ArrayList<String> resizedImages = ImageEditorFactory.reduceImagesBySide(images, PHOTO_REDUCE_SIDE_THRESHOLD, PHOTO_REDUCE_SIZE, PHOTO_REDUCE_COMPRESSION_QUALITY, context, PHOTO_REDUCE_BY_MIN_SIDE);
		// recompress images if 'png' and > 200 Kbytes
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config. ARGB_8888;
		for (int i = 0; i < resizedImages.size(); i++) {
			String file = resizedImages.get(i);
			String ext = ImageEditorFactory.getFileExt(file).toLowerCase();
			// The extension is lowercased first, so ".PNG" is recompressed too.
			if( ext.equals(".png")) {
				File f = new File(file);
				// A missing file is logged and its path is kept in the result unchanged.
				if( !f.exists() ) {
					Log.e(TAG,"Unexpected error. No file: "+file);
				} else {
					long fileLen = f.length();
					if( fileLen > PNG_SIZE_LIMIT_BYTES ) {
						// recompress image
						String newExt = ".jpg";
						String newName = ImageEditorFactory.changeFileExt(file, newExt );
						if( !ImageEditorFactory.resaveImageWithOptions(file, newName, options, PHOTO_REDUCE_COMPRESSION_QUALITY )  ) {
							Log.e(TAG, "Unable save image from "+file+" to "+newName);
						} else {
							// The list entry changes only when the re-save succeeds; on failure
							// the PNG path stays.
							resizedImages.set(i,newName);
						}
					}
				}
			}
		}
		return resizedImages;
	}

	private void initializeToolbar() {
		// A missing toolbar leaves mConfirmSelectionButton null, and updateSelectionModeButtons
		// then only records the wanted visibility.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar == null) {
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
		mToolbar.inflateMenu(R.menu.options_gallery_menu);
		// Toolbar menu clicks go through onOptionsItemSelected, so the preview-wait guard there
		// also applies here.
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				return true;
			}
		});

		mToolbar.setTitle(getString(R.string.gallery_title));
		mConfirmSelectionButton = mToolbar.getMenu().findItem(R.id.photos_confirm_selection_button);
		// Applies a visibility that updateSelectionModeButtons requested before the toolbar
		// existed.
		if (mConfirmButtonVisibleOnInitialize)
			mConfirmSelectionButton.setVisible(true);
	}

	/**
	 * Handles the editor's reply. A "Cancellation" flag closes the gallery, at once if it is built
	 * or later through mCloseOnRun. Without "Resume", the returned selection becomes the result
	 * and the activity finishes. With "Resume", the selection is applied to the grid now, or after
	 * it is built when it does not exist yet.
	 */
	private void proceedSelectionResult(int requestCode, int resultCode, final Intent intent) {
		if (intent == null || requestCode != IMAGE_EDITOR_SELECTION_REQUEST || resultCode != RESULT_OK)
			return;

		if (intent.getIntExtra("Cancellation", 0) == 1) {
			// A non-null files adapter means the grid is built, so finishing is immediate;
			// otherwise the activity is being recreated and the makeGridSize runnable finishes it.
			if (mFilesAdapter != null) {
				finish();
				return;
			}
			mCloseOnRun = true;
		}

		boolean backToFiles = intent.getIntExtra("Resume", 0) == 1;

		// The editor's returned selection replaces the local one, including files it added or
		// dropped.
		mSelectedFiles = intent.getParcelableExtra("SelectedFiles");
		ImageTasksState savedState = intent.getParcelableExtra("SavedImagesTasks");
		if (savedState != null)
			mImageTasksState = savedState;

		// A snapshot is kept only when resuming with something selected; an empty resume clears
		// the previous snapshot.
		mBackToEditor = backToFiles && mSelectedFiles.getSelectionCount() > 0;
		if (mBackToEditor) {
			mPreviousSelectedFiles = new SelectedFiles(mSelectedFiles);
			mPreviousTaskState = new ImageTasksState(mImageTasksState);
		} else {
			mPreviousSelectedFiles = new SelectedFiles();
			mPreviousTaskState = new ImageTasksState();
		}

		// The flag changes only when the editor sends it; otherwise the current value is kept.
		if (intent.hasExtra("ReducePhotoStatus"))
			mReducePhotoStatus = intent.getBooleanExtra("ReducePhotoStatus", true);

		if (!backToFiles) {
			confirmSelectedFiles();
		} else {
			// If the grid is not built yet, the flag defers restoreSavedData to the makeGridSize
			// runnable.
			if (mFilesAdapter == null) {
				mApplySelection = true;
			} else {
				GalleryFolder folder = mFilesAdapter.getCurrentFolder();
				if (folder == null) {
					mApplySelection = true;
					return;
				}
				// Re-marks the selected cells and reopens any saved folder; notifyDataSetChanged
				// then redraws the check marks.
				restoreSavedData();
				mFilesAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Treats the newest MediaStore image as the photo just taken, opens the editor on it and, once
	 * the gallery data exists, inserts it into its folder and the all-images folder.
	 */
	private void proceedCameraResult(int requestCode, int resultCode, final Intent intent) {
		if (intent == null || requestCode != TAKE_A_PHOTO_REQUEST || resultCode != RESULT_OK)
			return;

		// The MediaStore query is sorted by DATE_TAKEN, so a picture with a later date taken than
		// the new photo would be picked instead.
		FileProperties newFileProp = getLastCreatedPicture();
		if (newFileProp == null) {
			Log.e(TAG, "Unable to find last captured image!");
			return;
		}
		FileInfo newFile = new FileInfo(false, false, -1, newFileProp.id, newFileProp.fileName, newFileProp.date, newFileProp.thumbFile, newFileProp.orientation);

		// The editor opens even before the gallery data is built; the folder lists are updated
		// only when they exist.
		openEditorForPhoto(newFile);
		if (!mDataInitialized)
			return;

		int foldersSizeBefore = mFolders.size();
		// Inserting at the front keeps the newest-first order that getAllPicturesArray produces by
		// DATE_TAKEN DESC.
		addFileToFolders(newFile, true);
		String photoFolder = getFilePath(newFileProp.fileName);
		// Both lists are regrouped because a new first image can start a new month header.
		groupFilesByMonths(mFolders.get(photoFolder), mFilesCols);
		groupFilesByMonths(mFolders.get(ALL_FILES_FOLDER), mFilesCols);

		if (mFoldersAdapter == null)
			return;

		int foldersSizeAfter = mFolders.size();
		// The sorted folder list is rebuilt only when the photo created a new directory entry;
		// otherwise the counts change in place.
		if (foldersSizeBefore != foldersSizeAfter) {
			mFoldersAdapter.mFolders = makeSortedFolders();
			mFoldersAdapter.notifyDataSetChanged();
		}

		if (mFilesAdapter == null)
			return;

		String currentFolder = mFoldersAdapter.getCurrentFolder();
		// Reopening the shown folder builds a fresh FilesAdapter over the regrouped list.
		if (currentFolder.equals(photoFolder))
			mFoldersAdapter.openFolder(photoFolder);
	}

	private void openEditorForPhoto(FileInfo newFile) {
		SelectedFiles cameraSelectedFiles = makeSelectedFilesFromFileInfo(newFile, getApplicationContext(), MAX_EDIT_IMAGE_SIZE);
		if (cameraSelectedFiles == null)
			return;

		openImageEditorFromCamera(cameraSelectedFiles);
	}

	private void runGallery() {
		// The editor directory may be unset when onCreate's update did not fill it, and preview
		// names are built from it.
		if( ImageEditorFactory.editorDirectory.isEmpty() )
			ImageEditorFactory.updateEditableDir(getApplicationContext());
		// Reads MediaStore before any view work, so mFolders is complete when makeGridSize groups
		// and sorts it.
		makeFolders();

		mFoldersView = findViewById(R.id.folders_container);
		mGalleryFolders = (GridView) findViewById(R.id.folders_grid);

		mFilesView = findViewById(R.id.photos_container);
		mFilesGrid = (GridView) findViewById(R.id.images_grid);

		initializeToolbar();
		makeGridSize();
	}

	/**
	 * Width available to the grids: the folders container's laid-out width minus its horizontal
	 * padding, which is 0 before layout.
	 */
	private int getFoldersViewWidth() {
		int foldersViewPadding = mFoldersView.getPaddingLeft() + mFoldersView.getPaddingRight();
		return mFoldersView.getWidth() - foldersViewPadding;
	}

	/**
	 * Stretches a cell so whole cells fill the width. With a width of 1000 px and cells of 300 px:
	 * 1000/300 = 3.33, full = 3, result = 300 + 0.33*300/3 = 333, and three 333 px cells fill the
	 * row. A cell wider than the container is clamped to the width.
	 */
	private int getImageRectSize(int cellSizePixels) {
		int foldersViewWidth = getFoldersViewWidth();
		float cellsCountHalf = (float) foldersViewWidth / Math.min(cellSizePixels, foldersViewWidth);
		int cellsCountFull = (int) cellsCountHalf;
		return (int) (Math.min(cellSizePixels, foldersViewWidth) + (cellsCountHalf - cellsCountFull) * Math.min(cellSizePixels, foldersViewWidth) / cellsCountFull);
	}

	/**
	 * Posts the grid setup to run once the window has had focus, re-posting every DELAY_MS until
	 * it has. Before that the container width is not known and the column math would be wrong.
	 */
	private void makeGridSize() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Set when the editor cancelled while this activity was being recreated.
				if (mCloseOnRun) {
					finish();
					return;
				}
				if (!mActivityOnceFocused) {
					mHandler.postDelayed(this, DELAY_MS);
					return;
				}
				// The maker thread starts here, with any tasks saved in the bundle, so previews
				// queued before recreation are still made.
				mPreviewMakerThread = new ImagesPreviewMakerThread(MAX_EDIT_IMAGE_SIZE);
				mPreviewMakerThread.setTasks(mPreviewMakerSavedState);
				// Shows the wait dialog again if it was open when the state was saved.
				if( mWaitingPreviewImages )
					waitingPreviewImages();

				int folderCellWidth = getImageRectSize(dpToPixels(FOLDER_COLUMN_WIDTH_DP));
				int filesCellWidth = getImageRectSize(dpToPixels(FILE_COLUMN_WIDTH_DP));
				int imagePadding = dpToPixels(IMAGE_PADDING_DP);

				// Each side of a cell gets IMAGE_PADDING_DP, so the image rectangle is the cell
				// minus twice the padding.
				int cellPaddingX = imagePadding * 2;
				int cellPaddingY = imagePadding * 2;

				mGalleryFolders.setColumnWidth(folderCellWidth);
				mFilesGrid.setColumnWidth(filesCellWidth);

				int folderImageRect = folderCellWidth - cellPaddingX;
				int fileImageRect = filesCellWidth - cellPaddingX;
				int imagePaddingX = cellPaddingX / 2;
				int imagePaddingY = cellPaddingY / 2;

				// For example: width 1000, files cell 333 and padding 4 give an image rect of 325,
				// and 1000/325 = 3.07, so 3 columns.
				mFilesCols = (int) ((float) getFoldersViewWidth() / fileImageRect);
				// Grouping needs the column count, because month headers and row padding are built
				// as whole rows of cells.
				groupFilesByMonths(mFilesCols);

				mFoldersAdapter = new FoldersAdapter(makeSortedFolders(), new Size(folderImageRect, folderImageRect), new Size(fileImageRect, fileImageRect), new Size(imagePaddingX, imagePaddingY), mFilesCols);
				mGalleryFolders.setAdapter(mFoldersAdapter);

				// After a restore or a resumed editor, restoreSavedData applies the selection and
				// sets mDataInitialized; otherwise the data is ready now.
				if (mApplySelection)
					restoreSavedData();
				else
					mDataInitialized = true;

				// Runs after restoreSavedData so the files of the restored selections are kept.
				cleanUnusedEditPreviews();
			}
		}, DELAY_MS);
	}

	/**
	 * Orders folders as camera folders first, then the all-images folder, then all others, each
	 * group by lowercased name. A prefix is added before the name is sorted and stripped again
	 * afterwards; for example "/storage/0/DCIM/Camera" sorts as "1:::camera".
	 */
	private ArrayList<GalleryFolder> makeSortedFolders() {
		// sort folders for more convenient displaying
		ArrayList<String> foldersSorted = new ArrayList<>();
		Iterator<GalleryFolder> folders = mFolders.values().iterator();
		while (folders.hasNext()) {
			GalleryFolder folder = folders.next();
			String sortedTitle = folder.name.toLowerCase();
			// indexOf must be above 0, so the camera part has to follow some leading path.
			if (folder.directory.toLowerCase().indexOf("/dcim/camera") > 0) {
				sortedTitle = "1:::" + sortedTitle;
			} else if (folder.directory.indexOf(ALL_FILES_FOLDER) == 0) {
				sortedTitle = "2:::" + sortedTitle;
			} else {
				sortedTitle = "3:::" + sortedTitle;
			}
			foldersSorted.add(sortedTitle);
		}
		Collections.sort(foldersSorted);

		ArrayList<GalleryFolder> sortedFolders = new ArrayList<>();
		for (String sortedTitle : foldersSorted) {
			// Drops the four-character "n:::" prefix to get the lowercased name back.
			String folderName = sortedTitle.substring(4, sortedTitle.length());
			Iterator<GalleryFolder> sortedFolder = mFolders.values().iterator();
			while (sortedFolder.hasNext()) {
				GalleryFolder folder = sortedFolder.next();
				// Sorted titles are matched back to folders by lowercased name, and each title
				// takes the first folder in map order with that name.
				if (folder.name.toLowerCase().equals(folderName)) {
					sortedFolders.add(folder);
					break;
				}
			}
		}
		return sortedFolders;
	}

	/**
	 * Shorter side in pixels; a 1080x1920 screen gives 1080, whatever the orientation.
	 */
	private static int getEditPreviewImageSize(int width, int height) {
		return Math.min(width, height);
	}

	private static int getEditPreviewImageSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		return getEditPreviewImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * Fills mFolders from every MediaStore image in DATE_TAKEN DESC order, so each folder's list
	 * is newest first; rows with an empty path are skipped.
	 */
	private void makeFolders() {
		ArrayList<FileProperties> allPictures = getAllPicturesArray();
		Iterator<FileProperties> files = allPictures.iterator();
		while (files.hasNext()) {
			FileProperties picture = files.next();
			if (picture.fileName.isEmpty())
				continue;
			FileInfo file = new FileInfo(false, false, -1, picture.id, picture.fileName, picture.date, picture.thumbFile, picture.orientation);
			addFileToFolders(file, false);
		}
	}

	/**
	 * Adds a file to its directory folder and to the all-images folder, creating either one when
	 * missing. A new folder's constructor already holds the file, so nothing else is added to it.
	 */
	private void addFileToFolders(FileInfo file, boolean addToStart) {
		String folderPath = getFilePath(file.file);
		GalleryFolder currentFolder = mFolders.get(folderPath);
		GalleryFolder allFilesFolder = mFolders.get(ALL_FILES_FOLDER);
		if (allFilesFolder != null) {
			if (addToStart)
				allFilesFolder.files.add(0, file);
			else
				allFilesFolder.files.add(file);
		} else {
			GalleryFolder folder = new GalleryFolder(ALL_FILES_FOLDER, getString(R.string.gallery_all_images_folder), file.file, file.fileId, file.date, file.thumbnail, file.orientation);
			mFolders.put(ALL_FILES_FOLDER, folder);
		}

		if (currentFolder != null) {
			if (addToStart)
				currentFolder.files.add(0, file);
			else
				currentFolder.files.add(file);
		} else {
			String folderName = getFileName(folderPath);
			currentFolder = new GalleryFolder(folderPath, folderName, file.file, file.fileId, file.date, file.thumbnail, file.orientation);
			mFolders.put(folderPath, currentFolder);
		}
	}

	/**
	 * Rebuilds the folder's list into whole grid rows: a header row at each new date label and
	 * filler cells that pad the last row of a month. With 3 columns and dates A,A,A,A,B the result
	 * is [A header, blank, blank, f1, f2, f3, f4, filler, filler, B header, blank, blank, f5].
	 * filesCount is recounted as images only.
	 */
	private void groupFilesByMonths(GalleryFolder folder, int filesCount) {
		if (folder == null || filesCount <= 0)
			return;

		int separatorHeight = dpToPixels(SEPARATOR_HEIGHT_DP);
		ArrayList<FileInfo> allFiles = folder.files;
		String currentDate = NONE;

		folder.files = new ArrayList<>();
		folder.filesCount = 0;

		int filePosition = 0;
		for (int i = 0; i < allFiles.size(); i++) {
			FileInfo file = allFiles.get(i);
			// Separators from an earlier grouping are dropped, so regrouping after a new photo or
			// a new column count starts from images only.
			if (file.separator)
				continue;
			folder.filesCount++;

			String date = file.date;
			boolean newGroup = !currentDate.equals(date);
			if (newGroup) {
				// filePosition > 0 means the last row is partly filled; fillers use AUTO_HEIGHT so
				// they take an image cell's size.
				if (filePosition > 0) {
					// add rest of less than filesCount images
					while (filePosition < filesCount) {
						folder.files.add(new FileInfo(false, true, AUTO_HEIGHT, 0, NONE, NONE, NONE, 0));
						filePosition++;
					}
					filePosition = 0;
				}
				currentDate = date;

				// The first header cell carries the label; the blank ones that follow make the
				// header fill its whole row.
				folder.files.add(new FileInfo(false, true, separatorHeight, 0, date, NONE, NONE, 0));
				for (int j = 1; j < filesCount; j++)
					folder.files.add(new FileInfo(false, true, separatorHeight, 0, NONE, NONE, NONE, 0));
			}

			folder.files.add(allFiles.get(i));
			filePosition++;
			// Wraps at the column count, so filePosition is always the cell index within the
			// current row.
			if (filePosition >= filesCount)
				filePosition = 0;
		}
	}

	/**
	 * Regroups every folder, the all-images folder included.
	 */
	private void groupFilesByMonths(int filesCount) {
		Iterator<Map.Entry<String, GalleryFolder>> folders = mFolders.entrySet().iterator();
		while (folders.hasNext()) {
			Map.Entry<String, GalleryFolder> folderElem = folders.next();
			GalleryFolder folder = folderElem.getValue();
			groupFilesByMonths(folder, filesCount);
		}
	}

	private ArrayList<FileProperties> getAllPicturesArray() {
		final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
		return getPicturesArray(orderBy, true);
	}

	private FileProperties getLastCreatedPicture() {
		// The LIMIT is appended to the sort order so only the newest row is requested.
		final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1";
		ArrayList<FileProperties> images = getPicturesArray(orderBy, false);
		if (images.isEmpty())
			return null;

		return images.get(0);
	}

	/**
	 * Reads path, date taken, id and orientation of external images in the given order. Each date
	 * becomes a month label, and the MediaStore orientation in degrees becomes an EXIF orientation
	 * constant. Thumbnails are attached only when findThumbs is set, since the single-photo lookup
	 * does not need them.
	 */
	private ArrayList<FileProperties> getPicturesArray(String orderBy, boolean findThumbs) {
		final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
		ArrayList<FileProperties> result = new ArrayList<>();
		if (cursor == null)
			return result;

		if (cursor.moveToFirst()) {
			do {
				String file = cursor.getString(0);
				long dateTaken = cursor.getLong(1);
				long id = cursor.getLong(2);

				int orientation = 0;
				int orientationDeg = cursor.getInt(3);
				// Only 90, 180 and 270 map to rotation constants; any other value leaves
				// orientation 0.
				switch (orientationDeg) {
					case 90:
						orientation = ExifInterface.ORIENTATION_ROTATE_90;
						break;
					case 180:
						orientation = ExifInterface.ORIENTATION_ROTATE_180;
						break;
					case 270:
						orientation = ExifInterface.ORIENTATION_ROTATE_270;
						break;
				}

				// Rows without a path are dropped here, and makeFolders skips empty paths again.
				if (file != null && !file.isEmpty())
					result.add(new FileProperties(file, getFormattedDate(dateTaken), id, orientation));
			} while (cursor.moveToNext());
			cursor.close();

			if (findThumbs)
				assignThumbnailsForImages(result);
		} else {
			cursor.close();
		}
		return result;
	}

	/**
	 * Attaches a thumbnail path to each image by matching the thumbnail's image id against every
	 * image, so the cost grows with thumbnails times images. A mini thumbnail, once assigned, is
	 * kept; a micro one only fills an empty slot or a slot that holds another micro one.
	 */
	private void assignThumbnailsForImages(ArrayList<FileProperties> images) {
		final String[] projection = {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND};

		Cursor cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor == null)
			return;

		if (cursor.moveToFirst()) {
			do {
				String thumbFile = cursor.getString(0);
				long id = cursor.getLong(1);
				int kind = cursor.getInt(2);

				// In a do-while, continue still goes through the moveToNext check, so the loop
				// advances.
				if (thumbFile == null) {
					continue;
				}

				Iterator<FileProperties> imagesRef = images.iterator();
				while (imagesRef.hasNext()) {
					FileProperties image = imagesRef.next();

					if (image.id != id) {
						continue;
					}
					if (image.thumbFile.isEmpty()) {
						image.thumbFile = thumbFile;
						image.thumbKind = kind;
					} else {
						// Keeps the current thumbnail if it is already mini or the new one is
						// micro; only a mini thumbnail replaces a micro one.
						if (image.thumbKind == MediaStore.Images.Thumbnails.MINI_KIND || kind == MediaStore.Images.Thumbnails.MICRO_KIND)
							break;

						image.thumbFile = thumbFile;
						image.thumbKind = kind;
					}
					break;
				}
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			cursor.close();
		}
	}

	/**
	 * Labels a time by month, adding the year only when it differs from the current year. For
	 * example, a photo from this year is labelled with the month name only, and one from an
	 * earlier year with the month name, a comma and the year.
	 */
	private static String getFormattedDate(long dateTaken) {
		Calendar current = Calendar.getInstance();
		int currentYear = current.get(Calendar.YEAR);

		Calendar forFormat = Calendar.getInstance();
		forFormat.setTimeInMillis(dateTaken);
		if (currentYear != forFormat.get(Calendar.YEAR)) {
			return DATE_FORMAT_MONTH_YEAR.format(forFormat.getTime());
		}
		return DATE_FORMAT_MONTH.format(forFormat.getTime());
	}

	private void checkExternalStoragePermission() {
		// Older versions skip the runtime check and open the gallery directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			runGallery();
			return;
		}
		// Both read and write are needed; if either is missing, both are requested and
		// onRequestPermissionsResult continues.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			runGallery();
			return;
		}

		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE
				, Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, EXTERNAL_STORAGE_PERMISSION_REQUEST);
	}

	/**
	 * Returns false at the first denied entry; an empty array returns true.
	 */
	private boolean isPermissionGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "No permission!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Directory part of a path: "/a/b/c.jpg" gives "/a/b". A path without a slash is returned
	 * unchanged.
	 */
	private String getFilePath(String file) {
		int lastSlash = file.lastIndexOf("/");
		if (lastSlash == -1)
			return file;

		return file.substring(0, lastSlash);
	}

	/**
	 * Last path component: "/a/b/c.jpg" gives "c.jpg". A path without a slash is returned
	 * unchanged.
	 */
	private String getFileName(String file) {
		int lastSlash = file.lastIndexOf("/");
		if (lastSlash == -1)
			return file;

		int nameStart = lastSlash + 1;
		return file.substring(nameStart, file.length());
	}

	private void setPlaceholderSize(View view, int width, int height) {
		ViewGroup.LayoutParams cellParams = view.getLayoutParams();
		// Does nothing when the view has no layout params yet.
		if (cellParams == null)
			return;

		cellParams.width = width;
		cellParams.height = height;
		view.setLayoutParams(cellParams);
	}

	private void setCellPadding(View view, int paddingX, int paddingY) {
		view.setPadding(paddingX, paddingY, paddingX, paddingY);
	}

	/**
	 * Converts dp to pixels with the screen density; at density 2.0, 150 dp gives 300.
	 */
	private int dpToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	/**
	 * Returns the selection as the result and finishes; getSelectedFilesResult is given the reduce
	 * flag. A null selection still returns RESULT_OK, but without the list extra.
	 */
	private void confirmSelectedFiles() {
		Intent intent = new Intent();
		if (mSelectedFiles != null) {
			ArrayList<String> selectedFilesResult = mSelectedFiles.getSelectedFilesResult(mReducePhotoStatus, getApplicationContext());
			intent.putStringArrayListExtra(FILES_LIST_INTENT, selectedFilesResult);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Re-marks cells from the selection, reopens the saved folder and scrolls back to the saved
	 * image, then allows back presses. The folder is opened before scrolling because
	 * getImageFileIndex reads the files adapter that openFolder creates.
	 */
	private void restoreSavedData() {
		// All marks are cleared first, so files dropped in the editor lose their check mark.
		unselectFiles();
		if (mSelectedFiles == null) {
			Log.e(TAG, "mSelectedFiles failed!");
			mSelectedFiles = new SelectedFiles();
			return;
		} else {
			// A path can be marked twice, once in its own folder and once in the all-images
			// folder.
			for (int i = 0; i < mSelectedFiles.getSelectionCount(); i++)
				selectFileInFolders(mSelectedFiles.getItem(i).originalFile);
		}
		// Switches multiselect mode and the confirm button to match the restored selection.
		updateSelectionModeButtons();

		if (mSavedFolder != null && !mSavedFolder.isEmpty()) {
			mFoldersAdapter.openFolder(mSavedFolder);
			mSavedFolder = NONE;
		}
		if (!mSavedFilePosition.isEmpty()) {
			if (mFilesGrid != null) {
				// Touch focus lets setSelection move the grid to that index.
				mFilesGrid.requestFocusFromTouch();
				mFilesGrid.setSelection(getImageFileIndex(mSavedFilePosition));
				mSavedFilePosition = NONE;
			}
		}
		mDataInitialized = true;
	}

	/**
	 * Clears the selected flag on every entry of every folder, separators included.
	 */
	private void unselectFiles() {
		Iterator<GalleryFolder> folders = mFolders.values().iterator();
		while (folders.hasNext()) {
			GalleryFolder folder = folders.next();
			Iterator<FileInfo> files = folder.files.iterator();
			while (files.hasNext()) {
				FileInfo file = files.next();
				file.selected = false;
			}
		}
	}

	/**
	 * Marks every entry with this path in all folders, because the same image appears in its
	 * folder and in the all-images folder.
	 */
	private void selectFileInFolders(String originalFile) {
		Iterator<GalleryFolder> folders = mFolders.values().iterator();
		while (folders.hasNext()) {
			GalleryFolder folder = folders.next();
			Iterator<FileInfo> files = folder.files.iterator();
			while (files.hasNext()) {
				FileInfo file = files.next();
				if (file.file.equals(originalFile)) {
					file.selected = true;
				}
			}
		}
	}

	/**
	 * The opened folder is saved only while the files view is visible. Before the adapters exist,
	 * the value restored earlier is carried forward. The grid position is stored as the path of a
	 * visible image, not an index, because grouping can change indexes. Saving the maker tasks
	 * empties its queue, so they are queued again afterwards; see getTasks.
	 */
	private void saveToBundle(Bundle bundle) {
		if (bundle == null)
			return;

		bundle.putParcelable(SELECTED_FILES_LIST, mSelectedFiles);
		bundle.putParcelable(SELECTED_PREVIOUS_FILES_LIST, mPreviousSelectedFiles);
		bundle.putParcelable(IMAGES_TASKS_STATE, mImageTasksState);
		bundle.putParcelable(IMAGES_PREVIOUS_TASKS_STATE, mPreviousTaskState);
		bundle.putBoolean(BACK_TO_EDITOR, mBackToEditor);
		bundle.putBoolean(WAITING_PREVIEW_IMAGES, mWaitingPreviewImages);
		bundle.putBoolean("ReducePhotoStatus", mReducePhotoStatus );
		bundle.putString(INTENT_NICKNAME_RECEIVER,mNicknameReceiver);

		if( mFoldersAdapter == null )
			bundle.putString(OPENED_FOLDER,mSavedFolder);
		else if (mFoldersAdapter != null && mFilesView != null)
			if (mFilesView.getVisibility() == View.VISIBLE)
				bundle.putString(OPENED_FOLDER, mFoldersAdapter.getCurrentFolder());

		if( mFilesGrid != null )
			bundle.putString(GRID_POSITION,getVisibleImageFile());
		else
			bundle.putString(GRID_POSITION,mSavedFilePosition);

		if (mPreviewMakerThread != null) {
			ImagesPreviewMakerState tasks = mPreviewMakerThread.getTasks();
			bundle.putParcelable(PREVIEW_IMAGES_TASKS, tasks);
			mPreviewMakerThread.setTasks(tasks);
		} else if (mPreviewMakerSavedState != null)
			bundle.putParcelable(PREVIEW_IMAGES_TASKS, mPreviewMakerSavedState);
	}

	private void loadFromBundle(Bundle bundle) {
		if( bundle == null ) {
			Intent intent = getIntent();
			if( intent == null )
				return;
			mNicknameReceiver = intent.getStringExtra(INTENT_NICKNAME_RECEIVER);
			return;
		}

		mSelectedFiles = bundle.getParcelable(SELECTED_FILES_LIST);
		mPreviousSelectedFiles = bundle.getParcelable(SELECTED_PREVIOUS_FILES_LIST);
		mImageTasksState = bundle.getParcelable(IMAGES_TASKS_STATE);
		mPreviousTaskState = bundle.getParcelable(IMAGES_PREVIOUS_TASKS_STATE);
		mBackToEditor = bundle.getBoolean(BACK_TO_EDITOR);
		mWaitingPreviewImages = bundle.getBoolean(WAITING_PREVIEW_IMAGES);
		mReducePhotoStatus = bundle.getBoolean("ReducePhotoStatus");
		mSavedFolder = bundle.getString(OPENED_FOLDER);
		mNicknameReceiver = bundle.getString(INTENT_NICKNAME_RECEIVER);
		if (bundle.containsKey(GRID_POSITION))
			mSavedFilePosition = bundle.getString(GRID_POSITION);
		if (bundle.containsKey(PREVIEW_IMAGES_TASKS))
			mPreviewMakerSavedState = bundle.getParcelable(PREVIEW_IMAGES_TASKS);

		mApplySelection = true;
	}

	/**
	 * The confirm button is shown and multiselect mode is on exactly when something is selected.
	 */
	private void updateSelectionModeButtons() {
		boolean isFilesSelected = mSelectedFiles.getSelectionCount() > 0;
		if (mConfirmSelectionButton == null)
			mConfirmButtonVisibleOnInitialize = true;
		else
			mConfirmSelectionButton.setVisible(isFilesSelected);

		mMultiselectMode = isFilesSelected;
	}

	/**
	 * Finds the path of the image nearest the top of the grid: the first visible item if it is an
	 * image, else the next image below, else the nearest image above. For example, when position 4
	 * is a month header, the image at position 5 is stored. NONE means there is no folder or no
	 * image.
	 */
	private String getVisibleImageFile() {
		if (mFilesAdapter == null || mFilesGrid == null)
			return NONE;

		GalleryFolder folder = mFilesAdapter.getCurrentFolder();
		if (folder == null)
			return NONE;

		FileInfo firstItem = folder.files.get(mFilesGrid.getFirstVisiblePosition());
		if (firstItem == null)
			return NONE;

		if (!firstItem.separator && !firstItem.file.isEmpty())
			return firstItem.file;

		for (int i = mFilesGrid.getFirstVisiblePosition() + 1; i < folder.files.size(); i++) {
			FileInfo nextItem = folder.files.get(i);
			if (!nextItem.separator && !nextItem.file.isEmpty())
				return nextItem.file;
		}

		for (int i = mFilesGrid.getFirstVisiblePosition() - 1; i >= 0; i--) {
			FileInfo prevItem = folder.files.get(i);
			if (!prevItem.separator && !prevItem.file.isEmpty())
				return prevItem.file;
		}
		return NONE;
	}

	/**
	 * Position of a path in the current folder's list, skipping separators; 0 when the path is
	 * absent.
	 */
	private int getImageFileIndex(String file) {
		if (mFilesAdapter == null || mFilesGrid == null)
			return 0;

		GalleryFolder folder = mFilesAdapter.getCurrentFolder();
		if (folder == null)
			return 0;

		for (int i = 0; i < folder.files.size(); i++) {
			FileInfo item = folder.files.get(i);
			if (item.separator)
				continue;
			if (item.file.equals(file))
				return i;
		}
		return 0;
	}

	/**
	 * Starts the editor with the current selection and task state, or first waits for pending edit
	 * previews; waitingPreviewImages calls back here once the queue is empty.
	 */
	private void openImageEditor() {
		if (mPreviewMakerThread != null && !mPreviewMakerThread.isNoTasks()) {
			waitingPreviewImages();
			return;
		}
		// Trims the resume snapshot to files still selected.
		removeUnusedSelectedFiles();

		Intent intent = new Intent(getApplicationContext(), GalleryImageEditorActivity.class);
		intent.putExtra("SelectedFiles", mSelectedFiles);
		intent.putExtra("SavedImagesTasks", mImageTasksState);
		intent.putExtra("HideSelectedImagesView", false);
		intent.putExtra(INTENT_NICKNAME_RECEIVER,mNicknameReceiver);
		intent.putExtra("ReducePhotoStatus",mReducePhotoStatus);

		startActivityForResult(intent, IMAGE_EDITOR_SELECTION_REQUEST);
	}

	/**
	 * Shows the blocking dialog and polls every PREVIEW_IMAGES_WAIT_MS until the maker thread
	 * reports no tasks. It then reopens the editor through openImageEditor.
	 */
	private void waitingPreviewImages() {
		mWaitingPreviewImages = true;
		mPreviewWaitDialog = new ProgressDialog(GalleryPhotosBrowserActivity.this);
		mPreviewWaitDialog.setTitle(getString(R.string.gallery_preview_images_wait_title));
		mPreviewWaitDialog.setMessage(getString(R.string.gallery_preview_images_wait_message));
		mPreviewWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPreviewWaitDialog.setCancelable(false);
		mPreviewWaitDialog.show();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mPreviewMakerThread.isNoTasks()) {
					mHandler.postDelayed(this, PREVIEW_IMAGES_WAIT_MS);
					return;
				}
				mWaitingPreviewImages = false;
				mPreviewWaitDialog.dismiss();
				openImageEditor();
			}
		}, PREVIEW_IMAGES_WAIT_MS);
	}

	/**
	 * Opens the editor with only the camera image and the selected-images view hidden; no task
	 * state or reduce flag is sent. The reply comes back under the selection request code and
	 * replaces the local selection.
	 */
	private void openImageEditorFromCamera(SelectedFiles cameraFiles) {
		removeUnusedSelectedFiles();

		Intent intent = new Intent(getApplicationContext(), GalleryImageEditorActivity.class);
		intent.putExtra("SelectedFiles", cameraFiles);
		intent.putExtra("HideSelectedImagesView", true);
		intent.putExtra(INTENT_NICKNAME_RECEIVER,mNicknameReceiver);

		startActivityForResult(intent, IMAGE_EDITOR_SELECTION_REQUEST);
	}

	/**
	 * Builds a cropped, upright thumbnail, trying the cached thumbnail file first and otherwise
	 * asking MediaStore for a mini thumbnail. Called from loader threads and, for position 0, from
	 * the UI thread; null means no image could be made.
	 */
	private Bitmap loadImage(FileInfo file, int imageWidth, int imageHeight) {
		int orientation;
		String cachedThumbFile;

		// Copied under the lock because another loader thread may write this FileInfo's thumbnail,
		// since one FileInfo appears in two folders.
		synchronized(mFolderDataLock) {
			cachedThumbFile = file.thumbnail;
			orientation = file.orientation;
		}
		boolean haveCachedThumbnail = !cachedThumbFile.isEmpty();
		if (haveCachedThumbnail) {
			// find cached thumbnail
			Bitmap cachedThumbnail = null;
			try {
				// Out-of-memory and missing-file errors only fall through to the MediaStore path.
				Bitmap fullCachedThumbnail = ImageEditorFactory.getCroppedRectImageFromFile(cachedThumbFile, imageWidth, imageHeight, false);
				cachedThumbnail = ImageEditorFactory.rotateImageToNormal(fullCachedThumbnail, orientation);
			} catch(OutOfMemoryError | FileNotFoundException e) {
				Log.e(TAG,"Unable to make cropped image from file: "+cachedThumbFile+" "+e);
			}
			if (cachedThumbnail != null)
				return cachedThumbnail;
		}

		// thumbnail not found
		Bitmap generatedThumbnail = makeThumbnailForFile(file.fileId,orientation);
		if (generatedThumbnail == null)
			return null;
		// Stores the thumbnail's path so the next load can use the file; an empty path sends the
		// next load straight to MediaStore again.
		String thumbnailFile = findThumbnailFile(file.fileId);
		if( thumbnailFile.isEmpty() )
			Log.e(TAG,"Can't find thumbnail file for id: "+file.fileId);

		synchronized(mFolderDataLock) {
			file.thumbnail = thumbnailFile;
		}
		// The bitmap returned here is cropped from the generated thumbnail, not from the file just
		// looked up.
		return ImageEditorFactory.getCroppedRectImageFromBitmap(generatedThumbnail, imageWidth, imageHeight);
	}

	/**
	 * Returns the path of the first thumbnail row for the image id, or an empty string when the
	 * query fails or finds nothing.
	 */
	private String findThumbnailFile(long id) {
		final String[] projection = {MediaStore.Images.Thumbnails.DATA};
		final String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
		final String[] selectionArgs = {String.valueOf(id)};

		Cursor cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor == null) {
			Log.e(TAG, "Thumbnails query fail!");
			return "";
		}

		if (cursor.moveToFirst()) {
			String result = cursor.getString(0);
			cursor.close();

			if (result == null)
				return "";

			return result;
		}
		cursor.close();
		return "";
	}

	/**
	 * Asks MediaStore for a mini thumbnail and rotates it upright. Any exception or out-of-memory
	 * error is caught. If rotation fails, the unrotated thumbnail is returned; null only when no
	 * thumbnail was obtained.
	 */
	private Bitmap makeThumbnailForFile(long fileId, int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config. ARGB_8888;
		Bitmap thumbnail = null;
		Bitmap rotatedThumbnail = null;
		try {
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), fileId, MediaStore.Images.Thumbnails.MINI_KIND, options);
		} catch(OutOfMemoryError | Exception e) {
			// handled below
		}
		if (thumbnail != null) {
			try {
				rotatedThumbnail = ImageEditorFactory.rotateImageToNormal(thumbnail, orientation);
			} catch(Exception e) {
				// handled below
			}
		}
		if (rotatedThumbnail == null)
			Log.e(TAG, "Unable to make thumbnail for fileId: " + fileId);
		else
			thumbnail = rotatedThumbnail;
		return thumbnail;
	}

	/**
	 * Deletes files in the app's files directory whose names contain both preview name parts.
	 * Files that the current selection or the resume snapshot still refer to are kept, and a
	 * failed delete is only logged.
	 */
	private void cleanUnusedEditPreviews() {
		File previewFiles[] = getFilesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String filename = pathname.getName();
				if (!filename.contains(EDIT_PREVIEW_FILE))
					return false;
				if (!filename.contains(EDIT_PREVIEW_FILE_EXT))
					return false;

				if (mSelectedFiles.isPreviewFileExists(pathname.getPath()))
					return false;

				if (mPreviousSelectedFiles.isPreviewFileExists(pathname.getPath()))
					return false;

				return true;
			}
		});
		for (File file : previewFiles) {
			if (!file.delete())
				Log.e(TAG, "Unable to delete temporary file: " + file.getPath());
		}
	}

	/**
	 * Removes from the resume snapshot every file that is no longer in the current selection.
	 */
	private void removeUnusedSelectedFiles() {
		// drop files of the 'previous' selection that are no longer selected
		for (int i = 0; i < mPreviousSelectedFiles.getSelectionCount(); i++) {
			SelectedFile selectedFile = mPreviousSelectedFiles.getItem(i);
			if (!mSelectedFiles.isFileSelected(selectedFile.originalFile))
				mPreviousSelectedFiles.unselectFile(selectedFile.originalFile);
		}
	}

	/**
	 * Width and height pair used to pass image and padding sizes into FoldersAdapter.
	 */
	private class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * One grid entry. An image has separator false and a path in file. A header cell has separator
	 * true, the month label in file and the header height. A blank header cell has an empty file
	 * and the header height, and a row filler has an empty file with AUTO_HEIGHT.
	 */
	private static class FileInfo {
		public boolean selected;
		public boolean separator;
		public String file;
		public String date;
		public String thumbnail;
		public long fileId;
		public int rowHeight;
		public int orientation;

		public FileInfo(boolean selected, boolean separator, int rowHeight, long fileId, String file, String date, String thumbnail, int orientation) {
			this.selected = selected;
			this.separator = separator;
			this.rowHeight = rowHeight;
			this.fileId = fileId;
			this.file = file;
			this.date = date;
			this.thumbnail = thumbnail;
			this.orientation = orientation;
		}

		/**
		 * True only for real image entries; used to pick the placeholder or an empty view when
		 * loading is cancelled.
		 */
		boolean isImage() {
			return !separator && !file.isEmpty();
		}
	}

	/**
	 * One directory's entries in display order. It is created with its first image, and filesCount
	 * counts images only once groupFilesByMonths has run.
	 */
	private class GalleryFolder {
		public String directory;
		public String name;
		public int filesCount = 0;
		public ArrayList<FileInfo> files;

		public GalleryFolder(String directory, String folderName, String thumb, long id, String date, String thumbnail, int orientation) {
			this.directory = directory;
			this.name = folderName;
			files = new ArrayList<>();
			files.add(new FileInfo(false, false, -1, id, thumb, date, thumbnail, orientation));
			filesCount = 1;
		}
	}

	/**
	 * Raw MediaStore row before it becomes a FileInfo; thumbKind stays 0 until
	 * assignThumbnailsForImages sets a thumbnail.
	 */
	private class FileProperties {
		public String fileName;
		public String date;
		public String thumbFile;
		public long id;
		public int thumbKind;
		public int orientation;

		public FileProperties(String fileName, String date, long id, int orientation) {
			this.fileName = fileName;
			this.date = date;
			this.thumbFile = NONE;
			this.id = id;
			this.thumbKind = 0;
			this.orientation = orientation;
		}
	}

	/**
	 * Shows one cell per folder, using the folder's first image as its cover. Opening a folder
	 * replaces the files adapter and shows the files view. It owns one loader sized for cover
	 * images and the scroll listener that preloads file images.
	 */
	private class FoldersAdapter extends BaseAdapter {
		private class FolderViewHolder {
			public View imageCell;
			public FrameLayout imagePlaceholder;
			public ImageView folderImage;
			public TextView folderName;
		}

		private String mOpenedFolder = NONE;
		private ImagesLoaderThread mImageLoader;
		private ArrayList<GalleryFolder> mFolders;
		private final int FOLDER_IMAGE_WIDTH;
		private final int FOLDER_IMAGE_HEIGHT;
		private final int FILE_IMAGE_WIDTH;
		private final int FILE_IMAGE_HEIGHT;
		private final int CELL_PADDING_X;
		private final int CELL_PADDING_Y;
		private final int COLS;

		public FoldersAdapter(ArrayList<GalleryFolder> folders, Size folderImage, Size fileImage, Size imagePadding, int cols) {
			mFolders = folders;
			FOLDER_IMAGE_WIDTH = folderImage.width;
			FOLDER_IMAGE_HEIGHT = folderImage.height;
			FILE_IMAGE_WIDTH = fileImage.width;
			FILE_IMAGE_HEIGHT = fileImage.height;
			CELL_PADDING_X = imagePadding.width;
			CELL_PADDING_Y = imagePadding.height;
			COLS = cols;
			// The loader thread starts here and runs until stopImageLoader is called from
			// onDestroy.
			mImageLoader = new ImagesLoaderThread(FOLDER_IMAGE_WIDTH, FOLDER_IMAGE_HEIGHT);
		}

		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_gallery_folder, null);

				FolderViewHolder holder = new FolderViewHolder();
				holder.imageCell = convertView.findViewById(R.id.folder_image_cell);
				holder.imagePlaceholder = (FrameLayout) convertView.findViewById(R.id.folder_image_placeholder);
				holder.folderImage = (ImageView) convertView.findViewById(R.id.folder_image);
				holder.folderName = (TextView) convertView.findViewById(R.id.folder_name);

				convertView.setTag(holder);
			}
			FolderViewHolder holder = (FolderViewHolder) convertView.getTag();
			// Padding is applied again on every bind, since recycled views keep earlier values.
			setCellPadding(holder.imageCell, CELL_PADDING_X, CELL_PADDING_Y);

			final GalleryFolder folder = mFolders.get(position);

			// The count shown is images only; for example "Camera (42)".
			String folderName = folder.name + " (" + folder.filesCount + ")";
			holder.folderName.setText(folderName);
			holder.folderName.setMaxWidth(FOLDER_IMAGE_WIDTH);
			holder.folderName.setMaxHeight(FOLDER_IMAGE_HEIGHT);
			setPlaceholderSize(holder.imagePlaceholder, FOLDER_IMAGE_WIDTH, FOLDER_IMAGE_HEIGHT);

			holder.imageCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks are handled on the cell, since isEnabled returns false for every grid
					// item.
					openFolder(folder);
				}
			});

			// The cover is the first image entry; after grouping, the list starts with a header,
			// which getThumbFile skips.
			mImageLoader.loadFile(position, getThumbFile(folder.files), holder.folderImage);
			return convertView;
		}

		public void stopImageLoader() {
			mImageLoader.stopThread();
		}

		public String getCurrentFolder() {
			return mOpenedFolder;
		}

		public void resetCurrentFolder() {
			mOpenedFolder = NONE;
		}

		/**
		 * Opens the folder with this directory; an empty, null or unknown directory does nothing.
		 */
		public void openFolder(String directory) {
			if (directory == null || directory.isEmpty())
				return;

			Iterator<GalleryFolder> folders = mFolders.iterator();
			while (folders.hasNext()) {
				GalleryFolder folder = folders.next();
				if (folder.directory.equals(directory)) {
					openFolder(folder);
					return;
				}
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public void trimMemory(int level) {
			mImageLoader.trimMemory(level);
		}

		/**
		 * Stops the previous files loader before replacing the adapter, so only one files loader
		 * thread runs at a time.
		 */
		private void openFolder(GalleryFolder folder) {
			if (mFilesAdapter != null)
				mFilesAdapter.stopImageLoader();

			mOpenedFolder = folder.directory;
			mFilesAdapter = new FilesAdapter(folder, FILE_IMAGE_WIDTH, FILE_IMAGE_HEIGHT, CELL_PADDING_X, CELL_PADDING_Y, COLS);
			// Preloads downward from the top, matching the new adapter's starting scroll position.
			mFilesAdapter.updatePreloadFiles(0, true);
			// Reset together with the new adapter so the first scroll event compares against the
			// top.
			mLastVisibleFilesPosition = 0;

			mFilesGrid.setOnScrollListener(mFilesScroll);
			mFilesGrid.setAdapter(mFilesAdapter);
			mFilesView.setVisibility(View.VISIBLE);
		}

		/**
		 * First entry that is an image, or null for a folder without one; loadFile ignores null.
		 */
		private FileInfo getThumbFile(ArrayList<FileInfo> files) {
			// gallery folder thumb is not 'separator' and not empty 'file'
			Iterator<FileInfo> items = files.iterator();
			while (items.hasNext()) {
				FileInfo item = items.next();
				if (!item.separator && !item.file.isEmpty())
					return item;
			}
			return null;
		}

		/**
		 * First visible position from the last scroll event, used to tell scroll direction.
		 */
		private int mLastVisibleFilesPosition = 0;
		private AbsListView.OnScrollListener mFilesScroll = new AbsListView.OnScrollListener() {
			private boolean isScrollingDown = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Preloading starts only when scrolling stops, so flings do not queue decodes for
				// cells passing by.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mFilesAdapter == null)
					return;

				// Going down, the preload runs from the last visible cell onward; going up, it
				// runs backward from the first visible cell.
				int startPosition = isScrollingDown ? view.getLastVisiblePosition() : view.getFirstVisiblePosition();
				mFilesAdapter.updatePreloadFiles(startPosition, isScrollingDown);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The direction changes only when the first visible position moves, so small
				// scrolls within a row keep the previous direction.
				int firstVisiblePosition = view.getFirstVisiblePosition();
				if (firstVisiblePosition > mLastVisibleFilesPosition) {
					isScrollingDown = true;
				}
				if (firstVisiblePosition < mLastVisibleFilesPosition) {
					isScrollingDown = false;
				}

				mLastVisibleFilesPosition = view.getFirstVisiblePosition();
			}
		};
	}

	/**
	 * Binds one folder's grouped entries to the files grid. It sizes header, filler and image
	 * cells, wires tap and long-press selection and feeds image cells to its own loader thread.
	 * Selection changes go through toggleFileSelection, which keeps the selection, editor tasks
	 * and preview queue in step.
	 */
	private class FilesAdapter extends BaseAdapter {
		private class FileViewHolder {
			public RelativeLayout imageCell;
			public ImageView fileImage;
			public TextView fileName;
			public ImageView fileSelection;
		}

		/**
		 * Largest number of list positions scanned per preload; separators in that range are
		 * skipped, so fewer images may be queued.
		 */
		private final int MAX_PRELOAD_IMAGES = 50;
		private ImagesLoaderThread mImageLoader;
		private GalleryFolder mFolder;
		private final int IMAGE_WIDTH;
		private final int IMAGE_HEIGHT;
		private final int CELL_PADDING_X;
		private final int CELL_PADDING_Y;
		private final int COLS;

		public FilesAdapter(GalleryFolder folder, int imageWidth, int imageHeight, int cellPaddingX, int cellPaddingY, int cols) {
			mFolder = folder;
			IMAGE_WIDTH = imageWidth;
			IMAGE_HEIGHT = imageHeight;
			CELL_PADDING_X = cellPaddingX;
			CELL_PADDING_Y = cellPaddingY;
			COLS = cols;
			mImageLoader = new ImagesLoaderThread(IMAGE_WIDTH, IMAGE_HEIGHT);
		}

		@Override
		public int getCount() {
			return mFolder.files.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolder.files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_gallery_file, null);

				FileViewHolder holder = new FileViewHolder();
				holder.imageCell = (RelativeLayout) convertView.findViewById(R.id.file_image_cell);
				holder.fileImage = (ImageView) convertView.findViewById(R.id.file_image);
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.fileSelection = (ImageView) convertView.findViewById(R.id.file_selected);

				convertView.setTag(holder);
				notifyDataSetChanged();
			}
			final FileViewHolder holder = (FileViewHolder) convertView.getTag();
			setCellPadding(holder.imageCell, CELL_PADDING_X, CELL_PADDING_Y);

			final FileInfo fileInfo = mFolder.files.get(position);

			// A header cell with a label spans the whole row; blank header cells collapse to zero
			// width at header height.
			if (fileInfo.rowHeight != AUTO_HEIGHT) {
				if (!fileInfo.file.isEmpty() && fileInfo.separator)
					setCellSize(holder, IMAGE_WIDTH * COLS, fileInfo.rowHeight, false);
				else
					setCellSize(holder, 0, fileInfo.rowHeight, true);
			} else {
				// Fillers and images take the size of one image cell.
				setCellSize(holder, IMAGE_WIDTH, IMAGE_HEIGHT, true);
			}

			if (fileInfo.selected)
				holder.fileSelection.setVisibility(View.VISIBLE);
			else
				holder.fileSelection.setVisibility(View.GONE);

			if (!fileInfo.separator) {
				holder.imageCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mWaitingPreviewImages)
							return;

						// In multiselect mode a tap only toggles; outside it a tap selects the
						// file and opens the editor with it.
						if (mMultiselectMode) {
							toggleFileSelection(fileInfo, holder, true);
							return;
						} else {
							toggleFileSelection(fileInfo, holder, false);
							int selectedCount = mSelectedFiles.getSelectionCount();
							// Selection can fail, for example when no room is left, and then the
							// editor is not opened.
							if (selectedCount == 0) {
								return;
							}
						}

						openImageEditor();
					}
				});

				// A long press starts multiselect mode with this file; during multiselect it is
				// not consumed.
				holder.imageCell.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mWaitingPreviewImages)
							return false;

						if (mMultiselectMode)
							return false;

						mMultiselectMode = true;
						toggleFileSelection(fileInfo, holder, true);
						return true;
					}
				});

				// Position is passed so the loader can load position 0 at once.
				mImageLoader.loadFile(position, fileInfo, holder.fileImage);
				holder.fileName.setText(NONE);
			} else {
				// Recycled cells may carry listeners from an image binding, so they are cleared
				// for separators.
				holder.imageCell.setOnClickListener(null);
				holder.imageCell.setOnLongClickListener(null);
				holder.imageCell.setOnTouchListener(null);

				holder.fileName.setText(fileInfo.file);
				// Drops any pending load still tied to this recycled view; separators are never
				// images, so the view is cleared.
				mImageLoader.cancelLoading(holder.fileImage, fileInfo.isImage());
			}
			return convertView;
		}

		public void stopImageLoader() {
			mImageLoader.stopThread();
		}

		public GalleryFolder getCurrentFolder() {
			return mFolder;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public void trimMemory(int level) {
			mImageLoader.trimMemory(level);
		}

		/**
		 * Hands the loader the images near startPosition, replacing any earlier preload list.
		 * Going down from 10 in a 30-entry list scans 10..29. Going up from 10 scans 9 down to 1.
		 */
		public void updatePreloadFiles(int startPosition, boolean isScrollingDown) {
			ArrayList<FileInfo> files = new ArrayList<>();
			if (isScrollingDown) {
				for (int i = startPosition; i < Math.min(startPosition + MAX_PRELOAD_IMAGES, mFolder.files.size()); i++) {
					FileInfo file = mFolder.files.get(i);
					if (!file.separator && !file.file.isEmpty())
						files.add(file);
				}
			} else {
				// The scan stops at 1, since position 0 is loaded at once by loadFile.
				for (int i = Math.max(startPosition - 1, 0); i >= Math.max(1, startPosition - MAX_PRELOAD_IMAGES); i--) {
					FileInfo file = mFolder.files.get(i);
					if (!file.separator && !file.file.isEmpty())
						files.add(file);
				}
			}
			mImageLoader.preloadFiles(files);
		}

		private void toastMessage(String message) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}

		private void tooManyFilesMessage() {
			String message = getString(R.string.gallery_max_files_selected);
			toastMessage(message);
		}

		/**
		 * Adds or removes one file from the selection and keeps the editor tasks and preview queue
		 * in step. When selectedView is false, the FileInfo flag and check mark are left
		 * unchanged, since the caller opens the editor right away.
		 */
		private void toggleFileSelection(final FileInfo fileInfo, final FileViewHolder holder, boolean selectedView) {
			if (fileInfo.selected) {
				// drop the editor task of the unselected image
				mImageTasksState.removeTask(mSelectedFiles.getItem(mSelectedFiles.getFileIndex(fileInfo.file)).editedFile);

				// Files from the resume snapshot are unselected without deleting, so back can
				// still restore their edited copies.
				if (mPreviousSelectedFiles.isFileSelected(fileInfo.file)) {
					// previous selection used (backToEditor option)
					if (!mSelectedFiles.unselectWithoutDelete(fileInfo.file))
						return;
				} else {
					// A preview not yet taken by the maker thread is cancelled before the file is
					// unselected.
					mPreviewMakerThread.removeFile(fileInfo.file);

					if (!mSelectedFiles.unselectFile(fileInfo.file))
						return;
				}
			} else {
				// When no room is left, a message is shown and nothing changes.
				if (!mSelectedFiles.isRoomsAvailable()) {
					tooManyFilesMessage();
					return;
				}

				boolean selected = false;
				// A file from the resume snapshot is reselected with its edited file and preview,
				// so no new preview is made.
				if (mPreviousSelectedFiles.isFileSelected(fileInfo.file)) {
					SelectedFile previousSelectedFile = mPreviousSelectedFiles.getItem(fileInfo.file);
					if (previousSelectedFile != null) {
						if (!mSelectedFiles.addSelection(previousSelectedFile.originalFile, previousSelectedFile.editedFile, previousSelectedFile.editedPreview))
							return;
						selected = true;
					}
				}
				if (!selected) {
					// generate edit preview image
					String fileName = getImagePreviewFileName(fileInfo.fileId, ImageEditorFactory.editorDirectory);
					mPreviewMakerThread.addFile(fileInfo.file, fileInfo.file, fileName);
					if (!mSelectedFiles.addSelection(fileInfo.file, fileName))
						return;
				}
			}
			if (selectedView) {
				fileInfo.selected = !fileInfo.selected;
				if (fileInfo.selected)
					holder.fileSelection.setVisibility(View.VISIBLE);
				else
					holder.fileSelection.setVisibility(View.GONE);
			}
			// Runs after every successful change, so multiselect mode ends when the last file is
			// unselected.
			updateSelectionModeButtons();
		}

		/**
		 * Header and filler cells set the label and check-mark views to the given size; image
		 * cells let the cell wrap its content.
		 */
		private void setCellSize(FileViewHolder holder, int width, int height, boolean wrapContent) {
			if (wrapContent)
				setPlaceholderSize(holder.imageCell, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			else
				setPlaceholderSize(holder.imageCell, width, ViewGroup.LayoutParams.WRAP_CONTENT);
			setPlaceholderSize(holder.fileSelection, width, height);
			setPlaceholderSize(holder.fileName, width, height);
		}
	}

/*
	Loads cropped thumbnails for image views in a background thread, with a memory cache and preloading of nearby files;
	the image at the first position is loaded immediately.
	Notification about loaded to UI are done in GUI thread, so check for final state needed.
*/
	private class ImagesLoaderThread {
		/**
		 * Created on the UI thread, so posted results run there.
		 */
		private Handler mHandler = new Handler();
		/**
		 * Paths waiting to be decoded; the worker takes the first one.
		 */
		private ArrayList<String> mLoadingFiles = new ArrayList<>();
		/**
		 * Path to the view that should receive its decoded image; removed once the image is set or
		 * the binding is dropped.
		 */
		private HashMap<String, ImageView> mLoadedFiles = new HashMap<>();
		/**
		 * Which path each view currently shows. Recycled views move between paths, so results for
		 * an old path are discarded.
		 */
		private HashMap<ImageView, String> mImageBusy = new HashMap<>();
		/**
		 * Path to FileInfo, so the worker can decode a queued path.
		 */
		private HashMap<String, FileInfo> mFilesInfo = new HashMap<>();
		/**
		 * Nearby images to decode when nothing is queued, read from mPreloadFileIndex onward.
		 */
		private ArrayList<FileInfo> mPreloadFiles = null;
		private int mPreloadFileIndex = 0;
		/**
		 * Bitmap for position 0. Only the first such call loads it; later calls with index 0 reuse
		 * it.
		 */
		private Bitmap mFirstPositionBitmap = null;
		/**
		 * Placeholder shown while an image loads; validateImages also treats it as not yet loaded.
		 */
		private Bitmap mImagePreviewEmpty = null;

		private final Object mThreadLock = new Object();
		private final int THREAD_SLEEP_MS = 25;
		private final int KILOBYTE = 1024;
		protected final int MEMORY_USAGE_PERCENTAGE = 25;
		private boolean mThreadIsActive = true;
		/**
		 * Set by each queued load, so the worker runs one validateImages pass when its queue next
		 * empties.
		 */
		private boolean mValidateDrawable = false;

		protected final int IMAGE_WIDTH;
		protected final int IMAGE_HEIGHT;

		private LruCache<String, Bitmap> mMemoryCache;

		public ImagesLoaderThread(int scaledWidth, int scaledHeight) {
			IMAGE_WIDTH = scaledWidth;
			IMAGE_HEIGHT = scaledHeight;

			// The cache gets a quarter of the heap limit in KB; a 256 MB limit gives 262144 KB and
			// a 65536 KB cache.
			int runtimeMaxMemory = (int) (Runtime.getRuntime().maxMemory() / KILOBYTE);
			int cacheSize = (int) (runtimeMaxMemory * (MEMORY_USAGE_PERCENTAGE / 100.0f));
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String file, Bitmap bitmap) {
					// Entry size in KB, the same unit as the cache size above.
					return bitmap.getRowBytes() * bitmap.getHeight() / KILOBYTE;
				}
			};
			mImagePreviewEmpty = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_image_preview), scaledWidth, scaledHeight, true);

			// The worker starts at construction and runs until stopThread.
			runImageLoaderThread();
		}

		/**
		 * Called on the UI thread for each bound cell: position 0 loads at once, a cache hit is
		 * shown directly, and anything else is queued with a placeholder. A null FileInfo is
		 * ignored.
		 */
		public void loadFile(int imageIndex, FileInfo fileInfo, ImageView image) {
			if( fileInfo == null)
				return;

			synchronized(mThreadLock) {
				// A recycled view bound to a different file drops that file's pending load, so the
				// old image never lands here.
				if( mImageBusy.containsKey(image)) {
					String currentFile = mImageBusy.get(image);
					if( !currentFile.equals(fileInfo.file) ) {
						mLoadingFiles.remove(currentFile);
						mLoadedFiles.remove(currentFile);
					}
				}
				// Position 0 is decoded on the calling thread while the lock is held.
				if (imageIndex == 0) {
					if (mFirstPositionBitmap == null)
						mFirstPositionBitmap = loadImage(fileInfo, IMAGE_WIDTH, IMAGE_HEIGHT);
					image.setImageBitmap(mFirstPositionBitmap);
					return;
				}
				Bitmap fileBmp = mMemoryCache.get(fileInfo.file);
				if (fileBmp != null) {
					image.setImageBitmap(fileBmp);
					return;
				}
				// The view is bound to this path, so only this path's result is applied to it.
				mLoadingFiles.add(fileInfo.file);
				mLoadedFiles.put(fileInfo.file,image);
				mImageBusy.put(image,fileInfo.file);
				mFilesInfo.put(fileInfo.file, fileInfo);

				if( fileInfo.isImage() ) {
					image.setImageBitmap(mImagePreviewEmpty);
				} else {
					image.setImageBitmap(null);
				}
				mValidateDrawable = true;
			}
		}

		/**
		 * Unbinds the view from any pending file and shows the placeholder or nothing.
		 */
		public void cancelLoading(ImageView image, boolean empty_image) {
			synchronized(mThreadLock){
				if( mImageBusy.containsKey(image)) {
					String currentFile = mImageBusy.get(image);
					mLoadingFiles.remove(currentFile);
					mLoadedFiles.remove(currentFile);
					mImageBusy.remove(image);
				}

				if( empty_image )
					image.setImageBitmap(mImagePreviewEmpty);
				else
					image.setImageBitmap(null);
			}
		}

		/**
		 * The flag is set under the lock, but the join happens outside it, so the worker can take
		 * the lock and see the flag. The cache is emptied after the worker has stopped.
		 */
		public void stopThread() {
			synchronized(mThreadLock) {
				mThreadIsActive = false;
			}
			if (mLoadingThread != null) {
				try {
					mLoadingThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mMemoryCache.evictAll();
		}

		/**
		 * Moderate or higher pressure empties the cache; background pressure halves it; lower
		 * levels keep it.
		 */
		public void trimMemory(int level) {
			if (level >= TRIM_MEMORY_MODERATE) {
				synchronized(mThreadLock) {
					mMemoryCache.evictAll();
				}
			} else if (level >= TRIM_MEMORY_BACKGROUND) {
				synchronized(mThreadLock) {
					mMemoryCache.trimToSize(mMemoryCache.size() / 2);
				}
			}
		}

		/**
		 * Replaces the preload list and restarts at its start.
		 */
		public void preloadFiles(ArrayList<FileInfo> images) {
			synchronized(mThreadLock) {
				mPreloadFiles = images;
				mPreloadFileIndex = 0;
			}
		}

		/**
		 * Called under the lock after a failed decode; removing the view's binding means
		 * validateImages will not queue the file again.
		 */
		private void removeKeysOnError(String file) {
			ImageView image = mLoadedFiles.get(file);
			mLoadedFiles.remove(file);
			if (image != null)
				mImageBusy.remove(image);
			mLoadingFiles.remove(file);
		}

		private Thread mLoadingThread;

		/**
		 * Runs the worker loop. Each pass publishes the previous result under the lock and picks
		 * the next file from the queue, a validation pass or the preload list. It then decodes
		 * outside the lock so the UI thread can keep binding cells. A cache hit skips decoding and
		 * is published on the next pass.
		 */
		private void runImageLoaderThread() {
			mLoadingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					FileInfo currentFile = null;
					Bitmap loadedBitmap = null;
					boolean onError = false;

					while (true) {
						synchronized(mThreadLock ) {
							if( !mThreadIsActive )
								return;
							// The previous result is published at the start of the next pass so it
							// happens under the lock.
							if (currentFile != null) {
								if (onError)
									removeKeysOnError(currentFile.file);
								else
									mMemoryCache.put(currentFile.file, loadedBitmap);

								// After an error the view binding is gone, so assignImage only
								// removes the path from the queue.
								assignImage(currentFile.file, loadedBitmap);
							}

							// With an empty queue, a pending validation runs first; preloading
							// runs only when no validation is pending.
							if (mLoadingFiles.isEmpty()) {
								if (!validateImages()) {
									currentFile = getFileFromPreloading();
								} else {
									if (!mLoadingFiles.isEmpty())
										currentFile = mFilesInfo.get(mLoadingFiles.iterator().next());
									else
										currentFile = null;
								}
							} else {
								currentFile = mFilesInfo.get(mLoadingFiles.iterator().next());
							}

							loadedBitmap = null;
							if (currentFile != null) {
								loadedBitmap = mMemoryCache.get(currentFile.file);
							}
						}

						// The cached bitmap is published by the next pass without decoding again.
						if (loadedBitmap != null) {
							// found in memory cache
							onError = false;
							continue;
						}

						// Nothing to do: sleep briefly and check again.
						if (currentFile == null) {
							try {
								Thread.sleep(THREAD_SLEEP_MS);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
							continue;
						}

						loadedBitmap = loadImage(currentFile, IMAGE_WIDTH, IMAGE_HEIGHT);
						onError = loadedBitmap == null;
						// The short sleep after each decode keeps the worker from holding the CPU
						// during long scrolls.
						try {
							Thread.sleep(THREAD_SLEEP_MS);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
			});
			mLoadingThread.start();
		}

		/**
		 * Runs on the worker under the lock and removes the path from the queue. Preloaded paths
		 * with no view waiting only end up in the cache.
		 */
		private void assignImage(final String file, final Bitmap result) {
			// posting is asynchronous, so the file is checked again in the posted runnable
			if(!mLoadedFiles.containsKey(file)) {
				mLoadingFiles.remove(file);
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Re-checked on the UI thread because the view may have been rebound to
					// another path since the post.
					synchronized(mThreadLock) {
						if(!mLoadedFiles.containsKey(file))
							return;
						ImageView imageView = mLoadedFiles.get(file);
						if(!mImageBusy.containsKey(imageView))
							return;
						String busyFile = mImageBusy.get(imageView);
						if(!busyFile.equals(file))
							return;
						imageView.setImageBitmap(result);
						// The mapping is removed only after the image is set; the view stays bound
						// in mImageBusy.
						mLoadedFiles.remove(file);
					}
				}
			});
			mLoadingFiles.remove(file);
		}

		/**
		 * Returns true whenever a pass ran, even if nothing was queued. The queue is a list, so a
		 * path can be added more than once.
		 */
		private boolean validateImages() {
			// queue again busy image views that still show no image or the empty preview
			if(!mValidateDrawable)
				return false;
			mValidateDrawable = false;

			for(Map.Entry<ImageView,String> entry : mImageBusy.entrySet()) {
				ImageView imageView = entry.getKey();
				Drawable drawable = imageView.getDrawable();
				if( drawable == null ) {
					mLoadingFiles.add(entry.getValue());
					mLoadedFiles.put(entry.getValue(),imageView);
				} else if( mImagePreviewEmpty != null && drawable instanceof BitmapDrawable ) {
					BitmapDrawable bd = (BitmapDrawable)drawable;
					if( bd.getBitmap() != null && bd.getBitmap().equals(mImagePreviewEmpty) ) {
						mLoadingFiles.add(entry.getValue());
						mLoadedFiles.put(entry.getValue(), imageView);
					}
				}
			}
			return true;
		}

		/**
		 * Returns the next preload entry, skipping those already cached. The last entry is
		 * returned even when cached, and the cache-hit path then handles it. Each entry visited is
		 * registered in mFilesInfo.
		 */
		private FileInfo getFileFromPreloading() {
			if( mPreloadFiles == null )
				return null;
			if( mPreloadFileIndex >= mPreloadFiles.size() )
				return null;
			FileInfo fileInfo;
			do {
				fileInfo = mPreloadFiles.get(mPreloadFileIndex);
				mPreloadFileIndex++;
				if (fileInfo != null)
					mFilesInfo.put(fileInfo.file, fileInfo);
			} while (fileInfo != null && mPreloadFileIndex < mPreloadFiles.size() && (mMemoryCache.get(fileInfo.file) != null));
			return fileInfo;
		}
	}

	/**
	 * Example: id 42 and directory "/x" give "/x/editpreview42.jpg".
	 */
	private static String getImagePreviewFileName(long imageId, String directory) {
		return directory + "/"+EDIT_PREVIEW_FILE + imageId + EDIT_PREVIEW_FILE_EXT;
	}

/*
	Create preview images for image editor in background;
	the state keeps the pending tasks when the instance is saved.
*/
	private static class ImagesPreviewMakerState implements Parcelable {
		/**
		 * Original path to its pending preview task.
		 */
		private HashMap<String, PreviewInfo> mFiles = new HashMap<>();

		/**
		 * Copies each PreviewInfo, so later changes to the maker's map do not affect the saved
		 * state.
		 */
		public ImagesPreviewMakerState(HashMap<String, PreviewInfo> files) {
			for(Map.Entry<String,PreviewInfo> entry : files.entrySet())
				mFiles.put(entry.getKey(),new PreviewInfo(entry.getValue()));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Parcel layout: a count, then key, source path and preview path for each task; the
			// Parcel constructor reads them back in the same order.
			dest.writeInt(mFiles.size());
			Iterator<Map.Entry<String, PreviewInfo>> files = mFiles.entrySet().iterator();
			while (files.hasNext()) {
				Map.Entry<String, PreviewInfo> element = files.next();
				dest.writeString(element.getKey());
				PreviewInfo fileInfo = element.getValue();
				dest.writeString(fileInfo.sourceFile);
				dest.writeString(fileInfo.previewFile);
			}
		}

		protected ImagesPreviewMakerState(Parcel in) {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String file = in.readString();
				String sourceFile = in.readString();
				String editPreviewFile = in.readString();
				mFiles.put(file,new PreviewInfo(sourceFile,editPreviewFile));
			}
		}

		public static final Parcelable.Creator<ImagesPreviewMakerState> CREATOR = new Parcelable.Creator<ImagesPreviewMakerState>() {
			@Override
			public ImagesPreviewMakerState createFromParcel(Parcel in) {
				return new ImagesPreviewMakerState(in);
			}

			@Override
			public ImagesPreviewMakerState[] newArray(int size) {
				return new ImagesPreviewMakerState[size];
			}
		};

		/**
		 * Returns a new map over the same PreviewInfo objects, so the maker's removals leave this
		 * state intact.
		 */
		public HashMap<String, PreviewInfo> getFiles() {
			return new HashMap<>(mFiles);
		}
	}

	/**
	 * Source image path and the path of the preview to write from it.
	 */
	private static class PreviewInfo {
		public String sourceFile;
		public String previewFile;

		public PreviewInfo(String sourceFile, String previewFile) {
			this.sourceFile = sourceFile;
			this.previewFile = previewFile;
		}

		public PreviewInfo(PreviewInfo previewInfo ) {
			this.sourceFile = previewInfo.sourceFile;
			this.previewFile = previewInfo.previewFile;
		}
	}

	/**
	 * Makes edit previews one at a time on a background thread. Tasks are keyed by original path,
	 * so adding a file again replaces its task and removeFile cancels one not yet started.
	 * isNoTasks turns true only after the worker finds the map empty, which is after the last
	 * taken task has finished.
	 */
	private class ImagesPreviewMakerThread {
		private final int MAX_PREVIEW_IMAGE_SIZE;
		private HashMap<String, PreviewInfo> mFilesPreviews = new HashMap<>();
		private Thread mMakerThread;
		private final int THREAD_SLEEP_MS = 30;
		private boolean mIsMakerThreadActive = true;
		/**
		 * Set false by addFile and setTasks; only the worker sets it true, on a pass that finds no
		 * tasks.
		 */
		private boolean mNoTasks = true;
		private final Object mMakerLock = new Object();

		public ImagesPreviewMakerThread(int editPreviewImageSize) {
			MAX_PREVIEW_IMAGE_SIZE = editPreviewImageSize;
			runImageMakerThread();
		}

		/**
		 * Sets the stop flag under the lock and joins outside it; a preview already being made is
		 * finished first.
		 */
		public void stopThread() {
			synchronized(mMakerLock) {
				mIsMakerThreadActive = false;
			}
			if (mMakerThread != null) {
				try {
					mMakerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void addFile(String originalFile, String file, String editPreviewFile) {
			synchronized(mMakerLock) {
				mFilesPreviews.put(originalFile, new PreviewInfo(file, editPreviewFile));
				mNoTasks = false;
			}
		}

		/**
		 * A task already taken by the worker is not affected.
		 */
		public void removeFile(String originalFile ) {
			synchronized(mMakerLock) {
				if( mFilesPreviews.containsKey(originalFile))
					mFilesPreviews.remove(originalFile);
			}
		}

		public boolean isNoTasks() {
			synchronized(mMakerLock) {
				return mNoTasks;
			}
		}

		/**
		 * Replaces the whole pending map with the saved tasks; null leaves the map unchanged.
		 */
		public void setTasks(ImagesPreviewMakerState tasks) {
			if (tasks == null)
				return;
			synchronized(mMakerLock) {
				mFilesPreviews = tasks.getFiles();
				mNoTasks = false;
			}
		}

		/**
		 * Empties the pending map; the caller must hand the state back with setTasks to keep the
		 * tasks, as saveToBundle does.
		 */
		public ImagesPreviewMakerState getTasks() {
			synchronized(mMakerLock) {
				ImagesPreviewMakerState savedState = new ImagesPreviewMakerState(mFilesPreviews);
				mFilesPreviews.clear();
				return savedState;
			}
		}

		private void runImageMakerThread() {
			mMakerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						PreviewInfo result = null;
						synchronized (mMakerLock) {
							if (!mIsMakerThreadActive) {
								return;
							}
							// Both iterators walk the same HashMap order, so the key removed is
							// the one whose value was taken.
							if (!mFilesPreviews.isEmpty()) {
								result = mFilesPreviews.values().iterator().next();
								mFilesPreviews.remove(mFilesPreviews.keySet().iterator().next());
								mNoTasks = false;
							} else
								mNoTasks = true;
						}
						// Sleeping outside the lock lets addFile and removeFile proceed between
						// tasks.
						try {
							Thread.sleep(THREAD_SLEEP_MS);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						if (result == null)
							continue;

						// The result is not checked; a failed preview only logs inside
						// makeImagePreviewForEdit.
						makeImagePreviewForEdit(result.sourceFile, result.previewFile, MAX_PREVIEW_IMAGE_SIZE);
					}
				}
			});
			mMakerThread.start();
		}
	}

	/**
	 * Writes the preview to the name derived from imageId in the given directory.
	 */
	private static String makeImagePreviewForEdit(String file, long imageId, String directory, int maxPreviewImageSize) {
		return makeImagePreviewForEdit(file, getImagePreviewFileName(imageId, directory), maxPreviewImageSize);
	}

	private static String makeImagePreviewForEdit(String file, String editPreviewFile, int maxPreviewImageSize) {
		// Create a reduced copy of the image for editing.
		ImageEditorFactory.ScaledBitmapInfo image;
		try {
			// Loads the image scaled to the size limit; out-of-memory and missing-file errors give
			// NONE.
			image = ImageEditorFactory.loadWithRequiredSize(file, maxPreviewImageSize, true);
		} catch(OutOfMemoryError | FileNotFoundException e) {
			Log.e(TAG,"Unable to load image from file: "+file);
			return NONE;
		}
		if( image == null || image.image == null ) {
			Log.e(TAG,"Unable to load image from file: "+file);
			return NONE;
		}
		ExifInterface exif;
		try {
			exif = new ExifInterface(file);
		} catch (IOException e) {
			Log.e(TAG, "makeImagePreviewForEdit ExifInterface failed: "+e);
			return NONE;
		}
		// The JPEG is written with the source's EXIF data before the rotation step runs on the
		// saved file.
		boolean fileSaved = ImageEditorFactory.saveImageAsJpeg(image.image,editPreviewFile,EDIT_IMAGE_COMPRESSION,exif);
		if( !fileSaved ) {
			Log.e(TAG,"Unable to save preview image to file: "+editPreviewFile);
			return NONE;
		}
		// Drops the reference to the decoded bitmap before the rotation step runs.
		image.image = null;

		try {
			// Rotates the saved preview in place; a failure here gives NONE even though a preview
			// file was already written.
			ImageEditorFactory.rotateImageToNormal(editPreviewFile, editPreviewFile, EDIT_IMAGE_COMPRESSION);
		} catch (IOException | OutOfMemoryError e) {
			Log.e(TAG,"Unable to rotate image to normal orientation in makeImagePreviewForEdit(): "+editPreviewFile+" "+e);
			return NONE;
		}

		// Returns the preview path only when every step succeeded.
		return editPreviewFile;
	}
}
