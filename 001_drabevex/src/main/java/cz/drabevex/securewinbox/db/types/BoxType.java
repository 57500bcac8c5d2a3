/*
 * Lists the four box kinds; SAFEGROUP is only an alias of SAFEBOX_GROUP.
 */
package cz.drabevex.securewinbox.db.types;

public enum BoxType {
    SAFEBOX_GROUP,
    SAFEBOX,
    ACCOUNT,
    WHITEBOX;

    public static final BoxType SAFEGROUP = SAFEBOX_GROUP;
}
