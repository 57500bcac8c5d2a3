/*
 * Keeps a per-box, per-user metadata record holding an access flag and a watch flag, and reports
 * who watches a box. The public setters run in a transaction and share one path: loadMeta falls
 * back to a fresh record with both flags off, one flag is changed, and saveMeta chooses between
 * insert and update. Default watching reads a boolean user property through the injected
 * userPropertiesService.
 */
package cz.drabevex.securewinbox.services

import cz.drabevex.securewinbox.db.dao.BoxMetaDAO
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxMeta
import cz.drabevex.securewinbox.db.schema.tables.pojos.User
import cz.drabevex.securewinbox.db.types.BoxType
import javax.annotation.Resource

class BoxMetaService(
    private val boxMetaDAO: BoxMetaDAO
) : Service(boxMetaDAO) {

    fun setAccess(box: Box, user: User) = transaction { access(box, user, true) }
    /**
     * Unlike setAccess, passes only the box id to the DAO, with no user and no record load.
     */
    fun resetAccess(box: Box) = transaction { boxMetaDAO.updateAccess(box.id.toInt(), false) }

    fun startWatch(box: Box, user: User) = transaction { watch(box, user, true) }
    /**
     * Passes only the user id to disableWatch, with no box.
     */
    fun stopWatch(user: User) = transaction { boxMetaDAO.disableWatch(user.id.toInt()) }
    fun stopWatch(box: Box, user: User) = transaction { watch(box, user, false) }

    @Resource
    lateinit var userPropertiesService: UserPropertiesService

    /**
     * Starts watching the box for a user who has not turned off "watchMyBoxes" (on by default).
     */
    fun initializeDefaultWatching(box: Box, user: User) {
        // A user with no stored "watchMyBoxes" value counts as true.
        if (userPropertiesService.getBooleanProperty(user, "watchMyBoxes", true))
            startWatch(box, user)
    }

    /**
     * Default watching for each root box that became accessible to the user: in [after] and not
     * in [before].
     */
    fun initializeDefaultRootWatching(before: List<Box>, after: List<Box>, user: User) {
        val beforeIds = before.map { it.id }.toSet()
        // Example: before ids {1, 2} and after ids {2, 3} start default watching only for box 3.
        after.filter { it.id !in beforeIds }.forEach { initializeDefaultWatching(it, user) }
    }

    fun isWatched(box: Box, user: User): Boolean {
        val boxMeta = loadMeta(box.id.toInt(), user.id.toInt())
        // With no stored record this is false, from newMeta.
        return boxMeta.watched
    }

    fun listWatchingUsers(box: Box): Set<Int> {
        val boxWatchers = boxMetaDAO.selectWatchers(box.id.toInt()).toSet()
        return when(box.type) {
            BoxType.SAFEBOX, BoxType.ACCOUNT -> {
                // SAFEBOX and ACCOUNT boxes add the watchers of their parent box, e.g. own {1, 2}
                // and parent {2, 3} give {1, 2, 3}.
                boxWatchers.union(boxMetaDAO.selectWatchers(box.parentId.toInt()))
            }

            else -> {
                boxWatchers
            }
        }
    }

    private fun access(box: Box, user: User, acc: Boolean) {
        val boxMeta = loadMeta(box.id.toInt(), user.id.toInt())
        boxMeta.accessed = acc
        saveMeta(boxMeta)
    }

    private fun watch(box: Box, user: User, watch: Boolean) {
        val boxMeta = loadMeta(box.id.toInt(), user.id.toInt())
        boxMeta.watched = watch
        saveMeta(boxMeta)
    }

    private fun loadMeta(boxId: Int, userId: Int): BoxMeta =
        boxMetaDAO.selectOne(boxId, userId) ?: newMeta(boxId, userId)

    private fun newMeta(boxId: Int, userId: Int): BoxMeta =
        BoxMeta().also {
            it.boxId = boxId
            it.userId = userId
            it.accessed = false
            it.lastVisit = null
            it.visitCount = 0
            it.watched = false
        }

    private fun saveMeta(meta: BoxMeta) {
        // A record with a lastVisit is updated; any other record is inserted, so every record from
        // newMeta is inserted.
        if(meta.lastVisit != null)
            boxMetaDAO.update(meta)
        else
            boxMetaDAO.insert(meta)
    }
}
