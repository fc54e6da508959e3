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
		while (!isCancelled()) {
			if (err)
				G.errResult = readInputStream();
			else
				G.inputResult = readInputStream();
		}
		return null;
	}

	private final String readInputStream() {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int numBytes = -1;
		try {
			while ((numBytes = input
					.read(G.tempBytes)) == 15) {
				os.write(G.tempBytes);
			}
		} catch (IOException e) {
		}
		try {
			if (numBytes != -1) {
				os.write(G.tempBytes, 0, numBytes);
			}
			os.flush();
			String result = os.toString();
			return result;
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
