// Stands in for com.android.camera.CropImage, the Gallery's crop screen that apps bundled (not served):
// takes the centred part of the image in the intent data that has the aspect aspectX:aspectY, scales it
// to outputX x outputY and writes it as JPEG to the MediaStore.EXTRA_OUTPUT uri; RESULT_OK on success.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	/**
	 * Crops and writes the result at once with no screen, unlike the Gallery's CropImage, where
	 * the user moves the crop box before saving.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			Bitmap src = BitmapFactory.decodeStream(in);
			in.close();
			int w = src.getWidth(), h = src.getHeight();
			int ax = extras.getInt("aspectX"), ay = extras.getInt("aspectY");
			if (ax > 0 && ay > 0) {
				if ((long) w * ay > (long) h * ax) w = (int) ((long) h * ax / ay);
				else h = (int) ((long) w * ay / ax);
			}
			int outX = extras.getInt("outputX", w), outY = extras.getInt("outputY", h);
			Bitmap crop = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
			crop = Bitmap.createScaledBitmap(crop, outX > 0 ? outX : w, outY > 0 ? outY : h, true);
			OutputStream out = getContentResolver().openOutputStream((Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT));
			crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
