// Stand-in for the Windows registry access of org.snipecode.reg: this machine has no registry, so a
// key never opens (handle 0) and every write or delete reports failure.
package org.snipecode.reg;

public class RegUtil {

    public static final int ERROR_ACCESS_DENIED = 5;

    public static int[] RegOpenKey(int hKey, String subKey, int securityMask) {
        return new int[] {0, ERROR_ACCESS_DENIED};
    }

    public static int RegCloseKey(int hKey) {
        return ERROR_ACCESS_DENIED;
    }

    public static byte[] RegQueryValueEx(int hKey, String valueName) {
        return null;
    }

    public static int RegSetValueEx(int hKey, String valueName, String value) {
        return ERROR_ACCESS_DENIED;
    }

    public static int RegDeleteValue(int hKey, String valueName) {
        return ERROR_ACCESS_DENIED;
    }
}
