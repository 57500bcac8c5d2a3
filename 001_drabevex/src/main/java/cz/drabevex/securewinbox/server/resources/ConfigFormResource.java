/*
 * Returns the form definition for the config section named by the request's section attribute,
 * built by ResourceUtil from the shared config and the current request's secure-config password,
 * if one is set.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConfigFormResource extends APIResourceBase
{
  @Resource private Config       config;

  @Resource private SecureConfig secureConfig;


  @Get
  public Representation getConfigForm() throws AppException
  {
    String sectionId = ResourceUtil.stringAttr(getRequest(), "section");
    char[] passwordChars = getPasswordChars();
    return ResourceUtil.createFormDefinition(config, passwordChars, sectionId);
  }


  /**
   * Converts the request's secure-config password to a char array, passing null on when there is
   * none.
   */
  private char[] getPasswordChars()
  {
    String configPassword = secureConfig.getSCPassword(getRequest());
    char[] passwordChars;
    if (configPassword != null)
      passwordChars = configPassword.toCharArray();
    else
      passwordChars = null;
    return passwordChars;
  }
}
