/*
 * A FreeMarker template method that takes one string key, looks up that key's instance of the
 * "swb" config section, and returns the station registration link that
 * ResourceUtil.createRegAppLink builds for the /public/api/registerStation path.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

public class RegistrationUrlMethod implements TemplateMethodModelEx {

	private final Config config;

	public RegistrationUrlMethod(Config config) {
		this.config = config;
	}

	@Override
	public Object exec(List arguments) {
		try {
			if (arguments.size() != 1) {
				throw new TemplateModelException("Wrong number of arguments");
			}
			TemplateScalarModel key = (TemplateScalarModel) arguments.get(0);
			if (key == null) {
				throw new TemplateModelException("key argument is null");
			}

			String keyStr = key.getAsString();

			ConfigSection cs = config.getInstance("swb", keyStr);

			return ResourceUtil.createRegAppLink(cs, config, "/public/api/registerStation");

		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

}
