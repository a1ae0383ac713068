/*
 * Tests the barcode tab with the sled connected. Each symbology button opens its panel, and the
 * panel's switch, length range and check-mode spinner write scan parameters, which are then read
 * back from the device. The min and max inputs are checked before anything is sent, and the
 * scan-enabled flag stays off while the tab is shown.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The barcode config tab: symbology switches, length ranges and the Code 11 check mode. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFragmentTest extends AppHarness {

	@Before
	public void setUp() {
		// Each test starts connected on the barcode tab, with no symbology panel open until its
		// button is clicked.
		startConnected();
		click(R.id.rb_barcode);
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

		// The switch starts checked, so one click turns it off and the parameter read back becomes
		// 0.
		click(R.id.swt_code11_en);
		assertEquals(0, device.getScanParams(2817));

		type(R.id.edt_code11_min, "4");
		type(R.id.edt_code11_max, "20");
		click(R.id.btn_code11_setlen);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		// Min and max go to separate parameters: 4 comes back from 2819 and 20 from 2818.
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
		// Three refusals follow in a row: min above max (30 > 20), a max too long for an int, and
		// an empty min. None of them changes the stored lengths, which stay 0.
		type(R.id.edt_code39_min, "30");
		type(R.id.edt_code39_max, "20");
		click(R.id.btn_code39_setlen);
		assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
		type(R.id.edt_code39_max, "99999999999");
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

	@Test
	public void code11CheckModeTheSpinnerCannotShowIsKeptWhenThePanelOpens() {
		assertTrue(device.setScanParams(2820, 5));
		click(R.id.btn_code11);
		assertEquals(5, device.getScanParams(2820));
	}
}
