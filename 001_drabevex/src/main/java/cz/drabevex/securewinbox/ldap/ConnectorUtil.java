package cz.drabevex.securewinbox.ldap;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.ValueUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads the settings that all directory connectors share.
 */
public final class ConnectorUtil {

    private ConnectorUtil() {
    }

    /**
     * The trimmed value of attributeKey when the flag flagKey is on, else null (the value is not
     * mapped).
     */
    public static String getStringIfTrue(String attributeKey, String flagKey, ConfigSection cs) {
        return cs.getBoolean(flagKey) ? ValueUtil.trimToEmpty(cs.get(attributeKey)) : null;
    }

    /**
     * The mail mapping: with customMailAttribute the configured attribute, rule and pattern,
     * otherwise the first value of "mail".
     */
    public static AttributeMapping createMailAttributeMapping(ConfigSection cs) {
        if (cs.getBoolean("customMailAttribute")) {
            String mapping = cs.get("mailAttributeMapping");
            return new AttributeMapping(ValueUtil.trimToEmpty(cs.get("mailAttribute")),
                    ValueUtil.isBlank(mapping) ? AliasMapping.FIRST : AliasMapping.valueOf(mapping.trim()),
                    cs.get("mailAttributeMappingRegex"));
        }
        return new AttributeMapping("mail", AliasMapping.FIRST, null);
    }

    public static <T> Collection<T> nonnull(Collection<T> values) {
        return values != null ? values : Collections.<T>emptyList();
    }

    /**
     * Group DN to the usertags of its rows; rows without a group or a usertag are left out. Tags
     * that differ only in case count once.
     */
    public static Map<String, Set<String>> createGroupUsertagsMap(List<GroupUsertag> groupUsertags) {
        Map<String, Set<String>> map = new TreeMap<>();
        if (groupUsertags != null) {
            for (GroupUsertag gu : groupUsertags) {
                if (ValueUtil.isBlank(gu.getGroupDN()) || ValueUtil.isBlank(gu.getUsertag())) {
                    continue;
                }
                map.computeIfAbsent(gu.getGroupDN().trim(), k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER))
                        .add(gu.getUsertag().trim());
            }
        }
        return map;
    }
}
