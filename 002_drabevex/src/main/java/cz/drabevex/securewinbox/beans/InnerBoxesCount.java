/*
 * Counts records, boxes and groups at one level of a nested box tree, with an optional link to the
 * parent level's counter. Record and box increments climb the parent chain, so each ancestor's
 * total grows by one. Group increments change only this level.
 */
package cz.drabevex.securewinbox.beans;

public class InnerBoxesCount {
    
    private Integer records;
    private Integer boxes;
    private Integer groups;

    private final InnerBoxesCount parentBoxesCount;

    public InnerBoxesCount(Integer records, Integer boxes, Integer groups, InnerBoxesCount parentBoxesCount) {
        this.records = records;
        this.boxes = boxes;
        this.groups = groups;
        this.parentBoxesCount = parentBoxesCount;
    }

    public Integer getRecords() {
        return records;
    }

    public Integer getBoxes() {
        return boxes;
    }

    public Integer getGroups() {
        return groups;
    }

    /**
     * A null count means the value is not tracked, and it throws instead of starting at zero. If a
     * parent holds null, this level has already been incremented before the parent throws.
     */
    public void incrementRecords() {
        if (records == null) {
            throw new IllegalStateException("records is null - it can not be incremented");
        }
        records++;
        if (parentBoxesCount != null) {
            parentBoxesCount.incrementRecords();
        }
    }

    public void incrementBoxes() {
        if (boxes == null) {
            throw new IllegalStateException("boxes is null - it can not be incremented");
        }
        boxes++;
        if (parentBoxesCount != null) {
            parentBoxesCount.incrementBoxes();
        }
    }

    public void incrementGroups() {
        if (groups == null) {
            throw new IllegalStateException("groups is null - it can not be incremented");
        }
        groups++;
    }

}
