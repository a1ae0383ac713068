/*
 * Exercises the inventory tab end to end against the sled stub. Choosing a read mode writes it to
 * the sled, reads started by button or trigger list tags with growing counts, and the match
 * condition limits which tags are reported. Offline tags can be counted, read and cleared, and bad
 * numbers or hex are refused with a toast. setUp powers the stub, loads two tags, starts the
 * activity, connects by address and keeps the fragment so tests can check its seeking flag next to
 * the stub's reading flag. Results come from the list adapter as EPC objects keyed by id with
 * their counts, always polled through waitFor.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brivavio.sleduhf.EPC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The inventory tab, used as a person does: MainActivity, connect by the address field, buttons. */
@RunWith(RobolectricTestRunner.class)
public class SeekFragmentTest extends AppHarness {
    /**
     * The two ids differ in their first hex digits, so a match on E200 at offset 0 keeps EPC_A and
     * drops EPC_B.
     */
    static final String EPC_A = "E20000001122334455667788";
    static final String EPC_B = "300833B2DDD9014000000000";

    private SeekFragment seek;

    @Before
    public void setUp() {
        reset();
        powerOn();
        // Tags are added to the powered stub before start and connect, so they are there for the
        // first read.
        sled.addTag(EPC_A, "E2801100200011223344", "0011223344556677", "00000000");
        sled.addTag(EPC_B, "E2801100200055667788", "0000000000000000", "00000000");
        start(1);
        connectByAddress();
        // Robolectric leaves the window marked hidden, which keeps a Chronometer from ticking.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The fragment is looked up by its tab's radio id so the tests can poll its seeking field.
        seek = (SeekFragment) FragmentFactory.getFragment(R.id.rb_inventory);
        // Waiting for the mode radios to become enabled keeps tests from clicking before the tab
        // is ready.
        assertTrue("mode radios enabled", waitFor(() -> view(R.id.rb_once).isEnabled()));
    }

    @Test
    public void readOnceThenContinuousWithCountTotalAndTimerThenClear() {
        click(R.id.rb_once);
        // The mode radios write their choice into the first byte of sled parameter 0x81A5: once
        // gives 1, rb_appoint gives 0 and rb_filter gives 2.
        assertEquals(1, sled.param(0x81A5)[0]);
        assertEquals(View.VISIBLE, view(R.id.btn_seek_once).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_seek_continue).getVisibility());
        click(R.id.btn_seek_once);
        assertTrue("tag listed once", waitFor(() -> rows().size() == 1));
        // Another 300 ms after the single read must add neither a row nor a count, so the once
        // mode ends on its own.
        idleFor(300);
        assertEquals(1, rows().size());
        assertEquals(Integer.valueOf(1), rows().get(EPC_A));

        click(R.id.rb_appoint);
        assertEquals(0, sled.param(0x81A5)[0]);
        assertEquals(View.VISIBLE, view(R.id.btn_seek_continue).getVisibility());
        click(R.id.btn_seek_continue);
        assertTrue("started", waitFor(() -> seek.seeking && sled.reading()));
        assertEquals(activity.getString(R.string.msg_stop), text(R.id.btn_seek_continue));
        // The mode radios are locked while a read runs.
        assertFalse(view(R.id.rb_once).isEnabled());
        assertTrue("both tags, counts growing",
                waitFor(() -> rows().size() == 2 && rows().get(EPC_A) >= 3 && rows().get(EPC_B) >= 3));
        // idleFor moves the looper clock 2000 ms in 100 ms steps, so the chronometer reads 00:02.
        idleFor(2000);
        assertEquals("00:02", text(R.id.chronometer));

        click(R.id.btn_seek_continue);
        assertTrue("stopped", waitFor(() -> !seek.seeking && !sled.reading()));
        assertEquals(activity.getString(R.string.msg_continue_seek), text(R.id.btn_seek_continue));
        Map<String, Integer> rows = rows();
        int total = rows.get(EPC_A) + rows.get(EPC_B);
        // tv_total ends with the tag count, two spaces and the sum of all counts; counts of 5 and
        // 4, for example, give a label ending in "2  Nums:9".
        assertTrue(text(R.id.tv_total), text(R.id.tv_total).endsWith("2  Nums:" + total));

