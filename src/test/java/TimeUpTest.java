/*
 * Zeroes a running race's two countdowns, waits for time up and the game over page, then checks
 * that the race is lost with result 0 and, back at the menu, prefs[7] and the pending key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUpTest {

    @Test
    public void theTimerRunningOutLosesTheRaceAndShowsGameOver() {
        GameScreen race = GameDriver.newRace();
        // The last second of the timer.
        race.countdownA = 0;
        race.countdownB = 0;
        GameDriver.waitFor("time up", 5000, () -> race.state == 254 && race.msgIndex == 0);
        GameDriver.waitFor("the game over page", 10000, () -> GameDriver.mainScreen() != null);
        assertEquals(0, race.result);
        GameDriver.toMenu();
        assertEquals(1, ChaseMIDlet.prefs[7]);
        assertEquals(-1, ChaseMIDlet.pendingKey);
    }
}
