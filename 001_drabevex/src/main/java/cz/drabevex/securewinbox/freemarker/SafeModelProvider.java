/*
 * Puts the user service object from the safe service locator into the template model under the key
 * userInitialized.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.safe.service.SafeServiceLocator;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class SafeModelProvider implements FreemarkerModelProvider {

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		model.put("userInitialized", SafeServiceLocator.getInstance().getUserService());
	}

}
