/*
 * Keeps a client-side model of one history view: a flat list of records plus pages of records
 * keyed by page number. Both are changed by VHistoryViewCommand messages whose complexEndPart
 * matches this object's selector. dispatchCommand changes the collections, sets boolean flags such
 * as addRecord, loadPage or jumpToRecord, and then calls notifyChanged so observers can read the
 * new state. The selector comes from the proxy command's target in construct, so construct has to
 * run before any command can match.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandFactory;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VHistoryViewCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.core.VCHistoryView;

import java.util.ArrayList;
import java.util.HashMap;

public class VHistoryView extends VObject {
	
	/**
	 * Flat list that getRecordIndex and getRecord search by guid; ciAddRecord appends, ciPrepend
	 * inserts at the front, and ciClear empties it.
	 */
	public ArrayList<VHistoryRecord> records = new ArrayList<>();
	/**
	 * Pages keyed by records_page; a later ciLoadPage with the same page number replaces the
	 * stored list.
	 */
	public HashMap<Integer, ArrayList<VHistoryRecord>> pageRecords = new HashMap<>();
	
	/**
	 * These flags are set to true by dispatchCommand before notifyChanged, for observers to read.
	 */
	public boolean jumpToRecord;
	public boolean scrollToEnd;
    public boolean scrollToHome;
	public boolean pageLoading;
	public boolean loadPage;
	public boolean addRecord;
	public boolean recordUpdate;
	public String guid;
	public int records_page;
	public VHistoryRecord recordForAdd;
	public VHistoryRecord recordToUpdate;
	
	
	/**
	 * A command is handled only when its complexEndPart equals this value.
	 */
	public String selector;
	
	/**
	 * Linear scan that returns the position of the first record with this guid, or -1 if there is
	 * none.
	 */
	public int getRecordIndex(String guid)
	{
		for(int i=0; i<records.size(); i++)
		{
			if(records.get(i).guid.equals(guid))
				return i;
		}
		return -1;
	}
	
	/**
	 * Same scan as getRecordIndex, but returns the record itself or null.
	 */
	public VHistoryRecord getRecord(String guid)
	{
		for(int i=0; i<records.size(); i++)
		{
			VHistoryRecord record = records.get(i);
			if(record.guid.equals(guid))
				return record;
		}
		return null;
	}
	
	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[] {
					Command.VHistoryViewCommand.class
				};
	}
	
	@Override
	public void construct(VProxyServiceCommand param) {
		selector = CommandFactory.getEndPartTarget(param.target);
	}

	@Override
	public String getSelector() {
		return selector;
	}
	
	@Override
	public void dispatchCommand(CommandBase command) {
		if(command instanceof VHistoryViewCommand)
		{
			VHistoryViewCommand c = (VHistoryViewCommand)command;
			// Commands aimed at another history view are ignored completely, including
			// notifyChanged.
			if(c.complexEndPart.equals(selector))
			{
				if(c.commandId == CommandId.ciAddRecord)
				{
					if(c.record != null)
					{
						// VCHistoryView refreshes the record flags before the record is stored;
						// every branch that stores records does this.
						VCHistoryView.updateRecordFlags(c.record);
						records.add(c.record);
						addRecord = true;
						recordForAdd = c.record;
					}
					
				} else if (c.commandId == CommandId.ciUpdateRecord)
				{
					if(c.record != null)
					{
                        // The flag and recordToUpdate are set even when no stored record has this
                        // guid, and in that case the list is left as it was.
                        recordUpdate = true;
                        recordToUpdate = c.record;
						int ind = getRecordIndex((c.record).guid);
						if(ind >= 0)
						{
							VCHistoryView.updateRecordFlags(c.record);
							// Replaces the stored object at that position, so code still holding
							// the old record no longer sees list changes.
							records.set(ind, c.record);
						}
						
					}
				}
                else if (c.commandId == CommandId.CiUpdateRecordsFlags) {
                    if(c.records_flags != null) {
                        // Read flags are updated in place on existing records, and guids that are
                        // not found are skipped.
                        for(VHistoryRecord.VRecordFlagsInfo fi : c.records_flags) {
                            VHistoryRecord r = getRecord(fi.guid);
                            if(r != null) {
                                r.updateReadFlags(fi);
                            }
                        }
                    }
                }
                else if (c.commandId == CommandId.ciLoadPage)
				{
                    loadPage = true;
					pageLoading = false;
					records_page = c.records_page;
					// Copies c.records into a new list, so the flags are refreshed and stored
					// without changing the command's own list.
					ArrayList<VHistoryRecord> page = new ArrayList<VHistoryRecord>();
					page.addAll(c.records);
					VCHistoryView.updateRecordFlags(page);
					if(VEnvironment.isDebuggable())
						Log.d("historyView", "load page " + c.records_page +
							"; " + c.records.size());
					// Stored under its page number, e.g. pages 1 and 2 coexist, and a second page
					// 2 overwrites the first.
					pageRecords.put(records_page, page);
				}
				else if (c.commandId == CommandId.ciPrepend)
				{
					pageLoading = false;
					VCHistoryView.updateRecordFlags(c.records);
					// Inserts the batch at index 0 in its own order, so every index found earlier
					// shifts by the batch size.
					records.addAll(0, c.records);
				}
				else if (c.commandId == CommandId.ciClear)
				{
					records.clear();
					pageRecords.clear();
				}
				else if (c.commandId == CommandId.ciSetLoading)
				{
					// Cleared again by ciLoadPage or ciPrepend.
					pageLoading = true;
				}  
				else if (c.commandId == CommandId.ciJumpToRecord)
				{
					guid = c.guid;
					jumpToRecord = true;
				}
				else if (c.commandId == CommandId.ciScrollToEnd)
				{			
					scrollToEnd = true;
				}
                else if (c.commandId == CommandId.ciScrollToHome)
                {
                    scrollToHome = true;
                }
				// Runs for every matching command, including unknown ids and commands with a null
				// record.
				notifyChanged();
			 
			}
		}
	}
	
	

}
