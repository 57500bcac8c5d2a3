/*
 * Stand-in for org.neoxml.QName (the neoxml XML library is not served by any registry here),
 * handing on to dom4j's QName.
 */
package org.neoxml;

public class QName extends org.dom4j.QName {

	private static final long serialVersionUID = 1L;

	public QName(String name) {
		super(name);
	}

	/** A name without a namespace. */
	public static QName get(String name) {
		return new QName(name);
	}
}
