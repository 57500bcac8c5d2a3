/*
 * Describes the public.user_boxes table to jOOQ. Each row links a user_id to a box_id, both
 * required, and adds an optional favorite flag that the database can default and a class string of
 * up to 32 characters. The SQL column named class is exposed as the field CLASS. Besides the
 * primary key, the table reports a second unique key and two foreign keys, all read from Keys. The
 * shared USER_BOXES instance, aliases and renamed copies work as in the other tables.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserBoxesRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 *         This table represents relation between user and box.
 */
public class UserBoxes extends TableImpl<UserBoxesRecord>{

	/**
	 * Checked by Java serialization to match a serialized UserBoxes against this class.
	 */
	private static final long serialVersionUID = 195751679;

	/**
	 * The reference instance of <code>public.user_boxes</code>
	 */
	public static final UserBoxes USER_BOXES = new UserBoxes();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<UserBoxesRecord> getRecordType() {
		return UserBoxesRecord.class;
	}

	/**
	 * The column <code>public.user_boxes.id</code>.
	 */
	public final TableField<UserBoxesRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.user_boxes.user_id</code>.
	 */
	public final TableField<UserBoxesRecord, Long> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.BIGINT.nullable(false), this, "");

	/**
	 * The column <code>public.user_boxes.box_id</code>.
	 */
	public final TableField<UserBoxesRecord, Long> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.BIGINT.nullable(false), this, "");

	/**
	 * The column <code>public.user_boxes.favorite</code>.
	 */
	public final TableField<UserBoxesRecord, Boolean> FAVORITE = createField("favorite", org.jooq.impl.SQLDataType.BOOLEAN.defaulted(true), this, "");

	/**
	 * The column <code>public.user_boxes.class</code>.
	 */
	public final TableField<UserBoxesRecord, String> CLASS = createField("class", org.jooq.impl.SQLDataType.VARCHAR.length(32), this, "");

	/**
	 * Create a <code>public.user_boxes</code> table reference
	 */
	public UserBoxes() {
		this("user_boxes", null);
	}

	/**
	 * Create an aliased <code>public.user_boxes</code> table reference
	 */
	public UserBoxes(String alias) {
		this(alias, USER_BOXES);
	}

	private UserBoxes(String alias, Table<UserBoxesRecord> aliased) {
		this(alias, aliased, null);
	}

	private UserBoxes(String alias, Table<UserBoxesRecord> aliased, Field<?>[] parameters) {
		// Places the table in the PUBLIC schema with an empty comment; parameters is always null
		// because the only caller passes null.
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identity<UserBoxesRecord, Long> getIdentity() {
		return Keys.IDENTITY_USER_BOXES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<UserBoxesRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_7;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<UserBoxesRecord>> getKeys() {
		// Primary key first, then CONSTRAINT_72; jOOQ treats both as unique keys of this table.
		return Arrays.<UniqueKey<UserBoxesRecord>>asList(Keys.CONSTRAINT_7, Keys.CONSTRAINT_72);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ForeignKey<UserBoxesRecord, ?>> getReferences() {
		// Reports UBUSER_FKEY and UBBOX_FKEY as this table's two foreign keys; jOOQ consults this
		// list when joining by key.
		return Arrays.<ForeignKey<UserBoxesRecord, ?>>asList(Keys.UBUSER_FKEY, Keys.UBBOX_FKEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxes as(String alias) {
		return new UserBoxes(alias, this);
	}

	/**
	 * Rename this table
	 */
	public UserBoxes rename(String name) {
		// Null as the aliased table makes name the real table name in SQL.
		return new UserBoxes(name, null);
	}
}
