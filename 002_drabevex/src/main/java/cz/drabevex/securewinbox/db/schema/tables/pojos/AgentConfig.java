/*
 * Holds a configuration record of an id, a domain id and three strings in mutable fields, with
 * empty, copying and all-values constructors and no validation; its toString shows the id alone.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AgentConfig implements Serializable {

	// Must stay fixed for serialized AgentConfig objects to read back.
	private static final long serialVersionUID = -793382487L;

	private Integer id;
	private Integer domainId;
	private String  configName;
	private String  pattern;
	private String  seedBase;

	public AgentConfig() {}

	// Copies all five fields by reference; passing null throws NullPointerException.
	public AgentConfig(AgentConfig value) {
		this.id = value.id;
		this.domainId = value.domainId;
		this.configName = value.configName;
		this.pattern = value.pattern;
		this.seedBase = value.seedBase;
	}

	public AgentConfig(Integer id, Integer domainId, String configName, String pattern, String seedBase) {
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
		// Only id is printed, so an instance with id 5 renders as AgentConfig[id=5] whatever its
		// strings hold, and a null id renders as AgentConfig[id=null].
		StringBuilder sb = new StringBuilder("AgentConfig[");

		sb.append("id=").append(id);

		sb.append("]");
		return sb.toString();
	}
}
