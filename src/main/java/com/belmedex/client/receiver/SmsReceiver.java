/*
 * Reads incoming SMS messages during client registration and passes a numeric code from the
 * message to GClientRegistrationController. Every PDU in the broadcast is decoded into a message.
 * Messages that fail the sender and body filter in shouldIgnoreMessage are skipped. For the
 * others, getCodeFromSms extracts digits, and the code goes to codeReceived only when the
 * controller exists and its model has a national number. getFilter builds the matching intent
 * filter.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.utils.Utils;

public class SmsReceiver extends BroadcastReceiver{

    private static final int MAX_CODE_SIZE = 4;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Returns early unless the intent is an SMS-received broadcast and a registration
        // controller exists.
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) ||
        		GClientRegistrationController.isCreated() == false) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null)
                return;

            for (Object pdu : pdus) {
                SmsMessage message;
                // From API 23 the PDU is decoded with the "format" extra from the same bundle;
                // older versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = bundle.getString("format");
                    message = SmsMessage.createFromPdu((byte[]) pdu, format);
                } else {
                    message = SmsMessage.createFromPdu((byte[]) pdu);
                }
                if (shouldIgnoreMessage(message.getDisplayOriginatingAddress(), message.getDisplayMessageBody())) {
                    continue;
                }
                String codeFromSms = getCodeFromSms(message.getDisplayMessageBody());
                // Each message checks again that the controller exists before getInstance is
                // called.
                if (Utils.checkString(codeFromSms) && GClientRegistrationController.isCreated()) {
                	GClientRegistrationController controller = GClientRegistrationController.getInstance(null);
                	if (controller.getModel() != null && Utils.checkString(controller.getModel().nationalNumber)) {
                		controller.codeReceived(codeFromSms);
                	}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first run of MAX_CODE_SIZE consecutive digits, and each non-digit clears the
     * run. For example, "code 98765" gives "9876". With no full run, the digits after the last
     * non-digit are returned: "A12B3" gives "3", and a body ending in a letter gives "".
     */
    private String getCodeFromSms(String body) {
    	String code = "";
    	if (body != null) 	{
    		for (char t : body.toCharArray()) {
    			if (Character.isDigit(t)) {
    				code += t;
    				if (MAX_CODE_SIZE == code.length()) {
    					return code;
    				}
    			} else {
    				code = "";
    			}
    		}
    	}

    	return code;
    }

    /**
     * A message is kept only when the sender contains one of the listed keywords or the body
     * mentions "belmedex", case-insensitively. Empty input or an exception means it is ignored.
     */
    private boolean shouldIgnoreMessage(String senderName, String smsMsg) {
        boolean shouldIgnore = true;
        try {
            if (!Utils.checkString(senderName) || !Utils.checkString(smsMsg))
                return true;
            // Both sides are lower-cased, so a sender such as "BelMedex" matches as well.
            shouldIgnore = !(senderName.toLowerCase().contains("nexmo") ||
                    senderName.toLowerCase().contains("belmedex") ||
                    senderName.toLowerCase().contains("verify") ||
                    smsMsg.toLowerCase().contains("belmedex"));
        } catch (Exception ex) {
        }
        return shouldIgnore;
    }

	/**
	 * Matches the same single action that onReceive checks.
	 */
	public static IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		return filter;
	}

}
