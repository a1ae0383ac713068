/*
 * Tests the device tab with the sled connected. setUp opens the tab and waits until the sled
 * version is shown, which marks the tab's first read as done. Each setting is then written through
 * the tab and checked either in the sled's raw parameters (sled.param) or through UhfDevice
 * getters. Bad inputs must leave the stored values as they were.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import com.brivavio.stubs.Sled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device tab: the sled's own settings, versions and factory defaults. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest extends AppHarness {

	@Before
	public void setUp() {
		startConnected();
		click(R.id.rb_device);
		// The tab reads the sled's switches and versions when it shows.
		assertTrue("tab loaded", waitFor(() -> text(R.id.txt_sledver).equals("Sled Version: SLED-1.0.6")));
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
		// Selecting the custom-name radio already stores 1 in the first byte of that parameter,
		// and it enables the write button.
		click(R.id.rb_customBT);
		assertEquals(1, sled.param(0x8091)[0]);
		type(R.id.edt_BTname, "Dock7");
		click(R.id.btn_BTwrite);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Dock7", device.getSledName());

		click(R.id.btn_SNread);
		assertEquals("SLD2024000001", text(R.id.edt_SNname));
		// An empty serial is refused with a toast, and the sled keeps its old serial.
		type(R.id.edt_SNname, "");
		click(R.id.btn_SNwrite);
		assertEquals(activity.getString(R.string.value_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("SLD2024000001", device.getSledSN());
		type(R.id.edt_SNname, "SLD2026000042");
		click(R.id.btn_SNwrite);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		click(R.id.btn_SNread);
		assertEquals("SLD2026000042", text(R.id.edt_SNname));
		click(R.id.btn_addrread);
		assertEquals(Sled.ADDRESS, text(R.id.edt_addrname));

		click(R.id.btn_getsleep);
		assertEquals("300", text(R.id.edt_sleep));
		type(R.id.edt_sleep, "120");
		click(R.id.btn_setsleep);
		// The value is stored as four bytes, least significant first, so 120 reads back as {120,
		// 0, 0, 0}.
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
		// 3 is accepted and 16 is refused. The refused write leaves 3 in place, which the cancel
		// check below relies on.
		type(R.id.edt_volume, "3");
		click(R.id.btn_setvolume);
		assertEquals(3, sled.param(0x8049)[0]);
		type(R.id.edt_volume, "16");
		click(R.id.btn_setvolume);
		assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());

		click(R.id.btn_default);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels, so the volume is still 3; only the positive button restores
		// the defaults, after which the volume is 8.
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

	@Test
	public void volumeAndOvertimeTooLongForAnIntAreRefused() {
		// An 11-digit number does not fit an int. Both fields are refused with a toast, and the
		// sled keeps its defaults: volume 8, and scan parameter 2 at 5.
		type(R.id.edt_volume, "99999999999");
		click(R.id.btn_setvolume);
		assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(8, sled.param(0x8049)[0]);
		type(R.id.edt_overtime, "99999999999");
		click(R.id.btn_setovertime);
		assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(5, device.getScanParams(2));
	}
}
