/**
 * Tone generator stepped once per tick from 9-byte rows of GameScreen.trackData. A negative
 * patternIndex or a nonzero mode makes the step methods do nothing.
 */
public class SoundChannel {
    public int patternIndex;
    public int mode;
    public int stepCounter = 0;
    public int phase;
    public int volume;
    public int targetRate;
    public int frequency;
    public int sampleCount;
    public int cachedState;
    public int sequence;
    public int tick;
    public int targetVolume;
    public int accumulator;
    public int burstCount;
    public static final int[] frequencyStep = {256, 256, 144, 128, 128, 112, 112, 112, 96, 96, 80, 80, 64, 48, 32, 16, 0};
    public static final int[][] patternTable = {new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0, 2, 0, 1, 0, 2, 0, 2, 2, 1, 0, 0, 0, 2, 1, 0},
            new int[]{0, 3, 1, 0, 2, 1, 2, 0, 3, 0, 3, 3, 2, 1, 2, 0}};
    public static final int[] lengthTable;
    public int patternStep = 0;
    public int noteLength = 0;
    public int lengthIndex = 0;

    /**
     * other is not used.
     */
    public SoundChannel(int patternIndex, int phase, int volume, int targetRate, SoundChannel other) {
        this.patternIndex = patternIndex;
        this.stepCounter = 0;
        this.phase = phase;
        this.volume = volume;
        this.targetRate = targetRate;
        this.frequency = targetRate;
        this.sampleCount = 0;
        this.cachedState = -1;
        this.sequence = 0;
        this.tick = 0;
        this.targetVolume = volume;
        this.accumulator = 0;
        this.mode = 0;
    }

    public final void stepSound() {
        if (this.patternIndex < 0) {
            return;
        }

        if (this.mode != 0) {
            return;
        }

        if (this.volume > this.targetVolume) {
            --this.volume;
        } else if (this.volume < this.targetVolume) {
            ++this.volume;
        }

        // phase gains frequency / 256 per call, and every 64 units is one step. At 13568 that is
        // 53 per call.
        this.phase += this.frequency >> 8;

        if (this.phase >= 64) {
            ++this.stepCounter;

            // Byte 2 of a row gives how many steps it lasts. Rows wrap to the start.
            if (this.stepCounter >= GameScreen.trackData[this.patternIndex + 2]) {
                this.patternIndex += 9;

                if (this.patternIndex >= GameScreen.trackData.length) {
                    this.patternIndex -= GameScreen.trackData.length;
                }

                this.stepCounter = 0;
            }

            // Bytes 5 and 6 form a signed 16-bit delta, low byte first.
            this.accumulator += 255 & GameScreen.trackData[this.patternIndex + 5] | GameScreen.trackData[this.patternIndex + 5 + 1] << 8;
            this.phase -= 64;
            ++this.burstCount;
            --this.noteLength;
            if (this.noteLength <= 0) {
                this.noteLength = lengthTable[this.lengthIndex++];
                this.lengthIndex &= 15;
                // Target volume is 31 - 31 * row plus 62 per pattern value; row 4 gives -93, -31,
                // 31 or 93.
                byte patternRow = GameScreen.trackData[3];

                try {
                    this.targetVolume = -(patternRow * 62 >> 1) + 31;
                    this.targetVolume = this.targetVolume + patternTable[patternRow][this.patternStep++] * 62;
                    this.patternStep &= 15;
                } catch (Exception ignored) {
                }
            }
        }

        // Keeps frequency >> 10 within 0 to 15 for frequencyStep.
        if (this.frequency >= 16384) {
            this.frequency = 16383;
        }

        if (this.frequency > this.targetRate) {
            this.frequency -= 80;
            if (this.frequency < this.targetRate) {
                this.frequency = this.targetRate;
            }
        } else if (this.frequency < this.targetRate) {
            // Rises in steps that shrink as frequency grows: 64 per call at 12288.
            this.frequency += frequencyStep[this.frequency >> 10];
        }

        // Both branches lower the target as the accumulator moves away from zero: 1024 or -1024
        // gives 13568 - 468 = 13100.
        if (this.accumulator > 0) {
            this.targetRate = 13568 - (this.accumulator >> 8) * 117;
        } else {
            this.targetRate = 13568 + (this.accumulator >> 8) * 117;
        }
    }

    public final void stepSimpleSound() {
        if (this.patternIndex < 0) {
            return;
        }

        if (this.mode != 0) {
            return;
        }

        if (this.volume > this.targetVolume) {
            --this.volume;
        } else if (this.volume < this.targetVolume) {
            ++this.volume;
        }

        this.phase += this.frequency >> 8;

        if (this.phase >= 64) {
            ++this.stepCounter;
            if (this.stepCounter >= GameScreen.trackData[this.patternIndex + 2]) {
                this.patternIndex += 9;

                if (this.patternIndex >= GameScreen.trackData.length) {
                    this.patternIndex -= GameScreen.trackData.length;
                }

                this.stepCounter = 0;
            }

            // Here both bytes are added as signed values.
            this.accumulator += GameScreen.trackData[this.patternIndex + 5];
            this.accumulator += GameScreen.trackData[this.patternIndex + 5 + 1] << 8;
            this.phase -= 64;
            ++this.burstCount;
        }

        if (this.frequency >= 16384) {
            this.frequency = 16383;
        }

        if (this.frequency > this.targetRate) {
            this.frequency -= 256;
            if (this.frequency < this.targetRate) {
                this.frequency = this.targetRate;
            }
        } else if (this.frequency < this.targetRate) {
            this.frequency += frequencyStep[this.frequency >> 10];
        }

        if (this.accumulator > 0) {
            this.targetRate = 13568 - (this.accumulator >> 8) * 80;
        } else {
            this.targetRate = 13568 + (this.accumulator >> 8) * 80;
        }
    }

    /**
     * Mode 0 falls through to case 1, so it subtracts 2560 in all and advances the pattern; mode 1
     * subtracts 512. The result never goes below 0: 3000 gives 440 in mode 0.
     */
    public final int attenuate(int value) {
        int volume = value;
        switch (this.mode) {
            case 0:
                volume -= 2048;
                byte patternRow = GameScreen.trackData[3];
                this.targetVolume = -(patternRow * 62 >> 1) + 31;
                this.targetVolume = this.targetVolume + patternTable[patternRow][this.patternStep++] * 62;
                this.patternStep &= 15;
                this.frequency += 2304;
                if (this.frequency > 16128) {
                    this.frequency = 16128;
                }
                ++this.sampleCount;
            case 1:
                volume -= 512;
                break;
            default:
                break;
        }

        if (volume < 0) {
            volume = 0;
        }

        return volume;
    }

    static {
        int[] values = {2048, 1536, 2048, 2304, 36864, 2048, 2304, 4096, 1792, 2048, 2304, 1792, 1280, 2304, 4096, 1792};
        // Steps between volume changes, used in a 16-entry cycle.
        lengthTable = new int[]{5, 8, 6, 4, 3, 1, 8, 4, 6, 7, 4, 7, 8, 4, 6, 7};
    }
}
