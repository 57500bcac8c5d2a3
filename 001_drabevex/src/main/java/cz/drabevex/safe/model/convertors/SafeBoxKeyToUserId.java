/*
 * Extracts the user id from a SafeBoxKey record without any lookup, for building sets of key
 * holders.
 */
package cz.drabevex.safe.model.convertors;

import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.model.SafeBoxKey;

public class SafeBoxKeyToUserId implements EntityConvertor<SafeBoxKey, Long> {
    @Override
    public Long convert(SafeBoxKey entity) {
        return entity.getUserId();
    }
}
