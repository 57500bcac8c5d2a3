/*
 * Reports whether a user is banned from logging in or from entering access codes, and lets an
 * administrator lift both bans, auditing each ban that is lifted. The two BanHelper instances are
 * injected through setters and must be set before any query or unban call.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.logging.AuditEventAuth;
import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.BanHelper;

import java.util.Collection;

import javax.annotation.Resource;

public class BanService {

	@Resource
	private AuditService auditService;
	@Resource
	private UserService userService;

	private BanHelper authUserBan;
	private BanHelper accessCodeUserBan;

	public boolean isLoginBanned(final User user) {
		return authUserBan.isBanned(user);
	}

	public boolean isAccessCodeBanned(final User user) {
		return accessCodeUserBan.isBanned(user);
	}

	/**
	 * A non-admin caller gets AccessDeniedException. Returns true if either ban was lifted.
	 */
	public boolean unban(final User user, final User currentUser) {
		if (!SwbRole.isUserAdmin(currentUser)) {
			throw new AccessDeniedException("Unbanning users was denied");
		} else {
			return doUnban(user);
		}
	}

	/**
	 * Unknown ids are skipped. The result counts users who had at least one ban lifted, so for ids
	 * 1, 2 and 3, where 2 does not exist and 1 has both bans, the result is 1.
	 */
	public long unban(final Collection<Integer> userIds, final User currentUser) {
		if (!SwbRole.isUserAdmin(currentUser)) {
			throw new AccessDeniedException("Unbanning users was denied");
		} else {
			long ret = 0l;
			for (final Integer userId : userIds) {
				final User user = userService.get(userId);
				if (user != null && doUnban(user)) {
					ret++;
				}
			}
			return ret;
		}
	}

	/**
	 * A ban is lifted by recording a successful attempt, and each ban that is lifted gets its own
	 * audit event.
	 */
	private boolean doUnban(final User user) {
		boolean ret = false;
		if (authUserBan.isBanned(user)) {
			ret = true;
			authUserBan.attemptSuccess(user);
			auditService.audit(AuditEventAuth.USER_LOGIN_UNBAN, user);
		}
		if (accessCodeUserBan.isBanned(user)) {
			ret = true;
			accessCodeUserBan.attemptSuccess(user);
			auditService.audit(AuditEventAuth.ACCESS_CODE_UNBAN, user);
		}
		return ret;
	}

	public UserBan<?> getAuthUserBan() {
		return authUserBan;
	}

	/**
	 * Returns the same object as getAuthUserBan, typed as BanHelper.
	 */
	public BanHelper getAuthBanHelper() {
		return authUserBan;
	}

	public void setAuthUserBan(final BanHelper authUserBan) {
		this.authUserBan = authUserBan;
	}

	public UserBan<?> getAccessCodeUserBan() {
		return accessCodeUserBan;
	}

	public void setAccessCodeUserBan(final BanHelper accessCodeUserBan) {
		this.accessCodeUserBan = accessCodeUserBan;
	}

}
