package cz.drabevex.securewinbox.beans;

import java.util.Date;

import cz.drabevex.securewinbox.db.schema.tables.pojos.ComplianceProfile;
import cz.drabevex.securewinbox.db.types.ComplexityRules;

/**
 * A compliance profile that applies to a record (through the record's box or tags). It checks the
 * record's password figures against the profile's rules and sets the error flags; a flag once set
 * by one profile stays set.
 */
public class ComplianceAssignment {

    private static final long MS_PER_DAY = 1000L * 3600L * 24L;

    /** Complexity rules value bit: the per-class minimums (lower, upper, digits, special). */
    private static final int BASIC_RULES = 1;
    /** Complexity rules value bit: three of the five character categories. */
    private static final int MS_RULES = 2;

    private final ComplianceProfile profile;

    public ComplianceAssignment(ComplianceProfile profile) {
        this.profile = profile;
    }

    public ComplianceProfile getProfile() {
        return profile;
    }

    /**
     * The character counts, entropy and last change of the result must be filled before. The
     * password age is counted in whole days up to time.
     */
    public void check(ComplianceReportResult result, Date time) {
        int rules = rules(profile.getComplexityRules());
        if ((rules & MS_RULES) != 0) {
            result.setMsComplexity(true);
        }
        if ((rules & BASIC_RULES) != 0) {
            result.setBasicComplexity(true);
            if (enabled(profile.getCheckMinLower()) && result.getLower() < value(profile.getMinLower())) {
                result.setLowerErr(true);
            }
            if (enabled(profile.getCheckMinUpper()) && result.getUpper() < value(profile.getMinUpper())) {
                result.setUpperErr(true);
            }
            if (enabled(profile.getCheckMinDigits()) && result.getDigit() < value(profile.getMinDigits())) {
                result.setDigitErr(true);
            }
            if (enabled(profile.getCheckMinSpecial()) && result.getSpec() < value(profile.getMinSpecial())) {
                result.setSpecErr(true);
            }
        }
        if (enabled(profile.getCheckMinLen()) && result.getLen() < value(profile.getMinLen())) {
            result.setLenErr(true);
        }
        if (enabled(profile.getCheckMinEntropy()) && result.getnotNullEntropy() < value(profile.getMinEntropy())) {
            result.setEntropyErr(true);
        }
        if (result.getLastChange() != null) {
            int days = (int) ((time.getTime() - result.getLastChange().getTime()) / MS_PER_DAY);
            result.setChangeDays(days);
            if (enabled(profile.getCheckMaxAge()) && days > value(profile.getMaxAge())) {
                result.setLastChangeErr(true);
            }
        }
    }

    private static boolean enabled(Boolean check) {
        return Boolean.TRUE.equals(check);
    }

    private static int rules(ComplexityRules rules) {
        return rules != null ? rules.getValue() : 0;
    }

    private static int value(Integer limit) {
        return limit != null ? limit : 0;
    }
}
