package com.brivavio.sleduhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavio.stubs.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;

/** The driver's frames against the sled stand-in (stubs/test/java/com/brivavio/stubs/Sled.java). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Sled.UsbShadow.class)
public class UhfDeviceTest {
    private Sled sled;
    private UhfDevice device;

    @Before
    public void setUp() {
        // The driver is a singleton holding the previous test's context and adapter.
        ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
        sled = new Sled().powerOn();
        device = UhfDevice.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        device.disconnect();
        device.closeUsb();
        sled.powerOff();
        ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
    }

    private void connectBluetooth() throws InterruptedException {
        device.connect(Sled.ADDRESS, 5000);
        for (int i = 0; i < 100 && !device.btConnected; i++) {
            Thread.sleep(20);
        }
        assertTrue("connected", device.btConnected);
    }

    @Test
    public void sledParamRoundTripOverBluetooth() throws Exception {
        connectBluetooth();
        assertTrue(device.setSledParam(0, 1234));
        assertEquals(1234, device.getSledParam(0));
    }

    @Test
    public void frameWithWrongChecksumIsNotAnswered() throws Exception {
        connectBluetooth();
        int answered = sled.answered();
        // getSledParam(0) as the driver frames it, but with a non-zero sum for its empty data
        byte[] bad = {0x55, 0x43, (byte) 0x80, 0, 0, 0, 0, 0, 1, 0, 0, 0, (byte) 0xAA};
        OutputStream out = ReflectionHelpers.getField(device, "btOut");
        out.write(bad);
        for (int i = 0; i < 50 && sled.rejected() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, sled.rejected());
        assertEquals(answered, sled.answered());
        assertEquals(300, device.getSledParam(0));        // the next good frame is answered
    }

    @Test
    public void driverRejectsAnswerWithWrongChecksum() throws Exception {
        connectBluetooth();
        sled.corruptNextAnswer();
        assertEquals(-1.0f, device.getPower(), 0.0f);
        assertEquals(30.0f, device.getPower(), 0.0f);
    }

    @Test
    public void tagReadNeedsTheAccessPassword() throws Exception {
        sled.addTag("E20000112233445566778899", "E2801100200050000000ABCD", "0102030405060708",
                "12345678");
        connectBluetooth();
        byte[] epc = EPC.stringToByteArray("E20000112233445566778899");
        byte[] data = new byte[8];
        assertFalse(device.readTagData(epc, new byte[4], 3, 0, 8, data));
        assertTrue(device.readTagData(epc, EPC.stringToByteArray("12345678"), 3, 0, 8, data));
        assertArrayEquals(EPC.stringToByteArray("0102030405060708"), data);
    }

    @Test
    public void powerRoundTripOverUsb() {
        sled.plugUsb();
        assertTrue(device.openUsb());
        assertTrue(device.setPower(27));
        assertEquals(27.0f, device.getPower(), 0.0f);
    }
}
