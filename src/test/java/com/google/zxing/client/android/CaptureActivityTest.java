package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void putPicture(Bitmap picture) throws Exception {
		FileOutputStream out = new FileOutputStream(
				new File(context.getFilesDir(), CaptureActivity.PICTURE));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private ShadowActivity scan() {
		return shadowOf(Robolectric.buildActivity(CaptureActivity.class).create().get());
	}

	@Test
	public void qrPictureGivesRespond() throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode("[00:15:83:00:00:01]",
				BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				pixels[y * 200 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		putPicture(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888));

		ShadowActivity capture = scan();
		assertEquals(Activity.RESULT_OK, capture.getResultCode());
		assertEquals("[00:15:83:00:00:01]", capture.getResultIntent().getStringExtra("respond"));
	}

	@Test
	public void blankPictureCancels() throws Exception {
		Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		putPicture(blank);

		assertEquals(Activity.RESULT_CANCELED, scan().getResultCode());
	}
}
