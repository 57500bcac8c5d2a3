/*
 * Stand-in for org.neoxml.Element (the neoxml XML library is not served by any registry here),
 * handing on to dom4j's DefaultElement.
 */
package org.neoxml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.dom4j.Attribute;

public class Element extends org.dom4j.tree.DefaultElement {

	private static final long serialVersionUID = 1L;

	public Element(org.dom4j.QName qname) {
		super(qname);
	}

	/** The attributes as a live list: what {@link AttributeList#filter} selects can be removed. */
	@Override
	public AttributeList attributes() {
		return new AttributeList();
	}

	public class AttributeList extends AbstractList<Attribute> {

		@Override
		public Attribute get(int index) {
			return attribute(index);
		}

		@Override
		public int size() {
			return attributeCount();
		}

		/** The attributes that match; clearing the result removes them from the element. */
		public List<Attribute> filter(Predicate<Attribute> predicate) {
			List<Attribute> selected = new ArrayList<Attribute>() {
				private static final long serialVersionUID = 1L;

				@Override
				public void clear() {
					for (Attribute attribute : this) {
						Element.this.remove(attribute);
					}
					super.clear();
				}
			};
			for (Attribute attribute : this) {
				if (predicate.test(attribute)) {
					selected.add(attribute);
				}
			}
			return selected;
		}
	}
}
