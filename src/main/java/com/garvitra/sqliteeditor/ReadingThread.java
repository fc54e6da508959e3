/*
 * Reads a stream to its end on its own thread after a short pause, collecting chunks through
 * G.tempBytes, and stores the whole text in G.readResult.
 */
package com.garvitra.sqliteeditor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ReadingThread extends Thread {
	 
	private BufferedInputStream input; 

	ReadingThread(BufferedInputStream input) {
		this.input = input;
	}

	@Override
	public void run() {
		super.run();
		G.log("running");
		try {
			// An interrupt only cuts the pause short; reading still follows.
			sleep(200);
		} catch (InterruptedException e) {
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int numBytes = -1;
		try {
			G.log("reading");
			// Reads to the end of the stream, so output that comes in pieces is all taken.
			while ((numBytes = input
					.read(G.tempBytes)) != -1) {
				os.write(G.tempBytes, 0, numBytes);
			}
		} catch (IOException e) {
		}
		// After an IOException, whatever was collected so far is still stored.
		try {
			if (numBytes != -1) {
				os.write(G.tempBytes, 0, numBytes);
			}
			os.flush();
			// Decodes with the platform default charset.
			G.readResult = os.toString();
			G.log("reading tjhread ", G.readResult);
		} catch (IOException e) {
			G.log("excf ", e.getMessage());
		} finally {
			try {
				os.close();
			} catch (IOException ioe) {
			}
		}
	}
}
