/*
 * Resolves a SafeBoxKey record to the SafeBox it opens by looking up its box id through
 * SafeBoxService, so cursors over key records can yield boxes.
 */
package cz.drabevex.safe.model.convertors;

import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.service.SafeBoxService;

public class SafeBoxKeyToSafeBox implements EntityConvertor<SafeBoxKey, SafeBox> {
    private SafeBoxService safeBoxService;

    public SafeBoxKeyToSafeBox(SafeBoxService safeBoxService) {
        this.safeBoxService = safeBoxService;
    }

    @Override
    public SafeBox convert(SafeBoxKey entity) {
        return safeBoxService.get(entity.getSafeBoxId());
    }
}
