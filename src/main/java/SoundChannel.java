/**
 * A vehicle on the track (the chased car or the traffic), stepped once per frame along the 9-byte
 * records of GameScreen.trackData. A negative segment or a nonzero behaviour makes the step
 * methods do nothing.
 */
public class SoundChannel {
    public int segment;
    public int behaviour;
    public int segmentStep = 0;
    public int subPos;
    public int lateralX;
    public int cruiseSpeed;
    public int speed;
    public int damage;
    public int sliceIndex;
    public int screenX;
    public int frame;
    public int targetX;
    public int curveRate;
    public int distance;
    public static final int[] accelerationStep = {256, 256, 144, 128, 128, 112, 112, 112, 96, 96, 80, 80, 64, 48, 32, 16, 0};
    public static final int[][] laneTable = {new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0, 2, 0, 1, 0, 2, 0, 2, 2, 1, 0, 0, 0, 2, 1, 0},
            new int[]{0, 3, 1, 0, 2, 1, 2, 0, 3, 0, 3, 3, 2, 1, 2, 0}};
    public static final int[] laneChangeGaps;
    public int laneStep = 0;
    public int stepsToLaneChange = 0;
    public int laneChangeIndex = 0;

    /**
     * other is not used.
     */
    public SoundChannel(int segment, int subPos, int lateralX, int cruiseSpeed, SoundChannel other) {
        this.segment = segment;
        this.segmentStep = 0;
        this.subPos = subPos;
        this.lateralX = lateralX;
        this.cruiseSpeed = cruiseSpeed;
        this.speed = cruiseSpeed;
        this.damage = 0;
        this.sliceIndex = -1;
        this.screenX = 0;
        this.frame = 0;
        this.targetX = lateralX;
        this.curveRate = 0;
        this.behaviour = 0;
    }

    public final void update() {
        if (this.segment < 0) {
            return;
        }

        if (this.behaviour != 0) {
            return;
        }

        if (this.lateralX > this.targetX) {
            --this.lateralX;
        } else if (this.lateralX < this.targetX) {
            ++this.lateralX;
        }

        // subPos gains speed / 256 per call, and every 64 units is one step. At 13568 that is
        // 53 per call.
        this.subPos += this.speed >> 8;

        if (this.subPos >= 64) {
            ++this.segmentStep;

            // Byte 2 of a row gives how many steps it lasts. Rows wrap to the start.
            if (this.segmentStep >= GameScreen.trackData[this.segment + 2]) {
                this.segment += 9;

                if (this.segment >= GameScreen.trackData.length) {
                    this.segment -= GameScreen.trackData.length;
                }

                this.segmentStep = 0;
            }

            // Bytes 5 and 6 form a signed 16-bit delta, low byte first.
            this.curveRate += 255 & GameScreen.trackData[this.segment + 5] | GameScreen.trackData[this.segment + 5 + 1] << 8;
            this.subPos -= 64;
            ++this.distance;
            --this.stepsToLaneChange;
            if (this.stepsToLaneChange <= 0) {
                this.stepsToLaneChange = laneChangeGaps[this.laneChangeIndex++];
                this.laneChangeIndex &= 15;
                // The target lane centre is 31 - 31 * lanes plus 62 per lane; 4 lanes give -93, -31,
                // 31 or 93.
                byte lanes = GameScreen.trackData[3];

                try {
                    this.targetX = -(lanes * 62 >> 1) + 31;
                    this.targetX = this.targetX + laneTable[lanes][this.laneStep++] * 62;
                    this.laneStep &= 15;
                } catch (Exception ignored) {
                }
            }
        }

        // Keeps speed >> 10 within 0 to 15 for accelerationStep.
        if (this.speed >= 16384) {
            this.speed = 16383;
        }

        if (this.speed > this.cruiseSpeed) {
            this.speed -= 80;
            if (this.speed < this.cruiseSpeed) {
                this.speed = this.cruiseSpeed;
            }
        } else if (this.speed < this.cruiseSpeed) {
            // Rises in steps that shrink as speed grows: 64 per call at 12288.
            this.speed += accelerationStep[this.speed >> 10];
        }

        // Both branches lower the target as curveRate moves away from zero: 1024 or -1024
        // gives 13568 - 468 = 13100.
        if (this.curveRate > 0) {
            this.cruiseSpeed = 13568 - (this.curveRate >> 8) * 117;
        } else {
            this.cruiseSpeed = 13568 + (this.curveRate >> 8) * 117;
        }
    }

    public final void step() {
        if (this.segment < 0) {
            return;
        }

        if (this.behaviour != 0) {
            return;
        }

        if (this.lateralX > this.targetX) {
            --this.lateralX;
        } else if (this.lateralX < this.targetX) {
            ++this.lateralX;
        }

        this.subPos += this.speed >> 8;

        if (this.subPos >= 64) {
            ++this.segmentStep;
            if (this.segmentStep >= GameScreen.trackData[this.segment + 2]) {
                this.segment += 9;

                if (this.segment >= GameScreen.trackData.length) {
                    this.segment -= GameScreen.trackData.length;
                }

                this.segmentStep = 0;
            }

            // Here both bytes are added as signed values.
            this.curveRate += GameScreen.trackData[this.segment + 5];
            this.curveRate += GameScreen.trackData[this.segment + 5 + 1] << 8;
            this.subPos -= 64;
            ++this.distance;
        }

        if (this.speed >= 16384) {
            this.speed = 16383;
        }

        if (this.speed > this.cruiseSpeed) {
            this.speed -= 256;
            if (this.speed < this.cruiseSpeed) {
                this.speed = this.cruiseSpeed;
            }
        } else if (this.speed < this.cruiseSpeed) {
            this.speed += accelerationStep[this.speed >> 10];
        }

        if (this.curveRate > 0) {
            this.cruiseSpeed = 13568 - (this.curveRate >> 8) * 80;
        } else {
            this.cruiseSpeed = 13568 + (this.curveRate >> 8) * 80;
        }
    }

    /**
     * Behaviour 0 falls through to case 1, so it takes 2560 in all off the speed passed in and
     * picks a new lane; behaviour 1 takes 512. The result never goes below 0: 3000 gives 440 in
     * behaviour 0.
     */
    public final int collide(int value) {
        int result = value;
        switch (this.behaviour) {
            case 0:
                result -= 2048;
                byte lanes = GameScreen.trackData[3];
                this.targetX = -(lanes * 62 >> 1) + 31;
                this.targetX = this.targetX + laneTable[lanes][this.laneStep++] * 62;
                this.laneStep &= 15;
                this.speed += 2304;
                if (this.speed > 16128) {
                    this.speed = 16128;
                }
                ++this.damage;
            case 1:
                result -= 512;
                break;
            default:
                break;
        }

        if (result < 0) {
            result = 0;
        }

        return result;
    }

    static {
        // Steps between lane changes, used in a 16-entry cycle.
        laneChangeGaps = new int[]{5, 8, 6, 4, 3, 1, 8, 4, 6, 7, 4, 7, 8, 4, 6, 7};
    }
}
