/*
 * Wraps Android runtime permission checks and requests around fixed permission sets, each paired
 * with a request code and an error message. The base Permissions class does the work: it checks
 * each permission with ActivityCompat, requests a set under a given code, and shows a string
 * resource as a short toast. Each nested subclass supplies one set, such as camera, audio call or
 * storage, through static helpers that pass its array, its default code and its message to the
 * base methods. The code comes back in the activity's permission-result callback, where
 * isAllPermissionsGranted can test the returned grant array.
 */
package com.belmedex.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.belmedex.client.R;

public class UtilsPermissions {
    /**
     * These are request codes for ActivityCompat.requestPermissions. Each subclass's requestId()
     * returns one of them.
     */
    public static final int REQUEST_MICROPHONE_PERMISSIONS = 1;
    public static final int REQUEST_CAMERA_PERMISSIONS = 2;
    public static final int REQUEST_LOCATION_PERMISSIONS = 3;
    public static final int REQUEST_CONTACTS_PERMISSIONS = 4;
    public static final int REQUEST_STORAGE_PERMISSIONS = 5;
    public static final int REQUEST_AUDIO_CALL_PERMISSIONS = 6;
    public static final int REQUEST_VIDEO_CALL_PERMISSIONS = 7;
    public static final int REQUEST_MEDIA_CONFERENCE_PERMISSIONS = 8;
    public static final int REQUEST_READ_STORAGE_PERMISSIONS = 9;

    public static final int REQUEST_USER_BASE = 9;

    /**
     * Returns false at the first result that is not PERMISSION_GRANTED and true otherwise, so an
     * empty array counts as all granted.
     */
    public static boolean isAllPermissionsGranted(int[] grantResults){
        boolean isAllPermissionsGranted = true;
        for (int i = 0; i < grantResults.length; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                isAllPermissionsGranted = false;
                break;
            }
        return isAllPermissionsGranted;
    }

    public static class Permissions {
        /**
         * A null context shows nothing.
         */
        public static void showMissingPermissionError(Context context, int resourceId){
            if (context != null)
                Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
        }

        public static void requestPermissions(Activity activity, String[] permissions, int requestCode){
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        /**
         * Below API 23 this returns true without checking, because those releases grant
         * permissions at install time. From API 23 on it returns false at the first permission not
         * granted, and an empty array gives true.
         */
        public static boolean hasAllPermissionsGranted(Context context, String[] permissions){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * These static methods hide the base class's methods of the same name rather than override
     * them. The overloads taking only a context or an activity supply the video-call set: phone
     * state, audio recording and camera.
     */
    public static class VideoCall extends Permissions{
        public static final String[] VIDEO_CALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, VIDEO_CALL_PERMISSIONS);
        }

        /**
         * The caller picks the code here. The one-argument overload below uses
         * REQUEST_VIDEO_CALL_PERMISSIONS, which is 7.
         */
        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, VIDEO_CALL_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, VIDEO_CALL_PERMISSIONS, UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_video_call_permission);
        }
    }

    /**
     * Holds the audio-call set of phone state and audio recording, with default code 6.
     */
    public static class AudioCall extends Permissions{
        public static final String[] AUDIO_CALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, AUDIO_CALL_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, AUDIO_CALL_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, AUDIO_CALL_PERMISSIONS, UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_audio_call_permission);
        }
    }

    /**
     * Inherits AudioCall's permission set, message and request methods, and hides only requestId,
     * which returns 8. Static calls bind to AudioCall, so
     * MediaConferenceCall.requestPermissions(activity) still requests with code 6. To request with
     * 8, pass requestId() to the two-argument overload.
     */
    public static class MediaConferenceCall extends AudioCall{
        public static int requestId(){
            return UtilsPermissions.REQUEST_MEDIA_CONFERENCE_PERMISSIONS;
        }
    }

    /**
     * Holds read and write access to external storage, with default code 5.
     */
    public static class Storage extends Permissions{
        public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, STORAGE_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, STORAGE_PERMISSIONS, UtilsPermissions.REQUEST_STORAGE_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_STORAGE_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_storage_permission);
        }
    }

    /**
     * Holds camera access alone, with default code 2.
     */
    public static class Camera extends Permissions{
        public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, CAMERA_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, CAMERA_PERMISSIONS, UtilsPermissions.REQUEST_CAMERA_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_CAMERA_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_camera_permission);
        }
    }

    /**
     * Holds audio recording alone, with default code 1.
     */
    public static class Microphone extends Permissions{
        public static final String[] MICROPHONE_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, MICROPHONE_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, MICROPHONE_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            // Takes the code from requestId() rather than the constant, which gives the same
            // value, 1.
            Permissions.requestPermissions(activity, MICROPHONE_PERMISSIONS, UtilsPermissions.Microphone.requestId());
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_MICROPHONE_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_microphone_permission);
        }
    }

    /**
     * Holds read-only storage with its own code, 9, but shows the same error message as Storage.
     */
    public static class ReadStorage extends Permissions{
        public static final String[] READ_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, READ_STORAGE_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity, int requestCode){
            Permissions.requestPermissions(activity, READ_STORAGE_PERMISSIONS, requestCode);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, READ_STORAGE_PERMISSIONS, UtilsPermissions.REQUEST_READ_STORAGE_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_READ_STORAGE_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_storage_permission);
        }
    }

    /**
     * Only the default-code request exists here, code 3. A custom code needs the base
     * three-argument requestPermissions with LOCATION_PERMISSIONS.
     */
    public static class Location extends Permissions{
        public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, LOCATION_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, LOCATION_PERMISSIONS, UtilsPermissions.REQUEST_LOCATION_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_LOCATION_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_location_permission);
        }
    }

    /**
     * Holds contacts read access, with default code 4. As in Location, there is no overload that
     * takes a custom code.
     */
    public static class Contacts extends Permissions{
        public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};

        public static boolean hasAllPermissionsGranted(Context context){
            return hasAllPermissionsGranted(context, CONTACTS_PERMISSIONS);
        }

        public static void requestPermissions(Activity activity){
            Permissions.requestPermissions(activity, CONTACTS_PERMISSIONS, UtilsPermissions.REQUEST_CONTACTS_PERMISSIONS);
        }

        public static int requestId(){
            return UtilsPermissions.REQUEST_CONTACTS_PERMISSIONS;
        }

        public static void showMissingPermissionError(Context context) {
            Permissions.showMissingPermissionError(context, R.string.request_contacts_permission);
        }
    }
}
