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

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "ChaseMIDlet" });
        waitFor("the first screen", 20000, () -> ChaseMIDlet.canvas.engine != null);
    }

    public static void press(int key) {
        ChaseMIDlet.canvas.keyPressed(key);
    }

    public static void release(int key) {
        ChaseMIDlet.canvas.keyReleased(key);
    }

    public static void tap(int key) {
        press(key);
        sleep(60);
        release(key);
        sleep(60);
    }

    /** Taps keys in turn, leaving time for the screen to take each. */
    public static void keys(int... keys) {
        for (int key : keys) {
            tap(key);
            sleep(250);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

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

    /** Keys through the splash, the opening story and the title until the menu waits for a key. */
    public static void startToMenu() {
        start();
        // Once runMenu has read its labels a key would act on the menu, so tapping stops there.
        waitFor("the menu", 60000, () -> {
            if (MainScreen.menuLabels == null) {
                tap(SELECT);
            }
            return menuShowing();
        });
    }

    /** Waits for the next race to run its loop, keying through the story page before it. */
    public static GameScreen toRace(int level) {
        waitFor("race " + level, 60000, () -> {
            GameScreen race = race();
            if (race == null) {
                tap(SELECT);
                sleep(100);
                return false;
            }
            return race.level == level && race.player != null && race.slices != null;
        });
        return race();
    }
}
