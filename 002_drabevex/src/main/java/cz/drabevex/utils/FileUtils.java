/*
 * Wraps File directory creation, deletion and renaming so each returns success as a boolean and
 * logs the absolute path on failure, and also takes the last segment of a backslash-separated
 * path.
 */
package cz.drabevex.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    public static boolean tryMkdirs(File file) {
        // An existing directory succeeds without calling mkdirs; an existing plain file fails,
        // since mkdirs returns false when nothing is created.
        boolean ret = (file.exists() && file.isDirectory()) || file.mkdirs();
        if (!ret) {
            log.error("Failed to make directory '" + file.getAbsolutePath() + "'!");
        }
        return ret;
    }

    public static boolean tryDelete(File file) {
        boolean ret = file.delete();
        if (!ret) {
            log.error("Failed to delete '" + file.getAbsolutePath() + "'!");
        }
        return ret;
    }

    public static boolean tryRename(File src, File tgt) {
        boolean ret = src.renameTo(tgt);
        if (!ret) {
            log.error("Failed to rename '" + src.getAbsolutePath() + "' to '" + tgt.getAbsolutePath() + "'!");
        }
        return ret;
    }

    public static String stripWindowsPath(String filePath) {
        // Only backslashes count: "C:\dir\a.txt" gives "a.txt", while "dir/a.txt" comes back
        // unchanged.
        int slash = filePath.lastIndexOf("\\");
        final String ret;
        if (slash != -1) {
            ret = filePath.substring(slash + 1);
        } else {
            ret = filePath;
        }
        return ret;
    }

    private FileUtils() {
    }

}
