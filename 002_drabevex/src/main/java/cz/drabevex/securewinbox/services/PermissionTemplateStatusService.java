package cz.drabevex.securewinbox.services;

/**
 * Status of the background job named by the class; the Spring configuration creates it with no arguments.
 */
public class PermissionTemplateStatusService {
}
