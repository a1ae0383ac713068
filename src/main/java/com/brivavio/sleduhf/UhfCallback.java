/*
 * UhfDevice calls each registered listener in turn. Tag, barcode and scan-mode reports come from
 * its receive thread. Connection and discovery reports come from its connect threads, the calling
 * thread or its broadcast receiver.
 */
package com.brivavio.sleduhf;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * What the driver reports: a found sled, a decoded barcode, a trigger or scan-mode change, tag
 * reports and the connection status.
 */
public interface UhfCallback
{
    void onGetBtInfo(BluetoothDevice device);

    void onDecodeComplete(DecodeInfo info);

    void onGetScanKeyMode(int mode);

    void onGetTagsId(List<EPC> tags);

    void onGetConnectStatus(int status);
}
