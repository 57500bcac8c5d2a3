/*
 * Describes the PUBLIC.box_keys table to jOOQ. It has non-null integer box_id and user_id columns,
 * a nullable key text of up to 32000 characters, and a required created timestamp. No column has a
 * default and no identity is declared, so inserts must supply every required value themselves. Two
 * unique keys and two foreign keys are read from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;

import java.sql.Timestamp;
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
public class BoxKeys extends TableImpl<BoxKeysRecord> {

	private static final long serialVersionUID = 1998980395;

	/**
	 * The reference instance of <code>PUBLIC.box_keys</code>
	 */
	public static final BoxKeys BOX_KEYS = new BoxKeys();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<BoxKeysRecord> getRecordType() {
		return BoxKeysRecord.class;
	}

	/**
	 * The column <code>PUBLIC.box_keys.box_id</code>.
	 */
	public final TableField<BoxKeysRecord, Integer> BOX_ID = createField("box_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_keys.user_id</code>.
	 */
	public final TableField<BoxKeysRecord, Integer> USER_ID = createField("user_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.box_keys.key</code>.
	 */
	public final TableField<BoxKeysRecord, String> KEY = createField("key", SQLDataType.VARCHAR.length(32000), this, "");

	/**
	 * The column <code>PUBLIC.box_keys.created</code>.
	 */
	public final TableField<BoxKeysRecord, Timestamp> CREATED = createField("created", SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * Create a <code>PUBLIC.box_keys</code> table reference
	 */
	public BoxKeys() {
		// Null aliased makes this the real table; the column fields are created afterwards by
		// instance initializers and bound to it.
		this("box_keys", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.box_keys</code> table reference
	 */
	public BoxKeys(String alias) {
		// Aliases the shared BOX_KEYS instance under the given name, so box_keys can be joined
		// more than once in a query.
		this(alias, BOX_KEYS);
	}

	private BoxKeys(String alias, Table<BoxKeysRecord> aliased) {
		this(alias, aliased, null);
	}

	private BoxKeys(String alias, Table<BoxKeysRecord> aliased, Field<?>[] parameters) {
		// Null schema defers to getSchema; the empty string is the table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public UniqueKey<BoxKeysRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_86;
	}

	@Override
	public List<UniqueKey<BoxKeysRecord>> getKeys() {
		// Besides the primary key CONSTRAINT_86, CONSTRAINT_863 is a second unique key declared on
		// this table.
		return Arrays.<UniqueKey<BoxKeysRecord>>asList(Keys.CONSTRAINT_86, Keys.CONSTRAINT_863);
	}

	@Override
	public List<ForeignKey<BoxKeysRecord, ?>> getReferences() {
		// Both links come from Keys, so they must be defined there before this table is used.
		return Arrays.<ForeignKey<BoxKeysRecord, ?>>asList(Keys.BKBOX_FKEY, Keys.BKUSER_FKEY);
	}

	@Override
	public BoxKeys as(String alias) {
		return new BoxKeys(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public BoxKeys rename(String name) {
		// Null aliased returns a plain table under the new name.
		return new BoxKeys(name, null);
	}
}
