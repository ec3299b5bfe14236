/*
 * Writes progress 6 into the "Prefs" store, runs the demo so the title reads the store again, and
 * checks that prefs takes up the 6 and that the first menu row then starts level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void storedProgressOffersContinueAtThatLevel() {
        GameDriver.startToMenu();
        // Progress that an earlier session stored on reaching level 2 (index 1).
        int[] earlier = (int[]) ChaseMIDlet.prefs.clone();
        earlier[7] = 6;
        ChaseMIDlet.canvas.engine.writeIntsToStore("Prefs", earlier);
        // The demo's end takes the game back through the title, which reads "Prefs" anew.
        GameDriver.menu(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the demo", 10000, () -> GameDriver.race() != null && GameDriver.race().target != null);
        GameDriver.race().state = 256;
        GameDriver.toMenu();
        assertEquals(6, ChaseMIDlet.prefs[7]);
        GameDriver.tap(GameDriver.SELECT);
        assertEquals(1, GameDriver.toRace(1).level);
    }
}
