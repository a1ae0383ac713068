/*
 * Tests MainActivity's settings menu with the sled connected. menu opens the popup and clicks a
 * row by position: 1 is battery information and 2 is exit. Exit must stop reading, drop Bluetooth,
 * stop UhfService, finish the activity and set the stored connection mode back to 0.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu (R.id.imb_setting): battery information and exit, with the sled connected. */
@RunWith(RobolectricTestRunner.class)
public class MenuPopupTest extends AppHarness {
	@Before
	public void setUp() {
		startConnected();
	}

	/** Opens the menu and clicks its row at position. */
	private void menu(int position) {
		click(R.id.imb_setting);
		assertTrue(activity.popup.isShowing());
		ListView rows = activity.popup.getContentView().findViewById(R.id.lst_settings);
		shadowOf(rows).performItemClick(position);
		idle();
	}

	@Test
	public void exitFinishesThePopupsOwnActivity() {
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// A second MenuPopup made for another activity does not change which activity exit
		// finishes: MainActivity finishes and the other does not.
		new MenuPopup(other);
		menu(2);
		assertTrue(activity.isFinishing());
		assertFalse(other.isFinishing());
	}

	@Test
	public void batteryInfoShowsTheSledsFigures() {
		sled.batteryLevel = 42;
		menu(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = shadowOf(dialog).getMessage().toString();
		// Each figure follows a full-width colon, as the dialog text lays them out; the level of
		// 42 set on the sled shows as 42%.
		assertTrue(text, text.contains("：42%") && text.contains("：3950mV") && text.contains("：120mA")
				&& text.contains("：26.5"));
		assertFalse(activity.popup.isShowing());
	}

	@Test
	public void exitStopsReadingDisconnectsStopsServiceAndFinishes() {
		sled.addTag("E20000112233445566778899", "E2801100", "0000", "00000000");
		// With a tag present, pressing the trigger starts the sled reading, so exit has a running
		// inventory to stop.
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
