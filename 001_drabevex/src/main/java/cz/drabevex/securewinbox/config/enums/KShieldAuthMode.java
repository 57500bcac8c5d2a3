/*
 * Three authentication settings, NONE, USER and BOTH, with no behavior of their own.
 */
package cz.drabevex.securewinbox.config.enums;

public enum KShieldAuthMode
{
   NONE,
   USER,
   BOTH;
}
