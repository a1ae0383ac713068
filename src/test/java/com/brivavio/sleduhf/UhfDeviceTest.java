/*
 * Drives the UhfDevice driver against the Sled class over its Bluetooth link under Robolectric.
 * The tests cover a parameter round trip, a bad checksum, length limits on alias and template
 * name, a callback leaving during a tag report, a switch of address and a disconnect while the
 * link is lost. setUp clears the driver singleton and powers a new sled, each test connects
 * through connectBluetooth, which polls btConnected, and tearDown closes the driver's Bluetooth
 * and USB sides, powers the sled off and clears the singleton again.
 */
package com.brivavio.sleduhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.brivavio.stubs.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


/** The driver's frames against the sled stand-in (stubs/test/java/com/brivavio/stubs/Sled.java). */
@RunWith(RobolectricTestRunner.class)
public class UhfDeviceTest {
    private Sled sled;
    private UhfDevice device;

    @Before
    public void setUp() {
        // The driver is a singleton holding the previous test's context and adapter.
        ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
        // A new sled powers off any sled still current and puts a usable socket where Robolectric
        // hands it out.
        sled = new Sled().powerOn();
        device = UhfDevice.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The driver side is closed first, then the sled, whose powerOff waits up to two seconds
        // for its own thread to end.
        device.disconnect();
        device.closeUsb();
        sled.powerOff();
        // Cleared again so that no later test gets this test's driver.
        ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
    }

    private void connectBluetooth() throws InterruptedException {
        device.connect(Sled.ADDRESS, 5000);
        // Waits up to 100 × 20 ms, two seconds, for the sled to pick up the connected socket and
        // for the driver to set btConnected.
        for (int i = 0; i < 100 && !device.btConnected; i++) {
            Thread.sleep(20);
        }
        assertTrue("connected", device.btConnected);
    }

    /** A callback that takes nothing; a test overrides what it watches. */
    private static class Quiet implements UhfCallback {
        public void onGetBtInfo(BluetoothDevice d) {}
        public void onDecodeComplete(DecodeInfo info) {}
        public void onGetScanKeyMode(int mode) {}
        public void onGetTagsId(List<EPC> tags) {}
        public void onGetConnectStatus(int status) {}
    }

    @Test
    public void sledParamRoundTripOverBluetooth() throws Exception {
        connectBluetooth();
        // The value is written and then read back from what the sled now keeps, and a refused
        // write fails the assertTrue before the read.
        assertTrue(device.setSledParam(0, 1234));
        assertEquals(1234, device.getSledParam(0));
    }

    @Test
    public void driverRejectsAnswerWithWrongChecksum() throws Exception {
        connectBluetooth();
        // The sled flips the low bit of the next answer's checksum, so the driver drops that
        // answer and getPower gives -1.0. The following answer is intact, and the sled's default
        // power of 300 tenths of a dBm reads as 30.0.
        sled.corruptNextAnswer();
        assertEquals(-1.0f, device.getPower(), 0.0f);
        assertEquals(30.0f, device.getPower(), 0.0f);
    }

    @Test
    public void aliasLongerThanTwentyBytesIsRefused() throws Exception {
        connectBluetooth();
        // "SLD2024000001-SPARE-21" is 22 bytes, two more than the 20-byte field the sled keeps for
        // it.
        assertFalse(device.setDeviceAlias("SLD2024000001-SPARE-21"));
    }

    @Test
    public void templateNameLongerThanTwentyBytesIsRefused() throws Exception {
        connectBluetooth();
        TmplParam tp = new TmplParam();
        // 27 bytes against a 20-byte name field; slot 2 is one the sled lets be written (0 and 1
        // are built in), so only the name length is at fault.
        tp.name = "Dock door 3 inbound pallets";
        assertFalse(device.setTmplParam(2, tp));
    }

    @Test
    public void callbackLeavingDuringTagReportKeepsReportsComing() throws Exception {
        connectBluetooth();
        sled.addTag("E20000000000000000000001", "E2800000", "0000", "00000000");
        AtomicInteger reports = new AtomicInteger();
        // The first callback removes itself from inside its own report, and the test passes only
        // if the driver keeps reporting to the callbacks registered after it.
        device.registerUhfCallback(new Quiet() {
            @Override
            public void onGetTagsId(List<EPC> tags) {
                device.unregisterUhfCallback(this);  // a screen leaving while tags are reported
            }
        });
        device.registerUhfCallback(new Quiet());
        device.registerUhfCallback(new Quiet() {
            @Override
            public void onGetTagsId(List<EPC> tags) {
                reports.incrementAndGet();
            }
        });
        assertTrue(device.inventoryStart());
        // reports counts only at the third callback, so a count of 2 proves at least one report
        // came after the first callback had left; with 80 ms rounds, two seconds is ample.
        for (int i = 0; i < 100 && reports.get() < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue("tags reported", reports.get() >= 2);
        assertTrue(device.inventoryStop());
    }

    @Test
    public void connectingToAnotherAddressEndsTheFirstLink() throws Exception {
        connectBluetooth();
        // The receive thread of the first link, kept so the test can check it ends once another
        // address is connected.
        Thread first = device.receiveThread;
        // Robolectric hands every address the one socket the sled placed, so this second connect
        // reaches the same sled.
        device.connect("00:15:83:00:00:02", 5000);
        // Waits up to two seconds for the driver to replace its receive thread.
        for (int i = 0; i < 100 && device.receiveThread == first; i++) {
            Thread.sleep(20);
        }
        first.join(1000);
        assertFalse("first receiver ended", first.isAlive());
        // An answer here shows the driver talks over the new link once the old one has ended.
        assertEquals(30.0f, device.getPower(), 0.0f);
    }

    @Test
    public void disconnectWhileWaitingToReconnectStaysDisconnected() throws Exception {
        connectBluetooth();
        device.registerUhfCallback(new Quiet());      // the driver's Bluetooth receiver is on
        assertEquals(30.0f, device.getPower(), 0.0f); // an answer: the driver's read is fed by the sled
        sled.powerOff();                              // the link drops; the driver waits for ACL
        // Waits up to 250 × 20 ms, five seconds, for the driver to see the closed stream and clear
        // btConnected.
        for (int i = 0; i < 250 && device.btConnected; i++) {
            Thread.sleep(20);
        }
        assertFalse("link lost", device.btConnected);
        // Disconnecting while the driver waits for the link to come back must end that wait.
        device.disconnect();
        // A new powered sled puts a usable socket back, so any reconnect attempt would now succeed
        // and be visible in btConnected.
        sled = new Sled().powerOn();
        // The broadcast that would set off a reconnect; idling the main looper delivers it to the
        // driver's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // 1.5 s gives any reconnect set off by the broadcast time to complete before the check.
        Thread.sleep(1500);
        assertFalse("stays disconnected", device.btConnected);
    }
}
