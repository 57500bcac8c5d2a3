/*
 * Four sync modes built from two independent flags: the KSHIELD variants disable the login form
 * and the _2FA variants turn on two-factor login.
 */
package cz.drabevex.securewinbox.config.enums;

public enum SyncUsersKShieldMode
{
   DEFAULT,
   DEFAULT_2FA,
   KSHIELD,
   KSHIELD_2FA;

   /**
    * A null mode yields false here and in twoFactor.
    */
   public static boolean loginFormDisabled(SyncUsersKShieldMode mode)
   {
      return mode == KSHIELD || mode == KSHIELD_2FA;
   }

   public static boolean twoFactor(SyncUsersKShieldMode mode)
   {
      return mode == DEFAULT_2FA || mode == KSHIELD_2FA;
   }
}
