/*
 * Starts ResultServer on the port and path of the app's upload_url and uploads through
 * ResultStore. The callback turns the server's answer into dialog text with ResultParser, and the
 * upload helper waits for it by idling the main looper. The single test expects the text for a
 * refusal with reason "no results", which ResultServer gives for an empty JSON array, and expects
 * the server to have kept no body.
 */
package com.brivavio.sledtool.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivavio.sledtool.R;
import com.brivavio.sledtool.result.upload.ResultParser;
import com.brivavio.stubs.ResultServer;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ResultServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server with an empty received list, and stopServer frees the port
		// for the next one.
		server = new ResultServer(context.getString(R.string.upload_url));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Uploads and waits for the callback on the main looper; gives the dialog's text. */
	private String upload() throws InterruptedException {
		// A one-element array lets the anonymous callback hand back its text; it stays null until
		// a callback has run.
		final String[] text = new String[1];
		ResultStore.uploadResults(context, new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				text[0] = "error: " + e;
			}

			@Override
			public void onResponse(String response, int id) {
				text[0] = new ResultParser(context).parse(response);
			}
		});
		// StringCallback posts its callbacks to the main looper, so the loop idles that looper
		// every 20 ms to let them run, and it gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (text[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Still null if neither callback ran within the 10 seconds, which the assertEquals then
		// reports as a mismatch.
		return text[0];
	}

	@Test
	public void uploadOfNothingShowsServerRefusal() throws Exception {
		// The 400 refusal still reaches onResponse because StringCallback passes the body of any
		// HTTP answer there, and ResultParser turns it into the upload_refused text.
		assertEquals(context.getString(R.string.upload_refused, "no results"), upload());
		assertTrue(server.received().isEmpty());
	}
}
