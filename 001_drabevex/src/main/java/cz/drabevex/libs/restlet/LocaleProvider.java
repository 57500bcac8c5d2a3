package cz.drabevex.libs.restlet;

import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.data.Language;
import org.restlet.data.Preference;

/**
 * Finds the locale of the current request: the "lang" query parameter (or a "locale" or "id"
 * attribute of the route, as in "/messages/{locale}" and "/static/js/messages_{id}.js"), then the
 * current user's own locale ({@link #getCurrentUserLocale()}), then the client's preferred
 * language, else the default locale given to the constructor (which may be null).
 */
public class LocaleProvider {

	public static final String LANG_PARAM = "lang";

	private final Locale defaultLocale;

	public LocaleProvider(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	public Locale getCurrentLocale() {
		Request request = Request.getCurrent();
		if (request != null && request.getResourceRef() != null && request.getResourceRef().getQuery() != null) {
			String lang = request.getResourceRef().getQueryAsForm().getFirstValue(LANG_PARAM);
			if (lang != null && !lang.trim().isEmpty()) {
				return Locale.forLanguageTag(lang.trim().replace('_', '-'));
			}
		}
		Object routeLocale = request != null ? request.getAttributes().get("locale") : null;
		if (routeLocale == null && request != null) {
			routeLocale = request.getAttributes().get("id");
		}
		if (routeLocale instanceof String && !((String) routeLocale).trim().isEmpty()) {
			return Locale.forLanguageTag(((String) routeLocale).trim().replace('_', '-'));
		}
		String userLocale = getCurrentUserLocale();
		if (userLocale != null && !userLocale.trim().isEmpty()) {
			return Locale.forLanguageTag(userLocale.trim().replace('_', '-'));
		}
		if (request != null && request.getClientInfo() != null) {
			List<Preference<Language>> languages = request.getClientInfo().getAcceptedLanguages();
			if (languages != null && !languages.isEmpty()) {
				Preference<Language> best = null;
				for (Preference<Language> p : languages) {
					if (best == null || p.getQuality() > best.getQuality()) {
						best = p;
					}
				}
				if (best != null && best.getMetadata() != null && !Language.ALL.equals(best.getMetadata())) {
					return Locale.forLanguageTag(best.getMetadata().getName());
				}
			}
		}
		return defaultLocale;
	}

	/** The current user's own locale (a language tag), or null; subclasses look it up. */
	public String getCurrentUserLocale() {
		return null;
	}
}
