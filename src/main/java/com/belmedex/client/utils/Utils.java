package com.belmedex.client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.WConst;
import com.belmedex.client.activities.SendReportActivity;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VDataStore;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the whole app: strings, dates, files, toasts, the keyboard, the
 * clipboard and the problem report.
 */
public class Utils
{
	private static final String LOG_TAG = "Utils";
	private static final int BLOCK_SIZE = 8192;

	/**
	 * Settings keys that point the report upload at another FTP server; WConst gives the defaults.
	 */
	public static final String KEY_REPORT_FTP_HOST = "report_ftp_host";
	public static final String KEY_REPORT_FTP_PORT = "report_ftp_port";

	private Utils() {}

	/**
	 * Keeps a typed number inside [min, max]; a keystroke after which no value in the range can
	 * still be reached is dropped.
	 */
	public static class InputFilterMinMax implements InputFilter
	{
		private int mMin;
		private int mMax;

		public InputFilterMinMax(String min, String max)
		{
			mMin = Integer.parseInt(min);
			mMax = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			try
			{
				String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
				int input = Integer.parseInt(result);
				if (input >= mMin && input <= mMax || input > 0 && canReachRange(input, mMin, mMax))
					return null;
			}
			catch (NumberFormatException ignored)
			{
			}
			return "";
		}

		private static boolean canReachRange(long value, long min, long max)
		{
			for (long scale = 1; value * scale <= max; scale *= 10)
				if (value * scale + scale - 1 >= min)
					return true;
			return false;
		}
	}

	/**
	 * A phone-book contact: its display name and its numbers.
	 */
	public static class PhoneContactInfo
	{
		public String mDisplayName;
		public ArrayList<PhoneListAdapter.Phone> mNumbers = new ArrayList<PhoneListAdapter.Phone>();
	}

	public static class Size
	{
		public int width;
		public int height;
	}

	public static class ViewIdGenerator
	{
		public static int generateViewId()
		{
			return View.generateViewId();
		}
	}

	public static boolean checkString(String str)
	{
		return str != null && !str.isEmpty();
	}

	/**
	 * Two nulls are equal.
	 */
	public static boolean isStringsEquals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static String getStrCopy(String str)
	{
		return str == null ? null : new String(str);
	}

