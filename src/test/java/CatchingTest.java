/*
 * Rams the chased car in level 0 until it takes damage, then sets its damage to 15 so one more ram
 * ends the race with result 2 and state 254, and checks that level 1 follows with progress 6 in
 * prefs[7] and in the "Prefs" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchingTest {

    @Test
    public void rammingWrecksTheCarAndTheNextLevelFollows() {
        GameScreen race = GameDriver.newRace();
        GameDriver.chase(race, 60000, () -> race.target.damage > 0);
        assertTrue(race.chasing);
        assertEquals(0, race.result);
        // Fifteen more rams take long; one more is enough to see the sixteenth end the race.
        race.target.damage = 15;
        GameDriver.chase(race, 60000, () -> race.result == 2);
        assertEquals(254, race.state);
        assertTrue(race.target.damage >= 16);
        GameScreen next = GameDriver.toRace(1);
        assertEquals(1, next.level);
        // The level page stored the progress: level 1, as (1 << 2) + 2.
        assertEquals(6, ChaseMIDlet.prefs[7]);
        assertEquals(6, GameDriver.stored("Prefs", ChaseMIDlet.prefs)[7]);
    }
}
