package cz.drabevex.libs.app;

import java.io.IOException;
import java.util.Map;

/**
 * Renders a named template with a model to text.
 */
public interface TemplateService {

	String render(String templateName, Map<String, Object> model) throws IOException;
}
