/*
 * Turns on sticky throttle, binds throttle to key '2' through the menu's key-capture screen, then
 * starts a race and checks that '2' alone keeps the throttle on and that the instructions name the
 * new key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest {

    @Test
    public void stickyThrottleAndABoundKeyRuleTheRace() {
        GameDriver.startToMenu();
        // Controls: sticky throttle, then throttle's key.
        GameDriver.menu(GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT, GameDriver.SELECT);
        assertEquals(1, ChaseMIDlet.prefs[8]);
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.SELECT);
        // State 4 is the key-capture screen, which the test waits for before choosing the key.
        GameDriver.waitFor("Press a key...", 3000, () -> GameDriver.mainScreen().state == 4);
        // A player takes a moment to choose the key.
        GameDriver.sleep(2000);
        GameDriver.tap('2');
        GameDriver.waitFor("the menu", 3000, GameDriver::menuShowing);
        assertEquals('2', ChaseMIDlet.prefs[0]);
        // Back (left wraps to the last item), then up to the first row.
        GameDriver.menu(GameDriver.LEFT, GameDriver.LEFT, GameDriver.SELECT, GameDriver.UP, GameDriver.UP);
        GameDriver.tap(GameDriver.SELECT);
        GameScreen race = GameDriver.toRace(0);
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap('2');
        // Sticky: the throttle stays on after the key is let go.
        GameDriver.waitFor("speed", 10000, () -> race.speed > 8000);
        // Bit 4 is the throttle bit, the one the key in prefs[0] sets.
        assertTrue((race.inputBits & 4) != 0);
        // The message text is also the assertion's failure message, so a mismatch shows what the
        // race holds.
        assertTrue(race.messages[8], race.messages[8].startsWith(ChaseMIDlet.canvas.getKeyName('2')));
    }
}
