/*
 * Lists the license editions, from ENTRY_LEVEL up to ENTERPRISE.
 */
package cz.drabevex.securewinbox.services;

public enum LicenseEdition {
    ENTRY_LEVEL,
    ADVANCED,
    ENTERPRISE;
}
