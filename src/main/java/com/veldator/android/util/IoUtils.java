/*
 * Copies everything left in an input stream to an output stream through a 9000-byte buffer, and
 * leaves both streams open for the caller.
 */
package com.veldator.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	private static final int BUFFER_SIZE = 9000;
	
	public static void i2o(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = input.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
		}
	}
}
