/*
 * Talks to the sled over Bluetooth RFCOMM or USB bulk transfers, using one frame format. A frame
 * is 0x55, a two-byte command id low byte first, a flag byte, a four-byte little-endian data
 * length, the data, a four-byte sum of the data bytes, and 0xAA. Each command method sends a frame
 * while holding lock, then waits on lock. ReceiveThread feeds bytes to parseFrames, which stores
 * an answer in responseBuffer or ioBuffer, sets responseReady and notifies, and also hands tag,
 * barcode and scan-mode reports to the registered UhfCallbacks.
 */
package com.brivavio.sleduhf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton: every screen and service shares one link, one receive thread and one
 * set of buffers. Command methods block their caller, so they must not be called from a
 * UhfCallback. Callbacks run on the receive thread, and while it waits no frame can be parsed, so
 * such a call always waits out its timeout.
 */
public class UhfDevice
{

    private static final String TAG      = "UHFService";

    /**
     * These values are passed to onGetScanKeyMode, alongside 1 for a confirmed start and 0 for a
     * stop. A stop answer with four data bytes also passes its error code through the same call.
     */
    public static final int   SCAN_MODE_2  = 2;
    public static final int   SCAN_MODE_3  = 3;
    public static final int   SCAN_MODE_4  = 4;
    public static final int   SCAN_MODE_5  = 5;

    /**
     * Ids as read from frame bytes 1 and 2, low byte first, so RSP_TAG_EPC arrives as 0x41 then
     * 0x82. inventoryStart sends 0x06 0x82, the id of RSP_SCAN_START, and inventoryStop sends 0x08
     * 0x82, the id of RSP_SCAN_STOP. Their answers therefore land in those parseFrames branches.
     */
    public static final short RSP_IDLE   = (short) 0x8501;
    public static final short RSP_TAG_EPC  = (short) 0x8241;
    public static final short RSP_SCAN_START= (short) 0x8206;
    public static final short RSP_SCAN_MODE_5 = (short) 0x820A;
    public static final short RSP_SCAN_STOP = (short) 0x8208;
    public static final short RSP_SCAN_MODE_2 = (short) 0x8262;
    public static final short RSP_SCAN_MODE_3 = (short) 0x8264;
    /**
     * inventoryOnce sends this id (0x04 0x82). parseFrames treats such a frame as that command's
     * answer only while inventoryOnceActive is set, and treats it as a tag report every time.
     */
    public static final short RSP_TAG_LIST = (short) 0x8204;

    public static final short RSP_BARCODE = (short) 0x2603; // barcode decode

    public static final short RSP_BARCODE_END = (short) 0x2604;
    public static final short RSP_SCAN_MODE_2_ALT = (short) 0x8724;
    public static final short RSP_SCAN_MODE_3_ALT = (short) 0x8726;
    /**
     * disconnect() sends this id (0x98 0x80). No parseFrames case names it, so any frame with this
     * id goes to the default branch.
     */
    public static final short RSP_DISCONNECT = (short) 0x8098;
    /**
     * HeartbeatThread sends this id (0xD0 0x80).
     */
    public static final short RSP_HEARTBEAT = (short) 0x80D0;

    /**
     * IOControl sends this id (0x87 0x81). Its answer is copied to ioBuffer instead of
     * responseBuffer and may carry up to 1800 data bytes.
     */
    public static final short RSP_DATA =        (short) 0x8187;

    public static final int BUF_SIZE_LARGE = 2048;

    /**
     * The largest frame the command methods handle: parseFrames caps the data at 256 bytes, and
     * 256 + 13 = 269 fits here. The send buffer has the same size.
     */
    public static final int BUF_SIZE_SMALL = 270;
    /**
     * Sizes the receive buffer and ioBuffer. An RSP_DATA frame with 1800 data bytes takes 1813
     * bytes.
     */
    public static final int BUF_SIZE = 2048;

    /**
     * How long most command methods wait on lock for an answer. inventoryOnce takes its own
     * timeout, getSledParam waits 1000 ms, IOControl 3000 ms and inventoryStop 4000 ms.
     */
    public static final int RESPONSE_TIMEOUT_MS = 1200;

    /**
     * Values passed to onGetConnectStatus. This class only sends CONNECTED, DISCONNECTED,
     * USB_CONNECTED and USB_CLOSED. STATUS_BT_BONDED and STATUS_IDLE share their numbers with
     * USB_CONNECTED and CONNECTED.
     */
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_DISCONNECTED = -1;
    public static final int STATUS_CONNECT_FAILED = -2;
    public static final int STATUS_USB_CONNECTED = 1;
    public static final int STATUS_USB_CLOSED = -3;
    public static final int STATUS_BT_BONDED = 1;
    public static final int STATUS_IDLE = 0;

    /**
     * getInstance sets this before the constructor runs, and the constructor needs it for the
     * Bluetooth service. Receiver registration and the USB service use it too.
     */
    private static Context  appContext;
    private static UhfDevice instance;
    /**
     * The action of the PendingIntent passed to requestPermission. BtReceiver listens for it, so
     * the permission answer is only handled while at least one callback is registered.
     */
    private static final String ACTION_USB_PERMISSION = "com.brivavio.connnect.USB_PERMISSION";

    /**
     * Both connect threads use it to open the RFCOMM socket.
     */
    private static final UUID    SPP_UUID       = java.util.UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The address last accepted by connect. AcceptThread reconnects to it after a lost link, and
     * connect compares against it to detect a repeat call.
     */
    private static String deviceAddress;

    private BluetoothManager     btManager;
    private BluetoothAdapter     btAdapter;


    public BluetoothServerSocket serverSocket    = null;

    /**
     * The loop condition of ReceiveThread. It is set true just before each receive thread starts,
     * and false on disconnect, a lost link or USB close.
     */
    private boolean              threadRunning = true;

    byte[]                       receiveBuffer = new byte[BUF_SIZE];	// 接收缓冲区
    /**
     * Shared by all command methods. parseFrames writes it only inside synchronized(lock), and a
     * method reads it after waking from lock.wait while still holding lock, so a copy is never
     * half done when it is read.
     */
    byte[]                       responseBuffer = new byte[BUF_SIZE_SMALL]; // 从状态机中取命令响应时的缓冲区
    /**
     * Only RSP_DATA frames are stored here, so an IOControl answer and the answers in
     * responseBuffer never overwrite each other.
     */
    byte[]                       ioBuffer = new byte[BUF_SIZE]; // 从状态机中取IOControl命令响应时的缓冲区

    /**
     * parseFrames' count of bytes not yet consumed. It is returned to ReceiveThread as the length
     * of the partial frame to keep.
     */
    private int                  bufferedCount = 0;          // 接收缓冲区的余量

    public UsbManager usbManager;

    /**
     * Most commands first require btConnected || usbConnected. EncodeAndSendCmd sends over USB
     * whenever usbConnected is true, and otherwise over Bluetooth.
     */
    public volatile boolean btConnected = false;
    public volatile boolean usbConnected = false;
    /**
     * ReceiveThread checks this on a read error. When it is true the error came from disconnect()
     * closing the socket, so no reconnect is started.
     */
    public volatile boolean userDisconnect = false;		// 如果是用户主动断开连接，这个值为true，其它情况为false
    /**
     * While this is true, most commands return their failure value without sending anything.
     * inventoryStop, the offline stop commands, setSledName, setDeviceAlias, getSledName,
     * getSledSN, getSledAddress, getBatteryInfo, getSledParam and IOControl do not check it.
     */
    public volatile boolean tagReporting = false;		// inventoryscan2/3/5执行时，这个值为true，平时为false
    /**
     * parseFrames reads this to decide whether an RSP_TAG_LIST frame is also the answer
     * inventoryOnce is waiting for.
     */
    public volatile boolean inventoryOnceActive = false;	// inventoryonce执行时，这个值为true，平时为false
    /**
     * The loop condition of DiscoveryThread. cancelDiscovery clears it to end the wait early.
     */
    public volatile boolean discovering = false;		// BTStartDiscovery执行时，这个值为true，平时为false
    DiscoveryThread              discoveryThread;
    ConnectThread                connectThread;
    ReceiveThread                receiveThread    = null;
    AcceptThread                 acceptThread     = null;
    HeartbeatThread              heartbeatThread = null;

    Thread                       worker        = null;

    private BluetoothSocket      btSocket;			// Bluetooth Socket
    private OutputStream         btOut;			// BT发送流
    private InputStream          btIn;				// BT接收流
    UsbEndpoint                  epIn;				// USB接收通道
    UsbEndpoint                  epOut;				// USB发送通道

    /**
     * The device is kept once found, including the one handed back by the permission broadcast, so
     * a later openUsb can reuse it.
     */
    private UsbDevice usbDevice = null;        // 成功匹配的usb设备
    private UsbDeviceConnection usbConnection = null;
    private PendingIntent permissionIntent;
    private int connectTimeout = 10000;			// 连接超时时长，单位ms
    private int discoveryTimeout;		// 搜索超时时长，单位ms
    private volatile boolean aclConnected = false;	    // android手机与外部蓝牙设备的低层连接是否建立，在callback中被修改
    private boolean acceptWaiting = false;		// mAcceptThread是否在等待ACL_CONNECTED事件，如果是，在callback收到该事件后，mAcceptThread继续执行连接
    /**
     * parseFrames sets this before notify, and the waiting method clears it after waking. If it is
     * still false when wait returns, the wait timed out.
     */
    private volatile boolean responseReady = false;	// 指令的响应已接收完成，指令执行可以继续
    private volatile boolean receiverRegistered = false; // 接收广播的receiver是否已经注册
    /**
     * CopyOnWriteArrayList, so a loop over the listeners on the receive thread keeps working while
     * another thread adds or removes one. Each loop sees the list as it was when the loop began.
     */
    private CopyOnWriteArrayList<UhfCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Command methods hold this lock while building and sending a frame and again while reading
     * the answer. lock.wait releases it in between, so parseFrames can enter, store the answer and
     * notify.
     */
    private Object               lock          = new Object();
    /**
     * Built once in the constructor, and registered with appContext only while at least one
     * callback is registered.
     */
    BtReceiver                   btReceiver;							// 广播接收

    IntentFilter                 receiverFilter;

    /**
     * Reachable only through getInstance, which sets appContext first. The filter covers Bluetooth
     * discovery, ACL, bond and adapter changes, plus USB attach, detach and the permission answer.
     */
    private UhfDevice()
    {
        // 初始化蓝牙环境
        btManager = (BluetoothManager) appContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Needs a device with Bluetooth: getAdapter returns null when there is none.
        btAdapter = btManager.getAdapter();
        btReceiver = new BtReceiver();
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(BluetoothDevice.ACTION_FOUND);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        receiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        receiverFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        receiverFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiverFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        receiverFilter.addAction(ACTION_USB_PERMISSION);
    }

