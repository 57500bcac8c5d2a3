package cz.drabevex.libs.registration;

/**
 * One registered licence as the licence server lists it. The program only passes these on (and
 * the licence server stand-in lists none), so the type carries no members.
 */
public class Reginfo {
}
