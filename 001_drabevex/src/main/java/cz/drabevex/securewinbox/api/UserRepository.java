package cz.drabevex.securewinbox.api;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;

/**
 * Only save declares AppException; lookups by id come in three variants.
 */
public interface UserRepository {
    User getReadOnly(Integer id);
    User get(Integer id);
    User load(Integer id);
    
    void save(User u) throws AppException;
    void delete(Integer id);
    void enable(Integer id,boolean enabled);
    
    String makeFullName(User u);
}
