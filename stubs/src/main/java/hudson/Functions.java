// Stand-in for Jenkins, which Maven Central does not serve.
package hudson;

import java.io.File;

public class Functions {

    public static boolean isWindows() {
        return File.pathSeparatorChar == ';';
    }
}
