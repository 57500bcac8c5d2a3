/*
 * Keeps the ModelAccessor passed at construction and defines no methods.
 */
package cz.drabevex.safe.service;

import cz.drabevex.safe.model.ModelAccessor;

public class AccessRecordService {
    protected ModelAccessor dao;

    public AccessRecordService(ModelAccessor dao) {
        this.dao = dao;
    }

}
