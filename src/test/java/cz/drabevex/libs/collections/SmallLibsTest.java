/*
 * Exercises three small utilities on hand-built input: a fixed-capacity ring buffer, an ASN.1
 * parser on nested octet strings, and a line splitter fed bytes chunk by chunk. Each test builds
 * its own input, so the tests share no state.
 */
package cz.drabevex.libs.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.cert.asn1.ASN1Parser;
import cz.drabevex.libs.util.LineParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SmallLibsTest {

	@Test
	public void circularBufferKeepsNewestAsTailAndClears() {
		// With capacity 2, a third add evicts the oldest entry, so after "a", "b", "c" the head is
		// "b" and the tail is "c". After clear the tail is null, and the next add becomes the head
		// again.
		CircularBuffer<String> keys = new CircularBuffer<>(2);
		keys.add("a");
		keys.add("b");
		keys.add("c");
		assertEquals("b", keys.head());
		assertEquals("c", keys.tail());
		keys.clear();
		assertNull(keys.tail());
		keys.add("d");
		assertEquals("d", keys.head());
	}

	@Test
	public void asn1ParserUnwrapsNestedOctetStrings() throws Exception {
		byte[] json = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
		// The inner value is an octet string (tag 0x04) with a one-byte short-form length, so it
		// is json.length + 2 bytes: 7 bytes of JSON give 9.
		byte[] inner = new byte[json.length + 2];
		inner[0] = 0x04;
		inner[1] = (byte) json.length;
		System.arraycopy(json, 0, inner, 2, json.length);
		// The outer octet string wraps those 9 bytes with a long-form length, one length byte
		// after 0x81, so it needs three header bytes.
		byte[] outer = new byte[inner.length + 3];
		outer[0] = 0x04;
		outer[1] = (byte) 0x81; // long form length
		outer[2] = (byte) inner.length;
		System.arraycopy(inner, 0, outer, 3, inner.length);
		// Each parse peels one layer, so two parses get back the JSON bytes.
		assertArrayEquals(json, ASN1Parser.parse(ASN1Parser.parse(outer).getBytes()).getBytes());
	}

	@Test
	public void lineParserSplitsLinesAcrossChunks() {
		// The expectations below show that a line longer than 4 bytes comes back cut to 4
		// ("longer" gives "long"), and that both CRLF and LF end a line.
		LineParser p = new LineParser(4);
		ByteBuffer chunk = ByteBuffer.wrap("ab\r\nlonger\npa".getBytes(StandardCharsets.US_ASCII));
		String[] expected = { "ab", "long" };
		for (String e : expected) {
			assertTrue(p.parse(chunk));
			assertEquals(e, text(p.getLineBuffer()));
		}
		// The trailing "pa" has no terminator, so parse returns false and the parser keeps those
		// bytes.
		assertFalse(p.parse(chunk));
		// The next chunk completes the kept "pa" into "part".
		assertTrue(p.parse(ByteBuffer.wrap("rt\n".getBytes(StandardCharsets.US_ASCII))));
		assertEquals("part", text(p.getLineBuffer()));
	}

	/**
	 * Only the bytes before the buffer position belong to the line, so the array is read from 0 up
	 * to position.
	 */
	private static String text(ByteBuffer line) {
		return new String(line.array(), 0, line.position(), StandardCharsets.US_ASCII);
	}
}
