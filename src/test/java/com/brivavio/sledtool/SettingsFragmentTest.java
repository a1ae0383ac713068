/*
 * Checks the settings tab against the AppConfig singleton. Switches, text fields, choice dialogs
 * and radios must write their field at once, and some also reach the sled. The defaults button
 * must put both the fields and the views back. setUp connects, opens the tab and waits for the
 * end-character label to read ENTER, which shows the tab has loaded. pick and password wrap the
 * two kinds of dialog the tab opens. Developer options and the factory test screen open only once
 * the password dialog accepts.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: the app's output settings, developer options and the factory test entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AppHarness {

	private AppConfig settings;

	@Before
	public void setUp() {
		startConnected();
		click(R.id.rb_settings);
		settings = AppConfig.getInstance(app);
		assertTrue("tab loaded", waitFor(() -> text(R.id.txt_end_char).equals("ENTER")));
	}

	/** Picks an item of the single-choice dialog the click opened. */
	private AlertDialog pick(int id, int item) {
		click(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem picks by zero-based position; idle lets the choice be stored and the label
		// redrawn.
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
		// One click each must leave sound and vibrate off and boot start on.
		click(R.id.swt_playsound);
		click(R.id.swt_vibrate);
		click(R.id.swt_bootstart);
		assertFalse(settings.playSound);
		assertFalse(settings.vibrate);
		assertTrue(settings.bootStart);
		// After two clicks the switch must end on, with sled parameter 0x81A7 set to 1 to match.
		click(R.id.swt_go_stop);
		click(R.id.swt_go_stop);
		assertTrue(settings.goStop);
		assertEquals(1, sled.param(0x81A7)[0]);

		click(R.id.btn_prefix);
		type(R.id.edt_prefix, "P-");
		// The prefix is stored only when the button is clicked the second time, after typing.
		click(R.id.btn_prefix);
		assertEquals("P-", settings.prefix);

		// The stored value is the item's index: item 2 of the end-character list shows as TAB, and
		// item 1 of the interval list shows as SPACE.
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
		// The end-character-on-emulation row is visible in focus send mode (0) and hidden in
		// broadcast mode (1).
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
		// The key dialog takes the next key pressed; F1 must be stored as "59" and shown by its
		// name.
		keyDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("59", settings.scanKey);
		assertEquals("F1", text(R.id.tv_scan_key));

		// Defaults reset the fields and the views together: an empty prefix, end character 3 shown
		// as ENTER, and scan key 250 shown as Scan.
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
	public void restoreDefaultsClearsTheInventoryFilter() {
		click(R.id.rb_inventory);
		click(R.id.rb_filter);
		// Typing a match text on the inventory tab turns the filter on in AppConfig; the defaults
		// button on the settings tab must turn it off and empty the text.
		type(R.id.ed_select, "E200");
		assertTrue(settings.isFilter);
		assertEquals("E200", settings.filterString);
		click(R.id.rb_settings);
		click(R.id.btn_def);
		assertFalse(settings.isFilter);
		assertEquals("", settings.filterString);
	}

	@Test
	public void developerOptionsAndFactoryTestNeedThePassword() {
		password(R.id.btn_developer, "123456");
		assertEquals(activity.getString(R.string.msg_psw_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_developer).getVisibility());
		password(R.id.btn_developer, "888888");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_developer).getVisibility());
		// The surrounding spaces must be trimmed from the broadcast action before it is saved.
		type(R.id.et_action_send, " my.scan.data ");
		click(R.id.btn_dev_save);
		assertEquals("my.scan.data", settings.devBroadcast);

		ShadowToast.reset();
		// Drains the activities already started, so the next getNextStartedActivity shows only
		// what the test button starts.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what MainActivity started (the permission request)
		}
		password(R.id.btn_test, "000000");
		assertEquals(activity.getString(R.string.msg_psw_error), ShadowToast.getTextOfLatestToast());
		// A wrong password shows the error toast and starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		password(R.id.btn_test, "888888");
		Intent factory = shadowOf(activity).getNextStartedActivity();
		// The accepted password opens FactoryTestActivity.
		assertEquals(FactoryTestActivity.class.getName(), factory.getComponent().getClassName());
	}
}
