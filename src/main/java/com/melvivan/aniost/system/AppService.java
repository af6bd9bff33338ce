package com.melvivan.aniost.system;

import android.content.Context;

import com.melvivan.aniost.net.ApiRequest;
import com.melvivan.aniost.util.Settings;

/** Sends play events (hits) to the server while hit sending is on. */
public class AppService {

	// request 2, fire and forget
	public static void sendAction(Context context, int linkId, int event) {
		if (!Settings.isHitSend(context))
			return;
		ApiRequest request = new ApiRequest(context, 2, null);
		request.addParam("link_id", String.valueOf(linkId));
		request.addParam("event", String.valueOf(event));
		request.execute();
	}
}
