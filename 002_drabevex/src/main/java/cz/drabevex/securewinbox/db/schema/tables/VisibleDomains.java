/*
 * Describes visible_domains to jOOQ as a table with two non-null integer columns, domain_id and
 * visible_domain_id. Both of its foreign keys point at Domains. As a result, vdidFkey() and
 * vdvisibleFkey() return two join paths to the same table that differ only in the key they follow.
 * Aliases, renames and paths are new instances built around the shared VISIBLE_DOMAINS object.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.VisibleDomainsRecord;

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
public class VisibleDomains extends TableImpl<VisibleDomainsRecord> {

    private static final long serialVersionUID = -1617934539;

    /**
     * The reference instance of <code>visible_domains</code>
     */
    public static final VisibleDomains VISIBLE_DOMAINS = new VisibleDomains();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<VisibleDomainsRecord> getRecordType() {
        return VisibleDomainsRecord.class;
    }

    /**
     * The column <code>visible_domains.domain_id</code>.
     */
    public final TableField<VisibleDomainsRecord, Integer> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>visible_domains.visible_domain_id</code>.
     */
    public final TableField<VisibleDomainsRecord, Integer> VISIBLE_DOMAIN_ID = createField("visible_domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * Create a <code>visible_domains</code> table reference
     */
    public VisibleDomains() {
        // A null aliased table makes this the table under its real name, not an alias.
        this(DSL.name("visible_domains"), null);
    }

    /**
     * Create an aliased <code>visible_domains</code> table reference
     */
    public VisibleDomains(String alias) {
        // An alias made through this public constructor always wraps the shared VISIBLE_DOMAINS
        // instance.
        this(DSL.name(alias), VISIBLE_DOMAINS);
    }

    /**
     * Create an aliased <code>visible_domains</code> table reference
     */
    public VisibleDomains(Name alias) {
        this(alias, VISIBLE_DOMAINS);
    }

    private VisibleDomains(Name alias, Table<VisibleDomainsRecord> aliased) {
        // The parameter array stays null because the table takes no arguments.
        this(alias, aliased, null);
    }

    private VisibleDomains(Name alias, Table<VisibleDomainsRecord> aliased, Field<?>[] parameters) {
        // The schema is passed as null, and getSchema supplies Public.PUBLIC instead; the comment
        // is empty.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> VisibleDomains(Table<O> child, ForeignKey<O, VisibleDomainsRecord> key) {
        // Lets a referencing table start a join path to visible_domains along the given foreign
        // key.
        super(child, key, VISIBLE_DOMAINS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // A fixed-size list, built anew on each call, holding the primary key index and one index
        // for each of the two foreign keys.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_E, Indexes.VDID_FKEY_INDEX_1, Indexes.VDVISIBLE_FKEY_INDEX_1);
    }

    @Override
    public UniqueKey<VisibleDomainsRecord> getPrimaryKey() {
        // The primary key is also the only unique key that getKeys reports.
        return Keys.CONSTRAINT_E;
    }

    @Override
    public List<UniqueKey<VisibleDomainsRecord>> getKeys() {
        return Arrays.<UniqueKey<VisibleDomainsRecord>>asList(Keys.CONSTRAINT_E);
    }

    @Override
    public List<ForeignKey<VisibleDomainsRecord, ?>> getReferences() {
        // Both references lead to Domains, so a query needing both joins must pick the path by
        // key, through vdidFkey() or vdvisibleFkey().
        return Arrays.<ForeignKey<VisibleDomainsRecord, ?>>asList(Keys.VDID_FKEY, Keys.VDVISIBLE_FKEY);
    }

    public Domains vdidFkey() {
        // Returns a new Domains reference on each call, reached through VDID_FKEY; it is a
        // different path from the one vdvisibleFkey() builds.
        return new Domains(this, Keys.VDID_FKEY);
    }

    public Domains vdvisibleFkey() {
        // Joins to Domains through VDVISIBLE_FKEY, so its columns stay apart from those reached
        // through vdidFkey() even though both paths lead to the same table.
        return new Domains(this, Keys.VDVISIBLE_FKEY);
    }

    @Override
    public VisibleDomains as(String alias) {
        // Aliases this object, not VISIBLE_DOMAINS, so aliasing an alias wraps that alias.
        return new VisibleDomains(DSL.name(alias), this);
    }

    @Override
    public VisibleDomains as(Name alias) {
        return new VisibleDomains(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public VisibleDomains rename(String name) {
        // The null aliased table makes the result a separate table called name that has the same
        // columns and keys.
        return new VisibleDomains(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public VisibleDomains rename(Name name) {
        return new VisibleDomains(name, null);
    }
}
