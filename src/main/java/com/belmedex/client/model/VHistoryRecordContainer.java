package com.belmedex.client.model;

/**
 * Pairs a vid string with the last history record kept for it.
 */
public class VHistoryRecordContainer {

	public String vid; 
	public VHistoryRecord last_history_rec;
	
}
