/*
 * Stores a pair of domain identifiers, domainId and visibleDomainId, as a mutable serializable
 * bean with constructors, getters and setters only.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "warnings" })
public class VisibleDomain implements Serializable {

    private static final long serialVersionUID = -252417306L;

    // The two ids keep their order: nothing checks that they differ or creates the reversed pair,
    // so (1, 2) and (2, 1) are separate values.
    private Integer domainId;
    private Integer visibleDomainId;

    public VisibleDomain() {}

    public VisibleDomain(VisibleDomain value) {
        this.domainId = value.domainId;
        this.visibleDomainId = value.visibleDomainId;
    }

    public VisibleDomain(
        Integer domainId,
        Integer visibleDomainId
    ) {
        this.domainId = domainId;
        this.visibleDomainId = visibleDomainId;
    }

    public Integer getDomainId() {
        return this.domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public Integer getVisibleDomainId() {
        return this.visibleDomainId;
    }

    public void setVisibleDomainId(Integer visibleDomainId) {
        this.visibleDomainId = visibleDomainId;
    }
}
