/*
 * Both render methods ignore the template, string and model and only append the fixed text
 * TEMPLATE to the given writer, so the output is the same for any input; the parent constructor
 * receives null.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.freemarker.TemplateService;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Template service stub that writes a fixed placeholder text instead of rendering
 *
 */
public class MockTemplateService extends TemplateService {
	
	public MockTemplateService() {
		super(null);
	}

	public void render(String templateName, Map<String, Object> model, Writer writer) throws IOException {
		writer.append("TEMPLATE");
	}
	
	public void renderStringTemplate(String templateStr, Map<String, Object> model, Writer writer) throws IOException {
		writer.append("TEMPLATE");
	}

}
