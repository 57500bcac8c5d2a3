/*
 * Origins of audit events. code() gives the written identifier, which is the name except for SAB,
 * which gives SWB. match compares trimmed text with it, ignoring case, and null never matches.
 */
package cz.drabevex.logging;

public enum AuditSource {
    SAB("SWB"),
    TICKET,
    SAFE,
    AUTH,
    USER_MANAGEMENT;
    
    private final String src;
    
    AuditSource() {
        this(null);
    }
    
    AuditSource(String src) {
        this.src = src;
    }
    
    public String code() {
        return src != null ? src : name();
    }
    
    public boolean match(String value) {
        return value != null && code().equalsIgnoreCase(value.trim());
    }
    
}
