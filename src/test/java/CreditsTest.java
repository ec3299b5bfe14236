/*
 * Continues from the menu and taps the code "6398" in each of the five races to move on to the
 * next one. After the last race it waits through the level tour and the credits to the initials
 * Form, and checks that the progress went back to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class CreditsTest {

    @Test
    public void winningTheLastLevelShowsTheTourAndTheCredits() {
        GameDriver.startToMenu();
        GameDriver.tap(GameDriver.SELECT);
        for (int level = 0; level < 5; level++) {
            GameDriver.code(GameDriver.toRace(level), "6398");
        }
        GameDriver.waitFor("the level tour", 20000,
                () -> GameDriver.mainScreen() != null && GameDriver.mainScreen().curtainImage != null);
        MainScreen screen = GameDriver.mainScreen();
        assertEquals(1, ChaseMIDlet.prefs[7]);
        assertEquals(1, GameDriver.stored("Prefs", ChaseMIDlet.prefs)[7]);
        // The five scenes, then the credits, which a key ends once they have begun to scroll.
        GameDriver.waitFor("the credits", 90000, () -> {
            // SKIP is tapped on every poll to move the scenes on; the credits clear curtainImage.
            GameDriver.tap(GameDriver.SKIP);
            return screen.curtainImage == null;
        });
        GameDriver.waitFor("the credits to end", 60000, () -> {
            GameDriver.tap(GameDriver.SKIP);
            return ChaseMIDlet.display.getCurrent() instanceof Form;
        });
        assertTrue(screen.frameCounter > 3);
        // The last level always enters the table.
        assertEquals(0, ChaseMIDlet.pendingKey);
    }
}
