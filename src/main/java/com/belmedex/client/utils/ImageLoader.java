/*
 * Loads contact avatars and file previews into image views on top of the resizing base class, and
 * fetches remote avatars through the command dispatcher. An ImageId whose bitmap is not in the
 * memory cache is appended to mWaitingFor, and a runnable posted every 50 ms on a main-looper
 * handler reads the head, marks it in mProcessing and sends a get-image command tagged with
 * loaderId(). dispatchCommand accepts only replies carrying that tag and starts
 * AddBitmapToCacheTask, which decodes, squares, scales and caches the file, asks for the file to
 * be removed, notifies listeners and calls endImageProcessing to clear the id and repost the
 * runnable. Both lists are guarded by mLoadImagesQueueLock. Local previews are decoded, cropped by
 * their EXIF angle and scaled synchronously.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ImageLoader extends ImageResizer implements CommandSubscriber
{
	/**
	 * Each finished avatar load calls imageAddedToCache twice: once with the full key built from
	 * tag, prefix, vid and avatar id, then with the bare vid.
	 */
	public static interface OnImageLoadedListener
	{
		void imageAddedToCache(String vid);
	}
	public static interface ImageLoaderControlListener
	{
		ImageLoader getImageLoader();
		ImageLoader getChatAvatarLoader();
	}
	/**
	 * Stays 0 when the loader is built from display metrics; AddBitmapToCacheTask then falls back
	 * to Android.getContactListAvatarSize().
	 */
	private int mImageSize = 0;
	public static final String LOG_TAG = "ImageLoader";
	static public final int sVersion = 41;
	/**
	 * Pending remote requests in arrival order; the runnable reads only the head, and entries
	 * leave the list only through endImageProcessing.
	 */
	private ArrayList<ImageId> mWaitingFor;
	/**
	 * String forms of requests already sent; they block a second send of the same request until
	 * the reply is handled.
	 */
	private ArrayList<String> mProcessing;
	private final Object mLoadImagesQueueLock = new Object();
	/**
	 * Listeners are held weakly so that registering does not keep them alive; cleared references
	 * are skipped but never pruned from mListeners.
	 */
	private WeakReference<OnImageLoadedListener> mListener;
	private ArrayList<WeakReference<OnImageLoadedListener>> mListeners = new ArrayList<WeakReference<OnImageLoadedListener>>();
	/**
	 * Bound to the main looper, so the runnable runs on the UI thread whichever thread built the
	 * loader.
	 */
	private Handler mLoadImageHandler = new Handler(Looper.getMainLooper());
	private String mRootForDecryptedFiles;
	
	/**
	 * Returns null when the setting for cacheDir is off, so every caller must null-check the
	 * result.
	 */
	public static ImageLoader create(String cacheDir, Context context, DisplayMetrics metrics, String tag)
	{
		if(isCacheDirAvailable(cacheDir))
			return new ImageLoader(context, metrics, tag);
		else
			return null;
	}
	
	public static ImageLoader create(String cacheDir, Context context, int imageSize, String tag)
	{
		if(isCacheDirAvailable(cacheDir))
			return new ImageLoader(context, imageSize, tag);
		else
			return null;
	}
	
	/**
	 * Only six directory names are recognised and any other name yields false. For example,
	 * "chat_thumbnails_cache" with the avatars cache disabled gives false, and create then returns
	 * null.
	 */
	public static boolean isCacheDirAvailable(String cacheDir)
	{
		boolean res = false;
		if("images".equals(cacheDir) || "previews_cache".equals(cacheDir))
			res = res || Settings.getInstance().isImagesCacheEnabled();
		if("chat_thumbnails_cache".equals(cacheDir) 
			|| "contacts_thumbnails_cache".equals(cacheDir) 
			|| "phone_contacts_thumbnails_cache".equals(cacheDir)
			|| "contacts_images_cache".equals(cacheDir))
			res = res || Settings.getInstance().isAvatarsCacheEnabled();
		return res;
	}
	
	/**
	 * Defaults that ImageLoaderUtils uses when a caller passes a non-positive size.
	 */
	public static final int CONTACTS_IMAGE_SIZE = 400;  
	public static final int THUMBNAIL_SIZE = 80;
	
	protected ImageLoader(Context context, int imageSize, String tag)
	{
		super(context, imageSize);
		mRootForDecryptedFiles = FilesUtils.getRootForDecryptedFiles(context);
		mImageSize = imageSize;
		mWaitingFor = new ArrayList<ImageId>();
		mProcessing = new ArrayList<String>();
		mTag = tag;
		// Subscribing in the constructor means every loader receives contact-list and
		// encrypted-file commands from the moment it exists.
		subscribe();
	}
	
	protected ImageLoader(Context context, DisplayMetrics displayMetrics, String tag)
	{
		// The base gets 0 width and height and mImageSize keeps its default of 0.
		super(context, 0, 0);
		mRootForDecryptedFiles = FilesUtils.getRootForDecryptedFiles(context);
		mWaitingFor = new ArrayList<ImageId>();
		mProcessing = new ArrayList<String>();
		mTag = tag;
		subscribe();
	}
	
	private void subscribe()
	{
		CommandDispatcher.getInstance().subscribe(Command.VContactListCommand.class, this);
		CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
	}
	
	/**
	 * Replaces the single listener; addListener instead appends to the list, and both kinds are
	 * notified.
	 */
	public void setListener(OnImageLoadedListener imageLoadedListener)
	{
		mListener = new WeakReference<OnImageLoadedListener>(imageLoadedListener);
	}
	
	public synchronized void addListener(OnImageLoadedListener imageLoadedListener)
	{
		mListeners.add(new WeakReference<ImageLoader.OnImageLoadedListener>(imageLoadedListener));
	}
	
	/**
	 * Removes the first live reference whose referent is this exact instance; when none matches,
	 * remove(null) leaves the list unchanged.
	 */
	public void removeListener(OnImageLoadedListener imageLoadedListener)
	{
		synchronized(this)
		{
			WeakReference<OnImageLoadedListener> rToRemove = null;
			for(WeakReference<OnImageLoadedListener> r : mListeners)
			{
				if(r != null && r.get() != null)
				{ 
					if(r.get() == imageLoadedListener)
					{
						rToRemove = r;
						break;
					}	
					
				}
			}
			mListeners.remove(rToRemove);
		}
	}
	
	public int getImageSize(){ return mImageSize; }
	
	/**
	 * dispatchCommand compares a reply's loader_tag with this string, so only the loader that sent
	 * a request handles its reply.
	 */
	String loaderId() { return String.format(Locale.getDefault(), "_%s_%d", mTag, hashCode()); }
	
	/**
	 * Peeks without removing, so the head stays queued until endImageProcessing clears it.
	 */
	ImageId getNextImageForLoad()
	{
		synchronized(mLoadImagesQueueLock)
		{
			return mWaitingFor.size() > 0 ? mWaitingFor.get(0) : null;
		}
	}
	
	private static final int LOAD_IMAGE_DELAY = 50;
	/**
	 * Cancels any pending post first so that only one is ever queued. When the head is already in
	 * mProcessing nothing is sent, but the runnable still reposts itself while the queue is
	 * non-empty, so it keeps polling every 50 ms until the reply clears the head.
	 */
	private Runnable mLoadImageRunnable  = new Runnable()
	{
		@Override
		public void run() 
		{
			stopImagesLoadHandler();
			ImageId imageId = getNextImageForLoad();
			if( imageId != null && beginImageProcessing(imageId))
			{
				Command.VContactListCommand command = null;
				// A non-null prefix marks a private avatar, which loadContactImage sets to
				// "private".
				if(imageId.prefix != null) // private
				{
					command = new Command.VContactListCommand(Command.CommandId.ciGetPrivateContactImage);
				}
				else
				{
					command = new Command.VContactListCommand(Command.CommandId.ciGetContactImage);
				}
				
				command.vid = imageId.str;
				command.loader_tag = loaderId();
				command.image_tag = imageId.mTag;
				CommandDispatcher.getInstance().sendCommand(command);
			}
			startImagesLoadHandler();
			
		}// end: run();
	};
	
	/**
	 * Returns true only the first time a given string id is seen; a repeat returns false, so no
	 * second command is sent.
	 */
	private boolean beginImageProcessing(ImageId imageId)
	{
		boolean res = false;
		synchronized(mLoadImagesQueueLock)
		{
			if(!mProcessing.contains(imageId.toString()))
			{
				mProcessing.add(imageId.toString());
				res = true;
			}
		}
		return res;
	}
	
	private boolean isImageProcessing(String stringId) 
	{
		boolean res = false;
		synchronized(mLoadImagesQueueLock)
		{
			res = mProcessing.contains(stringId);
		}
		return res;
	}
	
	public void pauseLoader() 
	{
		stopImagesLoadHandler();
	}
	
	public void resumeLoader() 
	{
		startImagesLoadHandler();
	}
	
	/**
	 * pauseLoader only cancels the pending post; a later startImagesLoadHandler call, such as one
	 * from endImageProcessing or a new request, restarts polling.
	 */
	private void stopImagesLoadHandler()
	{
		synchronized(mLoadImagesQueueLock)
		{
			if(mLoadImageHandler != null)
				mLoadImageHandler.removeCallbacks(mLoadImageRunnable);
		}
	}
	
	private void startImagesLoadHandler()
	{
		synchronized(mLoadImagesQueueLock)
		{
			// Posting only while requests are waiting lets polling stop by itself once the queue
			// drains.
			if(mWaitingFor.size() > 0)
			{
				if(mLoadImageHandler == null)
				{
					try
					{
						// Handler() binds to the calling thread's looper and throws on a thread
						// without one; the catch then leaves the handler null, and nothing is
						// posted.
						mLoadImageHandler = new Handler();
					}
					catch(Exception e)
					{
						mLoadImageHandler = null;
					}
				}
				
				if(mLoadImageHandler != null)
					mLoadImageHandler.postDelayed(mLoadImageRunnable, LOAD_IMAGE_DELAY);
			}
		}
	}
	
	/**
	 * Clears the processing mark that equals stringId and every queued entry whose stringId()
	 * matches, then restarts polling. The reply task calls it once with each of two id forms.
	 */
	private void endImageProcessing(String stringId)
	{
		synchronized(mLoadImagesQueueLock)
		{
			stopImagesLoadHandler();
			while(mProcessing.contains(stringId))
				mProcessing.remove(stringId);
			//remove from queue
			while(getFromQueue(stringId) != null)
			{
				mWaitingFor.remove(getFromQueue(stringId));
			}
			startImagesLoadHandler();
		} 
	}
	
	/**
	 * Reads mWaitingFor without locking; the callers shown hold mLoadImagesQueueLock while calling
	 * it.
	 */
	ImageId getFromQueue(String stringId)
	{
		ImageId res = null;
		for(ImageId q: mWaitingFor)
		{
			if(q != null && q.stringId().equals(stringId))
			{
				res = q;
				break;
			}
		}
		return res;
	}
	
	void dumpQueue()
	{
		for(ImageId id : mWaitingFor)
		{
			if(id != null)
				Log.d(LOG_TAG, "dbg images proc "+ id.toString());
		}
		
		// Each queued entry is logged in every build; only the end marker depends on the
		// debuggable flag.
		if(VEnvironment.isDebuggable())
			Log.d(LOG_TAG, "dbg images proc end");
	}
	
	/**
	 * Shows the contact's private avatar when privateAvatar is set, otherwise its public one.
	 */
	public void loadContactImage(String tag, VContactList.ContactItem contact, ImageView view, boolean privateAvatar)
	{
		if(contact == null || view == null)
			return;
		if(privateAvatar)
			loadImage(new ImageId(tag, "private", contact.vid, contact.private_avatar_id), view);
		else
			loadImage(new ImageId(tag, null, contact.vid, contact.avatar_id), view);
	}
	
	public void loadSelfImage(ImageView view)
	{
		VAccount account = VCAccount.getAccount();
		if(account == null || view == null)
			return;
		// Uses the fixed tag "self" with the account's own vid and avatar id.
		loadImage(new ImageId("self", null, VCAccount.getVidStr(), account.avatar_id), view);
	}
	
	public void loadFilePreview(String tag, VHistoryRecord.VFSItem item, ImageView view)
	{
		if(item == null || view == null)
			return;
		loadImage(new ImagePreview(tag, item), view);
	}
	
	private Bitmap processBitmap(String filename)
	{
		if(VEnvironment.isDebuggable())
			Log.d(LOG_TAG, "processBitmap file " + filename);
		
		Bitmap bitmap = null; 
		try
		{
			Utils.Size size = Android.getChatImageSize();
			// Decodes to the chat image size; any exception is printed and yields null.
			bitmap = decodeSampledBitmapFromFile(filename, size.width, size.height, getImageCache());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return bitmap;
	}
	
	/**
	 * Crops a centred 3:2 region, or 2:3 when angle is 90 or 270, and rotates it by angle in one
	 * createBitmap call. Example: 1600x800 at angle 0 gives desiredWidth 1200 and x offset 200, so
	 * the result is 1200x800; at angle 90 desiredWidth is 533, and the cut 533x800 is rotated to
	 * 800x533.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bm, float angle)
	{
		Bitmap res =  null;
		if(bm != null)
		{
			
			final Matrix matrix = new Matrix();
			int desiredHeight = bm.getHeight();
			int desiredWidth = bm.getWidth();
			matrix.postRotate(angle);
			
			if(bm.getWidth() >= bm.getHeight()) // landscape
			{
				desiredWidth = 3*bm.getHeight()/2;
				if(angle == 90.0f || angle == 270.0f) // !landscape
				{
					desiredWidth = 2*bm.getHeight()/3;
				}
				// Example: 1000x900 at angle 0 gives desiredWidth 1350, which is too wide, so
				// desiredHeight becomes 600, desiredWidth 900, the offsets 50 and 150, and the
				// result 900x600.
				if(desiredWidth > bm.getWidth())
				{
					desiredHeight = 2*bm.getHeight()/3;
					desiredWidth = 3*desiredHeight/2;
				}
			} else  // portrait  
			{
				desiredHeight = 2*bm.getWidth()/3;
				if(angle == 90.0f || angle == 270.0f) // -> !portrait == landscape
				{
					desiredHeight = 3*bm.getWidth()/2;
				}
				// Example: 800x1000 at angle 90 gives desiredHeight 1200, which is too tall, so
				// desiredWidth becomes 533, desiredHeight 799, and the cut starts at 133,100.
				if(desiredHeight > bm.getHeight())
				{
					desiredWidth = 2*desiredWidth/3;
					desiredHeight = 3*desiredWidth/2;
				}
			}
			
			res = Bitmap.createBitmap(bm,
					(bm.getWidth()-desiredWidth)/2,
					(bm.getHeight()-desiredHeight)/2, 
					desiredWidth, desiredHeight, matrix, true);
		}
		return res;
	}
	
	// Trims the longer side so the result is roughly square
	public static Bitmap getCroppedBitmapR(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			int halfDifference = 0;
			if( bitmap.getHeight() > bitmap.getWidth() )
			{
				// Example: 400x600 gives halfDifference 100 and a 400x400 cut starting at y=50.
				// Square input is returned as the same instance.
				halfDifference = (bitmap.getHeight()-bitmap.getWidth())/2;
				return Bitmap.createBitmap(bitmap, 0, halfDifference/2, bitmap.getWidth(), bitmap.getHeight() - halfDifference*2);
			}
			else if( bitmap.getHeight() < bitmap.getWidth() )
			{
				// Landscape case: 600x400 gives halfDifference 100, an x offset of 50 and a width
				// of 400.
				halfDifference = (bitmap.getWidth()-bitmap.getHeight())/2;
				return  Bitmap.createBitmap(bitmap, halfDifference/2, 0, bitmap.getWidth() - halfDifference*2, bitmap.getHeight());
			}
		}
		return bitmap;
	}
	
	/**
	 * Unencrypted local files are decoded, rotated and cropped, then scaled to the chat image
	 * size. Each intermediate bitmap is recycled once a distinct replacement exists. An encrypted
	 * item only requests decryption and returns null, and an item with neither a local path nor
	 * encryption also returns null.
	 */
	protected Bitmap processBitmap(final ImagePreview param)
	{
		
		Bitmap bitmap = null; 
		try
		{
			VEnvironment.isDebuggable();
			if(param.localPath != null && (!param.isEncrypted))
			{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(param.localPath, options);
				Utils.Size size = Android.getChatImageSize();
				bitmap = decodeSampledBitmapFromFile(param.localPath, size.width, size.height, getImageCache());
				if(bitmap == null) 
				{
					Log.e(LOG_TAG, "Failed to decode bitmap ");
					return null;
				}
				float angle = 0.0f;
				try
				{
					// Only JPEG files are read for EXIF. Read failures are swallowed, and
					// orientations other than the three rotations leave the angle at 0.
					if(  Utils.hasJpegExt(param.localPath) )
					{
						ExifInterface exif = new ExifInterface(param.localPath);
						int or = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						switch (or)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_90: //6:
                            {
                                angle = 90.0f;
                                break;
                            }
                            case ExifInterface.ORIENTATION_ROTATE_180: // 3:
                            {
                                angle = 180.0f;
                                break;
                            }
                            case ExifInterface.ORIENTATION_ROTATE_270: // 8: 
                            {
                                angle = 270.0f;
                                break;
                            }
                        }
					}
				}
				catch(Throwable t)
				{
				}
				Bitmap croppedBitmap = null;
                // Example: 1200x800 gives 1200*2/3 = 800, which equals the height, so the crop
                // step, which is also where the EXIF rotation is applied, is skipped.
                if((bitmap.getWidth()*2/3) != bitmap.getHeight())
	            {
	                try
	                {
	                    croppedBitmap = getCroppedBitmap(bitmap, angle);
	                }catch (Exception e)
	                {
	                    croppedBitmap = null;
	                }
	                // getCroppedBitmap may return null or throw; in that case the decoded bitmap
	                // is kept, and it is recycled only when a different bitmap replaces it.
	                if(croppedBitmap != bitmap && croppedBitmap != null)
	                {
                        if(!bitmap.isRecycled())
                            bitmap.recycle();
                        bitmap = croppedBitmap;
                    }
					else 
					{
						croppedBitmap = bitmap;
					}
	            }else
	            {
	                croppedBitmap = bitmap;
	            }
				
				// Scales so that every preview matches the chat image size exactly.
				if(croppedBitmap.getWidth() != size.width || croppedBitmap.getHeight() != size.height)
				{
					Bitmap scaledBitmap = BitmapUtils.scaleBitmap(croppedBitmap, size.width, size.height);
					if(scaledBitmap != croppedBitmap && scaledBitmap != null)
					{
						if(!croppedBitmap.isRecycled())
						{
							croppedBitmap.recycle();
						}
						croppedBitmap = scaledBitmap;
					}
				}
				bitmap = croppedBitmap;
			}
			else if(param.isEncrypted)
			{
				// file was encrypted, schedule decrypt
				VFileManager.decryptFile(mRootForDecryptedFiles, param.historyRecordGuid, param.guid, "", mTag);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		}
	
		return bitmap;
	}
	
	/**
	 * For an ImageId this always returns null: the request is only queued, and the bitmap reaches
	 * the cache later through AddBitmapToCacheTask and listener callbacks.
	 */
	@Override
	protected Bitmap processBitmap(Object data)
	{
		if(data instanceof ImagePreview)
			return processBitmap((ImagePreview) data);
		if(data instanceof String)
			return processBitmap((String) data);
		
		if(data instanceof ImageId) // remote image data defined by vid/avatar_id
		{
			final ImageId param = (ImageId) data;
			VID vid = VID.fromString(param.str);
			// Queues only when the vid is not null and the key is missing from the memory cache;
			// with no cache at all it always queues.
			if(!vid.isNull() && (getImageCache() == null || getImageCache().getBitmapFromMemCache(param.toString()) == null))
			{
				synchronized(mLoadImagesQueueLock)
				{
					// Skips ids that were already sent or are already waiting, so repeated binds
					// of the same view add nothing.
					if(!mProcessing.contains(param.toString()) && !isInQueue(param))
					{
						mWaitingFor.add(param);
						startImagesLoadHandler();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Compares stringId() values and ignores null entries; a null argument is reported as not
	 * queued.
	 */
	boolean isInQueue(ImageId imageId)
	{
		if(imageId == null) return false;
		
		boolean res = false;
		for(ImageId item : mWaitingFor)
		{
			if(item == null) continue;
			if(item.stringId().equals(imageId.stringId()))
			{
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Handles one reply file: doInBackground decodes and caches on a worker thread, and
	 * onPostExecute does the cleanup and notifications on the UI thread.
	 */
	private class AddBitmapToCacheTask extends AsyncTask<Long, Long, String>
	{
		String mTag;
		String mVid;
		int mInt;
		String mPrefix;
		boolean isPrivate;
		String mAvatarFileName; 
		
		public AddBitmapToCacheTask(String tag, boolean isPriv, String vid, final int avatar_id, String fileName)
		{
			mVid = vid;
			mInt = avatar_id;
			// The prefix "private" matches the one loadContactImage uses, so the key strings built
			// here use the same prefix as the request.
			mPrefix = isPriv ? "private" : null;
			mAvatarFileName = fileName;
			mTag = tag;
			isPrivate = isPriv;
		}
		
		@Override
		protected void onPostExecute(String vid)
		{
			// delete file from secure storage (now bitmap in cache)
			Command.VContactListCommand rCommand = new Command.VContactListCommand(Command.CommandId.ciRemoveImageFile);
			rCommand.avatar_filename = mAvatarFileName;
			CommandDispatcher.getInstance().sendCommand(rCommand);
			
			
			// A null bitmap means the file was missing or could not be decoded, so the avatar is
			// marked absent on the contact or, when the vid is the account's own, on the account.
			if(bitmap == null)
			{
				VContactList.ContactItem contact = VCContactList.getContact(mVid);
				if(contact != null)
				{
					if(isPrivate)
					{
						contact.private_avatar_exists = false;
						contact.private_avatar_id = -1;
					}
					else 
					{
						contact.avatar_exists = false;
						contact.avatar_id = -1;
					}
				}
				else 
				{
					if(VCAccount.getAccount() != null && VCAccount.getVidStr().equals(mVid))
					{
						VCAccount.getAccount().avatar_exists = false;
					}
				}
			}
			if(mListener != null && mListener.get() != null)
			{
				mListener.get().imageAddedToCache(ImageId.dataToString(mTag, mPrefix, mVid, mInt));
				mListener.get().imageAddedToCache(mVid);
			}
			
			for(WeakReference<OnImageLoadedListener> r : mListeners)
			{
				if(r != null && r.get() != null)
				{
					r.get().imageAddedToCache(ImageId.dataToString(mTag, mPrefix, mVid, mInt));
					r.get().imageAddedToCache(mVid);
				}
			}
			
			// Called with both id forms so that the queue entry and the processing mark are both
			// cleared, which lets the queue move on.
			endImageProcessing(ImageId.dataToStringId(mTag, mPrefix, mVid));
			endImageProcessing(ImageId.dataToString(mTag, mPrefix, mVid, mInt));
		}
		
		Bitmap bitmap;
		
		@Override
		protected String doInBackground(Long... params)
		{
			File file = new File(mAvatarFileName);
			if(file.exists())
			{
				// Example: mImageSize 80 decodes near 80x80, crops to a square and scales to
				// exactly 80x80 before caching.
				int desiredSize = mImageSize > 0 ? mImageSize : Android.getContactListAvatarSize();
				bitmap = decodeSampledBitmapFromFile(mAvatarFileName, desiredSize, desiredSize, getImageCache());
				if(bitmap != null)
				{
					bitmap = getCroppedBitmapR(bitmap);
					if(bitmap != null && bitmap.getWidth() > 0)
					{
						Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, desiredSize, desiredSize);
						if(scaledBitmap != bitmap && scaledBitmap != null)
						{
							if(!bitmap.isRecycled())
								bitmap.recycle();
							bitmap = scaledBitmap;
						}
						
						if(bitmap != null)
						{
							// The key includes the avatar id, so a new avatar id gives a new key
							// instead of reusing an old cached bitmap.
							addBitmapToCache(ImageId.dataToString(mTag, mPrefix, mVid, mInt), bitmap);
						}
					}
				}
			}
			return mVid;
		}
		
	}
	
	/**
	 * Public replies need both a file name and avatar_exists, while private replies need only a
	 * file name. Otherwise the file is asked to be removed and processing is ended for the vid.
	 */
	@Override
	public void dispatchCommand(Command.CommandBase command)
	{
		if(command instanceof Command.VContactListCommand)
		{
			Command.VContactListCommand c = (Command.VContactListCommand) command;
			
			if(command.commandId == Command.CommandId.ciContactImage
					&& loaderId().equals(c.loader_tag))
			{
				if( VEnvironment.isDebuggable() )
					Log.d(LOG_TAG, ">>> dispatch tag - "+ c.image_tag + "; "+ ImageId.dataToString(c.image_tag, null, c.vid, c.avatar_id)+"; "+ isImageProcessing( ImageId.dataToString(c.image_tag, null, c.vid, c.avatar_id) ));
				if(Utils.checkString(c.avatar_filename) && c.avatar_exists)
					new AddBitmapToCacheTask(c.image_tag, false, c.vid, c.avatar_id, c.avatar_filename).execute((Long)null, (Long)null, (Long)null);
				else // no file - cleanup
				{
					//remove the file from secure storage
					Command.VContactListCommand rCommand = new Command.VContactListCommand(Command.CommandId.ciRemoveImageFile);
					rCommand.avatar_filename = c.avatar_filename;
					CommandDispatcher.getInstance().sendCommand(rCommand);

					endImageProcessing(c.vid);
				}
			}
			else if(command.commandId == Command.CommandId.ciPrivateContactImage
					&& loaderId().equals(c.loader_tag))
			{
				if(Utils.checkString(c.avatar_filename))
					new AddBitmapToCacheTask(c.image_tag, true, c.vid, c.private_avatar_id, c.avatar_filename).execute((Long)null, (Long)null, (Long)null);
				else // no file - cleanup
				{
					//remove the file from secure storage
					Command.VContactListCommand rCommand = new Command.VContactListCommand(Command.CommandId.ciRemoveImageFile);
					rCommand.avatar_filename = c.avatar_filename;
					CommandDispatcher.getInstance().sendCommand(rCommand);

					// The private key passed here is the vid followed by "private".
					endImageProcessing(c.vid + "private");
				}
			}
		}
	}
	
	/**
	 * Static and independent of any loader's cache; it decodes the descriptor twice, first for
	 * bounds only and then with the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight)
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

	    // Calculate inSampleSize
	    options.inSampleSize = ImageResizer.calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}
	
}
