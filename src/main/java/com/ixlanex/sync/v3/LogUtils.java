package com.ixlanex.sync.v3;

/**
 * Log utils.
 */
public class LogUtils {

    /**
     * Returns the last 15 chars of the given name (wrapped in parentheses).
     * 
     * @param name name
     * @return name suffix
     */
    public static String toSuffix(String name) {
        // A 20-char name keeps substring(5), its last 15 chars. Shorter names pass unchanged. A
        // null name throws.
        int max = 15;
        int length = name.length();
        if (length > max) {
            name = name.substring(length - max);
        }
        return "(" + name + ")";
    }
}
