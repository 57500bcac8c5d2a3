/*
 * Reads and writes rows of the USERS table through jOOQ, mapping them to User pojos. newUser only
 * builds an object in memory and does not save it. insert stamps the timestamps and copies back
 * the generated id. update reloads the row by primary key before writing to it.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.db.schema.tables.pojos.User
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class UserDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {

    /**
     * Builds an unsaved User with every flag false except enabled, and with boxAcl set to 22.
     * Nothing reaches the database until insert is called.
     */
    fun newUser(id: Int?=null, username: String="", uuid: String?=null, dn: String?=null): User {
        val u = User()
        u.id = id
        u.username = username
        u.uuid = uuid
        u.dn = dn
        u.safeboxAdmin = false
        u.swbAdmin = false
        u.roleUsermgr = false
        u.cfgAdmin = false
        u.whiteAdmin = false
        u.whiteUser = false
        u.boxAcl = 22
        u.enabled = true
        u.sync = false
        u.deleted = false
        return u
    }

    fun select(cond: Condition): List<User> {
        return selectFrom(USERS).where(cond).fetchInto(User::class)
    }

    fun selectOne(userId: Int): User? {
        return selectFrom(USERS).where(primaryKey(userId)).fetchOneInto(User::class)
    }

    fun update(user: User) {
        // Set before the copy below, so the new modified time is written together with the other
        // fields.
        user.modified = DateUtil.timestamp()

        val userRec = selectFrom(USERS).where(primaryKey(user)).fetchOne()
        userRec.from(user)
        userRec.update()
    }

    fun insert(user: User) {
        val now = DateUtil.timestamp()
        user.created = now
        user.modified = now

        val userRec = newRecord(USERS)
        userRec.from(user)
        userRec.insert()

        // Copies back the key the database assigned, so a caller holding this User sees its id
        // after insert.
        user.id = userRec.id
    }

    fun delete(userId: Int) {
        delete(USERS).where(primaryKey(userId)).execute()
    }

    // Helpers
    private fun primaryKey(user: User) = primaryKey(user.id!!)
    private fun primaryKey(userId: Int) = USERS.ID.eq(userId)
}
