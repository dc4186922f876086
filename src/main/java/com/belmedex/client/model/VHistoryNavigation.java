/*
 * Holds the period filter and paging state of one history view and refreshes it from incoming
 * navigation commands. construct must run first: it sets the selector from the end part of the
 * command target. After that, dispatchCommand accepts only navigation commands whose end part
 * matches that selector. For an update whose period index is in range it copies every option and
 * page field from the command, and then it notifies listeners.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.R;

import java.util.Date;
import java.util.HashMap;

public class VHistoryNavigation extends VObject{

	/**
	 * Gives the string resource id of the label for each SearchPeriod; PERIOD_COUNTS gets the
	 * empty string resource.
	 */
	public static final HashMap<SearchPeriod, Integer> periodsNames = new HashMap<SearchPeriod, Integer>();

	static {
		periodsNames.put(SearchPeriod.PERIOD_DAY, R.string.period_day);
		periodsNames.put(SearchPeriod.PERIOD_3DAYS, R.string.period_3days);
		periodsNames.put(SearchPeriod.PERIOD_WEEK, R.string.period_week);
		periodsNames.put(SearchPeriod.PERIOD_MONTH, R.string.period_month);
		periodsNames.put(SearchPeriod.PERIOD_3MONTHS, R.string.period_3months);
		periodsNames.put(SearchPeriod.PERIOD_6MONTHS, R.string.period_6months);
		periodsNames.put(SearchPeriod.PERIOD_YEAR, R.string.period_year);
		periodsNames.put(SearchPeriod.PERIOD_ALL_TIME, R.string.period_all_time);
		periodsNames.put(SearchPeriod.PERIOD_RANGE, R.string.period_range);
		periodsNames.put(SearchPeriod.PERIOD_COUNTS, R.string.empty);
	}

	/**
	 * The order matters because commands send the period as a position in this list.
	 */
	public static enum SearchPeriod{
		PERIOD_DAY,
		PERIOD_3DAYS,
		PERIOD_WEEK,
		PERIOD_MONTH,
		PERIOD_3MONTHS,
		PERIOD_6MONTHS,
		PERIOD_YEAR,
		PERIOD_ALL_TIME,
		PERIOD_RANGE,
		PERIOD_COUNTS,
	}

	public String selector;

	//options
	public SearchPeriod period;
	
	public String tmp_warning;
	
	public int sync_period;
	
	public Date date_from;
	public Date date_to;
	
	//page info
	public int current_page;
	public int pages_count;
	public int records_per_page;

	@Override
	public void dispatchCommand(Command.CommandBase cmd) {
		if(cmd instanceof Command.VHistoryNavigationCommand) {
			final Command.VHistoryNavigationCommand scmd = (Command.VHistoryNavigationCommand) cmd;
			// Commands for other selectors are ignored; until construct runs, selector is null and
			// String.equals(null) is false, so no command matches.
			if(scmd.complexEndPart.equals(selector)){
				// fields are only updated when the received period index is valid
				if(scmd.commandId == Command.CommandId.ciUpdate && SearchPeriod.values().length > scmd.period && scmd.period >= 0){
					// The period arrives as an index into values(), for example 2 gives
					// PERIOD_WEEK and 10 or -1 leaves every field unchanged.
					period = SearchPeriod.values()[scmd.period];
					date_from = scmd.date_from;
					date_to = scmd.date_to;
					current_page = scmd.current_page;
					pages_count = scmd.pages_count;
					records_per_page = scmd.records_per_page;
					tmp_warning = scmd.tmp_warning;
					sync_period = scmd.sync_period;
				} 
				// Listeners are notified for every matching command, even when it was not an
				// update or its period was out of range and nothing changed.
				notifyChanged();
			}
		}
	}

	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[]{
				Command.VHistoryNavigationCommand.class,
		};
	}

	@Override
	public void construct(Command.VProxyServiceCommand cmd) {
		selector = Command.CommandFactory.getEndPartTarget(cmd.target);
	}

	@Override
	public String getSelector() {
		return selector;
	}

}
