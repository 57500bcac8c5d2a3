/*
 * Stand-in for org.neoxml.Document (the neoxml XML library is not served by any registry here),
 * handing on to dom4j's DefaultDocument.
 */
package org.neoxml;

public class Document extends org.dom4j.tree.DefaultDocument {

	private static final long serialVersionUID = 1L;

	/** Walks the elements depth first; see {@link Visitor}. */
	public void accept(Visitor visitor) {
		org.dom4j.Element root = getRootElement();
		if (root instanceof Element) {
			walk((Element) root, visitor);
		}
	}

	private static boolean walk(Element element, Visitor visitor) {
		if (visitor.visit(element)) {
			for (org.dom4j.Element child : element.elements()) {
				if (child instanceof Element && !walk((Element) child, visitor)) {
					return false;
				}
			}
		}
		return visitor.visitLeave(element);
	}
}
