/*
 * Describes the table public.domain_properties to jOOQ. Its rows hold a required domain_id, a
 * required property name and a value that may be null. There is no identity column and no default,
 * so each insert must supply domain_id and property itself. Its only outgoing reference is the
 * foreign key to domains, and domains() follows that key to build a join path. Aliases made
 * through as() or the alias constructors get their own column objects that render under the alias.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainPropertiesRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DomainProperties extends TableImpl<DomainPropertiesRecord> {

    private static final long serialVersionUID = 1969672431;

    /**
     * The reference instance of <code>public.domain_properties</code>
     */
    public static final DomainProperties DOMAIN_PROPERTIES = new DomainProperties();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<DomainPropertiesRecord> getRecordType() {
        // jOOQ creates DomainPropertiesRecord objects for rows fetched from this table or from its
        // aliases.
        return DomainPropertiesRecord.class;
    }

    /**
     * The column <code>public.domain_properties.domain_id</code>.
     */
    public final TableField<DomainPropertiesRecord, Integer> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.domain_properties.property</code>.
     */
    public final TableField<DomainPropertiesRecord, String> PROPERTY = createField("property", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.domain_properties.value</code>.
     */
    public final TableField<DomainPropertiesRecord, String> VALUE = createField("value", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * Create a <code>public.domain_properties</code> table reference
     */
    public DomainProperties() {
        // A null aliased table marks the plain table. The static DOMAIN_PROPERTIES field is built
        // this way when the class loads.
        this(DSL.name("domain_properties"), null);
    }

    /**
     * Create an aliased <code>public.domain_properties</code> table reference
     */
    public DomainProperties(String alias) {
        // The alias refers back to the static reference instance, so its columns render as
        // alias.domain_id and so on.
        this(DSL.name(alias), DOMAIN_PROPERTIES);
    }

    /**
     * Create an aliased <code>public.domain_properties</code> table reference
     */
    public DomainProperties(Name alias) {
        this(alias, DOMAIN_PROPERTIES);
    }

    private DomainProperties(Name alias, Table<DomainPropertiesRecord> aliased) {
        this(alias, aliased, null);
    }

    private DomainProperties(Name alias, Table<DomainPropertiesRecord> aliased, Field<?>[] parameters) {
        // The schema passed on is null, and getSchema supplies public.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> DomainProperties(Table<O> child, ForeignKey<O, DomainPropertiesRecord> key) {
        // Entry point for a join path that reaches domain_properties from a referencing table
        // through the given key.
        super(child, key, DOMAIN_PROPERTIES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Only the primary key's index is declared for this table.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_53C);
    }

    @Override
    public UniqueKey<DomainPropertiesRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_53C;
    }

    @Override
    public List<UniqueKey<DomainPropertiesRecord>> getKeys() {
        // The primary key is the only unique key, so no other set of columns is declared unique.
        return Arrays.<UniqueKey<DomainPropertiesRecord>>asList(Keys.CONSTRAINT_53C);
    }

    @Override
    public List<ForeignKey<DomainPropertiesRecord, ?>> getReferences() {
        // DPDOMAIN_FKEY is the single reference, so a join-on-key from this table to domains has
        // exactly one key to choose.
        return Arrays.<ForeignKey<DomainPropertiesRecord, ?>>asList(Keys.DPDOMAIN_FKEY);
    }

    public Domains domains() {
        // Returns a new Domains path rooted at this instance. Selecting a Domains column through
        // it makes jOOQ add the join on DPDOMAIN_FKEY by itself.
        return new Domains(this, Keys.DPDOMAIN_FKEY);
    }

    @Override
    public DomainProperties as(String alias) {
        // Wraps this instance, so aliasing an alias nests the two.
        return new DomainProperties(DSL.name(alias), this);
    }

    @Override
    public DomainProperties as(Name alias) {
        return new DomainProperties(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public DomainProperties rename(String name) {
        // Gives an unaliased table with the new name and the same columns, keys and reference.
        return new DomainProperties(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public DomainProperties rename(Name name) {
        return new DomainProperties(name, null);
    }
}