    // parseFrames: 解析从BT或USB收到的指令
    // 成功时，返回buf中残余的数据长度
    // 失败时，返回0
    private int parseFrames(byte[] buf, int len) {
        // Tags collected from this buffer. The tag-list, scan-stop and mode-3 branches deliver
        // them to the callbacks, and so does the end of the loop while tagReporting is set.
        List<EPC> tagList = new ArrayList<EPC>();
        // bufferedCount starts at the whole length and drops by each frame's 13 + data length, so
        // after the loop it is the length of the unfinished frame at the end. For example, 30
        // bytes holding one complete 23-byte frame leave 7.
        bufferedCount = len;
        int i = 0;
        // Leaving this labelled block with break REERR skips the normal return and returns 0, so
        // ReceiveThread drops everything buffered. A plain break only ends the while loop and
        // keeps the rest.
        REERR:
        {
            while (i < len) {
                // Every frame must begin with a 0x55 byte. Any other byte at a frame start drops
                // the whole buffer; there is no search for the next 0x55.
                if ((buf[i] & 0xFF) != 0x55) {
                    Log.d(TAG, "*****break i=" + i + ", buf[i]=" + (0x000000FF & buf[i]));
                    break REERR;
                }

                // Thirteen bytes is the smallest frame: head, id, flag, length, checksum and tail
                // with no data. With fewer bytes the header is incomplete, so parsing stops and
                // the bytes are kept for the next read.
                if (bufferedCount < 13) {
                    break;
                }

                // The id comes from bytes 1 (low) and 2 (high), and the length from bytes 4 to 7,
                // little-endian. For example, 0x55 0x41 0x82 0x00 0x05 0x00 0x00 0x00 starts an
                // RSP_TAG_EPC frame with 5 data bytes, 18 bytes in all.
                int id = (0x0000FF00 & (buf[i + 2] << 8)) | (buf[i + 1] & 0x000000FF);
                int datalenth =  (buf[i + 4] & 0x000000FF) | (0x0000FF00 & (buf[i + 5] << 8)) | (0x00FF0000 & (buf[i + 6] << 16)) |
                        (0xFF000000 & (buf[i + 7] << 24));
                // The whole frame of 13 + datalenth bytes must be present. If not, parsing stops
                // and the bytes wait for the next read.
                if (bufferedCount < 13 + datalenth) {
                    break;
                }

                // Cast to short so ids above 0x7FFF match the short constants: 0x8241 as an int is
                // 33345, while the constant RSP_TAG_EPC is negative.
                switch ((short) id) {

                    // IOControl's answer. The whole frame is copied to ioBuffer, and the 1800-byte
                    // limit keeps 1813 bytes inside the 2048-byte ioBuffer.
                    case RSP_DATA:
                        synchronized (lock) {
                            Arrays.fill(ioBuffer, (byte)0);
                            if(datalenth > 1800 || datalenth < 0) {
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, ioBuffer, 0, 13 + datalenth);
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        break;
                    // Skipped, and it wakes no waiting command.
                    case RSP_IDLE:
                        break;
                    // A single tag report during an inventory. Data byte 0 (frame byte 8) is the
                    // EPC length, byte 1 the RSSI as a signed byte, bytes 2 and 3 the read count
                    // low byte first, byte 4 the PC flag, then the EPC. It only adds to tagList
                    // and wakes nobody.
                    case RSP_TAG_EPC:
                        synchronized (lock) {
                            EPC tag = new EPC();
                            tag.len = buf[i + 8];		// EPC长度
                            tag.rssi = buf[i + 9];		// RSSI
                            tag.count = (0x000000FF & buf[i + 10]) | ((0x000000FF & buf[i + 11]) << 8);
                            tag.isPC = buf[i + 12];

                            // The EPC length comes from a signed byte and can be negative, hence
                            // both bounds. 62 bytes fit the 64-byte id array, and 256 data bytes
                            // keep the whole frame inside the receive buffer.
                            if(tag.len > 62 || tag.len < 0 || datalenth > 256 || datalenth < 0) {// 防止数组越界
                                Log.i(TAG, "*****epc too larger epclen = " + tag.len + ",datalenth = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i + 13, tag.id, 0, tag.len);
                            tagList.add(tag);
                        }
                        break;
                    // Both the answer to inventoryOnce and a tag report. It wakes inventoryOnce
                    // only while inventoryOnceActive is set. When the length checks pass, its tag
                    // goes to the listeners every time, after a scan-mode report of SCAN_MODE_4.
                    case RSP_TAG_LIST:
                        synchronized (lock) {
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }

                            if (inventoryOnceActive) {
                                // The buffer is filled before the copy so bytes past the new frame
                                // are not left over from an earlier answer. The same filler is
                                // used before every responseBuffer copy.
                                Arrays.fill(responseBuffer, (byte)0x0E);
                                // The whole frame, head to tail, is copied, because the waiting
                                // method runs DecodePacket on it again.
                                System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                                // 通知可以继续执行指令
                                responseReady = true;
                                lock.notify();
                            }

                            EPC tag = new EPC();
                            tag.len = buf[i + 8];		// EPC长度
                            tag.rssi = buf[i + 9];		// RSSI
                            tag.count = (0x000000FF & buf[i + 10]) | ((0x000000FF & buf[i + 11]) << 8);
                            tag.isPC = buf[i + 12];

                            // A one-tag frame has 5 data bytes before the EPC, so an EPC of at
                            // most 62 bytes gives at most 67.
                            if(tag.len > 62 || tag.len < 0 ||datalenth > 67 || datalenth < 0) {// 防止数组越界
                                Log.i(TAG, "*****epc too larger epclen = " + tag.len + ",datalenth = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i + 13, tag.id, 0, tag.len);
                            tagList.add(tag);
                        }
                        // Listeners are called after the synchronized block, so the waiting
                        // command can take lock back while they run.
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(SCAN_MODE_4);
                        }
                        for (UhfCallback callback : callbacks) {
                            callback.onGetTagsId(tagList);
                        }
                        break;
                    // The answer to inventoryStart, which sends the same id. It wakes the caller,
                    // reports scan mode 1, and only then sets tagReporting, so commands start
                    // refusing once the start is confirmed.
                    case RSP_SCAN_START:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(1);
                        }
                        tagReporting = true;
                        break;
                    // The answer to inventoryStop. Tags read so far in this buffer are delivered
                    // before the scan-mode report of 0, and tagReporting is cleared before the
                    // caller is woken, so commands work again as soon as inventoryStop returns.
                    case RSP_SCAN_STOP:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.e(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            if (tagList.size() > 0 && tagReporting) {
                                for (UhfCallback callback : callbacks) {
                                    callback.onGetTagsId(tagList);
                                }
                            }
                            for (UhfCallback callback : callbacks) {
                                callback.onGetScanKeyMode(0);
                            }
                            tagReporting = false;

                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();

                            // A four-byte answer carries an error code in data bytes 2 and 3
                            // (frame bytes 10 and 11), low byte first, which is passed as a second
                            // scan-mode report. For example, bytes 0x05 0x00 pass 5.
                            if(datalenth == 4) {
                                int scanErr = (responseBuffer[10] & 0x000000FF) | ((responseBuffer[11] & 0x000000FF) << 8);
                                Log.e(TAG, "*****stop err = " + scanErr);
                                for (UhfCallback callback : callbacks) {
                                    callback.onGetScanKeyMode(scanErr);
                                }
                            }
                        }
                        break;
                    // Either id confirms scan mode 2, handled like RSP_SCAN_START: the caller is
                    // woken, listeners get SCAN_MODE_2, and tag reporting starts.
                    case RSP_SCAN_MODE_2:
                    case RSP_SCAN_MODE_2_ALT:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }

                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(SCAN_MODE_2);
                        }
                        tagReporting = true;
                        break;
                    // Confirms scan mode 5, handled like RSP_SCAN_START: the caller is woken,
                    // listeners get SCAN_MODE_5, and tag reporting starts.
                    case RSP_SCAN_MODE_5:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.e(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(SCAN_MODE_5);
                        }
                        tagReporting = true;
                        break;
                    // Either id ends tag reporting, handled like RSP_SCAN_STOP: pending tags
                    // first, then SCAN_MODE_3, then tagReporting false, then the wake-up.
                    case RSP_SCAN_MODE_3:
                    case RSP_SCAN_MODE_3_ALT:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            if (tagList.size() > 0 && tagReporting) {
                                for (UhfCallback callback : callbacks) {
                                    callback.onGetTagsId(tagList);
                                }
                            }
                            for (UhfCallback callback : callbacks) {
                                callback.onGetScanKeyMode(SCAN_MODE_3);
                            }
                            tagReporting = false;
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        break;
                    // A barcode decoded by the sled. The data bytes from frame byte 8 become a
                    // String in the platform's default charset, and every listener gets a new
                    // DecodeInfo. No command waits for this frame.
                    case RSP_BARCODE:
                        DecodeInfo decodeInfo = new DecodeInfo();

                        decodeInfo.length = datalenth;
                        byte[] disp_buf = new byte[decodeInfo.length];
                        System.arraycopy(buf, i + 8, disp_buf, 0, decodeInfo.length);
                        decodeInfo.barcode = new String(disp_buf);
                        for (UhfCallback callback : callbacks) {
                            callback.onDecodeComplete(decodeInfo);
                        }
                        break;
                    case RSP_BARCODE_END:
                        datalenth = 0;
                        break;
                    case RSP_HEARTBEAT:
                        datalenth = 0;
                        break;
                    // Every other id is taken as the answer to the command now waiting: the frame
                    // is copied to responseBuffer and the waiter is woken. This covers all get and
                    // set commands, whose ids have no case of their own.
                    default:
                        synchronized (lock) {
                            Arrays.fill(responseBuffer, (byte)0x0E);
                            if(datalenth > 256 || datalenth < 0) { // 防止数组越界
                                Log.i(TAG, "*****package too larger len = " + datalenth);
                                break REERR;
                            }
                            System.arraycopy(buf, i, responseBuffer, 0, 13 + datalenth);
                            // 通知可以继续执行指令
                            responseReady = true;
                            lock.notify();
                        }
                        break;
                }

                // Move to the next frame in the same buffer. bufferedCount drops by the same
                // amount so it always matches len - i.
                i += datalenth + 13;
                bufferedCount = bufferedCount - datalenth - 13;
            }

            // Tags not yet handed over, from RSP_TAG_EPC frames, go out in one list per buffer
            // while reporting is on. Outside reporting they are not passed on.
            if (tagList.size() > 0 && tagReporting) {
                for (UhfCallback callback : callbacks) {
                    callback.onGetTagsId(tagList);
                }
            }
            return bufferedCount;
        }
        return 0;
    }

    /**
     * Not synchronized. The first caller's application context is kept for the life of the
     * process, and contexts passed later are ignored.
     */
    public static UhfDevice getInstance(Context context)
    {
        if (instance == null) {
            appContext = context.getApplicationContext();
            instance = new UhfDevice();
        }
        return instance;
    }

