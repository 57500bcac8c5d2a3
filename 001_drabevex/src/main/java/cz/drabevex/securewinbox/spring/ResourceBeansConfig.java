/*
 * Registers the upload resources. Component scanning picks up the resource classes in
 * ServerResourceBase's package, and the beans here add FileUploadResource instances, each bound to
 * a path resolved through FilePathProvider. Several beans share the FileUploadResource type, so
 * consumers must choose one by bean name.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.resources.FileUploadResource;
import cz.drabevex.securewinbox.server.resources.ServerResourceBase;
import cz.drabevex.securewinbox.server.resources.safe.BoxRecordFileUploadResource;
import cz.drabevex.securewinbox.services.AttachmentService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses=ServerResourceBase.class)
public class ResourceBeansConfig {    
    	
	@Bean
	@Autowired
	BoxRecordFileUploadResource boxRecordFileUploadResource(PasswordManager<Integer, Integer, User> passwordManager, UserService userService, BoxService boxService, AttachmentService attachmentService) {
		// The constructor takes the box service, the attachment service and the user service in
		// that order, unlike the method's parameter list.
		return new BoxRecordFileUploadResource(passwordManager, boxService, attachmentService, userService);
	}
	
	@Bean
	@Autowired
	FileUploadResource configHttpsKeyStoreResource(FilePathProvider pathProvider) {
		// Each path in this class is a relative name resolved through the injected
		// FilePathProvider.
		return new FileUploadResource(pathProvider.getPath("keys/httpsKeystore"));
	}
	
	@Bean
	@Autowired
	FileUploadResource attachementsUploadResource(FilePathProvider pathProvider) {
		return new FileUploadResource(pathProvider.getPath("attachments"));
	}
	
	@Bean
	@Autowired
	FileUploadResource boxAttachementsUploadResource(FilePathProvider pathProvider) {
		// Uses the same attachments folder as the previous bean, with the extra "box" argument;
		// that argument is the only difference between the two beans.
		return new FileUploadResource(pathProvider.getPath("attachments"), "box");
	}

	// Upload of the registration interface's keystore, which SecureWinboxServer reads from
	// keys/regHttpsKeystore.
	@Bean
	@Autowired
	FileUploadResource configRegHttpsKeyStoreResource(FilePathProvider pathProvider) {
		return new FileUploadResource(pathProvider.getPath("keys/regHttpsKeystore"));
	}

	@Bean
	@Autowired
	FileUploadResource configProxyHttpsKeyStoreResource(FilePathProvider pathProvider) {
		// The proxy interface's keystore has its own path, separate from the main and registration
		// keystores.
		return new FileUploadResource(pathProvider.getPath("keys/proxyHttpsKeystore"));
	}

	@Bean
	@Autowired
	FileUploadResource configKShieldApiCertResource(FilePathProvider pathProvider) {
		return new FileUploadResource(pathProvider.getPath("files/kshield/apiCert"));
	}
}
