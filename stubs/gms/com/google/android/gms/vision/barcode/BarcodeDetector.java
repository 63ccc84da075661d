// Stand-in for Google Play services' Mobile Vision BarcodeDetector. There is no camera here, so
// there are no frames to scan: detect() returns the barcodes a test has handed in with
// deliverDetection(barcode) (those matching the detector's formats), and nothing otherwise.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDetector {
	private static final List<Barcode> pendingDetections = new ArrayList<>();

	private final int formats;

	private BarcodeDetector(int formats) {
		this.formats = formats;
	}

	/**
	 * Test hand-in: the next detect() of a detector that accepts this barcode's format finds it.
	 */
	public static void deliverDetection(Barcode barcode) {
		synchronized (pendingDetections) {
			pendingDetections.add(barcode);
		}
	}

	public SparseArray<Barcode> detect() {
		// Takes no frame, unlike the real detect(Frame). Each matching hand-in is returned once,
		// keyed 0, 1, 2… in hand-in order.
		SparseArray<Barcode> detections = new SparseArray<>();
		synchronized (pendingDetections) {
			List<Barcode> taken = new ArrayList<>();
			for (Barcode barcode : pendingDetections) {
				if (formats == Barcode.ALL_FORMATS || (formats & barcode.format) != 0) {
					detections.append(detections.size(), barcode);
					taken.add(barcode);
				}
			}
			pendingDetections.removeAll(taken);
		}
		return detections;
	}

	public static class Builder {
		private int formats = Barcode.ALL_FORMATS;

		public Builder(Context context) {
		}

		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(formats);
		}
	}
}
