package com.brivavio.sledtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.Spinner;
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

/** The device tab: the sled's own settings, versions and factory defaults. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

	private Application app;
	private Sled sled;
	private MainActivity activity;
	private UhfDevice device;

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
		ReaderControl.setEnabled(true);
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
		click(R.id.rb_device);
		// The tab reads the sled's switches and versions when it shows.
		assertTrue("tab loaded", waitFor(() -> text(R.id.txt_sledver).equals("Sled Version: SLED-1.0.6")));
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

	private boolean checked(int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void tabShowsSledFiguresAndSettingsReachTheSled() {
		// UhfService hands nothing to other apps while this tab is shown.
		assertFalse(ReaderControl.isEnabled());
		assertEquals("UHF Version: 3.1.0.6", text(R.id.txt_uhfver));
		assertTrue(checked(R.id.swt_sledsound));
		assertTrue(checked(R.id.swt_stop_onup));
		assertFalse(checked(R.id.swt_main_scankey));
		assertFalse(checked(R.id.swt_continue_scan));

		click(R.id.btn_BTread);
		assertEquals("Sled", text(R.id.edt_BTname));
		assertTrue(checked(R.id.rb_defaultBT));
		assertFalse(activity.findViewById(R.id.btn_BTwrite).isEnabled());
		click(R.id.rb_customBT);
		assertEquals(1, sled.param(0x8091)[0]);
		type(R.id.edt_BTname, "Dock7");
		click(R.id.btn_BTwrite);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Dock7", device.getSledName());

		click(R.id.btn_SNread);
		assertEquals("SLD2024000001", text(R.id.edt_SNname));
		click(R.id.btn_addrread);
		assertEquals(Sled.ADDRESS, text(R.id.edt_addrname));

		click(R.id.btn_getsleep);
		assertEquals("300", text(R.id.edt_sleep));
		type(R.id.edt_sleep, "120");
		click(R.id.btn_setsleep);
		assertArrayEquals(new byte[] {120, 0, 0, 0}, sled.param(0x8043));

		click(R.id.swt_sledsound);
		assertEquals(0, sled.param(0x81A3)[0]);
		click(R.id.swt_continue_scan);
		assertEquals(2, device.getScanParams(1));

		((Spinner) activity.findViewById(R.id.sp_lang)).setSelection(1);
		click(R.id.btn_setlang);
		assertEquals(1, sled.param(0x8051)[0]);

		click(R.id.swt_filter_invisible_chars);
		assertTrue(AppConfig.getInstance(app).filterInvisibleChars);

		click(R.id.rb_settings);
		assertTrue(ReaderControl.isEnabled());
	}

	@Test
	public void factoryDefaultsRestoreTheSledAfterConfirm() {
		type(R.id.edt_volume, "3");
		click(R.id.btn_setvolume);
		assertEquals(3, sled.param(0x8049)[0]);
		type(R.id.edt_volume, "16");
		click(R.id.btn_setvolume);
		assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());

		click(R.id.btn_default);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, sled.param(0x8049)[0]);

		click(R.id.btn_default);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(8, sled.param(0x8049)[0]);
		click(R.id.btn_getvolume);
		assertEquals("8", text(R.id.edt_volume));
	}
}
