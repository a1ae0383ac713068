/*
 * Lives as a sticky started service. onCreate wires one UhfCallback into the shared UhfDevice,
 * every onStartCommand re-reads AppConfig and rebuilds the action receiver when needed, and
 * onDestroy undoes both. Driver callbacks use ReaderControl's flags to decide whether data belongs
 * to another app. output() is the single exit: it either broadcasts the data or types it through a
 * one-thread executor.
 */
package com.brivavio.sledtool;

import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brivavio.sleduhf.DecodeInfo;
import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfCallback;
import com.brivavio.sleduhf.UhfDevice;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's scan engine. Relays the connection status, fills TagCache from the sled's tag reports,
 * answers the start/stop actions of other apps and sends tag and barcode data to other apps, as a
 * broadcast (send mode 1) or typed into the focused field (send mode 0).
 */
public class UhfService extends Service {

	private static final String TAG = "UhfService";

	/**
	 * Broadcast for every connection status the driver reports, with the raw value in the "status"
	 * extra.
	 */
	public static final String ACTION_STATUS = "com.brivavio.uhftool.service.BT";
	/**
	 * These two are sent only after the sled accepts a start or stop requested through
	 * ActionReceiver.
	 */
	public static final String ACTION_START = "com.brivavio.uhftool.service.start";
	public static final String ACTION_STOP = "com.brivavio.uhftool.service.stop";

	AppConfig settings;
	TagCache tagCache;
	UhfDevice uhfDevice;

	ActionReceiver actionReceiver;
	// The action names actionReceiver is registered for
	String startAction;
	String stopAction;

