/*
 * Pairs an AttachmentStream with an IV byte array, storing and returning both references exactly
 * as given.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.securewinbox.services.AttachmentStream;

public class EncryptedAttachmentStream {
	private final byte[] iv;
	private final AttachmentStream attachmentStream;

	public byte[] getIv() {
		return iv;
	}

	public AttachmentStream getAttachmentStream() {
		return attachmentStream;
	}

	public EncryptedAttachmentStream(byte[] iv, AttachmentStream attachmentStream) {
		this.iv = iv;
		this.attachmentStream = attachmentStream;
	}
}
