/*
 * Serves readPages from one static 64-byte array and makes connect() and close() no-ops, so a read
 * needs no connect(), whereas Android's MifareUltralight.readPages throws IllegalStateException
 * before connect().
 */
package com.brivavio.stubs;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;

/**
 * Stand-in for an NFC Ultralight tag (the tag is a device): a Robolectric shadow of
 * MifareUltralight whose 16 pages of 4 bytes hold what the person running it gives. Use with
 * {@code @Config(shadows = NfcTag.class)} and hand {@link #give(String)}'s Tag to the activity.
 */
// Extends Robolectric's BasicTagTechnology shadow: connect() and close() are inherited methods,
// and Robolectric casts the tag's shadow to that class when they are called.
@Implements(MifareUltralight.class)
public class NfcTag extends ShadowBasicTagTechnology {
    private static final byte[] pages = new byte[64];

    /**
     * Writes text from page 4 on (the user pages) and returns a tag that offers NfcA and
     * MifareUltralight.
     */
    public static Tag give(String text) {
        Arrays.fill(pages, (byte) 0);
        byte[] data = text.getBytes();
        System.arraycopy(data, 0, pages, 16, Math.min(data.length, pages.length - 16));
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        return Tag.createMockTag(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66},
                new int[] {1, 9}, new Bundle[] {nfcA, new Bundle()}, 0);
    }

    @Implementation
    protected void connect() {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int getType() {
        return MifareUltralight.TYPE_ULTRALIGHT;
    }

    /** Four pages from pageOffset, wrapping past the last page as the tag does. */
    @Implementation
    protected byte[] readPages(int pageOffset) {
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) {
            data[i] = pages[(pageOffset * 4 + i) % pages.length];
        }
        return data;
    }
}
