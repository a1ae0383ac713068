/*
 * STAND-IN, NOT PRODUCT CODE: a plain stand-in for the sled device (UHF RFID reader + barcode
 * scanner), used by the tests and by the start command. It is written only from what the driver
 * com.brivavio.sleduhf.UhfDevice sends and parses, not from any firmware.
 *
 * Robolectric is the host. Over Bluetooth the sled uses the shadow BluetoothSocket that
 * BluetoothDevice.createRfcommSocketToServiceRecord hands out. Over USB it uses Sled.UsbShadow,
 * which must be registered with @Config(shadows = Sled.UsbShadow.class), because Robolectric's own
 * UsbDeviceConnection shadow sends IN transfers back into the outgoing pipe.
 * It checks each frame the driver sends (0x55, id 2 bytes LE, status, length 4 bytes LE, data,
 * sum of the data 4 bytes LE, 0xAA). It answers with the frame the driver waits for, keeps what is
 * set, and acts on the tags and barcodes the person running it gives it.
 *
 * Use: Sled sled = new Sled().powerOn();    // Bluetooth adapter on, sled reachable at ADDRESS
 *      sled.addTag("E2001234...", "E280...", "0000...", "00000000");
 *      sled.plugUsb();                      // USB device 6353/53250 attached, permission granted
 *      sled.pressTrigger(); sled.releaseTrigger(); sled.scanBarcode("123456");
 *      sled.powerOff();
 */
