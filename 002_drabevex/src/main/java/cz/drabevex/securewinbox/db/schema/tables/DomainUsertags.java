/*
 * Describes the table public.domain_usertags to jOOQ. Each row links a domain_id to a usertag_id
 * and stores a non-null created timestamp. There is no identity column and no column default, so
 * every insert must supply all three values. Two foreign keys lead out: domains() follows
 * DUDOMAIN_FKEY and usertags() follows DUUSERTAG_FKEY, so a single query can reach both sides
 * through a link row. Aliases wrap the static reference instance and carry their own column
 * objects.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainUsertagsRecord;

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
public class DomainUsertags extends TableImpl<DomainUsertagsRecord> {

    private static final long serialVersionUID = -1697535047;

    /**
     * The reference instance of <code>public.domain_usertags</code>
     */
    public static final DomainUsertags DOMAIN_USERTAGS = new DomainUsertags();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<DomainUsertagsRecord> getRecordType() {
        // Rows fetched from this table or from its aliases become DomainUsertagsRecord objects.
        return DomainUsertagsRecord.class;
    }

    /**
     * The column <code>public.domain_usertags.domain_id</code>.
     */
    public final TableField<DomainUsertagsRecord, Integer> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.domain_usertags.usertag_id</code>.
     */
    public final TableField<DomainUsertagsRecord, Integer> USERTAG_ID = createField("usertag_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.domain_usertags.created</code>.
     */
    public final TableField<DomainUsertagsRecord, java.sql.Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * Create a <code>public.domain_usertags</code> table reference
     */
    public DomainUsertags() {
        // A null aliased table marks the plain table. The static DOMAIN_USERTAGS field is built
        // this way when the class loads.
        this(DSL.name("domain_usertags"), null);
    }

    /**
     * Create an aliased <code>public.domain_usertags</code> table reference
     */
    public DomainUsertags(String alias) {
        // The alias points back at the reference instance. For example, new DomainUsertags("du")
        // renders its columns as "du"."domain_id".
        this(DSL.name(alias), DOMAIN_USERTAGS);
    }

    /**
     * Create an aliased <code>public.domain_usertags</code> table reference
     */
    public DomainUsertags(Name alias) {
        this(alias, DOMAIN_USERTAGS);
    }

    private DomainUsertags(Name alias, Table<DomainUsertagsRecord> aliased) {
        this(alias, aliased, null);
    }

    private DomainUsertags(Name alias, Table<DomainUsertagsRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null, and getSchema supplies public instead.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> DomainUsertags(Table<O> child, ForeignKey<O, DomainUsertagsRecord> key) {
        // Entry point for join paths that reach domain_usertags from a referencing table through
        // the given key.
        super(child, key, DOMAIN_USERTAGS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Four indexes are declared, in a fixed-size list that is rebuilt on each call.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_7, Indexes.DUDOMAIN_FKEY_INDEX_7, Indexes.DUSERTAG_KEY, Indexes.DUUSERTAG_FKEY_INDEX_7);
    }

    @Override
    public UniqueKey<DomainUsertagsRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_7;
    }

    @Override
    public List<UniqueKey<DomainUsertagsRecord>> getKeys() {
        // The primary key is the only unique constraint declared here.
        return Arrays.<UniqueKey<DomainUsertagsRecord>>asList(Keys.CONSTRAINT_7);
    }

    @Override
    public List<ForeignKey<DomainUsertagsRecord, ?>> getReferences() {
        // Two references are declared, so a join-on-key from this table must pick the one that
        // matches the table being joined.
        return Arrays.<ForeignKey<DomainUsertagsRecord, ?>>asList(Keys.DUDOMAIN_FKEY, Keys.DUUSERTAG_FKEY);
    }

    public Domains domains() {
        // Each call returns a new Domains path rooted at this instance and joined through
        // DUDOMAIN_FKEY.
        return new Domains(this, Keys.DUDOMAIN_FKEY);
    }

    public Usertags usertags() {
        // A Usertags path through DUUSERTAG_FKEY. Used together with domains(), it joins this link
        // table to both ends.
        return new Usertags(this, Keys.DUUSERTAG_FKEY);
    }

    @Override
    public DomainUsertags as(String alias) {
        // Wraps this instance, so aliasing an alias nests it.
        return new DomainUsertags(DSL.name(alias), this);
    }

    @Override
    public DomainUsertags as(Name alias) {
        return new DomainUsertags(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public DomainUsertags rename(String name) {
        // Gives an unaliased table under the new name, with the same columns, keys and references.
        return new DomainUsertags(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public DomainUsertags rename(Name name) {
        return new DomainUsertags(name, null);
    }
}
