/*
 * Turns a template name or template text plus a model map into rendered text, using a FreeMarker
 * configuration supplied by the caller, such as one from createFreemarkerConfig. Every rendering
 * path goes through process, which turns FreeMarker's TemplateException into an IOException
 * carrying the template name.
 */
package cz.drabevex.libs.freemarker;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

/**
 * Renders FreeMarker templates (mails, notifications) from the templates folder of a configuration.
 */
public class TemplateService implements cz.drabevex.libs.app.TemplateService {

	private final Configuration freemarkerConfig;

	public TemplateService(Configuration freemarkerConfig) {
		this.freemarkerConfig = freemarkerConfig;
	}

	/** A configuration reading UTF-8 templates from the given folder. */
	public static Configuration createFreemarkerConfig(String templateDir) throws IOException {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
		cfg.setDirectoryForTemplateLoading(new File(templateDir));
		cfg.setDefaultEncoding("UTF-8");
		// With the rethrow handler, template errors stop processing and reach process as a
		// TemplateException instead of being written into the output.
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		return cfg;
	}

	@Override
	public String render(String templateName, Map<String, Object> model) throws IOException {
		// Collects the whole output in memory before returning it.
		StringWriter out = new StringWriter();
		render(templateName, model, out);
		return out.toString();
	}

	public void render(String templateName, Map<String, Object> model, Writer writer) throws IOException {
		process(freemarkerConfig.getTemplate(templateName), model, writer);
	}

	public void renderStringTemplate(String templateStr, Map<String, Object> model, Writer writer) throws IOException {
		// The template is parsed from the text on each call; error messages give its name as
		// "string".
		process(new Template("string", new StringReader(templateStr), freemarkerConfig), model, writer);
	}

	private static void process(Template template, Map<String, Object> model, Writer writer) throws IOException {
		try {
			template.process(model, writer);
		} catch (TemplateException e) {
			throw new IOException("failed to render template '" + template.getName() + "' - " + e.getMessage(), e);
		}
	}
}
