/*
 * Maps an Integer column to LauncherType through jOOQ's EnumConverter, which uses ordinals for
 * numbers, so reordering constants changes stored values.
 */
package cz.drabevex.securewinbox.db.types;

import org.jooq.impl.EnumConverter;

public class LauncherTypeConverter extends EnumConverter<Integer, LauncherType>
{
    private static final long serialVersionUID = 2066381546648044269L;

    public LauncherTypeConverter() {
        super(Integer.class, LauncherType.class);
    }
}
