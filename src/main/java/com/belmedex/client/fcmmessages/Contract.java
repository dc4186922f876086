/*
 * Column names shared by the table definition, inserts, deletes and reads of the pending
 * sequence-number store.
 */
package com.belmedex.client.fcmmessages;

public class Contract {

    public interface FCMSeqnumInfoColumns {
        public static final String FCM_SEQNUM_INFO_SEQNUM = "fcm_seqnum_info_seqnum";
        public static final String FCM_SEQNUM_INFO_PROFILE = "fcm_seqnum_info_profile";
        public static final String FCM_SEQNUM_INFO_CHANNEL = "fcm_seqnum_info_channel";
    }
}
