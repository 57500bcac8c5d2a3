/*
 * Describes the visible_domains table to jOOQ: an id, a required domain_id and a nullable
 * visible_domain_id. VISIBLE_DOMAINS is the shared reference instance, and aliases and renamed
 * copies are built through a constructor chain that ends in TableImpl under Public.PUBLIC. The
 * table reports an identity, a single unique key that is also its primary key, and two outgoing
 * foreign keys, all held as constants in Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.VisibleDomainsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

public class VisibleDomains extends TableImpl<VisibleDomainsRecord>
{

    @Override
    public Class<VisibleDomainsRecord> getRecordType()
    {
        // jOOQ uses this class for each row it reads from visible_domains.
        return VisibleDomainsRecord.class;
    }

    private static final long serialVersionUID = -1149901788;
    /**
     * The reference instance of <code>visible_domains</code>
     */
    public static final VisibleDomains VISIBLE_DOMAINS = new VisibleDomains();

    /**
     * The column <code>visible_domains.id</code>.
     */
    public final TableField<VisibleDomainsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>visible_domains.domain_id</code>.
     */
    public final TableField<VisibleDomainsRecord, Long> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>visible_domains.visible_domain_id</code>.
     */
    public final TableField<VisibleDomainsRecord, Long> VISIBLE_DOMAIN_ID = createField("visible_domain_id", org.jooq.impl.SQLDataType.BIGINT, this, "");

    /**
     * Create a <code>visible_domains</code> table reference
     */
    public VisibleDomains()
    {
        // A null aliased table makes this the base table named visible_domains.
        this("visible_domains", null);
    }

    /**
     * Create an aliased <code>visible_domains</code> table reference
     */
    public VisibleDomains(String alias)
    {
        // The alias points back to VISIBLE_DOMAINS, so two aliases such as new VisibleDomains("a")
        // and new VisibleDomains("b") can be joined in one query.
        this(alias, VISIBLE_DOMAINS);
    }

    private VisibleDomains(String alias, Table<VisibleDomainsRecord> aliased)
    {
        this(alias, aliased, null);
    }

    private VisibleDomains(String alias, Table<VisibleDomainsRecord> aliased, Field<?>[] parameters)
    {
        // Null parameters keep this a plain table, and the empty string is the table comment.
        super(alias, Public.PUBLIC, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Identity<VisibleDomainsRecord, Long> getIdentity()
    {
        // jOOQ uses this identity to fetch the generated value after an insert; id is declared
        // defaulted, so it can be left out.
        return Keys.IDENTITY_VISIBLE_DOMAINS;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public UniqueKey<VisibleDomainsRecord> getPrimaryKey()
    {
        // getKeys reports only this constant, so no other unique key is declared.
        return Keys.CONSTRAINT_E;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<UniqueKey<VisibleDomainsRecord>> getKeys()
    {
        return Arrays.<UniqueKey<VisibleDomainsRecord>>asList(Keys.CONSTRAINT_E);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<ForeignKey<VisibleDomainsRecord, ?>> getReferences()
    {
        // Two outgoing foreign keys, unlike the other tables in this package, which report one
        // each.
        return Arrays.<ForeignKey<VisibleDomainsRecord, ?>>asList(Keys.VDID_FKEY, Keys.VDVISIBLE_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VisibleDomains as(String alias)
    {
        // Wraps this instance, so aliasing an alias nests the names.
        return new VisibleDomains(alias, this);
    }

    /**
     * Rename this table
     */
    public VisibleDomains rename(String name)
    {
        // With no aliased table, the result is a base table under the new name carrying the same
        // three columns.
        return new VisibleDomains(name, null);
    }
}
