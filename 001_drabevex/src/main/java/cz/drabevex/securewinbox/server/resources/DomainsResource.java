/*
 * REST endpoint for domains. GET and OPTIONS list them, limited to those the user may manage
 * unless the user is a config admin in the system domain. PUT and POST map a DomainForm to a
 * Domain, check permissions, save it and return the refreshed list. DELETE removes the domain
 * given by domainId after a permission check.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.DomainForm;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.WhiteBoxesStatus;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DomainsResource extends APIResourceBase
{
  @Resource protected DomainService  domainService;
  @Resource protected Config         config;


  @Get @Options
  public Representation listDomains()
  {
    List<Domain> domains = domainService.list();

    // A user sees every domain only with both the cfgAdmin flag and membership of the system
    // domain; anyone else gets the manageable set.
    if (ValueUtil.isNotTrue(currentUser().getCfgAdmin()) || !domainService.isSystemDomain(currentUser().getDomain()))
    {
      Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser());
      domains.removeIf(d -> !permittedDomains.contains(d.getId()));
    }

    putResult("domains", domains);
    return jsonResult();
  }


  @Put @Post
  public Representation saveDomain(Representation entity) throws AppException
  {
    Config form = new DomainForm(false, config);
    validateForm(form, entity);
    User cu = currentUser();

    Domain domain = domainFromForm(form);
    Set<Integer> permittedDomains = domainService.manageableDomainSet(cu);

    // A nonzero ID means an existing domain that must be manageable. A zero ID means a new domain,
    // which only users of the system domain may create.
    if (ValueUtil.isNotZero(domain.getId()) && !permittedDomains.contains(domain.getId()))
      throw new AccessDeniedException("You do not have permissions to modify domain '"+domain.getName()+"'");

    if (ValueUtil.isZero(domain.getId()) && !domainService.isSystemDomain(cu.getDomain()))
      throw new AccessDeniedException("You do not have permissions to create domain");

    Set<String> agentConfigs = null;
    // For everyone else agentConfigs stays null when passed to domainService.save. System-domain
    // config admins always pass a set, which is empty when toSet yields null.
    if (SwbRole.isCfgAdmin(cu) && domainService.isSystemDomain(cu.getDomain()))
    {
      agentConfigs = StringList.toSet(form.getValues("agentConfigs"));
      if (agentConfigs == null)
        agentConfigs = Collections.<String>emptySet();
    }

    Set<String> visibleDomains = StringList.toSet(form.getValues("visibleDomains"));
    if (visibleDomains == null)
      visibleDomains = Collections.<String>emptySet();

    // With the test parameter, only validation and the permission checks run, and nothing is
    // saved.
    if (!ResourceUtil.hasParam(getReference(), "test"))
    {
      domainService.save(domain, visibleDomains, agentConfigs, form.getCaseExactValueSet(DomainForm.USERTAGS));

      // After a save, the domain's white-box admin status adds at most one warning.
      WhiteBoxesStatus status = userService.getWhiteBoxesStatus(domain.getId());
      if (status == WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT)
        messages.addWarning("m:warning.whitebox.insufficient.admins");
      else if (status == WhiteBoxesStatus.ADMINS_NEED_ADD)
        messages.addWarning("m:warning.whitebox.need.new.admins");
      else if (status == WhiteBoxesStatus.ADMINS_NEED_INITIALIZE)
        messages.addWarning("m:warning.whitebox.has.new.admins");
      messages.addSuccess(Localized.msg("m:domains.saved", new Object[] { domain.getName() }));
    }
    return listDomains();
  }


  @Delete
  public Representation deleteDomain() throws AppException
  {
    Integer domainId = ResourceUtil.idAttr(getRequest(), "domainId");
    Domain domain = domainService.load(domainId);

    Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser());

    // The domain is loaded before the check so that its name is available to both the error and
    // the success message.
    if (!permittedDomains.contains(domainId))
      throw new AccessDeniedException("You do not have permissions to delete domain '"+domain.getName()+"'");

    domainService.delete(domainId);
    messages.addSuccess(Localized.msg("m:domains.removed", new Object[] { domain.getName() }));
    return jsonResult();
  }


  /**
   * Starts from the stored domain when the form carries a nonzero ID, and otherwise from a fresh
   * one.
   */
  private Domain domainFromForm(Config form)
  {
    Integer id = form.getInt("id");

    Domain domain;

    if (ValueUtil.isNotZero(id))
      domain = domainService.load(id);
    else
      domain = domainService.newDomain();

    domain.setName(form.get("name"));
    domain.setDescription(form.get("description"));
    domain.setDomainName(form.get("domainName"));
    domain.setLocale(form.get("lang"));

    domain.setPasswordPattern(form.get("passwordPattern"));

    domain.setOfficerQuorumTarget(form.getInt(DomainForm.OFFICER_QUORUM));
    domain.setMinimumOfficerCount(form.getInt(DomainForm.MINIMUM_OFFICER_COUNT));
    domain.setDesiredOfficerCount(form.getInt(DomainForm.DESIRED_OFFICER_COUNT));

    domain.setEnabled(form.getBoolean("enabled"));
    domain.setPrivateBox(form.getBoolean("privateBox"));
    domain.setEnableSharing(form.getBoolean("enableSharing"));

    // permission bit masks for the box ACL
    int perms = 0;
    // The ticked masks are OR-ed together. For example, read plus create gives 0x102 | 0x10 =
    // 0x112, and nothing ticked gives 0.
    if (form.getBoolean("readPerm"))
      perms |= 0x102;
    if (form.getBoolean("createPerm"))
      perms |= 0x10;
    if (form.getBoolean("writePerm"))
      perms |= 0x204;
    if (form.getBoolean("deletePerm"))
      perms |= 0xe0;
    if (form.getBoolean("grantPerm"))
      perms |= 8;
    if (form.getBoolean("createPrivatePerm"))
      perms |= 0x400;

    // The mask is passed through Permissions to get the ACL value stored on the domain.
    domain.setBoxAcl(Permissions.get(perms).getAcl());

    return domain;
  }
}
