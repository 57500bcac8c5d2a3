/*
 * Maps the columns of public.agent_config_platforms for jOOQ. There are three non-null integers
 * (agent_config_id, platform and password_target) and two optional strings of up to 255 characters
 * (admin_user and admin_group). An optional integer station_name_method and a non-null boolean
 * update_default_password, defaulting to FALSE, complete the set. All the integer codes come out
 * as plain Integer with no converter, so callers interpret their values themselves. Rows travel as
 * AgentConfigPlatformsRecord through the shared instance or an alias. With no identity, every key
 * column must be set before storing.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigPlatformsRecord;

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
public class AgentConfigPlatforms extends TableImpl<AgentConfigPlatformsRecord> {

    // Fixed so that serialized table references stay readable across builds of this class.
    private static final long serialVersionUID = 394259369;

    /**
     * The reference instance of <code>public.agent_config_platforms</code>
     */
    public static final AgentConfigPlatforms AGENT_CONFIG_PLATFORMS = new AgentConfigPlatforms();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AgentConfigPlatformsRecord> getRecordType() {
        // Selects on this table, or on any alias of it, produce AgentConfigPlatformsRecord
        // instances because of this return value.
        return AgentConfigPlatformsRecord.class;
    }

    /**
     * The column <code>public.agent_config_platforms.agent_config_id</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, Integer> AGENT_CONFIG_ID = createField("agent_config_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_config_platforms.platform</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, Integer> PLATFORM = createField("platform", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_config_platforms.password_target</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, Integer> PASSWORD_TARGET = createField("password_target", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.agent_config_platforms.admin_user</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, String> ADMIN_USER = createField("admin_user", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>public.agent_config_platforms.admin_group</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, String> ADMIN_GROUP = createField("admin_group", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>public.agent_config_platforms.station_name_method</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, Integer> STATION_NAME_METHOD = createField("station_name_method", org.jooq.impl.SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.agent_config_platforms.update_default_password</code>.
     */
    public final TableField<AgentConfigPlatformsRecord, Boolean> UPDATE_DEFAULT_PASSWORD = createField("update_default_password", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("FALSE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * Create a <code>public.agent_config_platforms</code> table reference
     */
    public AgentConfigPlatforms() {
        // Uses the real table name as the alias with nothing aliased, which is how the shared
        // AGENT_CONFIG_PLATFORMS instance is built.
        this("agent_config_platforms", null);
    }

    /**
     * Create an aliased <code>public.agent_config_platforms</code> table reference
     */
    public AgentConfigPlatforms(String alias) {
        // Any alias name is accepted as given and quoted by jOOQ when rendered.
        this(alias, AGENT_CONFIG_PLATFORMS);
    }

    private AgentConfigPlatforms(String alias, Table<AgentConfigPlatformsRecord> aliased) {
        this(alias, aliased, null);
    }

    private AgentConfigPlatforms(String alias, Table<AgentConfigPlatformsRecord> aliased, Field<?>[] parameters) {
        // The null schema is made up for by the getSchema override, and null parameters mean this
        // is not a table-valued function.
        super(alias, null, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema getSchema() {
        // All table classes here return the same PUBLIC schema object, which jOOQ uses to qualify
        // table names in rendered SQL.
        return Public.PUBLIC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UniqueKey<AgentConfigPlatformsRecord> getPrimaryKey() {
        // CONSTRAINT_53 is both the primary key and the only unique key reported below.
        return Keys.CONSTRAINT_53;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AgentConfigPlatformsRecord>> getKeys() {
        return Arrays.<UniqueKey<AgentConfigPlatformsRecord>>asList(Keys.CONSTRAINT_53);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AgentConfigPlatformsRecord, ?>> getReferences() {
        // The single foreign key AGENT_CONFIG_PLATFORMS_ID_FKEY is enforced by the database; this
        // class only reports it to jOOQ.
        return Arrays.<ForeignKey<AgentConfigPlatformsRecord, ?>>asList(Keys.AGENT_CONFIG_PLATFORMS_ID_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgentConfigPlatforms as(String alias) {
        // Returns a new instance and leaves this one unchanged, so the shared constant can be
        // aliased any number of times.
        return new AgentConfigPlatforms(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public AgentConfigPlatforms rename(String name) {
        // The copy has no link to this table; it carries the same column layout under the given
        // name.
        return new AgentConfigPlatforms(name, null);
    }
}
