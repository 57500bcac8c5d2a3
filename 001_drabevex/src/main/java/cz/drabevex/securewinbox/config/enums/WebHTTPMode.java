/*
 * A two-state switch for whether plain HTTP access is on.
 */
package cz.drabevex.securewinbox.config.enums;

public enum WebHTTPMode
{
   ENABLED, DISABLED
}
