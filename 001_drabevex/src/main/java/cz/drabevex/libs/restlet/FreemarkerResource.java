/*
 * Serves one named template, loaded through the FreeMarker configuration in the current locale,
 * for GET and HEAD only; the static render and currentLocale are shared with FreemarkerDirectory.
 * render fills the model of a CompositeTemplateModel built over the data model, first with a
 * PageModelProvider and then with each registered provider, renders the whole page into a string
 * and wraps it as a UTF-8 entity. Any template failure becomes a 500 with no entity.
 */
package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

/**
 * A virtual page: one FreeMarker template (from the configuration's templates folder) rendered in
 * the request's locale with the page model and the models of the registered providers over the
 * application's data model.
 */
public class FreemarkerResource extends Restlet {

	private final String templateName;
	private final MediaType mediaType;
	private final LocaleProvider localeProvider;
	private final Configuration freemarkerConfig;
	private final TemplateHashModel dataModel;
	/**
	 * Providers run in the order added, after the page model, so a later value for the same key
	 * replaces an earlier one in the SimpleHash.
	 */
	private final List<FreemarkerModelProvider> providers = new ArrayList<>();

	public FreemarkerResource(String templateName, MediaType mediaType, LocaleProvider localeProvider,
			Configuration freemarkerConfig, TemplateHashModel dataModel) {
		this.templateName = templateName;
		this.mediaType = mediaType;
		this.localeProvider = localeProvider;
		this.freemarkerConfig = freemarkerConfig;
		this.dataModel = dataModel;
	}

	/**
	 * Returns this so registrations can be chained.
	 */
	public FreemarkerResource register(FreemarkerModelProvider provider) {
		providers.add(provider);
		return this;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		if (!Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())) {
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		try {
			Locale locale = currentLocale(localeProvider);
			// A template that cannot be found or read throws IOException here, which is answered
			// with 500.
			Template template = freemarkerConfig.getTemplate(templateName, locale, "UTF-8");
			response.setEntity(render(template, locale, mediaType, dataModel, providers, request, response));
			// render returns null after setting 500 itself; only a rendered entity sets 200.
			if (response.getEntity() != null) {
				response.setStatus(Status.SUCCESS_OK);
			}
		} catch (IOException e) {
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
		}
	}

	/**
	 * Falls back to the JVM default when there is no provider or it returns null, as
	 * LocaleProvider does when its own default is null.
	 */
	static Locale currentLocale(LocaleProvider localeProvider) {
		Locale locale = localeProvider != null ? localeProvider.getCurrentLocale() : null;
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * Builds the page's model and renders the template now, while the request's session is
	 * current; a failure gives a 500 and no entity.
	 */
	static Representation render(final Template template, final Locale locale, MediaType mediaType,
			TemplateHashModel dataModel, List<FreemarkerModelProvider> providers, Request request, Response response) {
		final CompositeTemplateModel model = new CompositeTemplateModel(dataModel);
		// The page model gets the template's extension, such as ".ftl" for "home.ftl", an empty
		// prefix and a fixed LocaleProvider, so its "locale" and "_T" use exactly the locale the
		// page is rendered in instead of working it out from the request again.
		PageModelProvider pageModel = new PageModelProvider(pageExtension(template.getName()), "", new LocaleProvider(locale) {
			@Override
			public Locale getCurrentLocale() {
				return locale;
			}
		});
		// The page model goes in first, so any provider can replace keys such as "page" or "lang".
		pageModel.provide(request, response, model.getModel());
		for (FreemarkerModelProvider p : providers) {
			p.provide(request, response, model.getModel());
		}
		// Rendering into memory first turns a template error into a 500 before any byte is sent.
		final StringWriter out = new StringWriter();
		try {
			Environment env = template.createProcessingEnvironment(model, out);
			// Setting the locale on the environment makes number and date formatting follow the
			// request's locale.
			env.setLocale(locale);
			env.process();
		} catch (TemplateException | IOException e) {
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
			return null;
		}
		// write only copies the finished text, so writing the entity cannot fail on the template.
		WriterRepresentation rep = new WriterRepresentation(mediaType) {
			@Override
			public void write(Writer writer) throws IOException {
				writer.write(out.toString());
			}
		};
		// Declaring UTF-8 makes the writer encode the text to match the charset sent to the
		// client.
		rep.setCharacterSet(org.restlet.data.CharacterSet.UTF_8);
		return rep;
	}

	/**
	 * Gives the extension with its dot, such as ".ftl" for "mail/home.ftl", or "" for a name
	 * without a dot.
	 */
	private static String pageExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot != -1 ? name.substring(dot) : "";
	}
}
