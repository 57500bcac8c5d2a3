/*
 * Describes the PUBLIC.box_meta table to jOOQ. Every column is non-null: integer box_id and
 * user_id, accessed and watched flags that both default to FALSE, a last_visit timestamp with no
 * default, and a visit_count that defaults to 0. An insert therefore has to give box_id, user_id
 * and last_visit, while the database fills in any flags and the count that the insert omits. The
 * primary key and two foreign keys come from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxMeta extends TableImpl<BoxMetaRecord> {

	private static final long serialVersionUID = -502362423;

	/**
	 * The reference instance of <code>PUBLIC.box_meta</code>
	 */
	public static final BoxMeta BOX_META = new BoxMeta();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<BoxMetaRecord> getRecordType() {
		return BoxMetaRecord.class;
	}

	/**
	 * The column <code>PUBLIC.box_meta.box_id</code>.
	 */
	public final TableField<BoxMetaRecord, Integer> BOX_ID = createField("box_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_meta.user_id</code>.
	 */
	public final TableField<BoxMetaRecord, Integer> USER_ID = createField("user_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_meta.accessed</code>.
	 */
	public final TableField<BoxMetaRecord, Boolean> ACCESSED = createField("accessed", SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field("FALSE", SQLDataType.BOOLEAN)), this, "");

	/**
	 * The column <code>PUBLIC.box_meta.last_visit</code>.
	 */
	public final TableField<BoxMetaRecord, Timestamp> LAST_VISIT = createField("last_visit", SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_meta.visit_count</code>.
	 */
	public final TableField<BoxMetaRecord, Integer> VISIT_COUNT = createField("visit_count", SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field("0", SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>PUBLIC.box_meta.watched</code>.
	 */
	public final TableField<BoxMetaRecord, Boolean> WATCHED = createField("watched", SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field("FALSE", SQLDataType.BOOLEAN)), this, "");

	/**
	 * Create a <code>PUBLIC.box_meta</code> table reference
	 */
	public BoxMeta() {
		// Null aliased makes this the real table; the column fields, with their defaults, are
		// created after this chain and bound to it.
		this("box_meta", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.box_meta</code> table reference
	 */
	public BoxMeta(String alias) {
		// Aliases the shared BOX_META instance; new BoxMeta("m") is named m but its columns
		// resolve to box_meta.
		this(alias, BOX_META);
	}

	private BoxMeta(String alias, Table<BoxMetaRecord> aliased) {
		this(alias, aliased, null);
	}

	private BoxMeta(String alias, Table<BoxMetaRecord> aliased, Field<?>[] parameters) {
		// Null schema defers to getSchema, and the empty string is the table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public UniqueKey<BoxMetaRecord> getPrimaryKey() {
		// getIdentity is not overridden here, since no column of box_meta draws from a sequence.
		return Keys.CONSTRAINT_863A;
	}

	@Override
	public List<UniqueKey<BoxMetaRecord>> getKeys() {
		// Only the primary key is listed, while box_keys and box_tags each declare a second unique
		// key.
		return Arrays.<UniqueKey<BoxMetaRecord>>asList(Keys.CONSTRAINT_863A);
	}

	@Override
	public List<ForeignKey<BoxMetaRecord, ?>> getReferences() {
		return Arrays.<ForeignKey<BoxMetaRecord, ?>>asList(Keys.BOX_META_BOX_ID_FKEY, Keys.BOX_META_USER_ID_FKEY);
	}

	@Override
	public BoxMeta as(String alias) {
		return new BoxMeta(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public BoxMeta rename(String name) {
		// Null aliased returns a plain table under the new name rather than an alias.
		return new BoxMeta(name, null);
	}
}
