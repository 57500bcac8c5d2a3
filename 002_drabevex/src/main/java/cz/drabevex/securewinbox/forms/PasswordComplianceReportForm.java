/*
 * Builds the input form for the password compliance report as a "form" config section under the
 * "reports.password.compliance." prefix, holding scope, tag and profile filters and a calculation
 * time. Some fields are shown only when another field holds a given enum constant, compared by
 * that constant's name() string.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;

public class PasswordComplianceReportForm extends Config {

    public static final String RECORDS_FROM = "recordsFrom";
    public static final String TAGS = "tags";
    public static final String COMPLIANCE_PROFILES = "complianceProfiles";
    public static final String SAFE_BOX_GROUPS = "safeBoxGroups";
    public static final String SAFE_BOXES = "safeBoxes";
    public static final String INCLUDE_WHITE_ENVELOPE = "includeWhiteEnvelope";
    public static final String CALCULATION_TIME = "calcTime";
    public static final String OFFSET_DAYS = "offset";
    
    public PasswordComplianceReportForm() {
        super("reports.password.compliance.");        
        ConfigSection cs = newSection("form");

        cs.addFieldSet("m:reports.password.compliance.scope");
        
        cs.add(RECORDS_FROM, RecordsFrom.ALL_SAFEBOXES);
        // Safebox groups and individual safeboxes appear only when RECORDS_FROM is SELECTED_BOXES,
        // and both carry the "required" field class.
        cs.add(SAFE_BOX_GROUPS).setMultivalue()
                .setFieldClass("required")
                .setEditorType("TreeList")
                .setItemClass("box_SAFEBOX_GROUP")
                .displayIf(RECORDS_FROM, new String[] { RecordsFrom.SELECTED_BOXES.name() });

        cs.add(SAFE_BOXES) .setMultivalue()
                .setFieldClass("required")
                .setEditorType("TreeList")
                .setItemClass("box_SAFEBOX")
                .displayIf(RECORDS_FROM, new String[] { RecordsFrom.SELECTED_BOXES.name() });
        
        cs.add(INCLUDE_WHITE_ENVELOPE, false);
        
        cs.add(TAGS)
            .setMultivalue()
            .setEditorType("TreeList")
            .setItemClass("tags.all");

        cs.add(COMPLIANCE_PROFILES)
            .setMultivalue()
            .setEditorType("TreeList")
            .setItemClass("complianceProfiles");
        
        cs.add(CALCULATION_TIME, ReportTime.NOW);
        // The day offset defaults to 0 and appears only when the calculation time is FUTURE.
        cs.add(OFFSET_DAYS, 0).displayIf(CALCULATION_TIME, new String[] { ReportTime.FUTURE.name()} );
    }
    
    /**
     * Values for RECORDS_FROM, which defaults to ALL_SAFEBOXES.
     */
    public enum RecordsFrom {
        ALL_SAFEBOXES,
        SELECTED_BOXES
    }
    
    /**
     * Values for CALCULATION_TIME, which defaults to NOW.
     */
    public enum ReportTime {
        NOW,
        FUTURE
    }
}
