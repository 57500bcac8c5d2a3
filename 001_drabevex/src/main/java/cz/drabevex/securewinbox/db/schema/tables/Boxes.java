/*
 * Describes the PUBLIC.boxes table to jOOQ, with typed column handles and the record class for its
 * rows. The id is an integer whose default draws the next value from a database sequence. The
 * owner_user_id, name, deleted, private_box, modified and created columns are non-null, while
 * parent_id, domain_id, description, password_pattern and type may be null. The deleted and
 * private_box flags default to FALSE, but modified and created have no default and must be given
 * on insert. The type column is stored as an integer and is read and written as a BoxType through
 * BoxTypeConverter.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.db.types.BoxTypeConverter;

import java.sql.Timestamp;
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
public class Boxes extends TableImpl<BoxesRecord> {

	private static final long serialVersionUID = -1337738084;

	/**
	 * The reference instance of <code>PUBLIC.boxes</code>
	 */
	public static final Boxes BOXES = new Boxes();

	/**
	 * The class holding records for this type
	 */
	@Override
	public Class<BoxesRecord> getRecordType() {
		return BoxesRecord.class;
	}

	/**
	 * The column <code>PUBLIC.boxes.id</code>.
	 */
	public final TableField<BoxesRecord, Integer> ID = createField("id", SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_CEBB0BE3_1437_4503_AAD0_FDC995EE82D7)", SQLDataType.INTEGER)), this, "");

	/**
	 * The column <code>PUBLIC.boxes.parent_id</code>.
	 */
	public final TableField<BoxesRecord, Integer> PARENT_ID = createField("parent_id", SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>PUBLIC.boxes.owner_user_id</code>.
	 */
	public final TableField<BoxesRecord, Integer> OWNER_USER_ID = createField("owner_user_id", SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.boxes.domain_id</code>.
	 */
	public final TableField<BoxesRecord, Integer> DOMAIN_ID = createField("domain_id", SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>PUBLIC.boxes.name</code>.
	 */
	public final TableField<BoxesRecord, String> NAME = createField("name", SQLDataType.VARCHAR.length(255).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.boxes.description</code>.
	 */
	public final TableField<BoxesRecord, String> DESCRIPTION = createField("description", SQLDataType.VARCHAR.length(32000), this, "");

	/**
	 * The column <code>PUBLIC.boxes.deleted</code>.
	 */
	public final TableField<BoxesRecord, Boolean> DELETED = createField("deleted", SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field("FALSE", SQLDataType.BOOLEAN)), this, "");

	/**
	 * The column <code>PUBLIC.boxes.private_box</code>.
	 */
	public final TableField<BoxesRecord, Boolean> PRIVATE_BOX = createField("private_box", SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field("FALSE", SQLDataType.BOOLEAN)), this, "");

	/**
	 * The column <code>PUBLIC.boxes.password_pattern</code>.
	 */
	public final TableField<BoxesRecord, String> PASSWORD_PATTERN = createField("password_pattern", SQLDataType.VARCHAR.length(255), this, "");

	/**
	 * The column <code>PUBLIC.boxes.modified</code>.
	 */
	public final TableField<BoxesRecord, Timestamp> MODIFIED = createField("modified", SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.boxes.created</code>.
	 */
	public final TableField<BoxesRecord, Timestamp> CREATED = createField("created", SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.boxes.type</code>.
	 */
	public final TableField<BoxesRecord, BoxType> TYPE = createField("type", SQLDataType.INTEGER, this, "", new BoxTypeConverter());

	/**
	 * Create a <code>PUBLIC.boxes</code> table reference
	 */
	public Boxes() {
		// Null aliased makes this the real table; the column fields, including the converted type
		// field, are created afterwards and bound to it.
		this("boxes", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.boxes</code> table reference
	 */
	public Boxes(String alias) {
		// Aliases the shared BOXES instance, so new Boxes("p") lets a query join boxes to itself
		// under a second name.
		this(alias, BOXES);
	}

	private Boxes(String alias, Table<BoxesRecord> aliased) {
		this(alias, aliased, null);
	}

	private Boxes(String alias, Table<BoxesRecord> aliased, Field<?>[] parameters) {
		// Null schema defers to getSchema, and the empty string is the table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public Identity<BoxesRecord, Integer> getIdentity() {
		// Marks the sequence-backed id as generated, so jOOQ can return the new value after an
		// insert.
		return Keys.IDENTITY_BOXES;
	}

	@Override
	public UniqueKey<BoxesRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_5;
	}

	@Override
	public List<UniqueKey<BoxesRecord>> getKeys() {
		// Only the primary key is listed; name is not declared unique here.
		return Arrays.<UniqueKey<BoxesRecord>>asList(Keys.CONSTRAINT_5);
	}

	@Override
	public List<ForeignKey<BoxesRecord, ?>> getReferences() {
		// These three links are read from Keys, so each constant must be defined there.
		return Arrays.<ForeignKey<BoxesRecord, ?>>asList(Keys.BPARENT_FKEY, Keys.BOWNER_FKEY, Keys.BOXES_DOMAIN_FKEY);
	}

	@Override
	public Boxes as(String alias) {
		return new Boxes(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public Boxes rename(String name) {
		// Null aliased gives a plain table under the new name rather than an alias.
		return new Boxes(name, null);
	}
}
