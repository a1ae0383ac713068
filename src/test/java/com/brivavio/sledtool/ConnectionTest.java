/*
 * Tests each way MainActivity reaches the sled: the Bluetooth search list, an address typed into
 * txt_btinfo, an NFC tag, a QR code picked from the settings menu, and the USB button. setUp only
 * resets and powers the sled, and each test then calls start with its own mode. The override of
 * start keeps the address field, which addressShows polls until its text equals the expected
 * state. A link shows as the address followed by "--connected" or "--disconnected".
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.sleduhf.UhfDevice;
import com.brivavio.stubs.NfcTag;
import com.brivavio.stubs.Sled;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Finding sleds, Bluetooth connect/disconnect (typed, NFC, QR) and USB open/close, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppHarness {
	private static final String CONNECTED = Sled.ADDRESS + "--connected";

	private TextView address;

	@Before
	public void setUp() {
		reset();
		powerOn();
	}

	/**
	 * The field is looked up only after super.start, because the activity does not exist before
	 * that.
	 */
	@Override
	protected void start(int connMode) {
		super.start(connMode);
		address = activity.findViewById(R.id.txt_btinfo);
	}

	private boolean addressShows(String text) {
		return waitFor(() -> address.getText().toString().equals(text));
	}

	@Test
	public void searchListsSledsAndPickedOneFillsAddressField() {
		start(1);
		activity.findViewById(R.id.btn_search).performClick();
		// The search button starts DeviceListActivity for a result, and that activity is then
		// built from the same intent, since Robolectric does not launch it.
		ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), search.intent.getComponent().getClassName());

		ActivityController<DeviceListActivity> controller =
				Robolectric.buildActivity(DeviceListActivity.class, search.intent).setup();
		DeviceListActivity list = controller.get();
		ListView rows = list.findViewById(R.id.new_devices);
		// The powered sled is the only device found, so the list settles at one row.
		assertTrue("sled listed", waitFor(() -> rows.getCount() == 1));
		// Devices of other makers are not listed.
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		idle();
		assertEquals(1, rows.getCount());

		// Picking the row finishes the list. Its result code and intent are handed back to
		// MainActivity, which fills the address field with the sled's name and address.
		shadowOf(rows).performItemClick(0);
		assertTrue(list.isFinishing());
		ShadowActivity result = shadowOf(list);
		shadowOf(activity).receiveResult(search.intent, result.getResultCode(), result.getResultIntent());
		assertEquals("Sled(" + Sled.ADDRESS + ")", address.getText().toString());
	}

	@Test
	public void typedAddressConnectsAndConnectButtonTogglesConnection() {
		start(1);
		address.setText("[" + Sled.ADDRESS + "]");
		assertTrue("connected", addressShows(CONNECTED));
		assertTrue(MainActivity.connected);
		Button connect = activity.findViewById(R.id.btn_connect);
		assertEquals(activity.getString(R.string.disconnectbt), connect.getText().toString());

		connect.performClick();
		assertTrue("disconnected", addressShows(Sled.ADDRESS + "--disconnected"));
		assertFalse(UhfDevice.getInstance(app).btConnected);
		assertEquals(activity.getString(R.string.connectbt), connect.getText().toString());

		connect.performClick();
		assertTrue("connected again", addressShows(CONNECTED));
	}

	@Test
	public void connectWithSledOffReportsDisconnected() {
		start(1);
		// The sled is powered off after start, so the service is up but nothing answers. The
		// attempt ends disconnected, and the connect button stays enabled for another try.
		sled.powerOff();
		address.setText("[" + Sled.ADDRESS + "]");
		assertTrue(addressShows(Sled.ADDRESS + "--disconnected"));
		assertFalse(MainActivity.connected);
		assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
	}

	@Test
	@Config(shadows = NfcTag.class)
	public void nfcUltralightTagWithAddressConnects() {
		start(1);
		// @Config installs the NfcTag shadow, and NfcTag.give builds the tag with the bracketed
		// address; onNewIntent is called as a tag discovery would call it.
		activity.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, NfcTag.give("[" + Sled.ADDRESS + "]")));
		assertTrue("connected", addressShows(CONNECTED));
	}

	@Test
	@Config(shadows = NfcTag.class)
	public void nfcTagWithoutAWholeBracketedAddressIsIgnored() {
		start(1);
		// Neither payload is a whole bracketed address: one is too short and the other lacks its
		// closing bracket, so the field stays empty.
		activity.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, NfcTag.give("[00:15:83]")));
		activity.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, NfcTag.give("sled [" + Sled.ADDRESS)));
		assertEquals("", address.getText().toString());
	}

	@Test
	public void nfcTagWithoutUltralightIsRefused() {
		start(1);
		// The mock tag's only technology entry carries just NfcA's sak and atqa extras and no
		// Ultralight, so the activity toasts nfc_nodata and leaves the field empty.
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
		Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {1}, new Bundle[] {nfcA}, 0);
		activity.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
		assertEquals(activity.getString(R.string.nfc_nodata), ShadowToast.getTextOfLatestToast());
		assertEquals("", address.getText().toString());
		assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeFromCameraMenuConnects() throws Exception {
		// The image is drawn pixel by pixel from the zxing BitMatrix: index i maps to column i %
		// 200 and row i / 200, so i = 201 is column 1 of row 1.
		BitMatrix matrix = new QRCodeWriter().encode("[" + Sled.ADDRESS + "]", BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = matrix.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
		}
		start(1);
		// The PNG is written under CaptureActivity.PICTURE in the app's files directory, so the
		// capture screen built below has a picture to decode and sets RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), CaptureActivity.PICTURE))) {
			Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		activity.findViewById(R.id.imb_setting).performClick();
		idle();
		ListView menu = activity.popup.getContentView().findViewById(R.id.lst_settings);
		assertTrue(activity.popup.isShowing());
		// Row 0 of the settings menu starts CaptureActivity for a result with request code 4, and
		// that result is passed back to MainActivity.
		shadowOf(menu).performItemClick(0);
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(4, scan.requestCode);
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

		ShadowActivity capture = shadowOf(Robolectric.buildActivity(CaptureActivity.class, scan.intent).create().get());
		assertEquals(Activity.RESULT_OK, capture.getResultCode());
		shadowOf(activity).receiveResult(scan.intent, capture.getResultCode(), capture.getResultIntent());
		assertTrue("connected", addressShows(CONNECTED));
	}

	@Test
	public void usbOpensAndCloses() {
		// The USB cable is plugged in before the activity starts in USB mode (2).
		sled.plugUsb();
		start(2);
		Button usb = activity.findViewById(R.id.btn_openusb);

		usb.performClick();
		assertEquals(activity.getString(R.string.disconnectusb), usb.getText().toString());
		assertTrue(device.usbConnected);
		assertTrue(MainActivity.connected);
		// getPower returning the sled's 30.0 shows that a command went out over USB and an answer
		// came back.
		assertEquals("the sled answers over USB", 30.0f, device.getPower(), 0.0f);

		usb.performClick();
		idle();
		assertEquals(activity.getString(R.string.connectusb), usb.getText().toString());
		assertFalse(device.usbConnected);
		assertFalse(MainActivity.connected);
	}
}
