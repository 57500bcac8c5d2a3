/*
 * Stand-in for the KShield client library's ResponseLevel (KShield is an outside authentication
 * server whose client library cannot be had here). The program names no level: the setting
 * kshieldResponseLevel stays empty and the client's default applies.
 */
package cz.drabevex.kshield.client;

public enum ResponseLevel {
}
