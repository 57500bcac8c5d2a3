package cz.drabevex.securewinbox.api;

import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.ex.AccessDeniedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Passwords come in as char[], which a caller can clear after the call; getSCPassword and
 * setSCPassword use String instead. Request and Response are Restlet types, so the request-based
 * methods need the web layer.
 */
public interface SecureConfig {

	/**
	 * @return Vraci true pokud je konfigurace inicializovana.
	 */
	public boolean isInitialized();

	/**
	 * Overi zadane heslo.
	 * 
	 * @param pass Heslo ktere se ma overovat
	 * @return True pokud heslo sedi.
	 */
	public boolean checkPassword(char[] pass);

	/**
	 * Inicializuje aplikaci zadanym heslem.
	 * 
	 * @param pass Heslo ktere se ma overovat
	 * @return Vraci vysledek inicializace.
	 */
	public boolean initialize(char[] pass);

	/**
	 * Request-based counterpart of initialize(char[]), beside checkSCPassword and getSCPassword,
	 * which also take the request.
	 */
	public boolean initializeWithSCPassword(Request request);

	/**
	 * Inicializuje aplikaci s vychozim heslem.
	 * 
	 * @return Vraci vysledek inicializace.
	 */
	public boolean initializeWithDefaultPassword();

	/**
	 * Spusti LDAP agenta.
	 */
	public void runLdapAgent(String hostName);

	/**
	 * Inicializuje konfiguraci.
	 * 
	 * @throws ConfigValueException Chyba pri nacitani konfigurace.
	 */
	public void initializeConfig() throws ConfigValueException;

	/**
	 * Overi SC heslo z pozadavku.
	 * 
	 * @param req Parametry z requestu.
	 * @return Vraci true pokud je heslo shodne jinak false.
	 */
	public boolean checkSCPassword(Request req);

	/**
	 * Overi zda aktualni konfigurace pouziva vychozi heslo.
	 * 
	 * @return True pokud je aktualni heslo shodne s vychozim.
	 */
	public boolean checkDefaultPassword();

	/**
	 * Vrati SC heslo z pozadavku.
	 * 
	 * @param req Parametry z pozadavku.
	 * @return Vraci SC heslo.
	 */
	public String getSCPassword(Request req);

	/**
	 * Nastavi konfigurovaci password.
	 * 
	 * @param resp Odpoved, do ktere se heslo nastavi.
	 * @param password Heslo.
	 */
	public void setSCPassword(Response resp, String password);

	/**
	 * Vraci defaultni konfiguraci agenta.
	 * 
	 * @return Vraci konfiguraci defaultniho agenta
	 */
	public AgentConfig getDefaultAgentConfig();

	/**
	 * Vraci konfiguraci pozadovaneho agenta.
	 * 
	 * @param name Nazev agenta ktereho chceme ziskat.
	 * @return Vraci konfiguraci agenta.
	 */
	public AgentConfig getAgentConfig(String name);

	/**
	 * Vraci seznam konfiguraci agentu k pouziti.
	 * 
	 * @return Vraci seznam existujicich konfiguraci agentu.
	 */
	public List<AgentConfig> getAgentConfigs();

	/**
	 * Vraci seznam konfiguraci agentu.
	 * 
	 * @return Vraci seznam existujicich konfiguraci agentu.
	 */
	public List<AgentConfig> getAllAgentConfigs();

	/**
	 * Vraci list jmen konfiguraci agentu.
	 * 
	 * @return List jmen konfiguraci.
	 */
	public List<String> getAgentConfigNames();

	/**
	 * Names of all agent configs, without the filter by the current user.
	 * 
	 * @return List jmen vsech konfiguraci.
	 */
	public List<String> getAllAgentConfigNames();

	/**
	 * Seznam povolenych konfiguraci dle nastaveni adminu.
	 * 
	 * @return Vraci seznam povolenych konfiguraci ke zpracovani.
	 */
	public Set<String> getPermittedConfigs();

	/**
	 * Seznam povolenych konfiguraci dle nastaveni uzivatele.
	 * 
	 * @return Vraci seznam povolenych konfiguraci ke zpracovani.
	 */
	public Set<String> getUserPermittedConfigs();

	/**
	 * Vraci mapovani domen konfiguraci.
	 * 
	 * @return Vraci mapovani domen.
	 */
	public Map<String, String> getConfigDomains();

	/**
	 * Overi zda existuje konfigurace s danym nazvem.
	 * 
	 * @return Vraci true pokud pozadovany config existuje.
	 */
	public boolean isConfigExist(String name);

	/**
	 * Number of LDAP agents; 0 while the configuration is not decrypted.
	 */
	public int getLdapAgentsQuantity();

	/**
	 * The named agent config when the current user may use it.
	 */
	public AgentConfig getPermittedAgentConfig(String name) throws AccessDeniedException;

	/**
	 * Agent configs the current user may manage.
	 */
	public List<AgentConfig> getManageableAgentConfigs();

	/**
	 * True when the current user may see the named config.
	 */
	public boolean isConfigVisible(String name);

	/**
	 * Throws when the current user may not use the named config.
	 */
	public void checkConfigPermitted(String name) throws AccessDeniedException;
}
