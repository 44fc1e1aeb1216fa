/*
 * Turns one speech-to-text result JSON into plain text.
 */
package com.evtatra.voicechat.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * 解析一条听写结果: 取每个ws中第一个cw的w并连接; 无法解析时返回""
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only the first candidate of each word is kept; an empty cw or a missing key
				// turns the whole result into an empty string.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			return "";
		}
		return ret.toString();
	}
}
