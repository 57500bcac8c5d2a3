package cz.drabevex.libs.freemarker;

import org.restlet.Request;
import org.restlet.Response;

import freemarker.template.SimpleHash;

/**
 * Puts what one page needs into its FreeMarker model before the page is rendered.
 */
public interface FreemarkerModelProvider {

	void provide(Request request, Response response, SimpleHash model);
}
