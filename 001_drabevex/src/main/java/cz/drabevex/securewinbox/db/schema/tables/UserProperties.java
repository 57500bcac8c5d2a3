/*
 * Describes the user_properties table to jOOQ so queries can name its columns with Java types:
 * user_id and property are required, while value may be null. USER_PROPERTIES is the shared
 * reference instance for the plain table. The public constructors, as and rename all pass through
 * the same chain of constructors and end in TableImpl under the Public.PUBLIC schema. Key metadata
 * is returned as constants held in Keys, and no identity column is declared.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserPropertiesRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

public class UserProperties extends TableImpl<UserPropertiesRecord>
{

    @Override
    public Class<UserPropertiesRecord> getRecordType()
    {
        // jOOQ calls this to know which record class to build for each row read from this table.
        return UserPropertiesRecord.class;
    }

    private static final long serialVersionUID = 1651617016;
    /**
     * The reference instance of <code>user_properties</code>
     */
    public static final UserProperties USER_PROPERTIES = new UserProperties();

    /**
     * The column <code>user_properties.user_id</code>.
     */
    public final TableField<UserPropertiesRecord, Long> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>user_properties.property</code>.
     */
    public final TableField<UserPropertiesRecord, String> PROPERTY = createField("property", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

    /**
     * The column <code>user_properties.value</code>.
     */
    public final TableField<UserPropertiesRecord, String> VALUE = createField("value", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * Create a <code>user_properties</code> table reference
     */
    public UserProperties()
    {
        // A null aliased table makes this instance the base table itself, rendered under the name
        // user_properties.
        this("user_properties", null);
    }

    /**
     * Create an aliased <code>user_properties</code> table reference
     */
    public UserProperties(String alias)
    {
        // Wrapping the shared USER_PROPERTIES instance keeps the same columns under a new name,
        // for example new UserProperties("up") renders as user_properties aliased up.
        this(alias, USER_PROPERTIES);
    }

    private UserProperties(String alias, Table<UserPropertiesRecord> aliased)
    {
        this(alias, aliased, null);
    }

    private UserProperties(String alias, Table<UserPropertiesRecord> aliased, Field<?>[] parameters)
    {
        // Parameters stay null, so this is a plain table rather than a table-valued function; the
        // empty string is the table comment.
        super(alias, Public.PUBLIC, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public UniqueKey<UserPropertiesRecord> getPrimaryKey()
    {
        // getKeys returns only this same constant, so the primary key is the table's only unique
        // key.
        return Keys.CONSTRAINT_18;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<UniqueKey<UserPropertiesRecord>> getKeys()
    {
        return Arrays.<UniqueKey<UserPropertiesRecord>>asList(Keys.CONSTRAINT_18);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<ForeignKey<UserPropertiesRecord, ?>> getReferences()
    {
        // This is the only outgoing foreign key the table reports.
        return Arrays.<ForeignKey<UserPropertiesRecord, ?>>asList(Keys.UPUSER_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserProperties as(String alias)
    {
        // Wraps this instance, not the base table, so calling as on an already aliased reference
        // builds an alias of that alias.
        return new UserProperties(alias, this);
    }

    /**
     * Rename this table
     */
    public UserProperties rename(String name)
    {
        // Passing null as the aliased table gives a base table under the new name with the same
        // three columns, not an alias of user_properties.
        return new UserProperties(name, null);
    }
}
