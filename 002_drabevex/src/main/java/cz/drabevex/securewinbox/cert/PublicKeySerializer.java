/*
 * A Jackson serializer that writes the bytes of an encoded public key as a single JSON string in
 * PEM form, with a header and a footer.
 */
package cz.drabevex.securewinbox.cert;

import java.io.IOException;
import java.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes an encoded public key (X.509 SubjectPublicKeyInfo) in PEM form.
 */
public class PublicKeySerializer extends JsonSerializer<byte[]> {

	@Override
	public void serialize(byte[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// The MIME encoder breaks the Base64 text every 64 characters with a plain newline, as PEM
		// expects. It adds no newline after the last line, so one is added before the footer.
		String base64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(value);
		gen.writeString("-----BEGIN PUBLIC KEY-----\n" + base64 + "\n-----END PUBLIC KEY-----\n");
	}
}
