package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;

/**
 * How many records of a report carry a tag. Created for the first record, so the count starts at 1.
 */
public class TagUsage {

    private final Tag tag;
    private int count = 1;

    public TagUsage(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }
}
