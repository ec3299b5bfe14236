/*
 * Walks the main menu with the arrow keys, toggling Sound and Music in Preferences and then
 * opening the hiscore table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upDownChooseARowLeftRightStepASubMenuSelectActs() {
        GameDriver.startToMenu();
        int[] before = (int[]) ChaseMIDlet.prefs.clone();
        // Down twice and up once land on the second row, whose select opens Preferences; right
        // steps to Sound and left back to Music.
        GameDriver.menu(GameDriver.DOWN, GameDriver.DOWN, GameDriver.UP, GameDriver.SELECT, GameDriver.RIGHT,
                GameDriver.SELECT);
        // Sound is prefs[10] and Music is prefs[6]; each toggle sets 1 minus the value, so only
        // Sound has changed so far.
        assertEquals(1 - before[10], ChaseMIDlet.prefs[10]);
        assertEquals(before[6], ChaseMIDlet.prefs[6]);
        GameDriver.menu(GameDriver.LEFT, GameDriver.SELECT);
        assertEquals(1 - before[6], ChaseMIDlet.prefs[6]);
        // Left from the first item wraps to Back; then the fifth row switches to the hiscores.
        GameDriver.menu(GameDriver.LEFT, GameDriver.SELECT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        // A rowSprite on the screen marks the hiscore table.
        GameDriver.waitFor("the hiscores", 5000, () -> GameDriver.mainScreen().rowSprite != null);
        GameDriver.toMenu();
    }
}
