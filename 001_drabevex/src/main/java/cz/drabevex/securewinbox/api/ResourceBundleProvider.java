package cz.drabevex.securewinbox.api;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A bundle is picked by an explicit Locale, by a user's locale, or by the current default.
 */
public interface ResourceBundleProvider {

	/**
	 * 
	 * @param l pozadovany locale
	 * @return Vraci aktualni resource bundle pro pozadovany locale.
	 */
	ResourceBundle getBundle(Locale l);

	/**
	 * 
	 * @param u uzivatel
	 * @return Vraci aktualni resource bundle dle locale daneho uzivatele.
	 */
	ResourceBundle getBundle(User u);

	/**
	 * 
	 * @return Vraci aktualni resource bundle.
	 */
	ResourceBundle getBundle();
}
