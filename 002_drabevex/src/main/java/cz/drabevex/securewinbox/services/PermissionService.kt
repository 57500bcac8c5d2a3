/*
 * Keeps each user's access rights per box as ACL rows holding explicit rights, rights inherited
 * from the parent box, and effective rights. Effective rights are the explicit value when set,
 * otherwise the inherited value, otherwise 0. Most public operations open a transaction, load or
 * create an ACL through loadAcl, set the rights, persist through saveAcl, then push read
 * visibility up to the parent box. For safebox boxes, encryption keys are shared or unshared
 * through passwordManager to match the rights, and group boxes recurse into their child boxes.
 * When licenses run short, the permissions returned by reads are cut down to read and share.
 */
package cz.drabevex.securewinbox.services

import cz.drabevex.libs.util.ValueUtil
import cz.drabevex.logging.AuditEventSafe
import cz.drabevex.passwords.core.AccessCode
import cz.drabevex.passwords.manager.DecryptedUserKeyPair
import cz.drabevex.passwords.manager.PasswordManager
import cz.drabevex.securewinbox.api.UserRepository
import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.beans.UserPermissions
import cz.drabevex.securewinbox.db.dao.AclDAO
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.schema.tables.pojos.User
import cz.drabevex.securewinbox.db.types.BoxType
import cz.drabevex.securewinbox.utils.UserUtil

