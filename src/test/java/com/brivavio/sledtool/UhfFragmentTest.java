/*
 * Drives the UHF config tab against the sled stub. Output power, temperature and FastID are read
 * from and written to the sled. Templates are loaded through the spinner, edited, saved and made
 * current, and ParamActivity shows the figures the sled reports. setUp opens the tab, waits until
 * template 0's name shows, then sleeps so the switch and spinner listeners are attached before
 * tests click. Checks go both ways: the views after a read, and after a write the stub's raw
 * parameter bytes or UhfDevice's template. They include values that must be refused and leave the
 * sled unchanged.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavio.sleduhf.TmplParam;
import com.brivavio.sleduhf.UhfDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The UHF config tab: power, temperature, FastID, templates, help dialogs, ParamActivity. */
@RunWith(RobolectricTestRunner.class)
public class UhfFragmentTest extends AppHarness {

	@Before
	public void setUp() {
		startConnected();
		activity.findViewById(R.id.rb_uhfconfig).performClick();
		// The tab reads power, temperature, FastID and template 0 from the sled when it shows.
		assertTrue("tab loaded", waitFor(() -> text(R.id.edt_Tmplname).equals("Single")));
		// The stub starts at 30.0 dBm and a temperature of 36; later checks compare against these.
		assertEquals("30.0", text(R.id.edt_power));
		assertEquals("36", text(R.id.edt_tmp));
		sleep(100);   // the poll thread attaches the FastID and template listeners last
	}

