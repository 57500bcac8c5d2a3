package cz.drabevex.libs.freemarker;

import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * A page's model: the values put into {@link #getModel()} for this page, over the application's
 * shared data model, which answers every name the page's own values do not.
 */
public class CompositeTemplateModel implements TemplateHashModel {

	private final TemplateHashModel base;
	private final SimpleHash model = new SimpleHash(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build());

	public CompositeTemplateModel(TemplateHashModel base) {
		this.base = base;
	}

	public SimpleHash getModel() {
		return model;
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		TemplateModel value = model.get(key);
		if (value == null && base != null) {
			value = base.get(key);
		}
		return value;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return model.isEmpty() && (base == null || base.isEmpty());
	}
}
