/*
 * Stand-in for org.neoxml.io.OutputFormat (the neoxml XML library is not served by any registry
 * here), handing on to dom4j's OutputFormat.
 */
package org.neoxml.io;

public class OutputFormat extends org.dom4j.io.OutputFormat {

	/** No indent, no new lines, trimmed text. */
	public static OutputFormat createCompactFormat() {
		OutputFormat format = new OutputFormat();
		format.setIndent(false);
		format.setNewlines(false);
		format.setTrimText(true);
		return format;
	}
}
