/*
 * Checks that pauseApp freezes a race and startApp lets it go on. SELECT then opens a pause menu
 * whose rows are messages 6 and 7: the first resumes the race and the second quits it with result
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void thePauseMenuResumesOrQuits() {
        GameScreen race = GameDriver.newRace();
        // While the phone has the MIDlet paused the race stands still, throttle or not.
        ChaseMIDlet midlet = (ChaseMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        GameDriver.sleep(200);
        int speed = race.speed;
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(500);
        assertEquals(speed, race.speed);
        midlet.startApp();
        GameDriver.waitFor("the race to go on after startApp", 5000, () -> race.speed > speed);
        GameDriver.release(GameDriver.UP);

        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the pause menu", 3000, () -> race.paused && race.msgIndex == 6);
        int segOffset = race.segOffset;
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(7, race.msgIndex);
        GameDriver.tap(GameDriver.UP);
        assertEquals(6, race.msgIndex);
        // An unchanged segOffset shows that the track did not move while the pause menu was up.
        assertEquals(segOffset, race.segOffset);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(0, race.state);
        GameDriver.waitFor("the race to go on", 3000, () -> !race.paused);

        // Pause again, move to the second row and select it to quit.
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the race to end", 5000, () -> GameDriver.race() != race);
        assertEquals(0, race.result);
        assertTrue(race.state >= 255);
    }
}
