/*
 * Feeds ArrivalPolicy.update one fix at a time and checks that arrival is reported once, only
 * after consistent fixes spanning three seconds, and that a bad fix or a long gap restarts the
 * count.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrivalPolicyTest {
    /**
     * Every call passes the same readings. The tests change only the third value, 1 to 4, or the
     * fifth, 6 to 45, to make a fix fail.
     */
    static boolean near(ArrivalPolicy policy, long at) { return policy.update(at, 5, 1, 8, 6, 3, 4, 1000); }

    @Test public void arrivalNeedsThreePlausibleFixesOverThreeSeconds() {
        ArrivalPolicy policy = new ArrivalPolicy();
        assertFalse(near(policy, 1000)); assertFalse(near(policy, 2000)); assertFalse(near(policy, 3000));
        // The fix at 4000 is three seconds after the first, at 1000. A repeat at the same time
        // returns false, so arrival fires only once.
        assertTrue(near(policy, 4000));
        assertFalse(near(policy, 4000));
    }

    @Test public void aBadFixOrALongGapStartsOver() {
        ArrivalPolicy policy = new ArrivalPolicy();
        near(policy, 1000); near(policy, 2000); near(policy, 3000);
        // The bad fix at 3500 resets the count, so arrival needs the fixes from 5000 through 8000.
        assertFalse(policy.update(3500, 5, 4, 8, 6, 3, 4, 1000));
        assertFalse(near(policy, 5000)); assertFalse(near(policy, 6000)); assertFalse(near(policy, 7000));
        assertTrue(near(policy, 8000));
        ArrivalPolicy gap = new ArrivalPolicy();
        near(gap, 1000); near(gap, 2000);
        // The eleven seconds between 2000 and 13000 start over, and 15000 is only two seconds into
        // the new run.
        assertFalse(near(gap, 13_000)); assertFalse(near(gap, 14_000)); assertFalse(near(gap, 15_000));
        assertFalse(policy.update(9000, 5, 1, 8, 45, 3, 4, 1000));
    }
}
