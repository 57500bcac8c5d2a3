package cz.drabevex.securewinbox.config.enums;

/**
 * Which safe boxes may be deleted.
 */
public enum SafeBoxDeleteMode {
	UNRESTRICTED
}
