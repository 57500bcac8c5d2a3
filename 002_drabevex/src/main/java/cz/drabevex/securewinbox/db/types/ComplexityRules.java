package cz.drabevex.securewinbox.db.types;

import java.io.Serializable;

/**
 * The complexity rules of a compliance profile, held in the integer column
 * compliance_profiles.complexity_rules (0 when none is set).
 */
public final class ComplexityRules implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int value;

    public ComplexityRules(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ComplexityRules && ((ComplexityRules) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value);
    }
}
