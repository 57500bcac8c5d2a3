/*
 * Checks that JsonUtils.parseDate returns null for null and empty input, and that a UTC timestamp
 * with milliseconds formats back to the same string.
 */
package cz.drabevex.config.json;

import cz.drabevex.libs.config.json.JsonUtils;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class JsonUtilsTest {

	@Test
	public void testParseJSONDate() {
		Assert.assertNull(JsonUtils.parseDate(null));
		Assert.assertNull(JsonUtils.parseDate(""));
		String strDate = "2012-07-24T16:00:00.000Z";
		Date parsed = JsonUtils.parseDate(strDate);
		Assert.assertNotNull(parsed);
		Assert.assertEquals(strDate, JsonUtils.formatDate(parsed));
	}

}