	@Test
	public void powerTemperatureFastIdAndHelpReachTheSled() {
		type(R.id.edt_power, "26");
		click(R.id.btn_powerwrite);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		// The two bytes are low then high: 4 + 1 × 256 = 260.
		assertArrayEquals(new byte[] {4, 1}, sled.param(0x8123));     // 260 = 26.0 dBm
		// The field is blanked first, so the read must refill it from the sled.
		type(R.id.edt_power, "");
		click(R.id.btn_powerread);
		assertEquals("26.0", text(R.id.edt_power));

		type(R.id.edt_tmp, "");
		click(R.id.btn_tmpread);
		assertEquals("36", text(R.id.edt_tmp));

		click(R.id.swt_fastid);
		assertEquals(1, sled.param(0x8125)[0]);
		click(R.id.swt_fastid);
		assertEquals(0, sled.param(0x8125)[0]);

		// The FastID info view opens a dialog whose message is the FastID help text.
		click(R.id.fastid_view);
		assertEquals(activity.getString(R.string.inventory_fastid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void fastIdFollowsTheSledAfterFactoryDefaults() {
		click(R.id.swt_fastid);
		assertEquals(1, sled.param(0x8125)[0]);
		click(R.id.rb_device);
		// Factory defaults on the device tab set the FastID byte back to 0 behind this tab.
		click(R.id.btn_default);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, sled.param(0x8125)[0]);

		click(R.id.rb_uhfconfig);
		assertTrue("fast id read", waitFor(() -> !checked(R.id.swt_fastid)));
		// The sleep lets the tab reattach its switch listener after rereading, so the clicks below
		// reach the sled.
		sleep(100);
		click(R.id.swt_fastid);
		assertEquals(1, sled.param(0x8125)[0]);
		click(R.id.swt_fastid);
		assertEquals(0, sled.param(0x8125)[0]);

		UhfDevice.getInstance(app).setSledParam(7, 1);    // changed behind the tab's back
		// Leaving the tab and coming back makes it reread FastID, so the switch follows the change
		// made directly through UhfDevice.
		click(R.id.rb_device);
		click(R.id.rb_uhfconfig);
		assertTrue("fast id reread", waitFor(() -> checked(R.id.swt_fastid)));
		sleep(100);
		assertEquals(1, sled.param(0x8125)[0]);
	}

	@Test
	public void savedTemplateTakesStoredLinkParametersAndShowsInParamScreen() {
		((Spinner) activity.findViewById(R.id.sp_TmplNum)).setSelection(2);
		// Template 2 is a user template: its parameter panel is shown and filled with what the
		// sled holds.
		assertTrue("template 2 read", waitFor(() -> text(R.id.edt_Tmplname).equals("User2")));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.parameter_lay).getVisibility());
		assertTrue(((RadioButton) activity.findViewById(R.id.rb_p1)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.rb_s0)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.rb_a)).isChecked());
		assertEquals("4 0 15", text(R.id.et_start_q) + " " + text(R.id.et_min_q) + " " + text(R.id.et_max_q));

		click(R.id.rb_p2);
		click(R.id.rb_s1);
		click(R.id.rb_b);
		// The tag focus click turns it on (1), while toggle target stays 0.
		click(R.id.swt_tag_focus);    // toggle target is left off, as the template shows it
		type(R.id.edt_Tmplname, "Dock");
		type(R.id.et_start_q, "5");
		type(R.id.et_min_q, "2");
		type(R.id.et_max_q, "9");
		click(R.id.btn_setTmpl);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());

		TmplParam kept = UhfDevice.getInstance(app).getTmplParam(2);
		assertEquals("Dock", kept.name);
		// rb_p2, rb_s1 and rb_b are kept as profile 2, session 1 and target 1.
		assertEquals(2, kept.profile);
		assertEquals(1, kept.session);
		assertEquals(1, kept.target);
		assertEquals(1, kept.tagfocus);
		assertEquals(0, kept.toggletarget);
		assertEquals(5, kept.initQ);
		assertEquals(2, kept.minQ);
		assertEquals(9, kept.maxQ);

		type(R.id.edt_Tmplname, "unsaved edit");
		// Get reloads the template from the sled, discarding the unsaved name.
		click(R.id.btn_getTmpl);
		assertEquals("Dock", text(R.id.edt_Tmplname));

		// Making the template current writes its number, 2, into sled parameter 0x81A1.
		click(R.id.btn_setTmplNum);
		assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, sled.param(0x81A1)[0]);

		click(R.id.btn_getParm);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParamActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is fed to a fresh ParamActivity. Its only content child must show the
		// saved values in the param_values layout, with target shown as B and two zeros at the
		// end.
		ParamActivity screen = Robolectric.buildActivity(ParamActivity.class, intent).setup().get();
		TextView figures = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.param_values, 2, 1, "B", 1, 0, 5, 2, 9, 0, 0),
				figures.getText().toString());
	}

	@Test
	public void outOfRangeValuesAndFixedTemplatesAreRefused() {
		// 33.5 is refused as a bad value, and the power bytes stay 44, 1: 44 + 1 × 256 = 300.
		type(R.id.edt_power, "33.5");
		click(R.id.btn_powerwrite);
		assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[] {44, 1}, sled.param(0x8123));    // still 30.0 dBm

		// Templates 0 and 1 are built in: their parameters are hidden and cannot be saved.
		assertEquals(View.GONE, activity.findViewById(R.id.parameter_lay).getVisibility());
		assertFalse(activity.findViewById(R.id.btn_setTmpl).isEnabled());

		((Spinner) activity.findViewById(R.id.sp_TmplNum)).setSelection(3);
		assertTrue("template 3 read", waitFor(() -> text(R.id.edt_Tmplname).equals("User3")));
		// A start Q of 1 below a min Q of 2 must be refused, and the stored template keeps its
		// name.
		type(R.id.et_start_q, "1");
		type(R.id.et_min_q, "2");
		click(R.id.btn_setTmpl);
		assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
		assertEquals("User3", UhfDevice.getInstance(app).getTmplParam(3).name);

		// With the sled gone the parameter screen says it did not answer.
		UhfDevice.getInstance(app).disconnect();
		click(R.id.btn_getParm);
		ParamActivity screen = Robolectric.buildActivity(ParamActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		TextView figures = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.param_no_answer), figures.getText().toString());
	}

	@Test
	public void emptyPowerIsRefused() {
		type(R.id.edt_power, "");
		click(R.id.btn_powerwrite);
		// An empty power field gets value_cannot_empty, a different toast from the one for a bad
		// value, and the sled keeps 30.0 dBm.
		assertEquals(activity.getString(R.string.value_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[] {44, 1}, sled.param(0x8123));    // still 30.0 dBm
	}

	@Test
	public void qTooLongForAnIntIsRefused() {
		((Spinner) activity.findViewById(R.id.sp_TmplNum)).setSelection(3);
		assertTrue("template 3 read", waitFor(() -> text(R.id.edt_Tmplname).equals("User3")));
		// A max Q beyond int range is refused as a bad parameter, and the template keeps maxQ 15.
		type(R.id.et_max_q, "99999999999");
		click(R.id.btn_setTmpl);
		assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
		assertEquals(15, UhfDevice.getInstance(app).getTmplParam(3).maxQ);
	}
}
