/*
 * Collects the summary of a compliance report run: timing, record and error totals, licence
 * holder, scope, and a histogram of how many records have each number of errors. Construction
 * stamps the start time and finished stamps the end time. update rebuilds the totals and histogram
 * from the result rows. In dummy mode, set by fillDummyScopeSettings, localized returns fixed test
 * values and skips the resource bundle, so the report can be rendered without real data.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.securewinbox.forms.ComplianceReportForm;
import cz.drabevex.securewinbox.utils.MutableInt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class ComplianceReportStats {
    private Date startTime;
    private Date finishTime;

    /**
     * Supplied by the caller, unlike startTime and finishTime, which are taken from the clock.
     */
    private Date calcTime;

    private int recordCount;
    private int errCount;

    private String licensedTo;

    private ComplianceReportScope scope;

    private List<ErrStatsEntry> errStats = new ArrayList<>();
    private ResourceBundle localizedMessages;

    private boolean dummy;


    public ComplianceReportStats(Date calcTime) {
        this.startTime = new Date();
        this.calcTime = calcTime;
    }

    /**
     * Returns this so it can be chained after the last update.
     */
    public ComplianceReportStats finished() {
        this.finishTime = new Date();
        return this;
    }

    /**
     * Replaces the totals and histogram rather than adding to them. Example: 10 rows where two
     * have one error and one has three errors give entries 0→7, 1→2, 3→1. Error rows never have a
     * count of 0, so the zero entry never overwrites an error bucket. It is added even when every
     * row fails, with a value of 0.
     */
    public void update(List<ComplianceReportResult> records) {
        recordCount = records.size();
        errCount = 0;

        Map<Integer, MutableInt> errCounts = new TreeMap<>();

        for (ComplianceReportResult r : records) {
            if (r.isErr()) {
                errCount++;
                MutableInt count = errCounts.get(r.getErrCount());
                if (count == null) {
                    errCounts.put(r.getErrCount(), new MutableInt(1));
                } else {
                    count.increment();
                }
            }
        }

        errCounts.put(0, new MutableInt(recordCount - errCount));

        errStats = new ArrayList<>(errCounts.size());

        for (Map.Entry<Integer, MutableInt> entry : errCounts.entrySet()) {
            // The label key ends with the error count, for example
            // "m:protocol.compliance.errCount3".
            errStats.add(new ErrStatsEntry(localized("m:protocol.compliance.errCount" + entry.getKey()),
                    entry.getKey(), entry.getValue().get()));
        }
        // Sort by number of errors from zero to max errors
        errStats.sort((e1,e2) -> e1.getErrCount()-e2.getErrCount());

    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public Date getCalcTime() {
        return calcTime;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public long getErrCount() {
        return errCount;
    }

    public ComplianceReportStats setRecordCount(int count) {
        recordCount = count;
        return this;
    }

    public ComplianceReportStats setErrCount(int count) {
        errCount = count;
        return this;
    }

    public ComplianceReportStats setLicensedTo(String licensee) {
        this.licensedTo = licensee;
        return this;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setScope(ComplianceReportScope scope) {
        this.scope = scope;
    }

    public ComplianceReportScope getScope() {
        return scope;
    }

    /**
     * Fill in dummy settings.
     *
     * @return {@link ComplianceReportStats}
     */
    public ComplianceReportStats fillDummyScopeSettings(){
        // Fixed sample values used only to render a dummy report.
        ComplianceReportForm.RecordsFrom recordsFrom = ComplianceReportForm.RecordsFrom.SELECTED_BOXES;
        ComplianceReportForm.ReportTime reportTime = ComplianceReportForm.ReportTime.FUTURE;
        int offsetDays = 5;
        boolean includeWhiteEnvelope = true;

        List<String> boxes = new ArrayList<>();
        boxes.add("Box1");
        boxes.add("Box2");
        boxes.add("Box3");
        boxes.add("Box4");
        boxes.add("Box5");

        List<String> includeComplianceProfiles = new ArrayList<>();
        includeComplianceProfiles.add("Profile1");
        includeComplianceProfiles.add("Profile2");
        includeComplianceProfiles.add("Profile3");

        List<String> includeRecordTags = new ArrayList<>();
        includeRecordTags.add("First Tag");
        includeRecordTags.add("Second Tag");
        includeRecordTags.add("Another Tag");

        ComplianceReportParameters parameters = new ComplianceReportParameters("Dummy Report", recordsFrom,
                includeWhiteEnvelope, reportTime, offsetDays);

        scope = new ComplianceReportScope(parameters, boxes, includeRecordTags, includeComplianceProfiles);

        // Add dummy statistics data
        errStats.add(new ErrStatsEntry(localized("m:protocol.compliance.errCount0"), 0, 100));
        // These entries are added to the existing list, not a fresh one. They are also resolved
        // before dummy is set below, so they go through the bundle or come back as the raw key.
        errStats.add(new ErrStatsEntry(localized("m:protocol.compliance.errCount1"), 1, 33));
        errStats.add(new ErrStatsEntry(localized("m:protocol.compliance.errCount2"), 2, 22));
        errStats.add(new ErrStatsEntry(localized("m:protocol.compliance.errCount3"), 3, 11));

        // The report is TEST MODE DUMMY REPORT.
        dummy = true;

        return this;
    }

    public List<ErrStatsEntry> getErrStats() {
        return errStats;
    }

    public void setMessages(ResourceBundle messages) {
        this.localizedMessages = messages;
    }

    /**
     * In dummy mode, "m:id" yields "en", any strip key yields the fixed image name, and any other
     * "m:" key yields a placeholder; keys without that prefix fall through to the normal lookup.
     */
    public String localized(String key) {

        if (dummy) {
            // Test mode - report is TEST MODE DUMMY REPORT, return fixed language, strip image etc.
            if (key.equals("m:id")) {
                return "en";
            }
            if (key.startsWith("m:protocol.compliance.strip")) {
                return "sab5strip-en.png";
            }
            if (key.startsWith("m:")) {
                return dummyLocalized(key);
            }
        }

        if (localizedMessages != null) {
            return Localized._T(localizedMessages, key);
        } else {
            // If the report is not dummy one and localized messages are missing, simply return the key
            return key;
        }

    }
    /**
     * Keeps the text after the last dot, for example "m:protocol.compliance.errCount2" becomes
     * "l:errCount2". A key without a dot only has its first two characters removed, so "m:title"
     * becomes "l:title".
     */
    private String dummyLocalized(String key) {

        int p = key.lastIndexOf('.');
        if (p != -1) {
            return "l:" + key.substring(p + 1);
        } else {
            return "l:" + key.substring(2);
        }
    }
}
