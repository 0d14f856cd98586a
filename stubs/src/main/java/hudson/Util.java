// Stand-in for Jenkins, which Maven Central does not serve.
package hudson;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Util {

    /** Copies a file, creating the folders of the target. */
    public static void copyFile(File src, File dst) throws IOException {
        FileUtils.copyFile(src, dst);
    }

    /** The last segment of a path written with / or \. */
    public static String getFileName(String filePath) {
        return filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
    }

    public static String fixEmptyAndTrim(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        return s.trim();
    }
}
