/*
 * Drives the game from launch to the menu and checks that the menu shows, two settings read at
 * start and the first menu label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashStoryAndTitleLeadToTheMenu() {
        GameDriver.startToMenu();
        assertTrue(GameDriver.menuShowing());
        // showIntro read the default settings from 0.res: keys, then music, sound and vibration on.
        assertEquals(-1, ChaseMIDlet.prefs[0]);
        assertEquals(1, ChaseMIDlet.prefs[6]);
        assertEquals("New game", MainScreen.menuLabels[0][0]);
    }
}
