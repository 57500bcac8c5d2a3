/*
 * Stand-in for org.neoxml.Visitor (the neoxml XML library is not served by any registry here).
 * Only the members the program calls; the tree underneath is dom4j's.
 */
package org.neoxml;

/**
 * Visits the elements of a {@link Document} depth first: visit on entering an element (false
 * skips its children), visitLeave after its children (false stops the walk).
 */
public interface Visitor {

	boolean visit(Element node);

	boolean visitLeave(Element node);
}
