/*
 * REST endpoint for one config section, named by the section attribute. GET returns its current
 * form values, POST validates submitted JSON and stores it unless the test parameter is present,
 * and DELETE removes a section instance. For the swb template, DomainService keeps per-domain
 * agent config entries in step: one is added when the template itself is saved and removed when an
 * instance is deleted. Messages accumulate in the inherited messages object that jsonResult
 * returns.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConfigResource extends APIResourceBase
{
  private static final Logger log = LoggerFactory.getLogger(ConfigResource.class);

  @Resource private Config         config;
  @Resource private SecureConfig   secureConfig;
  @Resource private ServerControlProvider server;
  @Resource private DomainService domainService;


  @Get
  public Representation getConfigFormValues() throws AppException
  {
    String sectionId = ResourceUtil.stringAttr(getRequest(), "section");
    return ResourceUtil.createFormValues(config, sectionId);
  }


  @Post
  public Representation saveConfig(Representation entity) throws ConfigValueException, AppException
  {
    String sectionId = ResourceUtil.stringAttr(getRequest(), "section");

    Map<String, Object> data = ResourceUtil.parseJSON(entity);
    ConfigSection cs = config.getSection(sectionId);
    ConfigValues newConfigValues = new ConfigValues(config, cs, data);

    // An instance section is validated under its source template's key, so instances of the swb
    // template get the password check in validateForm. A section with no template uses its own id.
    String templateId = cs.getSrcTemplate() != null ? cs.getSrcTemplate().getKey() : sectionId;

    validateForm(templateId, sectionId, newConfigValues);

    // With the test parameter, the request only validates and returns the messages, leaving the
    // config and the domain untouched.
    if (!ResourceUtil.hasParam(getReference(), "test"))
    {
      server.setRestartReason(null);

      // Saving the swb template creates an instance whose name, read from the instance ID key of
      // the submitted values, is registered as an agent config of the current user's domain before
      // the config is written.
      if ("swb".equals(sectionId) && cs.isTemplate())
      {
        Integer domainId = currentUser().getDomain();
        String agentName = newConfigValues.get(cs.getInstanceIDKey());
        domainService.addAgentConfig(domainId, agentName);
      }

      config.set(sectionId, newConfigValues, messages);
      log.info(RequestUtils.getUserInfo(getRequest())+": updated '"+sectionId+"' configuration: '"+newConfigValues+"'");
    }
    return jsonResult();
  }


  @Delete
  public Representation deleteSectionInstance() throws AppException, ConfigInvalidException
  {
    String sectionId = ResourceUtil.stringAttr(getRequest(), "section");
    ConfigSection cs = config.getSection(sectionId);

    // The section object was fetched first, so its template and instance ID can still be read
    // after removal.
    config.removeSection(sectionId);

    String templateId = cs.getSrcTemplate().getKey();

    if ("swb".equals(templateId))
    {
      Integer domainId = currentUser().getDomain();
      String agentName = cs.getInstanceID();
      domainService.deleteAgentConfig(domainId, agentName);
    }

    messages.addSuccess("m:config.section.removed");
    return jsonResult();
  }


  /**
   * Runs the generic section validation, then, for the swb template, checks the encryption
   * password against the secure config. Either failure throws FormValidationException, which stops
   * saveConfig before anything is stored.
   */
  private void validateForm(String templateId, String sectionId, ConfigValues values) throws FormValidationException
  {
    boolean validForm = config.validate(sectionId, values, messages);
    if (!validForm)
    {
      log.error("error validating config section "+sectionId);
      throw new FormValidationException();
    }
    if ("swb".equals(templateId))
    {
      char[] encryptionPasswd = config.getEncryptionPassword(sectionId, values, messages);
      // When no encryption password is obtained, the password check is skipped.
      if (encryptionPasswd != null)
      {
        boolean validPasswd = secureConfig.checkPassword(encryptionPasswd);
        if (!validPasswd)
        {
          ConfigSection sc = config.getSection(sectionId);
          messages.addError(sc.getEncryptionPasswordKey(), "Invalid password").t(sc.getResourcePrefix()+"err.invalidpass", new Object[0]);
          log.error("invalid encryption password, section="+sectionId);
          throw new FormValidationException();
        }
      }
    }
  }
}
