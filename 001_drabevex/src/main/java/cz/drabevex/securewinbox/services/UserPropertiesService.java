package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.USER_PROPERTIES;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPropertiesService extends ServiceBase {

	private static final Logger log = LoggerFactory.getLogger(UserPropertiesService.class);

	
	@Resource
	protected Config config;
	
	@Resource
	private UserService userService;
	
	
	public UserPropertiesService(Configuration configuration) {
		super(configuration);
	}
	
	
	/**
	 * Read user's all properties
	 * @return map of user's properties, empty if none or CurrentUser is null
	 */
	public Map<String, String> getProperties() {
		User currentUser = UserContext.currentUser(); 
		if(currentUser != null) {
			return this.getProperties(currentUser.getId());
		}
		else {
			log.debug("no currentUser -> returning empty properties");
			return Collections.emptyMap();
		}
	}
	
	
	/**
	 * Read user's property for the current user
	 * @param property the property code
	 * @return the value, or null if not present
	 */
	public String getProperty(String property) {
		User currentUser = UserContext.currentUser();
		// Unlike getProperties(), there is no null check, so this throws a NullPointerException
		// when no current user is set.
		return getProperty(currentUser.getId(), property);
	}
	
	/**
	 * Read user's boolean property for the current user
	 * @param property the property code
	 * @param defaultValue the default value, if not present
	 * @return the value
	 */
	public boolean getBooleanProperty(String property, boolean defaultValue) {
		String val = getProperty(property);
		// Any stored value other than "true", ignoring case, gives false. The default applies only
		// when the property is absent.
		return (val != null) ? Boolean.parseBoolean(val) : defaultValue;
	}
	
	/**
	 * Save user's property for the current user.
	 * If necessary, creates and adds a new entry to properties in the database. 
	 * @param property the property code
	 * @param value the value string
	 */
	public void saveProperty(String property, String value) {
		User currentUser = UserContext.currentUser(); 
		if(currentUser != null) {
			log.debug("user {}: saving property {} with value {}", currentUser.getUsername(), property, value);
			this.saveProperty(currentUser.getId(), property, value);
		}
		else {
			log.debug("no currentUser -> property {} not saved", property);
		}
	}
	

	/**
	 * Read user's all properties
	 * @param userId the user Id
	 * @return map of user's properties, empty if none
	 */
	public Map<String, String> getProperties(Integer userId) {
		return db()
			.select(USER_PROPERTIES.PROPERTY, USER_PROPERTIES.VALUE)
			.from(USER_PROPERTIES)
			.where(USER_PROPERTIES.USER_ID.eq(userId))
			.fetchMap(USER_PROPERTIES.PROPERTY, USER_PROPERTIES.VALUE);
	}
	
	/**
	 * Save user's property. The user is probably no more the current one.
	 * If necessary, creates and adds a new entry to properties in the database
	 * If value is null the property is deleted
	 * If origValue is null, add new property value
	 * If value is null and origValue is not , then delete property
	 * @param user The user whose property changes
	 * @param property the property code
	 * @param value the value string
	 */
	public void saveProperty(User user, String property, String value) {
		this.saveProperty(user.getId(), property, value);
	}


	/**
	 * Save user's property with a given user's Id as key.
	 * If necessary, creates and adds a new entry to properties in the database
	 * See the User signatory for more details
	 * @param userId the user Id
	 * @param property the property code
	 * @param value the value string
	 */
	public void saveProperty(Integer userId, String property, String value) {
		// The current value decides the statement. When both values are non-null the row is
		// updated. A null value with an existing row deletes it. A new non-null value is inserted.
		// When both are null nothing happens. The read and the write are separate statements.
		String origValue = getProperty(userId, property);
		if(value != null && origValue != null) {
			db()
				.update(USER_PROPERTIES)
				.set(USER_PROPERTIES.VALUE, value)
				.where(this.propertyCond(userId, property))
				.execute();
		}
		else if (origValue != null){
			db()
				.delete(USER_PROPERTIES)
				.where(this.propertyCond(userId, property))
				.execute();
		}
		else if(value != null){
			db()
				.insertInto(USER_PROPERTIES)
				.set(USER_PROPERTIES.USER_ID, userId)
				.set(USER_PROPERTIES.PROPERTY, property)
				.set(USER_PROPERTIES.VALUE, value)
				.execute();
		}
	}
	
	/**
	 * Read user's property. The user is probably no more the current one.
	 * @param user The user whose property is read
	 * @param property the property code
	 * @return the value, or null if not present
	 */
	public String getProperty(User user, String property) {
		return this.getProperty(user.getId(), property);
	}

	/**
	 * Read user's boolean property. The user is probably no more the current one.
	 * @param user The user whose property is read
	 * @param property the property code
	 * @param defaultValue the default value, if not present
	 * @return the value
	 */
	public boolean getBooleanProperty(User user, String property, boolean defaultValue) {
		return this.getBooleanProperty(user.getId(), property, defaultValue);
	}

	/**
	 * Read user's property for the specified user. 
	 * @param userId the userId whose property value is read  
	 * @param property the property code
	 * @return the value, or null if not present
	 */
	public String getProperty(Integer userId, String property) {
		// At most one row per user and property is expected; jOOQ throws if more match.
		return db()
			.select(USER_PROPERTIES.VALUE)
			.from(USER_PROPERTIES)
			.where(this.propertyCond(userId, property))
			.fetchOneInto(String.class);
	}
	
	
	/**
	 * Read user's boolean property for the specified user. 
	 * @param userId the userId whose property value is read  
	 * @param property the property code
	 * @param defaultValue the default value, if not present
	 * @return the value
	 */
	public boolean getBooleanProperty(Integer userId, String property, boolean defaultValue) {
		String val = getProperty(userId, property);
		return (val != null) ? Boolean.parseBoolean(val) : defaultValue;
	}

	
	public String getLastPage(Request request) {
		// Without a current user this map is empty, so the mode comes from the config default and
		// no page is found.
		Map<String, String> properties = this.getProperties();
		LastPageMode defaultMode = LastPageMode.fromProperty(config.get("lastPageMode"));
		// The user's own "lastPageMode" property overrides the configured default.
		LastPageMode mode = LastPageMode.fromProperty(properties.get("lastPageMode"), defaultMode);
		
		if(log.isDebugEnabled()) {
			log.debug("loading lastPage: user={}, mode={}", Session.getCurrent().getUid(), mode);
		}

		// Modes other than STATION and USER yield no last page.
		switch(mode) {
    		case STATION:
    			return getStationLastPage(request, properties);
    		case USER:
    			return getUserLastPage(properties);
    		default:
    			return null;
    		}
	}

	private String getStationLastPage(Request request, Map<String, String> properties) {
		// The per-host key is "lastPage." plus the USER_HOSTNAME secure cookie. With no cookie or
		// no entry for that host, the user-wide "lastPage" is used.
		String hostname = Session.getCurrent().getSecureCookie(request, "USER_HOSTNAME");
		if(ValueUtil.isNotBlank(hostname)) {
			String lastPage = properties.get("lastPage." + hostname);
			if(lastPage != null) {
				log.debug("lastPage for host '{}': {}", hostname, lastPage);
				return lastPage;
			}
		}
		return getUserLastPage(properties);
	}


	private String getUserLastPage(Map<String, String> properties) {
		String lastPage = properties.get("lastPage");
		if(lastPage != null) {
			log.debug("lastPage for user: {}", lastPage);
			return lastPage;
		}
		return null;
	}
	

	public void saveLastPage(Request request, String lastPage) {
		User currentUser = UserContext.currentUser();
		if(currentUser == null) {
			log.debug("Cannot save last page for user -> missing currentUser");
			return;
		}
		
		LastPageMode defaultMode = LastPageMode.fromProperty(config.get("lastPageMode"));
		// The mode is read directly from the database for this user, not from a cached property
		// map.
		LastPageMode mode = LastPageMode.fromProperty(this.getProperty(currentUser.getId(), "lastPageMode"), defaultMode);
		
    	log.info("saving lastPage: mode={}, lastPage={}", mode, lastPage);
		
    	switch(mode) {
    		case STATION:
    			// The page is stored both per host and user-wide, so hosts without their own entry
    			// fall back to it. Without a hostname the key is "lastPage.ANY", which
    			// getStationLastPage never reads.
    			this.saveProperty(currentUser.getId(), lastPageForHost(request), lastPage);
    			this.saveProperty(currentUser.getId(), "lastPage", lastPage);
    			break;
    		case USER:
    			this.saveProperty(currentUser.getId(), "lastPage", lastPage);
    			break;
    		// Other modes store nothing.
    		default:
    	}		
	}

	private String lastPageForHost(Request request) {
		String lastPageProperty;
		String hostname = Session.getCurrent().getSecureCookie(request, "USER_HOSTNAME");
		if(ValueUtil.isNotBlank(hostname)) {
			lastPageProperty = "lastPage." + hostname;
		}
		else {
			lastPageProperty = "lastPage.ANY";
		}
		return lastPageProperty;
	}
	
	private Condition propertyCond(Integer userId, String property) {
		return USER_PROPERTIES.USER_ID.eq(userId)
			.and(USER_PROPERTIES.PROPERTY.eq(property));
	}

}
