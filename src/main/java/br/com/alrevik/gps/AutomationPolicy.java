/*
 * Holds two stateless checks: night covers hours 18 through 23 and 0 through 5, and reduced motion
 * follows any of three power or accessibility flags.
 */
package br.com.alrevik.gps;

/** Regras puras e pequenas do modo automático. */
public final class AutomationPolicy {
    private AutomationPolicy() {
    }

    public static boolean night(int hour) {
        return hour >= 18 || hour < 6;
    }

    public static boolean reduceMotion(boolean batterySaver, boolean powerSave,
                                       boolean systemAccessibility) {
        return batterySaver || powerSave || systemAccessibility;
    }
}
