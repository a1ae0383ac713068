/*
 * Builds its only view in code and fills it once in onCreate. The values come from one blocking
 * query to the sled, so the screen does not refresh while it is open.
 */
package com.brivavio.sledtool;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brivavio.sleduhf.InvParam;
import com.brivavio.sleduhf.UhfDevice;

/**
 * Shows the sled's current inventory parameters, or that the sled did not answer.
 */
public class ParamActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView paramsText = new TextView(this);
		paramsText.setPadding(24, 24, 24, 24);
		setContentView(paramsText);

		// This runs on the main thread and waits up to 1.2 s for an answer. The result is also
		// null when the link is down or tags are being reported.
		InvParam ip = UhfDevice.getInstance(this).getInvParam();
		if (ip == null) {
			paramsText.setText(R.string.param_no_answer);
		} else {
			paramsText.setText(getString(R.string.param_values, ip.profile, ip.session,
					ip.target == 0 ? "A" : "B", ip.tagfocus, ip.toggletarget, ip.initQ, ip.minQ,
					ip.maxQ, ip.retryCount, ip.threshold));
		}
	}
}
