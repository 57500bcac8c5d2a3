/*
 * Holds per-domain settings as a flat map of string keys to string values and offers typed getters
 * and setters over it. Each setter writes a string form into the shared properties map, and each
 * getter parses it back: booleans as "0"/"1", integers as decimal text, enums by constant name,
 * and the external files path as raw text. A null value means the setting is unset. Every known
 * key is present in the map from construction on and holds null until it is set. Reads parse on
 * demand, so a malformed stored value fails only when its getter is called.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.config.enums.AllowCreateTagsFromRecord;
import cz.drabevex.securewinbox.config.enums.ApplyTemplatesFrom;
import cz.drabevex.securewinbox.config.enums.CustomRecordColumn;
import cz.drabevex.securewinbox.config.enums.KShieldCertSecondFactorMode;
import cz.drabevex.securewinbox.config.enums.SafeBoxDeleteMode;
import cz.drabevex.securewinbox.config.enums.SecondFactorMode;
import cz.drabevex.securewinbox.config.enums.UserInviteMode;
import cz.drabevex.securewinbox.config.enums.WhiteEnvelopeMode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DomainProperties {

    /**
     * Only these four keys are named as constants. Every other key is a string literal repeated in
     * defineKeys and in its getter and setter, so renaming one of those keys means changing all
     * three spots.
     */
    private static final String APPLY_TEMPLATES_FROM = "applyTemplatesFrom";
    private static final String FORBID_REMEMBER_ACCESS_CODE = "forbidRememberAccessCode";
    private static final String INITIALIZED_USERS_LIMIT = "initializedUsersLimit";
    private static final String SECONDFACTOR_MODE = "secondFactorMode";

    /**
     * Backing store shared by all accessors. It is public and mutable, so outside code can read or
     * write raw strings directly. Such writes skip the setters' formatting and are checked only
     * when the matching getter parses them.
     */
    public final HashMap<String, String> properties = new HashMap<>();

    /**
     * Starts with every known key mapped to null.
     */
    public DomainProperties() {
        defineKeys();
    }

    /**
     * Copies the given entries first and only then fills gaps, because defineKeys uses
     * putIfAbsent. A supplied "1" for defaultBoxWatching is kept, and keys the caller omitted
     * appear with null. Extra keys in the input are kept as well. A null argument makes putAll
     * throw NullPointerException.
     */
    public DomainProperties(Map<String, String> properties) {
        this.properties.putAll(properties);
        defineKeys();
    }

    /**
     * Registers each known key so that the map's key set lists all settings even when they are
     * unset. putIfAbsent leaves an existing non-null value in place, so running this after the
     * constructor's putAll does not erase loaded data.
     */
    private void defineKeys() {
        properties.putIfAbsent(APPLY_TEMPLATES_FROM, null);
        properties.putIfAbsent(FORBID_REMEMBER_ACCESS_CODE, null);
        properties.putIfAbsent(INITIALIZED_USERS_LIMIT, null);
        properties.putIfAbsent(SECONDFACTOR_MODE, null);
        properties.putIfAbsent("userInviteMode", null);
        properties.putIfAbsent("overrideAccesscodeRequirements", null);
        properties.putIfAbsent("safeAccessCodeMinLen", null);
        properties.putIfAbsent("safeAccessCodeMinUpper", null);
        properties.putIfAbsent("safeAccessCodeMinLower", null);
        properties.putIfAbsent("safeAccessCodeMinDigits", null);
        properties.putIfAbsent("safeAccessCodeMinSpecial", null);
        properties.putIfAbsent("safeAccessCodeMinEntropy", null);
        properties.putIfAbsent("overrideLoginPasswordRequirements", null);
        properties.putIfAbsent("loginPasswordMinLen", null);
        properties.putIfAbsent("loginPasswordMinUpper", null);
        properties.putIfAbsent("loginPasswordMinLower", null);
        properties.putIfAbsent("loginPasswordMinDigits", null);
        properties.putIfAbsent("loginPasswordMinSpecial", null);
        properties.putIfAbsent("loginPasswordMinEntropy", null);
        properties.putIfAbsent("defaultBoxWatching", null);
        properties.putIfAbsent("defaultBoxAccessesWatching", null);
        properties.putIfAbsent("defaultUserFeatureCbtClient", null);
        properties.putIfAbsent("defaultUserFeatureFileManager", null);
        properties.putIfAbsent("defaultUserFeatureImporter", null);
        properties.putIfAbsent("defaultUserFeatureExporter", null);
        properties.putIfAbsent("defaultUserFeatureHotFolder", null);
        properties.putIfAbsent("defaultUserFeatureUtilizationReport", null);
        properties.putIfAbsent("customRecordColumn", null);
        properties.putIfAbsent("safeBoxDeleteModeOverride", null);
        properties.putIfAbsent("safeBoxDeleteMode", null);
        properties.putIfAbsent("kShieldCertSecondFactorModeOverride", null);
        properties.putIfAbsent("kShieldCertSecondFactorMode", null);
        properties.putIfAbsent("safeExternalFilesPath", null);
        properties.putIfAbsent("whiteEnvelopeMode", null);
        properties.putIfAbsent("canResetAccessCode", null);
        properties.putIfAbsent("allowCreateTagsFromRecord", null);
    }

    /**
     * Reads a tri-state flag: null when the key is absent or mapped to null, false for "0" and
     * true for "1". Any other text, such as "true" or "yes", throws IllegalStateException naming
     * the key, so the stored form must be exactly the digits that setBoolean writes.
     */
    private Boolean getBoolean(String key) {
        String value = properties.get(key);
        if (value != null) {
            switch (value) {
                case "0":
                    return false;
                case "1":
                    return true;
                default:
                    throw new IllegalStateException("Illegal value of " + key
                            + " - valid values are '0' and '1' or can be null");
            }
        } else {
            return null;
        }
    }

    /**
     * Inverse of getBoolean: true becomes "1", false becomes "0", and null stores null, so the key
     * stays present but unset.
     */
    private void setBoolean(Boolean value, String key) {
        String str;
        if (value != null) {
            str = value ? "1" : "0";
        } else {
            str = null;
        }
        properties.put(key, str);
    }

    /**
     * Parses the stored decimal text, and null stays null. Text that Integer.valueOf rejects, such
     * as "abc" or anything above 2147483647 placed in the map directly, throws
     * NumberFormatException here on read.
     */
    private Integer getInteger(String key) {
        String value = properties.get(key);
        return value != null ? Integer.valueOf(value) : null;
    }

    /**
     * Takes text, as from a form field, rather than an Integer. Blank input (null, empty or only
     * whitespace) clears the setting to null. Otherwise the text is parsed and stored in canonical
     * form: "007" is stored as "7" and "+5" as "5". Input such as " 5" with a leading space, or
     * "5.0", throws NumberFormatException before the put, leaving the old value in place.
     */
    private void setInteger(String value, String key) {
        if (StringUtils.isNotBlank(value)) {
            properties.put(key, Integer.valueOf(value).toString());
        } else {
            properties.put(key, null);
        }

    }

    /**
     * Enum settings store the constant's name(). valueOf needs an exact, case-sensitive match, so
     * a stored name that the enum no longer has throws IllegalArgumentException on read. The same
     * pattern repeats for every enum-typed setting below.
     */
    public ApplyTemplatesFrom getApplyTemplatesFrom() {
        String value = properties.get(APPLY_TEMPLATES_FROM);
        return value != null ? ApplyTemplatesFrom.valueOf(value) : null;
    }

    public void setApplyTemplatesFrom(ApplyTemplatesFrom applyTemplatesFrom) {
        String value = applyTemplatesFrom != null ? applyTemplatesFrom.name() : null;
        properties.put(APPLY_TEMPLATES_FROM, value);
    }

    public SecondFactorMode getSecondFactorMode() {
        String value = properties.get(SECONDFACTOR_MODE);
        return value != null ? SecondFactorMode.valueOf(value) : null;
    }

    public void setSecondFactorMode(SecondFactorMode secondFactorMode) {
        String value = secondFactorMode != null ? secondFactorMode.name() : null;
        properties.put(SECONDFACTOR_MODE, value);
    }

    public Boolean getForbidRememberAccessCode() {
        return getBoolean(FORBID_REMEMBER_ACCESS_CODE);
    }

    public void setForbidRememberAccessCode(Boolean value) {
        setBoolean(value, FORBID_REMEMBER_ACCESS_CODE);
    }

    /**
     * The getter returns an Integer, while its setter setInitializedUsersLimitStr takes text. For
     * example, a value set as "010" reads back as 10.
     */
    public Integer getInitializedUsersLimit() {
        return getInteger(INITIALIZED_USERS_LIMIT);
    }

    public void setInitializedUsersLimitStr(String value) {
        setInteger(value, INITIALIZED_USERS_LIMIT);
    }

    public UserInviteMode getUserInviteMode() {
        String value = properties.get("userInviteMode");
        return value != null ? UserInviteMode.valueOf(value) : null;
    }

    public void setUserInviteMode(UserInviteMode userInviteMode) {
        String value = userInviteMode != null ? userInviteMode.name() : null;
        properties.put("userInviteMode", value);
    }

    /**
     * Flag paired with the six safeAccessCode minimums below. Each value is stored and read on its
     * own. This class ties none of the minimums to the flag and does not check that they are
     * non-negative or consistent with one another.
     */
    public Boolean getOverrideAccesscodeRequirements() {
        return getBoolean("overrideAccesscodeRequirements");
    }

    public void setOverrideAccesscodeRequirements(Boolean value) {
        setBoolean(value, "overrideAccesscodeRequirements");
    }

    /**
     * The map key spells AccessCode with a capital C, while the method names use Accesscode. The
     * key string is what appears in the properties map.
     */
    public Integer getSafeAccesscodeMinLen() {
        return getInteger("safeAccessCodeMinLen");
    }

    public void setSafeAccesscodeMinLen(String value) {
        setInteger(value, "safeAccessCodeMinLen");
    }

    public Integer getSafeAccesscodeMinUpper() {
        return getInteger("safeAccessCodeMinUpper");
    }

    public void setSafeAccesscodeMinUpper(String value) {
        setInteger(value, "safeAccessCodeMinUpper");
    }

    public Integer getSafeAccesscodeMinLower() {
        return getInteger("safeAccessCodeMinLower");
    }

    public void setSafeAccesscodeMinLower(String value) {
        setInteger(value, "safeAccessCodeMinLower");
    }

    public Integer getSafeAccesscodeMinDigits() {
        return getInteger("safeAccessCodeMinDigits");
    }

    public void setSafeAccesscodeMinDigits(String value) {
        setInteger(value, "safeAccessCodeMinDigits");
    }

    public Integer getSafeAccesscodeMinSpecial() {
        return getInteger("safeAccessCodeMinSpecial");
    }

    public void setSafeAccesscodeMinSpecial(String value) {
        setInteger(value, "safeAccessCodeMinSpecial");
    }

    public Integer getSafeAccesscodeMinEntropy() {
        return getInteger("safeAccessCodeMinEntropy");
    }

    public void setSafeAccesscodeMinEntropy(String value) {
        setInteger(value, "safeAccessCodeMinEntropy");
    }

    /**
     * Same scheme as the access-code block: an override flag plus six optional integer minimums,
     * each null while unset.
     */
    public Boolean getOverrideLoginPasswordRequirements() {
        return getBoolean("overrideLoginPasswordRequirements");
    }

    public void setOverrideLoginPasswordRequirements(Boolean value) {
        setBoolean(value, "overrideLoginPasswordRequirements");
    }

    public Integer getLoginPasswordMinLen() {
        return getInteger("loginPasswordMinLen");
    }

    public void setLoginPasswordMinLen(String value) {
        setInteger(value, "loginPasswordMinLen");
    }

    public Integer getLoginPasswordMinUpper() {
        return getInteger("loginPasswordMinUpper");
    }

    public void setLoginPasswordMinUpper(String value) {
        setInteger(value, "loginPasswordMinUpper");
    }

    public Integer getLoginPasswordMinLower() {
        return getInteger("loginPasswordMinLower");
    }

    public void setLoginPasswordMinLower(String value) {
        setInteger(value, "loginPasswordMinLower");
    }

    public Integer getLoginPasswordMinDigits() {
        return getInteger("loginPasswordMinDigits");
    }

    public void setLoginPasswordMinDigits(String value) {
        setInteger(value, "loginPasswordMinDigits");
    }

    public Integer getLoginPasswordMinSpecial() {
        return getInteger("loginPasswordMinSpecial");
    }

    public void setLoginPasswordMinSpecial(String value) {
        setInteger(value, "loginPasswordMinSpecial");
    }

    public Integer getLoginPasswordMinEntropy() {
        return getInteger("loginPasswordMinEntropy");
    }

    public void setLoginPasswordMinEntropy(String value) {
        setInteger(value, "loginPasswordMinEntropy");
    }

    /**
     * The default flags from here down to the utilization report all use the "0"/"1" encoding,
     * with null meaning unset.
     */
    public Boolean getDefaultBoxWatching() {
        return getBoolean("defaultBoxWatching");
    }

    public void setDefaultBoxWatching(Boolean value) {
        setBoolean(value, "defaultBoxWatching");
    }

    public Boolean getDefaultBoxAccessesWatching() {
        return getBoolean("defaultBoxAccessesWatching");
    }

    public void setDefaultBoxAccessesWatching(Boolean value) {
        setBoolean(value, "defaultBoxAccessesWatching");
    }

    public Boolean getDefaultUserFeatureCbtClient() {
        return getBoolean("defaultUserFeatureCbtClient");
    }

    public void setDefaultUserFeatureCbtClient(Boolean value) {
        setBoolean(value, "defaultUserFeatureCbtClient");
    }

    public Boolean getDefaultUserFeatureFileManager() {
        return getBoolean("defaultUserFeatureFileManager");
    }

    public void setDefaultUserFeatureFileManager(Boolean value) {
        setBoolean(value, "defaultUserFeatureFileManager");
    }

    public Boolean getDefaultUserFeatureImporter() {
        return getBoolean("defaultUserFeatureImporter");
    }

    public void setDefaultUserFeatureImporter(Boolean value) {
        setBoolean(value, "defaultUserFeatureImporter");
    }

    public Boolean getDefaultUserFeatureExporter() {
        return getBoolean("defaultUserFeatureExporter");
    }

    public void setDefaultUserFeatureExporter(Boolean value) {
        setBoolean(value, "defaultUserFeatureExporter");
    }

    public Boolean getDefaultUserFeatureHotFolder() {
        return getBoolean("defaultUserFeatureHotFolder");
    }

    public void setDefaultUserFeatureHotFolder(Boolean value) {
        setBoolean(value, "defaultUserFeatureHotFolder");
    }

    public Boolean getDefaultUserFeatureUtilizationReport() {
        return getBoolean("defaultUserFeatureUtilizationReport");
    }

    public void setDefaultUserFeatureUtilizationReport(Boolean value) {
        setBoolean(value, "defaultUserFeatureUtilizationReport");
    }

    public CustomRecordColumn getCustomRecordColumn() {
                String value = properties.get("customRecordColumn");
                return value != null ? CustomRecordColumn.valueOf(value) : null;
    }

    public void setCustomRecordColumn(CustomRecordColumn customRecordColumn) {
                String value = customRecordColumn != null ? customRecordColumn.name() : null;
                properties.put("customRecordColumn", value);
    }

    /**
     * safeBoxDeleteModeOverride and safeBoxDeleteMode are separate keys. Setting the mode does not
     * touch the override flag, and neither accessor reads the other.
     */
    public Boolean getSafeBoxDeleteModeOverride() {
        return getBoolean("safeBoxDeleteModeOverride");
    }

    public void setSafeBoxDeleteModeOverride(Boolean value) {
        setBoolean(value, "safeBoxDeleteModeOverride");
    }

    public SafeBoxDeleteMode getSafeBoxDeleteMode() {
                String value = properties.get("safeBoxDeleteMode");
                return value != null ? SafeBoxDeleteMode.valueOf(value) : null;
    }

    public void setSafeBoxDeleteMode(SafeBoxDeleteMode safeBoxDeleteMode) {
                String value = safeBoxDeleteMode != null ? safeBoxDeleteMode.name() : null;
                properties.put("safeBoxDeleteMode", value);
    }

    /**
     * As with the delete mode, the override flag and the mode are independent entries in the map.
     */
    public Boolean getKShieldCertSecondFactorModeOverride() {
        return getBoolean("kShieldCertSecondFactorModeOverride");
    }

    public void setKShieldCertSecondFactorModeOverride(Boolean value) {
        setBoolean(value, "kShieldCertSecondFactorModeOverride");
    }

    public KShieldCertSecondFactorMode getKShieldCertSecondFactorMode() {
                String value = properties.get("kShieldCertSecondFactorMode");
                return value != null ? KShieldCertSecondFactorMode.valueOf(value) : null;
    }

    public void setKShieldCertSecondFactorMode(KShieldCertSecondFactorMode kShieldCertSecondFactorMode) {
                String value = kShieldCertSecondFactorMode != null ? kShieldCertSecondFactorMode.name() : null;
                properties.put("kShieldCertSecondFactorMode", value);
    }

    /**
     * Plain string setting with no conversion. Whatever is passed, including an empty string, is
     * stored as is, unlike the integer setters, which turn blank text into null.
     */
    public String getSafeExternalFilesPath() {
        return properties.get("safeExternalFilesPath");
    }

    public void setSafeExternalFilesPath(String value) {
        properties.put("safeExternalFilesPath", value);
    }

    public WhiteEnvelopeMode getWhiteEnvelopeMode() {
                String value = properties.get("whiteEnvelopeMode");
                return value != null ? WhiteEnvelopeMode.valueOf(value) : null;
    }

    public void setWhiteEnvelopeMode(WhiteEnvelopeMode whiteEnvelopeMode) {
                String value = whiteEnvelopeMode != null ? whiteEnvelopeMode.name() : null;
                properties.put("whiteEnvelopeMode", value);
    }

    public Boolean getCanResetAccessCode() {
        return getBoolean("canResetAccessCode");
    }

    public void setCanResetAccessCode(Boolean value) {
        setBoolean(value, "canResetAccessCode");
    }

    /**
     * The last enum setting. As with the others, null clears it, and a stored name the enum does
     * not have fails on read.
     */
    public AllowCreateTagsFromRecord getAllowCreateTagsFromRecord() {
                String value = properties.get("allowCreateTagsFromRecord");
                return value != null ? AllowCreateTagsFromRecord.valueOf(value) : null;
    }

    public void setAllowCreateTagsFromRecord(AllowCreateTagsFromRecord allowCreateTagsFromRecord) {
                String value = allowCreateTagsFromRecord != null ? allowCreateTagsFromRecord.name() : null;
                properties.put("allowCreateTagsFromRecord", value);
    }

}
