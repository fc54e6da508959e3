package com.garvitra.sqliteeditor;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class Reader extends AsyncTask<Void, byte[], Void> {
	private BufferedInputStream input;
	private boolean err = false;

	Reader(BufferedInputStream input, boolean isErrorReader) {
		this.input = input;
		this.err = isErrorReader;
	}

	@Override
	protected Void doInBackground(Void... params) {
		G.log("reading");
		String result;
		// Reading stops at the end of the stream or when a read fails; the last output read is kept.
		while (!isCancelled() && (result = readInputStream()) != null) {
			if (err)
				G.errResult = result;
			else
				G.inputResult = result;
		}
		return null;
	}

	// Returns null at the end of the stream or when a read fails.
	private final String readInputStream() {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int numBytes = -1;
		try {
			while ((numBytes = input
					.read(G.tempBytes)) == 15) {
				os.write(G.tempBytes);
			}
		} catch (IOException e) {
			return null;
		}
		if (numBytes == -1 && os.size() == 0) {
			return null;
		}
		try {
			if (numBytes != -1) {
				os.write(G.tempBytes, 0, numBytes);
			}
			os.flush();
			return os.toString();
		} catch (IOException e) {
		} finally {
			try {
				os.close();
			} catch (IOException ioe) {
			}
		}
		return null;
	}
}
