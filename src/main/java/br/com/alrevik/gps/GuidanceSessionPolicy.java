/*
 * Validates guidance modes and session identifiers, and checks that the mode and session that come
 * back match those that were expected.
 */
package br.com.alrevik.gps;

public final class GuidanceSessionPolicy
{
    public static boolean validMode(String mode)
    {
        return RouteStartPolicy.FOLLOW.equals(mode)||RouteStartPolicy.GUIDED.equals(mode);
    }

    public static boolean validSession(String session)
    {
        return session!=null&&!session.trim().isEmpty();
    }

    public static boolean matches(String expectedMode,String returnedMode,String expectedSession,String returnedSession)
    {
        // Only the expected values are validated: the mode must be FOLLOW or GUIDED and the
        // session non-blank. The returned values must then equal them exactly, case-sensitive and
        // untrimmed, so a null returned value fails.
        return validMode(expectedMode)&&expectedMode.equals(returnedMode)&&validSession(expectedSession)&&expectedSession.equals(returnedSession);
    }

    private GuidanceSessionPolicy()
    {
    }
}
