/*
 * Holds one domain record of sixteen fields, and each getter and copy carries @Override because
 * they implement ReadOnlyDomain, while the setters exist only on Domain. Code holding the
 * interface type can read the values and call copy to get a separate Domain that it may modify
 * without touching this one. toString prints only the id and name, and no field is validated or
 * derived from another.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import cz.drabevex.securewinbox.api.ReadOnlyDomain;

import java.io.Serializable;

@SuppressWarnings({ "all", "warnings" })
public class Domain implements ReadOnlyDomain, Serializable {

    private static final long serialVersionUID = -1334899150L;

    private Integer id;
    private Boolean enabled;
    private Boolean enableSharing;
    private String  name;
    private String  description;
    private String  domainName;
    // The two thresholds and whiteboxAdminCount are independent Integers; nothing here compares
    // the count with either threshold or requires one threshold to lie below the other.
    private Integer whiteboxAdminThreshold;
    private Integer stagingWhiteboxThreshold;
    private Integer whiteboxAdminCount;
    // passwordPattern is stored exactly as given, and nothing in the class compiles or applies it.
    private String  passwordPattern;
    // whiteboxModullus is held as a String, with no parsing or length check here.
    private String  whiteboxModullus;
    private Integer boxAcl;
    private Boolean privateBox;
    private Integer domainAdminId;
    // deleted is a plain flag beside enabled, and neither getter nor setter consults the other, so
    // a domain with deleted set to true can still report enabled as true.
    private Boolean deleted;
    private String  locale;

    public Domain() {}

    // Copies every field by reference, and since each is an immutable Integer, Boolean or String,
    // changing the new instance through its setters leaves value unchanged; a null value throws
    // NullPointerException.
    public Domain(Domain value) {
        this.id = value.id;
        this.enabled = value.enabled;
        this.enableSharing = value.enableSharing;
        this.name = value.name;
        this.description = value.description;
        this.domainName = value.domainName;
        this.whiteboxAdminThreshold = value.whiteboxAdminThreshold;
        this.stagingWhiteboxThreshold = value.stagingWhiteboxThreshold;
        this.whiteboxAdminCount = value.whiteboxAdminCount;
        this.passwordPattern = value.passwordPattern;
        this.whiteboxModullus = value.whiteboxModullus;
        this.boxAcl = value.boxAcl;
        this.privateBox = value.privateBox;
        this.domainAdminId = value.domainAdminId;
        this.deleted = value.deleted;
        this.locale = value.locale;
    }

    public Domain(
        Integer id,
        Boolean enabled,
        Boolean enableSharing,
        String  name,
        String  description,
        String  domainName,
        Integer whiteboxAdminThreshold,
        Integer stagingWhiteboxThreshold,
        Integer whiteboxAdminCount,
        String  passwordPattern,
        String  whiteboxModullus,
        Integer boxAcl,
        Boolean privateBox,
        Integer domainAdminId,
        Boolean deleted,
        String  locale
    ) {
        this.id = id;
        this.enabled = enabled;
        this.enableSharing = enableSharing;
        this.name = name;
        this.description = description;
        this.domainName = domainName;
        this.whiteboxAdminThreshold = whiteboxAdminThreshold;
        this.stagingWhiteboxThreshold = stagingWhiteboxThreshold;
        this.whiteboxAdminCount = whiteboxAdminCount;
        this.passwordPattern = passwordPattern;
        this.whiteboxModullus = whiteboxModullus;
        this.boxAcl = boxAcl;
        this.privateBox = privateBox;
        this.domainAdminId = domainAdminId;
        this.deleted = deleted;
        this.locale = locale;
    }

    // Like every getter here, this may return null, because the no-argument constructor leaves all
    // sixteen fields null.
    @Override
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Boolean getEnableSharing() {
        return this.enableSharing;
    }

    public void setEnableSharing(Boolean enableSharing) {
        this.enableSharing = enableSharing;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public Integer getWhiteboxAdminThreshold() {
        return this.whiteboxAdminThreshold;
    }

    public void setWhiteboxAdminThreshold(Integer whiteboxAdminThreshold) {
        this.whiteboxAdminThreshold = whiteboxAdminThreshold;
    }

    @Override
    public Integer getStagingWhiteboxThreshold() {
        return this.stagingWhiteboxThreshold;
    }

    public void setStagingWhiteboxThreshold(Integer stagingWhiteboxThreshold) {
        this.stagingWhiteboxThreshold = stagingWhiteboxThreshold;
    }

    @Override
    public Integer getWhiteboxAdminCount() {
        return this.whiteboxAdminCount;
    }

    public void setWhiteboxAdminCount(Integer whiteboxAdminCount) {
        this.whiteboxAdminCount = whiteboxAdminCount;
    }

    @Override
    public String getPasswordPattern() {
        return this.passwordPattern;
    }

    public void setPasswordPattern(String passwordPattern) {
        this.passwordPattern = passwordPattern;
    }

    @Override
    public String getWhiteboxModullus() {
        return this.whiteboxModullus;
    }

    public void setWhiteboxModullus(String whiteboxModullus) {
        this.whiteboxModullus = whiteboxModullus;
    }

    @Override
    public Integer getBoxAcl() {
        return this.boxAcl;
    }

    public void setBoxAcl(Integer boxAcl) {
        this.boxAcl = boxAcl;
    }

    @Override
    public Boolean getPrivateBox() {
        return this.privateBox;
    }

    public void setPrivateBox(Boolean privateBox) {
        this.privateBox = privateBox;
    }

    @Override
    public Integer getDomainAdminId() {
        return this.domainAdminId;
    }

    public void setDomainAdminId(Integer domainAdminId) {
        this.domainAdminId = domainAdminId;
    }

    @Override
    public Boolean getDeleted() {
        return this.deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        // Builds the text from id and name alone: id 3 and name Sales give
        // Domain[id=3,name=Sales], and a null field prints as the word null.
        StringBuilder sb = new StringBuilder("Domain[id=");

        sb.append(id);
        sb.append(",name=").append(name);

        sb.append("]");

        return sb.toString();
    }

    // Each call goes through the copy constructor and returns a fresh Domain, so the result is
    // typed as the mutable class even when the caller holds only the ReadOnlyDomain view.
    @Override
    public Domain copy() {
        return new Domain(this);
    }
}
