/*
 * Looks up users by id in three ways, saves, deletes and enables them, and builds full names in
 * the chosen UserUtil.FullNameVariant, optionally including the domain.
 */
package cz.drabevex.securewinbox.api;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.UserUtil;

public interface UserRepository {
    User getReadOnly(Integer id);
    User get(Integer id);
    User load(Integer id);
    
    /**
     * save and enable can fail with AppException; delete and the lookups declare no checked
     * exception.
     */
    void save(User u) throws AppException;
    void delete(Integer id);
    /**
     * @return whether the enabled flag changed
     */
    boolean enable(Integer id,boolean enabled) throws AppException;
    
    String makeFullName(User u, UserUtil.FullNameVariant variant);

    String makeFullNameWithDomain(User u, UserUtil.FullNameVariant variant);
}