package com.brivavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Sled {
    public static final String ADDRESS = "00:15:83:00:00:01";
    public static final int VENDOR_ID = 6353;
    public static final int PRODUCT_ID = 53250;
    /** Error answers carry status 0xFF and data: code (2 bytes LE), detail (2 bytes LE). */
    public static final int E_COMMAND = 0x81, E_PARAM = 0x82, E_NO_TAG = 0x83, E_PASSWORD = 0x84,
            E_RANGE = 0x85, E_LOCKED = 0x86, E_BUSY = 0x87;
    /** Tag reports are sent this often while an inventory runs. */
    public static final int ROUND_MS = 80;
    /** How often a tag in the field is read in one round (about 100 reads a second). */
    public static final int READS_PER_ROUND = 8;

    private static final byte[] NONE = new byte[0];
    private static volatile Sled current;   // the powered sled; the USB shadow finds it here

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<Integer, byte[]> params = new HashMap<>();   // keyed by the read command id
    private final byte[][] templates = new byte[10][];
    private final List<Tag> tags = new ArrayList<>();
    private final List<byte[]> offlineTags = new ArrayList<>();
    private final List<String> offlineBarcodes = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<>();

    private volatile boolean on;
    private Thread thread;
    private BluetoothSocket waiting;        // the socket the next Bluetooth connect gets
    private volatile Link bt;
    private volatile UsbLink usb;
    private UsbDevice usbDevice;

    private int reporting;                  // 0, or the start id: 0x8206, 0x820A, 0x8262, 0x8724
    private boolean byTrigger;
    private byte[] select;                  // select condition of a running 0x820A inventory
    private int selectOffset, selectLength;
    private long nextRound;
    private boolean corruptNext;

    public volatile int batteryLevel = 85;

    public Sled() {
        defaults();
        params.put(0x8041, text("SLD2024000001", 20));      // SN, written by setDeviceAlias
        String[] names = {"Single", "Multi", "User2", "User3", "User4", "User5", "User6", "User7",
                "User8", "User9"};
        for (int i = 0; i < 10; i++) {
            byte[] t = new byte[29];
            t[0] = (byte) i;
            System.arraycopy(text(names[i], 20), 0, t, 1, 20);
            byte[] inv = i == 0 ? new byte[] {1, 0, 0, 0, 0, 4, 3, 0} : params.get(0x8103);
            System.arraycopy(inv, 0, t, 21, 8);
            templates[i] = t;
        }
    }

    // What the sled keeps, as the driver reads it back: key = read id, the write id is key + 1.
    private void defaults() {
        params.clear();
        for (int id : new int[] {0x8091, 0x81A3, 0x81A5, 0x81A7, 0x81A9, 0x8125, 0x81A1, 0x8049,
                0x81B1, 0x81AD, 0x8731, 0x8051, 0x8733, 0x804B, 0x8185, 0x8121}) {
            params.put(id, new byte[1]);
        }
        params.get(0x81A3)[0] = 1;                 // sled sound on
        params.get(0x8049)[0] = 8;                 // volume 0-15
        params.get(0x8731)[0] = 1;                 // a read stops when the trigger is released
        params.put(0x8043, le(300, 4));            // sleep time
        params.put(0x8045, le(3600, 4));           // power-off time
        params.put(0x8047, le(600, 4));            // connected sleep time
        params.put(0x8183, le(0, 4));              // fixed frequency in kHz, 0 = hopping
        params.put(0x8123, le(300, 2));            // power, dBm x 10
        params.put(0x8103, new byte[] {1, 0, 0, 4, 0, 15, 3, 0});   // inventory parameters
        params.put(0x81AB, new byte[3]);           // filter: epc length 0, offset 0, length 0
        params.put(0x8093, text("Sled", 20));      // Bluetooth name
        for (int k = 0; k < 15; k++) {             // barcode symbology blocks 0x1001..0x10E1
            byte[] b = new byte[32];
            b[0] = 1;
            params.put(0x1001 + 0x10 * k, b);
        }
        byte[] scan = new byte[256];               // scanner block: continuous scan, overtime
        scan[0] = 1;
        scan[3] = 5;
        params.put(0x2601, scan);
    }

    // ---- what the person running the sled does ----

    /** Turns the sled on: the Bluetooth adapter is on, discovery finds the sled, connects work. */
    public synchronized Sled powerOn() {
        if (on) {
            return this;
        }
        Sled old = current;
        if (old != null) {
            old.powerOff();
        }
        current = this;
        shadowOf(adapter()).setEnabled(true);
        waiting = socket(true);
        on = true;
        thread = new Thread(this::run, "sled");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Turns the sled off: links drop, and a Bluetooth connect now fails. */
    public void powerOff() {
        Thread t;
        synchronized (this) {
            if (!on) {
                return;
            }
            on = false;
            t = thread;
        }
        try {
            t.join(2000);
        } catch (InterruptedException ignored) {
        }
        synchronized (this) {
            bt = null;                                    // the driver's read fails: its writer is gone
            drop(usb);
            if (current == this) {
                current = null;
                socket(false);
            }
        }
    }

    /** Sends the discovery result for the sled (also sent by itself when discovery starts). */
    public void discover() {
        BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
        String name;
        synchronized (this) {
            name = string(params.get(0x8093));
        }
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
    }

    /** Plugs the sled in over USB (interface 1: bulk OUT and bulk IN), with permission given. */
    public synchronized UsbDevice plugUsb() {
        powerOn();
        if (usbDevice == null) {
            UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
            control.setEndpoints(new Parcelable[0]);
            UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            UsbConfiguration config = new UsbConfiguration(1, "sled", 0x80, 250);
            config.setInterfaces(new Parcelable[] {control, data});
            IUsbSerialReader serial = new IUsbSerialReader() {
                public String getSerial(String packageName) {
                    return "SLD2024000001";
                }

                public IBinder asBinder() {
                    return null;
                }
            };
            usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                    "Sled", "Sled", "1.00", new UsbConfiguration[] {config}, "SLD2024000001",
                    false, false, false, false, false).build(serial);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        return usbDevice;
    }

    public synchronized void unplugUsb() {
        if (usbDevice == null) {
            return;
        }
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        drop(usb);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        usbDevice = null;
    }

    /** Puts a tag in the field (hex texts; kill password 0, so it cannot be killed until set). */
    public Tag addTag(String epcHex, String tidHex, String userHex, String accessPwdHex) {
        return addTag(epcHex, tidHex, userHex, accessPwdHex, "00000000");
    }

    public synchronized Tag addTag(String epcHex, String tidHex, String userHex, String accessPwdHex,
                                   String killPwdHex) {
        Tag t = new Tag(hex(epcHex), hex(tidHex), hex(userHex), hex(killPwdHex + accessPwdHex));
        tags.add(t);
        return t;
    }

    public synchronized void removeTag(Tag t) {
        tags.remove(t);
    }

    public synchronized List<Tag> tags() {
        return new ArrayList<>(tags);
    }

    /** A tag read while the sled was on its own, kept until the app reads or clears them. */
    public synchronized void addOfflineTag(String epcHex) {
        offlineTags.add(hex(epcHex));
    }

    public synchronized void addOfflineBarcode(String text) {
        offlineBarcodes.add(text);
    }

    public synchronized int offlineTagCount() {
        return offlineTags.size();
    }

    public synchronized int offlineBarcodeCount() {
        return offlineBarcodes.size();
    }

    /** The trigger: what it reads follows sled parameter 4 (1 once, 2 match, else continuous). */
    public void pressTrigger() {
        actions.add(() -> trigger(true));
    }

    public void releaseTrigger() {
        actions.add(() -> trigger(false));
    }

    /** The barcode scanner decodes text: a 0x2603 frame with it, then 0x2604. */
    public void scanBarcode(String text) {
        actions.add(() -> {
            sendAll(frame(0x2603, 0, text.getBytes(StandardCharsets.UTF_8)));
            sendAll(frame(0x2604, 0, NONE));
        });
    }

    /** For tests: the next answer goes out with a wrong checksum. */
    public synchronized void corruptNextAnswer() {
        corruptNext = true;
    }

    /** A value as the driver reads it back (key: the read command id, e.g. 0x8123 power). */
    public synchronized byte[] param(int readId) {
        byte[] v = params.get(readId);
        return v == null ? null : v.clone();
    }

    public synchronized boolean reading() {
        return reporting != 0;
    }

    // ---- the sled's own thread: links, frames, tag reports ----

    private void run() {
        byte[] buf = new byte[4096];
        BluetoothAdapter adapter = adapter();
        boolean discovering = false;
        while (on) {
            boolean idle = true;
            if (adapter.isDiscovering() && !discovering) {
                discover();
            }
            discovering = adapter.isDiscovering();
            synchronized (this) {
                if (bt == null && waiting.isConnected()) {
                    bt = new BtLink(waiting);
                    waiting = socket(true);
                }
                for (Runnable r; (r = actions.poll()) != null; ) {
                    r.run();
                }
                for (Link l : new Link[] {bt, usb}) {
                    if (l == null) {
                        continue;
                    }
                    int n = -1;
                    try {
                        n = l.open() ? l.poll(buf) : -1;
                    } catch (IOException e) {
                        // the host end is gone
                    }
                    if (n < 0) {
                        drop(l);
                    } else if (n > 0) {
                        idle = false;
                        parse(l, buf, n);
                    }
                }
                if ((reporting == 0x8206 || reporting == 0x820A)
                        && System.currentTimeMillis() >= nextRound) {
                    nextRound = System.currentTimeMillis() + ROUND_MS;
                    ByteArrayOutputStream round = new ByteArrayOutputStream();
                    for (Tag t : tags) {
                        if (!t.killed && matches(t.epc(), select, selectOffset, selectLength)) {
                            byte[] r = report(t.epc(), t.rssi);
                            r[2] = READS_PER_ROUND;           // the report's read count
                            round.writeBytes(frame(0x8241, 0, r));
                        }
                    }
                    if (round.size() > 0) {
                        sendAll(round.toByteArray());
                    }
                }
            }
            if (idle) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // Takes whole frames from what a link delivered; a bad frame is dropped and the next 0x55 sought.
    private void parse(Link l, byte[] buf, int n) {
        l.acc.write(buf, 0, n);
        byte[] a = l.acc.toByteArray();
        int i = 0;
        while (i < a.length) {
            if ((a[i] & 0xFF) != 0x55) {
                i++;
                continue;
            }
            if (a.length - i < 13) {
                break;
            }
            long len = le(a, i + 4, 4) & 0xFFFFFFFFL;
            if (len > 4096) {
                i++;
                continue;
            }
            int end = i + 8 + (int) len;
            if (end + 5 > a.length) {
                break;
            }
            if ((a[end + 4] & 0xFF) != 0xAA || sum(a, i + 8, (int) len) != le(a, end, 4)) {
                i++;
                continue;
            }
            handle(l, le(a, i + 1, 2), Arrays.copyOfRange(a, i + 8, end));
            i = end + 5;
        }
        l.acc.reset();
        l.acc.write(a, i, a.length - i);
    }

    private void handle(Link l, int id, byte[] d) {
        switch (id) {
            case 0x80D0:                                  // heartbeat (USB): echoed, ignored by the driver
                send(l, frame(id, 0, NONE));
                return;
            case 0x7000:                                  // buzzer on / off: the driver waits for nothing
            case 0x7001:
                return;
            case 0x80D2:                                  // USB close: no answer
                reporting = 0;
                return;
            case 0x8098:                                  // Bluetooth disconnect: no answer, link dropped
                reporting = 0;
                drop(l);
                return;
            case 0x804E: {                                // factory defaults (the SN stays)
                byte[] sn = params.get(0x8041);
                defaults();
                params.put(0x8041, sn);
                answer(l, id, NONE);
                return;
            }
            case 0x8001:                                  // sled firmware version
                answer(l, id, text("SLED-1.0.6", 0));
                return;
            case 0x8141:                                  // UHF module version 3.1.0.6, lowest part first
                answer(l, id, new byte[] {6, 0, 1, 3});
                return;
            case 0x80D3:                                  // Bluetooth address without colons
                answer(l, id, text(ADDRESS.replace(":", ""), 0));
                return;
            case 0x8081: {                                // battery: level, mA, mV, temperature x 10
                byte[] b = new byte[16];
                put(b, 0, batteryLevel, 4);
                put(b, 4, 120, 4);
                put(b, 8, 3950, 4);
                put(b, 12, 265, 4);
                answer(l, id, b);
                return;
            }
            case 0x8181:                                  // UHF module temperature
                answer(l, id, new byte[] {36});
                return;
            case 0x8187:                                  // return loss list (IOControl 0x23)
                answer(l, id, returnLoss());
                return;
            case 0x8101:                                  // template get
                if (d.length != 1 || d[0] < 0 || d[0] > 9) {
                    fail(l, id, E_PARAM);
                } else {
                    answer(l, id, templates[d[0]]);
                }
                return;
            case 0x8102:                                  // template set: 0 and 1 are built in
                if (d.length != 29 || d[0] < 2 || d[0] > 9) {
                    fail(l, id, E_PARAM);
                } else {
                    templates[d[0]] = d.clone();
                    answer(l, id, NONE);
                }
                return;
            case 0x8204:                                  // read once: the strongest tag
            case 0x8206:                                  // continuous inventory
            case 0x820A:                                  // inventory of the tags that match
            case 0x8262:                                  // read offline tags
            case 0x8724:                                  // read offline barcodes
                start(l, id, d);
                return;
            case 0x8208:                                  // stops any read
            case 0x8264:
            case 0x8726:
                reporting = 0;
                answer(l, id, NONE);
                return;
            case 0x8261:
                answer(l, id, le(offlineTags.size(), 4));
                return;
            case 0x8721:
                answer(l, id, le(offlineBarcodes.size(), 4));
                return;
            case 0x8266:
                offlineTags.clear();
                answer(l, id, NONE);
                return;
            case 0x8728:
                offlineBarcodes.clear();
                answer(l, id, NONE);
                return;
            case 0x8281:
            case 0x8282:
            case 0x8284:
            case 0x8286:
            case 0x8288:
            case 0x828A:
                tagAccess(l, id, d);
                return;
            default:
                break;
        }
        if (params.containsKey(id)) {                     // a read of what is kept
            if (d.length != 0) {
                fail(l, id, E_PARAM);
            } else {
                answer(l, id, params.get(id));
            }
            return;
        }
        byte[] old = params.get(id - 1);
        if ((id & 1) == 0 && old != null) {               // a write of what is kept
            int err = 0;
            if (id == 0x81AC ? d.length < 3 || (d[0] & 0xFF) + 3 != d.length
                    || (d[d.length - 1] & 0xFF) > (d[0] & 0xFF) : d.length != old.length) {
                err = E_PARAM;
            } else if (id == 0x8124 && le(d, 0, 2) > 330 || id == 0x81A2 && (d[0] < 0 || d[0] > 9)
                    || id == 0x804A && d[0] > 15) {
                err = E_PARAM;
            }
            if (err == 0) {
                params.put(id - 1, d.clone());
                if (id == 0x81A2) {                       // current template: its inventory parameters
                    params.put(0x8103, Arrays.copyOfRange(templates[d[0]], 21, 29));
                }
            }
            if ((id & 0xFF0F) == 0x1002 || id == 0x2602) {
                return;                                   // barcode settings: the driver waits for nothing
            }
            if (err == 0) {
                answer(l, id, NONE);
            } else {
                fail(l, id, err);
            }
            return;
        }
        fail(l, id, E_COMMAND);
    }

    private void start(Link l, int id, byte[] d) {
        if (reporting != 0) {
            fail(l, id, E_BUSY);
            return;
        }
        if (id == 0x8204) {
            Tag t = strongest();
            if (t == null) {
                fail(l, id, E_NO_TAG);
            } else {
                answer(l, id, report(t.epc(), t.rssi));
            }
            return;
        }
        if (id == 0x820A && (d.length < 3 || (d[0] & 0xFF) + 3 != d.length)) {
            fail(l, id, E_PARAM);
            return;
        }
        if ((id == 0x8262 || id == 0x8724) && d.length != 4) {
            fail(l, id, E_PARAM);
            return;
        }
        answer(l, id, NONE);
        reporting = id;
        byTrigger = false;
        select = null;
        if (id == 0x820A) {
            int n = d[0] & 0xFF;
            select = Arrays.copyOfRange(d, 1, 1 + n);
            selectOffset = d[1 + n] & 0xFF;
            selectLength = d[2 + n] & 0xFF;
        }
        nextRound = 0;
        int max = id == 0x8262 || id == 0x8724 ? le(d, 0, 4) : 0;
        if (id == 0x8262) {                               // stored tags, reported like live ones
            for (int k = 0; k < offlineTags.size() && (max <= 0 || k < max); k++) {
                send(l, frame(0x8241, 0, report(offlineTags.get(k), -60)));
            }
        } else if (id == 0x8724) {
            for (int k = 0; k < offlineBarcodes.size() && (max <= 0 || k < max); k++) {
                send(l, frame(0x2603, 0, offlineBarcodes.get(k).getBytes(StandardCharsets.UTF_8)));
                send(l, frame(0x2604, 0, NONE));
            }
        }
    }

    private void trigger(boolean down) {
        boolean stopOnRelease = params.get(0x8731)[0] != 0;
        if (down && reporting == 0) {
            int mode = params.get(0x81A5)[0];
            if (mode == 1) {                              // once: one tag list frame
                Tag t = strongest();
                if (t != null) {
                    sendAll(frame(0x8204, 0, report(t.epc(), t.rssi)));
                }
                return;
            }
            reporting = mode == 2 ? 0x820A : 0x8206;
            select = null;
            if (mode == 2) {                              // match: the kept filter condition
                byte[] f = params.get(0x81AB);
                int n = f[0] & 0xFF;
                select = Arrays.copyOfRange(f, 1, 1 + n);
                selectOffset = f[1 + n] & 0xFF;
                selectLength = f[2 + n] & 0xFF;
            }
            byTrigger = true;
            nextRound = 0;
            sendAll(frame(reporting, 0, NONE));
        } else if (reporting == 0x8206 || reporting == 0x820A) {
            if (down ? !stopOnRelease : stopOnRelease && byTrigger) {
                reporting = 0;
                sendAll(frame(0x8208, 0, NONE));
            }
        }
    }

    // readTagData, writeTagData, writeTagBlock, eraseTag, lockTag, killTag: the tag is addressed by
    // its EPC; data: epc length, epc, [bank, offset 2, length 2,] password 4 (LE), [lock] [data]
    private void tagAccess(Link l, int id, byte[] d) {
        int n = d.length > 0 ? d[0] & 0xFF : 0;
        int fixed = id == 0x828A ? 5 : id == 0x8288 ? 6 : 10;
        if (d.length < n + fixed || id != 0x8282 && id != 0x8284 && d.length != n + fixed) {
            fail(l, id, E_PARAM);
            return;
        }
        if (reporting != 0) {
            fail(l, id, E_BUSY);
            return;
        }
        Tag t = find(Arrays.copyOfRange(d, 1, 1 + n));
        if (t == null) {
            fail(l, id, E_NO_TAG);
            return;
        }
        int pwd = le(d, fixed == 10 ? n + 6 : n + 1, 4);
        if (id == 0x828A) {                               // kill: needs the non-zero kill password
            if (t.password(0) == 0 || pwd != t.password(0)) {
                fail(l, id, E_PASSWORD);
                return;
            }
            t.killed = true;
            answer(l, id, NONE);
            return;
        }
        if (t.password(4) != 0 && pwd != t.password(4)) {
            fail(l, id, E_PASSWORD);
            return;
        }
        if (id == 0x8288) {                               // lock 0x0A-0x0D / unlock 0-3: bank
            int ctl = d[n + 5] & 0xFF;
            if (ctl > 3 && (ctl < 0x0A || ctl > 0x0D)) {
                fail(l, id, E_PARAM);
                return;
            }
            t.locked[ctl > 3 ? ctl - 0x0A : ctl] = ctl > 3;
            answer(l, id, NONE);
            return;
        }
        int bank = d[n + 1];
        int offset = le(d, n + 2, 2);
        int len = le(d, n + 4, 2);
        byte[] mem = t.memory(bank);
        if (mem == null) {
            fail(l, id, E_PARAM);
            return;
        }
        if (id == 0x8281 && len == 0) {
            len = Math.max(0, mem.length - offset);       // length 0 reads the rest of the bank
        }
        if (offset + len > mem.length || id == 0x8281 && len > 254) {
            fail(l, id, E_RANGE);
            return;
        }
        if (id == 0x8281) {
            byte[] out = new byte[2 + len];
            put(out, 0, len, 2);
            System.arraycopy(mem, offset, out, 2, len);
            answer(l, id, out);
            return;
        }
        if (bank == 2) {                                  // TID is read-only
            fail(l, id, E_LOCKED);
            return;
        }
        if (id != 0x8286 && d.length != n + fixed + len) {
            fail(l, id, E_PARAM);
            return;
        }
        if (id == 0x8286) {
            Arrays.fill(mem, offset, offset + len, (byte) 0);
        } else {
            System.arraycopy(d, n + fixed, mem, offset, len);
        }
        if (bank == 1) {
            t.storeCrc();
        }
        answer(l, id, NONE);
    }

    // 50 channels from 902.75 MHz in 0.5 MHz steps, 36 bytes each: index at 8, two levels (0.1 dB)
    // at 12 and 16 whose difference is the return loss.
    private static byte[] returnLoss() {
        byte[] d = new byte[50 * 36];
        for (int k = 0; k < 50; k++) {
            put(d, k * 36 + 8, k, 4);
            put(d, k * 36 + 12, 260 + (k * 7) % 40, 4);
            put(d, k * 36 + 16, 60, 4);
        }
        return d;
    }

    private Tag strongest() {
        Tag best = null;
        for (Tag t : tags) {
            if (!t.killed && (best == null || t.rssi > best.rssi)) {
                best = t;
            }
        }
        return best;
    }

    private Tag find(byte[] epc) {
        for (Tag t : tags) {
            if (!t.killed && (epc.length == 0 || Arrays.equals(t.epc(), epc))) {
                return t;
            }
        }
        return null;
    }

    // A select condition compares length bytes at offset: the condition is either the whole EPC
    // (its bytes at the same offset count) or just the compared part. Length 0 matches every tag.
    private static boolean matches(byte[] epc, byte[] cond, int offset, int length) {
        if (cond == null || length == 0) {
            return true;
        }
        int from = cond.length == length ? 0 : offset;
        if (from + length > cond.length || offset + length > epc.length) {
            return false;
        }
        return Arrays.equals(epc, offset, offset + length, cond, from, from + length);
    }

    // ---- frames and links ----

    private static byte[] report(byte[] epc, int rssi) {
        byte[] d = new byte[5 + epc.length];             // length, rssi, count 2 bytes, PC flag, EPC
        d[0] = (byte) epc.length;
        d[1] = (byte) rssi;
        d[2] = 1;
        System.arraycopy(epc, 0, d, 5, epc.length);
        return d;
    }

    private static byte[] frame(int id, int status, byte[] d) {
        byte[] f = new byte[13 + d.length];
        f[0] = 0x55;
        put(f, 1, id, 2);
        f[3] = (byte) status;
        put(f, 4, d.length, 4);
        System.arraycopy(d, 0, f, 8, d.length);
        put(f, 8 + d.length, sum(d, 0, d.length), 4);
        f[12 + d.length] = (byte) 0xAA;
        return f;
    }

    private void answer(Link l, int id, byte[] d) {
        byte[] f = frame(id, 0, d);
        if (corruptNext) {
            corruptNext = false;
            f[8 + d.length] ^= 1;
        }
        send(l, f);
    }

    private void fail(Link l, int id, int code) {
        byte[] d = new byte[4];
        put(d, 0, code, 2);
        send(l, frame(id, 0xFF, d));
    }

    private void send(Link l, byte[] f) {
        try {
            l.send(f);
        } catch (IOException e) {
            drop(l);
        }
    }

    private void sendAll(byte[] f) {
        for (Link l : new Link[] {bt, usb}) {
            if (l != null && l.open()) {
                send(l, f);
            }
        }
    }

    private void drop(Link l) {
        if (l == null) {
            return;
        }
        l.close();
        if (l == bt) {
            bt = null;
        }
        if (l == usb) {
            usb = null;
        }
        if (bt == null && usb == null) {
            reporting = 0;
        }
    }

    private synchronized UsbLink attachUsb() {
        drop(usb);
        usb = new UsbLink();
        return usb;
    }

    // Robolectric hands the same static socket to every createRfcommSocketToServiceRecord call;
    // the sled puts a fresh one there (or a closed one while it is off, so connect() fails).
    private static BluetoothSocket socket(boolean usable) {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!usable) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", s);
        return s;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private abstract static class Link {
        final ByteArrayOutputStream acc = new ByteArrayOutputStream();

        abstract int poll(byte[] buf) throws IOException;   // bytes from the driver, never blocks

        abstract void send(byte[] frame) throws IOException;

        abstract boolean open();

        abstract void close();
    }

    private static final class BtLink extends Link {
        private final BluetoothSocket socket;
        private final PipedInputStream in;
        private final PipedOutputStream out;

        BtLink(BluetoothSocket socket) {
            ShadowBluetoothSocket s = Shadow.extract(socket);
            this.socket = socket;
            in = s.getOutputStreamSink();
            out = s.getInputStreamFeeder();
        }

        int poll(byte[] buf) throws IOException {
            int n = in.available();
            return n > 0 ? in.read(buf, 0, Math.min(n, buf.length)) : 0;
        }

        void send(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        boolean open() {
            return socket.isConnected();
        }

        void close() {
            try {
                out.close();                              // the driver's read ends with -1
            } catch (IOException ignored) {
            }
        }
    }

    private static final class UsbLink extends Link {
        private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
        private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
        private volatile boolean open = true;

        synchronized int poll(byte[] buf) {
            return take(fromHost, buf, 0, buf.length);
        }

        synchronized void send(byte[] frame) {
            toHost.writeBytes(frame);
            notifyAll();
        }

        boolean open() {
            return open;
        }

        synchronized void close() {
            open = false;
            notifyAll();
        }

        synchronized void fromHost(byte[] b, int off, int len) {
            fromHost.write(b, off, len);
        }

        // A bulk IN transfer: waits up to timeout ms for data, -1 when none came (as Android does).
        synchronized int toHost(byte[] b, int off, int len, int timeout) {
            // A timeout of 0 gives -1 at once when nothing is waiting, whereas Android's
            // bulkTransfer treats 0 as no time limit.
            long end = System.currentTimeMillis() + timeout;
            while (toHost.size() == 0 && open) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return -1;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return toHost.size() == 0 ? -1 : take(toHost, b, off, len);
        }

        private static int take(ByteArrayOutputStream from, byte[] b, int off, int len) {
            byte[] a = from.toByteArray();
            int n = Math.min(a.length, len);
            System.arraycopy(a, 0, b, off, n);
            from.reset();
            from.write(a, n, a.length - n);
            return n;
        }
    }

    /**
     * UsbDeviceConnection as the plugged sled answers it: bulk OUT goes to the sled, bulk IN
     * returns what the sled sent. Register with @Config(shadows = Sled.UsbShadow.class).
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbShadow extends ShadowUsbDeviceConnection {
        private UsbLink link;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            Sled s = current;
            if (s != null && s.usbDevice != null && s.usbDevice.getInterface(1) == intf) {
                link = s.attachUsb();
            }
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int off, int len, int timeout) {
            if (link == null) {
                return super.bulkTransfer(ep, b, off, len, timeout);
            }
            if (!link.open()) {
                return -1;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                return link.toHost(b, off, len, timeout);
            }
            link.fromHost(b, off, len);
            return len;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
            return bulkTransfer(ep, b, 0, len, timeout);
        }

        @Implementation
        protected void close() {
            if (link != null) {
                link.close();
            }
        }
    }

    /** A tag in the field. Banks: 0 kill + access password, 1 CRC + PC + EPC, 2 TID, 3 USER. */
    public static final class Tag {
        private final byte[] reserved;
        private final byte[] epcBank;
        private final byte[] tid;
        private final byte[] user;
        private final boolean[] locked = new boolean[4];
        private volatile boolean killed;
        public volatile int rssi = -55;

        Tag(byte[] epc, byte[] tid, byte[] user, byte[] passwords) {
            reserved = Arrays.copyOf(passwords, 8);
            int words = (epc.length + 1) / 2;
            epcBank = new byte[4 + Math.max(16, 2 * words)];
            epcBank[2] = (byte) (words << 3);             // PC: EPC length in words
            System.arraycopy(epc, 0, epcBank, 4, epc.length);
            this.tid = tid;
            this.user = user;
            storeCrc();
        }

        public synchronized byte[] epc() {
            int words = (epcBank[2] & 0xFF) >> 3;
            return Arrays.copyOfRange(epcBank, 4, Math.min(epcBank.length, 4 + 2 * words));
        }

        public String epcHex() {
            return hexOf(epc());
        }

        /** The bank itself (0-3), or null. */
        public byte[] memory(int bank) {
            return bank == 0 ? reserved : bank == 1 ? epcBank : bank == 2 ? tid : bank == 3 ? user : null;
        }

        public boolean isKilled() {
            return killed;
        }

        public boolean isLocked(int bank) {
            return locked[bank];
        }

        int password(int offset) {                        // kill at 0, access at 4, big-endian
            int v = 0;
            for (int k = 0; k < 4; k++) {
                v = (v << 8) | (reserved[offset + k] & 0xFF);
            }
            return v;
        }

        synchronized void storeCrc() {                    // CRC-16 over PC + EPC, as Gen2 keeps it
            int end = Math.min(epcBank.length, 4 + 2 * ((epcBank[2] & 0xFF) >> 3));
            int crc = 0xFFFF;
            for (int i = 2; i < end; i++) {
                crc ^= (epcBank[i] & 0xFF) << 8;
                for (int b = 0; b < 8; b++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            crc = ~crc & 0xFFFF;
            epcBank[0] = (byte) (crc >> 8);
            epcBank[1] = (byte) crc;
        }
    }

    // ---- bytes ----

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = (v << 8) | (b[off + k] & 0xFF);
        }
        return v;
    }

    private static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        put(b, 0, v, n);
        return b;
    }

    private static void put(byte[] b, int off, int v, int n) {
        for (int k = 0; k < n; k++) {
            b[off + k] = (byte) (v >> (8 * k));
        }
    }

    private static int sum(byte[] b, int off, int n) {
        int s = 0;
        for (int k = 0; k < n; k++) {
            s += b[off + k] & 0xFF;
        }
        return s;
    }

    private static byte[] text(String s, int size) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return size == 0 ? t : Arrays.copyOf(t, size);
    }

    private static String string(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
