/*
 * Enters the code 6398 during a race and checks that it ends with result 2 and that the next race
 * is level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipCodeTest {

    @Test
    public void sixThreeNineEightWinsTheRace() {
        GameScreen race = GameDriver.newRace();
        GameDriver.code(race, "6398");
        GameDriver.waitFor("the race to end", 5000, () -> race.state >= 255);
        assertEquals(2, race.result);
        assertEquals(1, GameDriver.toRace(1).level);
    }
}
