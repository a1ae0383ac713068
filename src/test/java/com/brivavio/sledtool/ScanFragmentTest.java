package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The scan tab, used as a person does: MainActivity, connect by the address field, the scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    private Application app;
    private Sled sled;
    private ServiceController<UhfService> service;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Robolectric keeps these statics between the tests of this class.
        ReflectionHelpers.setStaticField(UhfDevice.class, "instance", null);
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(TagCache.class, "instance", null);
        ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new Fragment[] {
                new SeekFragment(), new ScanFragment(), new ReadWriteFragment(), new UhfFragment(),
                new BarcodeFragment(), new DeviceFragment(), new SettingsFragment()});
        ReflectionHelpers.setStaticField(ScanFragment.class, "scanResults", new LinkedList<String>());
        ReflectionHelpers.setStaticField(ScanFragment.class, "adapter", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "connectedAddress", null);
        com.brivavio.sledtool.ServiceController.instance = null;
        MainActivity.connected = false;
        ReaderControl.setActive(false);
        ReaderControl.setPaused(true);
        ReaderControl.setEnabled(true);
        ReaderControl.setScanEnabled(true);
        ReaderControl.setReading(true);
        ReaderControl.setConnected(false);
        ReaderControl.setSelectedTabId(0);

        app = RuntimeEnvironment.getApplication();
        sled = new Sled().powerOn();
        AppConfig.getInstance(app).setValue("connmode", 1);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The system starts the service MainActivity asks for.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(UhfService.class, started).create().startCommand(0, 1);
        idle();
        ((EditText) activity.findViewById(R.id.txt_btinfo)).setText("[" + Sled.ADDRESS + "]");
        assertTrue("connected", waitFor(() -> text(R.id.txt_btinfo).endsWith("--connected")));
        click(R.id.rb_scan);
    }

    @After
    public void tearDown() {
        UhfDevice.getInstance(app).disconnect();
        sled.powerOff();
        service.destroy();
    }

    @Test
    public void decodedBarcodesListedWithInvisibleCharsAsSetThenCleared() {
        AppConfig config = AppConfig.getInstance(app);
        sled.scanBarcode("12\t34");
        assertTrue(waitFor(() -> rows().size() == 1));
        config.setValue("convertInvisibleChars", true);
        sled.scanBarcode("12\t34");
        assertTrue(waitFor(() -> rows().size() == 2));
        config.setValue("convertInvisibleChars", false);
        config.setValue("filterInvisibleChars", true);
        sled.scanBarcode("12\t34\r");
        assertTrue(waitFor(() -> rows().size() == 3));
        assertEquals(List.of("12\t34", "12<ht>34", "1234"), rows());

        click(R.id.btn_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows().size());
    }

    @Test
    public void offlineBarcodesCountReadStopClear() {
        sled.addOfflineBarcode("OFF-1");
        sled.addOfflineBarcode("OFF-2");
        click(R.id.rb_barcode_offline);
        assertEquals(View.VISIBLE, view(R.id.rl_barcodeoff).getVisibility());

        click(R.id.btn_getbarcodeoffnum);
        assertEquals("2", text(R.id.et_barcodeoffnum));
        click(R.id.btn_Boffline);
        assertTrue("offline barcodes listed", waitFor(() -> rows().equals(List.of("OFF-1", "OFF-2"))));
        assertTrue(waitFor(() -> !view(R.id.btn_Boffline).isEnabled() && sled.reading()));
        click(R.id.btn_stopBoffline);
        assertTrue("stopped", waitFor(() -> view(R.id.btn_Boffline).isEnabled() && !sled.reading()));

        click(R.id.btn_clear_barcodeoffline);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, sled.offlineBarcodeCount());
        click(R.id.btn_getbarcodeoffnum);
        assertEquals("0", text(R.id.et_barcodeoffnum));
    }

    // ---- what a person does and sees ----

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The barcode list as shown. */
    private List<String> rows() {
        ListView list = (ListView) view(R.id.lst_scanlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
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
}
