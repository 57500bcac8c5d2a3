package cz.drabevex.securewinbox.services;

import java.io.InputStream;

/**
 * A stored attachment's content as a stream, with its size and, when it is encrypted, the IV
 * it was encrypted with.
 */
public class AttachmentStream {

	private final byte[] iv;
	private final InputStream inputStream;
	private final long size;

	public AttachmentStream(InputStream inputStream, long size) {
		this(null, inputStream, size);
	}

	public AttachmentStream(byte[] iv, InputStream inputStream, long size) {
		this.iv = iv;
		this.inputStream = inputStream;
		this.size = size;
	}

	public byte[] getIv() {
		return iv;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getSize() {
		return size;
	}
}