    // 读取扫描参数所在的数据块，拷贝到data
    private boolean getScanAll(int paramId, byte[] data)
    {
        // Reads a whole block of scan settings into data. The high byte of paramId picks the
        // block, and the low byte only matters to the callers, which pick their field's bytes out
        // of the block. paramId 0x0001 and 0x0002 share a separate read command.
        boolean result = false;
        try {

            synchronized (lock) {

                byte[] payload1 = new byte[7];
                byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                // Block read commands: the 0x01xx block uses 0x01 0x10, the 0x02xx block 0x11
                // 0x10, and each later block adds 0x10 to the first byte, up to 0xE1 for 0x0Fxx.
                // An unknown id returns false without sending anything.
                switch (paramId) {
                    case 0x0001:
                    case 0x0002:
                        payload1[0] = 0x01;
                        payload1[1] = 0x26;
                        break;
                    case 0x0101:
                    case 0x0102:
                    case 0x0103:
                    case 0x0104:
                    case 0x0105:
                        payload1[0] = 0x01;
                        payload1[1] = 0x10;
                        break;
                    case 0x0201:
                    case 0x0202:
                    case 0x0203:
                    case 0x0204:
                    case 0x0205:
                        payload1[0] = 0x11;
                        payload1[1] = 0x10;
                        break;
                    case 0x0301:
                    case 0x0302:
                    case 0x0303:
                        payload1[0] = 0x21;
                        payload1[1] = 0x10;
                        break;
                    case 0x0401:
                    case 0x0402:
                    case 0x0403:
                        payload1[0] = 0x31;
                        payload1[1] = 0x10;
                        break;
                    case 0x0501:
                    case 0x0502:
                    case 0x0503:
                    case 0x0504:
                        payload1[0] = 0x41;
                        payload1[1] = 0x10;
                        break;
                    case 0x0601:
                    case 0x0602:
                    case 0x0603:
                    case 0x0604:
                    case 0x0605:
                        payload1[0] = 0x51;
                        payload1[1] = 0x10;
                        break;
                    case 0x0701:
                    case 0x0702:
                    case 0x0703:
                        payload1[0] = 0x61;
                        payload1[1] = 0x10;
                        break;
                    case 0x0801:
                    case 0x0802:
                    case 0x0803:
                    case 0x0804:
                        payload1[0] = 0x71;
                        payload1[1] = 0x10;
                        break;
                    case 0x0901:
                    case 0x0902:
                    case 0x0903:
                        payload1[0] = (byte) 0x81;
                        payload1[1] = 0x10;
                        break;
                    case 0x0a01:
                    case 0x0a02:
                    case 0x0a03:
                        payload1[0] = (byte) 0x91;
                        payload1[1] = 0x10;
                        break;
                    case 0x0b01:
                    case 0x0b02:
                    case 0x0b03:
                    case 0x0b04:
                        payload1[0] = (byte) 0xA1;
                        payload1[1] = 0x10;
                        break;
                    case 0x0c01:
                    case 0x0c02:
                    case 0x0c03:
                        payload1[0] = (byte) 0xB1;
                        payload1[1] = 0x10;
                        break;
                    case 0x0d01:
                    case 0x0d02:
                    case 0x0d03:
                        payload1[0] = (byte) 0xC1;
                        payload1[1] = 0x10;
                        break;
                    case 0x0e01:
                    case 0x0e02:
                    case 0x0e03:
                        payload1[0] = (byte) 0xD1;
                        payload1[1] = 0x10;
                        break;
                    case 0x0f01:
                    case 0x0f02:
                    case 0x0f03:
                        payload1[0] = (byte) 0xE1;
                        payload1[1] = 0x10;
                        break;
                    default:
                        return result;
                }

                // The seven-byte payload carries no data, so the frame is 13 bytes with a zero
                // checksum.
                EncodeAndSendCmd(payload1, payload1.length);

                // 等待1.2s，期间接收从状态机的响应
                lock.wait(RESPONSE_TIMEOUT_MS);

                // Still false after wait returns means no answer arrived within 1.2 s.
                if (!responseReady) {
                    return result;
                }

                // Cleared at once so the next command does not take this answer for its own.
                responseReady = false;

                int datalenth = 0;
                // The data length comes from frame bytes 4 to 7, little-endian, so the frame
                // handed to DecodePacket is this plus 13 bytes long.
                datalenth = ((0x000000FF & responseBuffer[4])
                        | (0x0000FF00 & (responseBuffer[5] << 8))
                        | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                if (!DecodePacket(responseBuffer, datalenth + 13,
                        decodePayload, decodePayload.length)) {
                    return result;
                }

                // The block starts at decodePayload[5], after the flag byte and the four length
                // bytes. data must be at least datalenth long: the callers pass 32 bytes for
                // normal blocks and 256 for ids 0x0001 and 0x0002.
                System.arraycopy(decodePayload, 5, data, 0, datalenth);

                Log.d(TAG,"*****getScanAll data: " + data[0] + "," + data[1] + "," + data[2] + "," + data[3] + "," + data[4] +
                        "," + data[5] + "," + data[6] + "," + data[7]);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    // DecodePacket: 校验包头0x55、包尾0xAA和校验和，正确时把包头之后的数据拷贝到data并返回true，否则返回false
    private boolean DecodePacket(byte[] pucDataIn, int lenIn, byte[] data, int lengh)
    {
        Log.d(TAG,"*****DecodePacket lenIn = " + lenIn);
        // lenIn is the whole frame, 13 plus the data length, so the tail is checked at its last
        // byte.
        if (pucDataIn[0] != (byte) 0x55 || pucDataIn[lenIn - 1] != (byte) 0xAA) {
            Log.d(TAG,"*****DecodePacket 11111 = " + pucDataIn[0] + "," + pucDataIn[lenIn - 1]);
            return false;
        }

        int sum = 0;
        // With no data, all four checksum bytes must be zero.
        if(lenIn == 13) {	// no payload
            if (pucDataIn[lenIn - 2] != 0 ||
                    pucDataIn[lenIn - 3] != 0 ||
                    pucDataIn[lenIn - 4] != 0 ||
                    pucDataIn[lenIn - 5] != 0) {
                Log.d(TAG,"*****DecodePacket 2222");
                return false;
            }
        } else {

            // Sums data bytes 8 to lenIn - 6 as unsigned values and compares them with the
            // little-endian checksum in the four bytes before 0xAA. For example, data 0x09 0x01
            // sums to 10, so the checksum bytes must be 0x0A 0x00 0x00 0x00.
            for (int k = 0; k < lenIn - 13; k++) {
                sum += pucDataIn[k + 8]&0xFF;
            }

            int checksum = 0;
            checksum = (pucDataIn[lenIn - 5]&0xFF) | ((pucDataIn[lenIn - 4]&0xFF) << 8) |
                    ((pucDataIn[lenIn - 3]&0xFF) << 16) | ((pucDataIn[lenIn - 2]&0xFF) << 24);
            if (sum != checksum) {
                Log.d(TAG,"*****DecodePacket 33333 = " + sum + "," + checksum);
                return false;
            }
        }
        // Copies from byte 3. data[0] is the flag byte, which every caller treats as success when
        // it is 0; data[1..4] is the length and data[5..] the data. lenIn - 8 leaves out the head,
        // the id, the checksum and the tail, so a 13-byte frame gives 5 bytes.
        System.arraycopy(pucDataIn, 3, data, 0, lenIn - 8);
        return true;
    }

    private String toHex(byte[] buf,int start_int,int len) {
        // len is the end index, not a count: toHex(buf, 2, 5) formats bytes 2, 3 and 4. Here it
        // only feeds the log of sent frames.
        StringBuilder sb = new StringBuilder((len - start_int) * 2);
        for (int i = start_int; i < len;i++) {
            sb.append(Character.forDigit((buf[i] & 240) >> 4, 16));
            sb.append(Character.forDigit((buf[i] & 15), 16));
        }
        return sb.toString().toUpperCase();
    }

    // EncodeAndSendCmd: 加上包头0x55、校验和及包尾0xAA后，经USB或蓝牙发送，总是返回true
    private boolean EncodeAndSendCmd(byte[] pucDataIn, int lenIn)
    {
        // pucDataIn is the command without head and tail: two id bytes, a flag byte, four length
        // bytes, then the data. The frame takes lenIn + 6 bytes of this 270-byte buffer, so lenIn
        // can be at most 264.
        byte[] data = new byte[BUF_SIZE_SMALL];

        data[0] = (byte) 0x55;
        System.arraycopy(pucDataIn, 0, data, 1, lenIn);

        int sum = 0;
        // Seven bytes means no data, so the checksum is four zero bytes. Otherwise the data bytes
        // from index 7 to lenIn - 1 are summed as unsigned values.
        if (lenIn == 7) { // no payload

            data[lenIn + 1] = 0;
            data[lenIn + 2] = 0;
            data[lenIn + 3] = 0;
            data[lenIn + 4] = 0;
        } else {

            for (int i = 7; i < lenIn; i++) {
                sum += pucDataIn[i] & 0xFF;
            }

            // The checksum is stored little-endian right after the data, then 0xAA. For example,
            // setPower(26.5f) sends data 0x09 0x01 with checksum 0x0A 0x00 0x00 0x00, 15 bytes in
            // all.
            data[lenIn + 1] = (byte) (0xFF & (sum));
            data[lenIn + 2] = (byte) (0xFF & (sum >> 8));
            data[lenIn + 3] = (byte) (0xFF & (sum >> 16));
            data[lenIn + 4] = (byte) (0xFF & (sum >> 24));
        }

        data[lenIn + 5] = (byte) 0xAA;
        Log.d(TAG,"*****EncodeAndSendPacket="+toHex(data,0,lenIn + 6));

        try {
            // Sent over USB when usbConnected is true, otherwise over Bluetooth if the output
            // stream exists. With neither, nothing goes out and the caller simply waits out its
            // timeout.
            if (usbConnected) {
                usbConnection.bulkTransfer(epOut, data, lenIn + 6, 1000);
            }
            else if(btOut != null) {
                btOut.write(data, 0, lenIn + 6);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void sleepMs(int timeMillis)
    {
        // An interrupt cuts the sleep short and is only logged, so the caller goes on as if the
        // time had passed.
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int IOControl(int controlCode, byte[] inBuffer, int inBufferSize,
                         byte[] outBuffer, int outBufferSize) {
        // Only control code 0x23 is handled. It sends the RSP_DATA command, waits up to 3 s for
        // the answer in ioBuffer, and turns each 36-byte record into text in outBuffer. It returns
        // the byte count of the record data, or -1 on any failure or for any other code.
        if (!btConnected && !usbConnected) {
            return -1;
        }
        try {
            synchronized (lock) {
                byte[] payload = new byte[7];
                byte[] result = new byte[BUF_SIZE];
                switch (controlCode) {
                    case 0x23:
                        payload[0] = (byte) 0x87;
                        payload[1] = (byte) 0x81;
                        payload[2] = 0x00;
                        payload[3] = 0x00;
                        payload[4] = 0x00;
                        payload[5] = 0x00;
                        payload[6] = 0x00;

                        EncodeAndSendCmd(payload, payload.length);

                        // 等待3s，期间接收从状态机的响应
                        lock.wait(3000);

                        if (!responseReady) {
                            Log.d(TAG, "*****IOControl timeout");
                            return -1;
                        }
                        // Cleared right away so a later command does not take this answer for its
                        // own.
                        responseReady = false;

                        int datalenth = 0;
                        // The length comes from ioBuffer, not responseBuffer, because parseFrames
                        // routes RSP_DATA frames there.
                        datalenth = ((0x000000FF & ioBuffer[4])
                                | (0x0000FF00 & (ioBuffer[5] << 8))
                                | (0x00FF0000 & (ioBuffer[6] << 16)) | (0xFF000000 & (ioBuffer[7] << 24)));

                        if (!DecodePacket(ioBuffer, datalenth + 13,
                                result, result.length)) {
                            Log.d(TAG, "*****IOControl DecodePacket fail");
                            return -1;
                        }

                        // result[0] is the flag byte. The record data length is in result[1..4],
                        // and the records start at result[5].
                        if (result[0] == 0) {
                            Log.d(TAG, "*****IOControl success");
                            datalenth = ((0x000000FF & result[1])
                                    | (0x0000FF00 & (result[2] << 8))
                                    | (0x00FF0000 & (result[3] << 16)) | (0xFF000000 & (result[4] << 24)));

                            Log.d(TAG, "*****IOControl success datalenth = " + datalenth);

                            if (datalenth > 0) {
                                byte[] getdata = new byte[BUF_SIZE];
                                System.arraycopy(result, 5, getdata, 0,
                                        datalenth);
                                int Index = 0;
                                int freI = 0;
                                int returnlossI1 = 0;
                                int returnlossI2 = 0;
                                String returnlossF1 = "";
                                float fReturnloss = 0;
                                float fStanding_wave = 0;
                                String FlagString = "1";
                                String returndata = "";
                                DecimalFormat df1 = new DecimalFormat(".0");
                                DecimalFormat df2 = new DecimalFormat(".00");
                                int i = 0;
                                // Each 36-byte record holds three little-endian ints starting at
                                // its byte 8: an index and two raw values. Their difference, in
                                // tenths, is the return loss.
                                while(i < datalenth) {
                                    Index = (0x000000FF & getdata[i + 8]) | (0x0000FF00 & (getdata[i + 9] << 8)) |
                                            (0x00FF0000 & (getdata[i + 10] << 16)) | (0xFF000000 & (getdata[i + 11] << 24));
                                    returnlossI1 = (0x000000FF & getdata[i + 12]) | (0x0000FF00 & (getdata[i + 13] << 8)) |
                                            (0x00FF0000 & (getdata[i + 14] << 16)) | (0xFF000000 & (getdata[i + 15] << 24));
                                    returnlossI2 = (0x000000FF & getdata[i + 16]) | (0x0000FF00 & (getdata[i + 17] << 8)) |
                                            (0x00FF0000 & (getdata[i + 18] << 16)) | (0xFF000000 & (getdata[i + 19] << 24));

                                    Log.d(TAG,"frequency_Returnloss2 index = " + Index);
                                    Log.d(TAG,"frequency_Returnloss2 t1 = " + returnlossI1);
                                    Log.d(TAG,"frequency_Returnloss2 t2 = " + returnlossI2);

                                    // freI = 500 * index + 902750, so index 2 gives 903750.
                                    freI = 500 * Index + 902750;
                                    // Raw values 300 and 100 give (300 - 100) * 0.1 = 20.0.
                                    fReturnloss = (returnlossI1 - returnlossI2) * 0.1F;

                                    // Standing wave ratio from the return loss RL: (10^(RL/20) +
                                    // 1) / (10^(RL/20) - 1). RL 20.0 gives 11 / 9 = 1.22. RL 0
                                    // divides by zero and gives infinity, which counts as above
                                    // 1.5.
                                    fStanding_wave = ((float) Math.pow(10.0, fReturnloss / 20.0F) + 1.0F)
                                            / ((float) Math.pow(10.0, fReturnloss / 20.0F) - 1.0F);

                                    // Any record above 1.5 turns the final flag to "0". It stays
                                    // "1" only when every record passes.
                                    if (fStanding_wave > 1.5){
                                        FlagString = "0";
                                    }

                                    returnlossF1 = df1.format(fReturnloss);
                                    // One record becomes "903750,-20.0,1.22,1#": the computed
                                    // value, the return loss with a minus sign to one place, the
                                    // ratio to two places, and a constant 1.
                                    returndata += String.valueOf(freI) + ",-" + returnlossF1 + "," +
                                            df2.format(fStanding_wave) + "," + String.valueOf(1) + "#";

                                    i += 36;
                                }

                                // The pass flag ends the text. For example, two passing records
                                // end in "#1".
                                returndata = returndata + FlagString;

                                Log.d(TAG, "msg len= " + returndata.length());
                                Log.d(TAG, "msg = " + returndata);


                                byte[] bReturndata = returndata.getBytes();


                                // Copies at most outBuffer.length bytes. The returned count is the
                                // record data length, not the length of the text written.
                                System.arraycopy(bReturndata, 0, outBuffer, 0,outBuffer.length > bReturndata.length ? bReturndata.length : outBuffer.length);

                                return datalenth;
                            }
                            return -1;
                        } else {
                            // On a refused command, data bytes 5 to 8 hold the error code and its
                            // detail as little-endian pairs. Every command method logs this same
                            // layout.
                            int err = (result[5]&0xFF) | ((result[6]&0xFF) << 8);
                            int errDetail = (result[7]&0xFF) | ((result[8]&0xFF) << 8);
                            Log.d(TAG, "**IOControl***flag(FF) = " + err + "," + errDetail);
                            return -1;
                        }
                }

                // Reached for any control code other than 0x23, after nothing was sent.
                return -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void cancelDiscovery()
    {
        // Clearing the flag ends DiscoveryThread's wait within about 200 ms. cancelDiscovery on
        // the adapter stops the radio scan itself.
        discovering = false;
        this.btAdapter.cancelDiscovery();
    }

    public void registerUhfCallback(UhfCallback callback)
    {

        // Adding the same listener twice has no effect. The first registration also registers
        // BtReceiver, so discovery results, USB detach handling and USB permission answers only
        // work while at least one listener exists.
        synchronized (lock) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
                Log.d(TAG, "******add callback");
            }
        }
        if (!receiverRegistered) {
            Log.d(TAG, "******register BT");
            appContext.registerReceiver(btReceiver, receiverFilter);
            receiverRegistered = true;
        }
    }

    public void connect(String address, int timeout)
    {

        // Starts a Bluetooth connection on ConnectThread and returns at once; the outcome arrives
        // through onGetConnectStatus. Asking again for the sled that is already connected just
        // repeats STATUS_CONNECTED.
        if (btConnected) {
            // 已经连接到同一地址时，直接通知已连接
            if (deviceAddress.equals(address)) {
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_CONNECTED);
                }
                return;
            }
        }

        // A null, empty or wrong-length address, or a disabled adapter, returns without any status
        // report.
        if (address == null || address.isEmpty()) {
            return;
        }

        // 17 characters: six two-digit hex pairs joined by five colons.
        if (address.length() != 17) {
            return;
        }

        if (!btAdapter.isEnabled()) {
            return;
        }

        // Switching to another sled: the old link is closed, and its receive thread must end
        // before the new one starts, because both use threadRunning and the shared buffers.
        if (btConnected) {
            disconnect();
            if (receiveThread != null) {
                try {
                    receiveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        deviceAddress = address;
        // Capped at 10000 ms, so 15000 is stored as 10000.
        connectTimeout = (timeout > 10000) ? 10000 : timeout;
        connectThread = new ConnectThread();
        connectThread.start();
    }

    public boolean setPower(float grade)
    {
        // Returns true only when the sled answers with a zero flag. It returns false when no link
        // is up, while tags are reported, on a timeout or on a frame that fails DecodePacket.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {

                // Sent in tenths and truncated, so both 26.5 and 26.55 become 265.
                int power = (int) (grade * 10);
                Log.d(TAG,"*****setPower = " + power);
                try {

                    synchronized (lock) {

                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        // Two data bytes, little-endian, after the length field 2: 265 goes out as
                        // 0x09 0x01.
                        byte[] payload1 = {(byte) 0x24, (byte) 0x81, 0x00, 0x02, 0x00, 0x00, 0x00, (byte) (0xff & power),
                                (byte) (0xff & (power >> 8))};

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);

                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        // Only an answer that arrived within 1.2 s is decoded. Otherwise result
                        // stays false.
                        if (responseReady) {

                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer,
                                    datalenth + 13, decodePayload, decodePayload.length)) {

                                if (decodePayload[0] == 0) {
                                    result = true;
                                } else {
                                    // A refusal's error code and detail are data bytes 0-1 and 2-3
                                    // (decodePayload[5..8]). They are only logged.
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean startDiscovery(int timeout)
    {
        // Returns false only when Bluetooth is off. Found devices reach listeners through
        // onGetBtInfo from BtReceiver, but only while a listener is registered.
        if (!btAdapter.isEnabled()) {
            return false;
        }

        // Capped at 10 s, so 30000 becomes 10000.
        discoveryTimeout = (timeout > 10000) ? 10000 : timeout;
        discovering = true;
        discoveryThread = new DiscoveryThread();
        discoveryThread.start();
        return true;
    }

    public boolean setSledParam(int SubCmd, int data)
    {
        // SubCmd picks the setting. Values for SubCmds 0, 1 and 9 must lie in 0..9999 and for 10
        // in 0..15; an unknown SubCmd returns false without sending. Each set command's first byte
        // is one more than getSledParam's for the same number, for example 0x44 here and 0x43
        // there for SubCmd 0.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                Log.d(TAG,"***** setSledValue flag=" + SubCmd + ", value=" + data);
                // The two range checks are separate: (10, 16) fails the first and falls through to
                // return false, and (0, 10000) fails the second and returns false directly.
                if(SubCmd != 10 || (data >= 0 && data <= 15)) {
                    if ((SubCmd == 0 || SubCmd == 1 || SubCmd == 9) && (data < 0 || data > 9999)) {
                        return false;
                    }

                    try {

                        synchronized (lock) {

                            byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                            byte[] payload1 = null;
                            // Three payload shapes. SubCmd 20 carries no data (7 bytes). SubCmds
                            // 0, 1, 9 and 22 carry a four-byte little-endian int (11 bytes, length
                            // 4). The rest carry one byte (8 bytes, length 1). For example, (0,
                            // 300) sends 0x2C 0x01 0x00 0x00.
                            if (SubCmd == 20) {
                                payload1 = new byte[7];
                                payload1[2] = 0;
                                payload1[3] = 0;
                                payload1[4] = 0;
                                payload1[5] = 0;
                                payload1[6] = 0;
                            } else if (SubCmd == 0 || SubCmd == 1 || SubCmd == 9 || SubCmd == 22) {
                                payload1 = new byte[11];
                                payload1[2] = 0;
                                payload1[3] = 0x04;
                                payload1[4] = 0;
                                payload1[5] = 0;
                                payload1[6] = 0;
                                payload1[7] = (byte) (0xff & data);
                                payload1[8] = (byte) (0xff & (data >> 8));
                                payload1[9] = (byte) (0xff & (data >> 16));
                                payload1[10] = (byte) (0xff & (data >> 24));
                            } else {
                                payload1 = new byte[8];
                                payload1[2] = 0;
                                payload1[3] = 0x01;
                                payload1[4] = 0;
                                payload1[5] = 0;
                                payload1[6] = 0;
                                payload1[7] = (byte) data;
                            }

                            // The id bytes are filled in after the shape is chosen, so SubCmds 16
                            // to 19, or 24 and above, reach default and return false before
                            // anything is sent.
                            switch (SubCmd) {
                                case 0:
                                    payload1[0] = (byte) 0x44;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 1:
                                    payload1[0] = (byte) 0x46;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 2:
                                    payload1[0] = (byte) 0x92;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 3:
                                    payload1[0] = (byte) 0xA4;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 4:
                                    payload1[0] = (byte) 0xA6;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 5:
                                    payload1[0] = (byte) 0xA8;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 6:
                                    payload1[0] = (byte) 0xAA;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 7:
                                    payload1[0] = (byte) 0x26;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 8:
                                    payload1[0] = (byte) 0xA2;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 9:
                                    payload1[0] = (byte) 0x48;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 10:
                                    payload1[0] = (byte) 0x4a;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 11:
                                    payload1[0] = (byte) 0xb2;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 12:
                                    payload1[0] = (byte) 0xae;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 13:
                                    payload1[0] = (byte) 0x32;
                                    payload1[1] = (byte) 0x87;
                                    break;
                                case 14:
                                    payload1[0] = (byte) 0x52;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 15:
                                    payload1[0] = (byte) 0x34;
                                    payload1[1] = (byte) 0x87;
                                    break;
                                case 20:
                                    payload1[0] = (byte) 0x4E;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 21:
                                    payload1[0] = (byte) 0x4C;
                                    payload1[1] = (byte) 0x80;
                                    break;
                                case 22:
                                    payload1[0] = (byte) 0x84;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                case 23:
                                    payload1[0] = (byte) 0x86;
                                    payload1[1] = (byte) 0x81;
                                    break;
                                default:
                                    return result;
                            }

                            // 发送指令
                            EncodeAndSendCmd(payload1, payload1.length);
                            // 等待1.2s，期间接收从状态机的响应
                            lock.wait(RESPONSE_TIMEOUT_MS);

                            // A timeout returns false at once. The answer, if it arrives later,
                            // sets responseReady with nobody waiting for it.
                            if (!responseReady) {
                                Log.d(TAG, "***** setSledValue timeout");
                                return result;
                            }

                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer,
                                    datalenth + 13, decodePayload, decodePayload.length)) {
                                // Success needs a zero flag. A decoded refusal only logs its error
                                // code and detail.
                                if (decodePayload[0] == 0) {
                                    result = true;
                                    Log.d(TAG,"***** setSledValue success");
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            } else {
                                Log.d(TAG,"***** setSledValue fail");
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    // 设置区域（子命令23，0x8186）
    public boolean setRegion(int region)
    {
        // SubCmd 23 uses the one-byte shape, so only the low 8 bits of region are sent.
        return setSledParam(23, region);
    }

    public boolean setTmplParam(int id, TmplParam tp)
    {

        // Writes inventory template 2 to 9. An id outside that range, a name over 20 bytes, a
        // missing link or active tag reporting returns false without sending.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (id > 9 || id < 2) {
                    return result;
                }
                try {
                    synchronized (lock) {
                        byte[] payload1 = new byte[36];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区
                        byte[] name = new byte[20];

                        // getBytes uses the platform default charset. The 20-byte limit counts
                        // bytes, not characters, and shorter names are padded with zero bytes.
                        byte[] temp = tp.name.getBytes();

                        if (temp.length > 20) {
                            return result;
                        }

                        System.arraycopy(temp, 0, name, 0, temp.length);
                        // The data is 29 bytes: the id, 20 name bytes, profile, session, the flag
                        // byte, and five Q, retry and threshold values. 7 + 29 makes the 36-byte
                        // payload.
                        payload1[0] = 0x02;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 29; // data lenth;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) id;
                        System.arraycopy(name, 0, payload1, 8, 20);
                        payload1[28] = (byte) (0xff & tp.profile);
                        payload1[29] = (byte) (0xff & tp.session);
                        // Bit 0 is target, bit 1 tagfocus and bit 2 toggletarget, so 1, 0, 1 packs
                        // to 0b101 = 5.
                        payload1[30] = (byte) (0xf & tp.target | 0xf & (tp.tagfocus << 1)
                                | 0xf & (tp.toggletarget << 2));
                        // Each remaining value is sent as its low byte only, so 260 would go out
                        // as 4.
                        payload1[31] = (byte) (0xff & tp.initQ);
                        payload1[32] = (byte) (0xff & tp.minQ);
                        payload1[33] = (byte) (0xff & tp.maxQ);
                        payload1[34] = (byte) (0xff & tp.retryCount);
                        payload1[35] = (byte) (0xff & tp.threshold);
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****setTmplParm timeout");
                            return result;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****setTmplParm success");
                                result = true;
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.d(TAG,"*****setTmplParm fail");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean inventoryOnce(EPC epc, int timeout)
    {

        // Asks for one tag and waits up to timeout ms. On success the tag is copied into epc, and
        // parseFrames also reports it to listeners. inventoryOnceActive is set before sending so
        // the RSP_TAG_LIST answer wakes this wait, and every exit after that clears it.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                inventoryOnceActive = true;
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        // The command id 0x04 0x82 is RSP_TAG_LIST's, the frame id parseFrames
                        // treats as this answer while inventoryOnceActive is set.
                        payload1[0] = 0x04;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待timeout毫秒，期间接收从状态机的响应
                        this.lock.wait(timeout);

                        // A timeout returns false. The flag is cleared so later tag-list frames
                        // stop waking anyone.
                        if (!responseReady) {
                            Log.d(TAG,"*****inventoryOnce timeout");
                            inventoryOnceActive = false;
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {

                            if (decodePayload[0] == 0x00) {
                                result = true;
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                inventoryOnceActive = false;
                                return result;
                            }

                            // Answer data: EPC length, RSSI (signed), read count low byte first,
                            // PC flag, then the EPC from decodePayload[10]. For example, length 12
                            // copies decodePayload[10..21] into epc.id.
                            epc.len = decodePayload[5];
                            epc.rssi = decodePayload[6];
                            epc.count = (0x000000FF & decodePayload[7]) | ((0x000000FF & decodePayload[8]) << 8);
                            epc.isPC = decodePayload[9];

                            System.arraycopy(decodePayload, 10, epc.id, 0, epc.len);
                            Log.d(TAG,"*****inventoryOnce success = " + epc.id[0] + "," + epc.id[1] + "," + epc.rssi);
                        } else {
                            Log.d(TAG,"*****inventoryOnce fail");
                            inventoryOnceActive = false;
                            return result;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                inventoryOnceActive = false;
            }
        }
        return result;
    }

    public boolean setFilterCond(FilterCond fc)
    {

        // Sends the select condition in fc, and refuses without sending when fc.epclen is less
        // than fc.fllen. The data is the EPC length byte, the EPC, the offset and the compared
        // length, so the data length is epclen + 3: epclen 12 gives 15 and a 22-byte payload. The
        // sled's flag and error are only logged.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (fc.epclen < fc.fllen) {
                    return result;
                }
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[10 + fc.epclen];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0xAC;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (fc.epclen+3));
                        payload1[4] = (byte) (0xff & (fc.epclen+3) >> 8);
                        payload1[5] = (byte) (0xff & (fc.epclen+3) >> 16);
                        payload1[6] = (byte) (0xff & (fc.epclen+3) >> 24);
                        payload1[7] = (byte) fc.epclen;
                        // An empty EPC sends just the length byte 0, then the offset and the
                        // length.
                        if(fc.epclen > 0) {
                            System.arraycopy(fc.epc, 0, payload1, 8, fc.epclen);
                        }
                        // The offset and the compared length are one byte each, so only their low
                        // 8 bits are sent.
                        payload1[8 + fc.epclen] = (byte) fc.floffset;
                        payload1[9 + fc.epclen] = (byte) fc.fllen;
                        Log.d(TAG, "*****setFilterCond epclen=" + payload1[7] + ",epc=" + payload1[8] + " " +payload1[9]);
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****setFilterCond timeout ");
                            return true;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****setFilterCond success ");
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.d(TAG,"*****setFilterCond fail ");
                            return true;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = true;
            }
        }
        return result;
    }

    public boolean setInvParam(InvParam ip)
    {
        // Same layout as the parameter part of setTmplParam, without the id and name: 8 data bytes
        // (length 0x08), so a 15-byte payload. Returns true only on a zero flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[15];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x04;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x08;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) (0xff & ip.profile);
                        payload1[8] = (byte) (0xff & ip.session);
                        // The same bit packing as setTmplParam: bit 0 target, bit 1 tagfocus, bit
                        // 2 toggletarget.
                        payload1[9] = (byte) (0xf & ip.target | 0xf & (ip.tagfocus << 1)
                                | 0xf & (ip.toggletarget << 2));

                        payload1[10] = (byte) (0xff & ip.initQ);
                        payload1[11] = (byte) (0xff & ip.minQ);
                        payload1[12] = (byte) (0xff & ip.maxQ);
                        payload1[13] = (byte) (0xff & ip.retryCount);
                        payload1[14] = (byte) (0xff & ip.threshold);
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return result;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                result = true;
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean setSledName(String name)
    {
        // Sends a 20-byte name, zero-padded, and refuses names longer than 20 bytes in the default
        // charset. Unlike most setters it does not check tagReporting. Returns true only on a zero
        // flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[27];	// 指令缓冲区
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区
                    byte[] sname = new byte[20];	// 20, 名称的字节数

                    byte[] temp = name.getBytes();

                    if (temp.length > 20) {
                        return result;
                    }

                    System.arraycopy(temp, 0, sname, 0, temp.length);

                    payload1[0] = (byte) 0x94;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = (byte) 0x14; // data len = 20
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    System.arraycopy(sname, 0, payload1, 7, 20);

                    // 发送指令
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        return result;
                    }
                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (DecodePacket(responseBuffer, datalenth + 13,
                            decodePayload, decodePayload.length)) {
                        if (decodePayload[0] == 0) {
                            result = true;
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean inventorySelectStart(byte[] selectCond, int target, int action)
    {

        // Starts an inventory with a select condition: the condition's length byte and bytes, then
        // target and action, so the data length is len + 3. The sled's flag and error are only
        // logged.
        boolean result = true;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        int len = selectCond.length;
                        byte[] payload1 = new byte[10 + len];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x0a;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (len+3));
                        payload1[4] = (byte) (0xff & (len+3) >> 8);
                        payload1[5] = (byte) (0xff & (len+3) >> 16);
                        payload1[6] = (byte) (0xff & (len+3) >> 24);
                        payload1[7] = (byte) len;

                        // selectCond is copied as given. The whole command must stay within the
                        // 264 bytes EncodeAndSendCmd can frame, so selectCond can be at most 254
                        // bytes.
                        System.arraycopy(selectCond, 0, payload1, 8, len);
                        payload1[8+len] = (byte) target;
                        payload1[8+len+1] = (byte) action;
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****inventorySelectStart timeout ");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****inventorySelectStart success ");
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.d(TAG,"*****inventorySelectStart fail ");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean killTag(byte[] epc, byte[] passwd)
    {

        // Data: EPC length, EPC, then the four password bytes in reverse order, so the data length
        // is len + 5. A 12-byte EPC gives 17 and a 24-byte payload. Returns true only on a zero
        // flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        int len = epc.length;
                        byte[] payload1 = new byte[12 + len];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x8a;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (len+5));
                        payload1[4] = (byte) (0xff & (len+5) >> 8);
                        payload1[5] = (byte) (0xff & (len+5) >> 16);
                        payload1[6] = (byte) (0xff & (len+5) >> 24);
                        payload1[7] = (byte) len;

                        System.arraycopy(epc, 0, payload1, 8, len);
                        // passwd[3] goes first, so password bytes 11 22 33 44 are sent as 44 33 22
                        // 11. passwd needs at least four bytes.
                        payload1[8+len] = passwd[3];
                        payload1[8+len+1] = passwd[2];
                        payload1[8+len+2] = passwd[1];
                        payload1[8+len+3] = passwd[0];

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****killTag timeout");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****killTag success");
                                result = true;
                            } else {
                                Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            }
                        } else {
                            Log.d(TAG,"*****killTag fail");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean lockTag(byte[] epc, byte[] passwd, int lock_ctl)
    {

        // Same as killTag plus one lock_ctl byte after the password, so the data length is len +
        // 6. lock_ctl is sent as its low byte only.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        int len = epc.length;
                        byte[] payload1 = new byte[13 + len];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x88;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (len+6));
                        payload1[4] = (byte) (0xff & (len+6) >> 8);
                        payload1[5] = (byte) (0xff & (len+6) >> 16);
                        payload1[6] = (byte) (0xff & (len+6) >> 24);
                        payload1[7] = (byte) len;

                        System.arraycopy(epc, 0, payload1, 8, len);
                        payload1[8+len] = passwd[3];
                        payload1[8+len+1] = passwd[2];
                        payload1[8+len+2] = passwd[1];
                        payload1[8+len+3] = passwd[0];
                        payload1[8+len+4] = (byte) lock_ctl;

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****lockTag timeout");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****lockTag success");
                                result = true;
                            } else {
                                Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            }
                        } else {
                            Log.d(TAG,"*****lockTag fail");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean eraseTag(byte[] epc, byte[] passwd, int membank, int offset, int len)
    {

        // Erases len bytes from offset in membank. Both must be even, so offset 2 with len 4 is
        // sent, while offset 3 is refused before sending. The data is the EPC length, EPC, bank,
        // offset and length as little-endian 16-bit values, then the reversed password: epclen +
        // 10 bytes.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (offset % 2 != 0 || len % 2 != 0) {
                    return result;
                }
                try {

                    synchronized (lock) {

                        int epclen = epc.length;
                        byte[] payload1 = new byte[17 + epclen];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x86;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (epclen+10));
                        payload1[4] = (byte) (0xff & (epclen+10) >> 8);
                        payload1[5] = (byte) (0xff & (epclen+10) >> 16);
                        payload1[6] = (byte) (0xff & (epclen+10) >> 24);
                        payload1[7] = (byte) epclen;

                        System.arraycopy(epc, 0, payload1, 8, epclen);
                        payload1[8+epclen] = (byte) membank;
                        // Offset and length take two bytes each, low byte first, so offset 260
                        // goes out as 0x04 0x01.
                        payload1[8+epclen+1] = (byte) (0xff & offset);
                        payload1[8+epclen+2] = (byte) (0xff & offset >> 8);
                        payload1[8+epclen+3] = (byte) (0xff & len);
                        payload1[8+epclen+4] = (byte) (0xff & len >> 8);
                        payload1[8+epclen+5] = passwd[3];
                        payload1[8+epclen+6] = passwd[2];
                        payload1[8+epclen+7] = passwd[1];
                        payload1[8+epclen+8] = passwd[0];

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return result;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer, datalenth + 13,
                                decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                result = true;
                            } else {
                                Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean readTagData(byte[] epc, byte[] passwd, int membank, int offset,
                               int len, byte[] data)
    {
        // Same request layout as eraseTag with the read command. On success the returned bytes are
        // copied into data, which must be large enough for the length the sled returns.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (offset % 2 != 0 || len % 2 != 0) {
                    Log.d(TAG, "*****read len is odd ");
                    return result;
                }
                try {

                    synchronized (lock) {

                        int epclen = epc.length;
                        Log.d(TAG, "*****readTagData epclen = " + epclen);
                        byte[] payload1 = new byte[17 + epclen];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x81;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (epclen+10));
                        payload1[4] = (byte) (0xff & (epclen+10) >> 8);
                        payload1[5] = (byte) (0xff & (epclen+10) >> 16);
                        payload1[6] = (byte) (0xff & (epclen+10) >> 24);
                        payload1[7] = (byte) epclen;

                        System.arraycopy(epc, 0, payload1, 8, epclen);
                        payload1[8+epclen] = (byte) membank;
                        payload1[8+epclen+1] = (byte) (0xff & offset);
                        payload1[8+epclen+2] = (byte) (0xff & offset >> 8);
                        payload1[8+epclen+3] = (byte) (0xff & len);
                        payload1[8+epclen+4] = (byte) (0xff & len >> 8);
                        payload1[8+epclen+5] = passwd[3];
                        payload1[8+epclen+6] = passwd[2];
                        payload1[8+epclen+7] = passwd[1];
                        payload1[8+epclen+8] = passwd[0];

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG, "*****readTagData timeout");
                            return result;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (!DecodePacket(responseBuffer, datalenth + 13,
                                decodePayload, decodePayload.length)) {
                            return result;
                        }

                        if (decodePayload[0] != 0) {
                            Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                    ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            return result;
                        }

                        // The returned length is in decodePayload[5..6], little-endian, and the
                        // data starts at decodePayload[7]. For example, length 4 copies
                        // decodePayload[7..10].
                        int datalen = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                        Log.d(TAG, "*****readTagData datalen = " + datalen);
                        System.arraycopy(decodePayload, 7, data, 0, datalen);
                        result = true;
                        return result;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // 截取byte[]中第一个'\0'之前的内容
    public byte[] trimToNul(byte[] src)
    {
        // Null or empty input gives a one-byte array holding 0, not an empty array. Otherwise it
        // returns the bytes before the first 0, or a full copy when there is no 0. For example, 41
        // 42 00 43 gives 41 42.
        byte[] result;
        if (src == null || src.length == 0) {
            result = new byte[1];
            return result;
        }
        int i;
        for (i = 0; i < src.length; i++) {
            if (src[i] == 0) {
                break;
            }
        }
        result = new byte[i];
        System.arraycopy(src, 0, result, 0, i);
        return result;
    }

    public int getSledParam(int flag)
    {

        // Reads the setting setSledParam writes for the same number. Flags 8, 16 to 20, and 22 and
        // above have no read command here and return -1. It waits 1000 ms and does not check
        // tagReporting.
        int result = -1;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    // Bytes 0 and 1 are set in the switch below. The request carries no data.
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;

                    switch (flag) {
                        case 0:
                            payload1[0] = (byte) 0x43;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 1:
                            payload1[0] = (byte) 0x45;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 2:
                            payload1[0] = (byte) 0x91;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 3:
                            payload1[0] = (byte) 0xa3;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 4:
                            payload1[0] = (byte) 0xa5;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 5:
                            payload1[0] = (byte) 0xa7;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 6:
                            payload1[0] = (byte) 0xa9;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 7:
                            payload1[0] = 0x25;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 9:
                            payload1[0] = 0x47;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 10:
                            payload1[0] = 0x49;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 11:
                            payload1[0] = (byte) 0xb1;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 12:
                            payload1[0] = (byte) 0xad;
                            payload1[1] = (byte) 0x81;
                            break;
                        case 13:
                            payload1[0] = 0x31;
                            payload1[1] = (byte) 0x87;
                            break;
                        case 14:
                            payload1[0] = 0x51;
                            payload1[1] = (byte) 0x80;
                            break;
                        case 15:
                            payload1[0] = 0x33;
                            payload1[1] = (byte) 0x87;
                            break;
                        case 21:
                            payload1[0] = 0x4b;
                            payload1[1] = (byte) 0x80;
                            break;
                        default:
                            Log.d(TAG,"*****getSledParam222222 = " + result);
                            return result;
                    }

                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1s，期间接收从状态机的响应
                    this.lock.wait(1000);

                    if (!responseReady) {
                        Log.d(TAG,"*****getSledParam33333 = " + result);
                        return result;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (!DecodePacket(responseBuffer, datalenth + 13,
                            decodePayload, decodePayload.length)) {
                        Log.d(TAG,"*****getSledParam44444 = " + result);
                        return result;
                    }

                    if (decodePayload[0] == 0) {
                        // Flags 0, 1 and 9 return a 32-bit little-endian int from
                        // decodePayload[5..8]. The others return decodePayload[5] as a signed
                        // byte, so their range is -128 to 127.
                        if (flag == 0 || flag == 1  || flag == 9) {
                            result = ((0x000000FF & decodePayload[5])
                                    | (0x0000FF00 & (decodePayload[6] << 8))
                                    | (0x00FF0000 & (decodePayload[7] << 16))
                                    | (0xFF000000 & (decodePayload[8] << 24)));
                        } else {
                            result = decodePayload[5];
                        }
                        Log.d(TAG, "*****getSledParam5555 = " + result);
                    } else {
                        int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                        int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                        Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"*****getSledParam6666 = " + result);
        }
        else{
            result = -1;
            Log.d(TAG,"*****getSledParam11111 = " + result);
        }
        return result;
    }

    public void unregisterUhfCallback(UhfCallback callback) {
        // Removing a listener that is not registered does nothing. When the last listener goes,
        // BtReceiver is unregistered, which also stops discovery results, USB detach handling and
        // USB permission answers.
        synchronized (lock) {
            callbacks.remove(callback);
            Log.d(TAG, "******remove callback");
        }
        if (receiverRegistered) {
            if (callbacks.size() == 0) {
                Log.d(TAG, "******unregister BT");
                appContext.unregisterReceiver(btReceiver);
                receiverRegistered = false;
            }
        }
    }

    public boolean openUsb() {
        // Returns true when the link is already open or is opened now. It returns false when no
        // matching device is found, it cannot be opened, it has no second interface, or permission
        // is missing.
        if (usbConnected == false) {
            usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbd = iterator.next();
                // Matches fixed vendor and product ids, and the first match wins.
                if (usbd.getVendorId() == 6353 && usbd.getProductId() == 53250) {
                    Log.d(TAG, "usb device find : " + usbd.getDeviceName());
                    usbDevice = usbd;
                    break;
                }
            }

            if (usbDevice == null) {
                Log.d(TAG, "mUsbDevice is null");
                return false;
            }

            if(true == usbManager.hasPermission(usbDevice)){
                Log.d(TAG, "has Permission.");
                usbConnection = usbManager.openDevice(usbDevice);
                if (usbConnection == null) {
                    Log.d(TAG, "usb connection is null");
                    return false;
                }

                Log.d(TAG, "getInterfaceCount = " + usbDevice.getInterfaceCount());

                UsbInterface intf = null;
                // Interface 1 is used, so a device with only one interface is refused.
                if (1 < usbDevice.getInterfaceCount()) {
                    intf = usbDevice.getInterface(1);
                    Log.d(TAG, "intf name = " + intf.getName());
                }
                if (intf != null) {
                    usbConnection.claimInterface(intf, true);
                    Log.d(TAG, "getEndpointCount = " + intf.getEndpointCount());

                    // Every endpoint that is not OUT becomes epIn, so with several IN endpoints
                    // the last one wins.
                    for (int i = 0; i < intf.getEndpointCount(); i++) {
                        UsbEndpoint ep = intf.getEndpoint(i);

                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epOut = ep;
                            Log.d(TAG, "epOut.");
                        } else {
                            epIn = ep;
                            Log.d(TAG, "epIn.");
                        }
                    }
                } else {
                    Log.d(TAG, "intf is null");
                    return false;
                }

                // The flags are set before the threads start. ReceiveThread loops on threadRunning
                // and reads over USB because usbConnected is true, and HeartbeatThread runs while
                // usbConnected holds.
                usbConnected = true;
                threadRunning = true;
                receiveThread = new ReceiveThread();
                receiveThread.start();
                heartbeatThread = new HeartbeatThread();
                heartbeatThread.start();
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_USB_CONNECTED);
                }

                return true;
            } else {
                // Without permission the system is asked and false is returned. A grant only
                // stores the device in BtReceiver, so openUsb must be called again to actually
                // open it.
                Log.d(TAG, "no Permission.");
                permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                if(usbDevice != null){
                    Log.d(TAG, "request Permission.");
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }

            return false;
        }

        return true;
    }

    public boolean setScanParams(int paramId, int data)
    {
        // Read, modify, write: getScanAll fetches the block holding paramId, one field is
        // replaced, and the whole block is written back with the matching write command. Returns
        // true once the frame is sent, because no answer is waited for here.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (paramId != 1 && paramId != 2) {
                    byte[] valueAll = new byte[32];
                    if (!getScanAll(paramId, valueAll)) {
                        return result;
                    }
                    // The low byte of paramId selects the field's place in the block. Fields are
                    // one byte, or two bytes with the low byte first. For example, 0x0102 with 500
                    // writes valueAll[1] = 0xF4 and valueAll[2] = 0x01.
                    switch (paramId) {
                        case 0x0101:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0102:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0103:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0104:
                            valueAll[7] = (byte) (0xff & data);
                            break;
                        case 0x0105:
                            valueAll[8] = (byte) (0xff & data);
                            break;
                        case 0x0201:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0202:
                            valueAll[1] = (byte) (0xff & data);
                            break;
                        case 0x0203:
                            valueAll[2] = (byte) (0xff & data);
                            break;
                        case 0x0204:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0205:
                            valueAll[5] = (byte) (0xff & data);
                            valueAll[6] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0301:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0302:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0303:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0401:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0402:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0403:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0501:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0502:
                            valueAll[1] = (byte) (0xff & data);
                            break;
                        case 0x0503:
                            valueAll[2] = (byte) (0xff & data);
                            valueAll[3] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0504:
                            valueAll[4] = (byte) (0xff & data);
                            valueAll[5] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0601:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0602:
                            valueAll[1] = (byte) (0xff & data);
                            break;
                        case 0x0603:
                            valueAll[2] = (byte) (0xff & data);
                            break;
                        case 0x0604:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0605:
                            valueAll[5] = (byte) (0xff & data);
                            valueAll[6] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0701:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0702:
                            valueAll[5] = (byte) (0xff & data);
                            valueAll[6] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0703:
                            valueAll[7] = (byte) (0xff & data);
                            valueAll[8] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0801:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0802:
                            valueAll[1] = (byte) (0xff & data);
                            break;
                        case 0x0803:
                            valueAll[2] = (byte) (0xff & data);
                            valueAll[3] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0804:
                            valueAll[4] = (byte) (0xff & data);
                            valueAll[5] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0901:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0902:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0903:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0a01:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0a02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0a03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0b01:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0b02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0b03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0b04:
                            valueAll[5] = (byte) (0xff & data);
                            break;
                        case 0x0c01:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0c02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0c03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0d01:
                            valueAll[0] = (byte) data;
                            break;
                        case 0x0d02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0d03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0e01:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0e02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0e03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0f01:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0f02:
                            valueAll[1] = (byte) (0xff & data);
                            valueAll[2] = (byte) (0xff & (data >> 8));
                            break;
                        case 0x0f03:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        default:
                            break;
                    }
                    // Each block's write command has its read command's first byte plus one: 0x02
                    // for the 0x01xx block, 0x12 for 0x02xx, and so on up to 0xE2.
                    byte[] payload1 = new byte[39];
                    switch (paramId) {
                        case 0x0101:
                        case 0x0102:
                        case 0x0103:
                        case 0x0104:
                        case 0x0105:
                            payload1[0] = 0x02;
                            payload1[1] = 0x10;
                            break;
                        case 0x0201:
                        case 0x0202:
                        case 0x0203:
                        case 0x0204:
                        case 0x0205:
                            payload1[0] = 0x12;
                            payload1[1] = 0x10;
                            break;
                        case 0x0301:
                        case 0x0302:
                        case 0x0303:
                            payload1[0] = 0x22;
                            payload1[1] = 0x10;
                            break;
                        case 0x0401:
                        case 0x0402:
                        case 0x0403:
                            payload1[0] = 0x32;
                            payload1[1] = 0x10;
                            break;
                        case 0x0501:
                        case 0x0502:
                        case 0x0503:
                        case 0x0504:
                            payload1[0] = 0x42;
                            payload1[1] = 0x10;
                            break;
                        case 0x0601:
                        case 0x0602:
                        case 0x0603:
                        case 0x0604:
                        case 0x0605:
                            payload1[0] = 0x52;
                            payload1[1] = 0x10;
                            break;
                        case 0x0701:
                        case 0x0702:
                        case 0x0703:
                            payload1[0] = 0x62;
                            payload1[1] = 0x10;
                            break;
                        case 0x0801:
                        case 0x0802:
                        case 0x0803:
                        case 0x0804:
                            payload1[0] = 0x72;
                            payload1[1] = 0x10;
                            break;
                        case 0x0901:
                        case 0x0902:
                        case 0x0903:
                            payload1[0] = (byte) 0x82;
                            payload1[1] = 0x10;
                            break;
                        case 0x0a01:
                        case 0x0a02:
                        case 0x0a03:
                            payload1[0] = (byte) 0x92;
                            payload1[1] = 0x10;
                            break;
                        case 0x0b01:
                        case 0x0b02:
                        case 0x0b03:
                        case 0x0b04:
                            payload1[0] = (byte) 0xA2;
                            payload1[1] = 0x10;
                            break;
                        case 0x0c01:
                        case 0x0c02:
                        case 0x0c03:
                            payload1[0] = (byte) 0xB2;
                            payload1[1] = 0x10;
                            break;
                        case 0x0d01:
                        case 0x0d02:
                        case 0x0d03:
                            payload1[0] = (byte) 0xC2;
                            payload1[1] = 0x10;
                            break;
                        case 0x0e01:
                        case 0x0e02:
                        case 0x0e03:
                            payload1[0] = (byte) 0xD2;
                            payload1[1] = 0x10;
                            break;
                        case 0x0f01:
                        case 0x0f02:
                        case 0x0f03:
                            payload1[0] = (byte) 0xE2;
                            payload1[1] = 0x10;
                            break;
                        default:
                            return result;
                    }
                    payload1[2] = 0x00;
                    // Length 0x20 = 32: the whole 32-byte block goes back, 39 bytes with the
                    // header.
                    payload1[3] = 0x20;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    System.arraycopy(valueAll, 0, payload1, 7, valueAll.length);
                    EncodeAndSendCmd(payload1, payload1.length);
                    result = true;
                } else { // 特例

                    // paramId 1 and 2 accept only 0 to 30, checked before the block is read.
                    if (data < 0 || data > 30) {
                        return false;
                    }

                    byte[] valueAll = new byte[256];
                    if (!getScanAll(paramId, valueAll)) {
                        return result;
                    }
                    switch (paramId) {
                        case 0x0001:
                            valueAll[0] = (byte) (0xff & data);
                            break;
                        case 0x0002:
                            valueAll[3] = (byte) (0xff & data);
                            valueAll[4] = (byte) (0xff & (data >> 8));
                            break;
                        default:
                            break;
                    }

                    byte[] payload1 = new byte[263];
                    payload1[0] = (byte) 0x02;
                    payload1[1] = (byte) 0x26;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    // The length bytes 0x00 0x01 0x00 0x00 read as 256. The 263-byte payload makes
                    // a 269-byte frame, just inside the 270-byte send buffer.
                    payload1[4] = 0x01;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    System.arraycopy(valueAll, 0, payload1, 7, valueAll.length);
                    Log.d(TAG,"*****setScanParams data: " + payload1[0] + "," + payload1[1] + ","  + payload1[7] + "," + payload1[8] + "," + payload1[9] + "," + payload1[10] + "," + payload1[11]);
                    EncodeAndSendCmd(payload1, payload1.length);
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean setDeviceAlias(String name)
    {
        // Same shape as setSledName, but with its own command id. It is not blocked by
        // tagReporting and returns true only on a zero flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[27];	// 指令缓冲区
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区
                    byte[] sname = new byte[20];	// 20, 名称的字节数

                    byte[] temp = name.getBytes();

                    if (temp.length > 20) {
                        return result;
                    }

                    System.arraycopy(temp, 0, sname, 0, temp.length);

                    payload1[0] = (byte) 0x42;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = (byte) 0x14; // data len = 20
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    System.arraycopy(sname, 0, payload1, 7, 20);

                    // 发送指令
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (responseReady) {
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                result = true;
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean writeTagData(byte[] epc, byte[] passwd, int membank, int offset,
                                int len, byte[] data)
    {
        // Like eraseTag, plus the bytes to write after the password, so the data length is epclen
        // + 10 + len. A 12-byte EPC with 4 bytes gives 26 and a 33-byte payload. offset and len
        // must be even, and data must hold at least len bytes.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                Log.d(TAG,"*****write offset = " + offset);
                if (offset % 2 != 0 || len % 2 != 0) {
                    return result;
                }
                try {

                    synchronized (lock) {

                        int epclen = epc.length;
                        byte[] payload1 = new byte[17 + epclen + len];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x82;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (epclen+10+len));
                        payload1[4] = (byte) (0xff & (epclen+10+len) >> 8);
                        payload1[5] = (byte) (0xff & (epclen+10+len) >> 16);
                        payload1[6] = (byte) (0xff & (epclen+10+len) >> 24);
                        payload1[7] = (byte) epclen;

                        System.arraycopy(epc, 0, payload1, 8, epclen);
                        payload1[8+epclen] = (byte) membank;
                        payload1[8+epclen+1] = (byte) (0xff & offset);
                        payload1[8+epclen+2] = (byte) (0xff & offset >> 8);
                        payload1[8+epclen+3] = (byte) (0xff & len);
                        payload1[8+epclen+4] = (byte) (0xff & len >> 8);
                        payload1[8+epclen+5] = passwd[3];
                        payload1[8+epclen+6] = passwd[2];
                        payload1[8+epclen+7] = passwd[1];
                        payload1[8+epclen+8] = passwd[0];
                        // The written bytes follow the reversed password, starting at payload
                        // index 17 + epclen.
                        System.arraycopy(data, 0, payload1, 8+epclen+9, len);

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return result;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer, datalenth + 13,
                                decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****writeTagData success");
                                result = true;
                            } else {
                                Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            }
                        } else {
                            Log.d(TAG,"*****writeTagData fail");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void closeUsb () {
        // Only acts when USB is open. It sends a closing command and waits 500 ms so the command
        // is transferred before the threads stop.
        if (usbConnected) {
            final byte[] payload = { (byte) 0xd2, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00 };
            EncodeAndSendCmd(payload, payload.length);
            sleepMs(500);

            // Clearing both flags ends both loops. The joins wait for the heartbeat's current
            // sleep of up to 1 s and the receive thread's current transfer of up to 500 ms, and
            // only then is the connection closed, so no transfer runs on a closed connection.
            threadRunning = false;
            usbConnected = false;

            if (heartbeatThread != null) {
                try {
                    heartbeatThread.join();
                    Log.d(TAG, "*******HeartbeatThread exit.");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            heartbeatThread = null;

            if (receiveThread != null) {
                try {
                    receiveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            receiveThread = null;

            usbConnection.close();

            // Reported only after the connection is closed.
            for (UhfCallback callback : callbacks) {
                callback.onGetConnectStatus(STATUS_USB_CLOSED);
            }

            Log.d(TAG, "*******USB Close.");
        }
    }

    public boolean setWorkMode(int mode)
    {
        // Sends the mode as one data byte and returns true only on a zero flag. getWorkMode reads
        // the value back.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[8];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x22;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x01;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) (0xff & mode);

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer,
                                    datalenth + 13, decodePayload, decodePayload.length)) {

                                if (decodePayload[0] == 0) {
                                    result = true;
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean writeTagBlock(byte[] epc, byte[] passwd, int membank, int offset, int len, byte[] data)
    {

        // Same layout as writeTagData with its own command id. offset must be a multiple of 4 and
        // len even, so offset 4 is sent while offset 2 is refused.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (offset % 4 != 0 || len % 2 != 0) {
                    return result;
                }
                try {

                    synchronized (lock) {

                        int epclen = epc.length;
                        byte[] payload1 = new byte[17 + epclen + len];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];	// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x84;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = (byte) (0xff & (epclen+10+len));
                        payload1[4] = (byte) (0xff & (epclen+10+len) >> 8);
                        payload1[5] = (byte) (0xff & (epclen+10+len) >> 16);
                        payload1[6] = (byte) (0xff & (epclen+10+len) >> 24);
                        payload1[7] = (byte) epclen;

                        System.arraycopy(epc, 0, payload1, 8, epclen);
                        payload1[8+epclen] = (byte) membank;
                        payload1[8+epclen+1] = (byte) (0xff & offset);
                        payload1[8+epclen+2] = (byte) (0xff & offset >> 8);
                        payload1[8+epclen+3] = (byte) (0xff & len);
                        payload1[8+epclen+4] = (byte) (0xff & len >> 8);
                        payload1[8+epclen+5] = passwd[3];
                        payload1[8+epclen+6] = passwd[2];
                        payload1[8+epclen+7] = passwd[1];
                        payload1[8+epclen+8] = passwd[0];
                        System.arraycopy(data, 0, payload1, 8+epclen+9, len);

                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {

                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer, datalenth + 13,
                                    decodePayload, decodePayload.length)) {
                                if (decodePayload[0] == 0) {
                                    result = true;
                                } else {
                                    Log.d(TAG, "*****flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void disconnect () {
        // Closes a Bluetooth link only; USB has closeUsb. The sled is told first and given 500 ms,
        // and userDisconnect is set before the socket closes, so the receive thread's read error
        // does not start a reconnect.
        if (btConnected) {
            userDisconnect = true;
            final byte[] payload = { (byte) 0x98, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00 };
            EncodeAndSendCmd(payload, payload.length);
            sleepMs(500);
        }
        // The flags are cleared even when no link was up, and listeners hear STATUS_DISCONNECTED
        // every time.
        btConnected = false;
        threadRunning = false;
        tagReporting = false;

        // Cancelling ConnectThread closes the socket, which ends the receive thread's blocking
        // read with an I/O error.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        for (UhfCallback callback : callbacks) {
            callback.onGetConnectStatus(STATUS_DISCONNECTED);
        }
        Log.d(TAG, "disconnect success");
    }

    public boolean getOffLineTags(int time)
    {

        // Asks the sled for its stored tags, with time as a four-byte little-endian int: 1000 goes
        // out as 0xE8 0x03 0x00 0x00. The sled's flag and error are only logged.
        boolean result = true;
        if (btConnected || usbConnected) {
            if (!tagReporting) {

                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[11];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x62;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = 0x04; // 4个字节
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) (0xff & time);
                        payload1[8] = (byte) (0xff & (time >> 8));
                        payload1[9] = (byte) (0xff & (time >> 16));
                        payload1[10] = (byte) (0xff & (time >> 24));
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****getOffTags timeout ");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0x00) {
                                Log.d(TAG,"*****getOffTags success ");
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.d(TAG,"*****getOffTags fail ");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public TmplParam getTmplParam(int id)
    {

        // Reads template 0 to 9. Returns null when the link is down, tags are reported, the id is
        // out of range, no answer comes or the frame fails DecodePacket. A non-zero flag returns a
        // TmplParam with no fields set: name null and numbers 0.
        TmplParam tp = new TmplParam();
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (id > 9 || id < 0) {
                    return null;
                }
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[8];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x01;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x01;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) (0xff & id);
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return null;
                        }
                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {

                            if (decodePayload[0] == 0) {
                                byte[] name = new byte[20];
                                // Template answer: the name in decodePayload[6..25], cut at the
                                // first zero byte, then profile, session, the flag byte, initQ,
                                // minQ, maxQ, retryCount and threshold in [26..33].
                                System.arraycopy(decodePayload, 6, name, 0, 20);

                                byte[] temp = trimToNul(name);

                                Log.d(TAG, "*****getTmplParm name: " + name[0] + "," + name[1] + ","  + name[2] + "," + name[3] + "," + name[4] +
                                        "," + name[5] + "," + name[6] + "," + name[7]);
                                Log.d(TAG, "*****getTmplParm temp len: " + temp.length);

                                tp.name = new String(temp);
                                tp.profile = decodePayload[26];
                                tp.session = decodePayload[27];
                                // The flags are unpacked from bits 0, 1 and 2, so 5 gives target
                                // 1, tagfocus 0 and toggletarget 1.
                                tp.target = 0x1 & decodePayload[28];
                                tp.tagfocus = 0x1 & (decodePayload[28] >> 1);
                                tp.toggletarget = 0x1 & (decodePayload[28] >> 2);

                                tp.initQ = decodePayload[29];
                                tp.minQ = decodePayload[30];
                                tp.maxQ = decodePayload[31];
                                tp.retryCount = decodePayload[32];
                                tp.threshold = decodePayload[33];
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            return null;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return tp;
            }
        }
        return null;
    }

    // 蓝牙连接断开后的处理：通知断开，非用户主动断开时启动被动连接线程
    public void onConnectionLost()
    {
        // ReceiveThread calls this after a read error when the user did not disconnect. The flags
        // drop first so commands refuse at once.
        btConnected = false;
        threadRunning = false;
        tagReporting = false;
        for (UhfCallback callback : callbacks) {
            callback.onGetConnectStatus(STATUS_DISCONNECTED);
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        try {
            btSocket.close();
            btSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!userDisconnect) {
            Log.d(TAG, "*******start AcceptThread");
            // acceptWaiting must be true before the thread starts so BtReceiver records
            // ACL_CONNECTED. The thread waits for one of these events and then reconnects to
            // deviceAddress.
            acceptWaiting = true;
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    public String getSledName()
    {
        // Returns the name text, or null on any failure or an empty answer. The length comes from
        // decodePayload[1..4] and the text from decodePayload[5], cut at the first zero byte. It
        // is not blocked by tagReporting.
        String info = null;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = (byte) 0x93;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"*****getDeviceInfo timeout");
                        return info;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (!DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        Log.d(TAG,"*****getDeviceInfo DecodePacket fail");
                        return info;
                    }

                    if (decodePayload[0] == 0x00) {
                        Log.d(TAG,"*****getDeviceInfo success");
                        datalenth = ((0x000000FF & decodePayload[1])
                                | (0x0000FF00 & (decodePayload[2] << 8))
                                | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));

                        Log.d(TAG,"*****getDeviceInfo success datalenth = " + datalenth);

                        if (datalenth > 0) {
                            byte[] temp1 = new byte[datalenth];
                            System.arraycopy(decodePayload, 5, temp1, 0,
                                    datalenth);

                            info = new String(trimToNul(temp1));
                        }
                    } else {
                        int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                        int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                        Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                    }
                    return info;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public boolean getOffLineBarcode(int time)
    {

        // The same request shape as getOffLineTags, with the barcode command. time is a four-byte
        // little-endian int, and the sled's flag and error are only logged.
        boolean result = true;
        if (btConnected || usbConnected) {
            if (!tagReporting) {

                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[11];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x24;
                        payload1[1] = (byte) 0x87;
                        payload1[2] = 0x00;
                        payload1[3] = 0x04; // 4个字节
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        payload1[7] = (byte) (0xff & time);
                        payload1[8] = (byte) (0xff & (time >> 8));
                        payload1[9] = (byte) (0xff & (time >> 16));
                        payload1[10] = (byte) (0xff & (time >> 24));
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****getOffTags timeout ");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0x00) {
                                Log.d(TAG,"*****getOffTags success ");
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.d(TAG,"*****getOffTags fail ");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // 主动连接线程
    private class ConnectThread extends Thread {

        /**
         * Blocks in connect(). On failure listeners get STATUS_DISCONNECTED and no flag changes.
         */
        public void run() {

            Log.d(TAG, "*****ConnectThread begin");

            // connect set deviceAddress before starting this thread.
            BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(deviceAddress);
            try {
                btSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "*****ConnectThread connect begin");
            try {
                btSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "ConnectThread err");
                e.printStackTrace();
                btSocket = null;
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_DISCONNECTED);
                }
                return;
            }

            if (btSocket == null) {
                Log.d(TAG,"**fxd***serverconnect");
            } else {

                try {
                    btOut = btSocket.getOutputStream();
                    btIn = btSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "*****ConnectThread");
                // threadRunning must be true before ReceiveThread starts, or its loop would end at
                // once. btConnected is set before the status report so listeners can send commands
                // as soon as they hear it. userDisconnect is reset so a later read error starts a
                // reconnect.
                threadRunning = true;
                btConnected = true;
                userDisconnect = false;
                receiveThread = new ReceiveThread();
                receiveThread.start();

                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_CONNECTED);
                }

                // A successful active connection replaces any passive reconnect still waiting.
                if (acceptThread != null) {
                    acceptThread.cancel();
                    acceptThread = null;
                }
                Log.d(TAG, "*****ConnectThread end");
            }
        }

        public void cancel() {
            // Closing the socket ends a blocking connect or read with an IOException.
            try {
                if (btSocket != null) {
                    btSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "connect cancel err");
            }
        }
    }

    // 被动连接线程：等待ACL连接建立后重新连接
    private class AcceptThread extends Thread {

        /**
         * Polls every 200 ms until BtReceiver records an ACL connection, waits another 500 ms,
         * then opens a new RFCOMM socket to the same address. cancel interrupts the sleep, which
         * ends the thread.
         */
        public void run() {

            Log.d(TAG, "*****AcceptThread begin");

            while(!aclConnected) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            Log.d(TAG, "*****AcceptThread begin11111");
            BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(deviceAddress);
            try {
                btSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "*****AcceptThread connect begin");
            try {
                btSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "ConnectThread err");
                e.printStackTrace();
                btSocket = null;
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_DISCONNECTED);
                }
                return;
            }

            if (btSocket == null) {
                Log.d(TAG,"**fxd***serverconnect");
            } else {

                // Reset so the next lost link waits for a fresh ACL event.
                aclConnected = false;
                acceptWaiting = false;

                try {
                    btOut = btSocket.getOutputStream();
                    btIn = btSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"*****serverconnect22222");
                threadRunning = true;
                btConnected = true;
                receiveThread = new ReceiveThread();
                receiveThread.start();
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATUS_CONNECTED);
                }

                Log.d(TAG, "*****AcceptThread  end");
            }
        }

        public void cancel() {
            interrupt();
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Accept cancel err");
            }
        }
    }

    // 数据接收线程
    private class ReceiveThread extends Thread {

        /**
         * Reads into receiveBuffer after any partial frame kept from the last pass, parses, and
         * moves the unparsed tail to the front. For example, 40 bytes read with fillindex 7 make
         * 47; if parseFrames leaves 5, bytes 42..46 move to 0..4 and the next read starts at 5.
         */
        public void run() {

            int numRead = 0;         // 实际读到的长度
            int fillindex = 0;      // 读取接收buf的起始位置

            while (threadRunning) {
                try {

                    int totalread = 0;

                    if (usbConnected) {
                        Log.d(TAG, "*****usb = true");
                        // USB reads wait at most 500 ms, so the loop rechecks threadRunning at
                        // least that often. Bluetooth reads block until data arrives or an error
                        // occurs.
                        numRead = usbConnection.bulkTransfer(epIn, receiveBuffer, fillindex, receiveBuffer.length - fillindex, 500);
                        Log.d(TAG, "*****usb have_readed = " + numRead);
                    } else {
                        try {
                            numRead = btIn.read(receiveBuffer, /*offset*/
                                    fillindex, receiveBuffer.length - fillindex);
                            Log.d(TAG, "*****bt have_readed = " + numRead);
                        } catch (IOException e) {
                            Log.e(TAG, "IO disconnected", e);
                            // A read error ends this thread. onConnectionLost runs only when the
                            // user did not disconnect, and it may start a reconnect.
                            if (!userDisconnect)
                                onConnectionLost();
                            return;
                        }
                    }

                    totalread = numRead + fillindex;
                    Log.d(TAG, "*****total_readed = " + totalread);
                    if (numRead > 0) {
                        // parseFrames returns 0 both when everything was consumed and when a frame
                        // with a bad start or length made it drop the buffer.
                        numRead = parseFrames(receiveBuffer, totalread);
                        Log.d(TAG, "*****last_readed = " + numRead);
                        if (numRead > 0) {
                            System.arraycopy(receiveBuffer, totalread
                                    - numRead, receiveBuffer, 0, numRead);
                        }
                        fillindex = numRead;
                    } else {
                        // Nothing was read, either a USB timeout or a Bluetooth end of stream, so
                        // the loop pauses 30 ms before the next try.
                        Log.d(TAG, "*****lost");
                        Thread.sleep(30);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "*****ReceiveThread exit");
        }
    }

    private class HeartbeatThread extends Thread {

        public void run() {
            // Runs only for USB. It sends the heartbeat frame every fifth second by counting
            // one-second sleeps, so the first one goes out after about 5 s. It ends within a
            // second after usbConnected turns false.
            int seconds = 0;
            final byte[] payload = {(byte)0xD0, (byte)0x80, 0x00, 0x00, 0x00, 0x00, 0x00};
            while (usbConnected != false) {
                if(seconds == 5) {
                    EncodeAndSendCmd(payload, payload.length);
                    seconds = 0;
                }
                try {
                    Thread.sleep(1000);
                    seconds++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 蓝牙及USB广播接收
    private class BtReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            // Runs on the main thread for the actions in receiverFilter, and only while a listener
            // is registered.
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getAddress gives 17 characters, so substring(0, 8) is the first three pairs with
                // their colons. Only devices with the fixed prefix are reported, and the others
                // are ignored.
                String addressPrefix = foundDevice.getAddress().substring(0, 8);

                Log.d(TAG, "******ACTION_FOUND = " + addressPrefix);

                if (addressPrefix.equals("00:15:83")) {
                    for (UhfCallback callback : callbacks) {
                        callback.onGetBtInfo(foundDevice);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Recorded only while AcceptThread is waiting, so ACL events at other times do not
                // set off a reconnect later.
                if (acceptWaiting) {
                    aclConnected = true;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // 不做处理
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "*******ACTION_BOND_STATE_CHANGED");
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (bondDevice.getBondState()) {

                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "*******BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "*******BOND_BONDED");
                        // A completed bond is reported as STATUS_CONNECTED after 200 ms, and a
                        // lost bond as STATUS_DISCONNECTED, while btConnected stays unchanged.
                        sleepMs(200);
                        for (UhfCallback callback : callbacks) {
                            callback.onGetConnectStatus(STATUS_CONNECTED);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "*******BOND_NONE");
                        for (UhfCallback callback : callbacks) {
                            callback.onGetConnectStatus(STATUS_DISCONNECTED);
                        }
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(
                    BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.d(TAG, "*******ACTION_PAIRING_REQUEST");

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                Log.d(TAG, "*******usb ATTACHED");

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                Log.d(TAG, "*******usb DETACHED");
                // Any detach while USB is open closes the link. closeUsb blocks the main thread
                // for at least 500 ms.
                if (usbConnected) {
                    closeUsb();
                }
            }
            else if (ACTION_USB_PERMISSION.equals(action)) {
                // The granted device is stored, and opening it is left to the next openUsb call.
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "*******usb PERMISSION");
                }
            }
        }
    }

    // 搜索线程，在新线程中处理搜索
    private class DiscoveryThread extends Thread {

        public void run() {
            // Restarts discovery from scratch and turns the adapter on if needed. It then polls
            // every 200 ms until discovering is cleared, or until discoveryTimeout passes, when it
            // cancels discovery.
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            btAdapter.enable();

            btAdapter.startDiscovery();

            Log.d(TAG, "******startDiscovery");
            long startTime = SystemClock.elapsedRealtime();
            while (discovering) {

                if ((SystemClock.elapsedRealtime() - startTime) > discoveryTimeout) {
                    Log.e(TAG, "Search timeout");
                    btAdapter.cancelDiscovery();

                    break;
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public int getScanParams(int paramId)
    {

        // Reads one field from the block getScanAll returns, at the same byte places setScanParams
        // writes. One-byte fields come back as 0..255 and two-byte fields as 0..65535, low byte
        // first. Returns -1 when the link is down, while tags are reported, for an unknown id, or
        // when the read fails.
        int result = -1;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                if (paramId != 1 && paramId != 2) {
                    byte[] valueAll = new byte[32];
                    if (getScanAll(paramId, valueAll)) {
                        switch (paramId) {

                            case 0x0101:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0102:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0103:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            case 0x0104:
                                result = valueAll[7]&0xFF;
                                break;
                            case 0x0105:
                                result = valueAll[8]&0xFF;
                                break;

                            case 0x0201:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0202:
                                result = valueAll[1]&0xFF;
                                break;
                            case 0x0203:
                                result = valueAll[2]&0xFF;
                                break;
                            case 0x0204:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            case 0x0205:
                                result = (valueAll[5]&0xFF) | ((valueAll[6]&0xFF) << 8);
                                break;

                            case 0x0301:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0302:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0303:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0401:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0402:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0403:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0501:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0502:
                                result = valueAll[1]&0xFF;
                                break;
                            case 0x0503:
                                result = (valueAll[2]&0xFF) | ((valueAll[3]&0xFF) << 8);
                                break;
                            case 0x0504:
                                result = (valueAll[4]&0xFF) | ((valueAll[5]&0xFF) << 8);
                                break;

                            case 0x0601:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0602:
                                result = valueAll[1]&0xFF;
                                break;
                            case 0x0603:
                                result = valueAll[2]&0xFF;
                                break;
                            case 0x0604:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            case 0x0605:
                                result = (valueAll[5]&0xFF) | ((valueAll[6]&0xFF) << 8);
                                break;

                            case 0x0701:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0702:
                                result = (valueAll[5]&0xFF) | ((valueAll[6]&0xFF) << 8);
                                break;
                            case 0x0703:
                                result = (valueAll[7]&0xFF) | ((valueAll[8]&0xFF) << 8);
                                break;

                            case 0x0801:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0802:
                                result = valueAll[1]&0xFF;
                                break;
                            case 0x0803:
                                result = (valueAll[2]&0xFF) | ((valueAll[3]&0xFF) << 8);
                                break;
                            case 0x0804:
                                result = (valueAll[4]&0xFF) | ((valueAll[5]&0xFF) << 8);
                                break;

                            case 0x0901:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0902:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0903:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0a01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0a02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0a03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0b01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0b02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0b03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            case 0x0b04:
                                result = valueAll[5]&0xFF;
                                break;

                            case 0x0c01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0c02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0c03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0d01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0d02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0d03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0e01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0e02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0e03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;

                            case 0x0f01:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0f02:
                                result = (valueAll[1]&0xFF) | ((valueAll[2]&0xFF) << 8);
                                break;
                            case 0x0f03:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            default:
                                break;
                        }
                    }
                } else { // 特例

                    // paramId 1 and 2 read their 256-byte block, with the field places used by
                    // setScanParams.
                    byte[] valueAll = new byte[256];
                    if (getScanAll(paramId, valueAll)) {
                        switch (paramId) {
                            case 0x0001:
                                result = valueAll[0]&0xFF;
                                break;
                            case 0x0002:
                                result = (valueAll[3]&0xFF) | ((valueAll[4]&0xFF) << 8);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getSledSN()
    {
        // Same steps as getSledName, with its own command. Returns null on any failure or a zero
        // length. It is not blocked by tagReporting.
        String id = null;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = 0x41;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"*****getSledSN timeout");
                        return id;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****getSledSN success");
                            datalenth = ((0x000000FF & decodePayload[1])
                                    | (0x0000FF00 & (decodePayload[2] << 8))
                                    | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));

                            Log.d(TAG,"*****getSledSN success datalenth = " + datalenth);

                            if (datalenth > 0) {
                                byte[] temp1 = new byte[datalenth];
                                System.arraycopy(decodePayload, 5, temp1, 0,
                                        datalenth);

                                id = new String(trimToNul(temp1));
                                return id;
                            }
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "**getSledSN***flag(FF) = " + err + "," + errDetail);
                        }
                    } else {
                        Log.d(TAG,"*****getSledSN DecodePacket fail");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    public String getSledVersion()
    {
        String ver = null;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x01;
                        payload1[1] = (byte) 0x80;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****getSledver timeout");
                            return ver;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (!DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            Log.d(TAG,"*****getSledver DecodePacket fail");
                            return ver;
                        }

                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****getSledver success");
                            datalenth = ((0x000000FF & decodePayload[1])
                                    | (0x0000FF00 & (decodePayload[2] << 8))
                                    | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));
                            Log.d(TAG,"*****getSledver success datalenth = " + datalenth);
                            if (datalenth > 0) {
                                byte[] temp1 = new byte[datalenth];
                                System.arraycopy(decodePayload, 5, temp1, 0,
                                        datalenth);

                                ver = new String(trimToNul(temp1));
                                ver += "&";
                            }
                        } else {
                            Log.d(TAG, "***getSledver**flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                    ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                        }

                        // The same payload array is reused for the second request. Every header
                        // byte is rewritten, so nothing from the first request remains.
                        payload1[0] = 0x41;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);

                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****getUHFver timeout");
                            return ver;
                        }

                        responseReady = false;

                        datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0x00) {
                                Log.d(TAG,"*****getUHFver success");
                                datalenth = ((0x000000FF & decodePayload[1])
                                        | (0x0000FF00 & (decodePayload[2] << 8))
                                        | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));
                                Log.d(TAG,"*****getUHFver success datalenth = " + datalenth);
                                if (datalenth > 3) {
                                    byte[] temp2 = new byte[datalenth];
                                    System.arraycopy(decodePayload, 5, temp2, 0, datalenth);

                                    // Bytes are printed from the last to the first, as unsigned
                                    // values.
                                    ver = (ver == null ? "" : ver) + (temp2[3]&0xFF) + "." + (temp2[2]&0xFF) + "."
                                            + (temp2[1]&0xFF) + "." + (temp2[0]&0xFF);
                                    return ver;
                                }
                            } else {
                                Log.d(TAG, "**getUHFver***flag(FF) = " + ((decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8)) + "," +
                                        ((decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8)));
                            }
                        } else {
                            Log.d(TAG,"*****getUHFver DecodePacket fail");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return ver;
    }

    public String getSledAddress()
    {
        // Returns the sled's address text with colons inserted after every two characters, or
        // null. A 12-character answer becomes 17 characters, the form connect accepts. It is not
        // blocked by tagReporting.
        String id = null;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = (byte) 0xd3;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"*****getSledadr timeout");
                        return id;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (!DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        Log.d(TAG,"*****getSledadr DecodePacket fail");
                        return id;
                    }

                    if (decodePayload[0] == 0x00) {
                        Log.d(TAG,"*****getSledadr success");
                        datalenth = ((0x000000FF & decodePayload[1])
                                | (0x0000FF00 & (decodePayload[2] << 8))
                                | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));

                        Log.d(TAG,"*****getSledadr success datalenth = " + datalenth);

                        if (datalenth == 0) {
                            return id;
                        }

                        byte[] temp1 = new byte[datalenth];
                        System.arraycopy(decodePayload, 5, temp1, 0,
                                datalenth);

                        String address = new String(trimToNul(temp1));

                        if (address.isEmpty()) {
                            Log.d(TAG,"*****getSledadr success is null");
                            return null;
                        }
                        Log.d(TAG,"*****getSledadr =" + address);

                        // Inserting at 2, 5, 8, 11 and 14 accounts for the colons already added,
                        // because each insert shifts later positions by one.
                        StringBuilder sBuilder = new StringBuilder(address);
                        sBuilder.insert(2, ":");
                        sBuilder.insert(5, ":");
                        sBuilder.insert(8, ":");
                        sBuilder.insert(11, ":");
                        sBuilder.insert(14, ":");
                        id = sBuilder.toString();
                    } else {
                        int err = decodePayload[5]&0xFF | ((decodePayload[6]&0xFF) << 8);
                        int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                        Log.d(TAG, "**getSledadr***flag(FF) = " + err + "," + errDetail);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"*****getSledAddress = " + id);
        }
        return id;
    }

    public BatteryInfo getBatteryInfo()
    {
        // Returns null when the link is down, on a timeout or on a frame that fails DecodePacket.
        // An answer with a non-zero flag returns an object with all zeros. It is not blocked by
        // tagReporting.
        BatteryInfo bi = new BatteryInfo();
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = (byte) 0x81;
                    payload1[1] = (byte) 0x80;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"***** getBatteryInfo timeout");
                        return null;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (!DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        return null;
                    }

                    if (decodePayload[0] == 0x00) {
                        // Four little-endian ints from decodePayload[5]: level, current, voltage,
                        // then temperature in tenths.
                        bi.level = ((0x000000FF & decodePayload[5])
                                | (0x0000FF00 & (decodePayload[6] << 8))
                                | (0x00FF0000 & (decodePayload[7] << 16)) | (0xFF000000 & (decodePayload[8] << 24)));

                        bi.current = ((0x000000FF & decodePayload[9])
                                | (0x0000FF00 & (decodePayload[10] << 8))
                                | (0x00FF0000 & (decodePayload[11] << 16)) | (0xFF000000 & (decodePayload[12] << 24)));
                        Log.d(TAG,"***** getBatteryInfo current= " + bi.current);

                        bi.voltage = ((0x000000FF & decodePayload[13])
                                | (0x0000FF00 & (decodePayload[14] << 8))
                                | (0x00FF0000 & (decodePayload[15] << 16)) | (0xFF000000 & (decodePayload[16] << 24)));
                        Log.d(TAG,"***** getBatteryInfo voltage= " + bi.voltage);

                        float temperature = ((0x000000FF & decodePayload[17])
                                | (0x0000FF00 & (decodePayload[18] << 8))
                                | (0x00FF0000 & (decodePayload[19] << 16)) | (0xFF000000 & (decodePayload[20] << 24)));

                        Log.d(TAG,"***** getBatteryInfo temperature= " + temperature);
                        // Raw 253 becomes 25.3.
                        bi.temperature = temperature / 10;
                        Log.d(TAG,"***** getBatteryInfo temperature= " + bi.temperature);
                    } else {
                        int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                        int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                        Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return bi;
        }
        return null;
    }

    public float getPower() {
        // Returns the power from two data bytes in tenths, or -1 on any failure. For example,
        // bytes 0x09 0x01 give 265 / 10 = 26.5.
        float power = -1;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x23;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return power;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));


                        if (!DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            Log.d(TAG,"*****getPower DecodePacket fail");
                            return power;
                        }

                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****getPower sucess = " + decodePayload[5] + "," + decodePayload[6]);
                            power = ((decodePayload[5]&0xFF) | (decodePayload[6]&0xFF) << 8) / 10.0F;
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    } }catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"*****getPower = " + power);
            }
        }

        return power;
    }

    public int getWorkMode()
    {
        // Returns the one-byte mode as a signed value, or -1 when no link is up, tags are
        // reported, or the read fails.
        int mode = -1;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x21;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer,
                                    datalenth + 13, decodePayload, decodePayload.length)) {

                                if (decodePayload[0] == 0x00) {
                                    mode = decodePayload[5];
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mode;
    }

    public String getUHFTemp()
    {
        // Returns the first data byte as signed decimal text, so 0xFB gives "-5". Returns null on
        // any failure or when the answer has no data.
        String temperature = null;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x81;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return temperature;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (!DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            return temperature;
                        }

                        if (decodePayload[0] == 0x00) {
                            datalenth = ((0x000000FF & decodePayload[1])
                                    | (0x0000FF00 & (decodePayload[2] << 8))
                                    | (0x00FF0000 & (decodePayload[3] << 16)) | (0xFF000000 & (decodePayload[4] << 24)));
                            if (datalenth > 0) {
                                byte[] getdata = new byte[datalenth];
                                System.arraycopy(decodePayload, 5, getdata, 0, datalenth);
                                Log.d(TAG, "*****getUHFTemp success = " + getdata[0]);
                                temperature = getdata[0] + "";
                            }
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"*****getUHFTemp = " + temperature);
            }
        }
        return temperature;
    }

    public boolean inventoryStart()
    {
        // Starts continuous reading. The answer shares RSP_SCAN_START's id, so parseFrames sets
        // tagReporting once the start is confirmed. From then on tags arrive through onGetTagsId
        // until inventoryStop, and the sled's flag and error are only logged here.
        boolean result = true;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x06;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.e(TAG,"*****inventoryStart timeout ");
                            return result;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            if (decodePayload[0] == 0) {
                                Log.d(TAG,"*****inventoryStart success ");
                            } else {
                                int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                            }
                        } else {
                            Log.e(TAG,"*****inventoryStart fail ");
                        }
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean inventoryStop()
    {
        // Waits up to 4 s and does not check tagReporting, because it has to work during
        // reporting. parseFrames handles the answer as RSP_SCAN_STOP: it delivers pending tags,
        // reports scan mode 0 and clears tagReporting before waking this wait.
        boolean result = false;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = 0x08;
                    payload1[1] = (byte) 0x82;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    // 发送指令
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待4s，期间接收从状态机的响应
                    lock.wait(4000);

                    if (!responseReady) {
                        Log.e(TAG,"*****inventoryStop timeout ");
                        return result;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****inventoryStop success ");
                            result = true;

                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    } else {
                        Log.e(TAG,"*****inventoryStop fail ");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public FilterCond getFilterCond()
    {
        // Reads the select condition back in setFilterCond's layout: the EPC length at
        // decodePayload[5], the EPC from [6], then the offset and the compared length. Returns
        // null when the link is down, tags are reported, the wait times out or the frame is bad; a
        // non-zero flag returns zeros.
        FilterCond fc = new FilterCond();
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0xAB;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            Log.d(TAG,"*****getFilterCond timeout ");
                            return null;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                        if (!DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            Log.d(TAG,"*****getFilterCond fail ");
                            return null;
                        }

                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****getFilterCond success ecplen=" + decodePayload[5] + ",epc=" + decodePayload[6] + " " +decodePayload[7]);
                            fc.epclen = decodePayload[5];
                            System.arraycopy(decodePayload, 6, fc.epc, 0, fc.epclen);
                            fc.floffset = decodePayload[6+fc.epclen];
                            fc.fllen = decodePayload[6+fc.epclen+1];
                        } else {

                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return fc;
            }
        }
        return null;
    }

    public int getOffLineTagsCount() {
        // The count is a four-byte little-endian int from decodePayload[5]. Returns -1 on any
        // failure.
        int count = -1;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x61;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer, datalenth + 13,
                                    decodePayload, decodePayload.length)) {

                                if (decodePayload[0] == 0x00) {
                                    count = ((0x000000FF & decodePayload[5])
                                            | (0x0000FF00 & (decodePayload[6] << 8))
                                            | (0x00FF0000 & (decodePayload[7] << 16)) | (0xFF000000 & (decodePayload[8] << 24)));
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    public boolean stopGetOffLineTags()
    {

        // Not blocked by tagReporting. Returns true only on a zero flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];	// 指令缓冲区
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = 0x64;
                    payload1[1] = (byte) 0x82;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    // 发送指令
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"*****stopGetOffTags timeout ");
                        return result;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****stopGetOffTags success ");
                            result = true;
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    } else {
                        Log.d(TAG,"*****stopGetOffTags fail ");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean clearOffLineTags()
    {

        // Returns true only when the sled answers with a zero flag. No answer within 1.2 s gives
        // false.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x66;
                        payload1[1] = (byte) 0x82;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer, datalenth + 13,
                                    decodePayload, decodePayload.length)) {
                                if (decodePayload[0] == 0x00) {
                                    result = true;
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public InvParam getInvParam()
    {

        // Reads the current inventory parameters in setInvParam's layout, starting at
        // decodePayload[5]. Returns null when the link is down, tags are reported, the wait times
        // out or the frame is bad. A non-zero flag returns an InvParam with zeros.
        InvParam ip = new InvParam();
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x03;
                        payload1[1] = (byte) 0x81;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (!responseReady) {
                            return null;
                        }

                        responseReady = false;

                        int datalenth = 0;
                        datalenth = ((0x000000FF & responseBuffer[4])
                                | (0x0000FF00 & (responseBuffer[5] << 8))
                                | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));


                        if (!DecodePacket(responseBuffer,
                                datalenth + 13, decodePayload, decodePayload.length)) {
                            return null;
                        }

                        if (decodePayload[0] == 0) {
                            ip.profile = decodePayload[5];
                            ip.session = decodePayload[6];
                            ip.target = 0x1 & decodePayload[7];
                            ip.tagfocus = 0x1 & (decodePayload[7] >> 1);
                            // Here >> binds tighter than &, so this is bit 2, like the two lines
                            // above.
                            ip.toggletarget = 0x1 & (decodePayload[7] ) >> 2;
                            ip.initQ = decodePayload[8];
                            ip.minQ = decodePayload[9];
                            ip.maxQ = decodePayload[10];
                            ip.retryCount = decodePayload[11];
                            ip.threshold = decodePayload[12];
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return ip;
            }
        }
        return null;
    }

    public void enableBuzzer()
    {
        // Fire and forget: nothing is waited for and nothing is returned. The command is skipped
        // when no link is up or tags are reported.
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                synchronized (lock) {
                    byte[] payload1 = {0x00, 0x70, 0x00, 0x04, 0x00, 0x00, 0x00};
                    EncodeAndSendCmd(payload1, payload1.length);
                }
            }
        }
    }

    public void disableBuzzer()
    {

        // Same as enableBuzzer, with the other command id and a zero length field.
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                synchronized (lock) {
                    byte[] payload1 = {0x01, 0x70, 0x00, 0x00, 0x00, 0x00, 0x00};
                    EncodeAndSendCmd(payload1, payload1.length);
                }
            }
        }
    }

    public int getOffLineBarcodeCount()
    {

        // The barcode counterpart of getOffLineTagsCount: a four-byte little-endian count, or -1
        // on failure.
        int count = -1;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = 0x21;
                        payload1[1] = (byte) 0x87;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer, datalenth + 13,
                                    decodePayload, decodePayload.length)) {
                                if (decodePayload[0] == 0x00) {
                                    count = ((0x000000FF & decodePayload[5])
                                            | (0x0000FF00 & (decodePayload[6] << 8))
                                            | (0x00FF0000 & (decodePayload[7] << 16)) | (0xFF000000 & (decodePayload[8] << 24)));
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    public boolean stopGetOffLineBarcode()
    {

        // Not blocked by tagReporting. Returns true only on a zero flag.
        boolean result = false;
        if (btConnected || usbConnected) {
            try {

                synchronized (lock) {

                    byte[] payload1 = new byte[7];	// 指令缓冲区
                    byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                    payload1[0] = (byte) 0x26;
                    payload1[1] = (byte) 0x87;
                    payload1[2] = 0x00;
                    payload1[3] = 0x00;
                    payload1[4] = 0x00;
                    payload1[5] = 0x00;
                    payload1[6] = 0x00;
                    // 发送指令
                    EncodeAndSendCmd(payload1, payload1.length);
                    // 等待1.2s，期间接收从状态机的响应
                    lock.wait(RESPONSE_TIMEOUT_MS);

                    if (!responseReady) {
                        Log.d(TAG,"*****stopGetOffTags timeout ");
                        return result;
                    }

                    responseReady = false;

                    int datalenth = 0;
                    datalenth = ((0x000000FF & responseBuffer[4])
                            | (0x0000FF00 & (responseBuffer[5] << 8))
                            | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                    if (DecodePacket(responseBuffer,
                            datalenth + 13, decodePayload, decodePayload.length)) {
                        if (decodePayload[0] == 0x00) {
                            Log.d(TAG,"*****stopGetOffTags success ");
                            result = true;
                        } else {
                            int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                            int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                            Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                        }
                    } else {
                        Log.d(TAG,"*****stopGetOffTags fail ");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean clearOffLineBarcode()
    {

        // The barcode counterpart of clearOffLineTags. Returns true only on a zero flag, and false
        // on a timeout or a bad frame.
        boolean result = false;
        if (btConnected || usbConnected) {
            if (!tagReporting) {
                try {

                    synchronized (lock) {

                        byte[] payload1 = new byte[7];	// 指令缓冲区
                        byte[] decodePayload = new byte[BUF_SIZE_SMALL];		// 命令响应帧的解码缓冲区

                        payload1[0] = (byte) 0x28;
                        payload1[1] = (byte) 0x87;
                        payload1[2] = 0x00;
                        payload1[3] = 0x00;
                        payload1[4] = 0x00;
                        payload1[5] = 0x00;
                        payload1[6] = 0x00;
                        // 发送指令
                        EncodeAndSendCmd(payload1, payload1.length);
                        // 等待1.2s，期间接收从状态机的响应
                        lock.wait(RESPONSE_TIMEOUT_MS);

                        if (responseReady) {
                            responseReady = false;

                            int datalenth = 0;
                            datalenth = ((0x000000FF & responseBuffer[4])
                                    | (0x0000FF00 & (responseBuffer[5] << 8))
                                    | (0x00FF0000 & (responseBuffer[6] << 16)) | (0xFF000000 & (responseBuffer[7] << 24)));

                            if (DecodePacket(responseBuffer, datalenth + 13,
                                    decodePayload, decodePayload.length)) {
                                if (decodePayload[0] == 0x00) {
                                    result = true;
                                } else {
                                    int err = (decodePayload[5]&0xFF) | ((decodePayload[6]&0xFF) << 8);
                                    int errDetail = (decodePayload[7]&0xFF) | ((decodePayload[8]&0xFF) << 8);
                                    Log.d(TAG, "*****flag(FF) = " + err + "," + errDetail);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
