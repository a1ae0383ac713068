package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UhfServiceTest {

	private static final String EPC = "E20012345678901234567890";

	private Application app;
	private AppConfig config;
	private Sled sled;
	private ServiceController<UhfService> service;
	private final List<String> received = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		// Singletons would otherwise keep the previous test's context and driver.
		ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
		ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
		com.brivavio.sledtool.ServiceController.instance = null;
		ReaderControl.setActive(false);
		ReaderControl.setPaused(true);
		ReaderControl.setEnabled(true);
		ReaderControl.setScanEnabled(true);
		ReaderControl.setReading(true);
		ReaderControl.setConnected(false);

		app = RuntimeEnvironment.getApplication();
		config = AppConfig.getInstance(app);
		config.setValue("prefix", "P-");
		config.setValue("suffix", "-S");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getStringExtra(config.devDataKey));
			}
		}, new IntentFilter(config.devBroadcast));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (sled != null) {
			sled.powerOff();
		}
	}

	/** Starts the service and connects it to a sled holding one tag. */
	private void connect() {
		sled = new Sled().powerOn();
		sled.addTag(EPC, "E2801100", "0000", "00000000");
		service = Robolectric.buildService(UhfService.class).create().startCommand(0, 1);
		UhfDevice.getInstance(app).connect(Sled.ADDRESS, 5000);
		assertTrue("connected", waitFor(ReaderControl::isConnected));
	}

	private boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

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
		assertTrue(broadcastSent(UhfService.ACTION_STATUS));

		app.sendBroadcast(new Intent(config.devStart));
		assertTrue("inventory started", waitFor(sled::reading));
		assertTrue(broadcastSent(UhfService.ACTION_START));
		assertTrue("tag data broadcast", waitFor(() -> !received.isEmpty()));
		assertEquals("P-" + EPC + "-S\n", received.get(0));

		app.sendBroadcast(new Intent(config.devStop));
		assertTrue("inventory stopped", waitFor(() -> !sled.reading()));
		assertTrue(broadcastSent(UhfService.ACTION_STOP));
	}

	@Test
	public void nothingBroadcastWhileInAppScreenActive() {
		connect();
		ReaderControl.setActive(true);

		sled.pressTrigger();
		assertTrue("tags reach TagCache", waitFor(() -> !TagCache.getInstance(app).getEpcs().isEmpty()));
		// A few more report rounds, each of which the service sees.
		sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
	}

	@Test
	public void barcodeBroadcastWithEnter() {
		connect();

		sled.scanBarcode("12345");
		assertTrue("barcode broadcast", waitFor(() -> !received.isEmpty()));
		assertEquals("12345\n", received.get(0));
	}

	@Test
	public void bootStartsServiceOnlyWhenBootStartOn() {
		config.setValue("bootstart", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UhfService.class.getName(), started.getComponent().getClassName());

		config.setValue("bootstart", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
