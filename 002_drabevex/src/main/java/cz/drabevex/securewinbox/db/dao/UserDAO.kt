package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.schema.Tables as T
import cz.drabevex.securewinbox.db.schema.tables.pojos.User
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
public class UserDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {
    /**
     * Create a new user record for insertion into the database.
     * All recommended fields are initialized to default values.
     * @param id optional user id
     * @param username username of user
     * @param uuid optional uuid of ldap record
     * @param dn optional distinguished name of ldap record
     */
    public fun newUser(id: Int? = null, username: String = "", uuid: String? = null, dn: String? = null): User {
        return User().also {
            it.id = id
            it.username = username
            it.uuid = uuid
            it.dn = dn
            // A new user holds no admin or role flags, is enabled, and is neither synced nor
            // deleted.
            it.safeboxAdmin = false
            it.swbAdmin = false
            it.roleUsermgr = false
            it.cfgAdmin = false
            it.whiteAdmin = false
            it.whiteUser = false
            it.boxAcl = 22
            it.enabled = true
            it.sync = false
            it.deleted = false
        }
    }

    /**
     * Get all users which match a given condition.
     */
    public fun select(cond: Condition): List<User> {
        return selectFrom(T.USERS).where(cond).fetchInto()
    }

    /**
     * Get a single user by id.
     */
    public fun selectOne(userId: Int): User? {
        return selectFrom(T.USERS).where(primaryKey(userId)).fetchOneInto()
    }

    /**
     * Update an existing user record.
     */
    public fun update(user: User) {
        // Set before the copy so that the new timestamp is stored.
        user.modified = DateUtil.timestamp()

        // Throws NullPointerException if no user has this id.
        val userRec = selectFrom(T.USERS).where(primaryKey(user)).fetchOne()!!
        userRec.from(user)
        userRec.update()
    }

    /**
     * Insert a new user to the database.
     */
    public fun insert(user: User) {
        val now = DateUtil.timestamp()
        user.created = now
        user.modified = now

        val userRec = newRecord(T.USERS)
        userRec.from(user)
        userRec.insert()

        // Copies the key the insert stored back to the caller's object, so a user created with a
        // null id can then be updated or deleted.
        user.id = userRec.id
    }

    /**
     * Delete an existing user from the database.
     */
    public fun delete(userId: Int) {
        // Deleting an id that does not exist changes nothing and raises no error.
        delete(T.USERS).where(primaryKey(userId)).execute()
    }

    private fun primaryKey(user: User): Condition =
        primaryKey(user.id!!)

    private fun primaryKey(userId: Int): Condition =
        T.USERS.ID.eq(userId)
}
