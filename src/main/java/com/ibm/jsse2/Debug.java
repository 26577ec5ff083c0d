package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

/**
 * Debug tracing, switched on by the javax.net.debug system property.
 * A component is on when the property names it or says "all".
 */
public class Debug {

    private static final String args = readProperty("javax.net.debug");

    /** The trace sink of the handshakers; null when tracing is off. */
    static final Debug logger = getInstance("ssl");

    private Debug() {
    }

    /** Returns a tracer for the component, or null when it is off. */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        return args != null && (args.contains("all") || args.contains(option.toLowerCase(Locale.ENGLISH)));
    }

    /** Reads a boolean system property; a property name that is empty reads as unset. */
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = readProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    static void print(Debug debug, String message) {
        if (debug != null) {
            System.out.print(message);
        }
    }

    static void println(Debug debug, String message) {
        if (debug != null) {
            System.out.println(message);
        }
    }

    void println(String message) {
        System.out.println(message);
    }

    private static String readProperty(String name) {
        if (name.isEmpty()) {
            return null;
        }
        String value = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(name));
        return value == null || value.isEmpty() ? null : value.toLowerCase(Locale.ENGLISH);
    }
}
