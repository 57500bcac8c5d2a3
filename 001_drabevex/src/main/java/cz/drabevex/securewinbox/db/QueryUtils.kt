package cz.drabevex.securewinbox.db

import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.schema.Tables.ACLS

import org.jooq.Condition
import org.jooq.Field

/** Returns a jooq condition which is true if required [perm] is in [col]. */
@JvmOverloads
fun hasPerm(perm: Permissions, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS): Condition =
    hasPerm(perm.acl, col)

/** Returns a jooq condition which is true if required [perm] is in [col]. */
@JvmOverloads
fun hasPerm(perm: Int, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS): Condition =
    col.bitAnd(perm).eq(perm)

/** Returns a jooq condition which is true if any required [perm] is in [col]. */
@JvmOverloads
fun hasAnyPerm(perm: Permissions, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS): Condition =
    hasAnyPerm(perm.acl, col)

/** Returns a jooq condition which is true if any required [perm] is in [col]. */
@JvmOverloads
fun hasAnyPerm(perm: Int, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS): Condition =
    col.bitAnd(perm).ne(0)
