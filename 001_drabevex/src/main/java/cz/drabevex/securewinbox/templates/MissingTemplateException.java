/*
 * Checked exception whose message is the key given to its constructor.
 */
package cz.drabevex.securewinbox.templates;

public class MissingTemplateException extends Exception {

	private static final long serialVersionUID = 1570086851097144869L;

	public MissingTemplateException(String key) {
		super(key);
	}

}
