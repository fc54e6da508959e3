package com.garvitra.sqliteeditor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ReadingRunnable implements Runnable {

	private BufferedInputStream input;
	private volatile String result;

	ReadingRunnable(BufferedInputStream is) {
		this.input = is;

	}

	String getResult() {
		return result;
	}
	void resetResult(){
		result = null;
	}
	
	@Override
	public void run() {
		G.log("reading");
		String read;
		// Reading stops at the end of the stream or when a read fails; the last output read is kept.
		while((read = readInputStream()) != null){
			result = read;
		} 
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
