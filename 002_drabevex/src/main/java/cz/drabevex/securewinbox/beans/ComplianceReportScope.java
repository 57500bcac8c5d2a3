/*
 * Captures the settings that defined one compliance report run: where records came from, the
 * reporting time and day offset, the white envelope switch, the scope name and saved state, and
 * the resolved box paths, record tags and profiles. The constructor copies the simple values from
 * a ComplianceReportParameters and stores the three collections as passed, without copying them.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.forms.ComplianceReportForm.RecordsFrom;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.ReportTime;

import java.util.Collection;

public class ComplianceReportScope {

    private RecordsFrom recordsFrom;

    private ReportTime reportTime;

    /**
     * Read from the parameters together with reportTime; which report times use it is decided by
     * code that reads this scope.
     */
    private int offsetDays;

    /**
     * Filled from the constructor's rootPaths argument.
     */
    private Collection<String> boxes;

    private Collection<String> includeComplianceProfiles;

    private Collection<String> includeRecordTags;

    private boolean includeWhiteEnvelope;

    private boolean saved;

    private String name;

    /**
     * The parameters argument must not be null because all of its values are read at once.
     */
    public ComplianceReportScope(ComplianceReportParameters parameters, Collection<String> rootPaths,
                                 Collection<String> includeRecordTags, Collection<String> includeComplianceProfiles) {

        this.recordsFrom = parameters.getRecordsFrom();
        this.reportTime = parameters.getReportTime();
        this.offsetDays = parameters.getOffsetDays();
        this.boxes = rootPaths;
        this.includeRecordTags = includeRecordTags;
        this.includeComplianceProfiles = includeComplianceProfiles;
        this.includeWhiteEnvelope = parameters.isIncludeWhiteEnvelope();
        this.name = parameters.getScopeName();
        this.saved = parameters.isScopeSaved();
    }

    public Collection<String> getIncludeComplianceProfiles() {
        return includeComplianceProfiles;
    }

    public void setIncludeComplianceProfiles(Collection<String> includeComplianceProfiles) {
        this.includeComplianceProfiles = includeComplianceProfiles;
    }

    public boolean isIncludeWhiteEnvelope() {
        return includeWhiteEnvelope;
    }

    public void setIncludeWhiteEnvelope(boolean includeWhiteEnvelope) {
        this.includeWhiteEnvelope = includeWhiteEnvelope;
    }

    public Collection<String> getIncludeRecordTags() {
        return includeRecordTags;
    }

    public void setIncludeRecordTags(Collection<String> includeRecordTags) {
        this.includeRecordTags = includeRecordTags;
    }

    public Collection<String> getBoxes() {
        return boxes;
    }

    public void setBoxes(Collection<String> boxes) {
        this.boxes = boxes;
    }

    public RecordsFrom getRecordsFrom() {
        return recordsFrom;
    }

    public void setRecordsFrom(RecordsFrom recordsFrom) {
        this.recordsFrom = recordsFrom;
    }

    public ReportTime getReportTime() {
        return reportTime;
    }

    public void setReportTime(ReportTime reportTime) {
        this.reportTime = reportTime;
    }

    public int getOffsetDays() {
        return offsetDays;
    }

    public void setOffsetDays(int offsetDays) {
        this.offsetDays = offsetDays;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean scopeSaved) {
        this.saved = scopeSaved;
    }

    public String getName() {
        return name;
    }

    public void setName(String scopeName) {
        this.name = scopeName;
    }

}
