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
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavio.sledtool.result.ResultStore;
import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.ResultServer;
import com.brivavio.stubs.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The factory test screen, opened from the settings tab: the 10 s inventory, the 33 dBm write,
 * results kept across restarts, and the exit dialog (clear, keep, upload).
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryTestActivityTest {

	private Application app;
	private Sled sled;
	private MainActivity activity;
	private UhfDevice device;
	private Intent factoryIntent;
	private ActivityController<FactoryTestActivity> controller;
	private FactoryTestActivity factory;
	private ResultServer server;

	@Before
	public void setUp() {
		// Static state kept from other tests of this class loader.
		ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
		ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "connectedAddress", null);
		ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new Fragment[] {
				new SeekFragment(), new ScanFragment(), new ReadWriteFragment(), new UhfFragment(),
				new BarcodeFragment(), new DeviceFragment(), new SettingsFragment()});
		ServiceController.instance = null;
		MainActivity.connected = false;
		ReaderControl.setConnected(false);
		ReaderControl.setActive(false);
		ReaderControl.setSelectedTabId(0);
		app = RuntimeEnvironment.getApplication();
		sled = new Sled().powerOn();
		server = null;
		device = UhfDevice.getInstance(app);

		AppConfig.getInstance(app).setValue("connmode", 1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(UhfService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		TextView address = activity.findViewById(R.id.txt_btinfo);
		address.setText("[" + Sled.ADDRESS + "]");
		assertTrue("connected", waitFor(() -> address.getText().toString().endsWith("--connected")));
		click(R.id.rb_settings);
		click(R.id.btn_test);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(password).getView()).setText("888888");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started;
		do {
			started = shadowOf(activity).getNextStartedActivity();
		} while (!FactoryTestActivity.class.getName().equals(started.getComponent().getClassName()));
		factoryIntent = started;
		open();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		device.disconnect();
		sled.powerOff();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 3000);
	}

	private static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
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

	/** Starts the factory screen as the settings tab asked (again after a restart). */
	private void open() {
		controller = Robolectric.buildActivity(FactoryTestActivity.class, factoryIntent).setup();
		factory = controller.get();
		idle();
	}

	private void restart() {
		controller.pause().stop().destroy();
		open();
	}

	private String status(int id) {
		return ((TextView) factory.findViewById(id)).getText().toString();
	}

	/** Presses a test button and waits for its status to change from what it showed. */
	private String run(int button, int status) {
		String before = status(status);
		factory.findViewById(button).performClick();
		assertTrue("test ran", waitFor(() -> !status(status).equals(before), 15000));
		return status(status);
	}

	/** Back, then a button of the exit dialog. */
	private void exitWith(int button) {
		factory.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	@Test
	public void taggedRunPassesKeepsResultsAcrossRestartAndUploadsThenClears() throws Exception {
		sled.addTag("E20000001122334455667788", "E2801100200011223344", "0011223344556677", "00000000");
		String pass = factory.getString(R.string.pass);
		assertEquals(pass, run(R.id.btn_inv, R.id.txt_inv_status));
		assertTrue(status(R.id.txt_epc_data), status(R.id.txt_epc_data).contains("E20000001122334455667788"));
		assertEquals(pass, run(R.id.btn_33write, R.id.txt_33write_status));
		assertTrue(ReaderControl.isActive());   // the screen takes the tags itself

		restart();
		assertEquals(pass, status(R.id.txt_inv_status));
		assertEquals(pass, status(R.id.txt_33write_status));
		assertEquals(factory.getString(R.string.notest), status(R.id.txt_30write_status));

		server = new ResultServer(factory.getString(R.string.upload_url));   // the results server
		server.start();
		exitWith(AlertDialog.BUTTON_NEUTRAL);
		String answer = factory.getString(R.string.upload_ok, 9);
		assertTrue("server answered", waitFor(() -> answer.equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertEquals(1, server.received().size());
		assertFalse(factory.isFinishing());

		exitWith(AlertDialog.BUTTON_POSITIVE);
		assertTrue(factory.isFinishing());
		assertTrue(ResultStore.loadResults(app).isEmpty());
		restart();
		assertEquals(factory.getString(R.string.notest), status(R.id.txt_inv_status));
	}

	@Test
	public void runWithoutTagFailsAndCancelKeepsTheResults() {
		String fail = factory.getString(R.string.fail);
		assertEquals(fail, run(R.id.btn_inv, R.id.txt_inv_status));
		assertEquals(fail, run(R.id.btn_33write, R.id.txt_33write_status));

		exitWith(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(factory.isFinishing());
		assertEquals(2, ResultStore.loadResults(app).get("33Inventory").status);
	}
}
