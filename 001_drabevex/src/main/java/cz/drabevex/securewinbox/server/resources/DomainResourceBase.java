/*
 * Defines the domain edit form and moves data between it and a Domain record. domainForm declares
 * the fields, domainFromForm builds a Domain from submitted values, and domainToForm fills the
 * form from a Domain plus its list fields. The three methods rely on the same field names.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class DomainResourceBase extends APIResourceBase {

	@Resource protected DomainService domainService;

	protected Config domainForm() {
		Config form = new Config("domains.");
		ConfigSection sec = form.newSection("edit.form");
		sec.add("id", 0).setFieldClass("stealth");
		sec.add("name").setRequired();
		sec.add("description", "");
		sec.add("visibleDomains").setMultivalue().setItemClass("domain.instances");
		ConfigValue agentConfigs = sec.add("agentConfigs").setMultivalue().setItemClass("agentConfig.instances");
		// The agentConfigs field is made read-only unless the current user is a configuration
		// admin.
		if (!SwbRole.isCfgAdmin(currentUser())) agentConfigs.setReadOnly();
		sec.add("enabled", true);
		form.init();
		return form;
	}

	protected Domain domainFromForm(Config formDef) {
		// An id of zero, the form's default, means a new Domain; any other id loads the stored one
		// through domainService.
		long id = formDef.getInt("id");
		Domain domain;
		if (ValueUtil.isNotZero(id)) {
			domain = domainService.get(Long.valueOf(id));
		} else {
			domain = new Domain();
		}
		// Only enabled, name and description are copied, and visibleDomains and agentConfigs are
		// not read here.
		domain.setEnabled(formDef.getBoolean("enabled"));
		domain.setName(formDef.get("name"));
		domain.setDescription(formDef.get("description"));
		return domain;
	}

	protected void domainToForm(Config form, Domain domain, List<String> visibleDomains, List<String> agentConfigs) throws ConfigValueException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("enabled", domain.getEnabled());
		values.put("id", domain.getId());
		values.put("name", domain.getName());
		values.put("description", domain.getDescription());
		// A null list leaves its key out of the map.
		if (visibleDomains != null) values.put("visibleDomains", visibleDomains);
		if (agentConfigs != null) values.put("agentConfigs", agentConfigs);
		// The values are set under the form key that ResourceUtil returns for this form.
		form.set(ResourceUtil.getFormKey(form), new ConfigValues(form, values), messages);
	}
}
