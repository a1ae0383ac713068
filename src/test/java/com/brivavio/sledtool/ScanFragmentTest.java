/*
 * Drives the scan tab through the real UI on a connected sled stub. Barcodes scanned live or
 * stored offline on the sled must appear in the tab's list, follow the invisible-character
 * settings, and be removable through the confirm dialogs. setUp clears the fragment's static list
 * state, then startConnected and the tab click bring the screen up. Each test acts on the stub and
 * polls the list with waitFor, because barcodes arrive asynchronously. rows reads the list as it
 * is drawn, through the adapter's row views.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The scan tab, used as a person does: MainActivity, connect by the address field, the scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest extends AppHarness {
    @Before
    public void setUp() {
        // scanResults and adapter are static on ScanFragment, so they outlive an activity.
        // Clearing them before startConnected builds the fragment keeps rows from one test from
        // showing in the next.
        ReflectionHelpers.setStaticField(ScanFragment.class, "scanResults", new LinkedList<String>());
        ReflectionHelpers.setStaticField(ScanFragment.class, "adapter", null);
        startConnected();
        click(R.id.rb_scan);
    }

    @Test
    public void decodedBarcodesListedWithInvisibleCharsAsSetThenCleared() {
        AppConfig config = AppConfig.getInstance(app);
        sled.scanBarcode("12\t34");
        assertTrue(waitFor(() -> rows().size() == 1));
        config.setValue("convertInvisibleChars", true);
        sled.scanBarcode("12\t34\u0019");
        // Each row is waited for before the next setting changes, so each barcode is listed under
        // the settings meant for it.
        assertTrue(waitFor(() -> rows().size() == 2));
        config.setValue("convertInvisibleChars", false);
        config.setValue("filterInvisibleChars", true);
        sled.scanBarcode("12\t34\r");
        assertTrue(waitFor(() -> rows().size() == 3));
        assertEquals(List.of("12\t34", "12<ht>34<em>", "1234"), rows());

        click(R.id.btn_clear);
        // Clearing asks for confirmation, and only the positive button empties the list; idle runs
        // the posted work before the rows are counted.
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
        // The count button reads the sled's stored count into the field: 2 for the two barcodes
        // added above.
        assertEquals("2", text(R.id.et_barcodeoffnum));
        click(R.id.btn_Boffline);
        assertTrue("offline barcodes listed", waitFor(() -> rows().equals(List.of("OFF-1", "OFF-2"))));
        // While the offline read runs, the start button stays disabled and the stub reports
        // reading; stopping must restore both.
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

    @Test
    public void offlineCountTooLongForAnIntStillReads() {
        sled.addOfflineBarcode("OFF-1");
        click(R.id.rb_barcode_offline);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647); the read must still go ahead
        // and list the one stored barcode.
        type(R.id.et_barcodeoffnum, "99999999999");
        click(R.id.btn_Boffline);
        assertTrue("offline barcode listed", waitFor(() -> rows().equals(List.of("OFF-1"))));
    }

    // ---- what a person does and sees ----

    /** The barcode list as shown. */
    private List<String> rows() {
        ListView list = (ListView) view(R.id.lst_scanlist);
        List<String> rows = new ArrayList<>();
        // Passing a null convertView builds a fresh row, so the text is what the adapter draws for
        // that position and not what a recycled view held.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }
}
