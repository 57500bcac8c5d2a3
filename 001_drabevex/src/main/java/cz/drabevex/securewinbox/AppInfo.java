/*
 * Exposes the application's display name, version and API version through static getters, plus a
 * static development-mode flag.
 */
package cz.drabevex.securewinbox;

public class AppInfo {
    private static final String name = "SecureAnyBox";
    private static final String apiVersion = "1.0.1";
    
    private static final String version = "4.3.7";

    /** Set by Main when started with "--devel". */
    public static boolean DEVELOPMENT_MODE = false;
    /**
     * Protected rather than private, so subclasses can be declared.
     */
    protected AppInfo(){
        
    }
    
    public static String getDisplayName() {
        return name;
    }

    public static String getVersion() {
        return version;
    }

	public static String getApiVersion() {
		return apiVersion;
	}    
    
}
