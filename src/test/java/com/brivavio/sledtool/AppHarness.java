/*
 * Base class for the app's Robolectric tests. A test calls reset, powerOn and start in that order,
 * or startConnected, which adds connectByAddress, and then drives MainActivity through view, type,
 * click and waitFor. Those steps fill the protected fields, and shutDownApp reads them to tear
 * down, so a step a test never ran is skipped at teardown. Each input helper idles the main looper
 * afterwards, so UI work posted by the click or the typing has run before the next assertion.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.Sled;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the statics reset, the sled stand-in, MainActivity with its
 * UhfService, connecting by the address field, and what a person does and sees.
 */
public abstract class AppHarness {
	protected Application app;
	protected Sled sled;
	protected UhfDevice device;
	protected MainActivity activity;
	protected ServiceController<UhfService> service;

	/** Static state that Robolectric keeps between tests (and test classes) of one class loader. */
	protected static void resetStatics() {
		// Nulling each singleton's instance field makes the next getInstance build a fresh object,
		// so no config, cache or device connection carries over between tests.
		ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
		ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "connectedAddress", null);
		// The array is rebuilt with new fragments, so no test gets a fragment that was attached to
		// an earlier test's activity.
		ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new Fragment[] {
				new SeekFragment(), new ScanFragment(), new ReadWriteFragment(), new UhfFragment(),
				new BarcodeFragment(), new DeviceFragment(), new SettingsFragment()});
		com.brivavio.sledtool.ServiceController.instance = null;
		MainActivity.connected = false;
		// The ReaderControl flags go back to one fixed set of values, so a test that asserts on
		// them sees only what that test changed.
		ReaderControl.setActive(false);
		ReaderControl.setPaused(true);
		ReaderControl.setEnabled(true);
		ReaderControl.setScanEnabled(true);
		ReaderControl.setReading(true);
		ReaderControl.setConnected(false);
		ReaderControl.setSelectedTabId(0);
	}

	/** Resets the statics and takes the application. */
	protected void reset() {
		resetStatics();
		app = RuntimeEnvironment.getApplication();
	}

	/** Powers the sled stand-in on. */
	protected void powerOn() {
		sled = new Sled().powerOn();
		device = UhfDevice.getInstance(app);
	}

	/** Starts MainActivity in the given connection mode (1 Bluetooth, 2 USB) and the service it starts. */
	protected void start(int connMode) {
		// The mode is stored before MainActivity is built, so the activity already finds one
		// during setup; MainActivityTest shows that with no mode stored, a dialog asks for it.
		AppConfig.getInstance(app).setValue("connmode", connMode);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric only records the startService call that MainActivity made, so the service is
		// built here from that intent and taken through create and startCommand.
		service = Robolectric.buildService(UhfService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		idle();
	}

	/** Types the sled's address into the address field and waits until it shows connected. */
	protected void connectByAddress() {
		// The address is typed in square brackets, as the NFC and QR payloads also carry it; once
		// the link is up, the field's text ends with "--connected".
		type(R.id.txt_btinfo, "[" + Sled.ADDRESS + "]");
		assertTrue("connected", waitFor(() -> text(R.id.txt_btinfo).endsWith("--connected")));
	}

	/** The usual start: fresh statics, the sled on, MainActivity over Bluetooth, connected. */
	protected void startConnected() {
		reset();
		powerOn();
		start(1);
		connectByAddress();
	}

	/** Runs after each test class's own @After. */
	@After
	public void shutDownApp() {
		if (sled != null) {
			device.disconnect();
			device.closeUsb();
			sled.powerOff();
		}
		if (service != null) {
			service.destroy();
		}
		// Statics are reset after the test as well, so the next class finds no leftover singletons
		// even if it only builds its own activity, as MainActivityTest does.
		resetStatics();
	}

	// ---- what a person does and sees ----

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void type(int id, String s) {
		((EditText) view(id)).setText(s);
		idle();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 5000);
	}

	/**
	 * Polls every 20 ms and idles the main looper before each check, so callbacks posted from
	 * worker threads reach the views. It returns false once ms of wall-clock time pass without the
	 * condition holding; the default of 5000 ms allows about 250 polls.
	 */
	protected static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
