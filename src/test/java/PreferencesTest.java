/*
 * Toggles Music, Sound and Vibration in Preferences. It checks that a value above 3 survives a
 * toggle and that the "Prefs" store changes only once the menu is left and a race starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferencesTest {

    @Test
    public void togglesFlipTheirSettingsAndLeavingTheMenuStoresThem() {
        GameDriver.startToMenu();
        int[] before = (int[]) ChaseMIDlet.prefs.clone();
        // A value above 3 is no on/off setting: the toggle leaves it and shows "n/a".
        ChaseMIDlet.prefs[9] = 5;
        // Preferences: music, sound, vibration, back.
        GameDriver.menu(GameDriver.DOWN, GameDriver.SELECT, GameDriver.SELECT, GameDriver.RIGHT, GameDriver.SELECT,
                GameDriver.RIGHT, GameDriver.SELECT);
        assertEquals(1 - before[6], ChaseMIDlet.prefs[6]);
        assertEquals(1 - before[10], ChaseMIDlet.prefs[10]);
        assertEquals(5, ChaseMIDlet.prefs[9]);
        ChaseMIDlet.prefs[9] = 0;
        GameDriver.menu(GameDriver.SELECT);
        assertEquals(1, ChaseMIDlet.prefs[9]);
        // The store still holds the old Music value, because a toggle alone writes nothing.
        assertEquals(before[6], GameDriver.stored("Prefs", before)[6]);
        // Back, then the first row: leaving the menu stores "Prefs", which a new start reads.
        GameDriver.menu(GameDriver.RIGHT, GameDriver.SELECT, GameDriver.UP);
        GameDriver.tap(GameDriver.SELECT);
        // The store is read once the race runs: a read while the menu writes would close it under
        // the write.
        GameDriver.toRace(0);
        int[] stored = GameDriver.stored("Prefs", before);
        assertEquals(1 - before[6], stored[6]);
        assertEquals(1 - before[10], stored[10]);
        assertEquals(1, stored[9]);
    }
}
