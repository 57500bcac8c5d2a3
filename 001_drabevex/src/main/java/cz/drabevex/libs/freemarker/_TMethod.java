/*
 * Exposes message lookup to templates as a callable method tied to one resource bundle, with the
 * texts and their formatting coming from Localized._T.
 */
package cz.drabevex.libs.freemarker;

import cz.drabevex.libs.util.Localized;

import java.util.List;
import java.util.ResourceBundle;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

/**
 * The templates' {@code _T(key, args...)}: the key's text in the given message bundle with the
 * arguments filled in.
 */
public class _TMethod implements TemplateMethodModelEx {

	private final ResourceBundle bundle;

	public _TMethod(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		if (arguments.isEmpty()) {
			throw new TemplateModelException("_T needs a message key");
		}
		// Arguments arrive as template models and are unwrapped to plain Java objects; the first
		// is the key and the rest become the arguments, so _T("greeting", name) passes the key
		// greeting and one argument.
		Object key = DeepUnwrap.unwrap((TemplateModel) arguments.get(0));
		Object[] args = new Object[arguments.size() - 1];
		for (int i = 1; i < arguments.size(); i++) {
			args[i - 1] = DeepUnwrap.unwrap((TemplateModel) arguments.get(i));
		}
		// A key that unwraps to null is passed on as null.
		return Localized._T(bundle, key != null ? key.toString() : null, args);
	}
}
