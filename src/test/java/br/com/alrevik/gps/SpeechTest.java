/*
 * Tests the two speech policies step by step. VoiceGuidancePolicy.next is fed falling distances
 * with rising times to show which phase it announces for a step, and prefix turns a phase and a
 * distance into the spoken opening. SpeechPolicy is filled and polled per session to show which
 * entries survive.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpeechTest {
    @Test public void guidanceSaysAdvanceThenApproachOncePerStep() {
        VoiceGuidancePolicy policy = new VoiceGuidancePolicy();
        // At 250 m nothing is said. At 190 m the advance notice comes only once, so 150 m and 45 m
        // stay silent.
        assertEquals(VoiceGuidancePolicy.Phase.NONE, policy.next(1, 0, 250, 10, 1000, true));
        assertEquals(VoiceGuidancePolicy.Phase.ADVANCE, policy.next(1, 0, 190, 10, 2000, true));
        assertEquals(VoiceGuidancePolicy.Phase.NONE, policy.next(1, 0, 150, 10, 3000, true));
        assertEquals(VoiceGuidancePolicy.Phase.NONE, policy.next(1, 0, 45, 10, 4000, true));
        // At 40 m the approach notice comes, once for this step, so 20 m stays silent.
        assertEquals(VoiceGuidancePolicy.Phase.APPROACH, policy.next(1, 0, 40, 10, 5000, true));
        assertEquals(VoiceGuidancePolicy.Phase.NONE, policy.next(1, 0, 20, 10, 6000, true));
        // A change in the second argument, or then in the step index, allows a new approach
        // notice. When the last argument is false nothing is said, and the notice is still given
        // once it is true again.
        assertEquals(VoiceGuidancePolicy.Phase.APPROACH, policy.next(1, 1, 30, 10, 7000, true));
        assertEquals(VoiceGuidancePolicy.Phase.APPROACH, policy.next(2, 1, 30, 10, 8000, true));
        assertEquals(VoiceGuidancePolicy.Phase.NONE, policy.next(2, 1, 30, 10, 9000, false));
        assertEquals(VoiceGuidancePolicy.Phase.APPROACH, policy.next(2, 1, 30, 10, 10_000, true));
        // Distances are rounded to the nearest ten (144 gives 140, 16 gives 20). An approach at 15
        // m says "Agora" instead.
        assertEquals("Em 140 metros, ", VoiceGuidancePolicy.prefix(VoiceGuidancePolicy.Phase.ADVANCE, 144));
        assertEquals("Em 20 metros, ", VoiceGuidancePolicy.prefix(VoiceGuidancePolicy.Phase.APPROACH, 16));
        assertEquals("Agora, ", VoiceGuidancePolicy.prefix(VoiceGuidancePolicy.Phase.APPROACH, 15));
    }

    @Test public void theSpeechQueueKeepsThreeRecentEntriesOfTheSession() {
        SpeechPolicy queue = new SpeechPolicy();
        // Of the six adds, polling s1 yields only aviso 3 and aviso 4. The older entries fall
        // outside the three kept, the blank text is not returned, and s2's entry is never given to
        // s1.
        for (int i = 1; i <= 4; i++) queue.add("aviso " + i, "s1", 1000, false);
        queue.add("outra", "s2", 1000, false);
        queue.add(" ", "s1", 1000, false);
        assertEquals("aviso 3", queue.poll("s1", 2000, true).text);
        assertEquals("aviso 4", queue.poll("s1", 2000, true).text);
        assertNull(queue.poll("s1", 2000, true));
        queue.add("velho", "s1", 1000, false);
        // An entry added at 1000 has expired when polled at 6001, 5001 ms later.
        assertNull(queue.poll("s1", 6001, true));
        queue.add("descartado", "s1", 1000, false);
        // The urgent entry comes out first, and the ordinary entry added before it is not returned
        // afterwards.
        queue.add("urgente", "s1", 1000, true);
        assertEquals("urgente", queue.poll("s1", 1000, true).text);
        queue.add("pausado", "s1", 1000, false);
        // A poll whose last argument is false returns nothing, and the entry is not there for the
        // next poll either.
        assertNull(queue.poll("s1", 1000, false));
        assertNull(queue.poll("s1", 1000, true));
    }
}
