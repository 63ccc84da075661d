/*
 * Checks the camera permission and builds a Mobile Vision barcode detector, limited to QR codes
 * when the caller asks. It takes the first barcode detected and finishes at once with a result,
 * showing no screen of its own. The caller reads the outcome in onActivityResult from the result
 * code and, on success, the "Barcode" extra.
 */
package com.midavel.android.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Scans one barcode with the Mobile Vision detector and returns it to the caller: result code
 * CommonStatusCodes.SUCCESS (0) with the Barcode under "Barcode"; RESOLUTION_REQUIRED (6) without
 * the camera permission; ERROR when nothing was detected. With the extra "use_only_qr_code" only
 * QR codes are accepted.
 */
public class BarcodeCaptureActivity extends Activity {
	public static final String USE_ONLY_QR_CODE = "use_only_qr_code";
	public static final String BARCODE_OBJECT = "Barcode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The permission is never requested here; without it the activity ends before any detector
		// is built.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			setResult(CommonStatusCodes.RESOLUTION_REQUIRED);
			finish();
			return;
		}

		final boolean useOnlyQrCode = getIntent().getBooleanExtra(USE_ONLY_QR_CODE, false);
		final BarcodeDetector detector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(useOnlyQrCode ? Barcode.QR_CODE : Barcode.ALL_FORMATS)
				.build();

		final SparseArray<Barcode> barcodes = detector.detect();
		if (barcodes.size() > 0) {
			final Intent data = new Intent();
			// With several barcodes detected, only the one at index 0 is returned. Barcode is
			// Parcelable, so it fits in an Intent extra.
			data.putExtra(BARCODE_OBJECT, barcodes.valueAt(0));
			setResult(CommonStatusCodes.SUCCESS, data);
		} else {
			setResult(CommonStatusCodes.ERROR);
		}
		// Every path that gets past the permission check finishes here, so onCreate never leaves
		// the activity open.
		finish();
	}
}
