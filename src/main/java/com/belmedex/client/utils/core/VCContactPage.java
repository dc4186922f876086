/*
 * Turns contact-page actions into commands for the shared CommandDispatcher singleton, and formats
 * a contact's last-seen time for display. Each action builds a VContactPageCommand tagged with the
 * page VID, sets the fields that action needs and sends it. Cancelling a recording is the
 * exception and builds a VAudioRecorderCommand instead. Nothing is returned, so results arrive
 * outside these methods. clearPage is the only action that also edits local state: it marks the
 * cached last history record in VContactList as deleted. getLastSeenText checks visibility and a
 * non-zero timestamp before it hands off to dateToLastSeen.
 */
package com.belmedex.client.utils.core;

import android.content.Context;
import android.text.format.DateFormat;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VCContactPage {
    private VCContactPage() {
    }

    /**
     * A null VID sends nothing. Otherwise the clear command goes out first. Then the contact's
     * cached last_history_rec is flagged deleted and doUpdate is called, so the contact list shows
     * the cleared page without waiting. If the contact or its last record is missing, only the
     * command is sent.
     */
    public static void clearPage(String pageVID) {
        if (pageVID != null) {
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciClear, pageVID);
            CommandDispatcher.getInstance().sendCommand(command);
            VDataStore dataStore = VDataStore.getInstance();
            VContactList contactList = dataStore.obtainObject(VContactList.class);
            if (contactList != null) {
                VContactList.ContactItem contactItem = contactList.getContact(pageVID);
                if (contactItem != null && contactItem.last_history_rec != null) {
                    contactItem.last_history_rec.deleted = true;
                    contactList.doUpdate();
                }
            }
        }
    }

    public static void startAudioRecorder(String vid, int good_voice_mode_value) {
        if (vid != null) {
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciStartAudioRecorder, vid);
            // The mode integer is sent as its decimal string, so 2 becomes "2".
            command.voice_mode = String.valueOf(good_voice_mode_value);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    public static void stopAudioRecorder(String vid) {
        if (vid != null) {
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciStopAudioRecorder, vid);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    public static void cancelAudioRecorder() {
        // Cancelling targets the recorder itself rather than a page, so no VID is passed, unlike
        // start and stop.
        Command.VAudioRecorderCommand command = new Command.VAudioRecorderCommand(Command.CommandId.ciCancel);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void askQuestion(String vid, String question) {
        // Questions that fail Utils.checkString are dropped without sending; the vid is not
        // checked here.
        if (Utils.checkString(question)) {
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciAsk, vid);
            command.content = question;
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    public static void openMediaConference(String vid) {
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(Command.CommandId.CiOpenMediaConference, vid);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static String getLastSeenText(VContactPage contactPage, Context context) {
        if (contactPage == null || context == null) {
            return "";
        }
        // The Date constructor reads last_seen_time as epoch milliseconds. A value of 0 is treated
        // as no known time, and a hidden last-seen also gives an empty string.
        Date date = new Date(contactPage.last_seen_time);
        if (contactPage.is_last_seen_visible && contactPage.last_seen_time != 0) {
            return dateToLastSeen(context, date);
        }
        return "";
    }

    /**
     * The wording is chosen by checking today, yesterday, this week and this year, in that order,
     * and the first match wins. For example, a time two days ago in the current week gives the
     * last_online text, then the short weekday, a comma and the time, such as "Mon, 14:05" on a
     * 24-hour device. The clock part follows the device's 24-hour setting in every branch.
     */
    public static String dateToLastSeen(Context context, Date date) {
        SimpleDateFormat formatter;
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        if (is24HourFormat) {
            formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }

        String timeToFormat = formatter.format(date);
        String result;
        if (DateUtils.isNowDate(date)) {
            result = context.getResources().getString(R.string.last_online_today_at) + " " + timeToFormat;
        } else if (DateUtils.isYesterday(date)) {
            result = context.getResources().getString(R.string.last_online_yesterday_at) + " " + timeToFormat;
        } else if (DateUtils.isDateInThisWeek(date)) {
            SimpleDateFormat sdfShortDate = new SimpleDateFormat("EEE", Locale.getDefault());
            String shortDate = sdfShortDate.format(date);
            result = context.getResources().getString(R.string.last_online) + " " + shortDate + ", " + timeToFormat;
        } else if (DateUtils.isDateInThisYear(date)) {
            SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.getDefault());
            String string = context.getResources().getString(R.string.last_online);
            result = string + " " + format.format(date) + ", " + timeToFormat;
        } else {
            // Dates outside the current year use the default locale's short date style instead of
            // a month-day pattern, so the year is shown.
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
            String strDate = df.format(date);
            result = context.getResources().getString(R.string.last_online) + " " + strDate + ", " + timeToFormat;
        }
        return result;
    }

    public static void getReadConfirmationDetails(String pageVID, int recordSeqNum) {
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(Command.CommandId.CiGetReadConfirmationDetails, pageVID);
        // seqnum selects the record within the page whose read-confirmation details are requested.
        command.seqnum = recordSeqNum;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void setHideDeletedRecords(String vid, boolean hideDeletedRecordsEnable) {
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(Command.CommandId.CiSetHideDeletedRecords, vid);
        // The flag is sent as given, so enabling and disabling both use this one command.
        command.hide_deleted_records_enable = hideDeletedRecordsEnable;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void requestAuth(String page_VID) {
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(Command.CommandId.ciRequestAuth, page_VID);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void resendMessage(String page_VID, VHistoryRecord messageRecord) {
        if (messageRecord != null) {
            Command.VContactPageCommand command =
                    new Command.VContactPageCommand(Command.CommandId.CiResend, page_VID);
            // The record is identified only by its guid. A null record sends nothing.
            command.guid = messageRecord.guid;
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }
}
