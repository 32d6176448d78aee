/*
 * Tells whether the JVM reports a Windows operating system name.
 */
package tools;

public class SystemTools {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
