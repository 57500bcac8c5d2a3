/*
 * Puts the LDAP service's connector list into a FreeMarker model under connectors; the service
 * arrives by @Resource field injection, so provide needs that injection done first.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.ldap.LDAPService;

import freemarker.template.SimpleHash;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Provider Ldap connectors
 */
public class ConnectorsModelProvider implements FreemarkerModelProvider {

  @Resource
  private LDAPService ldapService;

  @Override
  public void provide(Request request, Response response, SimpleHash model) {
    model.put("connectors", ldapService.getConnectors());
  }
}
