/*
 * Chooses the menu's last row, Exit, and checks that the game thread ends and the menu is gone.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theExitRowEndsTheMidlet() {
        GameDriver.startToMenu();
        // Up from the first row wraps to the last, Exit.
        GameDriver.menu(GameDriver.UP);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the game thread to end", 5000, () -> !ChaseMIDlet.gameThread.isAlive());
        assertFalse(GameDriver.menuShowing());
    }
}
