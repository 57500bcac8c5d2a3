/*
 * Keeps per-user, per-box access rows and the safe box keys that follow from them. It reads
 * permissions, narrowing them to read and share when licences run short, and stores explicit or
 * inherited rights. It pushes rights down from groups to their child boxes and keeps a bit in
 * parent rows that makes boxes with readable children visible. Public methods run inside
 * `transaction`, fetch or build a row through `loadAcl`, and set `effectiveRights` to explicit
 * rights, else inherited rights, else 0. They persist the row through `saveAcl` and then adjust
 * parent visibility. Keys are shared or unshared through `passwordManager` to match the new
 * permissions, and the injected `lateinit` services must be set before any call.
 */
package cz.drabevex.securewinbox.services

import cz.drabevex.libs.util.ValueUtil
import cz.drabevex.logging.AuditEvent
import cz.drabevex.passwords.core.AccessCode
import cz.drabevex.passwords.manager.PasswordManager
import cz.drabevex.securewinbox.api.UserRepository
import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.beans.Permissions.NONE
import cz.drabevex.securewinbox.beans.Permissions.READ
import cz.drabevex.securewinbox.beans.Permissions.SHARE
import cz.drabevex.securewinbox.beans.Permissions.get
import cz.drabevex.securewinbox.beans.UserRights
import cz.drabevex.securewinbox.db.dao.AclDAO
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.schema.tables.pojos.User
import cz.drabevex.securewinbox.db.types.BoxType
import javax.annotation.Resource

class PermissionService(private val aclDAO: AclDAO) : Service(aclDAO) {

	@Resource
	lateinit var licenseService: LicenseService

	@Resource
	lateinit var boxService: BoxService

	@Resource
	lateinit var userService: UserRepository

	@Resource
	lateinit var passwordManager: PasswordManager<Int, Int, User>

	@Resource
	lateinit var auditService: AuditService

	fun getPerms(user: User, box: Box): Permissions {
		// An ACCOUNT box has no row of its own, so its permissions are those of its parent box.
		val boxId = if (box.type == BoxType.ACCOUNT) box.parentId else box.id
		return getBoxPerms(user, boxId)
	}

	fun getParentPerms(user: User, box: Box) = getBoxPerms(user, box.parentId)

	private fun getBoxPerms(user: User, boxId: Int): Permissions = transaction {
		val result = get(aclDAO.selectPerms(boxId, user.id))
		// When either licence check fails, the result is cut down to READ and SHARE at most.
		if (hasOnlyReadPermissions()) result.readOnlyPerms() else result
	}

	/**
	 * Keeps SHARE only together with READ, so a value holding SHARE without READ becomes NONE.
	 */
	private fun Permissions.readOnlyPerms() =
		if (this.canRead() && this.canShare()) {
			READ + SHARE
		} else if (this.canRead()) {
			READ
		} else {
			NONE
		}

	fun getAcl(user: User, box: Box) = transaction {
		val boxId = if (box.type == BoxType.ACCOUNT) box.parentId else box.id
		loadAcl(boxId, user.id)
	}

	@JvmOverloads
	fun setPerms(user: User, box: Box, perms: Permissions, inherited: Boolean = false) {
		transaction {
			val acl = loadAcl(box.id, user.id)
			if (inherited) {
				if (perms.canShare()) {
					// Inherited perms that cannot share leave the previous `inheritedRights` as
					// they were.
					acl.inheritedRights = perms.acl
				}
			} else {
				acl.rights = perms.acl
			}
			// Explicit rights win over inherited ones; null explicit rights fall back to inherited
			// rights, then to 0.
			acl.effectiveRights = acl.rights ?: acl.inheritedRights ?: 0
			saveAcl(acl)
			updateParentVisibility(box, acl)
		}
	}

	private fun inheritedToExplicit(user: User, box: Box) {
		transaction {
			doInheritedToExplicit(user, box)
			// A safe box for which the user holds no key gets its new explicit rights cleared
			// again straight away.
			if (box.type == BoxType.SAFEBOX && !boxService.hasKeyForBoxAndUser(box.id, user.id)) {
				removePerms(user, box)
			}
		}
	}

	private fun doInheritedToExplicit(user: User, box: Box) {
		val acl = loadAcl(box.id, user.id)
		// Existing explicit rights are kept; only a null value takes the inherited rights.
		if (acl.rights == null) {
			acl.rights = acl.inheritedRights
		}
		acl.inheritedRights = 0
		saveAcl(acl)
	}

