// Stand-in for Google Play services' Mobile Vision Barcode: the detected value and its format.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public static final int ALL_FORMATS = 0;
	public static final int QR_CODE = 256;

	/**
	 * Only these two fields exist. The real Barcode also carries rawValue, valueFormat and
	 * cornerPoints.
	 */
	public int format;
	public String displayValue;

	public Barcode(int format, String displayValue) {
		this.format = format;
		this.displayValue = displayValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(format);
		out.writeString(displayValue);
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in.readInt(), in.readString());
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
