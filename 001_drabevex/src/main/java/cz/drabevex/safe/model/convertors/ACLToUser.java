/*
 * Resolves an ACL record to the User it belongs to by passing its user id to UserService.get; the
 * result is whatever that lookup returns.
 */
package cz.drabevex.safe.model.convertors;

import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.model.ACL;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.UserService;

public class ACLToUser implements EntityConvertor<ACL, User> {
    private UserService userService;

    public ACLToUser(UserService userService) {
        this.userService = userService;
    }

    @Override
    public User convert(ACL entity) {
        return userService.get(entity.getUserId());
    }
}
