/*
 * Static helpers only, all keyed on the "factory_results" preference file. saveResults replaces
 * the whole stored array, loadResults rebuilds TestItems from it, clearResults removes it, and
 * uploadResults sends the stored text unchanged. One OkHttpClient is created lazily and shared by
 * all uploads.
 */
package com.brivavio.sledtool.result;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivavio.sledtool.R;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Keeps the factory test results in SharedPreferences, as one JSON array of items
 * ({"name", "label", "value", "status", "activity"}), and posts that array to the results server
 * at the upload_url setting.
 */
public class ResultStore {
	private static final String PREFS_NAME = "factory_results";
	private static final String KEY_RESULTS = "results";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private static OkHttpClient client;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveResults(Context context, List<TestItem> items) {
		// The array is built completely before anything is written, so a JSON error leaves the
		// previous save in place.
		JSONArray array = new JSONArray();
		try {
			for (TestItem item : items) {
				JSONObject obj = new JSONObject();
				obj.put("name", item.name);
				obj.put("label", item.label);
				obj.put("value", item.value);
				obj.put("status", item.status);
				// The screen is stored by class name so loadResults can find it again with
				// Class.forName. Items without a screen store "".
				obj.put("activity", item.activityClass == null ? "" : item.activityClass.getName());
				array.put(obj);
			}
		} catch (JSONException e) {
			Log.e("ResultStore", "save", e);
			return;
		}
		// apply writes to disk in the background, but a loadResults right after this still reads
		// the new value from the in-memory preferences.
		prefs(context).edit().putString(KEY_RESULTS, array.toString()).apply();
	}

	/**
	 * The saved items by name, in the order they were saved; empty when nothing is saved.
	 */
	public static Map<String, TestItem> loadResults(Context context) {
		Map<String, TestItem> results = new LinkedHashMap<String, TestItem>();
		String saved = prefs(context).getString(KEY_RESULTS, null);
		if (saved == null) return results;

		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Class<?> activityClass = null;
				try {
					// An empty activity string, as saved for items without a screen, also throws
					// ClassNotFoundException and leaves activityClass null.
					activityClass = Class.forName(obj.optString("activity"));
				} catch (ClassNotFoundException e) {
					// the item is still usable without its screen
				}
				// name is required: a missing name throws JSONException, which ends the loop and
				// returns the items read so far. The other fields fall back to "" or 0.
				TestItem item = new TestItem(obj.getString("name"), obj.optString("label"),
						obj.optString("value"), obj.optInt("status"), activityClass);
				// A repeated name keeps the later item's data in the earlier item's place, because
				// LinkedHashMap keeps the first insertion order when a key is put again.
				results.put(item.name, item);
			}
		} catch (JSONException e) {
			Log.e("ResultStore", "load", e);
		}
		return results;
	}

	public static void clearResults(Context context) {
		prefs(context).edit().remove(KEY_RESULTS).apply();
	}

	/**
	 * Posts the saved results ("[]" when there are none) to upload_url. okhttp runs the request on
	 * its own thread; the callback gets the answer or the error on the main thread.
	 */
	public static void uploadResults(Context context, StringCallback callback) {
		// The text is sent exactly as saveResults wrote it, with no re-encoding.
		String body = prefs(context).getString(KEY_RESULTS, "[]");
		Request request = new Request.Builder()
				.url(context.getString(R.string.upload_url))
				.post(RequestBody.create(JSON, body))
				.build();
		getClient().newCall(request).enqueue(callback);
	}

	/**
	 * synchronized, so two first uploads on different threads still create only one client.
	 */
	private static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}
}
