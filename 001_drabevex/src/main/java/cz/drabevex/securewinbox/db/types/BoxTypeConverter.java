/*
 * Lets jOOQ convert between Integer database values and BoxType constants; jOOQ's EnumConverter
 * uses the ordinal for numbers, so reordering BoxType changes which stored values map to which
 * constants.
 */
package cz.drabevex.securewinbox.db.types;

import org.jooq.impl.EnumConverter;

public class BoxTypeConverter extends EnumConverter<Integer, BoxType>
{
    private static final long serialVersionUID = 2066381546648044269L;

    public BoxTypeConverter()
    {
        super(Integer.class, BoxType.class);
    }
}
