package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.ComplianceProfile;

/**
 * How many records of a report a compliance profile applies to. Created for the first record, so
 * the count starts at 1.
 */
public class ComplianceProfileUsage {

    private final ComplianceProfile profile;
    private int count = 1;

    public ComplianceProfileUsage(ComplianceProfile profile) {
        this.profile = profile;
    }

    public ComplianceProfile getProfile() {
        return profile;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }
}