import javax.annotation.Resource

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PermissionService (private val aclDAO: AclDAO) : Service(aclDAO) {

    companion object {
        val log: Logger = LoggerFactory.getLogger(PermissionService::class.java)
    }

    @Resource
    lateinit var licenseService : LicenseService

    @Resource
    lateinit var boxService : BoxService

    @Resource
    lateinit var userService : UserService

    @Resource
    lateinit var passwordManager : PasswordManager<Int, Int, User>

    @Resource
    lateinit var auditService: AuditService

    @Resource
    lateinit var boxMetaService : BoxMetaService

    fun getPerms(user: User, box: Box) : Permissions {
        // ACCOUNT boxes are never looked up by their own id here; their permissions are read from
        // the parent box.
        val boxId = if (box.type == BoxType.ACCOUNT) box.parentId else box.id
        return getBoxPerms(user, boxId)
    }

    fun getParentPerms(user: User, box: Box) : Permissions {
        return getBoxPerms(user, box.parentId)
    }

    /**
     * Reads the stored rights bits for the box and user pair and wraps them in Permissions. If
     * licenses are insufficient, the result is reduced by readOnlyPerms, so callers may get less
     * than is stored.
     */
    fun getBoxPerms(user: User, boxId: Int) : Permissions {
        return transaction {
            var perms = Permissions.get(
                    aclDAO.selectPerms(boxId, user.id))
            if (hasReadOnlyPermsByLicense()) {
                perms = readOnlyPerms(perms)
            }
            perms
        }
    }

    /**
     * Keeps only READ and SHARE. For example, rights with read, write and share become READ +
     * SHARE, and rights with read and write become READ. Anything without read becomes NONE, even
     * if share was set.
     */
    private fun readOnlyPerms(perms: Permissions): Permissions {
        return when {
            perms.canRead() && perms.canShare() -> Permissions.READ + Permissions.SHARE
            perms.canRead() -> Permissions.READ
            else -> Permissions.NONE
        }
    }

    fun getAcl(user: User, box: Box) : Acl {
        return transaction {
            val boxId = if (box.type == BoxType.ACCOUNT) box.parentId else box.id
            loadAcl(boxId, user.id)
        }
    }

    @JvmOverloads
    fun setPerms(user: User, box: Box, perms: Permissions, inherited : Boolean = false) {
        transaction {
            val acl = loadAcl(box.id, user.id)

            if (inherited) {
                if (perms.canShare()) {
                    acl.inheritedRights = perms.acl
                }
            } else {
                acl.rights = perms.acl
            }

            // Explicit rights win whenever they are non-null, even when they are 0. For example,
            // rights 0 with inheritedRights 5 gives effective 0, while rights null with
            // inheritedRights 5 gives effective 5.
            acl.effectiveRights = acl.rights ?: (acl.inheritedRights ?: 0)

            saveAcl(acl)
            updateParentVisibility(box, acl)
        }
    }

    /**
     * Turns inheritance into explicit rights. A safebox for which the user holds no key then has
     * its explicit rights removed again, and because inheritedRights is now 0 its effective rights
     * drop to 0.
     */
    private fun inheritedToExplicit(user: User, box: Box) {
        transaction {
            doInheritedToExplicit(user, box)

            if (box.type == BoxType.SAFEBOX &&
                !boxService.hasKeyForBoxAndUser(box.id, user.id)) {

                removePerms(user, box)
            }
        }
    }

    private fun doInheritedToExplicit(user: User, box: Box) {
        val acl = loadAcl(box.id, user.id)

        // An existing explicit value is kept; only a missing one is filled from the inherited
        // rights.
        if (acl.rights == null) {
            acl.rights = acl.inheritedRights
        }

        acl.inheritedRights = 0

        saveAcl(acl)
    }

    /**
     * Clears the explicit rights so the ACL falls back to inheritedRights, or 0 if that is null.
     * Returns the resulting permissions, or NONE when no row exists.
     */
    private fun removePerms(user: User, box: Box) : Permissions =
        transaction {
            val acl = aclDAO.selectOne(box.id, user.id)
            if (acl != null) {
                acl.rights = null
                acl.effectiveRights = acl.inheritedRights ?: 0

                saveAcl(acl)
                updateParentVisibility(box, acl)

                Permissions.get(acl.effectiveRights)
            } else {
                Permissions.NONE
            }
        }




    /**
     * The creator's ACL is derived first. Unless the box is private, the auto users other than the
     * creator get one too; the creator is filtered out so it is not initialised twice.
     */
    fun initPerms(box: Box, uac: AccessCode<User>) {
        transaction {
            val user = uac.user
            initAcl(box, user.id)

            boxMetaService.initializeDefaultWatching(box, user)

            if (!box.privateBox) {
                autoUsers(box, user).filter { auto -> auto != user.id }.forEach { userId ->
                    initAcl(box, userId)

                    boxMetaService.initializeDefaultWatching(box, userService.load(userId))
                }
            }

            // A safebox group only has its access code checked, while a safebox gets a new key
            // created for the creating user's access code.
            when (box.type) {
                BoxType.SAFEBOX_GROUP ->
                    passwordManager.checkAccessCode(uac)
                BoxType.SAFEBOX ->
                    passwordManager.createSafeBoxKey(box.id, uac)
                else ->
                    Unit
            }
        }
    }

    /**
     * When the parent is a root box, the auto-user query is narrowed to the user's domain.
     */
    internal fun autoUsers(box: Box, user: User) : List<Int> =
            if (boxService.isRootBoxId(box.parentId)) {
                aclDAO.selectRootboxAutoUsers(box.parentId, user.domain)
            } else {
                aclDAO.selectAutoUsers(box.parentId)
            }

    /**
     * Re-derives every existing ACL of the box from its parent and records their user ids. This
     * way auto users that already have a row are not initialised a second time.
     */
    fun updatePerms(box: Box, uac: AccessCode<User>) {

        transaction {
            val users = mutableSetOf<Int>()
            aclDAO.selectByBox(box.id).forEach { acl ->
                updateAcl(box, acl)
                users.add(acl.userId)
            }

            if (!box.privateBox) {
                autoUsers(box, uac.user)
                        .filter { !users.contains(it) }.forEach { initAcl(box, it) }
            }

            when {
                // Groups recurse with the same access code into every child box. A safebox has its
                // key unshared if it is private, otherwise shared.
                box.type == BoxType.SAFEBOX_GROUP ->
                        boxService.forEachChildBox(box) { child ->
                            updatePerms(child, uac)
                        }
                box.type == BoxType.SAFEBOX && box.privateBox ->
                        passwordManager.unshareSafeBoxKey(box.id, uac)
                box.type == BoxType.SAFEBOX ->
                        passwordManager.shareSafeBoxKey(box.id, uac)
            }
        }
    }



    fun grantPerms(user: User, box: Box, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>) {
        transaction {
            // aktualizuj rights v user rootbox pro consistenci
            if (boxService.isRootBoxId(box.id)) {
                updateUserRights(user, perms)
            }

            doGrantPerms(user, box, perms, decryptedKeyPair)

            // The group's effective rights for this user may have changed, so each child's
            // contribution to the group's visibility is recomputed.
            if (box.type == BoxType.SAFEBOX_GROUP) {
                boxService.forEachChildBox(box) { child ->
                    val acl = loadAcl(child.id, user.id)
                    updateParentVisibility(child, acl)
                }
            }
        }
    }

    /**
     * Runs without opening a transaction of its own. A root box passes 0 as the parent rights, and
     * any other box uses the parent ACL's effective rights.
     */
    fun explicitToInherited(user: User, box: Box) {
        if (!boxService.isRootBoxId(box.id)) {
            val parentRights = loadAcl(box.parentId, user.id).effectiveRights!!
            explicitToInherited(user, box, parentRights)
        } else {
            explicitToInherited(user, box, 0)
        }
    }

    private fun explicitToInherited(user: User, box: Box, parentRights: Int) {
        if (!boxService.isRootBoxId(box.id)) {
            doExplicitToInherited(user, box, parentRights)
        }

        // For a group, the group's effective rights after conversion become the parent rights for
        // each child the user may share.
        if (box.type == BoxType.SAFEBOX_GROUP) {
            val rights = loadAcl(box.id, user.id).effectiveRights

            for (child in boxService.listShareableBoxes(box, user)) {
                explicitToInherited(user, child, rights)
            }
        }
    }

    /**
     * Does nothing for a box in another domain, a private box, or a parent that cannot share.
     * Rights are compared as plain integers: explicit 3 under parent 7 becomes inherited 7 with
     * rights null, while explicit 9 under parent 7 stays as it is. Explicit rights of 0 always
     * convert unless inheritance already matches.
     */
    private fun doExplicitToInherited(user: User, box: Box, parentRights: Int) {
        if (box.domainId != user.domain
                || box.privateBox
                || Permissions.cannotShare(parentRights)) {
            return
        }

        val acl = loadAcl(box.id, user.id)
        if ((acl.rights == null || acl.rights == 0)
                && acl.inheritedRights == parentRights) {

            // neni mozno

        } else if ((acl.rights == null || parentRights >= acl.rights!!)) {
            acl.inheritedRights = parentRights
            acl.effectiveRights = parentRights
            acl.rights = null
            saveAcl(acl)
        }
    }

    /**
     * Mirrors root-box permissions onto the user record: boxAcl gets the raw bits and safeboxAdmin
     * gets the share flag.
     */
    private fun updateUserRights(user: User, perms: Permissions) {
        val fullUser = userService.load(user.id)

        if (log.isDebugEnabled) {
            log.debug("updateUserRights: $user boxAcl: ${fullUser.boxAcl} -> ${perms.acl}, safeboxAdmin: ${fullUser.safeboxAdmin} -> ${perms.canShare()}")
        }

        fullUser.boxAcl = perms.acl
        fullUser.safeboxAdmin = perms.canShare()

        userService.save(fullUser)
    }

    /**
     * Unlike grantPerms, this leaves the user record's rights unchanged and does not recompute
     * child visibility.
     */
    fun grantRootPerms(user: User, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>) {
        transaction {

            doGrantPerms(user, boxService.getRootSafeBox(), perms, decryptedKeyPair)
        }
    }

    /**
     * Removes the explicit rights. For a group, each child is re-derived from the group and its
     * key share is adjusted to the child's new effective rights. For a safebox, the key follows
     * the rights that remain.
     */
    fun revokePerms(user: User, box: Box, decryptedKeyPair: DecryptedUserKeyPair<User>) {
        transaction {
            val perms = removePerms(user, box)

            if (box.type == BoxType.SAFEBOX_GROUP) {
                boxService.forEachChildBox(box) { child ->
                    val acl = loadAcl(child.id, user.id)
                    updateAcl(child, acl)

                    doShareSafeBox(user, child, Permissions.get(acl.effectiveRights), decryptedKeyPair)
                }
            } else if (box.type == BoxType.SAFEBOX) {
                doShareSafeBox(user, box, perms, decryptedKeyPair)

                val acl = loadAcl(box.id, user.id)
                updateParentVisibility(box, acl)
            }
        }
    }

    /**
     * Uses getBoxPerms, so license-reduced permissions decide the outcome. The audit event is
     * written before the key is shared, and only when the user can access the safe but holds no
     * key.
     */
    fun shareMissingSafeBoxKey(acl: Acl, decryptedKeyPair: DecryptedUserKeyPair<User>) {
        transaction {
            val user = userService.load(acl.userId)
            val perms = getBoxPerms(user, acl.boxId)

            if (perms.canAccessSafe()
                    && !boxService.hasKeyForBoxAndUser(acl.boxId, acl.userId)) {

                auditService.audit(AuditEventSafe.SHARE_SAFEBOX_KEY,
                        boxService.loadSafeBox(acl.boxId).name,
                        userService.makeFullNameWithDomain(user, UserUtil.FullNameVariant.REDUCED))

                passwordManager.shareSafeBoxKey(acl.boxId, user, decryptedKeyPair)
            }
        }
    }

    /**
     * Unshares the key when access is gone and shares it only when it is missing, so an existing
     * key is never shared twice.
     */
    private fun doShareSafeBox(user: User, box: Box, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>) {
        if (perms.cannotAccessSafe()) {
            passwordManager.unshareSafeBoxKey(box.id, user)
        } else if (!boxService.hasKeyForBoxAndUser(box.id, user.id)) {
            passwordManager.shareSafeBoxKey(box.id, user, decryptedKeyPair)
        }
    }

    /**
     * Only safebox groups and safeboxes are handled; for any other box type nothing is written.
     */
    private fun doGrantPerms(user: User, box: Box, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>,
                               inherited: Boolean = false) {
        when(box.type) {
            BoxType.SAFEBOX_GROUP ->
                grantGroupPerms(user, box, perms, decryptedKeyPair, inherited)
            BoxType.SAFEBOX ->
                grantBoxPerms(user, box, perms, decryptedKeyPair, inherited)
            else -> {}
        }
    }

    /**
     * When access is granted but the key pair has no public key, neither the rights nor the key
     * are written.
     */
    private fun grantBoxPerms(user: User, box: Box, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>,
                              inherited: Boolean = false) {
        if (perms.cannotAccessSafe()) {
            setPerms(user, box, perms, inherited)
            passwordManager.unshareSafeBoxKey(box.id, user)
        } else if (decryptedKeyPair.publicKey != null) {
            setPerms(user, box, perms, inherited)

            if (!boxService.hasKeyForBoxAndUser(box.id, user.id)) {
                passwordManager.shareSafeBoxKey(box.id, user, decryptedKeyPair)
            }
        }
    }

    /**
     * wasInheriting must be read before setPerms overwrites the rights, and it reflects
     * license-reduced permissions.
     */
    private fun grantGroupPerms(user: User, group: Box, perms: Permissions, decryptedKeyPair: DecryptedUserKeyPair<User>,
                                inherited: Boolean = false) {
        val wasInheriting = getBoxPerms(user, group.id).canShare()
        val nowInheriting = perms.canShare()

        setPerms(user, group, perms, inherited)

        // Losing share turns each child's inheritance into explicit rights. Gaining or keeping
        // share re-grants each child as inherited, recursing through nested groups.
        if (wasInheriting || nowInheriting) {

            for (box in boxService.listShareableBoxes(group, user)) {
                if (wasInheriting && !nowInheriting) {
                    inheritedToExplicit(user, box)
                } else {
                    doGrantPerms(user, box, perms, decryptedKeyPair, true)
                }
            }
        }
    }


    /**
     * Deletes the row directly, without saveAcl and without any parent visibility update.
     */
    fun deletePerms(user: User, box: Box) {
        transaction {
            aclDAO.delete(box.id, user.id)
            passwordManager.unshareSafeBoxKey(box.id, user)
        }
    }

    fun deletePerms(user: User) {
        deletePerms(user, true)
    }

    /**
     * deleteGroups chooses between the two DAO deletes. Afterwards the user's safebox keys are
     * removed and orphaned boxes are cleaned up.
     */
    fun deletePerms(user: User, deleteGroups: Boolean) {
        transaction {
            if (deleteGroups) {
                aclDAO.deleteForUser(user.id)
            } else {
                aclDAO.deleteForUserKeepGroups(user.id)
            }
            boxService.deleteSafeBoxKeys(user.id)
            boxService.deleteOrphanedBoxes()
        }
    }


    fun listBoxPermissions(boxId: Int) : List<Acl> {
        return aclDAO.selectByBox(boxId)
    }

    /**
     * Each joined record is mapped into both an Acl and a User. Under license shortage all three
     * rights fields are reduced and are expected to be non-null.
     */
    fun listPermissions(box: Box) : List<UserPermissions> {
        val readPerm = hasReadOnlyPermsByLicense()
        return aclDAO.selectRightsByBox(box.id).map { rec ->
            val acl = rec.into(Acl::class.java)
            val user = rec.into(User::class.java)
            UserPermissions(user, acl).also {
                if (readPerm) {
                    it.rights = readOnlyPerms(it.rights!!)
                    it.inheritedRights = readOnlyPerms(it.inheritedRights!!)
                    it.effectiveRights = readOnlyPerms(it.effectiveRights!!)
                }
            }
        }
    }

    fun listTrusteeUsersSet(box: Box) : Set<Int> {
        return aclDAO.selectTrusteeUsersByBox(box.id).toSet()
    }








    /**
     * Returns an unsaved empty ACL when no row exists, so callers can always modify the result and
     * pass it to saveAcl.
     */
    internal fun loadAcl(boxId: Int, userId: Int) : Acl {
        return aclDAO.selectOne(boxId, userId) ?: emptyAcl(boxId, userId)
    }

    /**
     * rights stays null so inheritance applies. created is left unset, which makes saveAcl insert
     * the row instead of updating it.
     */
    fun emptyAcl(boxId: Int, userId: Int) : Acl {
        return Acl().apply {
            this.boxId = boxId
            this.userId = userId
            this.rights = null
            this.inheritedRights = 0
            this.effectiveRights = 0
        }
    }


    /**
     * The comparison with the stored row costs an extra query, but only when debug logging is on.
     */
    private fun saveAcl(acl: Acl) {
        if (log.isDebugEnabled) {
            val origAcl = aclDAO.selectOne(acl.boxId, acl.userId)

            if (origAcl == null || acl.rights != origAcl.rights
                    || acl.inheritedRights != origAcl.inheritedRights
                    || acl.effectiveRights != origAcl.effectiveRights) {

                log.debug("saveAcl "
                        + "${userService.getReadOnly(acl.userId)} "
                        + "${boxService.get(acl.boxId)} "
                        + "${aclToString(acl)}")
            }
        }
        

        // A row that is already stored is deleted once its effective rights reach 0, and a new row
        // is inserted only when its effective rights are non-zero. This means rows with zero
        // effective rights are not kept.
        if (acl.created != null && acl.effectiveRights == 0) {
            aclDAO.delete(acl)
            return
        }

        if (acl.created != null) {
            aclDAO.update(acl)
        } else if (acl.effectiveRights != 0) {
            aclDAO.insert(acl)
        }
    }

    /**
     * Calls boxService and userService for each ACL, so every debug line built from it costs
     * lookups.
     */
    fun aclToString(acl: Acl) =
            "Acl["+
            "${boxService.get(acl.boxId)}" +
            ' ' +
            "${userService.getReadOnly(acl.userId)}"+
            " rights[${if (acl.rights != null) Permissions.get(acl.rights) else "null"}]" +
            " inheritedRights[${if (acl.inheritedRights != null) Permissions.get(acl.inheritedRights) else "null"}]" +
            " effectiveRights[${if (acl.effectiveRights != null) Permissions.get(acl.effectiveRights) else "null"}]" +
            " ]"

    internal fun initAcl(box: Box, userId: Int) {
        val acl = loadAcl(box.id, userId)
        updateAcl(box, acl)
    }

    /**
     * Root boxes keep their ACL unchanged. The parent rights come from the parent's explicit
     * rights, otherwise its inherited rights, otherwise its effective rights.
     */
    private fun updateAcl(box: Box, acl: Acl) {
        if (boxService.isRootBoxId(box.id)) {
            return
        }

        val parentAcl = loadAcl(box.parentId, acl.userId)
        val parentRights = parentAcl.rights ?: parentAcl.inheritedRights ?: parentAcl.effectiveRights
        val owner = box.ownerUserId == acl.userId

        // In a private box inheritance is cleared and only the owner receives explicit rights,
        // with the fixed value 2047.
        if (box.privateBox) {
            acl.inheritedRights = null
            if (owner) {
                acl.rights = 2047
            }
        } else {
            // A parent that can share is inherited in full. Otherwise inheritance is 0, and a user
            // without explicit rights gets the parent's non-zero rights copied in; a group owner
            // gets the parent permissions plus 1.
            if (Permissions.canShare(parentRights)) {
                acl.inheritedRights = parentRights
            } else {
                acl.inheritedRights = 0

                if (ValueUtil.isNotZero(parentRights) && acl.rights == null) {
                    if (owner && box.type == BoxType.SAFEBOX_GROUP) {
                        acl.rights = (Permissions.get(parentRights) + 1).acl
                    } else {
                        acl.rights = parentRights
                    }
                }
            }
        }

        acl.effectiveRights = acl.rights ?: (acl.inheritedRights ?: 0)

        saveAcl(acl)

        // Visibility is not propagated into root boxes or from deleted boxes.
        if (!boxService.isRootBoxId(box.parentId) && !box.deleted) {
            updateParentVisibility(acl, parentAcl)
        }
    }

    /**
     * Recomputes the parent visibility for every user holding an ACL on this box.
     */
    fun updateParentVisibility(box: Box) {
        for (acl in aclDAO.selectByBox(box.id)) {
            updateParentVisibility(box, acl)
        }
    }

    /**
     * Loads the parent ACL for the same user, which may be an unsaved empty one.
     */
    private fun updateParentVisibility(box: Box, acl: Acl) {
        if (boxService.isRootBoxId(box.id) || boxService.isRootBoxId(box.parentId)) {
            // root boxy se nevidi
            return
        }

        val parentAcl = loadAcl(box.parentId, acl.userId)
        updateParentVisibility(acl, parentAcl)
    }

    /**
     * Example: a readable child under a parent with effective 0 raises the parent to 2, and
     * saveAcl then inserts that row.
     */
    private fun updateParentVisibility(acl: Acl, parentAcl: Acl) {
        if (log.isDebugEnabled) {
            log.debug("updateParentVisibility acl=" + aclToString(acl) + " parentAcl=" + aclToString(parentAcl))
        }

        val visible = Permissions.canRead(acl.effectiveRights!!)
        val parentVisible = Permissions.canRead(parentAcl.effectiveRights!!)
        // Checks the parent's own explicit or inherited rights rather than bits added by children.
        val parentInitiallyNotVisible = Permissions.cannotRead(parentAcl.rights ?: parentAcl.inheritedRights ?: parentAcl.effectiveRights!!)

        // bit 2 marks a parent kept visible only because of a visible child
        if (visible and !parentVisible) {
            parentAcl.effectiveRights = parentAcl.effectiveRights!! or 2
            saveAcl(parentAcl)

        } else if (!visible and parentVisible and parentInitiallyNotVisible) {
            // The bit is cleared only when no other child still keeps the parent visible for this
            // user.
            if (!aclDAO.existsVisible(parentAcl.boxId, acl.userId)) {
                parentAcl.effectiveRights = parentAcl.effectiveRights!! and 2.inv()
                saveAcl(parentAcl)
            }
        }
    }

    /**
     * Only runs for a non-root safebox group that a child has left. Rows holding nothing but
     * effective 2, with no explicit or inherited rights, are deleted. Then the remaining
     * non-deleted children re-apply the visibility bit wherever one of them still needs it.
     */
    fun updateExParentVisibility(exParentBox: Box, exChildBox: Box) {
        if (exParentBox.type == BoxType.SAFEBOX_GROUP
                && !boxService.isRootBoxId(exParentBox.id)) {

            transaction {
                for (acl in aclDAO.selectByBox(exParentBox.id)) {
                    if (acl.rights == null
                            && acl.inheritedRights == 0
                            && acl.effectiveRights == 2) {

                        aclDAO.delete(acl.boxId, acl.userId)

                        boxService.forEachChildBox(exParentBox) { child ->
                            if (child.id != exChildBox.id && child.deleted != true) {
                                updateParentVisibility(child)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Read-only mode applies when either user licenses or domain licenses are insufficient.
     */
    private fun hasReadOnlyPermsByLicense() : Boolean {
        return !licenseService.hasEnoughUserLicenses() || !licenseService.hasEnoughDomainLicenses()
    }
}
