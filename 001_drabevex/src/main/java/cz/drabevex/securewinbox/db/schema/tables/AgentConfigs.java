/*
 * Maps public.agent_configs for jOOQ. It has a non-null integer id, a non-null domain_id, and
 * three optional strings: config_name (200 characters), pattern (100) and seed_base (100). Unlike
 * the tables with sequence defaults, id has no default and no identity is declared, so every
 * insert must supply it explicitly. Two unique keys and two foreign keys are reported, and rows
 * flow as AgentConfigsRecord through AGENT_CONFIGS or its aliases.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AgentConfigs extends TableImpl<AgentConfigsRecord> {

    // Serialization identifier; keep it fixed unless the serialized form is meant to change.
    private static final long serialVersionUID = -1358307244;

    /**
     * The reference instance of <code>public.agent_configs</code>
     */
    public static final AgentConfigs AGENT_CONFIGS = new AgentConfigs();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AgentConfigsRecord> getRecordType() {
        // Makes fetches from this table produce AgentConfigsRecord objects.
        return AgentConfigsRecord.class;
    }

    /**
     * The column <code>public.agent_configs.id</code>.
     */
    public final TableField<AgentConfigsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_configs.domain_id</code>.
     */
    public final TableField<AgentConfigsRecord, Integer> DOMAIN_ID = createField("domain_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_configs.config_name</code>.
     */
    public final TableField<AgentConfigsRecord, String> CONFIG_NAME = createField("config_name", org.jooq.impl.SQLDataType.VARCHAR.length(200), this, "");

    /**
     * The column <code>public.agent_configs.pattern</code>.
     */
    public final TableField<AgentConfigsRecord, String> PATTERN = createField("pattern", org.jooq.impl.SQLDataType.VARCHAR.length(100), this, "");

    /**
     * The column <code>public.agent_configs.seed_base</code>.
     */
    public final TableField<AgentConfigsRecord, String> SEED_BASE = createField("seed_base", org.jooq.impl.SQLDataType.VARCHAR.length(100), this, "");

    /**
     * Create a <code>public.agent_configs</code> table reference
     */
    public AgentConfigs() {
        this("agent_configs", null);
    }

    /**
     * Create an aliased <code>public.agent_configs</code> table reference
     */
    public AgentConfigs(String alias) {
        // Aliases point back to AGENT_CONFIGS, so the SQL names agent_configs with the given
        // alias.
        this(alias, AGENT_CONFIGS);
    }

    private AgentConfigs(String alias, Table<AgentConfigsRecord> aliased) {
        this(alias, aliased, null);
    }

    private AgentConfigs(String alias, Table<AgentConfigsRecord> aliased, Field<?>[] parameters) {
        // The null schema argument is made up for by getSchema returning PUBLIC.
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
    public UniqueKey<AgentConfigsRecord> getPrimaryKey() {
        // jOOQ builds the WHERE clause of record updates and deletes from CONSTRAINT_22.
        return Keys.CONSTRAINT_22;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AgentConfigsRecord>> getKeys() {
        // The primary key comes first, followed by the extra unique key CONSTRAINT_222.
        return Arrays.<UniqueKey<AgentConfigsRecord>>asList(Keys.CONSTRAINT_22, Keys.CONSTRAINT_222);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AgentConfigsRecord, ?>> getReferences() {
        // The two foreign keys come in this order: AGENT_CONFIGS_BOX_ID_FKEY, then
        // AGENT_CONFIGS_DOMAIN_ID_FKEY.
        return Arrays.<ForeignKey<AgentConfigsRecord, ?>>asList(Keys.AGENT_CONFIGS_BOX_ID_FKEY, Keys.AGENT_CONFIGS_DOMAIN_ID_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentConfigs as(String alias) {
        return new AgentConfigs(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public AgentConfigs rename(String name) {
        // A rename yields a table of the new name with these five columns, not an alias of
        // agent_configs.
        return new AgentConfigs(name, null);
    }
}
