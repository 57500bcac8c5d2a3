/*
 * Writes a one-line template into a temporary folder and renders it with an empty data model. The
 * template refers to name, which the model lacks, and the expected 500 shows that the resource
 * turns the rendering failure into a server error.
 */
package cz.drabevex.libs.restlet;

import static org.junit.Assert.assertEquals;

import cz.drabevex.libs.freemarker.TemplateService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

import freemarker.template.SimpleHash;

public class FreemarkerResourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTemplateThatFailsWhileRenderingGivesAServerError() throws Exception {
		// The template itself parses; only rendering fails, because name is not in the empty
		// SimpleHash.
		Files.write(tmp.newFile("page.ftl").toPath(), "Hello ${name}".getBytes(StandardCharsets.UTF_8));
		FreemarkerResource resource = new FreemarkerResource("page.ftl", MediaType.TEXT_HTML, new LocaleProvider(Locale.ENGLISH),
				TemplateService.createFreemarkerConfig(tmp.getRoot().getPath()), new SimpleHash());
		Request request = new Request(Method.GET, "http://localhost/page");
		Response response = new Response(request);
		// The current response must be set before handle, as for the other resources.
		Response.setCurrent(response);
		resource.handle(request, response);
		assertEquals(Status.SERVER_ERROR_INTERNAL, response.getStatus());
	}
}
