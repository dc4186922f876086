/*
 * One pending entry: a sequence number for a profile and channel.
 */
package com.belmedex.client.fcmmessages;

public class FCMSeqnumInfo {
    /**
     * Stays -1 unless the entry was read back from the database; entries built in memory keep it.
     */
    public int _id = -1;
    public int seqnum;
    public String profile;
    public String channel;
}
