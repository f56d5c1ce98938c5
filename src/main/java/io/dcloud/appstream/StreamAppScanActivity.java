/*
 * Shows the scan screen and, on the album button, asks the system for an image and reads a QR code
 * from it. The code's text goes into an intent as "url", and StreamAppUtil.getAppidString takes
 * the app id from that intent. When there is an id, the same intent is aimed at
 * StreamAppMainActivity, the app opens and this screen closes; without one a toast shows and the
 * screen stays.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

import io.dcloud.RInformation;
import io.src.dcloud.adapter.DCloudBaseActivity;

/**
 * The scan screen: the camera's preview (a device; the layout shows a stand-in), back, and the
 * album button, which reads the QR code of a picked image and opens the stream app it links to.
 */
public class StreamAppScanActivity extends DCloudBaseActivity {
	/**
	 * Request code that ties onActivityResult to the album pick.
	 */
	private static final int PICK_IMAGE = 1;
	/** Album images are read at most about this many pixels wide and high. */
	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RInformation.STREAMAPP_LIST_RC_LAYOUT);
		findViewById(RInformation.STREAMAPP_SCAN_BACK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(RInformation.STREAMAPP_SCAN_XIANGCE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, PICK_IMAGE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the slide-out applies to this screen as it closes.
		overridePendingTransition(RInformation.STREAMAPP_SLIDE_STTATIC, RInformation.STREAMAPP_SLIDE_R_OUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result returns quietly, with no toast.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("url", readQRCode(data.getData()));
		String appid = StreamAppUtil.getAppidString(intent);
		if (appid == null) {
			Toast.makeText(this, "未识别到流应用二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		// The launcher opens the app, with the extras that the link carried.
		intent.setClass(this, StreamAppMainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a launcher screen already in the task and closes what
		// is above it, rather than stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("appid", appid);
		intent.putExtra("__start_from__", 4);
		startActivity(intent);
		finish();
	}

	/** The text of the image's QR code, or null when there is none. */
	private String readQRCode(Uri image) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, so a large photo is not loaded whole just to
			// measure it.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(image);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Example: a 4000x3000 image gives 4000 / 1024 = 3; any image up to 2047 pixels on its
			// longer side keeps 1.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(image);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
