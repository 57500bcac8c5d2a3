/*
 * jOOQ converter between the integer column and ComplexityRules that passes null through unchanged
 * in both directions.
 */
package cz.drabevex.securewinbox.db.types;

import org.jooq.Converter;

/**
 * Integer-backed: the column holds the value of the ComplexityRules.
 */
public class ComplexityRulesConverter implements Converter<Integer, ComplexityRules>
{
    private static final long serialVersionUID = 1L;

    @Override
    public ComplexityRules from(Integer databaseObject)
    {
        // NULL maps to null rather than to a ComplexityRules of 0; a column value of 5 maps to
        // ComplexityRules(5).
        return databaseObject == null ? null : new ComplexityRules(databaseObject);
    }

    @Override
    public Integer to(ComplexityRules userObject)
    {
        return userObject == null ? null : userObject.getValue();
    }

    @Override
    public Class<Integer> fromType()
    {
        return Integer.class;
    }

    @Override
    public Class<ComplexityRules> toType()
    {
        return ComplexityRules.class;
    }
}
