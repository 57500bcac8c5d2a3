/*
 * Builds the domain edit form for GET requests. domainForm loads the domain from the optional
 * domainId attribute. With no domain it returns a creation form with read, create and write ticked
 * and System as the visible domain. Otherwise it checks that the user may manage the domain, fills
 * the form with domainToForm and adjusts which fields are shown. ResourceUtil turns the resulting
 * Config into a form definition.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.DomainForm;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.utils.FormUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DomainFormResource extends APIResourceBase
{
  /**
   * Default visible-domain list for a new domain, joined with commas by Multivalue.make.
   */
  private static final String[]      DEFAULT_DOMAINS_ARRAY = { "System" };
  private static final List<String>  DEFAULT_DOMAINS = Arrays.asList(DEFAULT_DOMAINS_ARRAY);

  @Resource protected SecureConfig   secureConfig;
  @Resource protected DomainService  domainService;
  @Resource protected Config         config;


  @Get
  public Representation getDomainForm() throws AppException, ConfigValueException
  {
    // The attribute is optional; when it is absent, null is passed as is to getReadOnly.
    Integer domainId = ResourceUtil.idAttr(getRequest(), "domainId", null);
    Config form = domainForm(domainId);
    return ResourceUtil.createFormDefinition(form);
  }


  private Config domainForm(Integer domainId) throws ConfigValueException
  {
    ReadOnlyDomain domain = domainService.getReadOnly(domainId);
    // Only an existing domain is checked here. The right to create a domain is checked later, in
    // DomainsResource.saveDomain.
    if (domain != null && !domainService.manageableDomainSet(currentUser()).contains(domain.getId()))
      throw new AccessDeniedException("You do not have permissions to view domain id " + domainId);
    // The first argument is true exactly when no domain was found.
    Config form = new DomainForm(domain == null, config);
    User cu = currentUser();

    if (domain != null)
    {
      List<String> visibleDomains = domainService.getVisibleDomainNames(domain.getId());
      List<String> agentConfigs = domainService.getAgentConfigs(domain.getId());
      // The agent config list is shown only to config admins of the system domain, the same test
      // DomainsResource applies before saving that list.
      if (SwbRole.isCfgAdmin(cu) && domainService.isSystemDomain(cu.getDomain()))
        form.getValue("agentConfigs").setDisplayed();
      domainToForm(form, domain, visibleDomains, agentConfigs);

      // The enabled field is hidden when editing the system domain.
      if (domainService.isSystemDomain(domain.getId()))
        form.getValue("enabled").setHidden();
    }
    else
    {
      form.set("readPerm", FormUtil.TRUE);
      form.set("createPerm", FormUtil.TRUE);
      form.set("writePerm", FormUtil.TRUE);
      form.set("visibleDomains", Multivalue.make(DEFAULT_DOMAINS, ','));
    }
    return form;
  }


  /**
   * Copies the domain's fields into a map keyed by form field names and stores it under the form's
   * key. Null lists are left out of the map.
   */
  protected void domainToForm(Config form, ReadOnlyDomain domain, List<String> visibleDomains, List<String> agentConfigs) throws ConfigValueException
  {
    Map<String, Object> values = new HashMap<>();

    values.put("id", domain.getId());
    values.put("name", domain.getName());
    values.put("description", domain.getDescription());
    values.put("domainName", domain.getDomainName());
    values.put("lang", domain.getLocale());
    values.put("enabled", domain.getEnabled());
    values.put("privateBox", domain.getPrivateBox());

    values.put("passwordPattern", domain.getPasswordPattern());

    values.put(DomainForm.OFFICER_QUORUM, domain.getOfficerQuorumTarget());
    values.put(DomainForm.MINIMUM_OFFICER_COUNT, domain.getMinimumOfficerCount());
    values.put(DomainForm.DESIRED_OFFICER_COUNT, domain.getDesiredOfficerCount());

    values.put("enableSharing", domain.getEnableSharing());

    if (visibleDomains != null)
      values.put("visibleDomains", visibleDomains);

    if (agentConfigs != null)
      values.put("agentConfigs", agentConfigs);

    // Turns the box ACL into six boolean flags, the reverse of the masks that
    // DomainsResource.domainFromForm builds.
    Permissions perms = Permissions.get(domain.getBoxAcl());
    values.put("readPerm", perms.canRead());
    values.put("createPerm", perms.canCreate());
    values.put("writePerm", perms.canModify());
    values.put("deletePerm", perms.canDelete());
    values.put("grantPerm", perms.canGrant());
    values.put("createPrivatePerm", perms.canCreatePrivate());

    // The whole map is set in one call, which reports into messages and may throw
    // ConfigValueException up through getDomainForm.
    form.set(ResourceUtil.getFormKey(form), new ConfigValues(form, values), messages);
  }
}
