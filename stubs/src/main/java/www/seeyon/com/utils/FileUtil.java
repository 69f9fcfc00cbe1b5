/* Stand-in for the licence and package library (www.* packages): its file helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes a file, or a folder with everything below it. Returns true when nothing is left. */
    public static boolean delDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delDir(child);
                }
            }
        }
        return file.delete();
    }
}
