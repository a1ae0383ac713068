/*
 * Holds a Context only to reach the three string resources. parse never throws, because every JSON
 * problem falls through to the unknown-answer text.
 */
package com.brivavio.sledtool.result.upload;

import android.content.Context;

import com.brivavio.sledtool.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the results server's answer into the text the upload dialog shows. The server answers
 * {"result":"ok","saved":N} when it keeps the results and {"result":"refused","reason":"..."}
 * when it does not; anything else is shown as it came.
 */
public class ResultParser {
	private Context context;

	public ResultParser(Context context) {
		this.context = context;
	}

	public String parse(String response) {
		try {
			JSONObject answer = new JSONObject(response);
			String result = answer.optString("result");
			if ("ok".equals(result)) {
				// getInt throws when "saved" is missing or is not a number, so such an "ok" answer
				// is shown raw through the unknown-answer text.
				return context.getString(R.string.upload_ok, answer.getInt("saved"));
			}
			if ("refused".equals(result)) {
				return context.getString(R.string.upload_refused, answer.optString("reason"));
			}
		} catch (JSONException e) {
			// not the server's JSON: shown as it came
		}
		return context.getString(R.string.upload_unknown, response);
	}
}
