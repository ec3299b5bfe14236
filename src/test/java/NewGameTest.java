/*
 * Starts a new game from the menu's first row and checks that level 0's story page types out
 * before the level 0 race begins.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theFirstRowStartsLevelZerosStoryAndThenItsRace() {
        GameDriver.startToMenu();
        // The title leaves its cursor where its last page ended; the story page types afresh.
        int typed = GameDriver.mainScreen().charIndex;
        GameDriver.tap(GameDriver.SELECT);
        // A charIndex below the title's shows that the cursor was reset for the new page.
        GameDriver.waitFor("the story page", 10000, () -> GameDriver.mainScreen() != null && !GameDriver.menuShowing() && GameDriver.mainScreen().charIndex < typed);
        GameDriver.waitFor("the story text", 10000, () -> GameDriver.mainScreen() != null && GameDriver.mainScreen().charIndex > 3);
        GameScreen race = GameDriver.toRace(0);
        assertEquals(0, race.level);
        GameDriver.waitFor("the race to run", 5000, () -> race.msgIndex == 2 && race.state == 0);
    }
}
