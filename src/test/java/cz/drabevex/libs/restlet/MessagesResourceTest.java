/*
 * Attaches two FreemarkerResources on the application's routes, one for the JavaScript messages
 * with the locale in the file name and one for the JSON API with the locale as the last segment.
 * It compares their output with the "messages" bundle loaded as UTF-8. Each request states a
 * German preference, so matching the route's locale shows that the route decides.
 */
package cz.drabevex.libs.restlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.freemarker.TemplateService;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.routing.Router;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;

/**
 * The message script and the messages JSON, on their routes, give the whole bundle of the locale
 * the route names, whatever language the client prefers.
 */
public class MessagesResourceTest {

	/**
	 * Each call builds a fresh router, and the base reference is set so the {id} and {locale}
	 * variables come from the path below the host root. A status other than 200 fails with the
	 * status text as the message.
	 */
	private String get(String path) throws Exception {
		Configuration cfg = TemplateService.createFreemarkerConfig("home/dynamic");
		LocaleProvider locales = new LocaleProvider(Locale.ENGLISH);
		Router router = new Router(new Context());
		router.attach("/static/js/messages_{id}.js", new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, locales, cfg, new SimpleHash()));
		router.attach("/public/api/messages/{locale}", new FreemarkerResource("messages_json.ftl", MediaType.APPLICATION_JSON, locales, cfg, new SimpleHash()));
		Request request = new Request(Method.GET, "http://localhost" + path);
		request.getResourceRef().setBaseRef("http://localhost");
		// German is neither of the locales the routes ask for, so it must not win.
		request.getClientInfo().getAcceptedLanguages().add(new Preference<>(Language.valueOf("de")));
		Response response = new Response(request);
		Response.setCurrent(response);
		router.handle(request, response);
		assertEquals(response.getStatus().toString(), 200, response.getStatus().getCode());
		return response.getEntity().getText();
	}

	private static Map<String, String> bundle(String lang) {
		// Utf8ResourceControl reads the properties as UTF-8, so non-ASCII Czech values compare
		// equal to the rendered text.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(lang), new Utf8ResourceControl());
		return bundle.keySet().stream().collect(Collectors.toMap(k -> k, bundle::getString));
	}

	@Test
	public void routeLocalePicksTheWholeBundle() throws Exception {
		String js = get("/static/js/messages_cs.js");
		Map<String, String> cs = bundle("cs");
		// Every Czech key must appear as a quoted key followed by a colon, and the value of
		// login.title is checked exactly.
		for (String key : cs.keySet()) {
			assertTrue(key, js.contains("\"" + key + "\": "));
		}
		assertTrue(js, js.contains("\"login.title\": \"" + cs.get("login.title") + "\""));
		// The JSON parsed into a Map must equal the English bundle, with no key missing or added.
		assertEquals(bundle("en"), new ObjectMapper().readValue(get("/public/api/messages/en"), Map.class));
	}
}
