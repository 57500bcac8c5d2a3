/*
 * Extracts the user id straight from an ACL record, with no service lookup.
 */
package cz.drabevex.safe.model.convertors;

import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.model.ACL;

public class ACLToUserId implements EntityConvertor<ACL, Long> {
    @Override
    public Long convert(ACL entity) {
        return entity.getUserId();
    }
}
