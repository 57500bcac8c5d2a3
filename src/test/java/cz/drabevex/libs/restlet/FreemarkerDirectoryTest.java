package cz.drabevex.libs.restlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.freemarker.TemplateService;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Language;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;

import freemarker.template.SimpleHash;

/**
 * A registered page of the home folder is rendered from its template with the application's data
 * model, in the locale the request asks for.
 */
public class FreemarkerDirectoryTest {

	private Response get(String page, String acceptLanguage) throws Exception {
		SimpleHash dataModel = new SimpleHash();
		dataModel.put("appname", "SecureAnyBox");
		dataModel.put("currentUserFullName", "Jana Nová");
		FreemarkerDirectory dir = new FreemarkerDirectory(new Context(), new File("home/static").toURI().toString(),
				new LocaleProvider(Locale.ENGLISH), TemplateService.createFreemarkerConfig("home/dynamic"), dataModel, true);
		dir.register("welcome.page");
		Application app = new Application(new Context());
		app.setInboundRoot(dir);
		app.start();
		Request request = new Request(Method.GET, new Reference(new Reference("http://localhost/static/"), "http://localhost/static/" + page));
		request.setRootRef(new Reference("http://localhost"));
		if (acceptLanguage != null) {
			request.getClientInfo().getAcceptedLanguages().add(new Preference<>(Language.valueOf(acceptLanguage)));
		}
		Response response = new Response(request);
		Response.setCurrent(response);
		app.handle(request, response);
		return response;
	}

	@Test
	public void pageRendersItsModelInTheRequestedLocale() throws Exception {
		Response r = get("welcome.page?lang=cs", "de");
		assertEquals(Status.SUCCESS_OK, r.getStatus());
		String html = r.getEntity().getText();
		assertTrue(html, html.contains("Vítejte, Jana Nová.") && html.contains("SecureAnyBox") && html.contains("lang=\"cs\""));
		html = get("welcome.page", "de").getEntity().getText();
		assertTrue(html, html.contains("Willkommen, Jana Nová."));
	}

	@Test
	public void unregisteredPageIsNotServed() throws Exception {
		assertEquals(Status.CLIENT_ERROR_NOT_FOUND, get("stations.page", null).getStatus());
	}
}
