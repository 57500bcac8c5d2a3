/*
 * Describes the public.accounts table to jOOQ: six typed columns, its schema, identity, keys and
 * one foreign key. Queries reach the columns through the shared ACCOUNTS instance or an alias from
 * as, and rows load into and store from AccountsRecord. The id column is a non-null integer whose
 * database default takes the next value of a sequence, and Keys.IDENTITY_ACCOUNTS lets jOOQ read
 * that value back after an insert. The launcher column is stored as an integer defaulting to 0 and
 * converted to and from LauncherType by LauncherTypeConverter; login is the only other column that
 * must be non-null.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AccountsRecord;
import cz.drabevex.securewinbox.db.types.LauncherType;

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

/**
 * The "all" token silences every compiler warning in this class; unchecked and rawtypes are also
 * named explicitly.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Accounts extends TableImpl<AccountsRecord> {

    // Pinned because TableImpl is serializable; changing it makes instances that were serialized
    // earlier fail to deserialize.
    private static final long serialVersionUID = -1298698618;

    /**
     * The reference instance of <code>public.accounts</code>
     */
    public static final Accounts ACCOUNTS = new Accounts();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AccountsRecord> getRecordType() {
        return AccountsRecord.class;
    }

    /**
     * The column <code>public.accounts.id</code>.
     */
    public final TableField<AccountsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_BD371766_83C2_435C_802D_CB5FEB93BFD2)", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.accounts.template</code>.
     */
    public final TableField<AccountsRecord, String> TEMPLATE = createField("template", org.jooq.impl.SQLDataType.VARCHAR.length(64), this, "");

    /**
     * The column <code>public.accounts.login</code>.
     */
    public final TableField<AccountsRecord, String> LOGIN = createField("login", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

    /**
     * The column <code>public.accounts.note</code>.
     */
    public final TableField<AccountsRecord, String> NOTE = createField("note", org.jooq.impl.SQLDataType.VARCHAR.length(32000), this, "");

    /**
     * The column <code>public.accounts.server_address</code>.
     */
    public final TableField<AccountsRecord, String> SERVER_ADDRESS = createField("server_address", org.jooq.impl.SQLDataType.VARCHAR.length(1000), this, "");

    /**
     * The column <code>public.accounts.launcher</code>.
     */
    public final TableField<AccountsRecord, LauncherType> LAUNCHER = createField("launcher", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "", new cz.drabevex.securewinbox.db.types.LauncherTypeConverter());

    /**
     * Create a <code>public.accounts</code> table reference
     */
    public Accounts() {
        // The unaliased form: the first argument serves as the table name itself, and no aliased
        // table is given.
        this("accounts", null);
    }

    /**
     * Create an aliased <code>public.accounts</code> table reference
     */
    public Accounts(String alias) {
        // Passing ACCOUNTS as the aliased table makes SQL render as the accounts table under the
        // alias, e.g. new Accounts("a") gives accounts as "a".
        this(alias, ACCOUNTS);
    }

    private Accounts(String alias, Table<AccountsRecord> aliased) {
        this(alias, aliased, null);
    }

    private Accounts(String alias, Table<AccountsRecord> aliased, Field<?>[] parameters) {
        // The schema is passed as null here, and getSchema supplies PUBLIC instead. The column
        // fields are initialized after this super call returns, each bound to this instance
        // through createField, so every alias owns separate column objects qualified by its own
        // name.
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
    public Identity<AccountsRecord, Integer> getIdentity() {
        return Keys.IDENTITY_ACCOUNTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UniqueKey<AccountsRecord> getPrimaryKey() {
        // jOOQ's updatable records use this key to build the WHERE clause for update, delete and
        // refresh.
        return Keys.CONSTRAINT_8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AccountsRecord>> getKeys() {
        return Arrays.<UniqueKey<AccountsRecord>>asList(Keys.CONSTRAINT_8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AccountsRecord, ?>> getReferences() {
        // The only outgoing foreign key is AID_FKEY; its columns and target are defined in Keys.
        return Arrays.<ForeignKey<AccountsRecord, ?>>asList(Keys.AID_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Accounts as(String alias) {
        return new Accounts(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Accounts rename(String name) {
        // Unlike as, no aliased table is passed, so the result acts as a separate table called
        // name with the same columns.
        return new Accounts(name, null);
    }
}
