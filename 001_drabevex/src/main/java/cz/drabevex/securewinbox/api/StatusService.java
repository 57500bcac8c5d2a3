package cz.drabevex.securewinbox.api;

import cz.drabevex.libs.app.Messages;

/**
 * Results are written into the passed Messages, not returned.
 */
public interface StatusService {

	/**
	 * Provede diagnostiku daneho modulu.
	 * 
	 * @param name Ktery modul ma zapocit diagnostiku.
	 * @param rv   Zpravy, do kterych se vraci vysledek diagnostiky.
	 */
	void diagnose(String name, Messages rv);
}