	/**
	 * Returns the permissions left after clearing explicit rights, which are the inherited ones or
	 * NONE. It also returns NONE when the user has no row.
	 */
	fun removePerms(user: User, box: Box) = transaction {
		aclDAO.selectOne(box.id, user.id)?.let { acl ->
			acl.rights = null
			acl.effectiveRights = acl.inheritedRights?.toInt() ?: 0
			saveAcl(acl)
			updateParentVisibility(box, acl)
			get(acl.effectiveRights)
		} ?: NONE
	}

	fun initPerms(box: Box, uac: AccessCode<User>) {
		transaction {
			val user = uac.user
			initAcl(box, user.id)
			if (!box.privateBox) {
				// The creator already got a row in the step above and is skipped here.
				autoUsers(box, user).filter { it != user.id }.forEach {
					initAcl(box, it)
				}
			}
			when (box.type) {
				BoxType.SAFEBOX_GROUP -> passwordManager.checkAccessCode(uac)
				BoxType.SAFEBOX -> passwordManager.createSafeBoxKey(box.id, uac)
				else -> {
				}
			}
		}
	}

	/**
	 * Below a root box, the auto users are limited to the calling user's domain.
	 */
	internal fun autoUsers(box: Box, user: User) = if (boxService.isRootBoxId(box.parentId)) {
		aclDAO.selectRootboxAutoUsers(box.parentId, user.domain)
	} else {
		aclDAO.selectAutoUsers(box.parentId)
	}

	fun updatePerms(box: Box, uac: AccessCode<User>) {
		transaction {
			val users = mutableSetOf<Int>()
			for (acl in aclDAO.selectByBox(box.id)) {
				updateAcl(box, acl)
				users.add(acl.userId)
			}
			if (!box.privateBox) {
				// Rows that already existed were recomputed above, so only auto users without a
				// row get a new one.
				autoUsers(box, uac.user).filter { !users.contains(it) }.forEach {
					initAcl(box, it)
				}
			}
			if (box.type == BoxType.SAFEBOX_GROUP) {
				boxService.forEachBox(box) { child ->
					updatePerms(child, uac)
				}
				// A group stops after recursing into its children, because key handling below
				// applies only to SAFEBOX.
				return@transaction
			}
			if (box.type == BoxType.SAFEBOX) {
				if (box.privateBox) {
					passwordManager.unshareSafeBoxKey(box.id, uac)
					return@transaction
				}
			}
			if (box.type == BoxType.SAFEBOX) {
				passwordManager.shareSafeBoxKey(box.id, uac)
			}
		}
	}

	fun grantPerms(user: User, box: Box, perms: Permissions, uac: AccessCode<User>) {
		transaction {
			// Rights granted on a root box are also written to the user record as `boxAcl` and
			// `safeboxAdmin`.
			if (boxService.isRootBoxId(box.id)) {
				updateUserRights(user, perms)
			}
			doGrantPerms(user, box, perms, uac)
			// A grant can change which children are readable, so each child's parent visibility is
			// checked again for this user.
			boxService.forEachBox(box) { child ->
				updateParentVisibility(child, loadAcl(child.id, user.id))
			}
		}
	}

	internal fun updateUserRights(user: User, perms: Permissions) {
		userService.load(user.id).let {
			it.boxAcl = perms.acl
			it.safeboxAdmin = perms.canShare()
			userService.save(it)
		}
	}

	fun grantRootPerms(user: User, perms: Permissions, uac: AccessCode<User>) {
		transaction {
			// Unlike `grantPerms` on a root id, this does not update the user record.
			doGrantPerms(user, boxService.rootSafeBox, perms, uac)
		}
	}

	fun revokePerms(user: User, box: Box, uac: AccessCode<User>) {
		transaction {
			val perms = removePerms(user, box)
			if (box.type == BoxType.SAFEBOX_GROUP) {
				// For a group, each child row is recomputed from the group's new rights, and the
				// key is shared or unshared to match.
				boxService.forEachBox(box) { child ->
					val acl = loadAcl(child.id, user.id)
					updateAcl(child, acl)
					doShareSafeBox(user, child, get(acl.effectiveRights), uac)
				}
			} else if (box.type == BoxType.SAFEBOX) {
				doShareSafeBox(user, box, perms, uac)
			}
		}
	}

