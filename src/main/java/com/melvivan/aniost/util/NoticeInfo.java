package com.melvivan.aniost.util;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's notice answer (request 3). */
public class NoticeInfo {
	public int code;
	public String text = "";
	public String url = "";

	// null when json is null or not a notice
	public static NoticeInfo parse(String json) {
		if (json == null)
			return null;
		try {
			JSONObject jo = new JSONObject(json);
			NoticeInfo info = new NoticeInfo();
			info.code = jo.getInt("res_code");
			info.text = jo.optString("notice");
			info.url = jo.optString("url");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
