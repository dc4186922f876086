/*
 * Static helpers for the client's local files: they build and cache a temporary folder and a
 * decrypted-files folder, copy content from a Uri into the temporary folder, resolve display
 * names, walk folder trees and open files in other apps through a FileProvider Uri. The two folder
 * paths live in static fields shared by every caller. The getters build a path on first use, and
 * the remove methods delete the tree and clear the path so that the next getter builds the folder
 * again. It also holds intent key names, a helper that splits a path into segments under a root,
 * and two comparators for VFSItem lists.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.DecryptedFilesActivity;
import com.belmedex.client.model.VHistoryRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class FilesUtils {
    private static final String LOG_TAG = "UtilsFiles";
    private static final String TMP_FILES_FOLDER = "tmp";
    /**
     * Cached path of the decrypted-files folder, filled by getRootForDecryptedFiles and reset to
     * null by removeDecryptedFiles or when building it throws.
     */
    private static String sDecryptedFilesFolder;
    // to receive file key
    public static final String KEY_GUID = "KEY_GUID";
    public static final String KEY_CREATORFSGUID = "KEY_CREATORFSGUID";
    public static final String KEY_SERVERID = "KEY_SERVERID";
    
    // to keep local file id
    public static final String KEY_FILENAME = "KEY_FILENAME"; // full filename on device (with /storage.../ etc)
    public static final String KEY_SHORT_FILENAME = "KEY_SHORT_FILENAME"; // short local filename
    public static final String KEY_FILE_SYNCHED = "FILE_SYNCHED"; // just key for save file synched state
    public static final String KEY_IS_ENCRYPTED = "IS_ENCRYPTED"; // just key for save file encrypted state
    /**
     * Cached temporary folder path, set by getTempFilesFolder and reset to null by removeTempFiles
     * or when the folder can't be created.
     */
    static String sTempFolderName;
    /**
     * Buffer size in bytes used by copyFile for each read.
     */
    private static final Integer BLOCK_SIZE = 1024;

    /**
     * Only builds a File object in the temporary folder; nothing is created on disk. The name
     * follows the pattern IMG_<yyyyMMdd_HHmmss>.jpg or VID_<yyyyMMdd_HHmmss>.mp4, so two calls
     * within the same second give the same name. Any type other than the two media constants
     * returns null.
     */
    public static File getTmpOutputMediaFile(int type, Context ctx){
        String tmp = getTempFilesFolder(ctx);
        // Create media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(tmp + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(tmp + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Needs no context: it sends a navigate command with target "vrecentfiles" through the
     * CommandDispatcher singleton.
     */
    public static void showRecentFiles() {
        final Command.VApplicationControllerCommand command = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        command.target = "vrecentfiles";
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries.
     * The results of the individual deletes are ignored.
     */
    public static void removeFile(File fileToDelete) {
        if (fileToDelete == null) return;

        if (fileToDelete.isDirectory()) {
            for (File child : fileToDelete.listFiles()) {
                removeFile(child);
            }
        }
        fileToDelete.delete();
    }

    /**
     * If no path is cached yet, getTempFilesFolder creates the folder only for it to be deleted
     * here.
     */
    public static void removeTempFiles(Context context) {
        if (context == null) {
            return; // we use context only for folders creation
        }
        try {
            final String tmpPath = getTempFilesFolder(context);
            if (tmpPath != null) {
                final File file = new File (tmpPath);
                removeFile(file);
            }
            // Must be cleared, because getTempFilesFolder returns the cached name without checking
            // that the folder still exists.
            sTempFolderName = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeDecryptedFiles(Context context) {
        if (context == null) {
            return; // we use context only for folders creation
        }
        try {
            final String rootForDecryptedFiles = getRootForDecryptedFiles(context);
            if (rootForDecryptedFiles != null) {
                final File file = new File(rootForDecryptedFiles);
                removeFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when deletion threw, so the next getRootForDecryptedFiles call builds the
        // path again.
        sDecryptedFilesFolder = null;
    }

    /**
     * Returns the cached path when there is one; only then may context be null. Otherwise it
     * appends "tmp" to a cache directory and makes that folder with a single mkdir, so the parent
     * cache directory must already exist. If the folder is neither present nor created, the cache
     * is cleared and null is returned.
     */
    public static String getTempFilesFolder (Context context) {
        if (Utils.checkString(sTempFolderName))
            return sTempFolderName;

        if (context == null) {
            Log.e(LOG_TAG, "Failed to create temp files folder");
            return null;
        }
        boolean isSD = false;	// if exist SD-card (phone protected PIN code)
        String state = Environment.getExternalStorageState();
        // isSD is true when external storage is mounted, and also when it is not removable, even
        // if it is unmounted.
        if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable())
            isSD = true;
        final String tmpFilePath;
        // getExternalCacheDir may return null, for example when external storage is unavailable;
        // the internal cache directory is then used.
        if (!isSD|| context.getExternalCacheDir() == null)
            tmpFilePath = context.getCacheDir().getPath();
        else
            tmpFilePath = context.getExternalCacheDir().getPath();

        sTempFolderName = tmpFilePath + File.separator + TMP_FILES_FOLDER;
        final File tmpFileFolder = new File(sTempFolderName);
        boolean bOk;
        bOk = tmpFileFolder.exists();
        if (!bOk) {
            bOk = tmpFileFolder.mkdir();
        }
        if (bOk) {
            return sTempFolderName;
        } else {
            sTempFolderName = null;
            return null;
        }
    }

    /**
     * Copies the content behind uri into the temporary folder under the name `to`, replacing any
     * existing file, and returns the canonical target path. It returns null if the folder is
     * unavailable or any step throws. Both streams are closed in finally, but a copy that fails
     * partway may leave a partial file behind.
     */
    public static String getTmpFileCopy(final Context context, final Uri uri, final String to) {
        InputStream input = null;
        OutputStream output = null;
        String result = null;
        File file = null;
        try {
            final String tmpFileFolder = getTempFilesFolder(context);
            if (tmpFileFolder == null)
                return result;

            file = new File(tmpFileFolder, to);
            // Resolved before copying so that the error log can name the target.
            result = file.getCanonicalPath();

            if(VEnvironment.isDebuggable())
                Log.d(LOG_TAG, "copyToTemp(" + uri.toString() + "; to " + result);

            if (file.exists() )
                file.delete();

            input = context.getContentResolver().openInputStream(uri);
            output = new FileOutputStream(file);
            copyFile(input, output);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to copy file to " + result, e);
            result = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Writes only the `read` bytes of each chunk, so a final partial block is not padded. It
     * neither flushes nor closes the streams; the caller closes them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BLOCK_SIZE];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row that the provider returns. It returns null
     * when the cursor is null or empty, and when any exception is printed. The cursor is always
     * closed.
     */
    public static String getFileNameFromContentUri(Context context, Uri contentUri) {

        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nindex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                result = cursor.getString(nindex);
                if(VEnvironment.isDebuggable())
                    Log.d(LOG_TAG, "getFileNameFromContentUri - " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        final String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return getFileNameFromContentUri(context, uri);
        } else if ("file".equals(scheme)) {
            return uri.getLastPathSegment();
        } else {
            final String message = "Unsupported scheme - " + scheme;
            final String providerId = uri.getAuthority();
            final String mimeType = context.getContentResolver().getType(uri);
            Log.d(LOG_TAG, message + "; mimeType - " + mimeType + "; authority - " + providerId);
            Utils.showToastCentered(context, message);
        }
        return null;
    }

    /**
     * Always placed under the internal cache directory. The mkdir result is ignored, so the path
     * is cached and returned even if the folder wasn't created. If an exception is thrown, for
     * example from a null context, the cache is cleared and null is returned.
     */
    public static String getRootForDecryptedFiles(Context context) {
        if (Utils.checkString(sDecryptedFilesFolder))
            return sDecryptedFilesFolder;
        try {
            sDecryptedFilesFolder = context.getCacheDir().toString() + File.separator + "decrypted_files";
            final File folder = new File(sDecryptedFilesFolder);
            folder.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
            sDecryptedFilesFolder = null;
        }
        return sDecryptedFilesFolder;
    }

    /**
     * Splits currentPath into segments relative to rootPath, with rootPath as the first element.
     * Example: root "/root" and current "/root/a//b" become "///root/a//b", which collapses to
     * "/root/a/b"; removing the root and the leading slash leaves "a/b", which gives
     * ["/root","a","b"]. A null or shorter current path gives ["/root"]. rootPath needs a single
     * leading slash and no doubled slashes, or startsWith fails and only [rootPath] is returned.
     */
    public static String[] pathToArray (String rootPath, String currentPath) {
        // normalize separators and collapse repeated slashes
        String srcPath = "//" + ((currentPath == null || currentPath.length() < rootPath.length()) ?
                rootPath :
                currentPath);

        srcPath = srcPath.replace('\\', '/');
        while (srcPath.contains("//")) {
            srcPath = srcPath.replaceAll("//", "/");
        }
        // A path that lies outside the root falls back to the root itself, which leaves an empty
        // remainder.
        String srcFileName = srcPath.startsWith(rootPath) ? srcPath : rootPath;
        srcFileName = srcFileName.replace('\\', '/');
        srcFileName = srcFileName.replaceAll("//", "/");
        srcFileName = srcFileName.substring(rootPath.length(), srcFileName.length());
        srcFileName = srcFileName.startsWith ("/") ? srcFileName.substring(1, srcFileName.length()) : srcFileName;
        srcFileName = srcFileName.replaceAll("//", "/");

        String loadPath[] = srcFileName.split("/");
        // "".split("/") returns one empty element, not zero, so the empty-remainder check is what
        // catches this case.
        if (loadPath.length == 0 || srcFileName.length() == 0) {
            loadPath = new String[1];
            loadPath[0] = rootPath;
        }
        // After the empty case the first element is already the root, so nothing is prepended and
        // it isn't duplicated.
        if (!loadPath[0].equals(rootPath)) {
            String newLoadPath[] = new String[loadPath.length + 1];
            newLoadPath[0] = rootPath;
            int i = 0;
            while (i < loadPath.length) {
                newLoadPath[i + 1] = loadPath[i];
                i++;
            }
            loadPath = newLoadPath;
        }
        return loadPath;
    }

    public static void showDecryptedFiles(Context context) {
        final Intent intent = new Intent(context, DecryptedFilesActivity.class);
        context.startActivity(intent);
    }
    /**
     * Plain holder for one regular file: its absolute path, its name and its size in bytes from
     * File.length.
     */
    public static class FileInfo {
        public String path;
        public String name;
        public long size;

        public FileInfo(String path, String name, long size) {
            this.path = path;
            this.name = name;
            this.size = size;
        }
    }

    /**
     * Flattens a tree into regular files only; directories add their contents, not an entry of
     * their own. A path to a single file gives one entry, and a missing path gives an empty list.
     * An exception inside a subfolder is caught by that recursive call, so the files already
     * gathered are kept.
     */
    public static ArrayList<FileInfo> getAllFiles(String folderPath) {
        ArrayList<FileInfo> result = new ArrayList<FileInfo>();
        try {
            final File folder = new File(folderPath);
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    final File files[] = folder.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                result.addAll(getAllFiles(file.getAbsolutePath()));
                            } else {
                                result.add(new FileInfo(file.getAbsolutePath(), file.getName(), file.length()));
                            }
                        }
                    }
                } else { // it's a file
                    result.add(new FileInfo(folder.getAbsolutePath(), folder.getName(), folder.length()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a content Uri through FileProvider, with the authority read from the
     * fileprovider_authorities string resource. Any exception is swallowed and null is returned,
     * for example when the file lies outside the provider's configured roots.
     */
    public static Uri getUriForFile(Context context, String filePath) {
        final File file = new File(filePath);

        Uri uri = null;
        try {
            final String providerId = context.getResources().getString(R.string.fileprovider_authorities);
            uri = FileProvider.getUriForFile(context, providerId, file);
        }catch(Exception ex){}

        return uri;
    }

    /**
     * Opens the file with ACTION_VIEW and a read grant on the provider Uri. A toast is shown when
     * the Uri is null or the file is missing. The flag `encrypted` is not read here.
     */
    public static void openExternal(Context context, String filePath, boolean encrypted){
        if(filePath == null)
            return;
        try {
            final Uri uri = getUriForFile(context, filePath);
            final File file = new File(filePath);

            if(uri != null&&file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setData(uri);

                // The type comes from the extension, compared in lower case: "Scan.PDF" gives
                // "pdf" and then "application/pdf". An unknown extension gives an empty type, and
                // a name without a dot keeps only the data Uri.
                if(file.getName().lastIndexOf(".") != -1) {
                    String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                    String type = null;
                    MimeTypeMap mime  = MimeTypeMap.getSingleton();
                    type = mime.getMimeTypeFromExtension(ext.toLowerCase());
                    if (type == null)
                        type = "";
                    intent.setDataAndType(uri, type.toLowerCase());
                }
                // When Utils.isIntentAvailable rejects the intent, a toast is shown instead of
                // starting an activity.
                if (Utils.isIntentAvailable(context, intent))
                    context.startActivity(intent);
                else {
                    Toast.makeText(context, R.string.no_application_for_this_file, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Orders items by type enum order first. Two files are then ordered newest creation_time
     * first, and items whose contacts differ in is_forum put the non-forum one first. After that
     * come visible_name, then name. A null item compares as equal to anything.
     */
    public static class FilesComparator implements Comparator<VHistoryRecord.VFSItem>
    {
        public int compare(VHistoryRecord.VFSItem left, VHistoryRecord.VFSItem right) {
            if (left == null || right == null) {
                return 0;
            }

            if (left.getType()!=right.getType()) {
                return left.getType().compareTo(right.getType());
            }

            if (left.getType().ordinal()== VHistoryRecord.FSItemTypes.TYPE_FILE.ordinal()&&left.creation_time!=right.creation_time) {
                return right.creation_time.compareTo(left.creation_time);
            }
            if (left.contact!=null && right.contact!=null&&left.contact.is_forum!=right.contact.is_forum) {
                // If right is a forum, left is not, so left sorts first with -1; otherwise left is
                // the forum and sorts after with 1.
                return right.contact.is_forum?-1:1;
            }

            if (left.visible_name!=null && right.visible_name!=null) {
                return (left.visible_name.compareTo(right.visible_name));
            }

            if (left.name!=null && right.name!=null) {
                return (left.name.compareTo(right.name));
            }

            return 0;
        }
    }

    /**
     * Uses only the first two keys of FilesComparator, type order and then newest file first; all
     * other pairs compare equal, so a stable sort keeps their existing order.
     */
    public static class RecentFilesComparator implements Comparator<VHistoryRecord.VFSItem>
    {
        public int compare(VHistoryRecord.VFSItem left, VHistoryRecord.VFSItem right) {
            if (left == null || right == null)
            {
                return 0;
            }

            if (left.getType()!=right.getType())
            {
                return (left.getType().compareTo(right.getType()));
            }

            if (left.getType().ordinal()== VHistoryRecord.FSItemTypes.TYPE_FILE.ordinal()&&left.creation_time!=right.creation_time)
            {
                return right.creation_time.compareTo(left.creation_time);
            }
            return 0;
        }
    }
}
