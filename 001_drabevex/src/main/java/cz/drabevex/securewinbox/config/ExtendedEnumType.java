/*
 * Configuration value type for enum settings whose parseValue returns an empty string for empty
 * input instead of passing it to EnumValueUtil.parseEnumValue.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.config.EnumValue;
import cz.drabevex.libs.config.ValueType;
import cz.drabevex.libs.util.EnumValueUtil;

/**
 * Enumeration type that allows empty value. Value should contain label of
 * the enum or may be empty.
 */
public class ExtendedEnumType extends EnumValue {

    public ExtendedEnumType(String key, EnumSource enumSource) {
        super(key, enumSource);
    }

    public ExtendedEnumType(String key, ExtendedEnumType src) {
        super(key, src);
    }

    @Override
    protected String parseValue(String val) throws ConfigValueFormatException {
        // Empty input never reaches the enum parser, so a blank value is stored as "" rather than
        // being parsed as an enum label.
        if (isEmpty(val)) {
            return "";
        }
        return EnumValueUtil.parseEnumValue(val);
    }

    /**
     * Builds the copy through the copying constructor, so the enum source carries over under the
     * new key.
     */
    public ValueType copy(String newKey) {
        return new ExtendedEnumType(newKey, this);
    }
}
