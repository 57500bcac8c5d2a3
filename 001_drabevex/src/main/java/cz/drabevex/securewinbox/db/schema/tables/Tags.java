/*
 * Describes the public.tags table, with id, name and description, for typed jOOQ queries. Every
 * column is marked defaulted, and name and description are nullable, so an insert may leave out
 * any of them. As with the other tables, TAGS is the shared instance, aliases wrap an existing
 * instance, rename() yields an unaliased table, and identity and keys come from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.TagsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 *         Tag table.
 */
public class Tags extends TableImpl<TagsRecord>{

	/**
	 * Checked by Java serialization to match a serialized Tags against this class.
	 */
	private static final long serialVersionUID = -86071231;

	/**
	 * The reference instance of <code>public.tags</code>
	 */
	public static final Tags TAGS = new Tags();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<TagsRecord> getRecordType() {
		return TagsRecord.class;
	}

	/**
	 * The column <code>public.tags.id</code>.
	 */
	public final TableField<TagsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.tags.name</code>.
	 */
	public final TableField<TagsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR.length(255).defaulted(true), this, "");

	/**
	 * The column <code>public.tags.description</code>.
	 */
	public final TableField<TagsRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR.length(255).defaulted(true), this, "");

	/**
	 * Create a <code>public.tags</code> table reference
	 */
	public Tags() {
		this("tags", null);
	}

	/**
	 * Create an aliased <code>public.tags</code> table reference
	 */
	public Tags(String alias) {
		// Aliasing TAGS gives the alias the same three columns and keys under the new name.
		this(alias, TAGS);
	}

	private Tags(String alias, Table<TagsRecord> aliased) {
		this(alias, aliased, null);
	}

	private Tags(String alias, Table<TagsRecord> aliased, Field<?>[] parameters) {
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identity<TagsRecord, Long> getIdentity() {
		return Keys.IDENTITY_TAGS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<TagsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_3;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<TagsRecord>> getKeys() {
		// Only the primary key is listed, so tag names are not reported as unique.
		return Arrays.<UniqueKey<TagsRecord>>asList(Keys.CONSTRAINT_3);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Tags as(String alias) {
		return new Tags(alias, this);
	}

	/**
	 * Rename this table
	 */
	public Tags rename(String name) {
		// Null as the aliased table makes name the real table name in SQL.
		return new Tags(name, null);
	}
}
