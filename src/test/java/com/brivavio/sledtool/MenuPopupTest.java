package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The main menu (R.id.imb_setting): battery information and exit, with the sled connected. */
@RunWith(RobolectricTestRunner.class)
public class MenuPopupTest {
	private Application app;
	private Sled sled;
	private MainActivity activity;
	private UhfDevice device;

	/** Static state that Robolectric keeps between tests (and test classes) of one class loader. */
	private static void resetStatics() {
		ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "connectedAddress", null);
		ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new Fragment[] {
				new SeekFragment(), new ScanFragment(), new ReadWriteFragment(), new UhfFragment(),
				new BarcodeFragment(), new DeviceFragment(), new SettingsFragment()});
		com.brivavio.sledtool.ServiceController.instance = null;
		MainActivity.connected = false;
		ReaderControl.setActive(false);
		ReaderControl.setPaused(true);
		ReaderControl.setEnabled(true);
		ReaderControl.setScanEnabled(true);
		ReaderControl.setReading(true);
		ReaderControl.setConnected(false);
		ReaderControl.setSelectedTabId(0);
	}

	@Before
	public void setUp() {
		resetStatics();
		app = RuntimeEnvironment.getApplication();
		sled = new Sled().powerOn();

		AppConfig.getInstance(app).setValue("connmode", 1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UhfService.class, service).create().startCommand(0, 1);
		device = UhfDevice.getInstance(app);
		TextView address = activity.findViewById(R.id.txt_btinfo);
		address.setText("[" + Sled.ADDRESS + "]");
		assertTrue("connected", waitFor(() -> address.getText().toString().endsWith("--connected")));
	}

	@After
	public void tearDown() {
		device.disconnect();
		sled.powerOff();
		resetStatics();
	}

	private static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Opens the menu and clicks its row at position. */
	private void menu(int position) {
		activity.findViewById(R.id.imb_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.popup.isShowing());
		ListView rows = activity.popup.getContentView().findViewById(R.id.lst_settings);
		shadowOf(rows).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryInfoShowsTheSledsFigures() {
		sled.batteryLevel = 42;
		menu(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = shadowOf(dialog).getMessage().toString();
		assertTrue(text, text.contains("：42%") && text.contains("：3950mV") && text.contains("：120mA")
				&& text.contains("：26.5"));
		assertFalse(activity.popup.isShowing());
	}

	@Test
	public void exitStopsReadingDisconnectsStopsServiceAndFinishes() {
		sled.addTag("E20000112233445566778899", "E2801100", "0000", "00000000");
		sled.pressTrigger();
		assertTrue("reading", waitFor(sled::reading));

		menu(2);
		assertFalse(sled.reading());
		assertFalse(device.btConnected);
		assertFalse(ReaderControl.isConnected());
		assertEquals(UhfService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(0, AppConfig.getInstance(app).connMode);
	}
}
