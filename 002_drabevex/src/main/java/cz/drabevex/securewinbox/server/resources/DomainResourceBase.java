/*
 * Builds the domain edit form and maps between it and the Domain record. domainForm defines
 * fields, defaults and validators and calls init. domainToForm fills a form from a stored Domain
 * plus optional name lists. domainFromForm copies a submitted form onto either the stored Domain
 * or a new one. All three use the same field names, so a renamed field must change in each.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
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

    @Resource
    protected DomainService domainService;

    protected Config domainForm() {
        Config form = new Config("domains.");
        ConfigSection sec = form.newSection("edit.form");
        ConfigValue val;

        // The default id of 0 is what domainFromForm treats as a new domain.
        sec.add("id", 0).setFieldClass("stealth");
        sec.add("name").setRequired();
        sec.add("description", "");
        sec.add("visibleDomains").setMultivalue().setItemClass("domain.instances");

        // agentConfigs becomes read-only unless the current user passes SwbRole.isCfgAdmin.
        val = sec.add("agentConfigs").setMultivalue().setItemClass("agentConfig.instances");
        if (!SwbRole.isCfgAdmin(currentUser()))
            val.setReadOnly();

        sec.add("passwordPattern", "").setExample("CVCVdddCVCCVdC");
        sec.addValidator(new PasswordGeneratorPatternValidator("passwordPattern"));
        // The default of 2 is also the validator's lower bound; the upper bound is
        // Integer.MAX_VALUE.
        sec.add("whiteboxAdminThreshold", 2);
        sec.addValidator(new IntValueValidator("whiteboxAdminThreshold", 2, Integer.MAX_VALUE));

        // This is shown as TextDisplay and never read back; domainToForm fills it with the
        // threshold plus one.
        val = sec.add("whiteboxAdminCount", 3);
        val.setEditorType("TextDisplay");

        sec.add("enabled", true);

        form.init();
        return form;
    }

    protected Domain domainFromForm(Config formDef) {
        Domain domain;
        long id = formDef.getLong("id");

        // With id 0 a fresh Domain is built. Otherwise the long id is narrowed to int, the stored
        // record is loaded, and its fields are replaced by the form values below.
        if (ValueUtil.isNotZero(id)) {
            domain = domainService.get((int) id);
        } else {
            domain = new Domain();
        }

        domain.setEnabled(formDef.getBoolean("enabled"));
        domain.setName(formDef.get("name"));
        domain.setDescription(formDef.get("description"));
        domain.setPasswordPattern(formDef.get("passwordPattern"));
        // The quorum target and the quorum are both set from the one whiteboxAdminThreshold
        // field.
        domain.setOfficerQuorumTarget(formDef.getInt("whiteboxAdminThreshold"));
        domain.setOfficerQuorum(formDef.getInt("whiteboxAdminThreshold"));
        // The box ACL is fixed at 4, whatever the form holds.
        domain.setBoxAcl(4);
        return domain;
    }

    protected void domainToForm(Config form, Domain domain, List<String> visibleDomains, List<String> agentConfigs) throws ConfigValueException {
        Map<String, Object> values = new HashMap<String, Object>();

        values.put("enabled", domain.getEnabled());
        values.put("id", domain.getId());
        values.put("name", domain.getName());
        values.put("description", domain.getDescription());
        values.put("passwordPattern", domain.getPasswordPattern());
        values.put("whiteboxAdminThreshold", domain.getOfficerQuorumTarget());
        // Derived from the quorum target, for example 2 + 1 = 3.
        values.put("whiteboxAdminCount", domain.getOfficerQuorumTarget() + 1);

        // A null list leaves its key out of the map, so the form gets no value for that field.
        if (visibleDomains != null)
            values.put("visibleDomains", visibleDomains);
        if (agentConfigs != null)
            values.put("agentConfigs", agentConfigs);

        // The values are wrapped for this form and stored under the key ResourceUtil.getFormKey
        // derives from it, with messages passed along.
        form.set(ResourceUtil.getFormKey(form), new ConfigValues(form, values), messages);
    }

}
