/*
 * Starts ChaseMIDlet headless in MicroEmulator and drives it only through the canvas's keyPressed
 * and keyReleased. It then polls shared static state (ChaseMIDlet.canvas.engine, prefs,
 * MainScreen.menuLabels) until a condition holds. Every wait goes through waitFor, which fails the
 * test on timeout, and many conditions tap keys as they are polled, so the game is keyed on while
 * it is watched. start must run first, and the tests reach it through startToMenu or newRace.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs ChaseMIDlet in MicroEmulator with no display, in this JVM, and plays it through its canvas
 * as a player's keys would.
 */
public class GameDriver {

    // MicroEmulator's default phone sends these for its joystick.
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    // A key that no screen binds: it moves the story and title pages on and does nothing in the
    // menu or in a race.
    public static final int SKIP = '0';

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "ChaseMIDlet" });
        // The wait ends once the canvas has an engine, that is, once the first screen is in place.
        waitFor("the first screen", 20000, () -> ChaseMIDlet.canvas.engine != null);
    }

    public static void press(int key) {
        ChaseMIDlet.canvas.keyPressed(key);
    }

    public static void release(int key) {
        ChaseMIDlet.canvas.keyReleased(key);
    }

    /**
     * Holds the key for 60 ms and waits 60 ms after release, so each tap takes at least 120 ms.
     */
    public static void tap(int key) {
        press(key);
        sleep(60);
        release(key);
        sleep(60);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once.
     * Between checks the loop sleeps 10 ms, plus whatever time the condition's own taps take.
     */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static MainScreen mainScreen() {
        return ChaseMIDlet.canvas.engine instanceof MainScreen ? (MainScreen) ChaseMIDlet.canvas.engine : null;
    }

    public static GameScreen race() {
        return ChaseMIDlet.canvas.engine instanceof GameScreen ? (GameScreen) ChaseMIDlet.canvas.engine : null;
    }

    /** runMenu has its box open and a row selected (state 5 is runMenu's alone). */
    public static boolean menuShowing() {
        return mainScreen() != null && MainScreen.menuLabels != null && mainScreen().state == 5;
    }

    /** Taps each key once the menu has taken the one before it. */
    public static void menu(int... keys) {
        // The 120 ms pause, then the wait for state 5 again, keep the next key from arriving
        // before the menu has taken this one.
        for (int key : keys) {
            tap(key);
            sleep(120);
            waitFor("the menu to take a key", 5000, GameDriver::menuShowing);
        }
    }

    /** Reads a record store as showIntro does, into a copy of the settings in play. */
    public static int[] stored(String name, int[] into) {
        // Entries that the store does not hold keep the values copied from into.
        int[] values = (int[]) into.clone();
        ChaseMIDlet.canvas.engine.readIntsFromStore(name, values);
        return values;
    }

    /** Keys through the splash, the opening story and the title until the menu waits for a key. */
    public static void startToMenu() {
        start();
        // Once runMenu has read its labels a key would act on the menu, so tapping stops there.
        waitFor("the menu", 60000, () -> {
            if (MainScreen.menuLabels == null) {
                tap(SKIP);
            }
            return menuShowing();
        });
    }

    /** Keys through story pages and the title until the menu waits for a key. */
    public static void toMenu() {
        waitFor("the menu", 120000, () -> {
            if (menuShowing()) {
                return true;
            }
            tap(SKIP);
            return false;
        });
    }

    /** Taps the keys of a code so that the race's record of released keys starts with it. */
    public static void code(GameScreen race, String digits) {
        // SKIP is tapped until cheatIndex is back at 0, so the code's first digit starts the
        // record.
        while (race.cheatIndex != 0) {
            tap(SKIP);
        }
        for (int i = 0; i < digits.length(); i++) {
            tap(digits.charAt(i));
        }
    }

    /** Holds throttle and steers at the chased car until the condition holds. */
    public static void chase(GameScreen race, long millis, BooleanSupplier until) {
        press(UP);
        waitFor("the chase", millis, () -> {
            // Worked case: screenX 10 releases LEFT and presses RIGHT, and screenX -10 releases
            // RIGHT and presses LEFT. screenX 3 releases RIGHT and then LEFT, so the car drives
            // straight, as it does with offset 0 when there is no target yet.
            int offset = race.target == null ? 0 : race.target.screenX;
            release(offset > 6 ? LEFT : RIGHT);
            if (offset > 6 || offset < -6) {
                press(offset > 6 ? RIGHT : LEFT);
            } else {
                release(LEFT);
            }
            sleep(20);
            return until.getAsBoolean();
        });
        // All three keys are released, so the next call starts with none held.
        release(UP);
        release(LEFT);
        release(RIGHT);
    }

    /** Starts the game and its first race from the menu's first row. */
    public static GameScreen newRace() {
        startToMenu();
        tap(SELECT);
        return toRace(0);
    }

    /** Waits for the next race to run its loop, keying through the story page before it. */
    public static GameScreen toRace(int level) {
        waitFor("race " + level, 60000, () -> {
            GameScreen race = race();
            if (race == null) {
                tap(SKIP);
                sleep(100);
                return false;
            }
            // A race counts as ready only when it is at the wanted level and has both its chased
            // car and its slices loaded.
            return race.level == level && race.target != null && race.slices != null;
        });
        return race();
    }
}
