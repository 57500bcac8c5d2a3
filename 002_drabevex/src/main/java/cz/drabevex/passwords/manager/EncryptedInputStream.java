/*
 * Pairs an input stream with an IV byte array for CryptoService's stream methods. Closing it
 * closes the wrapped stream, so it fits in try-with-resources.
 */
package cz.drabevex.passwords.manager;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream implements AutoCloseable {
	private final byte[] iv;
	private final InputStream inputStream;

	public byte[] getIv() {
		return iv;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public EncryptedInputStream(byte[] iv, InputStream inputStream) {
		this.iv = iv;
		this.inputStream = inputStream;
	}
	
	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