        // Clearing must empty the list, reset the total label to its starting text and empty
        // TagCache as well.
        click(R.id.btn_clear_epc);
        assertEquals(0, rows().size());
        assertEquals(activity.getString(R.string.msg_epc_id), text(R.id.tv_total));
        assertTrue(TagCache.getInstance(app).getEpcs().isEmpty());
    }

    @Test
    public void matchModeKeepsSelectConditionAndReportsOnlyMatchingTags() {
        click(R.id.rb_filter);
        assertEquals(2, sled.param(0x81A5)[0]);
        assertEquals(View.VISIBLE, view(R.id.rl_select).getVisibility());
        // The condition is set, the three fields are blanked, and Get must refill them, so the
        // values shown come back from the sled and not from the fields.
        type(R.id.ed_select, "E200");
        type(R.id.ed_select_offset, "0");
        type(R.id.ed_select_len, "2");
        click(R.id.btn_select_set);
        type(R.id.ed_select, "");
        type(R.id.ed_select_offset, "");
        type(R.id.ed_select_len, "");
        click(R.id.btn_select_get);
        assertEquals("E200", text(R.id.ed_select));
        assertEquals("0", text(R.id.ed_select_offset));
        assertEquals("2", text(R.id.ed_select_len));

        click(R.id.btn_seek_continue);
        assertTrue("started", waitFor(() -> seek.seeking && sled.reading()));
        assertTrue("matching tag read", waitFor(() -> rows().getOrDefault(EPC_A, 0) >= 3));
        click(R.id.btn_seek_continue);
        assertTrue("stopped", waitFor(() -> !seek.seeking));
        // Only EPC_A starts with E200, so after stopping the list holds one row.
        assertEquals(1, rows().size());
    }

    @Test
    public void triggerStartsAndStopsRead() {
        click(R.id.rb_appoint);
        // Pressing the trigger alone must start a read with the button showing stop; releasing it
        // must end the read and restore the button text.
        sled.pressTrigger();
        assertTrue("started", waitFor(() -> seek.seeking));
        assertEquals(activity.getString(R.string.msg_stop), text(R.id.btn_seek_continue));
        assertTrue("tags listed", waitFor(() -> rows().size() == 2));
        sled.releaseTrigger();
        assertTrue("stopped", waitFor(() -> !seek.seeking && !sled.reading()));
        assertEquals(activity.getString(R.string.msg_continue_seek), text(R.id.btn_seek_continue));
    }

    @Test
    public void offlineTagsCountReadStopClear() {
        sled.addOfflineTag("111122223333444455556666");
        sled.addOfflineTag("777788889999AAAABBBBCCCC");
        click(R.id.rb_offline);
        assertEquals(View.VISIBLE, view(R.id.rl_offline).getVisibility());
        // Opening the offline pane must not start a read.
        assertFalse(ReaderControl.isReading());

        click(R.id.btn_getofflinenum);
        assertEquals("2", text(R.id.et_offlinenum));
        click(R.id.btn_offline);
        assertTrue("offline tags listed", waitFor(() -> rows().size() == 2
                && rows().containsKey("111122223333444455556666")));
        click(R.id.btn_stopoffline);
        assertTrue("stopped", waitFor(() -> !seek.seeking && !sled.reading()));

        click(R.id.btn_clear_offline);
        // The clear asks for confirmation. After the positive click and idle, the stub's stored
        // count is zero, and rereading the count shows 0.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, sled.offlineTagCount());
        click(R.id.btn_getofflinenum);
        assertEquals("0", text(R.id.et_offlinenum));
    }

    @Test
    public void pausedTabHoldsNoReceiverAndResumeRegistersEachOnce() {
        // performPause and performResume are reached by reflection to run the activity's own pause
        // and resume paths. After a pause neither receiver may stay registered, and after a resume
        // each must be registered exactly once, so repeated resumes do not stack receivers.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        assertEquals(0, registered(SeekFragment.TagRefreshReceiver.class));
        assertEquals(0, registered(SeekFragment.UhfServiceReceiver.class));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "resume()"));
        idle();
        assertEquals(1, registered(SeekFragment.TagRefreshReceiver.class));
        assertEquals(1, registered(SeekFragment.UhfServiceReceiver.class));
    }

    @Test
    public void numbersTooLongForAnIntAreNotFatal() {
        click(R.id.rb_filter);
        type(R.id.ed_select, "E200");
        type(R.id.ed_select_offset, "0");
        // 99999999999 is beyond int range: the set must end in the set_fail toast, and the offline
        // read below must still list the tag when given the same oversized count.
        type(R.id.ed_select_len, "99999999999");
        click(R.id.btn_select_set);
        assertEquals(activity.getString(R.string.set_fail), ShadowToast.getTextOfLatestToast());

        sled.addOfflineTag("111122223333444455556666");
        click(R.id.rb_offline);
        type(R.id.et_offlinenum, "99999999999");
        click(R.id.btn_offline);
        assertTrue("offline tag listed", waitFor(() -> rows().containsKey("111122223333444455556666")));
    }

    @Test
    public void matchTextThatIsNotHexIsRefused() {
        click(R.id.rb_filter);
        // G is not a hex digit, so the match text is refused with the parameterisnot_correct
        // toast.
        type(R.id.ed_select, "E20G");
        type(R.id.ed_select_offset, "0");
        type(R.id.ed_select_len, "2");
        click(R.id.btn_select_set);
        assertEquals(activity.getString(R.string.parameterisnot_correct), ShadowToast.getTextOfLatestToast());
    }

    // ---- what a person does and sees ----

    /** The inventory list as shown: EPC to count. */
    private Map<String, Integer> rows() {
        ListView list = (ListView) view(R.id.ls_seek);
        Map<String, Integer> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are EPC objects, so the count comes from the item itself rather than from the
            // drawn row text.
            EPC epc = (EPC) list.getAdapter().getItem(i);
            rows.put(epc.getId(), epc.count);
        }
        return rows;
    }

    /** How many receivers of the class the app has registered. */
    private long registered(Class<?> receiver) {
        // Counts the app's registered receivers that are instances of the class, so a duplicate
        // registration gives 2.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> receiver.isInstance(w.broadcastReceiver)).count();
    }

    /** Lets ms pass on the app's clock (the chronometer's) and in real time. */
    private static void idleFor(long ms) {
        // Each step sleeps 100 ms of real time for the background threads and advances the main
        // looper 100 ms for the chronometer. A duration that is not a multiple of 100 rounds up:
        // 250 runs three steps, 300 ms.
        for (long t = 0; t < ms; t += 100) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
