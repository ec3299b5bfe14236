/*
 * Drives level 0 by held keys and checks five things: speed builds under throttle and falls when
 * let go, the brake stops the car, the car moves sideways only while steering at a standstill, the
 * road's height follows the track records, and the verge slows the car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {

    @Test
    public void throttleBrakeSteeringAndTheVerge() {
        GameScreen race = GameDriver.newRace();
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("speed", 10000, () -> race.speed > 6000);
        GameDriver.release(GameDriver.UP);
        int letGo = race.speed;
        GameDriver.waitFor("the speed to fall once let go", 3000, () -> race.speed < letGo - 1000);
        GameDriver.press(GameDriver.DOWN);
        // The wait takes a negative turnSpeed together with speed 0 as the car braked to a stop.
        GameDriver.waitFor("the brake", 3000, () -> race.turnSpeed < 0 && race.speed == 0);
        GameDriver.release(GameDriver.DOWN);

        // Standing still, so no bend pushes the car: it moves only while a steering key is held.
        int start = race.lateral;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("steering left", 3000, () -> race.lateral > start + 20);
        GameDriver.release(GameDriver.LEFT);
        GameDriver.waitFor("the wheel to come back", 3000, () -> race.turn == 0);
        int left = race.lateral;
        GameDriver.sleep(300);
        // 300 ms with no key held shows that the car stays where it is once the wheel is back.
        assertEquals(left, race.lateral);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("steering right", 3000, () -> race.lateral < left - 20);
        GameDriver.release(GameDriver.RIGHT);

        // The road climbs trackData[+4] / 64 px a row: every row of the records passed, then the
        // rows into this one. Level 0's fifth record climbs 2 a row and its sixth falls 2.
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("the fifth record", 20000, () -> race.currentY >= 36);
        GameDriver.release(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor("the brake", 5000, () -> race.turnSpeed < 0 && race.speed == 0);
        GameDriver.release(GameDriver.DOWN);
        byte[] track = GameScreen.trackData;
        // Records are nine bytes, so 36 is the fifth record and 45 the sixth, into which the car
        // may run while braking.
        assertTrue("stopped in record " + race.currentY / 9, race.currentY == 36 || race.currentY == 45);
        int rise = track[race.currentY + 4] * (race.segFrame * 64 + race.segOffset);
        for (int record = 0; record < race.currentY; record += 9) {
            rise += track[record + 4] * track[record + 2] * 64;
        }
        // Worked case: stopped in the fifth record, which climbs 2, at segFrame 3 and segOffset 16
        // adds 2 × 208 = 416. Each earlier record adds its climb × its rows × 64. The sum is in
        // 64ths of a pixel, and shifted down by 6 it is the rise above bottomY.
        assertEquals(race.bottomY + (rise >> 6), race.roadTop);

        // Off the road the car slows even with the throttle held.
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("speed", 10000, () -> race.speed > 12000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the verge", 3000,
                () -> race.lateral >= GameScreen.trackData[race.currentY + 3] * 62 - race.dashboard.frameWidth >> 1);
        int offRoad = race.speed;
        GameDriver.waitFor("the verge to slow the car", 3000, () -> race.speed < offRoad - 2000);
        assertTrue((race.inputBits & 4) != 0);
    }
}
