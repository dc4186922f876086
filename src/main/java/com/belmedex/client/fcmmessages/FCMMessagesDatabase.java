/*
 * Stores pending sequence-number entries in the SQLite table defined by FCMMessagesOpenHelper,
 * with at most one row per profile and channel when rows are written through saveMessage. The
 * tracker calls getMessages once on its worker thread at startup, then calls saveMessage and
 * deleteChannelFromProfile from that same thread as messages are handled.
 */
package com.belmedex.client.fcmmessages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.HashMap;

public class FCMMessagesDatabase {
    private static final String LOG_TAG = "FCMMessagesDatabase";

    private FCMMessagesOpenHelper mFCMMessagesOpenHelper;

    public FCMMessagesDatabase(Context context) {
        mFCMMessagesOpenHelper = new FCMMessagesOpenHelper(context);
    }

    /**
     * Replaces rather than appends: it deletes the existing row for this profile and channel
     * first, then inserts the new one with a fresh _id.
     */
    public void saveMessage(FCMSeqnumInfo info) {
        SQLiteDatabase sqLiteDatabase = mFCMMessagesOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_SEQNUM, info.seqnum);
        values.put(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_PROFILE, info.profile);
        values.put(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_CHANNEL, info.channel);

        deleteChannelFromProfile(info);
        sqLiteDatabase.insert(FCMMessagesOpenHelper.Tables.FCMSeqnumInfo, "", values);
    }

    /**
     * Rebuilds the profile -> channel -> entry map from every row; if two rows share a profile and
     * channel, the one read later wins. Any exception is swallowed and whatever was built so far
     * is returned, which may be an empty map.
     */
    public HashMap<String, HashMap<String, FCMSeqnumInfo>> getMessages() {
        HashMap<String, HashMap<String, FCMSeqnumInfo>> res = new HashMap<>();
        try {
            SQLiteDatabase sqLiteDatabase = mFCMMessagesOpenHelper.getReadableDatabase();
            Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + FCMMessagesOpenHelper.Tables.FCMSeqnumInfo, null);
            try {
                // On an empty result isAfterLast is already true, so the loop body never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    FCMSeqnumInfo msg = cursorToFCMMessage(c);
                    if (!res.containsKey(msg.profile)) {
                        res.put(msg.profile, new HashMap<String, FCMSeqnumInfo>());
                    }
                    res.get(msg.profile).put(msg.channel, msg);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Columns are read by name, so their order in the table does not matter.
     */
    private FCMSeqnumInfo cursorToFCMMessage(Cursor cursor) {
        FCMSeqnumInfo info = new FCMSeqnumInfo();
        info._id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        info.seqnum = cursor.getInt(cursor.getColumnIndex(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_SEQNUM));
        info.profile = cursor.getString(cursor.getColumnIndex(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_PROFILE));
        info.channel = cursor.getString(cursor.getColumnIndex(Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_CHANNEL));
        return info;
    }

    /**
     * Matches on profile and channel only, ignoring seqnum and _id, so it removes every row for
     * that pair.
     */
    public void deleteChannelFromProfile(FCMSeqnumInfo info) {
        SQLiteDatabase sqLiteDatabase = mFCMMessagesOpenHelper.getWritableDatabase();
        sqLiteDatabase.delete(FCMMessagesOpenHelper.Tables.FCMSeqnumInfo, Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_PROFILE + " = ? AND " + Contract.FCMSeqnumInfoColumns.FCM_SEQNUM_INFO_CHANNEL + " = ?", new String[]{String.valueOf(info.profile), String.valueOf(info.channel)});
    }
}
