/*
 * Declares the compliance report form as a Config with one section, "form", whose fields carry
 * defaults and editor settings. The string constants are the field keys, public so other code can
 * name the same fields. Two displayIf rules tie fields to enum names: the group and box pickers
 * appear only for SELECTED_BOXES, and the day offset appears only for FUTURE.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;

/**
 * The compliance report form: the scope of the report (as in {@link PasswordComplianceReportForm})
 * with the results to include and their order.
 */
public class ComplianceReportForm extends Config {

    public static final String SCOPE_NAME = "scopeName";
    public static final String SCOPE_SAVED = "scopeSaved";
    public static final String RECORDS_FROM = "recordsFrom";
    public static final String TAGS = "tags";
    public static final String COMPLIANCE_PROFILES = "complianceProfiles";
    public static final String SAFE_BOX_GROUPS = "safeBoxGroups";
    public static final String SAFE_BOXES = "safeBoxes";
    public static final String INCLUDE_WHITE_ENVELOPE = "includeWhiteEnvelope";
    public static final String CALCULATION_TIME = "calcTime";
    public static final String OFFSET_DAYS = "offset";
    public static final String INCLUDED_RESULTS = "includedResults";
    public static final String SORT_COLUMN = "sortColumn";
    public static final String SORT_ORDER = "sortOrder";

    public ComplianceReportForm() {
        super("reports.password.compliance.");
        ConfigSection cs = newSection("form");

        cs.addFieldSet("m:reports.password.compliance.scope");

        cs.add(SCOPE_NAME, "");
        cs.add(SCOPE_SAVED, false);
        cs.add(RECORDS_FROM, RecordsFrom.ALL_SAFEBOXES);
        // Marked required but shown only when records come from selected boxes; with ALL_SAFEBOXES
        // both pickers stay hidden. The two pickers differ only in key and item class.
        cs.add(SAFE_BOX_GROUPS).setMultivalue()
                .setFieldClass("required")
                .setEditorType("TreeList")
                .setItemClass("box_SAFEBOX_GROUP")
                .displayIf(RECORDS_FROM, new String[] { RecordsFrom.SELECTED_BOXES.name() });

        cs.add(SAFE_BOXES).setMultivalue()
                .setFieldClass("required")
                .setEditorType("TreeList")
                .setItemClass("box_SAFEBOX")
                .displayIf(RECORDS_FROM, new String[] { RecordsFrom.SELECTED_BOXES.name() });

        cs.add(INCLUDE_WHITE_ENVELOPE, false);

        // The tag and profile lists are multivalued with no required class, so they may be left
        // empty.
        cs.add(TAGS)
            .setMultivalue()
            .setEditorType("TreeList")
            .setItemClass("tags.all");

        cs.add(COMPLIANCE_PROFILES)
            .setMultivalue()
            .setEditorType("TreeList")
            .setItemClass("complianceProfiles");

        // The default NOW keeps the offset field, which defaults to 0, hidden until FUTURE is
        // chosen.
        cs.add(CALCULATION_TIME, ReportTime.NOW);
        cs.add(OFFSET_DAYS, 0).displayIf(CALCULATION_TIME, new String[] { ReportTime.FUTURE.name() });

        // Defaults: all results, sorted by name in ascending order.
        cs.add(INCLUDED_RESULTS, IncludedResults.ALL);
        cs.add(SORT_COLUMN, SortColumn.NAME);
        cs.add(SORT_ORDER, SortOrder.ASCENDING);
    }

    /**
     * Constant names are matched as strings by the displayIf conditions above, so renaming a
     * constant changes which fields appear.
     */
    public enum RecordsFrom {
        ALL_SAFEBOXES,
        SELECTED_BOXES
    }

    /**
     * FUTURE is matched by name in the displayIf of OFFSET_DAYS, so renaming it hides the offset
     * field.
     */
    public enum ReportTime {
        NOW,
        FUTURE
    }

    public enum IncludedResults {
        ALL,
        FAILED
    }

    public enum SortColumn {
        NAME,
        CHANGED_BY,
        ENTROPY,
        LENGTH,
        TIME_SINCE_CHANGE
    }

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }
}
