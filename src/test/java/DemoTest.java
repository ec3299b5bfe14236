/*
 * Starts the demo from the menu's fourth row and checks that the instruction messages begin with
 * the names of the keys bound in prefs. It records every message index shown until the game leaves
 * the demo, then checks that all of messages 8 to 14 appeared and that no hiscore entry is
 * pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

public class DemoTest {

    @Test
    public void theDemoShowsTheInstructionsWithKeyNamesAndReturns() {
        GameDriver.startToMenu();
        GameDriver.menu(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the demo", 10000, () -> GameDriver.race() != null && GameDriver.race().target != null);
        GameScreen demo = GameDriver.race();
        // "%n" stands for the name of key n: throttle in message 8, pause in message 14.
        String throttle = ChaseMIDlet.canvas.getKeyName(ChaseMIDlet.prefs[0]);
        String pause = ChaseMIDlet.canvas.getKeyName(ChaseMIDlet.prefs[4]);
        assertTrue(demo.messages[8], demo.messages[8].startsWith(throttle + " "));
        assertTrue(demo.messages[14], demo.messages[14].startsWith(pause + " "));
        BitSet shown = new BitSet();
        GameDriver.waitFor("the demo to end", 120000, () -> {
            // msgIndex can be -1, which max folds into index 0, outside the range checked below.
            shown.set(Math.max(0, demo.msgIndex));
            return GameDriver.race() != demo;
        });
        assertEquals(7, shown.get(8, 15).cardinality());
        assertEquals(-1, ChaseMIDlet.pendingKey);
        GameDriver.toMenu();
    }
}
