/*
 * Delivers the body of any HTTP answer to onResponse on the main thread, whereas okhttputils by
 * default sends a status outside 200-299 to onError.
 */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Stand-in for the okhttputils StringCallback, which no registry serves. It keeps only what the app
 * calls: the two methods FactoryTestActivity overrides. Passed to okhttp's Call.enqueue, it reads
 * the answer's body as text and calls onResponse on the main thread for any HTTP answer, whatever
 * its status code (the body says whether the server took or refused the request); onError gets a
 * failure to reach the server or to read its answer. id is always 0: one request per call.
 */
public abstract class StringCallback implements Callback {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(String response, int id);

	@Override
	public void onFailure(final Call call, final IOException e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onError(call, e, 0);
			}
		});
	}

	@Override
	public void onResponse(final Call call, Response response) {
		final String body;
		try {
			body = response.body().string();
		} catch (IOException e) {
			onFailure(call, e);
			return;
		} finally {
			response.close();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onResponse(body, 0);
			}
		});
	}
}
