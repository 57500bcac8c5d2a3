/*
 * Describes the table public.compliance_profiles to jOOQ, so queries can use its columns with
 * checked types and map rows into ComplianceProfilesRecord. A static reference instance stands for
 * the plain table. The alias constructors and as() build copies whose own column objects render
 * under the alias. Key, index and identity lookups return shared constants from Keys and Indexes.
 * Every column is non-null, and most come in pairs of a check_* boolean and an integer threshold.
 * complexity_rules is stored as an INTEGER with a database default of 0, but
 * ComplexityRulesConverter maps it, so queries read and write a ComplexityRules value instead of a
 * raw int.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.ComplianceProfilesRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.TableImpl;

/**
 * Each column field is created with this instance as its owner. So every ComplianceProfiles
 * object, whether the reference one, an alias or a rename, carries its own set of column objects
 * bound to its own table name.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ComplianceProfiles extends TableImpl<ComplianceProfilesRecord> {

    // Serialization version for table objects of this class; jOOQ query parts are Serializable.
    private static final long serialVersionUID = 959621528;

    /**
     * The reference instance of <code>public.compliance_profiles</code>
     */
    public static final ComplianceProfiles COMPLIANCE_PROFILES = new ComplianceProfiles();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ComplianceProfilesRecord> getRecordType() {
        // Tells jOOQ which record class to create when it fetches rows from this table or from any
        // alias of it.
        return ComplianceProfilesRecord.class;
    }

    /**
     * The column <code>public.compliance_profiles.id</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.compliance_profiles.name</code>.
     */
    public final TableField<ComplianceProfilesRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.description</code>.
     */
    public final TableField<ComplianceProfilesRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.complexity_rules</code>.
     */
    public final TableField<ComplianceProfilesRecord, cz.drabevex.securewinbox.db.types.ComplexityRules> COMPLEXITY_RULES = createField("complexity_rules", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "", new cz.drabevex.securewinbox.db.types.ComplexityRulesConverter());

    /**
     * The column <code>public.compliance_profiles.check_min_len</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_LEN = createField("check_min_len", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_len</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_LEN = createField("min_len", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_min_upper</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_UPPER = createField("check_min_upper", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_upper</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_UPPER = createField("min_upper", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_min_lower</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_LOWER = createField("check_min_lower", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_lower</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_LOWER = createField("min_lower", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_min_digits</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_DIGITS = createField("check_min_digits", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_digits</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_DIGITS = createField("min_digits", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_min_special</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_SPECIAL = createField("check_min_special", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_special</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_SPECIAL = createField("min_special", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_min_entropy</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MIN_ENTROPY = createField("check_min_entropy", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.min_entropy</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MIN_ENTROPY = createField("min_entropy", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_max_age</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_MAX_AGE = createField("check_max_age", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.max_age</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> MAX_AGE = createField("max_age", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.check_enforce_password_history</code>.
     */
    public final TableField<ComplianceProfilesRecord, Boolean> CHECK_ENFORCE_PASSWORD_HISTORY = createField("check_enforce_password_history", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>public.compliance_profiles.enforce_password_history</code>.
     */
    public final TableField<ComplianceProfilesRecord, Integer> ENFORCE_PASSWORD_HISTORY = createField("enforce_password_history", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * Create a <code>public.compliance_profiles</code> table reference
     */
    public ComplianceProfiles() {
        // A null aliased table marks this instance as the plain table. The static
        // COMPLIANCE_PROFILES field is built through this path when the class loads.
        this(DSL.name("compliance_profiles"), null);
    }

    /**
     * Create an aliased <code>public.compliance_profiles</code> table reference
     */
    public ComplianceProfiles(String alias) {
        // The alias points back at the static reference instance, so the SQL renders as
        // compliance_profiles AS alias. For example, new ComplianceProfiles("cp") gives columns
        // that render as "cp"."name".
        this(DSL.name(alias), COMPLIANCE_PROFILES);
    }

    /**
     * Create an aliased <code>public.compliance_profiles</code> table reference
     */
    public ComplianceProfiles(Name alias) {
        // Same as the String form, but takes a Name the caller has already built, which may be
        // qualified or quoted as they chose.
        this(alias, COMPLIANCE_PROFILES);
    }

    // Passes no table parameters, because this is a plain table and not a table-valued function.
    private ComplianceProfiles(Name alias, Table<ComplianceProfilesRecord> aliased) {
        this(alias, aliased, null);
    }

    // The schema argument passed on is null, and getSchema below supplies the schema instead. The
    // empty comment attaches no table comment.
    private ComplianceProfiles(Name alias, Table<ComplianceProfilesRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    // Builds this table as the target of a join path that starts at a child table and follows the
    // given foreign key. It stays tied to the reference instance.
    public <O extends Record> ComplianceProfiles(Table<O> child, ForeignKey<O, ComplianceProfilesRecord> key) {
        super(child, key, COMPLIANCE_PROFILES);
    }

    @Override
    public Schema getSchema() {
        // Always reports the public schema, whatever name or alias this instance carries, so
        // qualified rendering uses public.
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Arrays.asList gives a fixed-size list that is built fresh on each call, so callers
        // cannot add indexes to it.
        return Arrays.<Index>asList(Indexes.CONSTRAINT_C5D_INDEX_9, Indexes.PRIMARY_KEY_9A);
    }

    @Override
    public Identity<ComplianceProfilesRecord, Integer> getIdentity() {
        // The identity marks id as generated by the database. jOOQ uses it to read the new id back
        // into a record after an insert.
        return Keys.IDENTITY_COMPLIANCE_PROFILES;
    }

    @Override
    public UniqueKey<ComplianceProfilesRecord> getPrimaryKey() {
        // Record store, update, delete and refresh use this key to find the row for a record.
        return Keys.CONSTRAINT_C5;
    }

    @Override
    public List<UniqueKey<ComplianceProfilesRecord>> getKeys() {
        // Lists the primary key first and then a second unique constraint, so the database also
        // rejects duplicate values in that constraint's columns.
        return Arrays.<UniqueKey<ComplianceProfilesRecord>>asList(Keys.CONSTRAINT_C5, Keys.CONSTRAINT_C5D);
    }

    @Override
    public ComplianceProfiles as(String alias) {
        // Wraps this instance and not the reference one, so aliasing an alias nests it. For
        // example, COMPLIANCE_PROFILES.as("a") gives a table whose fields render as "a".column.
        return new ComplianceProfiles(DSL.name(alias), this);
    }

    @Override
    public ComplianceProfiles as(Name alias) {
        return new ComplianceProfiles(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public ComplianceProfiles rename(String name) {
        // Gives an unaliased table under the new name, with the same columns and keys, and no link
        // back to compliance_profiles.
        return new ComplianceProfiles(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ComplianceProfiles rename(Name name) {
        // Same as the String form of rename, for a Name that is already built.
        return new ComplianceProfiles(name, null);
    }
}
