/*
 * Links a box id to a tag id with an integer order, in three mutable fields with empty, copying
 * and all-values constructors.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxTag implements Serializable {

	private static final long serialVersionUID = 1740406215L;

	private Integer boxId;
	private Integer tagId;
	private Integer order;

	public BoxTag() {}

	public BoxTag(BoxTag value) {
		this.boxId = value.boxId;
		this.tagId = value.tagId;
		this.order = value.order;
	}

	// Arguments are boxId, tagId, order; all are Integer, so swapping them compiles and stores the
	// wrong ids.
	public BoxTag(Integer boxId, Integer tagId, Integer order) {
		this.boxId = boxId;
		this.tagId = tagId;
		this.order = order;
	}

	public Integer getBoxId() {
		return this.boxId;
	}

	public void setBoxId(Integer boxId) {
		this.boxId = boxId;
	}

	public Integer getTagId() {
		return this.tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

	public Integer getOrder() {
		return this.order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
