/*
 * Acts only on the boot-completed broadcast and returns at once for any other action. The
 * component toggle runs on every boot, while starting the service depends on the bootStart setting
 * read from AppConfig.
 */
package com.brivavio.sledtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On boot, enables the main activity for a UHF module and starts UhfService when boot start is on.
 */
public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}
		LogUtil.logInfo(TAG, "onReceive: " + intent.getAction());
		UhfComponentToggle.enableForUhf(context);
		if (AppConfig.getInstance(context.getApplicationContext()).bootStart) {
			ServiceController.getInstance().startService(context, UhfService.class);
		}
	}
}
