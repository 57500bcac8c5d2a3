/*
 * Lets jOOQ convert between String database values and AgentPlatform constants; jOOQ's
 * EnumConverter matches a String to a constant by its name.
 */
package cz.drabevex.securewinbox.db.types;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;

import org.jooq.impl.EnumConverter;

public class AgentPlatformConverter extends EnumConverter<String, AgentPlatform>
{
    private static final long serialVersionUID = 332419669871301613L;

    public AgentPlatformConverter()
    {
        super(String.class, AgentPlatform.class);
    }
}
