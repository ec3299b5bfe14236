/*
 * Seeds the hiscore table, then quits a level 0 race from the pause menu so that it enters the
 * table in the last row. It fills in "AB" on the initials Form and checks the space padding, the
 * stored table and the flashing of the new row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HiscoresTest {

    /**
     * Reads one pixel of the canvas back buffer and drops its alpha byte.
     */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ChaseMIDlet.canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aRankedRaceAsksForInitialsStoresThemAndShowsTheRow() {
        GameDriver.startToMenu();
        // Entries rank by level, then by damage, and a tie keeps the older entry first: a new
        // level 1 entry with no damage goes last, below the older one.
        int[] table = { 3 | 2 << 8, 'X', 'Y', 'Z', 1 | 1 << 8, 'D', 'M', 'G', 1, 'O', 'L', 'D', 0, 0, 0, 0 };
        System.arraycopy(table, 0, ChaseMIDlet.hiscores, 0, 16);
        GameDriver.tap(GameDriver.SELECT);
        GameScreen race = GameDriver.toRace(0);
        // Quitting from the pause menu enters the race in the table.
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.SELECT);
        GameDriver.waitFor("the race to end", 5000, () -> GameDriver.race() != race);
        // 12 is where the new row's ranking value sits in the fourth row; OLD keeps the third row,
        // with its 'O' at index 9.
        assertEquals(12, ChaseMIDlet.pendingKey);
        assertEquals(1, ChaseMIDlet.hiscores[12]);
        assertEquals('O', ChaseMIDlet.hiscores[9]);
        GameDriver.waitFor("the initials form", 60000, () -> {
            if (ChaseMIDlet.display.getCurrent() instanceof Form) {
                return true;
            }
            GameDriver.tap(GameDriver.SKIP);
            return false;
        });
        MainScreen screen = GameDriver.mainScreen();
        Form form = screen.hiscoreForm;
        screen.nameField.setString("AB");
        // The OK command is sent through MicroEmulator's display access, as the phone's soft key
        // would send it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen.okCommand, form);
        GameDriver.waitFor("the table", 10000, () -> "AB ".equals(screen.inputText));
        assertEquals('A', ChaseMIDlet.hiscores[13]);
        assertEquals(' ', ChaseMIDlet.hiscores[15]);
        // The new row, the last, flashes; the first does not.
        int rowHeight = screen.rowSprite.frameHeight;
        int space = (ChaseMIDlet.canvas.screenHeight - rowHeight * 4) / 5;
        // The rows sit space apart, with space above the first. With 40-high rows on a 240-high
        // screen, space is 16 and the fourth row starts at 16 + 3 × 56 = 184.
        GameDriver.waitFor("the new row to flash", 5000, () -> pixel(1, space + 3 * (rowHeight + space) + 1) == 0x2020FF);
        assertFalse(pixel(1, space + 1) == 0x2020FF);
        GameDriver.toMenu();
        int[] stored = GameDriver.stored("Hiscores", new int[16]);
        assertEquals('B', stored[14]);
        assertEquals(3 | 2 << 8, stored[0]);
        assertEquals(-1, ChaseMIDlet.pendingKey);
    }
}
