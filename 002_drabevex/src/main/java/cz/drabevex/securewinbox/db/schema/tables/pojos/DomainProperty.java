/*
 * Holds one property name and its string value for a domain id, as a mutable bean with
 * no-argument, copy and all-argument constructors and a getter and setter per field.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

public class DomainProperty implements Serializable {

    private static final long serialVersionUID = -1889151329L;

    private Integer           domainId;
    private String            property;
    private String            value;

    public DomainProperty() {}

    /**
     * Copies the three references from value; a null value throws NullPointerException.
     */
    public DomainProperty(DomainProperty value) {
        this.domainId = value.domainId;
        this.property = value.property;
        this.value = value.value;
    }

    /**
     * The arguments are positional, and property and value are both Strings, so passing them
     * swapped compiles and stores them under the wrong fields.
     */
    public DomainProperty(Integer domainId, String property, String value) {
        this.domainId = domainId;
        this.property = property;
        this.value = value;
    }

    public Integer getDomainId() {
        return this.domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public String getProperty() {
        return this.property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