	public static int strToInt(String str, int defValue)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			return defValue;
		}
	}

	/**
	 * Shortens a long text to maxLength characters by replacing its middle with "...", so both the
	 * start and the extension of a file name stay readable.
	 */
	public static String removeMiddle(String str, int maxLength)
	{
		if (str == null || str.length() <= maxLength || maxLength < 5)
			return str;
		int keep = maxLength - 3;
		int head = (keep + 1) / 2;
		int tail = keep - head;
		return str.substring(0, head) + "..." + str.substring(str.length() - tail);
	}

	/**
	 * For example 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
	 */
	public static String formatSize(long size)
	{
		if (size < 1024)
			return String.format(Locale.getDefault(), "%d B", size);
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
	}

	public static String memoryUsageToString(String label)
	{
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return String.format(Locale.getDefault(), "%s: used %s, free %s, total %s, max %s", label,
				formatSize(used), formatSize(runtime.freeMemory()), formatSize(runtime.totalMemory()), formatSize(runtime.maxMemory()));
	}

	/**
	 * Equal when both hold the same keys with the same type names and values; a null field counts
	 * as empty.
	 */
	public static boolean isMultiValuesFieldEquals(VCard.MultiValuesField a, VCard.MultiValuesField b)
	{
		int sizeA = a == null || a.values == null ? 0 : a.values.size();
		int sizeB = b == null || b.values == null ? 0 : b.values.size();
		if (sizeA != sizeB)
			return false;
		if (sizeA == 0)
			return true;
		for (Map.Entry<String, VCard.MultiValuesField.InnerField> entry : a.values.entrySet())
		{
			VCard.MultiValuesField.InnerField other = b.values.get(entry.getKey());
			if (other == null || entry.getValue() == null)
				return false;
			if (!isStringsEquals(entry.getValue().name, other.name) || !isStringsEquals(entry.getValue().value, other.value))
				return false;
		}
		return true;
	}

	public static Date getDateCopy(Date date)
	{
		return date == null ? null : new Date(date.getTime());
	}

	public static boolean isDatesEquals(Date a, Date b)
	{
		return a == null ? b == null : b != null && a.getTime() == b.getTime();
	}

	/**
	 * The date without the time, in the locale's medium style.
	 */
	public static String dateToString(Date date)
	{
		if (date == null)
			return "";
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
	}

	/**
	 * Date and time, in the locale's medium date and short time style.
	 */
	public static String timeToString(Date date)
	{
		if (date == null)
			return "";
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/**
	 * Date and time, both in the locale's short style.
	 */
	public static String timeToStringSF(Date date)
	{
		if (date == null)
			return "";
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/**
	 * Numeric date and 24-hour time, e.g. "21.03.2019 14:05".
	 */
	public static String timeToNumericString(Date date)
	{
		if (date == null)
			return "";
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
	}

	/**
	 * The day relative to today: "Today", "Yesterday", "3 days ago", in the system language.
	 */
	public static String timeToDays(Date date)
	{
		if (date == null)
			return "";
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.DAY_IN_MILLIS).toString();
	}

	public static String timeToDayTimeString(Date date)
	{
		return DateUtils.dateToTime(date);
	}

	/**
	 * For example 75 gives "01:15" and 3725 gives "1:02:05".
	 */
	public static String secondsToStr(int seconds)
	{
		int h = seconds / 3600;
		int m = (seconds % 3600) / 60;
		int s = seconds % 60;
		if (h > 0)
			return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
		return String.format(Locale.getDefault(), "%02d:%02d", m, s);
	}

	/**
	 * A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String getDuration(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		int h = seconds / 3600;
		int m = (seconds % 3600) / 60;
		int s = seconds % 60;
		if (h > 0)
			return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
		return String.format(Locale.getDefault(), "%d:%02d", m, s);
	}

	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				copyStream(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[BLOCK_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/**
	 * Copies the asset into the folder destDir under the same name, creating the folder. A missing
	 * asset is only logged.
	 */
	public static void copyAssetsToFile(AssetManager assets, String assetName, String destDir)
	{
		try
		{
			File dir = new File(destDir);
			dir.mkdirs();
			InputStream in = assets.open(assetName);
			try
			{
				OutputStream out = new FileOutputStream(new File(dir, assetName));
				try
				{
					copyStream(in, out);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Logger.error(LOG_TAG, "copyAssetsToFile " + assetName, e);
		}
	}

	private static String getExtension(String fileName)
	{
		if (fileName == null)
			return "";
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
	}

	public static boolean isImage(String fileName)
	{
		String ext = getExtension(fileName);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
				|| ext.equals("bmp") || ext.equals("webp");
	}

	public static boolean isOggOrWav(String fileName)
	{
		String ext = getExtension(fileName);
		return ext.equals("ogg") || ext.equals("wav");
	}

	public static boolean hasJpegExt(String fileName)
	{
		String ext = getExtension(fileName);
		return ext.equals("jpg") || ext.equals("jpeg");
	}

	/**
	 * Copies the file into the shared Pictures (or Movies, for a video) collection under the app's
	 * name, so the gallery apps show it.
	 */
	public static void saveToGallery(Context context, String path)
	{
		if (context == null || !checkString(path))
			return;
		File src = new File(path);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
		boolean isVideo = mime != null && mime.startsWith("video/");
		String folder = context.getString(R.string.app_name);
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
				if (mime != null)
					values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + File.separator + folder);
				ContentResolver resolver = context.getContentResolver();
				Uri uri = resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return;
				InputStream in = new FileInputStream(src);
				try
				{
					OutputStream out = resolver.openOutputStream(uri);
					try
					{
						copyStream(in, out);
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				File dir = new File(Environment.getExternalStoragePublicDirectory(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), folder);
				dir.mkdirs();
				File dst = new File(dir, src.getName());
				copyFile(src, dst);
				MediaScannerConnection.scanFile(context, new String[]{dst.getAbsolutePath()}, mime == null ? null : new String[]{mime}, null);
			}
		}
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "saveToGallery " + path, e);
		}
	}

	/**
	 * Deletes the downloaded copy of a file of a chat record and tells the core, through the
	 * contact page of vid or, for history, through the history of vid.
	 */
	public static void removeFile(Context context, String path, String recordGuid, String vid, boolean isHistory)
	{
		if (checkString(path))
			new File(path).delete();
		if (isHistory)
		{
			Command.VHistoryCommand command = new Command.VHistoryCommand(Command.CommandId.ciRemoveFile, vid);
			command.guid = recordGuid;
			CommandDispatcher.getInstance().sendCommand(command);
		}
		else
		{
			Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciRemoveFile, vid);
			command.guid = recordGuid;
			command.file = path;
			CommandDispatcher.getInstance().sendCommand(command);
		}
	}

	/**
	 * A video-meeting link goes to whatever app handles it, the meeting app or else the browser.
	 */
	public static void openVideoMost(Context context, String url)
	{
		openBrowser(context, url);
	}

	public static void hideInputMethod(View view)
	{
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showInputMethod(View view)
	{
		if (view == null)
			return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showToast(Context context, int resId)
	{
		if (context != null)
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastCentered(Context context, String text)
	{
		if (context == null)
			return;
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToastCentered(Context context, int resId)
	{
		if (context != null)
			showToastCentered(context, context.getString(resId));
	}

	/**
	 * Copies and confirms with a toast.
	 */
	public static void copyToClipboard(Context context, String text)
	{
		copyToClipboardS(context, text);
		showToastCentered(context, R.string.toast_text_copied);
	}

	/**
	 * Copies silently.
	 */
	public static void copyToClipboardS(Context context, String text)
	{
		if (context == null || text == null)
			return;
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null)
			clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}

	/**
	 * A link without a scheme is opened as http.
	 */
	public static void openBrowser(Context context, String url)
	{
		if (context == null || !checkString(url))
			return;
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null)
			uri = Uri.parse("http://" + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Logger.error(LOG_TAG, "openBrowser " + url, e);
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Starts the camera to write a photo into a new temp file and returns that file's path, or
	 * null when no camera app exists. The result reaches the fragment when one is given, else the
	 * activity.
	 */
	public static String takePhoto(Activity activity, Fragment fragment, int requestCode)
	{
		File file = FilesUtils.getTmpOutputMediaFile(FilesUtils.MEDIA_TYPE_IMAGE, activity);
		if (file == null)
			return null;
		Uri uri = FilesUtils.getUriForFile(activity, file.getAbsolutePath());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!isIntentAvailable(activity, intent))
			return null;
		if (fragment != null)
			fragment.startActivityForResult(intent, requestCode);
		else
			activity.startActivityForResult(intent, requestCode);
		return file.getAbsolutePath();
	}

	/**
	 * Reads the picked phone-book contact (the cursor is on the contact's row) and all its phone
	 * numbers. Null for an empty cursor.
	 */
	public static PhoneContactInfo getContactPhoneNumbers(Cursor cursor, Context context)
	{
		if (cursor == null || !cursor.moveToFirst())
			return null;
		PhoneContactInfo info = new PhoneContactInfo();
		int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		if (nameColumn >= 0)
			info.mDisplayName = cursor.getString(nameColumn);
		int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		if (idColumn < 0)
			return info;
		String contactId = cursor.getString(idColumn);
		Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
		if (phones != null)
		{
			try
			{
				while (phones.moveToNext())
				{
					String number = phones.getString(0);
					if (checkString(number))
						info.mNumbers.add(new PhoneListAdapter.Phone(number));
				}
			}
			finally
			{
				phones.close();
			}
		}
		return info;
	}

	public static void tellAFriend(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.tell_about_app)));
	}

	public static boolean hasHoneycomb()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static int getProgramVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.error(LOG_TAG, "getProgramVersionCode", e);
			return 0;
		}
	}

	/**
	 * Opens the report screen; showRegHelp adds the registration help to it.
	 */
	public static void sendReport(Activity activity, boolean showRegHelp)
	{
		Intent intent = new Intent(activity, SendReportActivity.class);
		if (showRegHelp)
			intent.putExtra("show_reg_help", true);
		activity.startActivity(intent);
	}

	/**
	 * Uploads the app's log files and the given files to the report FTP server (WConst, or the
	 * host and port set in Settings under KEY_REPORT_FTP_HOST / KEY_REPORT_FTP_PORT). Each file is
	 * stored as "<reason>_<yyyyMMdd_HHmmss>_<name>". True when every file was stored.
	 */
	public static boolean sendReportToFtp(Context context, String reason, String[] files)
	{
		ArrayList<File> toSend = new ArrayList<File>();
		File[] logs = Logger.getLogDir(context).listFiles();
		if (logs != null)
		{
			for (File log : logs)
				if (log.isFile())
					toSend.add(log);
		}
		if (files != null)
		{
			for (String path : files)
				if (checkString(path) && new File(path).isFile())
					toSend.add(new File(path));
		}

		String host = WConst.FTP_HOST;
		int port = WConst.FTP_PORT;
		if (Settings.getInstance() != null)
		{
			host = Settings.getInstance().getString(KEY_REPORT_FTP_HOST, WConst.FTP_HOST);
			port = Settings.getInstance().getInt(KEY_REPORT_FTP_PORT, WConst.FTP_PORT);
		}
		String prefix = reason + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";

		FTPClient ftp = new FTPClient();
		boolean result = false;
		try
		{
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				return false;
			if (!ftp.login(WConst.FTP_USER, WConst.FTP_PASSWORD))
				return false;
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			result = true;
			for (File file : toSend)
			{
				InputStream in = new FileInputStream(file);
				try
				{
					result &= ftp.storeFile(prefix + file.getName(), in);
				}
				finally
				{
					in.close();
				}
			}
			ftp.logout();
		}
		catch (IOException e)
		{
			Logger.error(LOG_TAG, "sendReportToFtp", e);
			result = false;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		return result;
	}

	/**
	 * Shows the app's log file in a viewer app.
	 */
	public static void openBelmedexLogFile(Activity activity)
	{
		FilesUtils.openExternal(activity, Logger.getLogFile(activity).getAbsolutePath(), false);
	}

	public static void upgradeSubscriptions()
	{
		CommandDispatcher.getInstance().sendCommand(new Command.VSubscriptionCommand(Command.CommandId.ciUpgradeSubscription));
	}

	private static VAccountSecurity getAccountSecurity()
	{
		return VDataStore.getInstance() == null ? null : VDataStore.getInstance().obtainObject(VAccountSecurity.class);
	}

	/**
	 * Mode 0 means "adjustable per contact"; any other mode is set for all contacts.
	 */
	public static boolean isGlobalHideIPEnabled()
	{
		VAccountSecurity security = getAccountSecurity();
		return security != null && security.hide_ip_settings != null && security.hide_ip_settings.hide_ip_mode != 0;
	}

	public static boolean isGlobalMessagesBurningEnabled()
	{
		VAccountSecurity security = getAccountSecurity();
		return security != null && security.burning_mode_settings != null && security.burning_mode_settings.force_burning_mode != 0;
	}

	public static boolean isGlobalReadConfirmationEnabled()
	{
		VAccountSecurity security = getAccountSecurity();
		return security != null && security.read_confirmation_settings != null && security.read_confirmation_settings.read_confirmation_mode != 0;
	}
}
