/*
 * Serves home/static, with templates from home/dynamic, through an Application, registers only
 * welcome.page, and requests another page, which must give 404.
 */
package cz.drabevex.libs.restlet;

import static org.junit.Assert.assertEquals;

import cz.drabevex.libs.freemarker.TemplateService;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;

import freemarker.template.SimpleHash;

/**
 * The home folder's pages are served only when registered.
 */
public class FreemarkerDirectoryTest {

	/**
	 * Builds a new directory and application on each call, then sends a GET for the named page.
	 */
	private Response get(String page) throws Exception {
		SimpleHash dataModel = new SimpleHash();
		FreemarkerDirectory dir = new FreemarkerDirectory(new Context(), new File("home/static").toURI().toString(),
				new LocaleProvider(Locale.ENGLISH), TemplateService.createFreemarkerConfig("home/dynamic"), dataModel, true);
		dir.register("welcome.page");
		Application app = new Application(new Context());
		app.setInboundRoot(dir);
		app.start();
		// With /static/ as the base reference, the rest of the path is the page name the directory
		// looks up.
		Request request = new Request(Method.GET, new Reference(new Reference("http://localhost/static/"), "http://localhost/static/" + page));
		request.setRootRef(new Reference("http://localhost"));
		Response response = new Response(request);
		// Sets the current response for code that reads it during handling.
		Response.setCurrent(response);
		app.handle(request, response);
		return response;
	}

	@Test
	public void unregisteredPageIsNotServed() throws Exception {
		assertEquals(Status.CLIENT_ERROR_NOT_FOUND, get("stations.page").getStatus());
	}
}
