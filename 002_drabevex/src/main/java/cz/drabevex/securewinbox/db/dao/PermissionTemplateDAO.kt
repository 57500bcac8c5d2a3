package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.schema.Tables as T
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionTemplate
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.jooq.Record
import org.jooq.Result
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
public class PermissionTemplateDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {
    /**
     * Get all permission templates according to given condition.
     * @param cond condition to match against permission templates
     */
    public fun select(cond: Condition): List<PermissionTemplate> {
        return selectFrom(T.PERMISSION_TEMPLATES).where(cond).fetchInto()
    }

    /**
     * Select one permission template by its box and usertag primary key.
     * @param boxId box id to match against permission templates
     * @param usertagId usertag id to match against permission templates
     */
    public fun selectOne(boxId: Int, usertagId: Int): PermissionTemplate? {
        return selectFrom(T.PERMISSION_TEMPLATES).where(primaryKey(boxId, usertagId)).fetchOneInto()
    }

    /**
     * Returns 0 both when no template exists for the pair and when its effective rights are null.
     */
    public fun selectPerms(boxId: Int, usertagId: Int): Int {
        return selectFrom(T.PERMISSION_TEMPLATES).where(primaryKey(boxId, usertagId)).fetchOne(T.PERMISSION_TEMPLATES.EFFECTIVE_RIGHTS) ?: 0
    }

    /**
     * Get all permission templates of a specific box.
     * @param boxId box id to match against permission templates
     */
    public fun selectByBox(boxId: Int): List<PermissionTemplate> {
        return select(T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId))
    }

    /**
     * Keeps only templates whose usertag belongs to the given domain; the joined usertag columns
     * are not part of the result.
     */
    public fun selectByBoxAndDomain(boxId: Int, domainId: Int): List<PermissionTemplate> =
        select().from(T.PERMISSION_TEMPLATES)
            .join(T.USERTAGS).onKey()
            .where(
                T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId)
                    .and(T.USERTAGS.DOMAIN.eq(domainId))
            )
            .fetchInto()

    /**
     * Get all permission templates of a specific box including
     * all columns of their usertags.
     */
    public fun selectRecordsByBox(boxId: Int): Result<Record> {
        return select()
                .from(T.PERMISSION_TEMPLATES).join(T.USERTAGS).onKey()
                .where(T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId))
                .fetch()
    }

    public fun selectRecordsByBoxAndDomain(boxId: Int, domainId: Int): Result<Record> =
        select()
            .from(T.PERMISSION_TEMPLATES).join(T.USERTAGS).onKey()
            .where(
                T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId)
                    .and(T.USERTAGS.DOMAIN.eq(domainId))
            )
            .fetch()

    /**
     * Get the non-empty permission templates of the given usertag together
     * with their boxes, usertags and the given user's ACL rights.
     * Auditors also get boxes without a matching ACL, other users only
     * boxes whose ACL grants them permission 2.
     * @param usertagId usertag id to match against permission templates
     */
    public fun selectRecordsByUsertag(usertagId: Int, userId: Int, auditor: Boolean): Result<Record> {
        // Correlated subquery: it counts, for each result row's box, the ACLs matching
        // hasPerm(2056), so it relies on BOXES being joined in the outer query.
        val tPerms = selectCount()
            .from(T.ACLS)
            .where(T.ACLS.BOX_ID.eq(T.BOXES.ID).and(hasPerm(2056)))
            .asField<Int>("t_perms")

        return select(*T.PERMISSION_TEMPLATES.fields())
                .select(*T.BOXES.fields())
                .select(*T.USERTAGS.fields())
                .select(tPerms)
                .select(T.ACLS.EFFECTIVE_RIGHTS)
                .from(T.PERMISSION_TEMPLATES)
                .join(T.USERTAGS).onKey()
                .join(T.BOXES).onKey()
                .run {
                    // The user filter sits in the ON clause so that auditors keep boxes without an
                    // ACL for this user, with null ACL rights. In WHERE it would drop those rows.
                    if (auditor) {
                        leftJoin(T.ACLS).on(T.BOXES.ID.eq(T.ACLS.BOX_ID), T.ACLS.USER_ID.eq(userId))
                    } else {
                        // The inner join removes every box where this user has no ACL granting
                        // hasPerm(2).
                        join(T.ACLS).on(T.BOXES.ID.eq(T.ACLS.BOX_ID), T.ACLS.USER_ID.eq(userId), hasPerm(2))
                    }
                }
                .where(T.PERMISSION_TEMPLATES.USERTAG_ID.eq(usertagId).and(T.PERMISSION_TEMPLATES.RIGHTS.ne(0)))
                .fetch()
    }

    /**
     * Get all used usertags of a specific box.
     * @param boxId box id to match against permission templates
     */
    public fun selectUsertagsByBox(boxId: Int): List<Int> {
        // Returns one id for each template of the box.
        return select(T.USERTAGS.ID).from(T.USERTAGS).join(T.PERMISSION_TEMPLATES).on(T.USERTAGS.ID.eq(T.PERMISSION_TEMPLATES.USERTAG_ID)).where(T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId)).fetchIntegers()
    }

    /**
     * Update an existing permission template.
     * The template is identified by its primary key.
     */
    public fun update(template: PermissionTemplate) {
        // Set before the copy so that the new timestamp is written along with the other fields.
        template.modified = DateUtil.timestamp()

        // Throws NullPointerException if no template has this key; nothing is written then.
        val rec = selectFrom(T.PERMISSION_TEMPLATES)
            .where(primaryKey(template))
            .fetchOne()!!

        rec.from(template)
        rec.update()
    }

    /**
     * Insert a new permission template to the database.
     */
    public fun insert(template: PermissionTemplate) {
        val now = DateUtil.timestamp()
        // A new template starts with identical created and modified times.
        template.created = now
        template.modified = now

        newRecord(T.PERMISSION_TEMPLATES).run {
            from(template)
            insert()
        }
    }

    /**
     * Delete an existing permission template from the database.
     * The template is identified by its primary key.
     */
    public fun delete(template: PermissionTemplate) {
        // Throws NullPointerException if either key part is null.
        delete(template.boxId!!, template.usertagId!!)
    }

    public fun delete(boxId: Int, userId: Int) {
        delete(T.PERMISSION_TEMPLATES).where(primaryKey(boxId, userId)).execute()
    }

    public fun deleteForUser(usertagId: Int) {
        // Removes the usertag's templates from every box.
        delete(T.PERMISSION_TEMPLATES).where(T.PERMISSION_TEMPLATES.USERTAG_ID.eq(usertagId)).execute()
    }

    private fun primaryKey(template: PermissionTemplate): Condition =
        primaryKey(template.boxId!!, template.usertagId!!)

    private fun primaryKey(boxId: Int, usertagId: Int): Condition =
        T.PERMISSION_TEMPLATES.BOX_ID.eq(boxId)
            .and(T.PERMISSION_TEMPLATES.USERTAG_ID.eq(usertagId))
}
