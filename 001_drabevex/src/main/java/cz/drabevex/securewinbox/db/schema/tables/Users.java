/*
 * Describes the users table to jOOQ: twenty-two typed columns, an identity, three unique keys and
 * one foreign key. USERS is the shared reference instance, and every constructor as well as as and
 * rename ends in TableImpl under the Public.PUBLIC schema, so each instance carries the same
 * column set. Columns built with defaulted(true) may be left out of an insert and take the
 * database default. created and modified are required but have no default, so an insert has to
 * supply both.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UsersRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 * Seven columns are marked defaulted: id, enabled, safebox_admin, swb_admin, sync, role_usermgr
 * and cfg_admin. String columns declare lengths of 32 for locale, 512 for dn, 100000 for
 * public_key and private_key, and 255 for all the others. domain is a nullable BIGINT, so a row
 * may have no domain value.
 */
public class Users extends TableImpl<UsersRecord>
{

    @Override
    public Class<UsersRecord> getRecordType()
    {
        // Tells jOOQ to build a UsersRecord for each row fetched from this table.
        return UsersRecord.class;
    }

    private static final long serialVersionUID = 1163202490;
    /**
     * The reference instance of <code>users</code>
     */
    public static final Users USERS = new Users();

    /**
     * The column <code>users.id</code>.
     */
    public final TableField<UsersRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.enabled</code>.
     */
    public final TableField<UsersRecord, Boolean> ENABLED = createField("enabled", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.connector</code>.
     */
    public final TableField<UsersRecord, String> CONNECTOR = createField("connector", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.username</code>.
     */
    public final TableField<UsersRecord, String> USERNAME = createField("username", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.uuid</code>.
     */
    public final TableField<UsersRecord, String> UUID = createField("uuid", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.dn</code>.
     */
    public final TableField<UsersRecord, String> DN = createField("dn", org.jooq.impl.SQLDataType.VARCHAR.length(512), this, "");

    /**
     * The column <code>users.first_name</code>.
     */
    public final TableField<UsersRecord, String> FIRST_NAME = createField("first_name", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.last_name</code>.
     */
    public final TableField<UsersRecord, String> LAST_NAME = createField("last_name", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.mail</code>.
     */
    public final TableField<UsersRecord, String> MAIL = createField("mail", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.locale</code>.
     */
    public final TableField<UsersRecord, String> LOCALE = createField("locale", org.jooq.impl.SQLDataType.VARCHAR.length(32), this, "");

    /**
     * The column <code>users.safebox_admin</code>.
     */
    public final TableField<UsersRecord, Boolean> SAFEBOX_ADMIN = createField("safebox_admin", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.swb_admin</code>.
     */
    public final TableField<UsersRecord, Boolean> SWB_ADMIN = createField("swb_admin", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.sync</code>.
     */
    public final TableField<UsersRecord, Boolean> SYNC = createField("sync", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.modified</code>.
     */
    public final TableField<UsersRecord, java.sql.Timestamp> MODIFIED = createField("modified", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

    /**
     * The column <code>users.created</code>.
     */
    public final TableField<UsersRecord, java.sql.Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

    /**
     * The column <code>users.password</code>.
     */
    public final TableField<UsersRecord, String> PASSWORD = createField("password", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.salt</code>.
     */
    public final TableField<UsersRecord, String> SALT = createField("salt", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

    /**
     * The column <code>users.public_key</code>.
     */
    public final TableField<UsersRecord, String> PUBLIC_KEY = createField("public_key", org.jooq.impl.SQLDataType.VARCHAR.length(100000), this, "");

    /**
     * The column <code>users.private_key</code>.
     */
    public final TableField<UsersRecord, String> PRIVATE_KEY = createField("private_key", org.jooq.impl.SQLDataType.VARCHAR.length(100000), this, "");

    /**
     * The column <code>users.domain</code>.
     */
    public final TableField<UsersRecord, Long> DOMAIN = createField("domain", org.jooq.impl.SQLDataType.BIGINT, this, "");

    /**
     * The column <code>users.role_usermgr</code>.
     */
    public final TableField<UsersRecord, Boolean> ROLE_USERMGR = createField("role_usermgr", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * The column <code>users.cfg_admin</code>.
     */
    public final TableField<UsersRecord, Boolean> CFG_ADMIN = createField("cfg_admin", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaulted(true), this, "");

    /**
     * Create a <code>users</code> table reference
     */
    public Users()
    {
        // A null aliased table marks this as the base users table, rendered under its own name.
        this("users", null);
    }

    /**
     * Create an aliased <code>users</code> table reference
     */
    public Users(String alias)
    {
        // An alias built here refers back to USERS, so new Users("u") can appear in the same query
        // as USERS, for example to join users to itself.
        this(alias, USERS);
    }

    private Users(String alias, Table<UsersRecord> aliased)
    {
        // Delegates with null parameters, keeping this a plain table rather than a table-valued
        // function.
        this(alias, aliased, null);
    }

    private Users(String alias, Table<UsersRecord> aliased, Field<?>[] parameters)
    {
        // Every instance ends here, which is why all of them belong to Public.PUBLIC and share the
        // columns declared above; the empty string is the table comment.
        super(alias, Public.PUBLIC, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Identity<UsersRecord, Long> getIdentity()
    {
        // jOOQ uses this identity to read back the value the database generates on insert, which
        // matters here because id is declared defaulted and may be omitted.
        return Keys.IDENTITY_USERS;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public UniqueKey<UsersRecord> getPrimaryKey()
    {
        // The same constant opens the list returned by getKeys.
        return Keys.CONSTRAINT_6;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<UniqueKey<UsersRecord>> getKeys()
    {
        // jOOQ reads this list to learn which column sets identify a row uniquely. The primary key
        // comes first, followed by two further unique keys.
        return Arrays.<UniqueKey<UsersRecord>>asList(Keys.CONSTRAINT_6, Keys.DOMAINUSERNAME_KEY, Keys.UUUID_KEY);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<ForeignKey<UsersRecord, ?>> getReferences()
    {
        // The only outgoing reference this table reports.
        return Arrays.<ForeignKey<UsersRecord, ?>>asList(Keys.UDOMAIN_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Users as(String alias)
    {
        // Wraps this instance, so aliasing an existing alias nests the two names.
        return new Users(alias, this);
    }

    /**
     * Rename this table
     */
    public Users rename(String name)
    {
        // Null aliased table: the result is a base table under the given name with all the columns
        // above, not an alias of users.
        return new Users(name, null);
    }
}
