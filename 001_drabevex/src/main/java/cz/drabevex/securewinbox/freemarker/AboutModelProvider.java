/*
 * Fills a FreeMarker template model with license check results: each provide call runs the license
 * service's check and exposes the collected messages under licenseMessages.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.services.LicenseService;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Poskytuje informace o Licencich
 */
public class AboutModelProvider implements FreemarkerModelProvider {
  private final LicenseService licenseStatus;

  public AboutModelProvider(LicenseService licenseStatus) {
    this.licenseStatus = licenseStatus;
  }

  @Override
  public void provide(Request request, Response response, SimpleHash model) {
    // A fresh collector per call keeps messages from earlier requests out of this model.
    Messages msg = new Messages();
    licenseStatus.checkLicenses(msg);
    model.put("licenseMessages", msg.getMessages());
  }
}
