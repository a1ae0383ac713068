/*
 * Unlike zxing's own CaptureActivity, which shows a camera preview and decodes frames until a code
 * appears, this finishes inside onCreate after one decode of a stored picture, so no screen is
 * shown.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the camera scan screen (the camera is a device). Instead of a camera frame it
 * decodes the picture in the app's files folder named PICTURE (put there by whoever runs the app
 * or a test) with zxing core. A code found gives RESULT_OK with extra "respond" holding its text;
 * no picture, or a picture with no code, gives RESULT_CANCELED. It finishes at once.
 */
public class CaptureActivity extends Activity {
	public static final String PICTURE = "camera.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String text = decode(new File(getFilesDir(), PICTURE));
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("respond", text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private String decode(File picture) {
		Bitmap bitmap = null;
		// decodeStream on a stream of our own: decodeFile's close needs java.io opened to
		// Robolectric on newer JDKs.
		try (FileInputStream in = new FileInputStream(picture)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// no picture: handled below
		}
		if (bitmap == null) {
			Log.d("CaptureActivity", "no picture at " + picture);
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			Log.d("CaptureActivity", "no code in " + picture);
			return null;
		}
	}
}
