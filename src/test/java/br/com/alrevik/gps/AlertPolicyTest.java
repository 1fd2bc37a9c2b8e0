/*
 * Drives one AlertPolicy with timed speed samples through at, checking when the speeding alert
 * shows, when it speaks, and what clears it.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlertPolicyTest {
    static AlertPolicy.Result at(AlertPolicy policy, long time, double kmh, String limit) {
        // km/h is divided by 3.6 to give m/s, so 70 becomes about 19.44. The 0.5f argument is the
        // one the second test raises to 3f.
        return policy.update(time, true, true, kmh / 3.6, true, 0.5f, true, 5f, limit);
    }

    @Test public void speedingShowsAfterTwoSecondsAndSpeaksAtMostEveryThirty() {
        AlertPolicy policy = new AlertPolicy();
        // The first sample over the limit shows nothing; the alert appears once speeding has
        // lasted two seconds.
        assertFalse(at(policy, 0, 70, "60").visible);
        AlertPolicy.Result shown = at(policy, 2000, 70, "60");
        assertTrue(shown.visible && shown.speak);
        assertFalse(at(policy, 3000, 70, "60").speak);
        // 59.5 under a limit of 60 keeps the alert, while 58 clears it.
        assertTrue(at(policy, 4000, 59.5, "60").visible);
        assertFalse(at(policy, 5000, 58, "60").visible);
        at(policy, 6000, 70, "60");
        // After it reappears at 8000 it stays silent, and it speaks again only at 32000, thirty
        // seconds after the speech at 2000.
        AlertPolicy.Result again = at(policy, 8000, 70, "60");
        assertTrue(again.visible && !again.speak);
        for (long time = 10_000; time < 32_000; time += 2000) assertFalse(at(policy, time, 70, "60").speak);
        assertTrue(at(policy, 32_000, 70, "60").speak);
    }

    @Test public void invalidFixesNewLimitsAndGapsClearTheAlert() {
        AlertPolicy policy = new AlertPolicy();
        at(policy, 0, 70, "60"); at(policy, 2000, 70, "60");
        // A new limit hides the alert at once, and showing it again needs another two seconds.
        assertFalse(at(policy, 3000, 70, "50").visible);
        at(policy, 4000, 70, "50"); at(policy, 6000, 70, "50");
        // A sixteen-second gap since the sample at 6000 clears it.
        assertFalse(at(policy, 22_000, 70, "50").visible);
        assertFalse(policy.update(23_000, true, true, 70 / 3.6, true, 3f, true, 5f, "50").visible);
        // An empty or non-numeric limit never shows an alert.
        assertFalse(at(policy, 24_000, 70, "").visible);
        assertFalse(at(policy, 25_000, 70, "sinal").visible);
    }
}
