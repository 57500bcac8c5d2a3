/*
 * Maps public.agent_config_rights for jOOQ. It has an integer id filled by a sequence default and
 * reported as identity, a non-null domain_id, and a non-null config_name of up to 255 characters.
 * Besides the primary key, a second unique key AC_NAME_KEY and one foreign key ACDID_FKEY are
 * declared. A new AgentConfigRightsRecord may leave id unset, and jOOQ reads the generated value
 * back through IDENTITY_AGENT_CONFIG_RIGHTS after the insert.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigRightsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AgentConfigRights extends TableImpl<AgentConfigRightsRecord> {

    // Constant so that serialized instances of this table class stay compatible.
    private static final long serialVersionUID = 469919744;

    /**
     * The reference instance of <code>public.agent_config_rights</code>
     */
    public static final AgentConfigRights AGENT_CONFIG_RIGHTS = new AgentConfigRights();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AgentConfigRightsRecord> getRecordType() {
        return AgentConfigRightsRecord.class;
    }

    /**
     * The column <code>public.agent_config_rights.id</code>.
     */
    public final TableField<AgentConfigRightsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_82AC0D61_45B6_4C47_8EB3_EE5ADFD67C02)", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.agent_config_rights.domain_id</code>.
     */
    public final TableField<AgentConfigRightsRecord, Integer> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_config_rights.config_name</code>.
     */
    public final TableField<AgentConfigRightsRecord, String> CONFIG_NAME = createField("config_name", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

    /**
     * Create a <code>public.agent_config_rights</code> table reference
     */
    public AgentConfigRights() {
        this("agent_config_rights", null);
    }

    /**
     * Create an aliased <code>public.agent_config_rights</code> table reference
     */
    public AgentConfigRights(String alias) {
        // An alias made this way renders as agent_config_rights under the new name, for example in
        // self-joins.
        this(alias, AGENT_CONFIG_RIGHTS);
    }

    private AgentConfigRights(String alias, Table<AgentConfigRightsRecord> aliased) {
        this(alias, aliased, null);
    }

    private AgentConfigRights(String alias, Table<AgentConfigRightsRecord> aliased, Field<?>[] parameters) {
        // Column fields are bound to this instance only after this call returns, so an alias never
        // shares column objects with the shared constant.
        super(alias, null, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Identity<AgentConfigRightsRecord, Integer> getIdentity() {
        // Lets jOOQ fetch the sequence-assigned id back into the record after an insert.
        return Keys.IDENTITY_AGENT_CONFIG_RIGHTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UniqueKey<AgentConfigRightsRecord> getPrimaryKey() {
        // Used for update, delete and refresh of stored AgentConfigRightsRecord rows.
        return Keys.CONSTRAINT_34;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AgentConfigRightsRecord>> getKeys() {
        // A duplicate value in the columns of AC_NAME_KEY is rejected by the database; jOOQ only
        // reports this key.
        return Arrays.<UniqueKey<AgentConfigRightsRecord>>asList(Keys.CONSTRAINT_34, Keys.AC_NAME_KEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AgentConfigRightsRecord, ?>> getReferences() {
        // ACDID_FKEY is the only reference to another table.
        return Arrays.<ForeignKey<AgentConfigRightsRecord, ?>>asList(Keys.ACDID_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentConfigRights as(String alias) {
        return new AgentConfigRights(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public AgentConfigRights rename(String name) {
        // The renamed table keeps the id, domain_id and config_name columns under the new name.
        return new AgentConfigRights(name, null);
    }
}
