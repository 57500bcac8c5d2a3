package cz.drabevex.securewinbox.db

import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import org.jooq.Condition
import org.jooq.Field
import org.jooq.Record1
import org.jooq.ResultQuery

/** Applies bitmask to permission, returning set only if all flags are present */
@JvmOverloads
fun hasPerm(perm: Permissions, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS) : Condition = hasPerm(perm.acl, col)
/**
 * All bits must be set. Example: perm 5 matches rights 7 (7 & 5 = 5) but not rights 4 (4 & 5 = 4).
 * Perm 0 matches every row.
 */
@JvmOverloads
fun hasPerm(perm: Int, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS) : Condition = col.bitAnd(perm).eq(perm);

/** Applies bitmask to permission, returning set if at least one flag is present */
@JvmOverloads
fun hasAnyPerm(perm: Permissions, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS) : Condition = hasAnyPerm(perm.acl, col)
/**
 * Perm 0 never matches, since x & 0 is always 0.
 */
@JvmOverloads
fun hasAnyPerm(perm: Int, col: Field<Int> = ACLS.EFFECTIVE_RIGHTS) : Condition = col.bitAnd(perm).ne(0);

fun fetchIntegers(query: ResultQuery<Record1<Int>>): List<Int> = query.fetchIntegers()
