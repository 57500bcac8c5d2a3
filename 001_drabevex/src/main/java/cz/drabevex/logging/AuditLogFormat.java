/*
 * Pairs each audit log output format with its converter class and with the name, auditRecordCSV or
 * auditRecordCEF, that logback configuration uses for it.
 */
package cz.drabevex.logging;

public enum AuditLogFormat {
    CSV(AuditRecordCSVConverter.class),
    CEF(AuditRecordCEFConverter.class);

    private final Class<?> formatterClazz;

    AuditLogFormat(Class<?> clazz) {
        this.formatterClazz = clazz;
    }

    /**
     * formatter/converter name used in logback config
     */
    public String formatterName() {
        return "auditRecord" + name();
    }

    public String formatterClassName() {
        return formatterClazz.getName();
    }
}
