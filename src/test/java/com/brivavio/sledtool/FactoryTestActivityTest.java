/*
 * Tests FactoryTestActivity as the settings tab opens it. setUp enters the password in the dialog,
 * finds the FactoryTestActivity intent among the activities MainActivity started, and builds the
 * screen from that intent. open and restart rebuild the screen from the same intent, so results
 * can be checked after a destroy. run clicks a test button and waits up to 15 s for its status to
 * change, and exitWith drives the exit dialog that the back key shows. tearDown stops the results
 * server only if a test started one.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavio.sledtool.result.ResultStore;
import com.brivavio.stubs.ResultServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The factory test screen, opened from the settings tab: the 10 s inventory, the 33 dBm write,
 * results kept across restarts, and the exit dialog (clear, keep, upload).
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryTestActivityTest extends AppHarness {

	private Intent factoryIntent;
	private ActivityController<FactoryTestActivity> controller;
	private FactoryTestActivity factory;
	private ResultServer server;

	@Before
	public void setUp() {
		startConnected();
		click(R.id.rb_settings);
		click(R.id.btn_test);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(password).getView()).setText("888888");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started;
		// Started intents are taken in order until one names FactoryTestActivity; any that come
		// before it are skipped.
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
		// The wait is for any change rather than a given text, so the caller asserts pass or fail
		// on the returned value.
		assertTrue("test ran", waitFor(() -> !status(status).equals(before), 15000));
		return status(status);
	}

	/** Back, then a button of the exit dialog. */
	private void exitWith(int button) {
		// onKeyDown is called directly, and the latest alert dialog is taken as the exit dialog it
		// shows.
		factory.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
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

		// After a destroy and rebuild, the two finished tests still show pass and the untested 30
		// write shows notest, so the screen reloads saved results instead of starting blank.
		restart();
		assertEquals(pass, status(R.id.txt_inv_status));
		assertEquals(pass, status(R.id.txt_33write_status));
		assertEquals(factory.getString(R.string.notest), status(R.id.txt_30write_status));

		server = new ResultServer(factory.getString(R.string.upload_url));   // the results server
		server.start();
		exitWith(AlertDialog.BUTTON_NEUTRAL);
		// Once the server has answered, the dialog's message becomes upload_ok formatted with 9,
		// and the neutral button leaves the screen open.
		String answer = factory.getString(R.string.upload_ok, 9);
		assertTrue("server answered", waitFor(() -> answer.equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertEquals(1, server.received().size());
		assertFalse(factory.isFinishing());

		// The positive button clears the saved results and finishes, so a rebuilt screen shows
		// notest again.
		exitWith(AlertDialog.BUTTON_POSITIVE);
		assertTrue(factory.isFinishing());
		assertTrue(ResultStore.loadResults(app).isEmpty());
		restart();
		assertEquals(factory.getString(R.string.notest), status(R.id.txt_inv_status));
	}

	@Test
	public void backKeyLeavesOnlyThroughTheExitDialog() {
		factory.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		factory.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(factory.isFinishing());
	}

	@Test
	public void testCutShortByPauseGivesTheButtonsBackOnResume() {
		factory.findViewById(R.id.btn_inv).performClick();
		assertTrue("reading", waitFor(sled::reading));
		sleep(200);   // the worker marks its run as started once the sled answered
		// Pausing during the run cuts it short, and on resume the inventory button must be enabled
		// again.
		controller.pause().resume();
		idle();
		assertTrue(factory.findViewById(R.id.btn_inv).isEnabled());
	}

	@Test
	public void oneClickAfterPauseAndResumeGoesOnToItsSecondFrequency() {
		controller.pause().resume();
		factory.findViewById(R.id.btn_onceclick).performClick();
		// The one-click sequence has reached its second step when the sled's parameter, read as a
		// little-endian int, is 915250 and the sled is reading again. The wait allows 16 s.
		assertTrue("second step", waitFor(() -> ByteBuffer.wrap(sled.param(0x8183))
				.order(ByteOrder.LITTLE_ENDIAN).getInt() == 915250 && sled.reading(), 16000));
		controller.pause();
	}

	@Test
	public void runWithoutTagFailsAndCancelKeepsTheResults() {
		String fail = factory.getString(R.string.fail);
		assertEquals(fail, run(R.id.btn_inv, R.id.txt_inv_status));
		assertEquals(fail, run(R.id.btn_33write, R.id.txt_33write_status));

		exitWith(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(factory.isFinishing());
		// The negative button finishes without clearing, so the 33Inventory entry keeps the status
		// 2 that the failed run saved.
		assertEquals(2, ResultStore.loadResults(app).get("33Inventory").status);
	}
}
