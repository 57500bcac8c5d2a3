package cz.drabevex.securewinbox.config.enums;

/**
 * How users are invited to safe boxes.
 */
public enum UserInviteMode {
	ASK, AUTOMATIC
}
