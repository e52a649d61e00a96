package com.ralrino;

/**
 * The operating system this process runs on, read from the os.name property.
 */
public class SystemOS {

    private static final String OS_NAME = System.getProperty("os.name");

    public static String getOs() {

        return OS_NAME;
    }

    public static boolean isWindows() {

        return OS_NAME.toLowerCase().startsWith("windows");
    }

    public static boolean isMac() {

        return OS_NAME.toLowerCase().startsWith("mac");
    }

    /**
     * Executables carry ".exe" on Windows and no extension elsewhere.
     */
    public static String getExeExtension() {

        return isWindows() ? ".exe" : "";
    }
}
