/*
 * Describes the PUBLIC.attributes table to jOOQ, giving typed column handles for building queries
 * and the record class that holds a fetched row. All four columns are non-null: an integer id
 * whose default draws the next value from a database sequence, an integer box_id, a name of at
 * most 64 characters and binary data. The shared ATTRIBUTES instance is made when the class loads,
 * and as and rename return new instances with the same columns. Identity and key metadata are read
 * from Keys, so those constants must exist there.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AttributesRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Attributes extends TableImpl<AttributesRecord> {

	private static final long serialVersionUID = 1164502381;

	/**
	 * The reference instance of <code>PUBLIC.attributes</code>
	 */
	public static final Attributes ATTRIBUTES = new Attributes();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<AttributesRecord> getRecordType() {
		return AttributesRecord.class;
	}

	/**
	 * The column <code>PUBLIC.attributes.id</code>.
	 */
	public final TableField<AttributesRecord, Integer> ID = createField("id", SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_443F17CA_7BBA_4E34_9C30_8BF568056017)", SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>PUBLIC.attributes.box_id</code>.
	 */
	public final TableField<AttributesRecord, Integer> BOX_ID = createField("box_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.attributes.name</code>.
	 */
	public final TableField<AttributesRecord, String> NAME = createField("name", SQLDataType.VARCHAR.length(64).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.attributes.data</code>.
	 */
	public final TableField<AttributesRecord, byte[]> DATA = createField("data", SQLDataType.VARBINARY.nullable(false), this, "");

	/**
	 * Create a <code>PUBLIC.attributes</code> table reference
	 */
	public Attributes() {
		// Passes a null aliased table, so this instance names the real table; the column fields
		// are then created by instance initializers and bound to it.
		this("attributes", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.attributes</code> table reference
	 */
	public Attributes(String alias) {
		// Aliases the shared ATTRIBUTES instance; new Attributes("a") yields a reference named a
		// whose columns resolve to attributes.
		this(alias, ATTRIBUTES);
	}

	private Attributes(String alias, Table<AttributesRecord> aliased) {
		this(alias, aliased, null);
	}

	private Attributes(String alias, Table<AttributesRecord> aliased, Field<?>[] parameters) {
		// The null schema argument leaves the schema to getSchema, and the empty string is the
		// table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public Identity<AttributesRecord, Integer> getIdentity() {
		// Marks the sequence-backed id as generated, so jOOQ can return the new value after an
		// insert.
		return Keys.IDENTITY_ATTRIBUTES;
	}

	@Override
	public UniqueKey<AttributesRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_1;
	}

	@Override
	public List<UniqueKey<AttributesRecord>> getKeys() {
		return Arrays.<UniqueKey<AttributesRecord>>asList(Keys.CONSTRAINT_1);
	}

	@Override
	public List<ForeignKey<AttributesRecord, ?>> getReferences() {
		// Only one foreign key, ATTRBOX_FKEY, is declared, so jOOQ sees just that link for this
		// table.
		return Arrays.<ForeignKey<AttributesRecord, ?>>asList(Keys.ATTRBOX_FKEY);
	}

	@Override
	public Attributes as(String alias) {
		return new Attributes(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public Attributes rename(String name) {
		// Null aliased makes the result a plain table under the new name rather than an alias of
		// this one.
		return new Attributes(name, null);
	}
}
