/*
 * Mutable holder for one row of error statistics: a label, an error count and a record count, all
 * set by the constructor and replaceable through setters, with nothing computed from them.
 */
package cz.drabevex.securewinbox.beans;

public class ErrStatsEntry {
    private String label;
    private int errCount;
    private int records;
    public ErrStatsEntry(String label, int errCount, int records) {
        this.label = label;
        this.errCount = errCount;
        this.records = records;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public int getErrCount() {
        return errCount;
    }
    public void setErrCount(int errCount) {
        this.errCount = errCount;
    }
    public int getRecords() {
        return records;
    }
    public void setRecords(int records) {
        this.records = records;
    }

    
}
