import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenuResumesOrQuits() {
        GameScreen race = GameDriver.newRace();
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the pause menu", 3000, () -> race.paused && race.msgIndex == 6);
        int segOffset = race.segOffset;
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(7, race.msgIndex);
        GameDriver.tap(GameDriver.UP);
        assertEquals(6, race.msgIndex);
        assertEquals(segOffset, race.segOffset);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(0, race.state);
        GameDriver.waitFor("the race to go on", 3000, () -> !race.paused);

        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the race to end", 5000, () -> GameDriver.race() != race);
        assertEquals(0, race.result);
        assertTrue(race.state >= 255);
    }
}
