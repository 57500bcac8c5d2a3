/*
 * Holds one row of accounts as five values at fixed indexes: 0 id, 1 template, 2 login, 3 note and
 * 4 server_address. The named getters and setters read and write those slots. The Record5 methods
 * expose the same positions both as accessors and as columns of Accounts.ACCOUNTS, so the index,
 * the accessor and the column for each position have to agree. Through UpdatableRecordImpl, an
 * attached record can be stored, refreshed or deleted using its Long primary key.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Accounts;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record5;
import org.jooq.Row5;
import org.jooq.impl.UpdatableRecordImpl;

public class AccountsRecord extends UpdatableRecordImpl<AccountsRecord> implements Record5<Long, String, String, String, String>
{

    private static final long serialVersionUID = -58456946;

    /**
     * Setter for <code>accounts.id</code>.
     */
    public void setId(Long value)
    {
        // setValue flags the field as changed, which later decides what a store writes.
        setValue(0, value);
    }

    /**
     * Getter for <code>accounts.id</code>.
     */
    public Long getId()
    {
        // The cast relies on index 0 being the Long id; an unset slot returns null.
        return (Long) getValue(0);
    }

    /**
     * Setter for <code>accounts.template</code>.
     */
    public void setTemplate(String value)
    {
        // template sits at index 1, matching field2 and value2.
        setValue(1, value);
    }

    /**
     * Getter for <code>accounts.template</code>.
     */
    public String getTemplate()
    {
        return (String) getValue(1);
    }

    /**
     * Setter for <code>accounts.login</code>.
     */
    public void setLogin(String value)
    {
        setValue(2, value);
    }

    /**
     * Getter for <code>accounts.login</code>.
     */
    public String getLogin()
    {
        return (String) getValue(2);
    }

    /**
     * Setter for <code>accounts.note</code>.
     */
    public void setNote(String value)
    {
        setValue(3, value);
    }

    /**
     * Getter for <code>accounts.note</code>.
     */
    public String getNote()
    {
        return (String) getValue(3);
    }

    /**
     * Setter for <code>accounts.server_address</code>.
     */
    public void setServerAddress(String value)
    {
        setValue(4, value);
    }

    /**
     * Getter for <code>accounts.server_address</code>.
     */
    public String getServerAddress()
    {
        // server_address is the last slot, index 4, matching field5 and value5.
        return (String) getValue(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key()
    {
        // The single Long key column lets the generic key be narrowed with a raw cast to
        // Record1<Long>.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record5 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row5<Long, String, String, String, String> fieldsRow()
    {
        // Column order here is the order of field1 to field5.
        return (Row5) super.fieldsRow();
    }

    @Override
    public Row5<Long, String, String, String, String> valuesRow()
    {
        // Returns the values in index order; after values(9L, "t", "l", "n", "s") this row is (9,
        // t, l, n, s).
        return (Row5) super.valuesRow();
    }

    @Override
    public Field<Long> field1()
    {
        // Columns come from the shared ACCOUNTS instance, so the row describes the base table even
        // if the record was read through an alias.
        return Accounts.ACCOUNTS.ID;
    }

    @Override
    public Field<String> field2()
    {
        return Accounts.ACCOUNTS.TEMPLATE;
    }

    @Override
    public Field<String> field3()
    {
        return Accounts.ACCOUNTS.LOGIN;
    }

    @Override
    public Field<String> field4()
    {
        return Accounts.ACCOUNTS.NOTE;
    }

    @Override
    public Field<String> field5()
    {
        // field5 must name the column stored at index 4, or value-based and field-based access
        // would disagree.
        return Accounts.ACCOUNTS.SERVER_ADDRESS;
    }

    @Override
    public Long value1()
    {
        return getId();
    }

    @Override
    public String value2()
    {
        return getTemplate();
    }

    @Override
    public String value3()
    {
        return getLogin();
    }

    @Override
    public String value4()
    {
        return getNote();
    }

    @Override
    public String value5()
    {
        // Each value accessor delegates to its named getter, so the index for each position is
        // written in one place.
        return getServerAddress();
    }

    @Override
    public AccountsRecord value1(Long value)
    {
        setId(value);
        // Returning this lets setters chain, for example record.value3("x").value4(null).
        return this;
    }

    @Override
    public AccountsRecord value2(String value)
    {
        setTemplate(value);
        return this;
    }

    @Override
    public AccountsRecord value3(String value)
    {
        setLogin(value);
        return this;
    }

    @Override
    public AccountsRecord value4(String value)
    {
        setNote(value);
        return this;
    }

    @Override
    public AccountsRecord value5(String value)
    {
        setServerAddress(value);
        return this;
    }

    @Override
    public AccountsRecord values(Long value1, String value2, String value3, String value4, String value5)
    {
        // Arguments are applied in index order through the setters, so every field is marked
        // changed, even when the value is null.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        value5(value5);
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AccountsRecord
     */
    public AccountsRecord()
    {
        // The new record is detached, so it needs a configuration before any database operation.
        super(Accounts.ACCOUNTS);
    }

    /**
     * Create a detached, initialised AccountsRecord
     */
    public AccountsRecord(Long id, String template, String login, String note, String serverAddress)
    {
        super(Accounts.ACCOUNTS);

        // Bypasses the named setters and writes by index, so the parameter order must stay 0 to 4.
        setValue(0, id);
        setValue(1, template);
        setValue(2, login);
        setValue(3, note);
        setValue(4, serverAddress);
    }
}
