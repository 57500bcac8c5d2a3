/*
 * Describes the PUBLIC.box_tags table to jOOQ as two non-null integer columns, box_id and tag_id.
 * Neither has a default and no identity is declared, so inserts must supply both values. Its
 * primary key, a second unique key and two foreign keys are read from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxTagsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxTags extends TableImpl<BoxTagsRecord> {

	private static final long serialVersionUID = 556218546;

	/**
	 * The reference instance of <code>PUBLIC.box_tags</code>
	 */
	public static final BoxTags BOX_TAGS = new BoxTags();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<BoxTagsRecord> getRecordType() {
		return BoxTagsRecord.class;
	}

	/**
	 * The column <code>PUBLIC.box_tags.box_id</code>.
	 */
	public final TableField<BoxTagsRecord, Integer> BOX_ID = createField("box_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_tags.tag_id</code>.
	 */
	public final TableField<BoxTagsRecord, Integer> TAG_ID = createField("tag_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * Create a <code>PUBLIC.box_tags</code> table reference
	 */
	public BoxTags() {
		// Null aliased makes this the real table; the two column fields are created afterwards and
		// bound to it.
		this("box_tags", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.box_tags</code> table reference
	 */
	public BoxTags(String alias) {
		// Aliases the shared BOX_TAGS instance under the given name, so the table can be joined
		// more than once.
		this(alias, BOX_TAGS);
	}

	private BoxTags(String alias, Table<BoxTagsRecord> aliased) {
		this(alias, aliased, null);
	}

	private BoxTags(String alias, Table<BoxTagsRecord> aliased, Field<?>[] parameters) {
		// Null schema defers to getSchema; the empty string is the table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public UniqueKey<BoxTagsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_863D;
	}

	@Override
	public List<UniqueKey<BoxTagsRecord>> getKeys() {
		// CONSTRAINT_863D is the primary key and CONSTRAINT_863D5 is an extra unique key on the
		// same table.
		return Arrays.<UniqueKey<BoxTagsRecord>>asList(Keys.CONSTRAINT_863D, Keys.CONSTRAINT_863D5);
	}

	@Override
	public List<ForeignKey<BoxTagsRecord, ?>> getReferences() {
		return Arrays.<ForeignKey<BoxTagsRecord, ?>>asList(Keys.BTBOX_FKEY, Keys.BTTAG_FKEY);
	}

	@Override
	public BoxTags as(String alias) {
		return new BoxTags(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public BoxTags rename(String name) {
		// Null aliased gives a plain table under the new name.
		return new BoxTags(name, null);
	}
}
