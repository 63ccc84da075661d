package com.midavel.android.barcodescanner;

public class BarcodeFormat {
	/**
	 * Возвращает название формата штрихкода по его числовому коду
	 *
	 * @param format числовой код формата
	 * @return название формата или пустая строка для неизвестного кода
	 */
	public static String getFormat(int format){
		// Codes are single-bit flags, powers of two from 1 to 2048. A combined value such as 3
		// matches no case and yields an empty string.
		String codeType;

		switch (format){
			case 1:
				codeType = "CODE_128";
				break;
			case 2:
				codeType = "CODE_39";
				break;
			case 4:
				codeType = "CODE_93";
				break;
			case 8:
				codeType = "CODABAR";
				break;
			case 16:
				codeType = "DATA_MATRIX";
				break;
			case 32:
				codeType = "EAN_13";
				break;
			case 64:
				codeType = "EAN_8";
				break;
			case 128:
				codeType = "ITF";
				break;
			case 256:
				codeType = "QR_CODE";
				break;
			case 512:
				codeType = "UPC_A";
				break;
			case 1024:
				codeType = "UPC_E";
				break;
			case 2048:
				codeType = "PDF417";
				break;
			default:
				codeType = "";
		}

		return codeType;
	}
}
