/*
 * Setup states of a domain's white envelopes, carried by WhiteBoxesInfo.
 */
package cz.drabevex.securewinbox.services;

public enum  WhiteBoxesStatus {
    UNINITIALIZED,
    INSUFFICIENT_ADMIN_COUNT,
    NEED_REACTIVATE,
    ADMINS_NEED_INITIALIZE,
    ADMINS_NEED_ADD,
    INITIALIZED;


}
