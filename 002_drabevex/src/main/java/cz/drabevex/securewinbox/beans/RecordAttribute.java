/*
 * Pairs a string value with an encrypted flag, and converts maps of such attributes into plain
 * string maps by passing each value through a StringTransformer.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.StringTransformer;

import java.util.HashMap;
import java.util.Map;

public class RecordAttribute {
    private final boolean encrypted;
    private final String value;

    public RecordAttribute(final boolean encrypted, final String value) {
        this.encrypted = encrypted;
        this.value = value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
    public String getValue() {
        return value;
    }

    /**
     * Writes into tgt under the same keys and replaces entries already there; the encrypted flag
     * is not read, so every value goes through the transformer.
     */
    public static void mapToString(final Map<String, RecordAttribute> src, final Map<String, String> tgt, final StringTransformer clientEncryptor) {
        for (final Map.Entry<String, RecordAttribute> entry: src.entrySet()) {
            tgt.put(entry.getKey(), clientEncryptor.transform(entry.getValue().getValue()));
        }
    }

    /**
     * Fills a new HashMap and returns it.
     */
    public static Map<String, String> mapToString(final Map<String, RecordAttribute> src, final StringTransformer clientEncryptor) {
        final Map<String, String> tgt = new HashMap<>();
        mapToString(src, tgt, clientEncryptor);
        return tgt;
    }
}
