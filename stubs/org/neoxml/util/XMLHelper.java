/*
 * Stand-in for org.neoxml.util.XMLHelper (the neoxml XML library is not served by any registry
 * here): parses with dom4j's SAXReader into the neoxml element and document types.
 */
package org.neoxml.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;
import org.neoxml.Document;
import org.neoxml.Element;

public final class XMLHelper {

	private static final DocumentFactory FACTORY = new DocumentFactory() {
		private static final long serialVersionUID = 1L;

		@Override
		public org.dom4j.Document createDocument() {
			Document document = new Document();
			document.setDocumentFactory(this);
			return document;
		}

		@Override
		public org.dom4j.Element createElement(org.dom4j.QName qname) {
			return new Element(qname);
		}
	};

	public static Document createDocumentFromFile(Path file) throws IOException, DocumentException {
		try (InputStream in = Files.newInputStream(file)) {
			return (Document) new SAXReader(FACTORY).read(in, file.toUri().toString());
		}
	}

	private XMLHelper() {
	}
}
