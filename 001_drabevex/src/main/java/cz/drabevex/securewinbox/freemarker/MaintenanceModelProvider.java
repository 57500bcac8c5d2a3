/*
 * Exposes database record counts to a template: users and safeboxes are each reported as their
 * stored count minus one, and accounts as stored.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.service.SafeServiceLocator;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Provides statistics about the database
 */
public class MaintenanceModelProvider implements FreemarkerModelProvider {
	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		SafeServiceLocator locator = SafeServiceLocator.getInstance();
		ModelAccessor dao = locator.getDao();

		// Example: three stored users give a userCount of 2.
		model.put("userCount", dao.userById.count() - 1);
		model.put("safeboxCount", dao.safeBoxById.count() - 1);
		model.put("accountCount", dao.accountById.count());
	}
}
