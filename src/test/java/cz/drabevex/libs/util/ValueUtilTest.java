/*
 * Checks small value helpers: backslash-free escaping and unescaping, null handling in the
 * predicates, enum id parsing from plain or JSON text, and localized lookup with a prefixed key.
 */
package cz.drabevex.libs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueUtilTest {

	@Test
	public void escapeRoundTripsAndHidesTheDomainDelimiter() {
		// The inputs include backslashes, percent signs, sequences that already look escaped, and
		// the empty string; the escaped form never holds a backslash and unescapes back to the
		// input.
		for (String s : new String[] { "sales\\alice", "100%", "%5C", "a%25b\\\\", "plain", "" }) {
			String e = ValueUtil.escape(s);
			assertEquals(-1, e.indexOf('\\'));
			assertEquals(s, ValueUtil.unescape(e));
		}
		// DOMAIN\NAME split at the first backslash gives both parts back
		String uid = ValueUtil.escape("cor\\p") + '\\' + ValueUtil.escape("jo\\hn");
		// Because escaped parts hold no backslash, the first backslash is always the delimiter.
		int i = uid.indexOf('\\');
		assertArrayEquals(new String[] { "cor\\p", "jo\\hn" },
				new String[] { ValueUtil.unescape(uid.substring(0, i)), ValueUtil.unescape(uid.substring(i + 1)) });
	}

	@Test
	public void nullsCountAsZeroNotTrueAndInvalid() {
		// null counts as zero and as not true, but not as false; 0 is not a valid ID and 5L is.
		assertTrue(ValueUtil.isZero(null));
		assertTrue(ValueUtil.isNotTrue(null));
		assertFalse(ValueUtil.isFalse(null));
		assertFalse(ValueUtil.isValidID(null));
		assertFalse(ValueUtil.isValidID(0));
		assertTrue(ValueUtil.isValidID(5L));
		assertTrue(ValueUtil.isBlank(" \t"));
		assertEquals(null, ValueUtil.trimToNull("  "));
	}

	@Test
	public void enumIdsComePlainOrAsTheChosenObject() {
		// A JSON object gives its id field, which parseEnumValue returns as text; plain digits are
		// trimmed, and non-numeric text gives null.
		assertEquals(Integer.valueOf(3), EnumValueUtil.parseEnumId("{\"id\":3,\"name\":\"Sales\"}"));
		assertEquals("3", EnumValueUtil.parseEnumValue("{\"id\":3,\"name\":\"Sales\"}"));
		assertEquals(Integer.valueOf(7), EnumValueUtil.parseEnumId(" 7 "));
		assertEquals(null, EnumValueUtil.parseEnumId("sales"));
	}

	@Test
	public void translatesKeysWithPrefixAndArguments() {
		java.util.ResourceBundle b = new java.util.ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "root.group", "Root of {0}" } };
			}
		};
		// The "m:" prefix is dropped for the lookup and {0} is filled with "x"; a missing key
		// comes back as given, prefix included.
		assertEquals("Root of x", Localized._T(b, "m:root.group", "x"));
		assertEquals("m:missing.key", Localized._T(b, "m:missing.key"));
	}
}
