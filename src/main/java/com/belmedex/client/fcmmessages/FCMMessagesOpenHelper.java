/*
 * Opens the fcm_messages.db SQLite database at schema version 103 and defines its single table of
 * pending entries: an autoincrement _id plus seqnum, profile and channel columns. Upgrading from
 * any older version keeps the table but deletes all of its rows, so stored entries do not survive
 * that upgrade.
 */
package com.belmedex.client.fcmmessages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class FCMMessagesOpenHelper extends SQLiteOpenHelper {
    public static final String LOG_TAG = FCMMessagesOpenHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "fcm_messages.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on devices that hold an older version.
     */
    public static final int CUR_DATABASE_VERSION = 103;

    private static final int FIRST_VERSION = 100;
    private static final int DROP_TABLE_VERSION = 101;
    private static final int DROP_TABLE_VERSION_2 = 102;
    private static final int DROP_TABLE_VERSION_3 = 103;

    FCMMessagesOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
        Log.d(LOG_TAG, "FCMMessagesOpenHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes this harmless if the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FCMSeqnumInfo + " (" + 
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_SEQNUM + " Integer," +
                Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_PROFILE + " String," +
                Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_CHANNEL + " String)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(LOG_TAG, "FCMMessagesOpenHelper onUpgrade");
        // Only the rows are cleared; the table is neither dropped nor altered, so its columns stay
        // as they were first created.
        if (oldVersion < DROP_TABLE_VERSION_3) {
            Log.e(LOG_TAG, "< DROP_TABLE_VERSION_3");
            db.delete(Tables.FCMSeqnumInfo, null, null);
        }
    }
    
    public interface Tables {
        /**
         * The constant's name differs from the SQL table name it holds.
         */
        public static final String FCMSeqnumInfo = "fcm_cache_messages";
    }
}