	// Key injection must not run on the main thread and blocks until the keys are handled, so
	// typed output goes through one worker thread, in order.
	ExecutorService typingExecutor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		settings = AppConfig.getInstance(this);
		tagCache = TagCache.getInstance(this);
		uhfDevice = UhfDevice.getInstance(this);
		// The executor is created before the callback is registered, because a tag report can
		// reach output() as soon as registration is done.
		typingExecutor = Executors.newSingleThreadExecutor();
		uhfDevice.registerUhfCallback(uhfCallback);
		LogUtil.logInfo(TAG, "******onCreate");
	}

	/**
	 * Runs for every startService, including ServiceController.resume(): reloads the settings and
	 * registers the action receiver again when the start/stop action names changed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings are reloaded first, so the comparison below sees the current start and stop
		// action names.
		settings.loadFromPreferences();
		if (actionReceiver == null || !settings.devStart.equals(startAction)
				|| !settings.devStop.equals(stopAction)) {
			if (actionReceiver != null) {
				// The old receiver is unregistered first so the previous action names stop
				// reaching this service.
				unregisterReceiver(actionReceiver);
			}
			actionReceiver = new ActionReceiver();
			startAction = settings.devStart;
			stopAction = settings.devStop;
			IntentFilter filter = new IntentFilter();
			filter.addAction(startAction);
			filter.addAction(stopAction);
			registerReceiver(actionReceiver, filter);
		}
		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The callback is removed first, so no new driver report is routed to output() once the
		// executor is shut down.
		uhfDevice.unregisterUhfCallback(uhfCallback);
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
		// shutdown lets text that is already queued finish typing, but accepts no new work.
		typingExecutor.shutdown();
		LogUtil.logInfo(TAG, "******onDestroy");
		super.onDestroy();
	}

	/**
	 * Sends data to other apps as the send mode says, then gives the read feedback.
	 */
	private void output(final String data) {
		// Any mode other than 1 types the text. The broadcast carries the data under the extra key
		// set in the settings.
		if (settings.sendMode == 1) {
			Intent intent = new Intent(settings.devBroadcast);
			intent.putExtra(settings.devDataKey, data);
			sendBroadcast(intent);
		} else {
			// A single thread keeps typed strings in arrival order, so two barcodes read quickly
			// are typed one after the other, never interleaved.
			typingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Reaches another app's window only with INJECT_EVENTS (a system app);
						// otherwise this throws a SecurityException, which is logged.
						new Instrumentation().sendStringSync(data);
					} catch (Exception e) {
						LogUtil.logException(TAG, "sendStringSync failed", e);
					}
				}
			});
		}
		// Feedback plays in both modes. For typed output it can play before typing has finished,
		// because the typing is queued.
		tagCache.playFeedback();
	}

	/**
	 * Called on the driver's receive thread.
	 */
	private UhfCallback uhfCallback = new UhfCallback() {

		@Override
		public void onGetBtInfo(BluetoothDevice device) {
		}

		@Override
		public void onDecodeComplete(DecodeInfo info) {
			// A barcode goes out only when no in-app data screen is in front, neither the device
			// tab nor the barcode config tab is shown, and a barcode was actually decoded.
			if (!ReaderControl.isPaused() || !ReaderControl.isEnabled()
					|| !ReaderControl.isScanEnabled() || info.barcode == null) {
				return;
			}
			// Converted before stripped, as the scan tab does.
			String barcode = info.barcode;
			if (settings.convertInvisibleChars)
				barcode = HexUtils.escapeControlChars(barcode);
			if (settings.filterInvisibleChars)
				barcode = HexUtils.stripControlChars(barcode);
			// When filtering is on, a barcode made only of control characters ends up empty here,
			// and then nothing is sent.
			if (barcode.isEmpty()) {
				return;
			}
			if (settings.devAddEnter)
				barcode += "\n";
			output(barcode);
		}

		@Override
		public void onGetScanKeyMode(int mode) {
		}

		@Override
		public void onGetTagsId(List<EPC> tags) {
			// The cache is loaded for every report before the checks, so in-app screens still see
			// tags that are not sent out.
			tagCache.loadData(tags);
			if (tags == null || tags.isEmpty()) {
				return;
			}
			// Tags go to other apps only while no in-app screen consumes them.
			if (!ReaderControl.isActive() && ReaderControl.isPaused()
					&& ReaderControl.isEnabled() && ReaderControl.isReading()) {
				// An empty string from buildOutput means there is nothing to send for this report.
				String data = tagCache.buildOutput();
				if (!data.isEmpty()) {
					output(data);
				}
			}
		}

		@Override
		public void onGetConnectStatus(int status) {
			LogUtil.logInfo(TAG, "onGetConnectStatus: " + status);
			// 0 is Bluetooth connected and 1 USB connected; -1, -2 and -3 are disconnects.
			if (status == UhfDevice.STATUS_CONNECTED || status == UhfDevice.STATUS_USB_CONNECTED) {
				ReaderControl.setConnected(true);
			} else if (status < 0) {
				ReaderControl.setConnected(false);
			}
			// The broadcast goes out for every status, including those that leave the connected
			// flag unchanged, such as any value above 1.
			Intent intent = new Intent(ACTION_STATUS);
			intent.putExtra("status", status);
			sendBroadcast(intent);
		}
	};

	/**
	 * Starts and stops an inventory for other apps, only while the sled is connected and no in-app
	 * screen uses it.
	 */
	class ActionReceiver extends BroadcastReceiver {
		/**
		 * The receiver runs on the main thread, so the driver calls below block it until the sled
		 * answers or times out.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logInfo(TAG, "onReceive: " + action);
			// Any one of these makes the request a no-op: no link, the device tab shown, offline
			// mode, or an in-app screen using the reader.
			if (!ReaderControl.isConnected() || !ReaderControl.isEnabled()
					|| !ReaderControl.isReading() || ReaderControl.isActive()) {
				return;
			}
			if (action.equals(startAction)) {
				// A new inventory for another app outputs every tag it reads, also those read
				// before.
				tagCache.clear();
				// Waits up to 1.2 s for the answer. ACTION_START is sent only when inventoryStart
				// returns true.
				if (uhfDevice.inventoryStart()) {
					sendBroadcast(new Intent(ACTION_START));
				}
			} else if (action.equals(stopAction)) {
				// Waits up to 4 s for the answer, and ACTION_STOP is sent only after a successful
				// one.
				if (uhfDevice.inventoryStop()) {
					sendBroadcast(new Intent(ACTION_STOP));
				}
			}
		}
	}
}
