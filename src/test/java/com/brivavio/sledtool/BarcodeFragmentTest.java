package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The barcode config tab: symbology switches, length ranges and the Code 11 check mode. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFragmentTest {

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
		ReaderControl.setScanEnabled(true);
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
		click(R.id.rb_barcode);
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

	@Test
	public void code11SwitchLengthsAndCheckModeReachTheSled() {
		// Scanned barcodes go nowhere while this tab is shown.
		assertFalse(ReaderControl.isScanEnabled());

		click(R.id.btn_code11);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LL_code11).getVisibility());
		assertTrue(((Switch) activity.findViewById(R.id.swt_code11_en)).isChecked());
		assertEquals("0", text(R.id.edt_code11_min));
		assertEquals("0", text(R.id.edt_code11_max));

		click(R.id.swt_code11_en);
		assertEquals(0, device.getScanParams(2817));

		type(R.id.edt_code11_min, "4");
		type(R.id.edt_code11_max, "20");
		click(R.id.btn_code11_setlen);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		assertEquals(4, device.getScanParams(2819));
		assertEquals(20, device.getScanParams(2818));

		((Spinner) activity.findViewById(R.id.sp_code11_check)).setSelection(3);
		idle();
		assertEquals(3, device.getScanParams(2820));

		click(R.id.rb_settings);
		assertTrue(ReaderControl.isScanEnabled());
	}

	@Test
	public void badRangesAndClosedPanelsWriteNothing() {
		click(R.id.btn_code39);
		type(R.id.edt_code39_min, "30");
		type(R.id.edt_code39_max, "20");
		click(R.id.btn_code39_setlen);
		assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
		type(R.id.edt_code39_min, "");
		click(R.id.btn_code39_setlen);
		assertEquals(activity.getString(R.string.value_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, device.getScanParams(259));
		assertEquals(0, device.getScanParams(258));

		// A switch changed while its panel is closed is not sent.
		click(R.id.btn_code39);
		assertEquals(View.GONE, activity.findViewById(R.id.LL_code39).getVisibility());
		click(R.id.swt_code39_en);
		assertEquals(1, device.getScanParams(257));
	}
}
