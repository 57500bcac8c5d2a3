/*
 * Holds the settings of one compliance report in final fields, filled by one of two constructors.
 * The form constructor reads the scope name, saved flag, record source, white envelope flag and
 * report time, then the box, tag and profile ids through ids, and last the enums for included
 * results and sorting. The scope-only constructor takes the scope fields as given and fills the
 * rest with empty collections and fixed defaults.
 */
package cz.drabevex.securewinbox.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.forms.ComplianceReportForm;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.IncludedResults;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.RecordsFrom;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.ReportTime;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.SortColumn;
import cz.drabevex.securewinbox.forms.ComplianceReportForm.SortOrder;
import cz.drabevex.securewinbox.services.BoxService;

/**
 * The parameters of a compliance report, read from a {@link ComplianceReportForm}.
 */
public class ComplianceReportParameters {

    private final String scopeName;
    private final boolean scopeSaved;
    private final RecordsFrom recordsFrom;
    private final boolean includeWhiteEnvelope;
    private final ReportTime reportTime;
    /**
     * Read from the form, this is 0 for every report time but FUTURE; the scope-only constructor
     * keeps whatever it is given.
     */
    private final int offsetDays;
    /**
     * Group ids come first, then box ids, each in form order. An id chosen both as a group and as
     * a box is listed twice, because only each of the two lists drops its own repeats.
     */
    private final List<Integer> boxes;
    private final Set<Integer> includeTags;
    private final Set<Integer> includeProfiles;
    private final IncludedResults includedResults;
    private final SortColumn sortColumn;
    private final SortOrder sortOrder;

    /**
     * All safe boxes stand as the root group. The offset counts only for a report in the future.
     */
    public ComplianceReportParameters(Config form, BoxService boxService) throws ConfigValueException {
        this.scopeName = form.get(ComplianceReportForm.SCOPE_NAME);
        this.scopeSaved = form.getBoolean(ComplianceReportForm.SCOPE_SAVED);
        this.recordsFrom = form.getEnum(ComplianceReportForm.RECORDS_FROM, RecordsFrom.class);
        this.includeWhiteEnvelope = form.getBoolean(ComplianceReportForm.INCLUDE_WHITE_ENVELOPE);
        this.reportTime = form.getEnum(ComplianceReportForm.CALCULATION_TIME, ReportTime.class);
        // The offset field is read only for FUTURE, so for any other report time it is never read
        // from the form.
        this.offsetDays = reportTime == ReportTime.FUTURE ? form.getInt(ComplianceReportForm.OFFSET_DAYS) : 0;
        if (recordsFrom == RecordsFrom.ALL_SAFEBOXES) {
            // An immutable one-element list, unlike the ArrayList built in the other branch.
            this.boxes = Collections.singletonList(boxService.getRootBoxId());
        } else {
            // The groups' set goes into the ArrayList first, so addAll appends the boxes after
            // them; e.g. groups 4, 7 and boxes 7, 9 give [4, 7, 7, 9].
            this.boxes = new ArrayList<>(ids(form, ComplianceReportForm.SAFE_BOX_GROUPS));
            this.boxes.addAll(ids(form, ComplianceReportForm.SAFE_BOXES));
        }
        // Sets that keep the form order and drop repeated ids.
        this.includeTags = ids(form, ComplianceReportForm.TAGS);
        this.includeProfiles = ids(form, ComplianceReportForm.COMPLIANCE_PROFILES);
        this.includedResults = form.getEnum(ComplianceReportForm.INCLUDED_RESULTS, IncludedResults.class);
        this.sortColumn = form.getEnum(ComplianceReportForm.SORT_COLUMN, SortColumn.class);
        this.sortOrder = form.getEnum(ComplianceReportForm.SORT_ORDER, SortOrder.class);
    }

    /**
     * Parameters that describe only the scope, with no boxes, tags or profiles chosen.
     */
    public ComplianceReportParameters(String scopeName, RecordsFrom recordsFrom, boolean includeWhiteEnvelope,
            ReportTime reportTime, int offsetDays) {
        this.scopeName = scopeName;
        this.scopeSaved = false;
        this.recordsFrom = recordsFrom;
        this.includeWhiteEnvelope = includeWhiteEnvelope;
        this.reportTime = reportTime;
        this.offsetDays = offsetDays;
        // Nothing is chosen here, so these are immutable empty collections, and the report
        // includes all results sorted by name in ascending order.
        this.boxes = Collections.emptyList();
        this.includeTags = Collections.emptySet();
        this.includeProfiles = Collections.emptySet();
        this.includedResults = IncludedResults.ALL;
        this.sortColumn = SortColumn.NAME;
        this.sortOrder = SortOrder.ASCENDING;
    }

    /**
     * Parses every value of the key as a trimmed decimal integer and keeps the first place of each
     * id; e.g. " 5", "3", "5" give [5, 3]. A value that is not a number throws
     * NumberFormatException from Integer.valueOf, not ConfigValueException.
     */
    private static Set<Integer> ids(Config form, String key) throws ConfigValueException {
        Set<Integer> ret = new LinkedHashSet<>();
        for (String value : form.getValues(key)) {
            ret.add(Integer.valueOf(value.trim()));
        }
        return ret;
    }

    public String getScopeName() {
        return scopeName;
    }

    public boolean isScopeSaved() {
        return scopeSaved;
    }

    public RecordsFrom getRecordsFrom() {
        return recordsFrom;
    }

    public boolean isIncludeWhiteEnvelope() {
        return includeWhiteEnvelope;
    }

    public ReportTime getReportTime() {
        return reportTime;
    }

    public int getOffsetDays() {
        return offsetDays;
    }

    public List<Integer> getBoxes() {
        return boxes;
    }

    public Set<Integer> getIncludeTags() {
        return includeTags;
    }

    public Set<Integer> getIncludeProfiles() {
        return includeProfiles;
    }

    public IncludedResults getIncludedResults() {
        return includedResults;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }
}
