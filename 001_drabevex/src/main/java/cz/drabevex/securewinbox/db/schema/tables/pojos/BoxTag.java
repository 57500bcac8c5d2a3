/*
 * Pairs a box identifier with a tag identifier as a mutable serializable bean; it only stores the
 * two values, checks neither and defines no equals or hashCode, so two instances with equal ids
 * remain distinct objects in sets and maps.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "warnings" })
public class BoxTag implements Serializable {

    private static final long serialVersionUID = -1956770511L;

    private Integer boxId;
    private Integer tagId;

    public BoxTag() {}

    public BoxTag(BoxTag value) {
        this.boxId = value.boxId;
        this.tagId = value.tagId;
    }

    public BoxTag(
        Integer boxId,
        Integer tagId
    ) {
        this.boxId = boxId;
        this.tagId = tagId;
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
}
