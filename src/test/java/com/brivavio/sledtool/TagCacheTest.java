/*
 * Checks two sets of rules the tabs rely on. The first is how TagCache turns newly loaded EPCs
 * into output text under AppConfig's prefix, suffix, separator, data window and send mode. The
 * second is that SledHelper refuses tag operations whose fields are empty or malformed, leaving
 * the tag untouched. Tags are built directly as EPC objects by tag. Settings are changed with
 * setValue between buildOutput calls, and each call must reflect the values in force.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.Sled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the tabs rest on: TagCache's output format and SledHelper's field checks. */
@RunWith(RobolectricTestRunner.class)
public class TagCacheTest extends AppHarness {
    static final String EPC_A = "E20000001122334455667788";
    static final String EPC_B = "300833B2DDD9014000000000";

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void outputOfNewTagsFollowsTheSettings() {
        AppConfig config = AppConfig.getInstance(app);
        TagCache cache = TagCache.getInstance(app);
        config.setValue("prefix", "<");
        config.setValue("suffix", ">");
        config.setValue("interval_char", 1);                 // SPACE; the end character is ENTER
        cache.loadData(List.of(tag(EPC_A), tag(EPC_B)));
        // Each tag is wrapped in the prefix and suffix, tags are joined by the interval character
        // (here a space), and the ENTER end character appears as \n.
        assertEquals("<" + EPC_A + "> <" + EPC_B + ">\n", cache.buildOutput());

        config.setValue("data_sart", 2);
        config.setValue("data_len", 4);
        // With start 2 and length 4, only hex digits 2 to 5, counting from 0, are sent: for EPC_A
        // these are 0000, and for EPC_B they are 0833.
        assertEquals("<0000> <0833>\n", cache.buildOutput());

        config.setValue("sendmode", 0);                      // typed into the focused field
        // In focus send mode the end character is dropped unless endchar_on_emu is set.
        assertEquals("<0000> <0833>", cache.buildOutput());
        config.setValue("endchar_on_emu", true);
        assertEquals("<0000> <0833>\n", cache.buildOutput());

        // EPC_A is already in the cache, so loading it again yields empty output.
        cache.loadData(List.of(tag(EPC_A)));                 // nothing new: nothing, no end character
        assertEquals("", cache.buildOutput());
    }

    @Test
    public void singleOutputIsTheNewlyReadTag() {
        AppConfig config = AppConfig.getInstance(app);
        TagCache cache = TagCache.getInstance(app);
        // With continue_seek off, an empty cache gives an empty string, and after two loads only
        // the last tag loaded is output.
        config.setValue("continue_seek", false);
        assertEquals("", cache.buildOutput());
        cache.loadData(List.of(tag(EPC_A)));
        cache.loadData(List.of(tag(EPC_B)));
        assertEquals(EPC_B + "\n", cache.buildOutput());
    }

    @Test
    public void tagOperationsRefuseEmptyOrMalformedFields() throws Exception {
        Sled sled = new Sled().powerOn();
        Sled.Tag tag = sled.addTag(EPC_A, "E2801100200011223344", "0011223344556677", "12345678",
                "87654321");
        UhfDevice device = UhfDevice.getInstance(app);
        try {
            device.connect(Sled.ADDRESS, 5000);
            // Polls up to 150 times at 20 ms intervals, about 3 s, for the link to come up.
            for (int i = 0; i < 150 && !device.btConnected; i++) {
                Thread.sleep(20);
            }
            assertTrue("connected", device.btConnected);
            SledHelper helper = new SledHelper(app);

            // Each call differs from the well-formed ones in one field: a short 1234 where the
            // others pass 12345678, an empty field, an x where a number stands, an empty EPC, or
            // an empty kill argument. All must return false.
            assertFalse(helper.readTag(EPC_A, "1234", "3", "0", "4", new byte[8]));
            assertFalse(helper.writeTag(EPC_A, "12345678", "3", "", "4", "11 22 33 44"));
            assertFalse(helper.blockWriteTag(EPC_A, "12345678", "x", "0", "2", "11 22"));
            assertFalse(helper.blockEraseTag("", "12345678", "3", "0", "2"));
            assertFalse(helper.killTag(EPC_A, ""));
            assertFalse(tag.isKilled());
            // memory(3) still equals the value the tag was added with, so none of the refused
            // calls wrote.
            assertArrayEquals(EPC.stringToByteArray("0011223344556677"), tag.memory(3));
        } finally {
            // Disconnecting and powering off in finally keeps a failed assertion from leaving the
            // shared device connected for later tests.
            device.disconnect();
            sled.powerOff();
        }
    }

    private static EPC tag(String hex) {
        // Copies the bytes into the EPC's id array, sets len and sets a count of 1, as one read of
        // that id.
        EPC epc = new EPC();
        byte[] id = EPC.stringToByteArray(hex);
        System.arraycopy(id, 0, epc.id, 0, id.length);
        epc.len = id.length;
        epc.count = 1;
        return epc;
    }
}
