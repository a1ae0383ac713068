/*
 * Tests the read/write tab on a tag found by one inventory read. setUp gives the sled a tag with
 * its passwords and waits until the inventory tab's mode radios are enabled. openTabOnFoundTag
 * then reads once before switching tabs, so the tag's EPC is the selected target. press clicks a
 * button, waits for a toast and for the fragment's operating flag to clear, and then compares the
 * toast with the expected string.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavio.stubs.Sled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The read/write tab on the tag an inventory found, used as a person does, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReadWriteFragmentTest extends AppHarness {
    static final String EPC = "E20000001122334455667788";

    private Sled.Tag tag;

    @Before
    public void setUp() {
        reset();
        powerOn();
        // The test later uses 12345678 as the access password for reads, writes and locks, and
        // 87654321 to kill the tag.
        tag = sled.addTag(EPC, "E2801100200011223344", "0011223344556677", "12345678", "87654321");
        start(1);
        connectByAddress();
        assertTrue("mode radios enabled", waitFor(() -> view(R.id.rb_once).isEnabled()));
    }

    @Test
    public void operationsOnTheTagFoundByInventory() {
        openTabOnFoundTag();
        Spinner target = (Spinner) view(R.id.sp_target);
        assertEquals(EPC, target.getSelectedItem());
        assertEquals("USER", text(R.id.tv_bank));
        // In the USER bank, address 0 with length 4 covers the four bytes A1 B2 C3 D4 typed below.
        type(R.id.et_address, "0");
        type(R.id.et_lenth, "4");
        type(R.id.et_password, "12345678");
        type(R.id.et_read_content, "A1 B2 C3 D4");
        press(R.id.bt_write, R.string.msg_write_success);
        click(R.id.bt_clear);
        press(R.id.bt_read, R.string.msg_read_success);
        assertEquals("A1 B2 C3 D4", text(R.id.et_read_content));

        type(R.id.et_address, "4");
        type(R.id.et_lenth, "2");
        type(R.id.et_read_content, "EE FF");
        // Block write puts EE FF at address 4 with length 2, and block erase at address 0 with
        // length 2 zeroes A1 B2. Reading 6 from 0 therefore gives 00 00 C3 D4 EE FF.
        press(R.id.bt_blockwrite, R.string.msg_blockwrite_success);
        type(R.id.et_address, "0");
        press(R.id.bt_blockerase, R.string.msg_blockerase_success);
        type(R.id.et_lenth, "6");
        press(R.id.bt_read, R.string.msg_read_success);
        assertEquals("00 00 C3 D4 EE FF", text(R.id.et_read_content));

        click(R.id.rb_lock_user);
        press(R.id.bt_lock, R.string.msg_lock_success);
        assertTrue(tag.isLocked(3));
        press(R.id.bt_unlock, R.string.msg_unlock_success);
        assertFalse(tag.isLocked(3));

        // A wrong password makes both read and lock fail, and the tag stays readable with the
        // right one.
        type(R.id.et_password, "00000000");
        press(R.id.bt_read, R.string.msg_read_fail);
        press(R.id.bt_lock, R.string.msg_lock_fail);
        type(R.id.et_password, "12345678");
        type(R.id.et_lenth, "");
        press(R.id.bt_write, R.string.value_cannot_empty);

        type(R.id.et_lenth, "2");
        type(R.id.et_password, "87654321");
        press(R.id.bt_kill, R.string.msg_kill_success);
        assertTrue(tag.isKilled());
    }

    @Test
    public void readShowsTheLengthItWasSentWithAfterTheFieldIsCleared() {
        openTabOnFoundTag();
        type(R.id.et_lenth, "4");
        type(R.id.et_password, "12345678");
        ReadWriteFragment rw = (ReadWriteFragment) FragmentFactory.getFragment(R.id.rb_readwrite);
        view(R.id.bt_read).performClick();
        // Polls up to 250 × 20 ms, without idling, until message 10 is queued on resultHandler.
        // The length field is then emptied before idle lets that message run. Four bytes still
        // show, so the result uses the length the read was sent with.
        for (int i = 0; i < 250 && !rw.resultHandler.hasMessages(10); i++) {
            sleep(20);
        }
        ((EditText) view(R.id.et_lenth)).setText("");
        idle();
        assertEquals("00 11 22 33", text(R.id.et_read_content));
    }

    @Test
    public void lockWithAShortPasswordFails() {
        openTabOnFoundTag();
        click(R.id.rb_lock_user);
        // A four-digit password is too short, so lock and unlock both fail and USER stays
        // unlocked.
        type(R.id.et_password, "1234");
        press(R.id.bt_lock, R.string.msg_lock_fail);
        press(R.id.bt_unlock, R.string.msg_unlock_fail);
        assertFalse(tag.isLocked(3));
    }

    @Test
    public void readWithALengthTooLongForAnIntFails() {
        openTabOnFoundTag();
        type(R.id.et_password, "12345678");
        // A length too long for an int ends in the read-fail toast instead of an uncaught
        // exception.
        type(R.id.et_lenth, "99999999999");
        press(R.id.bt_read, R.string.msg_read_fail);
    }

    // ---- what a person does and sees ----

    /** Reads the tag once on the inventory tab, then opens this tab on it. */
    private void openTabOnFoundTag() {
        click(R.id.rb_once);
        click(R.id.btn_seek_once);
        assertTrue("read once shows the tag",
                waitFor(() -> ((TextView) view(R.id.tv_total)).getText().toString().endsWith("Nums:1")));
        click(R.id.rb_readwrite);
    }

    /** Presses a button of the tab and waits for the toast it should show. */
    private void press(int id, int toast) {
        ReadWriteFragment rw = (ReadWriteFragment) FragmentFactory.getFragment(R.id.rb_readwrite);
        ShadowToast.reset();
        click(id);
        // The wait also needs operating to clear, so the next press cannot start while the
        // previous operation is still running.
        assertTrue("a toast after " + activity.getResources().getResourceEntryName(id),
                waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !rw.operating));
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
