package cz.drabevex.safe.model;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

/**
 * A label that accounts refer to by id. TagService stores names trimmed and lowercased, one tag per
 * name.
 */
@Entity
public class Tag {

	@PrimaryKey(sequence = "tag_id")
	private long id;

	@SecondaryKey(relate = Relationship.ONE_TO_ONE)
	private String name;

	private String description;

	public Tag(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Used by the persistence layer when reading records.
	 */
	private Tag() {}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
