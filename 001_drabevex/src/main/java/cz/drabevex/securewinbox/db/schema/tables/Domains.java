/*
 * Describes the public.domains table to jOOQ so queries can use typed fields for its id, enabled
 * flag, name and description. The shared DOMAINS instance is built when the class loads. The
 * public alias constructor and as() create aliases that point back to an existing instance, while
 * rename() creates an unaliased table under another name. The id and enabled columns are marked
 * defaulted, so inserts may leave them out. Identity, primary key and unique keys are read from
 * Keys rather than declared here.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 *         This table contains information about domains.
 */
public class Domains extends TableImpl<DomainsRecord>{

	/**
	 * Checked by Java serialization to match a serialized Domains against this class.
	 */
	private static final long serialVersionUID = -1750162522;

	/**
	 * The reference instance of <code>public.domains</code>
	 */
	public static final Domains DOMAINS = new Domains();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<DomainsRecord> getRecordType() {
		return DomainsRecord.class;
	}

	/**
	 * The column <code>public.domains.id</code>.
	 */
	public final TableField<DomainsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.domains.enabled</code>.
	 */
	public final TableField<DomainsRecord, Boolean> ENABLED = createField("enabled", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.domains.name</code>.
	 */
	public final TableField<DomainsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

	/**
	 * The column <code>public.domains.description</code>.
	 */
	public final TableField<DomainsRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

	/**
	 * Create a <code>public.domains</code> table reference
	 */
	public Domains() {
		// Null as the aliased table makes this the base table named domains, not an alias.
		this("domains", null);
	}

	/**
	 * Create an aliased <code>public.domains</code> table reference
	 */
	public Domains(String alias) {
		// Aliasing DOMAINS gives the alias the same columns and keys under the new name.
		this(alias, DOMAINS);
	}

	private Domains(String alias, Table<DomainsRecord> aliased) {
		this(alias, aliased, null);
	}

	private Domains(String alias, Table<DomainsRecord> aliased, Field<?>[] parameters) {
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identity<DomainsRecord, Long> getIdentity() {
		return Keys.IDENTITY_DOMAINS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<DomainsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_6D;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<DomainsRecord>> getKeys() {
		return Arrays.<UniqueKey<DomainsRecord>>asList(Keys.CONSTRAINT_6D, Keys.DNAME_KEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Domains as(String alias) {
		// Aliases this instance rather than DOMAINS, so an alias of an alias wraps the alias.
		return new Domains(alias, this);
	}

	/**
	 * Rename this table
	 */
	public Domains rename(String name) {
		return new Domains(name, null);
	}
}
