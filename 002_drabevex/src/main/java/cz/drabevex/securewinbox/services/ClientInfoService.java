/*
 * Records and manages per-user client login statistics in the CLIENT_LOGINS table through jOOQ.
 * logClientInfo reads the client name, version and build form parameters and resolves the app
 * through ClientAppsService. It then upserts one row keyed by user, upstream IP, API-login flag
 * and client app id, refreshing the rest of the row on each login. Listing keeps only rows from
 * domains the current user may manage, ordered by username, IP and client name. Saves and deletes
 * synchronize on one static lock, so concurrent calls in this JVM run their database work one at a
 * time.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.ClientApp;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.ClientLogin;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.ClientLoginsRecord;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.impl.DSL;
import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInfoService extends ServiceBase {

	public static final String CLIENT_NAME_KEY = "clientName";

	public static final String CLIENT_VERSION_KEY = "clientVersion";

	public static final String CLIENT_BUILD_KEY = "clientBuild";


	@Resource
	private DomainService domainService;

	@Resource
	private ClientAppsService clientAppsService;


	public ClientInfoService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}


	protected static final Logger log = LoggerFactory.getLogger(ClientInfoService.class);


	/**
	 * With a selected domain, returns that domain's rows only if it is among the manageable ones,
	 * otherwise an empty list. Without one, filters by all manageable domain ids. For example,
	 * with manageable domains {3, 5}, a selected 7 yields an empty list and a selected 5 yields
	 * domain 5's rows.
	 */
	public List<ClientLogin> listManageable(User currentUser,
			Integer selectedDomainId) {

		Set<Integer> manageableDomains = domainService.manageableDomainSet(currentUser);

		if (selectedDomainId != null)
			return manageableDomains.contains(selectedDomainId) ? list(selectedDomainId) : Collections.<ClientLogin>emptyList();

		return list(Tables.CLIENT_LOGINS.DOMAIN_ID.in(manageableDomains));
	}


	/**
	 * A null domainId falls back to noCondition, which matches every row. listManageable only
	 * calls this with a non-null id.
	 */
	private List<ClientLogin> list(Integer domainId) {

		if (domainId != null)
			return list(Tables.CLIENT_LOGINS.DOMAIN_ID.eq(domainId));

		return list(DSL.noCondition());
	}

	private List<ClientLogin> list(Condition cond) {

		return db()
			.selectFrom(Tables.CLIENT_LOGINS)
			.where(cond)
			.orderBy(Tables.CLIENT_LOGINS.USERNAME, Tables.CLIENT_LOGINS.IP_ADDRESS, Tables.CLIENT_LOGINS.CLIENT_NAME)
			.fetchInto(ClientLogin.class);
	}

	/**
	 * Throws RecordNotFoundException instead of returning null when no row has the given id.
	 */
	public ClientLogin load(int loginId) {

		ClientLogin clientLogin = db().selectFrom(Tables.CLIENT_LOGINS)
			.where(Tables.CLIENT_LOGINS.ID.eq(loginId))
			.fetchOneInto(ClientLogin.class);

		if (clientLogin == null)
			throw new RecordNotFoundException("client login");

		return clientLogin;
	}

	/**
	 * Returns the number of deleted rows, which is 0 when the id does not exist. Holding saveLock
	 * keeps the delete from interleaving with the select-then-store sequence in saveClientInfo.
	 */
	public int delete(int id) {

		synchronized (saveLock) {
			return db()
					.deleteFrom(Tables.CLIENT_LOGINS)
					.where(Tables.CLIENT_LOGINS.ID.eq(id))
					.execute();
		}
	}

	public int delete(Collection<Integer> ids) {

		synchronized (saveLock) {
			return db()
					.deleteFrom(Tables.CLIENT_LOGINS)
					.where(Tables.CLIENT_LOGINS.ID.in(ids))
					.execute();
		}
	}

	/**
	 * Parses the request entity as a form and delegates to the overload that takes an already
	 * parsed Form.
	 */
	public void logClientInfo(User user, Request request) {

		Form reqForm = new Form(request.getEntity());
		logClientInfo(user, request, reqForm);
	}

	public void logClientInfo(User user, Request request, Form reqForm) {

		final String username = userIdentifier(user);
		// apiLogin is true only for API login paths that are not the mobile login path.
		final boolean apiLogin = SecureWinBoxCookieAuthenticator.isApiLoginPath(request) &&
				SecureWinBoxCookieAuthenticator.isNotMobileLoginPath(request);
		final String ipAddress = request.getClientInfo().getUpstreamAddress();
		Parameter clientNameParam = reqForm.getFirst(CLIENT_NAME_KEY);
		String clientName = clientNameParam != null ? clientNameParam.getValue() : null;
		Parameter clientVersionParam = reqForm.getFirst(CLIENT_VERSION_KEY);
		// Version and build are kept only when a client name parameter is present, so a version
		// sent without a name is dropped.
		String clientVersion = clientName != null && clientVersionParam != null
				? clientVersionParam.getValue() : null;
		Parameter clientBuildParam = reqForm.getFirst(CLIENT_BUILD_KEY);
		String clientBuild = clientName != null && clientBuildParam != null
				? clientBuildParam.getValue() : null;
		ClientApp clientApp;

		// The name is trimmed only for the lookup; the untrimmed name is what gets logged and
		// stored.
		if (ValueUtil.isNotEmpty(clientName))
			clientApp = clientAppsService.getByName(clientName.trim());
		else
			clientApp = null;

		if (clientApp != null)
			log.info("Authenticated client: '{}', version: '{}', build: '{}', username: '{}', ipAddress: {};  Current version: '{}', build: '{}'",
					clientName, clientVersion, clientBuild, username, ipAddress, clientApp.getVersion(), clientApp.getBuild());
		else if (ValueUtil.isNotEmpty(clientName)) {
			log.info("Authenticated client: '{}', version: '{}', build: '{}', username: '{}', ipAddress: {}; This client app is not recognized so will not be added to the client info statistics.",
					clientName, clientVersion, clientBuild, username, ipAddress);
			// An unrecognized non-empty name is stored under UNKNOWN_CLIENT_APP's id. When no name
			// was sent at all, clientApp stays null.
			clientApp = ClientApp.UNKNOWN_CLIENT_APP;
		}

		saveClientInfo(user, ipAddress, apiLogin, clientApp, username, clientName, clientVersion, clientBuild);
	}

	private void saveClientInfo(User user, String ipAddress, boolean apiLogin,
			ClientApp clientApp, String username, String clientName,
			String clientVersion, String clientBuild) {

		int userId = user.getId();
		int domainId = user.getDomain();
		// A null app is keyed with an empty app id, so nameless logins still get their own row per
		// user, IP and flag.
		String clientAppId = clientApp != null ? clientApp.getId() : "";
		String currentClientVersion = clientApp != null ? clientApp.getVersion() : null;
		String currentClientBuild = clientApp != null ? clientApp.getBuild() : null;
		Timestamp timestamp = DateUtil.timestamp();

		// The lookup and the store must happen under the same lock; otherwise two concurrent
		// logins could both find no row and both insert one.
		synchronized (saveLock) {
			ClientLoginsRecord rec = db()
					.selectFrom(Tables.CLIENT_LOGINS)
					.where(Tables.CLIENT_LOGINS.USER_ID.eq(userId))
					.and(Tables.CLIENT_LOGINS.IP_ADDRESS.eq(ipAddress))
					.and(Tables.CLIENT_LOGINS.API_LOGIN.eq(apiLogin))
					.and(Tables.CLIENT_LOGINS.CLIENT_APPID.eq(clientAppId))
					.fetchOne();

			// A new record is created only when no row matches the four key columns. Those key
			// columns are set once here and are not rewritten when an existing row is updated.
			if (rec == null) {
				rec = db().newRecord(Tables.CLIENT_LOGINS);
				rec.setUserId(userId);
				rec.setIpAddress(ipAddress);
				rec.setApiLogin(apiLogin);
				rec.setClientAppid(clientAppId);
			}

			rec.setDomainId(domainId);
			rec.setUsername(username);
			// Client name, version and build are cleared when there is no app, so rows for
			// nameless logins carry no client details.
			rec.setClientName(clientApp != null ? clientName : null);
			rec.setClientVersion(clientApp != null ? clientVersion : null);
			rec.setClientBuild(clientApp != null ? clientBuild : null);
			rec.setCurrentClientVersion(currentClientVersion);
			rec.setCurrentClientBuild(currentClientBuild);
			rec.setLatestTimestamp(timestamp);
			rec.store();
		}
	}

	private String userIdentifier(User user) {

		StringBuilder sb = new StringBuilder();
		Optional<ReadOnlyDomain> domain = domainService.getReadOnlyOptional(user.getDomain());

		if (domain.isPresent()) {
			sb.append(domain.get().getName());
			sb.append("\\");
		}

		sb.append(user.getUsername());

		return sb.toString();
	}

	/**
	 * The lock is static, so every ClientInfoService instance shares it.
	 */
	private static final Object saveLock = new Object();

}
