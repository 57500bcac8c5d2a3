/*
 * Password target kinds; DEFAULT_TARGETS holds USER and GROUP but leaves out DOMAIN.
 */
package cz.drabevex.securewinbox.config.enums;

import java.util.EnumSet;

public enum PasswordTarget
{
   USER,
   GROUP,
   DOMAIN;

   public static final EnumSet<PasswordTarget> DEFAULT_TARGETS = EnumSet.of(USER, GROUP);
}
