/*
 * Describes the public.passwords table to jOOQ: each row holds a username and password for the box
 * given by box_id, plus a creation time. No column is nullable and only id is marked defaulted, so
 * an insert must supply box_id, created, username and password. The password column allows up to
 * 8000 characters and username up to 255. The shared PASSWORDS instance serves normal queries,
 * aliases wrap an existing instance, and rename() gives an unaliased table of another name.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordsRecord;

import java.sql.Timestamp;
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
 *         Contains username + password for a box
 */
public class Passwords extends TableImpl<PasswordsRecord>{

	/**
	 * Checked by Java serialization to match a serialized Passwords against this class.
	 */
	private static final long serialVersionUID = -1185951812;

	/**
	 * The reference instance of <code>public.passwords</code>
	 */
	public static final Passwords PASSWORDS = new Passwords();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<PasswordsRecord> getRecordType() {
		return PasswordsRecord.class;
	}

	/**
	 * The column <code>public.passwords.id</code>.
	 */
	public final TableField<PasswordsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.passwords.box_id</code>.
	 */
	public final TableField<PasswordsRecord, Long> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.BIGINT.nullable(false), this, "");

	/**
	 * The column <code>public.passwords.created</code>.
	 */
	public final TableField<PasswordsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>public.passwords.username</code>.
	 */
	public final TableField<PasswordsRecord, String> USERNAME = createField("username", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

	/**
	 * The column <code>public.passwords.password</code>.
	 */
	public final TableField<PasswordsRecord, String> PASSWORD = createField("password", org.jooq.impl.SQLDataType.VARCHAR.length(8000).nullable(false), this, "");

	/**
	 * Create a <code>public.passwords</code> table reference
	 */
	public Passwords() {
		this("passwords", null);
	}

	/**
	 * Create an aliased <code>public.passwords</code> table reference
	 */
	public Passwords(String alias) {
		this(alias, PASSWORDS);
	}

	private Passwords(String alias, Table<PasswordsRecord> aliased) {
		this(alias, aliased, null);
	}

	private Passwords(String alias, Table<PasswordsRecord> aliased, Field<?>[] parameters) {
		// Places the table in the PUBLIC schema with an empty comment; parameters stays null on
		// every path, since the only caller passes null.
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identity<PasswordsRecord, Long> getIdentity() {
		// jOOQ uses the identity to read back the database-generated key after an insert.
		return Keys.IDENTITY_PASSWORDS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<PasswordsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_C;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<PasswordsRecord>> getKeys() {
		return Arrays.<UniqueKey<PasswordsRecord>>asList(Keys.CONSTRAINT_C);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ForeignKey<PasswordsRecord, ?>> getReferences() {
		// PWDBOX_FKEY is the only foreign key reported, so it is the one jOOQ uses when resolving
		// joins from passwords by key.
		return Arrays.<ForeignKey<PasswordsRecord, ?>>asList(Keys.PWDBOX_FKEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Passwords as(String alias) {
		return new Passwords(alias, this);
	}

	/**
	 * Rename this table
	 */
	public Passwords rename(String name) {
		// Null as the aliased table makes name the real table name in SQL, not an alias of
		// passwords.
		return new Passwords(name, null);
	}
}
