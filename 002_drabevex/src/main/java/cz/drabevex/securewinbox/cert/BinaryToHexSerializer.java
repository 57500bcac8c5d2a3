/*
 * A Jackson serializer that writes a byte array as a JSON string with two lowercase hex digits per
 * byte, using the Bouncy Castle Hex encoder.
 */
package cz.drabevex.securewinbox.cert;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes binary values (fingerprints, key identifiers) as lowercase hex strings.
 */
public class BinaryToHexSerializer extends JsonSerializer<byte[]> {

	@Override
	public void serialize(byte[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// For example, the bytes 0x0A and 0xFF are written as "0aff".
		gen.writeString(Hex.toHexString(value));
	}
}
