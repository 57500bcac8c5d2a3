/*
 * Pairs an output stream with an IV byte array. Unlike EncryptedInputStream it is not
 * AutoCloseable, so the caller closes the stream.
 */
package cz.drabevex.passwords.manager;

import java.io.OutputStream;

public class EncryptedOutputStream {
	private final byte[] iv;
	private final OutputStream outputStream;

	public byte[] getIv() {
		return iv;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public EncryptedOutputStream(byte[] iv, OutputStream outputStream) {
		this.iv = iv;
		this.outputStream = outputStream;
	}
}
