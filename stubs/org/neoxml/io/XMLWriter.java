/*
 * Stand-in for org.neoxml.io.XMLWriter (the neoxml XML library is not served by any registry
 * here), handing on to dom4j's XMLWriter.
 */
package org.neoxml.io;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class XMLWriter extends org.dom4j.io.XMLWriter {

	public XMLWriter(OutputStream out, OutputFormat format) throws UnsupportedEncodingException {
		super(out, format);
	}
}
