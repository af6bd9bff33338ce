package com.melvivan.aniost.net;

import android.content.Context;

import java.util.ArrayList;

/** Makes the server requests of one screen, so they can all be cancelled together. */
public class ApiClient {
	Context context;
	ArrayList<ApiRequest> requests = new ArrayList<>();

	public ApiClient(Context context) {
		this.context = context;
	}

	public ApiRequest createRequest(int actionId, ApiRequest.ApiListener listener) {
		ApiRequest request = new ApiRequest(context, actionId, listener);
		requests.add(request);
		return request;
	}

	public void cancelAll() {
		for (ApiRequest request : requests)
			request.cancel(true);
		requests.clear();
	}
}
