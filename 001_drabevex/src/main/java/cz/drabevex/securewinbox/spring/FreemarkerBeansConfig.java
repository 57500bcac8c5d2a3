/*
 * Wires the FreeMarker-rendered pages and downloads. One template configuration, loaded from the
 * base directory's dynamic folder, and one shared data model feed every FreemarkerResource, each
 * bound to a template name, a media type and the injected LocaleProvider. Some resources register
 * model providers that add template data, and the model providers are also exposed as beans of
 * their own. Because this is a @Configuration class, the repeated calls to freemarkerConfig(),
 * dataModel(), passwordsProvider() and regModelProvider() return the container's single bean each
 * time.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.freemarker.TemplateService;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.securewinbox.api.ServerConfigProvider;
import cz.drabevex.securewinbox.freemarker.AboutModelProvider;
import cz.drabevex.securewinbox.freemarker.ConfigModelProvider;
import cz.drabevex.securewinbox.freemarker.ConnectorsModelProvider;
import cz.drabevex.securewinbox.freemarker.LogsModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordsModelProvider;
import cz.drabevex.securewinbox.freemarker.RegModelProvider;
import cz.drabevex.securewinbox.freemarker.SecureWinboxDataModel;
import cz.drabevex.securewinbox.freemarker.UserManagementModelProvider;
import cz.drabevex.securewinbox.services.LicenseService;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(BaseConfig.class)
public class FreemarkerBeansConfig {
	
	@Autowired
	FilePathProvider filePathProvider;
		
	@Bean
	freemarker.template.Configuration freemarkerConfig() throws ConfigInvalidException {
        try {
			// Templates are looked up under the base directory's dynamic folder.
			freemarker.template.Configuration freemarkerConfig = TemplateService.createFreemarkerConfig(filePathProvider.getPath("dynamic"));		        
	        // Numbers print without grouping or decimals, e.g. 12345.6 renders as 12346 rather
	        // than 12,345.6.
	        freemarkerConfig.setNumberFormat("#0");
	        return freemarkerConfig;
		} catch (IOException e) {
			// An unreadable template folder becomes a ConfigInvalidException, so bean creation
			// fails and the context does not start.
			throw new ConfigInvalidException("error configuring freemarker!", e);
		}		
	}

	@Bean
	SecureWinboxDataModel dataModel() {
		return new SecureWinboxDataModel(filePathProvider);
	}

	@Bean
	FreemarkerResource initAdminPageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("initadmin.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel());
	}
	
	@Bean
	FreemarkerResource notFoundPageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("not-found.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel());
	}
	
	@Bean
	FreemarkerResource mobilePageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("mobile.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel())
				.register(passwordsProvider());
	}
	
	@Bean
	FreemarkerResource ticketPageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("ticket-app.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel())
				.register(passwordsProvider());
	}
	
	@Bean
	FreemarkerResource secureWinboxAgentRegResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		// Rendered from a template but served as application/octet-stream, so the output is a
		// download rather than a page; the Linux and Mac variants below follow the same pattern
		// with their own templates.
		return new FreemarkerResource("securewinbox-agent-win.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig(), dataModel())
			.register(regModelProvider());
	}
	
	@Bean
	FreemarkerResource secureWinboxAgentLinuxResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("securewinbox-agent-lin.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig(), dataModel())
			.register(regModelProvider());
	}
	
	@Bean
	FreemarkerResource secureWinboxAgentMacResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("securewinbox-agent-mac.ftl", MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig(), dataModel())
			.register(regModelProvider());
	}
	
	@Bean
	FreemarkerResource messagesJavaScriptResource(LocaleProvider localeProvider) throws ConfigInvalidException {
	    // Same rendering path as the pages, with only the media type and template changed:
	    // JavaScript here, JSON in the next bean.
	    return new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, localeProvider, freemarkerConfig(), dataModel());
	}

	@Bean
	FreemarkerResource messagesJSONResource(LocaleProvider localeProvider) throws ConfigInvalidException {
	    return new FreemarkerResource("messages_json.ftl", MediaType.APPLICATION_JSON, localeProvider, freemarkerConfig(), dataModel());
	}
	
	@Bean
	ConnectorsModelProvider connectorsModelProvider() {
		return new ConnectorsModelProvider();
	}

	@Bean
	UserManagementModelProvider userManagementModelProvider() {
		return new UserManagementModelProvider();
	}

	@Bean
	cz.drabevex.libs.app.TemplateService templateService() throws ConfigInvalidException {
		return new TemplateService(freemarkerConfig());
	}

	@Bean
	@Autowired
	ConfigModelProvider configModelProvider(ServerConfigProvider configProvider) {
		return new ConfigModelProvider(configProvider);
	}

	@Bean
	@Autowired
	LogsModelProvider logsModelProvider(ServerConfigProvider configProvider) {
		return new LogsModelProvider(configProvider);
	}

	@Bean
	@Autowired
	AboutModelProvider aboutModelProvider(LicenseService licenseStatus) {
	    return new AboutModelProvider(licenseStatus);
	}

	@Bean
	RegModelProvider regModelProvider() {
		return new RegModelProvider();
	}

	@Bean
	PasswordsModelProvider passwordsProvider() {
		return new PasswordsModelProvider();
	}

	@Bean
	PasswordModelProvider passwordProvider() {
		return new PasswordModelProvider();
	}

	// The invited user's password page (the invitation mail links to it) and the page of the
	// user's first sign-in to the vault; SecureWinboxRestletApplication attaches both.
	@Bean
	FreemarkerResource initUserPageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		return new FreemarkerResource("inituser.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel());
	}

	@Bean
	FreemarkerResource initUserSitePageResource(LocaleProvider localeProvider) throws ConfigInvalidException {
		// Like the other HTML pages, this one uses the shared configuration and data model and
		// registers no extra provider.
		return new FreemarkerResource("init-user-site.ftl", MediaType.TEXT_HTML, localeProvider, freemarkerConfig(), dataModel());
	}
}
