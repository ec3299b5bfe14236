/*
 * Tests the vehicles' motion rules and GameScreen's key handling without a running race: stepping
 * over level 0's track records, easing towards a cruise speed that bends lower, and collisions. A
 * GameScreen made here, never shown, takes the key events directly. The tests share the static
 * GameScreen.trackData and ChaseMIDlet.prefs, so any pref they change is put back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The vehicles' update, step and collide on level 0's track, the race's input bits and its looped sound. */
public class RaceRulesTest {

    public static GameScreen race;

    @BeforeClass
    public static void start() {
        GameDriver.startToMenu();
        race = new GameScreen(0);
        // The vehicles step through the static trackData, so level 0's track is loaded before any
        // test runs.
        GameScreen.trackData = race.readSlice(25980897);
    }

    public static SoundChannel vehicle(int speed) {
        SoundChannel vehicle = new SoundChannel(0, 0, 0, speed, null);
        vehicle.speed = speed;
        return vehicle;
    }

    @Test
    public void vehiclesStepAlongTheTrackAndWrapAtItsEnd() {
        byte[] track = GameScreen.trackData;
        SoundChannel car = vehicle(16128);
        car.update();
        // 16128 is 63 × 256, and the asserted values fit 63 units a call: 63 after one update,
        // then 126, which is a whole step of 64 with 62 left over.
        assertEquals(63, car.subPos);
        car.update();
        // A whole step: 64 units of sub-position.
        assertEquals(1, car.distance);
        assertEquals(1, car.segmentStep);
        assertEquals(62, car.subPos);
        // From the last step of the last record to the first record.
        car.segment = track.length - 9;
        // Records are nine bytes and byte 2 bounds the record's steps, so this is the last step of
        // the last record.
        car.segmentStep = track[track.length - 9 + 2] - 1;
        car.subPos = 63;
        car.step();
        assertEquals(0, car.segment);
        assertEquals(0, car.segmentStep);
        // The lateral position moves one unit a call towards the target.
        int lateral = car.lateralX;
        car.targetX = lateral + 10;
        car.update();
        assertEquals(lateral + 1, car.lateralX);
    }

    @Test
    public void speedEasesTowardsACruiseSpeedThatBendsLower() {
        SoundChannel chased = vehicle(10000);
        chased.cruiseSpeed = 9000;
        chased.curveRate = -1024;
        chased.update();
        // Above the cruise speed, speed falls 80 in this update. 1024 of bend is four lots of 256,
        // so cruiseSpeed becomes 13568 − 468 = 13100.
        assertEquals(10000 - 80, chased.speed);
        // The chased car slows 117 per 256 of accumulated bend, the traffic 80.
        assertEquals(13568 - 4 * 117, chased.cruiseSpeed);
        SoundChannel traffic = vehicle(10000);
        traffic.cruiseSpeed = 9000;
        traffic.curveRate = 1024;
        traffic.step();
        assertEquals(10000 - 256, traffic.speed);
        // The second case drops 256 in one step, and its cruise speed is 13568 − 320 = 13248.
        assertEquals(13568 - 4 * 80, traffic.cruiseSpeed);
        // Below the cruise speed it gains by speed band: 64 at 12288.
        SoundChannel slow = vehicle(12288);
        slow.cruiseSpeed = 16000;
        slow.step();
        assertEquals(12288 + 64, slow.speed);
        // Nonzero behaviour or no segment: nothing moves.
        slow.behaviour = 1;
        slow.step();
        slow.segment = -1;
        slow.behaviour = 0;
        slow.update();
        // Neither the behaviour-1 step nor the update on segment -1 changed speed, which stays at
        // 12352.
        assertEquals(12288 + 64, slow.speed);
    }

    @Test
    public void collisionsTakeSpeedAndDamageTheChasedCar() {
        SoundChannel chased = vehicle(16000);
        assertEquals(440, chased.collide(3000));
        assertEquals(1, chased.damage);
        // A 3000 hit on the behaviour-0 vehicle returns 440, counts one damage and sets speed to
        // 16128; a 1000 hit returns 0.
        assertEquals(16128, chased.speed);
        assertEquals(0, chased.collide(1000));
        SoundChannel traffic = vehicle(9490);
        traffic.behaviour = 1;
        assertEquals(2488, traffic.collide(3000));
        assertEquals(0, traffic.damage);
    }

    @Test
    public void theLoopedSoundRestartsPastASoundThatFailedToLoad() {
        MainCanvas canvas = ChaseMIDlet.canvas;
        // With no sound device the click sound gets no player; a record that is no sound still
        // gets one, and it stands for the looped music.
        int failed = canvas.loadSound(59281196);
        int looped = canvas.loadSound(5981085);
        canvas.playSound(looped, 0, 100);
        canvas.playSound(failed, 1, 1);
        canvas.setDelay(-1);
        canvas.onTick();
        // After one tick loopingPlayer is still the looped player, although the last playSound
        // named a sound that failed to load.
        assertEquals(looped, canvas.loopingPlayer);
        canvas.stopSound(looped);
    }

    @Test
    public void pressedKeysSetBitsAndReleasedKeysClearThem() {
        int[] keys = ChaseMIDlet.prefs;
        keys[8] = 0;
        race.onKeyPressed(keys[0]);
        assertEquals(4, race.inputBits);
        // Brake clears throttle; steering keys clear each other.
        race.onKeyPressed(keys[1]);
        race.onKeyPressed(keys[2]);
        race.onKeyPressed(keys[3]);
        // The brake's key clears throttle's bit 4 and sets 8; the second steering key clears the
        // first one's bit and sets 2.
        assertEquals(8 | 2, race.inputBits);
        race.onKeyReleased(keys[3]);
        race.onKeyReleased(keys[1]);
        assertEquals(0, race.inputBits);
        // Sticky throttle keeps throttle and brake on after release, not steering.
        keys[8] = 1;
        race.onKeyPressed(keys[0]);
        race.onKeyPressed(keys[2]);
        race.onKeyReleased(keys[0]);
        race.onKeyReleased(keys[2]);
        assertEquals(4, race.inputBits);
        // prefs is shared with every other test in the JVM, so sticky throttle is turned off
        // again.
        keys[8] = 0;
    }
}
