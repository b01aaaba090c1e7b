/*
 * Tells the platform by the prefix of os.name, lower-cased once at class load under Locale.ROOT so
 * the default locale cannot change it; an absent property makes all three checks false.
 */
package t3.utils;

import java.util.Locale;

public final class OperatingSystem {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }
}
