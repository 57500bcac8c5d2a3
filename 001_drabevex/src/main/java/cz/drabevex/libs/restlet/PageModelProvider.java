package cz.drabevex.libs.restlet;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.freemarker._TMethod;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.restlet.Request;
import org.restlet.Response;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateMethodModelEx;

/**
 * What every page gets: its locale ("locale", "lang"), the localization method "_T" over the
 * "messages" bundle of that locale and the method "messageKeys" giving the bundle's keys in order, the
 * application's root path ("root"), the page's name ("page": its path without the prefix and page
 * extension) and the request's query parameters ("params").
 */
public class PageModelProvider implements FreemarkerModelProvider {

	public static final String BUNDLE = "messages";

	private static final Utf8ResourceControl resourceControl = new Utf8ResourceControl();

	private final String pageExtension;
	private final String pathPrefix;
	private final LocaleProvider localeProvider;

	public PageModelProvider(String pageExtension, String pathPrefix, LocaleProvider localeProvider) {
		this.pageExtension = pageExtension;
		this.pathPrefix = pathPrefix;
		this.localeProvider = localeProvider;
	}

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		Locale locale = localeProvider != null ? localeProvider.getCurrentLocale() : null;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		model.put("locale", locale);
		model.put("lang", locale.getLanguage());
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, resourceControl);
		model.put("_T", new _TMethod(bundle));
		model.put("messageKeys", (TemplateMethodModelEx) args -> new TreeSet<>(bundle.keySet()));
		model.put("root", RequestUtils.getRootPath(request));
		model.put("page", pageName(request.getResourceRef().getRemainingPart(false, false)));
		model.put("params", request.getResourceRef().getQueryAsForm().getValuesMap());
	}

	private String pageName(String path) {
		String page = path != null ? path : "";
		if (page.startsWith("/")) {
			page = page.substring(1);
		}
		if (!pathPrefix.isEmpty() && page.startsWith(pathPrefix)) {
			page = page.substring(pathPrefix.length());
		}
		if (!pageExtension.isEmpty() && page.endsWith(pageExtension)) {
			page = page.substring(0, page.length() - pageExtension.length());
		}
		return page;
	}
}
