package cz.drabevex.securewinbox.services;

/**
 * The intro screens shown to users.
 */
public interface IntroService {
}
