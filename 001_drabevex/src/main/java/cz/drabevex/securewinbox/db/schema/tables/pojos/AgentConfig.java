/*
 * Carries one configuration record, an identifier, a domain identifier and three strings, as a
 * mutable serializable bean without validation. Values enter through the five-argument constructor
 * or the setters, the copy constructor duplicates another instance, and toString reports only the
 * identifier.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "warnings" })
public class AgentConfig implements Serializable {

    private static final long serialVersionUID = 1169193809L;

    private Integer id;
    private Integer domainId;
    private String  configName;
    private String  pattern;
    private String  seedBase;

    public AgentConfig() {}

    // All fields are Integer or String, which are immutable, so the copy can be changed through
    // its setters without affecting value.
    public AgentConfig(AgentConfig value) {
        this.id = value.id;
        this.domainId = value.domainId;
        this.configName = value.configName;
        this.pattern = value.pattern;
        this.seedBase = value.seedBase;
    }

    public AgentConfig(
        Integer id,
        Integer domainId,
        String  configName,
        String  pattern,
        String  seedBase
    ) {
        this.id = id;
        this.domainId = domainId;
        this.configName = configName;
        this.pattern = pattern;
        this.seedBase = seedBase;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDomainId() {
        return this.domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public String getConfigName() {
        return this.configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getSeedBase() {
        return this.seedBase;
    }

    public void setSeedBase(String seedBase) {
        this.seedBase = seedBase;
    }

    @Override
    public String toString() {
        // Only id is printed, so the other fields never appear in the output: id 5 gives
        // AgentConfig[id=5], and a null id gives AgentConfig[id=null].
        StringBuilder sb = new StringBuilder("AgentConfig[id=");

        sb.append(id);
        sb.append("]");

        return sb.toString();
    }
}
