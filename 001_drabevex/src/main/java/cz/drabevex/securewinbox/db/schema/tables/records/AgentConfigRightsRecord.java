/*
 * Holds one row of agent_config_rights as three values at fixed indexes: 0 id, 1 domain_id and 2
 * config_name. The named getters and setters read and write those slots. The Record3 methods tie
 * the same positions to those accessors and to the columns of
 * AgentConfigRights.AGENT_CONFIG_RIGHTS, so each index, accessor and column has to match.
 * Extending UpdatableRecordImpl lets an attached record be stored, refreshed or deleted through
 * its single Long primary key.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.AgentConfigRights;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record3;
import org.jooq.Row3;
import org.jooq.impl.UpdatableRecordImpl;

public class AgentConfigRightsRecord extends UpdatableRecordImpl<AgentConfigRightsRecord> implements Record3<Long, Long, String>
{

    private static final long serialVersionUID = -1753269757;

    /**
     * Setter for <code>agent_config_rights.id</code>.
     */
    public void setId(Long value)
    {
        // setValue marks the field changed, which jOOQ uses to choose the columns a later store
        // writes.
        setValue(0, value);
    }

    /**
     * Getter for <code>agent_config_rights.id</code>.
     */
    public Long getId()
    {
        return (Long) getValue(0);
    }

    /**
     * Setter for <code>agent_config_rights.domain_id</code>.
     */
    public void setDomainId(Long value)
    {
        setValue(1, value);
    }

    /**
     * Getter for <code>agent_config_rights.domain_id</code>.
     */
    public Long getDomainId()
    {
        return (Long) getValue(1);
    }

    /**
     * Setter for <code>agent_config_rights.config_name</code>.
     */
    public void setConfigName(String value)
    {
        setValue(2, value);
    }

    /**
     * Getter for <code>agent_config_rights.config_name</code>.
     */
    public String getConfigName()
    {
        // The cast relies on index 2 holding a String; an unset value returns null.
        return (String) getValue(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key()
    {
        // The key is one Long column, so the raw cast narrows it to Record1<Long>.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record3 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row3<Long, Long, String> fieldsRow()
    {
        // Returns the columns in field1 to field3 order.
        return (Row3) super.fieldsRow();
    }

    @Override
    public Row3<Long, Long, String> valuesRow()
    {
        return (Row3) super.valuesRow();
    }

    @Override
    public Field<Long> field1()
    {
        return AgentConfigRights.AGENT_CONFIG_RIGHTS.ID;
    }

    @Override
    public Field<Long> field2()
    {
        return AgentConfigRights.AGENT_CONFIG_RIGHTS.DOMAIN_ID;
    }

    @Override
    public Field<String> field3()
    {
        // field3 must name the column stored at index 2, the slot that setConfigName writes.
        return AgentConfigRights.AGENT_CONFIG_RIGHTS.CONFIG_NAME;
    }

    @Override
    public Long value1()
    {
        return getId();
    }

    @Override
    public Long value2()
    {
        return getDomainId();
    }

    @Override
    public String value3()
    {
        // Delegates to getConfigName so the index for config_name is kept in one accessor.
        return getConfigName();
    }

    @Override
    public AgentConfigRightsRecord value1(Long value)
    {
        setId(value);
        return this;
    }

    @Override
    public AgentConfigRightsRecord value2(Long value)
    {
        setDomainId(value);
        return this;
    }

    @Override
    public AgentConfigRightsRecord value3(String value)
    {
        setConfigName(value);
        // Returning this allows chaining, for example new
        // AgentConfigRightsRecord().value2(4L).value3("main").
        return this;
    }

    @Override
    public AgentConfigRightsRecord values(Long value1, Long value2, String value3)
    {
        // Applies the arguments through the setters in index order, so all three fields are
        // flagged as changed; values(1L, 4L, "main") leaves the row (1, 4, main).
        value1(value1);
        value2(value2);
        value3(value3);
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AgentConfigRightsRecord
     */
    public AgentConfigRightsRecord()
    {
        // The new record is detached and needs a configuration before any database operation.
        super(AgentConfigRights.AGENT_CONFIG_RIGHTS);
    }

    /**
     * Create a detached, initialised AgentConfigRightsRecord
     */
    public AgentConfigRightsRecord(Long id, Long domainId, String configName)
    {
        super(AgentConfigRights.AGENT_CONFIG_RIGHTS);

        // Writes directly by index, so the parameters must stay in the order id, domainId,
        // configName.
        setValue(0, id);
        setValue(1, domainId);
        setValue(2, configName);
    }
}
