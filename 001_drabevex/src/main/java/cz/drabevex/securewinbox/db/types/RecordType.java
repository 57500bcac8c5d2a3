/*
 * Kinds of safe record, each with a template name and an icon name; fromTemplate maps a template
 * name back to a constant, and localized() and localizedStart() build message keys such as
 * "m:RecordType.CCARD" from the constant name. CERTIFICATE and CREDIT_CARD are aliases, so
 * values() still has five entries.
 */
package cz.drabevex.securewinbox.db.types;

import cz.drabevex.libs.util.ValueUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum RecordType {
    ACCOUNT,
    ACCOUNT_SEC("account-sec"),
    FILE,
    /**
     * Credit card
     */
    CCARD,
    /**
     * Certificate
     */
    CERT;

    private final String template;
    private final String icon;
    /**
     * Filled in the static block below, since enum constructors cannot use this non-constant
     * static field; its keys are literals, so each new constant needs an entry there too.
     */
    private static final Map<String, RecordType> _templateToType = new HashMap(5);

    static {
        _templateToType.put("account", ACCOUNT);
        _templateToType.put("account-sec", ACCOUNT_SEC);
        _templateToType.put("file", FILE);
        _templateToType.put("ccard", CCARD);
        _templateToType.put("cert", CERT);
    }

    private RecordType() {
        // Locale.ROOT keeps e.g. CCARD as "ccard" under any default locale; ACCOUNT_SEC passes its
        // template because this would give "account_sec".
        template = name().toLowerCase(Locale.ROOT);
        icon = template;
    }

    private RecordType(String template) {
        this(template, template);
    }

    private RecordType(String template, String icon) {
        this.template = template;
        this.icon = icon;
    }

    public String template() {
        return template;
    }

    public String icon() {
        return icon;
    }

    public String localized() {
        return "m:RecordType." + name();
    }

    public String localizedStart() {
        return "m:RecordType." + name() + ".start";
    }

    public static RecordType fromTemplate(String template) {
        // Blank input falls back to ACCOUNT; lookup is case-sensitive, so "ACCOUNT" throws.
        if (ValueUtil.isBlank(template)) {
            return ACCOUNT;
        }

        RecordType type = _templateToType.get(template);
        if (type != null) {
            return type;
        } else {
            throw new IllegalArgumentException("Unknown Record Template name");
        }
    }

    public static final RecordType CERTIFICATE = CERT;
    public static final RecordType CREDIT_CARD = CCARD;
}
