/*
 * Runs UhfService under Robolectric against the Sled class and checks what it broadcasts: tag and
 * barcode text under the configured data key, its status, start and stop actions, and silence
 * while ReaderControl is marked active. setUp calls the harness's reset(), stores a prefix and a
 * suffix in AppConfig, and registers a receiver that appends every data extra to received. Each
 * reading test first calls connect() and then polls sled or list state through waitFor, while the
 * boot test calls BootReceiver directly and reads Robolectric's queue of started services.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivavio.stubs.Sled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UhfServiceTest extends AppHarness {

	private static final String EPC = "E20012345678901234567890";

	private AppConfig config;
	/**
	 * The receiver appends to this in arrival order while waitFor conditions read it, so index 0
	 * is always the first data broadcast of the test.
	 */
	private final List<String> received = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		reset();
		config = AppConfig.getInstance(app);
		// With these values the EPC test expects "P-" + EPC + "-S\n", while the barcode test
		// expects a bare "12345\n", so only tag data gets the prefix and suffix.
		config.setValue("prefix", "P-");
		config.setValue("suffix", "-S");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getStringExtra gives null when the broadcast lacks the key, so even such a
				// broadcast makes received non-empty.
				received.add(intent.getStringExtra(config.devDataKey));
			}
		}, new IntentFilter(config.devBroadcast));
	}

	/** Starts the service and connects it to a sled holding one tag. */
	private void connect() {
		powerOn();
		// The four-argument addTag takes EPC, TID, user memory and access password as hex and
		// leaves the kill password zero; this one tag is what every report carries.
		sled.addTag(EPC, "E2801100", "0000", "00000000");
		// startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(UhfService.class).create().startCommand(0, 1);
		// Sled.powerOn left Robolectric handing out a usable socket for any address, and the
		// sled's own thread turns it into its Bluetooth link once the driver has connected it.
		device.connect(Sled.ADDRESS, 5000);
		assertTrue("connected", waitFor(ReaderControl::isConnected));
	}

	/**
	 * Looks at every broadcast the application has sent and matches on the action alone, so extras
	 * are not checked and any earlier send of the action also counts.
	 */
	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void devStartWhileConnectedStartsInventoryAndBroadcastsTags() {
		connect();
		// The status action is expected to have gone out by the time the connection is seen,
		// before any start command.
		assertTrue(broadcastSent(UhfService.ACTION_STATUS));

		app.sendBroadcast(new Intent(config.devStart));
		// sled.reading() is true while the sled has a read running, so this waits for the start to
		// reach the sled, not just for the service to get the broadcast.
		assertTrue("inventory started", waitFor(sled::reading));
		assertTrue(broadcastSent(UhfService.ACTION_START));
		// While a continuous inventory runs, the sled sends a tag report every 80 ms, so the first
		// data broadcast should follow within a round or two.
		assertTrue("tag data broadcast", waitFor(() -> !received.isEmpty()));
		assertEquals("P-" + EPC + "-S\n", received.get(0));

		app.sendBroadcast(new Intent(config.devStop));
		// reading() turns false once the sled takes one of its stop commands or loses its last
		// link.
		assertTrue("inventory stopped", waitFor(() -> !sled.reading()));
		assertTrue(broadcastSent(UhfService.ACTION_STOP));
	}

	@Test
	public void nothingBroadcastWhileInAppScreenActive() {
		connect();
		// Set before the trigger press so that every tag report in this test arrives while the
		// in-app screen counts as active.
		ReaderControl.setActive(true);

		// The press is queued and run on the sled's thread; read mode 0x81A5 defaults to 0, which
		// is neither once (1) nor match (2), so it starts a continuous 0x8206 inventory and
		// announces it with a frame of that id.
		sled.pressTrigger();
		// Tags reaching TagCache prove the reports were taken in, so an empty received list
		// afterwards means they were not rebroadcast, not that none were read.
		assertTrue("tags reach TagCache", waitFor(() -> !TagCache.getInstance(app).getEpcs().isEmpty()));
		// A few more report rounds, each of which the service sees.
		sleep(300);
		idle();
		assertTrue(received.isEmpty());
	}

	@Test
	public void barcodeBroadcastWithEnter() {
		connect();

		// The sled sends the text in a 0x2603 frame followed by an empty 0x2604 frame on every
		// open link.
		sled.scanBarcode("12345");
		assertTrue("barcode broadcast", waitFor(() -> !received.isEmpty()));
		// Barcode text gets only the trailing newline; the prefix and suffix from setUp are not
		// applied to it.
		assertEquals("12345\n", received.get(0));
	}

	@Test
	public void bootStartsServiceOnlyWhenBootStartOn() {
		config.setValue("bootstart", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// getNextStartedService removes the intent it returns, so the check after the second boot
		// sees only a start made by that call.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UhfService.class.getName(), started.getComponent().getClassName());

		config.setValue("bootstart", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// null means the queue is empty: no start while bootstart is off.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
