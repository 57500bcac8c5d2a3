/*
 * Fixed parameter-name lists shared by the AuditEvent constants. Position i names the i-th
 * parameter value of an event, and the CEF converter uses these names as extension keys.
 */
package cz.drabevex.logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AuditParams {

    /**
     * One list object is referenced by several events, so editing an entry here renames that
     * parameter for all of them. Arrays.asList lists allow set but not add or remove.
     */
    public static final List<String> SAFE_BOX_PARAMS = Collections.singletonList("safe");
    public static final List<String> SAFE_REC_PARAMS = Arrays.asList("safe", "rec");
    /**
     * Starts with rec, not safe, unlike SAFE_REC_PARAMS.
     */
    public static final List<String> SAFE_FILE_PARAMS = Arrays.asList("rec", "file");
    public static final List<String> SAFE_USER_PARAMS = Collections.singletonList("user");
    public static final List<String> SAFE_BOX_USER_PARAMS = Arrays.asList("safe", "user");
    public static final List<String> SAFE_PERMS_PARAMS = Arrays.asList("safe", "user", "perms");
    public static final List<String> SAFE_PERMS_CHANGE_PARAMS = Arrays.asList("safe", "user", "perms", "newPerms");
    public static final List<String> WHITE_USER_PARAMS = Collections.singletonList("wuser");
    public static final List<String> WHITE_ADMIN_PARAMS = Arrays.asList("wadmin", "wadmins");
    public static final List<String> WHITE_ADMINS_PARAMS = Arrays.asList("wuser", "wadmins");
    public static final List<String> WHITE_MOVE_PARAMS = Arrays.asList("wuser", "rec");
    public static final List<String> STATION_PARAMS = Arrays.asList("station", "user", "config");
    public static final List<String> STATION_REG_PARAMS = Arrays.asList("config", "stationIp", "station");
    public static final List<String> TICKET_PARAMS = Arrays.asList("ticket", "station", "date");
    public static final List<String> TICKET_USER_PARAMS = Arrays.asList("ticket", "user");
    public static final List<String> TICKET_STATION_PARAMS = Arrays.asList("ticket", "station");
    public static final List<String> TICKET_PLATFORM_PARAMS = Arrays.asList("ticket", "platform");

    /**
     * Throwing here means an instance cannot be created, even through reflection.
     */
    private AuditParams() {
        throw new AssertionError();
    }
}
