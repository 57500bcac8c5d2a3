/*
 * Routes each request under the folder by its remaining path: a registered path is read from disk
 * as a UTF-8 FreeMarker template and rendered through FreemarkerResource.render with that page's
 * providers, while any other path falls through to Directory's static serving. The register
 * methods fill the same map that handle reads on every request. With registeredOnly, an
 * unregistered path ending in ".page" gets 404 instead of being sent as raw template text.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Directory;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

/**
 * A folder of static files whose registered pages are FreeMarker templates: a registered page is
 * rendered (in the request's locale, with the page model and its providers' models), any other
 * file is served as it is. With {@code registeredOnly}, an unregistered page (".page") is not
 * found.
 */
public class FreemarkerDirectory extends Directory {

	private static final String PAGE_EXTENSION = ".page";

	private final File root;
	private final LocaleProvider localeProvider;
	private final Configuration freemarkerConfig;
	private final TemplateHashModel dataModel;
	private final boolean registeredOnly;
	/**
	 * Keys are paths relative to the folder without a leading slash, such as "admin/config.page";
	 * a key with an empty list still marks the page as a template.
	 */
	private final Map<String, List<FreemarkerModelProvider>> pages = new HashMap<>();

	public FreemarkerDirectory(Context context, String rootUri, LocaleProvider localeProvider,
			Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this(context, rootUri, localeProvider, freemarkerConfig, dataModel, false);
	}

	public FreemarkerDirectory(Context context, String rootUri, LocaleProvider localeProvider,
			Configuration freemarkerConfig, TemplateHashModel dataModel, boolean registeredOnly) {
		super(context, rootUri);
		// rootUri has to be a file URI, since new File(URI) rejects other forms, and registered
		// templates are read straight from this folder rather than through Directory.
		this.root = new File(URI.create(rootUri));
		this.localeProvider = localeProvider;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
		this.registeredOnly = registeredOnly;
	}

	public String getPageExtension() {
		return PAGE_EXTENSION;
	}

	public FreemarkerDirectory register(String page) {
		// computeIfAbsent keeps the providers of an earlier registration of the same page.
		pages.computeIfAbsent(page, k -> new ArrayList<>());
		return this;
	}

	public FreemarkerDirectory register(String page, FreemarkerModelProvider provider) {
		// Repeated calls for one page append providers, which later run in the order they were
		// added.
		pages.computeIfAbsent(page, k -> new ArrayList<>()).add(provider);
		return this;
	}

	@Override
	public void handle(Request request, Response response) {
		String page = request.getResourceRef().getRemainingPart(false, false);
		// Every leading slash is stripped, so "/a.page" and "//a.page" both match the key
		// "a.page".
		while (page.startsWith("/")) {
			page = page.substring(1);
		}
		List<FreemarkerModelProvider> providers = pages.get(page);
		if (providers == null) {
			// For example, with registeredOnly an unregistered "secret.page" gives 404, while
			// "app.js" is still served by Directory.
			if (registeredOnly && page.endsWith(PAGE_EXTENSION)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return;
			}
			super.handle(request, response);
			return;
		}
		// The method check applies only to registered pages; other paths are left to Directory.
		if (!Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())) {
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		File file = new File(root, page);
		if (!file.isFile()) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		// The template is parsed again on each request, so edits show at once; it is named by
		// page, from which render takes the extension, giving ".page" for "config.page".
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			Template template = new Template(page, reader, freemarkerConfig, "UTF-8");
			Locale locale = FreemarkerResource.currentLocale(localeProvider);
			org.restlet.Application app = org.restlet.Application.getCurrent();
			// The type is looked up by the extension after the last dot; when there is no current
			// application or the service knows no type, text/html is used.
			MediaType mediaType = app != null ? app.getMetadataService().getMediaType(page.substring(page.lastIndexOf('.') + 1)) : null;
			// The list is passed read-only, so render cannot change the registered providers.
			Representation entity = FreemarkerResource.render(template, locale,
					mediaType != null ? mediaType : MediaType.TEXT_HTML, dataModel,
					Collections.unmodifiableList(providers), request, response);
			// render returns null after already setting 500, so that status is left as it is.
			if (entity != null) {
				response.setEntity(entity);
				response.setStatus(Status.SUCCESS_OK);
			}
		} catch (IOException e) {
			// Covers failures opening or parsing the template file.
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
		}
	}
}
