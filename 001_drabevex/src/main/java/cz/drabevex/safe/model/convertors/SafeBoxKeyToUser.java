/*
 * Resolves a SafeBoxKey record to the User holding it by passing its user id to UserService.get,
 * so cursors over key records can yield users.
 */
package cz.drabevex.safe.model.convertors;

import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.UserService;

public class SafeBoxKeyToUser implements EntityConvertor<SafeBoxKey, User> {
    private UserService userService;

    public SafeBoxKeyToUser(UserService userService) {
        this.userService = userService;
    }

    @Override
    public User convert(SafeBoxKey entity) {
        return userService.get(entity.getUserId());
    }
}