	fun shareMissingSafeBoxKey(acl: Acl, uac: AccessCode<User>) {
		transaction {
			val user = userService.load(acl.userId)
			val perms = getBoxPerms(user, acl.boxId)
			// The key is shared only when the perms allow safe access and the user lacks the key,
			// and the audit event is written first.
			if (perms.canAccessSafe() && !boxService.hasKeyForBoxAndUser(acl.boxId, acl.userId)) {
				auditService.audit(
					AuditEvent.SHARE_SAFEBOX_KEY,
					boxService.loadSafeBox(acl.boxId).name,
					userService.makeFullName(user)
				)
				passwordManager.shareSafeBoxKey(acl.boxId, user, uac)
			}
		}
	}

	internal fun doShareSafeBox(user: User, box: Box, perms: Permissions, uac: AccessCode<User>) {
		if (perms.cannotAccessSafe()) {
			passwordManager.unshareSafeBoxKey(box.id, user)
		} else {
			if (!boxService.hasKeyForBoxAndUser(box.id, user.id)) {
				passwordManager.shareSafeBoxKey(box.id, user, uac)
			}
		}
	}

	private fun doGrantPerms(user: User, box: Box, perms: Permissions, uac: AccessCode<User>,
	                         inherited: Boolean = false) {
		when (box.type) {
			BoxType.SAFEBOX_GROUP -> grantGroupPerms(user, box, perms, uac, inherited)
			BoxType.SAFEBOX -> grantBoxPerms(user, box, perms, uac, inherited)
			else -> {
			}
		}
	}

	private fun grantBoxPerms(user: User, box: Box, perms: Permissions,
	                          uac: AccessCode<User>, inherited: Boolean = false) {
		if (perms.cannotAccessSafe()) {
			setPerms(user, box, perms, inherited)
			passwordManager.unshareSafeBoxKey(box.id, user)
		} else if (uac.accessCode != null) {
			setPerms(user, box, perms, inherited)
			if (!boxService.hasKeyForBoxAndUser(box.id, user.id)) {
				passwordManager.shareSafeBoxKey(box.id, user, uac)
			}
		}
	}

	private fun grantGroupPerms(user: User, group: Box, perms: Permissions,
	                            uac: AccessCode<User>, inherited: Boolean = false) {
		// Uses the stored group perms, which are narrowed by the licence check, to find out
		// whether the group was shareable before this grant.
		val wasInheriting = getBoxPerms(user, group.id).canShare()
		val nowInheriting = perms.canShare()
		setPerms(user, group, perms, inherited)

		// Share removed: each shareable box turns its inherited rights into explicit ones. Share
		// still or newly granted: perms are pushed down as inherited, recursing through subgroups.
		// Share neither before nor after: children are left alone.
		if (wasInheriting || nowInheriting) {
			boxService.listShareableBoxes(group, user).forEach {
				if (wasInheriting && !nowInheriting) {
					inheritedToExplicit(user, it)
				} else {
					doGrantPerms(user, it, perms, uac, true)
				}
			}
		}
	}

	fun deletePerms(user: User, box: Box) {
		transaction {
			aclDAO.delete(box.id, user.id)
			passwordManager.unshareSafeBoxKey(box.id, user)
		}
	}

	/**
	 * Removes every row and safe box key of the user, then calls `deleteOrphanedBoxes`.
	 */
	fun deletePerms(user: User) {
		transaction {
			aclDAO.deleteForUser(user.id)
			boxService.deleteSafeBoxKeys(user.id)
			boxService.deleteOrphanedBoxes()
		}
	}

	/**
	 * When licences run short, all three rights values of each row are narrowed the same way as in
	 * `getBoxPerms`.
	 */
	fun listUsersRights(box: Box): List<UserRights> {
		val readPerm = hasOnlyReadPermissions()
		return aclDAO.selectRightsByBox(box.id).map {
			val acl = it.into(Acl::class.java)
			val user = it.into(User::class.java)
			val r = UserRights(user, acl)
			if (readPerm) {
				r.rights = r.rights.readOnlyPerms()
				r.inheritedRights = r.inheritedRights.readOnlyPerms()
				r.effectiveRights = r.effectiveRights.readOnlyPerms()
			}
			r
		}
	}

	fun listTrusteeUsersSet(box: Box): Set<Int> = aclDAO.selectTrusteeUsersByBox(box.id).toSet()

	/**
	 * A row that does not exist yet comes back unsaved with a null `created`, which `saveAcl` uses
	 * to choose insert.
	 */
	internal fun loadAcl(boxId: Int, userId: Int) = aclDAO.selectOne(boxId, userId) ?: newAcl(boxId, userId)

