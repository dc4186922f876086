package com.belmedex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps its "referrer" extra, a URL-encoded
 * query string such as "pcode%3Dabc%26target%3Dpro", decoded in Settings. The registration screens read it back as a
 * map.
 */
public class VCampaignTrackingReceiver extends BroadcastReceiver {

	private static final String KEY_REFERRER = "key_install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null)
			return;
		Settings.tryInit(context);
		Settings.getInstance().setString(KEY_REFERRER, Uri.decode(referrer));
	}

	/**
	 * An empty map while no referrer has been received. A parameter without a value maps to "".
	 */
	public static Map<String, String> retrieveReferralParams(Context context) {
		Settings.tryInit(context);
		Map<String, String> params = new HashMap<String, String>();
		String referrer = Settings.getInstance().getString(KEY_REFERRER, "");
		if (TextUtils.isEmpty(referrer))
			return params;
		for (String pair : referrer.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				params.put(pair, "");
			else
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}
}
