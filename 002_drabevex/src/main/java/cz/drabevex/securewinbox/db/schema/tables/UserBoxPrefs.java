/*
 * Gives jOOQ a typed view of public.user_box_prefs, whose four non-null integer columns are
 * returned as UserBoxPrefsRecord rows. Three foreign keys are declared: one to Users and two to
 * Boxes. Separate navigation methods expose each of them as an implicit-join path, and the two
 * Boxes paths are told apart only by the key they use. getKeys() reports a second unique key next
 * to the primary key. Aliasing wraps a reference, renaming creates a new base table, and each
 * instance builds its own column fields.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserBoxPrefsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Silences every compiler warning for the class, including the raw and unchecked generic uses.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class UserBoxPrefs extends TableImpl<UserBoxPrefsRecord> {

    // Fixed serialization id; altering it invalidates previously serialized references.
    private static final long serialVersionUID = 290815955;

    /**
     * The reference instance of <code>public.user_box_prefs</code>
     */
    public static final UserBoxPrefs USER_BOX_PREFS = new UserBoxPrefs();

    // jOOQ instantiates UserBoxPrefsRecord for each fetched row.
    public Class<UserBoxPrefsRecord> getRecordType() {
        return UserBoxPrefsRecord.class;
    }

    /**
     * The column <code>public.user_box_prefs.user_id</code>.
     */
    public final TableField<UserBoxPrefsRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_box_prefs.parent_box_id</code>.
     */
    public final TableField<UserBoxPrefsRecord, Integer> PARENT_BOX_ID = createField("parent_box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_box_prefs.box_id</code>.
     */
    public final TableField<UserBoxPrefsRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_box_prefs.order</code>.
     */
    public final TableField<UserBoxPrefsRecord, Integer> ORDER = createField("order", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * Create a <code>public.user_box_prefs</code> table reference
     */
    public UserBoxPrefs() {
        // A null aliased table makes this the base reference that backs the static USER_BOX_PREFS
        // instance.
        this(DSL.name("user_box_prefs"), null);
    }

    /**
     * Create an aliased <code>public.user_box_prefs</code> table reference
     */
    public UserBoxPrefs(String alias) {
        // Aliases the shared USER_BOX_PREFS reference under the given name.
        this(DSL.name(alias), USER_BOX_PREFS);
    }

    /**
     * Create an aliased <code>public.user_box_prefs</code> table reference
     */
    public UserBoxPrefs(Name alias) {
        this(alias, USER_BOX_PREFS);
    }

    private UserBoxPrefs(Name alias, Table<UserBoxPrefsRecord> aliased) {
        this(alias, aliased, null);
    }

    private UserBoxPrefs(Name alias, Table<UserBoxPrefsRecord> aliased, Field<?>[] parameters) {
        // Parameters stay null because this is a plain table, and the schema comes from
        // getSchema() rather than from this argument.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> UserBoxPrefs(Table<O> child, ForeignKey<O, UserBoxPrefsRecord> key) {
        // Implicit-join path constructor, used when another table navigates to user_box_prefs
        // through a foreign key.
        super(child, key, USER_BOX_PREFS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Fixed-size list of four index entries.
        return Arrays.<Index>asList(Indexes.CONSTRAINT_INDEX_9, Indexes.PRIMARY_KEY_9E, Indexes.UBP_BOX_FKEY_INDEX_9, Indexes.UBP_PARENT_BOX_FKEY_INDEX_9);
    }

    @Override
    public UniqueKey<UserBoxPrefsRecord> getPrimaryKey() {
        // getKeys() also lists CONSTRAINT_9E, a unique key that this method does not report.
        return Keys.CONSTRAINT_9;
    }

    @Override
    public List<UniqueKey<UserBoxPrefsRecord>> getKeys() {
        return Arrays.<UniqueKey<UserBoxPrefsRecord>>asList(Keys.CONSTRAINT_9, Keys.CONSTRAINT_9E);
    }

    @Override
    public List<ForeignKey<UserBoxPrefsRecord, ?>> getReferences() {
        // Lists the same three keys that users(), ubpParentBoxFkey() and ubpBoxFkey() follow, in
        // that order.
        return Arrays.<ForeignKey<UserBoxPrefsRecord, ?>>asList(Keys.UBP_USER_FKEY, Keys.UBP_PARENT_BOX_FKEY, Keys.UBP_BOX_FKEY);
    }

    public Users users() {
        return new Users(this, Keys.UBP_USER_FKEY);
    }

    public Boxes ubpParentBoxFkey() {
        // Both this method and ubpBoxFkey() lead to Boxes. This one follows UBP_PARENT_BOX_FKEY,
        // so choose the method by key, not by target table.
        return new Boxes(this, Keys.UBP_PARENT_BOX_FKEY);
    }

    public Boxes ubpBoxFkey() {
        // Joins Boxes through UBP_BOX_FKEY instead of the parent-box key.
        return new Boxes(this, Keys.UBP_BOX_FKEY);
    }

    @Override
    public UserBoxPrefs as(String alias) {
        // Wraps this instance itself, so the alias is applied to this reference rather than to
        // USER_BOX_PREFS.
        return new UserBoxPrefs(DSL.name(alias), this);
    }

    @Override
    public UserBoxPrefs as(Name alias) {
        return new UserBoxPrefs(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public UserBoxPrefs rename(String name) {
        // A null aliased table produces an unaliased table under the new name, with fresh column
        // fields.
        return new UserBoxPrefs(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public UserBoxPrefs rename(Name name) {
        return new UserBoxPrefs(name, null);
    }
}
