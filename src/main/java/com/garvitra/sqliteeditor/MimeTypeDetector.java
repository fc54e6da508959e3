/*
 * Holds a table of byte signatures and a byte-to-hex helper; each row is a sample file name, an
 * uppercase hex signature and the byte offset where it is expected. bytesToHex produces uppercase
 * hex in the same form as the signatures.
 */
package com.garvitra.sqliteeditor;

class MimeTypeDetector {
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	String filename = null;

	static {
		// initialize mime types
		mimeTypes = new Object[][] { { "file.ai", "25504446", 0 },
				{ "file.avi", "52494646", 0 },
				{ "file.avi", "415649204C495354", 0 },
				{ "file.gif", "474946383761", 0 },
				{ "file.gif", "474946383961", 0 },
				{ "file.jpg", "FFD8FFE0", 0 }, { "file.jpg", "494600", 0 },
				{ "file.jpg", "FFD8FFE1", 0 }, { "file.mp3", "FFFB", 0 },
				{ "file.mp3", "494433", 0 }, { "file.pdf", "25504446", 0 },
				{ "file.png", "89504E470D0A1A0A", 0 },
				{ "file.zip", "504B0304", 0 }, { "file.zip", "504B0506", 0 },
				{ "file.zip", "504B0708", 0 }, { "file.zip", "504B4C495445", 30 },
				{ "file.zip", "504B537058", 526 },
				{ "file.zip", "57696E5A6970", 29 },
				{ "file.zip", "57696E5A6970", 152 }, { "file.zip", "1F8B08", 0 } };

	}
	/**
	 * Assigned in the static block above, which runs before any use.
	 */
	private static final Object[][] mimeTypes;

	public MimeTypeDetector() {
	}

	/**
	 * Example: {0x0A, (byte)0xF3} gives "0AF3", since 0xF3 & 0xFF = 243, 243 >>> 4 = 15 gives 'F'
	 * and 243 & 0x0F = 3 gives '3'.
	 */
	static String bytesToHex(byte[] src) {
		char[] hexChars = new char[src.length * 2];
		for (int j = 0; j < src.length; j++) {
			// The mask stops bytes of 0x80 and above from sign-extending into a negative array
			// index.
			int v = src[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Not implemented; always returns an empty string.
	 */
	static String getMimeType(byte[] data) {
		return "";
	}
}
