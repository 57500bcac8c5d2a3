/*
 * Root Spring configuration for a normal server start. It pulls in the base, database, service,
 * password-manager, Freemarker, resource and server bean configurations and adds the
 * SecureWinboxServer bean. SecureWinboxControl registers this class and then fetches the server
 * bean from the context.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.securewinbox.spring.BaseConfig;
import cz.drabevex.securewinbox.spring.DbConfig;
import cz.drabevex.securewinbox.spring.FreemarkerBeansConfig;
import cz.drabevex.securewinbox.spring.PasswordManagerBeansConfig;
import cz.drabevex.securewinbox.spring.ResourceBeansConfig;
import cz.drabevex.securewinbox.spring.ServerBeansConfig;
import cz.drabevex.securewinbox.spring.ServiceBeansConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
	BaseConfig.class,
	DbConfig.class,
	ServiceBeansConfig.class,
	PasswordManagerBeansConfig.class,
	FreemarkerBeansConfig.class,
	ResourceBeansConfig.class,
	ServerBeansConfig.class
})
public class MainConfig {

	// DependsOn makes Spring create the bean named swbService before the server bean, even though
	// the server takes no reference to it.
	@Bean
	@DependsOn("swbService")
	SecureWinboxServer server() {
		return new SecureWinboxServer();
	}
}
