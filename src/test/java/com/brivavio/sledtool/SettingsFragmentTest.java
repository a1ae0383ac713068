package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The settings tab: the app's output settings, developer options and the factory test entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private Application app;
	private Sled sled;
	private MainActivity activity;
	private UhfDevice device;
	private AppConfig settings;

	@Before
	public void setUp() {
		// Static state kept from other tests of this class loader.
		ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
		ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "connectedAddress", null);
		ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new Fragment[] {
				new SeekFragment(), new ScanFragment(), new ReadWriteFragment(), new UhfFragment(),
				new BarcodeFragment(), new DeviceFragment(), new SettingsFragment()});
		ServiceController.instance = null;
		MainActivity.connected = false;
		ReaderControl.setConnected(false);
		ReaderControl.setSelectedTabId(0);
		app = RuntimeEnvironment.getApplication();
		sled = new Sled().powerOn();
		device = UhfDevice.getInstance(app);

		AppConfig.getInstance(app).setValue("connmode", 1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(UhfService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		TextView address = activity.findViewById(R.id.txt_btinfo);
		address.setText("[" + Sled.ADDRESS + "]");
		assertTrue("connected", waitFor(() -> address.getText().toString().endsWith("--connected")));
		click(R.id.rb_settings);
		settings = AppConfig.getInstance(app);
		assertTrue("tab loaded", waitFor(() -> text(R.id.txt_end_char).equals("ENTER")));
	}

	@After
	public void tearDown() {
		device.disconnect();
		sled.powerOff();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 3000;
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

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks an item of the single-choice dialog the click opened. */
	private AlertDialog pick(int id, int item) {
		click(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		idle();
		return dialog;
	}

	/** Types into the password dialog the click opened and confirms. */
	private void password(int id, String text) {
		click(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void choicesAreStoredShownAndRestoredToDefaults() {
		click(R.id.swt_playsound);
		click(R.id.swt_vibrate);
		click(R.id.swt_bootstart);
		assertFalse(settings.playSound);
		assertFalse(settings.vibrate);
		assertTrue(settings.bootStart);
		click(R.id.swt_go_stop);
		click(R.id.swt_go_stop);
		assertTrue(settings.goStop);
		assertEquals(1, sled.param(0x81A7)[0]);

		click(R.id.btn_prefix);
		type(R.id.edt_prefix, "P-");
		click(R.id.btn_prefix);
		assertEquals("P-", settings.prefix);

		AlertDialog endChars = pick(R.id.txt_end_char, 2);
		assertArrayEquals(AppConfig.endCharOptions, shadowOf(endChars).getItems());
		assertEquals(2, settings.endChar);
		assertEquals("TAB", text(R.id.txt_end_char));
		assertArrayEquals(AppConfig.intervalCharOptions, shadowOf(pick(R.id.txt_interval_char, 1)).getItems());
		assertEquals(1, settings.intervalChar);
		assertEquals("SPACE", text(R.id.txt_interval_char));

		click(R.id.rb_tid);
		assertEquals(1, settings.partOfCard);
		click(R.id.rb_sendFocus);
		assertEquals(0, settings.sendMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_endchar_on_emu).getVisibility());
		click(R.id.rb_sendBroad);
		assertEquals(1, settings.sendMode);
		assertEquals(View.GONE, activity.findViewById(R.id.rl_endchar_on_emu).getVisibility());

		click(R.id.btn_data_start);
		type(R.id.edt_data_start, "2");
		click(R.id.btn_data_start);
		click(R.id.btn_data_len);
		type(R.id.edt_data_len, "6");
		click(R.id.btn_data_len);
		assertEquals(2, settings.dataStart);
		assertEquals(6, settings.dataLen);

		click(R.id.tv_scan_key);
		AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
		keyDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("59", settings.scanKey);
		assertEquals("F1", text(R.id.tv_scan_key));

		click(R.id.btn_def);
		assertTrue(settings.playSound);
		assertEquals("", settings.prefix);
		assertEquals(3, settings.endChar);
		assertEquals("250", settings.scanKey);
		assertEquals("", text(R.id.edt_prefix));
		assertEquals("ENTER", text(R.id.txt_end_char));
		assertEquals("Scan", text(R.id.tv_scan_key));
	}

	@Test
	public void developerOptionsAndFactoryTestNeedThePassword() {
		password(R.id.btn_developer, "123456");
		assertEquals(activity.getString(R.string.msg_psw_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_developer).getVisibility());
		password(R.id.btn_developer, "888888");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_developer).getVisibility());
		type(R.id.et_action_send, " my.scan.data ");
		click(R.id.btn_dev_save);
		assertEquals("my.scan.data", settings.devBroadcast);

		ShadowToast.reset();
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what MainActivity started (the permission request)
		}
		password(R.id.btn_test, "000000");
		assertEquals(activity.getString(R.string.msg_psw_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		password(R.id.btn_test, "888888");
		Intent factory = shadowOf(activity).getNextStartedActivity();
		assertEquals(FactoryTestActivity.class.getName(), factory.getComponent().getClassName());
	}
}