	private fun newAcl(boxId: Int, userId: Int) = Acl().apply {
		this.boxId = boxId
		this.userId = userId
		this.rights = null
		this.inheritedRights = 0
		this.effectiveRights = 0
	}

	/**
	 * Decides by `created`. A saved row with zero effective rights is deleted, and any other saved
	 * row is updated. An unsaved row is inserted only when its effective rights are non-zero, so
	 * an unsaved row with 0 is never written.
	 */
	private fun saveAcl(acl: Acl) {
		if (acl.created != null && acl.effectiveRights == 0) {
			aclDAO.delete(acl)
		} else if (acl.created != null) {
			aclDAO.update(acl)
		} else if (acl.effectiveRights != 0) {
			aclDAO.insert(acl)
		}
	}

	internal fun initAcl(box: Box, userId: Int) {
		updateAcl(box, loadAcl(box.id, userId))
	}

	internal fun updateAcl(box: Box, acl: Acl) {
		// A root box has no parent row to take rights from.
		if (boxService.isRootBoxId(box.id)) {
			return
		}

		val parentAcl = loadAcl(box.parentId, acl.userId)
		// The parent's explicit rights come first, then its inherited rights, then its effective
		// rights.
		val parentRights = parentAcl.rights ?: parentAcl.inheritedRights ?: parentAcl.effectiveRights
		val owner = box.ownerUserId == acl.userId

		// A private box ignores its parent. Its owner receives explicit rights of 2047, and other
		// users keep only whatever explicit rights they already have.
		if (box.privateBox) {
			acl.inheritedRights = null
			if (owner) {
				acl.rights = 2047
			}
		} else if (Permissions.canShare(parentRights)) {
			acl.inheritedRights = parentRights
		} else {
			acl.inheritedRights = 0
			// Non-shareable, non-zero parent rights are copied in as explicit rights, but only
			// when the row has no explicit rights yet.
			if (ValueUtil.isNotZero(parentRights) && acl.rights == null) {
				acl.rights = if (owner && box.type == BoxType.SAFEBOX_GROUP) { // the owner of a safebox group also gets bit 1
					get(parentRights).plus(1).acl
				} else {
					parentRights
				}
			}
		}
		acl.effectiveRights = acl.rights ?: acl.inheritedRights ?: 0
		saveAcl(acl)

		// Parent visibility is not kept below a root parent or for deleted boxes.
		if (!boxService.isRootBoxId(box.parentId) && !box.deleted) {
			updateParentVisibility(acl, parentAcl)
		}
	}

	fun updateParentVisibility(box: Box) {
		for (acl in aclDAO.selectByBox(box.id)) {
			updateParentVisibility(box, acl)
		}
	}

	private fun updateParentVisibility(box: Box, acl: Acl) {
		if (boxService.isRootBoxId(box.id)) {
			return
		}
		if (boxService.isRootBoxId(box.parentId)) {
			return
		}
		var parentAcl = loadAcl(box.parentId, acl.userId)
		updateParentVisibility(acl, parentAcl)
	}

	/**
	 * A readable child sets bit 2 on the parent's effective rights, for example 0 or 2 gives 2.
	 * The bit is removed only when the parent's own rights do not grant read and `existsVisible`
	 * finds no other visible box for the user. For example, 2 and 2.inv() gives 0, and `saveAcl`
	 * then deletes a saved row.
	 */
	private fun updateParentVisibility(acl: Acl, parentAcl: Acl) {
		val visible = Permissions.canRead(acl.effectiveRights)
		val parentVisible = Permissions.canRead(parentAcl.effectiveRights)
		val parentInitiallyNotVisible =
			Permissions.cannotRead(parentAcl.rights ?: parentAcl.inheritedRights ?: parentAcl.effectiveRights)

		if (visible && !parentVisible) {
			parentAcl.effectiveRights = parentAcl.effectiveRights or 2
			saveAcl(parentAcl)
		} else if (!visible && parentVisible && parentInitiallyNotVisible) {
			val parentBoxId = parentAcl.boxId
			val aclUserId = acl.userId
			if (!aclDAO.existsVisible(parentBoxId, aclUserId)) {
				parentAcl.effectiveRights = parentAcl.effectiveRights and 2.inv()
				saveAcl(parentAcl)
			}
		}
	}

	/**
	 * True when either the user licence check or the domain licence check fails.
	 */
	private fun hasOnlyReadPermissions() = !licenseService.run { hasEnoughUserLicenses() && hasEnoughDomainLicenses() }
}
