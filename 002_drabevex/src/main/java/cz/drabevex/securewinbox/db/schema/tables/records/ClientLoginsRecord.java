/*
 * Holds one CLIENT_LOGINS row: user and domain ids, an address string, client app id, username,
 * client name, version and build, current version and build, a latest timestamp, computer name and
 * ident, and an API-login flag. Values enter through the setters, the valueN writers, values or
 * the initialising constructor. All of these store into the inherited slot storage via set. Values
 * leave through the getters or the Record15 readers. The key is a single Integer, and new
 * instances are detached from any database configuration.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

/**
 * Row of CLIENT_LOGINS held as fifteen positional slots, 0 to 14, in the order of the setters
 * below. field1..field15, component1..15, value1..15, values and the initialising constructor all
 * rely on that order. Inserting a column means renumbering every later index and the Record15 type
 * arguments.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ClientLoginsRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.ClientLoginsRecord> implements org.jooq.Record15<java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Integer, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.Boolean> {

    // Java serialization version of this class; changing it prevents deserializing instances
    // written under the old value.
    private static final long serialVersionUID = 595010656;

    // setId writes slot 0, which field1, component1 and value1 refer to.
    public void setId(java.lang.Integer value) {
        set(0, value);
    }

    public java.lang.Integer getId() {
        // Returns null when slot 0 is unset or the column is SQL NULL, so unboxing the result into
        // an int can throw. The same applies to every getter here.
        return (java.lang.Integer) get(0);
    }

    public void setUserId(java.lang.Integer value) {
        set(1, value);
    }

    public java.lang.Integer getUserId() {
        return (java.lang.Integer) get(1);
    }

    // The address is kept as a plain String. This setter does no parsing or format check on it.
    public void setIpAddress(java.lang.String value) {
        set(2, value);
    }

    public java.lang.String getIpAddress() {
        return (java.lang.String) get(2);
    }

    public void setClientAppid(java.lang.String value) {
        set(3, value);
    }

    public java.lang.String getClientAppid() {
        return (java.lang.String) get(3);
    }

    // Slot 4 is an Integer placed between String slots 3 and 5. Its type argument in Record15 is
    // the fifth entry, java.lang.Integer.
    public void setDomainId(java.lang.Integer value) {
        set(4, value);
    }

    public java.lang.Integer getDomainId() {
        return (java.lang.Integer) get(4);
    }

    public void setUsername(java.lang.String value) {
        set(5, value);
    }

    public java.lang.String getUsername() {
        return (java.lang.String) get(5);
    }

    public void setClientName(java.lang.String value) {
        set(6, value);
    }

    public java.lang.String getClientName() {
        return (java.lang.String) get(6);
    }

    // Slots 7 to 10 (client version, client build, current client version, current client build)
    // are four adjacent Strings. Mixing them up in values or the constructor compiles silently.
    public void setClientVersion(java.lang.String value) {
        set(7, value);
    }

    public java.lang.String getClientVersion() {
        return (java.lang.String) get(7);
    }

    public void setClientBuild(java.lang.String value) {
        set(8, value);
    }

    public java.lang.String getClientBuild() {
        return (java.lang.String) get(8);
    }

    public void setCurrentClientVersion(java.lang.String value) {
        set(9, value);
    }

    public java.lang.String getCurrentClientVersion() {
        return (java.lang.String) get(9);
    }

    public void setCurrentClientBuild(java.lang.String value) {
        set(10, value);
    }

    public java.lang.String getCurrentClientBuild() {
        return (java.lang.String) get(10);
    }

    // Slot 11 is the only Timestamp, matching the twelfth Record15 type argument and field12.
    public void setLatestTimestamp(java.sql.Timestamp value) {
        set(11, value);
    }

    public java.sql.Timestamp getLatestTimestamp() {
        return (java.sql.Timestamp) get(11);
    }

    public void setComputerName(java.lang.String value) {
        set(12, value);
    }

    public java.lang.String getComputerName() {
        return (java.lang.String) get(12);
    }

    public void setComputerIdent(java.lang.String value) {
        set(13, value);
    }

    public java.lang.String getComputerIdent() {
        return (java.lang.String) get(13);
    }

    // Slot 14 is the last slot and the only Boolean. field15 and value15 map to it.
    public void setApiLogin(java.lang.Boolean value) {
        set(14, value);
    }

    // May return null rather than false, so if (r.getApiLogin()) can throw on unboxing.
    // Boolean.TRUE.equals(r.getApiLogin()) treats null as false.
    public java.lang.Boolean getApiLogin() {
        return (java.lang.Boolean) get(14);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Record1<java.lang.Integer> key() {
        // The key has a single Integer part. The raw cast narrows the inherited key to Record1
        // without a compiler check of its type argument.
        return (org.jooq.Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record15 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row15<java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Integer, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.Boolean> fieldsRow() {
        // The raw cast must keep the same fifteen type arguments as Record15 above. The compiler
        // won't check them against the real columns.
        return (org.jooq.Row15) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row15<java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Integer, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.Boolean> valuesRow() {
        // Returns the current values in slot order, parallel to fieldsRow, so position N in both
        // rows refers to the same column.
        return (org.jooq.Row15) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field1() {
        // field1 to field15 must list the columns in slot order. For example, field12 is
        // LATEST_TIMESTAMP because setLatestTimestamp writes slot 11.
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field2() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.USER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field3() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.IP_ADDRESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field4() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CLIENT_APPID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field5() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.DOMAIN_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field6() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.USERNAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field7() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CLIENT_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field8() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CLIENT_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field9() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CLIENT_BUILD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field10() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CURRENT_CLIENT_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field11() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.CURRENT_CLIENT_BUILD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.sql.Timestamp> field12() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.LATEST_TIMESTAMP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field13() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.COMPUTER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field14() {
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.COMPUTER_IDENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Boolean> field15() {
        // The last field, position 15, corresponds to slot 14. There is no field16 because
        // Record15 stops here.
        return cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS.API_LOGIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component1() {
        // component1..15 and value1..15 only delegate to the getters and follow slot order.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component2() {
        return getUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component3() {
        return getIpAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component4() {
        return getClientAppid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component5() {
        return getDomainId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component6() {
        return getUsername();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component7() {
        return getClientName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component8() {
        return getClientVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component9() {
        return getClientBuild();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component10() {
        return getCurrentClientVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component11() {
        return getCurrentClientBuild();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp component12() {
        return getLatestTimestamp();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component13() {
        return getComputerName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component14() {
        return getComputerIdent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean component15() {
        return getApiLogin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value1() {
        // value1 and component1 both return slot 0. Record15 declares both reader forms, so both
        // must exist.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value2() {
        return getUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value3() {
        return getIpAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value4() {
        return getClientAppid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value5() {
        return getDomainId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value6() {
        return getUsername();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value7() {
        return getClientName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value8() {
        return getClientVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value9() {
        return getClientBuild();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value10() {
        return getCurrentClientVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value11() {
        return getCurrentClientBuild();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp value12() {
        return getLatestTimestamp();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value13() {
        return getComputerName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value14() {
        return getComputerIdent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean value15() {
        return getApiLogin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value1(java.lang.Integer value) {
        // value1 to value15 delegate to the setters and return this, so writes can chain, as in
        // r.value2(7).value6("name").
        setId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value2(java.lang.Integer value) {
        setUserId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value3(java.lang.String value) {
        setIpAddress(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value4(java.lang.String value) {
        setClientAppid(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value5(java.lang.Integer value) {
        setDomainId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value6(java.lang.String value) {
        setUsername(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value7(java.lang.String value) {
        setClientName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value8(java.lang.String value) {
        setClientVersion(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value9(java.lang.String value) {
        setClientBuild(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value10(java.lang.String value) {
        setCurrentClientVersion(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value11(java.lang.String value) {
        setCurrentClientBuild(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value12(java.sql.Timestamp value) {
        setLatestTimestamp(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value13(java.lang.String value) {
        setComputerName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value14(java.lang.String value) {
        setComputerIdent(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord value15(java.lang.Boolean value) {
        // Writes slot 14 through setApiLogin. A null argument is stored as given rather than
        // turned into false.
        setApiLogin(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientLoginsRecord values(java.lang.Integer value1, java.lang.Integer value2, java.lang.String value3, java.lang.String value4, java.lang.Integer value5, java.lang.String value6, java.lang.String value7, java.lang.String value8, java.lang.String value9, java.lang.String value10, java.lang.String value11, java.sql.Timestamp value12, java.lang.String value13, java.lang.String value14, java.lang.Boolean value15) {
        // Applied in slot order 1..15. Nine of the parameters are Strings, so arguments passed in
        // the wrong order compile and are stored under the wrong columns.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        value5(value5);
        value6(value6);
        value7(value7);
        value8(value8);
        value9(value9);
        value10(value10);
        value11(value11);
        value12(value12);
        value13(value13);
        value14(value14);
        value15(value15);
        // Returning the same instance lets a chained call follow the bulk write.
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ClientLoginsRecord
     */
    public ClientLoginsRecord() {
        // Leaves all fifteen slots unset, so every getter returns null until something writes that
        // slot.
        super(cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS);
    }

    /**
     * Create a detached, initialised ClientLoginsRecord
     */
    public ClientLoginsRecord(java.lang.Integer id, java.lang.Integer userId, java.lang.String ipAddress, java.lang.String clientAppid, java.lang.Integer domainId, java.lang.String username, java.lang.String clientName, java.lang.String clientVersion, java.lang.String clientBuild, java.lang.String currentClientVersion, java.lang.String currentClientBuild, java.sql.Timestamp latestTimestamp, java.lang.String computerName, java.lang.String computerIdent, java.lang.Boolean apiLogin) {
        // Uses set with literal indices 0 to 14 instead of the setters, so each index here must
        // match the one in the corresponding setter. Otherwise a constructor argument lands in a
        // different column than its setter writes.
        super(cz.drabevex.securewinbox.db.schema.tables.ClientLogins.CLIENT_LOGINS);

        set(0, id);
        set(1, userId);
        set(2, ipAddress);
        set(3, clientAppid);
        set(4, domainId);
        set(5, username);
        set(6, clientName);
        set(7, clientVersion);
        set(8, clientBuild);
        set(9, currentClientVersion);
        set(10, currentClientBuild);
        set(11, latestTimestamp);
        set(12, computerName);
        set(13, computerIdent);
        set(14, apiLogin);
    }
}
