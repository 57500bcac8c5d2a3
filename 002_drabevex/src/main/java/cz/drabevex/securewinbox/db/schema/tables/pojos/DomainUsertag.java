/*
 * Links a domain id to a usertag id together with a creation Timestamp, as a mutable bean with
 * getters, setters and three constructors.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

public class DomainUsertag implements Serializable {

    private static final long serialVersionUID = -1679067965L;

    private Integer           domainId;
    private Integer           usertagId;
    /**
     * A java.sql.Timestamp is mutable and is stored and returned by reference. Calling setTime on
     * the object from getCreated changes this instance and any copy sharing it.
     */
    private Timestamp         created;

    public DomainUsertag() {}

    /**
     * Makes a shallow copy, so the new instance shares the same Timestamp object as value.
     */
    public DomainUsertag(DomainUsertag value) {
        this.domainId = value.domainId;
        this.usertagId = value.usertagId;
        this.created = value.created;
    }

    public DomainUsertag(Integer domainId, Integer usertagId, Timestamp created) {
        this.domainId = domainId;
        this.usertagId = usertagId;
        this.created = created;
    }

    public Integer getDomainId() {
        return this.domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public Integer getUsertagId() {
        return this.usertagId;
    }

    public void setUsertagId(Integer usertagId) {
        this.usertagId = usertagId;
    }

    public Timestamp getCreated() {
        return this.created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }
}
