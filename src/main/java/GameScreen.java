/*
 * Runs one chase race on a pseudo-3D road. runRace loads sprites, tables and sounds while drawing
 * a shrinking progress bar, then runs a frame loop, paced with sleepFrame(66L), until state
 * reaches 255 or more. In each frame the state switch handles the timer and throttle, the demo,
 * the pause or the slow-down. The movement block then moves the player along nine-byte track
 * records and handles the target and traffic vehicles, updateSlices rebuilds up to thirty
 * perspective slices from the player's position, and renderFrame draws them with the HUD. The key
 * callbacks only change inputBits, state, msgIndex and result, which the loop reads on its next
 * pass. When the loop ends, the result may enter the hiscore table and every sprite and table is
 * released.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is in public fields shared by runRace, updateSlices, renderFrame and the key
 * handlers, so a field's meaning within a frame depends on which of them wrote it last.
 */
public class GameScreen extends ScreenBase {

    // Input bits set while each configured key is held.
    public static final int[] keyBits =
    {
        4, 8, 1, 2, 5, 6, 9, 10
    };

    // Input bits cleared when the matching key is pressed.
    public static final int[] keyMasks =
    {
        8, 4, 2, 1, 10, 9, 6, 5
    };

    /**
     * Within this class it is only passed as the first argument when the target is created.
     */
    public int currentX;

    /** Offset of the current segment record in the track data. */
    public int currentY;

    /** Track segment records, nine bytes each. */
    public static byte[] trackData;

    /** Road slices built for the current frame. */
    public AnimationState[] slices;

    /**
     * The vehicle being chased: its distance counts track steps ahead of the player, and ramming
     * it to a damage of 16 ends the race with result 2.
     */
    public SoundChannel target;

    /**
     * The single traffic vehicle; a negative segment means none is on the road, and the next
     * moving frame spawns one.
     */
    public SoundChannel traffic;

    /**
     * Number of slices filled by the last updateSlices call; renderFrame draws that many, farthest
     * first.
     */
    public int sliceCount;

    /** Acceleration factor by speed band. */
    public static final int[] speedScale =
    {
        256, 256, 256, 256, 256, 144, 144, 144, 128, 128,
        112, 112, 96, 80, 64, 48, 0
    };

    /** Horizontal road offset by accumulated curve. */
    public byte[] waveTable;

    /** Perspective scale of each road slice. */
    public int[] scales;

    /** Screen row step per slice, 8.8 fixed point. */
    public int[] sliceOffsets;

    /** Lane marking width per slice. */
    public int[] sliceWidths;

    /** Lane spacing per slice, 8.8 fixed point. */
    public static int[] sliceSteps;

    /** Beam offsets loaded from beam.bin, by lean and slice. */
    public byte[][] roadsideOffsets;

    /** Beam widths for the slices below the dashboard. */
    public static final int[] sideWidths =
    {
        22, 24, 24, 26, 28, 28, 30, 30, 30, 32,
        32, 32, 32, 32, 30, 26
    };

    /** Road colour palettes. */
    public int[] palette;
    /**
     * Level 1 copies eight-entry blocks of it into palette entries 8 to 15 as the timer stage
     * advances, so it needs seven blocks for stages 0 to 6.
     */
    public int[] paletteAlt;

    /**
     * Timer stage, raised by one each time the tens digit of the countdown drops, up to 6.
     */
    public int stage = 0;

    /** Starting distance of the target per level. */
    public static int[] goalDistances;

    /**
     * Indexed by level; the entry builds playerMarker, which renderFrame draws for the traffic
     * vehicle.
     */
    public static final int[] carSpriteIds =
    {
        124535886, 124535886, 124535886, 124535886, 20138009
    };

    /**
     * Indexed by level; builds roadMarker, the strip tiled along roadTop above the road.
     */
    public static final int[] bikeSpriteIds =
    {
        157100156, 176500011, 211235438, 179583162, 167263764
    };

    /**
     * Indexed by level; builds carSprite, which is drawn for the target vehicle.
     */
    public static final int[] signSpriteIds =
    {
        123357363, 132598880, 136204372, 136729699, 96884854
    };

    /**
     * Indexed by level; builds speedReadout, whose ten frames are the speed digits.
     */
    public static final int[] speedSpriteIds =
    {
        25717057, 25717057, 32598533, 25717057, 25717057
    };

    /**
     * Indexed by level; names the resource read into trackData.
     */
    public static final int[] trackIds =
    {
        25980897, 28340391, 36598143, 33059478, 30700434
    };

    /**
     * Read for each race; an entry of zero or more builds wheelSprites[1] for that level.
     */
    public int[] leftSpriteIds;
    /**
     * An entry of zero or more builds wheelSprites[2].
     */
    public int[] midSpriteIds;
    /**
     * An entry of zero or more builds wheelSprites[3].
     */
    public int[] rightSpriteIds;

    /** Distances at which new traffic appears, cycled through. */
    public static final int[] spawnDelays =
    {
        8, 10, 8, 12, 14, 8, 8, 15, 8, 8,
        12, 15, 15, 8, 8, 8
    };

    /**
     * Nine frames indexed by lean, 0 to 8, drawn at centerLine as the player vehicle; its width
     * also narrows the drivable edge.
     */
    public Sprite dashboard;
    /**
     * Tiled across the screen at roadTop and shifted left by scrollPos with its ten fractional
     * bits dropped.
     */
    public Sprite roadMarker;
    /**
     * Drawn for the traffic vehicle at the slice it occupies.
     */
    public Sprite playerMarker;

    /**
     * Damage marker over the target: updateSlices picks its current frame from the damage, and
     * renderFrame draws it with markerFrame.
     */
    public Sprite tachometer;
    /**
     * Icon at the left of the message box; its size sets the box height and where the text is
     * clipped.
     */
    public Sprite timerDisplay;
    /**
     * Pair of frames drawn on either side of the dashboard while effectActive or blinkTimer is
     * set.
     */
    public Sprite flagDisplay;
    /**
     * Ten frames for the two countdown digits.
     */
    public Sprite lightBar;

    /**
     * Roadside objects indexed by bytes 7 and 8 of a track record; slot 0 is never filled, so a
     * byte of 0 places nothing and causes no hit.
     */
    public Sprite[] wheelSprites;

    /**
     * Four frames, shown during the first twelve frames after a knock, each frame held for four.
     */
    public Sprite sparkSprite;

    /**
     * Distance gauge markers; frames 0 and 1 are the two ends, and both blink when the target is
     * close.
     */
    public Sprite stripeSprite;
    public Sprite speedReadout;
    public Sprite carSprite;
    /**
     * Drawn 18 pixels above the target.
     */
    public Sprite nameplate;
    /**
     * Drawn on each full HUD redraw behind the speed digits; its size sets gearX and speedY.
     */
    public Sprite gearSprite;

    /**
     * Damage bar image, clipped to pixelStep times the bar count.
     */
    public Image backdrop;
    /**
     * Empty damage bar drawn under backdrop on full HUD redraws.
     */
    public Image backdropAlt;

    /**
     * Half the screen width; every slice is centred on it.
     */
    public int centerX;
    public int bufferCenterX;
    /**
     * Screen row of the horizon strip; it follows the track's climb in whole rows, with six
     * fractional bits kept in a local of runRace.
     */
    public int roadTop;

    /**
     * Horizon scroll with ten fractional bits, kept within one roadMarker width so that the tiling
     * starts at or left of x = 0.
     */
    public int scrollPos = 0;
    /**
     * Used only to set the starting roadTop.
     */
    public int bottomY;
    /**
     * Screen X of the player vehicle; the collision tests compare the screen X of the other
     * vehicles with it.
     */
    public int centerLine;

    /**
     * Top row of the dashboard and the base row for the sparks.
     */
    public int hudY;
    /**
     * Dashboard frame, 0 to 8: 4 when driving straight, moved by turn, or forced to 0 or 8 during
     * a knock; half of it picks the beam offset row.
     */
    public int lean;

    /**
     * Top screen row of the farthest slice after updateSlices; renderFrame starts drawing the road
     * there.
     */
    public int drawY;

    /** Message box slide-in position. */
    public int msgSlide;
    /**
     * Top row of the message box, placed between the HUD and roadTop.
     */
    public int msgY;

    /**
     * Pixel width of the current message, which sets how far a scrolling message travels.
     */
    public int msgWidth = 0;
    /**
     * Text X, moved left by 4 per frame until it reaches msgTarget.
     */
    public int msgX = 0;
    /**
     * Stop X for the text: 30 for held messages, minus the text width for scrolling ones.
     */
    public int msgTarget;

    /**
     * Frame for the damage marker, or -1 when the target is undamaged.
     */
    public int markerFrame;

    /**
     * Width of each HUD half on either side of the two countdown digits.
     */
    public int halfWidth;
    /**
     * Width of one damage bar, an eighth of the bar image.
     */
    public int pixelStep;
    /**
     * X of the damage bar and gauge, centred in the left HUD half.
     */
    public int leftX;

    /**
     * Y of the distance gauge markers.
     */
    public int bottomGauge;
    /**
     * X of the gear sprite, centred in the right HUD half.
     */
    public int gearX;

    /**
     * Y of the gear sprite; the speed digits sit 6 rows lower.
     */
    public int speedY;

    /** HUD part redrawn this frame; negative redraws all. */
    public int hudPhase = -1;
    /**
     * Bottom of the HUD area; when hudPhase is 0 or more, the sky fill starts here so that the HUD
     * above is kept.
     */
    public int horizonY = 0;

    /** Font used for in-game messages. */
    public Font font;

    /**
     * Sum of the curve deltas of the steps passed so far, which updateSlices reads as the curve
     * rate at the player's position.
     */
    public int trackPos = 0;

    /**
     * 0 unless the target was wrecked or the skip code was entered; both of these set 2.
     */
    public int result;
    /**
     * Cursor shared by the spawnDelays and laneTable lookups, masked to 0..15 after each use.
     */
    public int spawnIndex = 0;

    /**
     * 0 to 4; indexes the per-level tables and picks palette block level * 8.
     */
    public int level = 0;

    /**
     * Animation counter cycling 0, 4, 8, 12, once per moving frame; it drives the damage marker
     * frames.
     */
    public int phase = 0;

    /**
     * Position within the current step, in 64 subunits; advanced by speed >> 8 each frame.
     */
    public int segOffset;
    /**
     * Step within the current track record, from 0 up to byte 2 of the record minus one.
     */
    public int segFrame = 0;

    /** Signed screen X position of the player vehicle. */
    public int lateral;

    /**
     * Knock-back impulse: set to ±2048 at roadside hits and to ±1792 at vehicle hits, then moved
     * 256 towards zero each frame while its top byte becomes slide.
     */
    public int steer = 0;

    /**
     * Player speed with eight fractional bits, from 0 to 16128; speed >> 8 is the number of
     * subunits moved each frame.
     */
    public int speed = 0;

    /**
     * Curve push with nine fractional bits; only the whole part, delta, moves the player.
     */
    public int accum = 0;
    /**
     * Pixels the curve pushes the player sideways in this frame.
     */
    public int delta = 0;

    /**
     * Pixels added to lateral each frame, from turn or from steer.
     */
    public int slide = 0;

    /** Main state machine value. */
    public int state = 0;

    /** Directional input bit holder. */
    public int inputBits = 0;

    /** Current in-game message index. */
    public int msgIndex = -1;

    /**
     * Frames a message still shows once it has stopped moving; 65535 keeps it on screen while
     * paused.
     */
    public int msgTimer = 0;
    /**
     * Frames since the last knock began, which pick the spark frame.
     */
    public int shakeTimer = 0;
    /**
     * Counter from 0 to 7 that cycles the flanking flags.
     */
    public int blinkTimer = 0;

    /**
     * Set by a knock or a skid; keeps the flanking flags blinking.
     */
    public boolean effectActive = false;
    /**
     * When set, renderFrame shows timing text instead of the scene, and the timing fields stop
     * updating.
     */
    public boolean debugMode = false;
    /**
     * Set once the target comes within 6 steps; it restarts the timer and makes the looped sound
     * follow the distance.
     */
    public boolean chasing = false;
    /**
     * Stops movement while state is 250; slices and frames are still drawn.
     */
    public boolean paused = false;
    /**
     * Set at the race end and in the demo: input no longer moves the player, sounds are skipped
     * and curves steer automatically.
     */
    public boolean finished = false;

    /**
     * Tens digit of the countdown, shown by lightBar.
     */
    public int countdownA;
    /**
     * Units digit; it drops by one every sixteen frames.
     */
    public int countdownB;

    /**
     * Counts frames up to sixteen for the countdown; in the demo it toggles between 0 and 1, which
     * makes the close gauge marker blink.
     */
    public int tickCounter;

    /**
     * Steering, -256 to 256: a held key moves it by 128, and on release it returns by 32 towards
     * zero.
     */
    public int turn = 0;
    /**
     * Throttle value: up to 256 while accelerating, down to -512 while braking.
     */
    public int turnSpeed = 0;

    /**
     * Message strings with the key names filled in; msgIndex picks one.
     */
    public String[] messages;

    /** Sound slot indexes used by gameplay events. */
    public int soundStart;
    public int soundBump;
    public int soundAt;
    public int soundSteer;
    public int soundCrash;
    public int soundWin;
    public int soundSkid;
    public int soundEdge;
    public int soundClear;

    public long drawStart;
    /**
     * Milliseconds renderFrame took.
     */
    public long drawTime;
    /**
     * Time spent in updateSlices.
     */
    public long calcTime;
    public long calcTimeShown;
    public long mainTime;

    /**
     * Frames counted, and not drawn, when hasElapsed(66L) reports true.
     */
    public int droppedFrames = 0;
    /**
     * Next slot of cheatKeys to write, 0 to 3.
     */
    public int cheatIndex = 0;
    /**
     * Last four released key codes, kept as a ring.
     */
    public int[] cheatKeys = {0, 0, 0, 0};

    /** A negative level starts the demo sequence. */
    public GameScreen(int level)
    {
        this.level = level;
        if (this.level < 0)
        {
            this.level = 0;
            // State 100 enters the demo branch of the frame loop, and runRace then skips the start
            // sounds.
            state = 100;
        }
    }

    /** Render the loading screen. */
    public final void drawLoading(int segments, Image logo, Image bar)
    {
        super.clearScreen();

        graphics.setColor(254, 254, 254);

        // The current font's height leaves room for the text under the logo.
        Font oldFont = graphics.getFont();

        // After runRace drops the loading images when memory is low, later calls only clear the
        // screen and set the colour.
        if (logo == null)
        {
            return;
        }

        // >> binds after the subtraction, so this is (screenWidth - logoWidth) / 2.
        int loadingX = renderer.screenWidth - logo.getWidth() >> 1;
        // Centres the logo, a 2-pixel gap and one line of text vertically.
        int loadingY = renderer.screenHeight - (logo.getHeight() + oldFont.getHeight() + 2) >> 1;
        graphics.drawImage(logo, loadingX, loadingY, 20);

        graphics.drawString("Loading...", loadingX, loadingY + logo.getHeight() + 2, 20);

        // Draws segments copies of bar stacked downward from the logo's top-left corner, so the
        // column shortens as runRace counts down from 7 to 0.
        for (int i = 0; i < segments; i++)
        {
            graphics.drawImage(bar, loadingX, loadingY, 20);

            loadingY += bar.getHeight();
        }

        renderer.onTick();

        System.gc();
    }

    /** HUD messages. */
    public final void showMessage(int i, int duration)
    {
        msgIndex = i;
        // The box edges slide in from the right over eight frames, since the loop subtracts
        // screenWidth >> 3 each frame.
        msgSlide = renderer.screenWidth;
        // The text starts at the right edge, left of the icon width plus 2.
        msgX = msgSlide - (timerDisplay.frameWidth + 2);
        // messages must already be loaded, and i indexes it.
        msgWidth = font.stringWidth(messages[msgIndex]);

        // Held messages stop at a fixed position instead of scrolling off
        if (duration >= 65535)
        {
            msgTarget = 30;
        }
        else
        {
            msgTarget = -msgWidth;
        }

        // After the text reaches msgTarget the box stays for 24 more frames; renderFrame shrinks
        // its height over the last few of them.
        msgTimer = 24;
    }

    /** Loads the race, runs it to the end and returns the result. */
    public final int runRace()
    {
        renderer.releaseSounds();

        super.loadResourceChunk(1570240, 0);

        Image sprite = super.readImage(96798371);

        Image loadingImageD = super.readImage(11929160);

        // Seven bar segments at first; each later call shows one fewer.
        drawLoading(7, sprite, loadingImageD);

        font = super.selectFont(0, 1, 12);

        graphics.setFont(font);

        try
        {
            super.loadResourceChunk(1570240, 0);

            System.gc();

            backdrop = super.readImage(5981085);
            backdropAlt = super.readImage(3687371);

            roadMarker = new Sprite(1, 1, bikeSpriteIds[level], this, 2);

            if (level == 4)
            {
                super.loadResourceChunk(1570240, 0);
            }

            carSprite = new Sprite(signSpriteIds[level], this, 2);

            if (level == 2)
            {
                playerMarker = new Sprite(carSpriteIds[level], this, 2770948, 2);
            }
            else
            {
                playerMarker = new Sprite(carSpriteIds[level], this, 2);
            }

            drawLoading(6, sprite, loadingImageD);

            super.loadResourceChunk(1570240, 0);

            tachometer = new Sprite(100163969, this, 2);

            dashboard = new Sprite(9, 1, 63726717, this, 2);
            System.gc();

            // Roadside object ids per level; negative means none
            leftSpriteIds = super.readIntArray(1473753);

            midSpriteIds = super.readIntArray(1473764);

            rightSpriteIds = super.readIntArray(1473775);

            // Four slots so that bytes 7 and 8 of a track record can index 0 to 3; slot 0 stays
            // null.
            wheelSprites = new Sprite[4];

            if (leftSpriteIds[level] >= 0)
            {
                wheelSprites[1] = new Sprite(leftSpriteIds[level], this, 2);
            }

            if (midSpriteIds[level] >= 0)
            {
                wheelSprites[2] = new Sprite(midSpriteIds[level], this, 2);
            }

            if (rightSpriteIds[level] >= 0)
            {
                wheelSprites[3] = new Sprite(rightSpriteIds[level], this, 2);
            }

            System.gc();
            drawLoading(5, sprite, loadingImageD);

            lightBar = new Sprite(10, 1, 38823523, this, 2);

            speedReadout = new Sprite(10, 1, speedSpriteIds[level], this, 2);

            if (level == 2)
            {
                gearSprite = new Sprite(1, 1, 18967318, this, 2);
            }
            else
            {
                gearSprite = new Sprite(1, 1, 18967318, 3173118, this, 2);
            }

            stripeSprite = new Sprite(1, 4, 9118115, this, 2);

            System.gc();
            drawLoading(4, sprite, loadingImageD);

            // Drop the loading images when memory is low
            if (Runtime.getRuntime().freeMemory() < 10240L)
            {
                // With a null logo, drawLoading stops drawing from here on.
                sprite = null;
                loadingImageD = null;
            }

            System.gc();

            timerDisplay = new Sprite(1, 1, 18312103, this, 2);

            nameplate = new Sprite(1, 1, 10513459, this, 2);
            flagDisplay = new Sprite(2, 8, 33385603, this, 2);

            sparkSprite = new Sprite(1, 4, 43740546, this, 2);

            System.gc();
            drawLoading(3, sprite, loadingImageD);
            System.gc();
        }
        catch (IOException sprite_indivisible_error)
        {
        }

        drawLoading(2, sprite, loadingImageD);

        centerX = renderer.screenWidth >> 1;
        // Half of renderer.backBufferWidth; this is the horizontal centre used for the vehicles and
        // the hit tests.
        bufferCenterX = renderer.backBufferWidth >> 1;

        // bottomY leaves 32 rows plus the marker height above the bottom of the screen.
        bottomY = renderer.screenHeight - 32 - roadMarker.frameHeight;

        // The horizon strip starts at that row and then follows the track's climb.
        roadTop = bottomY;
        centerLine = bufferCenterX;

        // The dashboard sits 2 rows above the bottom.
        hudY = renderer.screenHeight - dashboard.frameHeight - 2;

        lateral = 0;

        // Climb remainder, in sixty-fourths of a row, carried from frame to frame.
        int heightFraction = 0;

        // Each HUD half spans from the screen edge to the two countdown digits, which are centred
        // on centerX.
        halfWidth = centerX - lightBar.frameWidth;
        // The damage bar fills in eighths, one per bar.
        pixelStep = backdrop.getWidth() >> 3;

        // Since >> binds last, this is (halfWidth - barWidth) / 2.
        leftX = halfWidth - backdrop.getWidth() >> 1;

        // The gauge and the damage bar, stacked, are centred on the digit row, 6 rows down.
        bottomGauge = 6 + (lightBar.frameHeight - (backdrop.getHeight() + stripeSprite.frameHeight) >> 1);

        gearX = centerX + lightBar.frameWidth + (halfWidth - gearSprite.frameWidth >> 1);

        speedY = 6 + (lightBar.frameHeight - gearSprite.frameHeight >> 1);

        // horizonY is the bottom of the countdown digits, which start half a gear sprite below
        // speedY.
        horizonY = (gearSprite.frameHeight >> 1) + speedY + lightBar.frameHeight;

        msgSlide = renderer.screenWidth - 100 >> 1;
        msgY = horizonY + 2;

        // Center vertically within the message area
        msgY += roadTop - msgY - 32 >> 1;

        // The box never starts below roadTop.
        if (msgY >= roadTop)
        {
            msgY = roadTop;
        }

        // The timer starts at 6 and 9 on the two digits.
        countdownB = 9;
        countdownA = 6;
        tickCounter = 0;

        drawLoading(1, sprite, loadingImageD);

        // Tables sized for 32 bands, though updateSlices stops once scale reaches 16.
        scales = new int[32];
        sliceOffsets = new int[32];
        slices = new AnimationState[32];
        sliceWidths = new int[32];
        sliceSteps = new int[32];

        // Slice tables: the scale shrinks by 8 per slice towards the horizon
        int spacing = 256;
        int index = 0;
        int scale = 256;
        while (index < 32)
        {
            slices[index] = new AnimationState();
            scales[index] = scale;
            // Band i spans i + 1 subunits; with 256 per subunit, the running total places slice
            // rows at 0, 1, 3, 6, 10 and so on.
            sliceOffsets[index] = (index + 1) * spacing;
            // The line width is 4 * scale / 128, rounded up to an even number, then halved: 8
            // gives 4 at scale 256, 7 becomes 9 and then 4 at scale 248, and 4 gives 2 at scale
            // 128.
            int lineWidth = 4 * scale >> 7;
            if ((lineWidth & 1) != 0)
            {
                lineWidth += 2;
            }
            sliceWidths[index] = lineWidth >> 1;
            // Lane spacing: a 62-unit lane scaled by scale / 256, kept with eight fractional bits.
            sliceSteps[index] = 62 * scale;
            index++;
            scale -= 8;
        }

        drawLoading(0, sprite, loadingImageD);

        System.gc();
        super.loadResourceChunk(1570240, 0);
        // waveTable is indexed by curve >> 8 plus 32.
        waveTable = super.readSlice(4288448);

        String[] keyNames = new String[4];
        // prefs entries 0 to 3 are the movement keys and entry 4 the pause key, as
        // onKeyPressed uses them.
        keyNames[0] = renderer.getKeyName(ChaseMIDlet.prefs[0]);
        keyNames[1] = renderer.getKeyName(ChaseMIDlet.prefs[1]);
        keyNames[2] = new StringBuffer().append(renderer.getKeyName(ChaseMIDlet.prefs[2])).append("-")
                .append(renderer.getKeyName(ChaseMIDlet.prefs[3])).toString();
        keyNames[3] = renderer.getKeyName(ChaseMIDlet.prefs[4]);

        // Replace "%n" in the messages with the name of key n
        messages = super.readStringArray(27622372);
        // Only the first % in each string is replaced, and the digit after it must be 0 to 3;
        // "%2", for example, becomes the two steering key names joined by a dash.
        for (int m = 0; m < messages.length; m++)
        {
            int marker = messages[m].indexOf("%");
            if (marker >= 0)
            {
                int keyIndex = messages[m].charAt(marker + 1) - 48;
                messages[m] = new StringBuffer().append(messages[m].substring(0, marker)).append(keyNames[keyIndex])
                        .append(messages[m].substring(marker + 2)).toString();
            }
        }

        // Nine-byte records: byte 1 is the slice type, byte 2 the step count, byte 3 the lane
        // count, byte 4 the climb per subunit, bytes 5 and 6 a little-endian signed curve delta,
        // and bytes 7 and 8 the roadside sprite slots.
        trackData = super.readSlice(trackIds[level]);
        palette = super.readIntArray(10647420);
        paletteAlt = super.readIntArray(14841805);
        goalDistances = super.readIntArray(1473719);

        soundStart = super.loadSound(610565370);
        soundBump = super.loadSound(415731952);
        soundAt = super.loadSound(-1);
        soundSteer = super.loadSound(236494164);
        soundCrash = super.loadSound(56534112);
        soundClear = super.loadSound(41598577);
        soundWin = super.loadSound(-1);
        soundSkid = super.loadSound(192062991);
        soundEdge = super.loadSound(626174920);

        super.closeResource();

        roadsideOffsets = super.loadByteTable("beam.bin");

        stage = 0;
        // Level 1 starts with block 0 of paletteAlt as colours 8 to 15.
        if (level == 1)
        {
            for (int n = 0; n < 8; n++)
            {
                palette[8 + n] = paletteAlt[n];
            }
        }

        target = new SoundChannel(currentX, 0, 32, 16, null);
        traffic = new SoundChannel(-1, 0, 32, 16, null);

        // Move the target ahead to its starting distance
        target.segmentStep = 0;
        target.distance = 0;
        // Leaves distance at goal + 1, stepping the target's segment fields across records and
        // wrapping at the end of trackData; a goal of 30, for example, ends at 31.
        while (target.distance <= goalDistances[level])
        {
            target.segmentStep++;
            target.distance++;
            if (target.segmentStep >= trackData[target.segment + 2])
            {
                target.segment += 9;
                if (target.segment >= trackData.length)
                {
                    target.segment -= trackData.length;
                }
                target.segmentStep = 0;
            }
        }

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);

        result = 0;
        showMessage(2, 60);
        speed = 0;

        // Demo messages run from index 8 through 14.
        int demoStep = 8;

        // The demo starts silent.
        if (state != 100)
        {
            playSoundIfEnabled(soundStart, 0, 100);
            playSoundEffect(soundAt, 1, 101);
        }

        // States 0, 100, 101, 250 and 254 keep the loop running; 255 ends a race and 256 ends the
        // demo.
        while (state < 255)
        {
            switch (state)
            {
                case 0:
                    // Countdown timer
                    if (tickCounter++ >= 15)
                    {
                        // Every sixteenth frame the units digit drops.
                        tickCounter = 0;
                        countdownB--;
                        // When the units digit wraps, either the time is up or the tens digit
                        // drops and the units restart at 9.
                        if (countdownB < 0)
                        {
                            if (countdownA == 0)
                            {
                                // Time is up: the race goes to the slow-down state with result
                                // unchanged.
                                showMessage(0, 80);
                                state = 254;
                                countdownB = 0;
                                countdownA = 0;
                                super.stopSound(soundStart);
                                super.stopSound(soundBump);
                                playSoundEffect(soundClear, 1, 1);
                            }
                            else
                            {
                                if (stage < 6)
                                {
                                    stage++;
                                }
                                if (level == 1)
                                {
                                    for (int n = 0; n < 8; n++)
                                    {
                                        palette[8 + n] = paletteAlt[(stage << 3) + n];
                                    }
                                    // -1 forces one full HUD redraw, so the new colours reach the
                                    // HUD background too.
                                    hudPhase = -1;
                                }
                                countdownA--;
                                countdownB = 9;
                                // Shows message 3 when the tens digit reaches 2.
                                if (countdownA == 2)
                                {
                                    showMessage(3, 60);
                                }
                            }
                        }
                    }

                    // Throttle and brake
                    if ((inputBits & 4) > 0)
                    {
                        // The throttle ramps by 32 per frame and is full after eight frames.
                        turnSpeed += 32;
                        if (turnSpeed > 256)
                        {
                            turnSpeed = 256;
                        }
                        // With prefs[8] at 1 the throttle and brake bits stay set after
                        // release, so switching from braking drops turnSpeed straight to zero.
                        if (ChaseMIDlet.prefs[8] == 1 && turnSpeed < 0)
                        {
                            turnSpeed = 0;
                        }
                    }
                    else if ((inputBits & 8) > 0)
                    {
                        turnSpeed -= 64;
                        if (turnSpeed < -512)
                        {
                            turnSpeed = -512;
                        }
                        if (ChaseMIDlet.prefs[8] == 1 && turnSpeed > 0)
                        {
                            turnSpeed = 0;
                        }
                    }
                    else if (turnSpeed > 0)
                    {
                        turnSpeed -= 256;
                    }
                    else if (turnSpeed < 0)
                    {
                        turnSpeed += 256;
                    }

                    // Coasting loses 200 of speed each frame.
                    if (turnSpeed == 0)
                    {
                        speed -= 200;
                    }
                    else if (turnSpeed > 0)
                    {
                        // Acceleration is scaled by speedScale for the band speed >> 10: at speed
                        // 6000 the band is 5, so full throttle adds 256 * 144 >> 8 = 144.
                        speed += turnSpeed * speedScale[speed >> 10] >> 8;
                    }
                    else
                    {
                        // Braking subtracts up to 512 each frame.
                        speed += turnSpeed;
                    }

                    if (speed < 0)
                    {
                        speed = 0;
                        break;
                    }
                    // The cap of 16128 keeps speed >> 10 at 15 or less for the next lookup.
                    if (speed >= 16384)
                    {
                        speed = 16128;
                    }
                    break;

                case 100:
                    // Demo: show the next instruction message
                    finished = true;
                    chasing = true;
                    showMessage(demoStep, 80);
                    speed = 8192;
                    // At step 13 the target is placed four steps ahead of the player, moving to
                    // the next record when the step passes 64.
                    if (demoStep == 13)
                    {
                        target.segment = currentY;
                        target.segmentStep = segFrame + 4;
                        target.subPos = 0;
                        target.distance = 4;
                        if (target.segmentStep >= 64)
                        {
                            target.segmentStep -= 64;
                            target.segment += 9;
                            if (target.segment >= trackData.length)
                            {
                                target.segment -= trackData.length;
                            }
                        }
                    }
                    state++;
                    break;

                case 101:
                    speed = 8192;
                    if (traffic.targetX == 0)
                    {
                        traffic.targetX = 44;
                    }
                    tickCounter = tickCounter + 1 & 1;
                    // From step 13 on, the player runs faster and the target's targetX is 0.
                    if (demoStep >= 13)
                    {
                        speed = 13824;
                        target.targetX = 0;
                    }
                    // Each message runs out before the next step begins; after step 14, state 256
                    // ends the loop.
                    if (msgTimer <= 0)
                    {
                        if (++demoStep > 14)
                        {
                            state = 256;
                            break;
                        }
                        state = 100;
                    }
                    break;

                // Paused: re-armed every frame, so the pause message stays until handlePauseKey
                // resumes.
                case 250:
                    msgTimer = 65535;
                    paused = true;
                    break;

                case 254:
                    // Race over: slow down to a stop
                    finished = true;
                    target.targetX = target.lateralX;
                    // Speed drops by 256 each frame, so a car at full speed stops in about 63
                    // frames.
                    if (speed >= 256)
                    {
                        speed -= 256;
                    }
                    else
                    {
                        speed = 0;
                    }
                    // State 255 ends the loop once the last message has gone.
                    if (msgTimer <= 0)
                    {
                        state++;
                    }
                    break;

                default:
                    break;
            }

            // The block below runs only while not paused; updateSlices and drawing still run.
            if (!paused)
            {
                // step is in subunits; 64 subunits make one track step.
                int step = speed >> 8;
                segOffset += step;
                // edge is half the road width, in lanes of 62, minus half the dashboard width:
                // with 3 lanes and a 40-pixel dashboard, (186 - 40) >> 1 = 73.
                int edge = trackData[currentY + 3] * 62 - dashboard.frameWidth >> 1;

                // The checks and the step advance run only when segOffset crosses 64; at the 16128
                // cap speed >> 8 is 63, so at most one step is passed per frame.
                if (segOffset >= 64)
                {
                    // Roadside objects hit at the road edge
                    if (lateral >= edge && lateral <= edge + 50 && wheelSprites[trackData[currentY + 7]] != null
                            && (segFrame & 1) != 0)
                    {
                        // prefs[9] at 1 enables vibration.
                        if (ChaseMIDlet.prefs[9] == 1)
                        {
                            renderer.vibrate(100, 15);
                        }
                        // A positive lateral shifts the road right on screen, which puts the
                        // player on its left side, so the left object slot (byte 7) is checked
                        // here and the push is negative.
                        steer = -2048;
                        speed -= 5376;
                        if (speed < 0)
                        {
                            speed = 0;
                        }
                        if (!finished)
                        {
                            playSoundEffect(soundSteer, 1, 1);
                        }
                    }
                    else if (wheelSprites[trackData[currentY + 8]] != null && (segFrame & 1) != 0
                            && lateral <= -edge && lateral >= -(edge + 50))
                    {
                        if (ChaseMIDlet.prefs[9] == 1)
                        {
                            renderer.vibrate(100, 15);
                        }
                        steer = 2048;
                        speed -= 5376;
                        if (speed < 0)
                        {
                            speed = 0;
                        }
                        if (!finished)
                        {
                            playSoundEffect(soundSteer, 1, 1);
                        }
                    }

                    // A stopped player does not advance through steps, even with segOffset at 64
                    // or more.
                    if (speed != 0)
                    {
                        segFrame++;
                        // On crossing into the next record, the climb for the part of this frame's
                        // step before the crossing uses the old record's slope, and step is cut to
                        // the remainder so that the rise below uses the new record.
                        if (segFrame >= trackData[currentY + 2])
                        {
                            int partial = step - (segOffset - 64);
                            heightFraction += trackData[currentY + 4] * partial;
                            currentY += 9;
                            if (currentY >= trackData.length)
                            {
                                currentY -= trackData.length;
                            }
                            segFrame = 0;
                            step = segOffset - 64;
                        }
                        // trackPos gathers the signed 16-bit curve delta of each step.
                        trackPos += 0xff & trackData[currentY + 5] | trackData[currentY + 5 + 1] << 8;
                        segOffset -= 64;
                        // Both vehicles' distances count steps relative to the player, so they
                        // fall by one as the player moves a step.
                        target.distance--;
                        traffic.distance--;

                        // The first approach within 6 steps restarts the timer at 60 (40 on level
                        // 4) and switches to chase mode.
                        if (!chasing && target.distance < 7)
                        {
                            chasing = true;
                            showMessage(1, 60);
                            if (level == 4)
                            {
                                countdownA = 4;
                            }
                            else
                            {
                                countdownA = 6;
                            }
                            countdownB = 0;
                            tickCounter = 0;
                            if (!finished)
                            {
                                playSoundEffect(soundWin, 1, 50);
                            }
                        }

                        // While chasing, one of two looped sounds plays, depending on whether the
                        // target is within 6 steps.
                        if (chasing && !finished)
                        {
                            if (target.distance < 7)
                            {
                                super.stopSound(soundStart);
                                playSoundIfEnabled(soundBump, 0, 100);
                            }
                            else
                            {
                                super.stopSound(soundBump);
                                playSoundIfEnabled(soundStart, 0, 100);
                            }
                        }
                    }
                }

                // Climb is in sixty-fourths of a row: a rise of 100 moves roadTop by 1 and keeps
                // 36.
                int rise = heightFraction + trackData[currentY + 4] * step;
                roadTop += rise >> 6;
                heightFraction = rise & 0x3f;

                // A wrecked target is given the player's speed and no cruise speed.
                if (target.damage >= 16)
                {
                    target.speed = speed;
                    target.cruiseSpeed = 0;
                }
                target.update();

                // The player has passed the target, so it is placed 4 subunits ahead of the
                // player; at a segOffset of 62, subPos becomes 66 - 64 = 2, and the target moves
                // to the next record.
                if (target.distance < 0)
                {
                    target.distance = 0;
                    target.subPos = segOffset + 4;
                    target.segmentStep = segFrame;
                    if (segOffset < 60)
                    {
                        target.segment = currentY;
                    }
                    else
                    {
                        target.subPos -= 64;
                        target.segment += 9;
                        if (target.segment >= trackData.length)
                        {
                            target.segment -= trackData.length;
                        }
                    }
                }
                else if (target.distance == 0)
                {
                    // Within the same step, the target is kept from falling behind the player.
                    if (target.subPos < segOffset)
                    {
                        target.subPos = segOffset;
                    }
                }
                else if (target.distance > 6 && speed - target.speed >= 2048 && speed >= 2048)
                {
                    // When the target is far ahead and the player at least 2048 faster, the
                    // target's speeds are set to 2048 below the player's.
                    target.cruiseSpeed = speed - 2048;
                    target.speed = speed - 2048;
                }

                // Ramming the target
                if (state < 254 && target.distance < 1 && target.subPos - segOffset < 16)
                {
                    // centerLine equals bufferCenterX, so this tests whether target.screenX lies
                    // within ±16.
                    int targetX = bufferCenterX + target.screenX;
                    if (targetX >= centerLine - 16 && targetX <= centerLine + 16)
                    {
                        if (ChaseMIDlet.prefs[9] == 1)
                        {
                            renderer.vibrate(50, 10);
                        }
                        speed = target.collide(speed);
                        // Pushes the two apart by a quarter of the offset: a target 8 pixels to
                        // the right lowers lateral by 2 and raises the target's lateralX by 2.
                        lateral -= targetX - centerLine >> 2;
                        target.lateralX += targetX - centerLine >> 2;
                        if (targetX > centerLine)
                        {
                            steer = 1792;
                        }
                        else
                        {
                            steer = -1792;
                        }
                        // Reaching a damage of 16 during normal racing wins: result 2 and the
                        // slow-down state.
                        if (target.damage >= 16 && state == 0 && !finished)
                        {
                            result = 2;
                            showMessage(5, 80);
                            state = 254;
                            super.stopSound(soundStart);
                            super.stopSound(soundBump);
                            playSoundEffect(soundCrash, 1, 1);
                        }
                        else if (!finished)
                        {
                            playSoundEffect(soundSteer, 1, 1);
                        }
                    }
                }

                // Spawn or move the traffic vehicle
                if (traffic.segment < 0)
                {
                    // gap is the spawn distance in steps, taken from spawnDelays in turn.
                    int gap = spawnDelays[spawnIndex++];
                    spawnIndex &= 0xf;
                    if (speed >= 0)
                    {
                        if (level == 4)
                        {
                            traffic.behaviour = 1;
                        }
                        traffic.segment = currentY;
                        traffic.segmentStep = segFrame;
                        traffic.subPos = 0;
                        traffic.distance = 0;
                        // Walks the traffic gap steps forward from the player's position, wrapping
                        // records as in the target's start placement.
                        while (traffic.distance < gap)
                        {
                            traffic.distance++;
                            traffic.segmentStep++;
                            if (traffic.segmentStep >= trackData[traffic.segment + 2])
                            {
                                traffic.segment += 9;
                                if (traffic.segment >= trackData.length)
                                {
                                    traffic.segment -= trackData.length;
                                }
                                traffic.segmentStep = 0;
                            }
                        }
                        traffic.cruiseSpeed = 9490;
                        // The lane count comes from the first track record.
                        byte lanes = trackData[3];
                        // The centre of the leftmost lane, then a lane from laneTable, then a
                        // shift that centres the sprite: with 3 lanes, -93 + 31 = -62, and lane 2
                        // gives 62.
                        traffic.lateralX = -(lanes * 62 >> 1) + 31;
                        traffic.lateralX += SoundChannel.laneTable[lanes][spawnIndex++] * 62;
                        traffic.lateralX += 62 - playerMarker.frameWidth >> 1;
                        spawnIndex &= 0xf;
                        traffic.targetX = traffic.lateralX;
                    }
                }
                else
                {
                    traffic.step();
                    // Despawns once passed or once more than 15 steps ahead; the next moving frame
                    // spawns a new one.
                    if (traffic.distance < 0)
                    {
                        traffic.segment = -1;
                    }
                    else if (traffic.distance > 15)
                    {
                        traffic.segment = -1;
                    }
                }

                // The same ram test as for the target, with a 24-pixel window and no damage
                // outcome.
                if (traffic.distance < 1 && traffic.subPos - segOffset < 16 && traffic.segment >= 0)
                {
                    int targetX = bufferCenterX + traffic.screenX;
                    if (targetX >= centerLine - 24 && targetX <= centerLine + 24)
                    {
                        if (ChaseMIDlet.prefs[9] == 1)
                        {
                            renderer.vibrate(50, 10);
                        }
                        if (!finished)
                        {
                            playSoundEffect(soundSteer, 1, 1);
                        }
                        speed = traffic.collide(speed);
                        lateral -= targetX - centerLine >> 2;
                        traffic.lateralX += targetX - centerLine >> 2;
                        if (targetX > centerLine)
                        {
                            steer = 1792;
                        }
                        else
                        {
                            steer = -1792;
                        }
                    }
                }

                // Steering
                if ((inputBits & 1) > 0)
                {
                    // Steering is full after two frames; on release it returns 32 per frame,
                    // taking eight frames from full.
                    turn += 128;
                    if (turn > 256)
                    {
                        turn = 256;
                    }
                }
                else if ((inputBits & 2) > 0)
                {
                    turn -= 128;
                    if (turn < -256)
                    {
                        turn = -256;
                    }
                }
                else if (turn > 0)
                {
                    turn -= 32;
                }
                else if (turn < 0)
                {
                    turn += 32;
                }

                // A knock overrides steering: lean goes to an end frame and slide follows the
                // impulse, so 2048 gives 7, 6, down to 0 over eight frames, about 28 pixels in
                // all.
                if (steer != 0)
                {
                    effectActive = true;
                    if (steer > 0)
                    {
                        lean = 8;
                        steer -= 256;
                    }
                    else if (steer < 0)
                    {
                        steer += 256;
                        lean = 0;
                    }
                    slide = steer >> 8;
                }
                else
                {
                    // lean = 4 - turn / 64 gives 0 at turn 256 and 8 at -256; slide = turn / 32
                    // gives at most 8 pixels a frame.
                    lean = 4 - (turn >> 6);
                    slide = turn * 8 >> 8;
                }

                if (!finished)
                {
                    lateral += slide;
                }

                // Off the road
                if (lateral <= -edge)
                {
                    // Each frame spent past an edge costs 200 of speed.
                    speed -= 200;
                    if (speed < 0)
                    {
                        speed = 0;
                    }
                    if (!finished)
                    {
                        playSoundEffect(soundEdge, 1, 50);
                    }
                }
                else if (lateral >= edge)
                {
                    speed -= 200;
                    if (speed < 0)
                    {
                        speed = 0;
                    }
                    if (!finished)
                    {
                        playSoundEffect(soundEdge, 1, 50);
                    }
                }

                phase += 4;
                if (phase >= 16)
                {
                    phase = 0;
                }
            }

            // Runs every frame, paused or not, so the screen positions of the target and traffic
            // are current for drawing and for the next frame's collision tests.
            updateSlices();

            // Message motion: the box slides in, then the text scrolls 4 pixels a frame, then
            // msgTimer counts down before the message clears.
            if (msgIndex >= 0)
            {
                if (msgSlide > 0)
                {
                    msgSlide -= renderer.screenWidth >> 3;
                }
                if (msgX > msgTarget)
                {
                    msgX -= 4;
                }
                else if (msgTimer-- <= 0)
                {
                    msgIndex = -1;
                }
            }

            if (!debugMode)
            {
                calcTime = System.currentTimeMillis() - calcTime;
            }

            // Draw only when the frame is on time; otherwise count it as dropped
            if (!super.hasElapsed(66L))
            {
                renderFrame();
                super.sleepFrame(66L);
                continue;
            }
            droppedFrames++;
        }

        renderer.endScreen();

        // Enter the result into the hiscore table, four ints per entry
        if (!finished && result == 0 || level == 4)
        {
            int slot;
            // Finds the first entry with a lower level, or with the same level and a lower score,
            // where the score is damage / 2 stored above bit 8; entries with a higher level, or
            // with an equal level and an equal or higher score, stay ahead.
            for (slot = 0; slot < ChaseMIDlet.hiscores.length && (level + 1 <= (ChaseMIDlet.hiscores[slot] & 0xf)
                    && (level + 1 != (ChaseMIDlet.hiscores[slot] & 0xf)
                    || target.damage >> 1 <= ChaseMIDlet.hiscores[slot] >> 8)); slot += 4)
            {
            }
            if (slot < ChaseMIDlet.hiscores.length)
            {
                // Shifts the later entries down by four ints, dropping the last one.
                for (int move = ChaseMIDlet.hiscores.length - 4; move > slot; move -= 4)
                {
                    ChaseMIDlet.hiscores[move] = ChaseMIDlet.hiscores[move - 4];
                    ChaseMIDlet.hiscores[move + 1] = ChaseMIDlet.hiscores[move - 3];
                    ChaseMIDlet.hiscores[move + 2] = ChaseMIDlet.hiscores[move - 2];
                    ChaseMIDlet.hiscores[move + 3] = ChaseMIDlet.hiscores[move - 1];
                }
                // The low four bits hold level + 1.
                ChaseMIDlet.hiscores[slot] = level + 1 | target.damage >> 1 << 8;
                ChaseMIDlet.hiscores[slot + 1] = 32;
                ChaseMIDlet.hiscores[slot + 2] = 32;
                ChaseMIDlet.hiscores[slot + 3] = 32;
                super.writeIntsToStore("Hiscores", ChaseMIDlet.hiscores);
                // pendingKey keeps the index of the new entry.
                ChaseMIDlet.pendingKey = slot;
            }
        }

        // Releases every sprite and drops the tables; trackData and sliceSteps are static, so they
        // would otherwise outlive this screen.
        carSprite.release();
        carSprite = null;
        playerMarker.release();
        playerMarker = null;
        roadMarker.release();
        roadMarker = null;
        tachometer.release();
        tachometer = null;
        dashboard.release();
        dashboard = null;
        // Roadside slots are null when the level has no object for them.
        if (wheelSprites[1] != null)
        {
            wheelSprites[1].release();
        }
        wheelSprites[1] = null;
        if (wheelSprites[2] != null)
        {
            wheelSprites[2].release();
        }
        wheelSprites[2] = null;
        if (wheelSprites[3] != null)
        {
            wheelSprites[3].release();
        }
        wheelSprites[3] = null;
        lightBar.release();
        lightBar = null;
        speedReadout.release();
        speedReadout = null;
        gearSprite.release();
        gearSprite = null;
        stripeSprite.release();
        stripeSprite = null;
        backdrop = null;
        backdropAlt = null;
        timerDisplay.release();
        timerDisplay = null;
        nameplate.release();
        nameplate = null;
        flagDisplay.release();
        flagDisplay = null;
        sparkSprite.release();
        sparkSprite = null;
        trackData = null;
        waveTable = null;
        sliceSteps = null;
        target = null;
        traffic = null;

        renderer.releaseSounds();
        System.gc();
        return result;
    }

    /** Builds the road slices from the track ahead. */
    public final void updateSlices()
    {
        calcTime = System.currentTimeMillis();
        // row counts the subunits walked ahead of the player; a slice is emitted when row reaches
        // nextRow >> 8.
        int row = 0;
        int nextRow = 0;
        int slopeFraction = 0;
        // curve accumulates the curve rate per slice, and offsetX accumulates the waveTable
        // shifts.
        int curve = 0;
        int offsetX = 0;
        int scale = 256;
        int band = 0;
        // Slices are stacked upward from the bottom row, so drawY ends at the top of the farthest
        // one.
        drawY = renderer.screenHeight - 1;
        sliceCount = 0;
        // Walks a copy of the player's track position; the fields themselves are not moved.
        int segment = currentY;
        int position = this.segOffset;
        int segmentStep = this.segFrame;
        int curveRate = trackPos;
        // climb sums byte 4 of each subunit walked and is never reset, so the height of a farther
        // slice follows the total climb up to it.
        int climb = 0;
        int rowHeight = 0;
        AnimationState slice = slices[0];

        do
        {
            if (row == nextRow >> 8)
            {
                curve += curveRate >> 8;
                // The table is indexed at curve >> 8 offset by 32, so negative curve values fall
                // in its first half.
                offsetX += waveTable[(curve >> 8) + 32];
                if (band > 0)
                {
                    // For farther slices the height is the total climb in 1024ths, with the
                    // remainder carried: a total of 2500 gives 2 rows and keeps 452.
                    int total = slopeFraction + climb;
                    rowHeight = total >> 10;
                    slopeFraction = total - (rowHeight << 10);
                }
                else if (!paused)
                {
                    // Nearest slice: scroll the horizon and push the player outwards in curves
                    scrollPos += curve * (speed >> 8);
                    if (scrollPos > roadMarker.frameWidth << 10)
                    {
                        scrollPos -= roadMarker.frameWidth << 10;
                    }
                    else if (scrollPos < 0)
                    {
                        scrollPos += roadMarker.frameWidth << 10;
                    }
                    // The curve push has nine fractional bits: an accum of 1300 gives a delta of 2
                    // and keeps 276.
                    accum += curve * (speed >> 8);
                    delta = accum >> 9;
                    accum -= delta << 9;
                    effectActive = false;
                    // Steering hard against a strong push plays the skid sound and moves delta one
                    // step further.
                    if (slide >= 8 && delta <= -8)
                    {
                        effectActive = true;
                        playSoundEffect(soundSkid, 1, 2);
                        delta--;
                    }
                    else if (slide <= -8 && delta >= 8)
                    {
                        effectActive = true;
                        playSoundEffect(soundSkid, 1, 2);
                        delta++;
                    }
                    if (!finished)
                    {
                        lateral += delta;
                    }
                    else
                    {
                        // When finished, the push is turned into turn, clamped to ±256, so the
                        // dashboard leans into the curve.
                        turn = -(delta << 8);
                        if (turn < -256)
                        {
                            turn = -256;
                        }
                        else if (turn > 256)
                        {
                            turn = 256;
                        }
                    }
                    rowHeight = 0;
                }

                // rowHeight is at least 1 unless the climb made it negative; that gives a
                // zero-height slice, which renderFrame does not fill.
                if (rowHeight < 0)
                {
                    rowHeight = 0;
                }
                else
                {
                    rowHeight++;
                }

                slice = slices[sliceCount++];
                slice.scale = scale;
                // depth runs from 0 near to 7 far: scale 256 gives 0, and scale 128 gives 7 - 3 =
                // 4.
                slice.depth = 7 - (7 * scale >> 8);
                if (slice.depth > 7)
                {
                    slice.depth = 7;
                }
                else if (slice.depth < 0)
                {
                    slice.depth = 0;
                }
                // The step parity sets the low bit of the type, so the stripes alternate every
                // step.
                slice.type = trackData[segment + 1] | segmentStep & 1;
                // lateral shifts the road by its scaled amount; a positive lateral moves the road
                // to the right of the player.
                slice.offsetX = (lateral * scale >> 8) + offsetX;
                drawY -= rowHeight;
                slice.height = rowHeight;
                // Half the road width: 3 lanes at scale 256 give 186 * 256 >> 9 = 93.
                slice.halfWidth = trackData[segment + 3] * 62 * scale >> 9;
                // One more line than there are lanes.
                slice.lanes = trackData[segment + 3] + 1;
                if (slice.halfWidth < 0)
                {
                    slice.halfWidth = 0;
                }
                // Roadside objects are attached later, when a step ends within this slice.
                slice.leftSprite = null;
                slice.rightSprite = null;
                // The next slice comes band + 1 subunits later.
                nextRow += sliceOffsets[band];
                // The loop ends when scale reaches 16 at band 30, before this test can fire, so at
                // most 30 slices are built.
                if (++band >= 32)
                {
                    break;
                }
                scale = scales[band];
            }

            // A vehicle at exactly this subunit is assigned to the latest slice and given a screen
            // X relative to the buffer centre.
            if (target.segment == segment && target.segmentStep == segmentStep && target.subPos == position)
            {
                target.sliceIndex = sliceCount - 1;
                target.screenX = (target.lateralX * scale >> 8) + slice.offsetX;
                // Sprite frame by side: a screenX from -16 to 15 gives 1, 16 or more gives 0 and
                // -17 or less gives 2; 40, for example, gives 1 - 1 = 0.
                int frame = 1 - (target.screenX + 16 >> 5);
                if (frame < 0)
                {
                    frame = 0;
                }
                else if (frame > 2)
                {
                    frame = 2;
                }
                if (target.damage <= 0)
                {
                    markerFrame = -1;
                }
                else
                {
                    // Damage picks the tachometer frame: 16 or more gives 3, otherwise damage / 4
                    // within 0..3.
                    if (target.damage >= 16)
                    {
                        markerFrame = 3;
                    }
                    else
                    {
                        markerFrame = target.damage >> 2 & 3;
                    }
                    tachometer.setCurrentFrame(markerFrame);
                    // markerFrame then mixes animation and depth: phase 8 and depth 5 give 4 + 2 =
                    // 6.
                    markerFrame = (phase >> 1 & 0xc) + (slice.depth >> 1);
                }
                target.frame = frame;
            }

            if (traffic.segment == segment && traffic.segmentStep == segmentStep && traffic.subPos == position)
            {
                traffic.sliceIndex = sliceCount - 1;
                traffic.screenX = (traffic.lateralX * scale >> 8) + slice.offsetX;
                int frame = 1 - (traffic.screenX + 16 >> 5);
                if (frame < 0)
                {
                    frame = 0;
                }
                else if (frame > 2)
                {
                    frame = 2;
                }
                traffic.frame = frame;
            }

            row++;
            position++;
            // climb adds this record's byte 4 for each subunit.
            climb += trackData[segment + 4];
            // A step ends every 64 subunits.
            if (position >= 64)
            {
                // Roadside objects stand only at odd steps, matching the segFrame parity in the
                // hit test.
                if ((segmentStep & 1) == 1)
                {
                    slice.leftSprite = wheelSprites[trackData[segment + 7]];
                }
                if ((segmentStep & 1) == 1)
                {
                    slice.rightSprite = wheelSprites[trackData[segment + 8]];
                }
                segmentStep++;
                if (segmentStep >= trackData[segment + 2])
                {
                    segment += 9;
                    if (segment >= trackData.length)
                    {
                        segment -= trackData.length;
                    }
                    segmentStep = 0;
                }
                // curveRate takes the delta of the record the walk has just entered, as trackPos
                // does for the player.
                curveRate += 0xff & trackData[segment + 5] | trackData[segment + 5 + 1] << 8;
                position -= 64;
            }
        }
        while (scale > 16);

        if (!debugMode)
        {
            calcTime = System.currentTimeMillis() - calcTime;
        }
    }

    /** Draws the scene, the HUD and the message box. */
    public final void renderFrame()
    {
        if (debugMode)
        {
            graphics.setClip(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
            graphics.setColor(0, 0, 0);
            graphics.drawString(new StringBuffer().append("msCalc:").append(calcTimeShown).toString(), 0, 0, 20);
            graphics.drawString(new StringBuffer().append("msDraw:").append(drawTime).toString(), 0, 10, 20);
            graphics.drawString(new StringBuffer().append("msMain:").append(mainTime).toString(), 0, 20, 20);
            graphics.drawString(new StringBuffer().append("Free Mem:").append(Runtime.getRuntime().freeMemory())
                    .toString(), 0, 35, 20);
            graphics.drawString(new StringBuffer().append("Total Mem:").append(Runtime.getRuntime().totalMemory())
                    .toString(), 0, 45, 20);
            graphics.drawString(new StringBuffer().append("dropped:").append(droppedFrames).toString(), 0, 70, 20);
            graphics.drawString(new StringBuffer().append("cur lag:").append(elapsed).toString(), 0, 90, 20);
            return;
        }

        drawStart = System.currentTimeMillis();
        super.setClipToScreen();
        // beamRow is the first slice index that gets a beam overlay on level 2.
        int beamRow = dashboard.frameHeight >> 1;

        // Redraw the whole HUD when the road reaches into it
        if (roadTop < horizonY || this.drawY - carSprite.frameHeight - 18 < horizonY)
        {
            // -2 forces full redraws on this frame and the next.
            hudPhase = -2;
        }

        int skyTop;
        // A full redraw fills the sky from the top, erasing the whole HUD area.
        if (hudPhase < 0)
        {
            skyTop = 0;
        }
        else
        {
            skyTop = horizonY;
        }

        // Palette entry level * 8 fills the sky down to the bottom of the horizon strip.
        graphics.setColor(palette[(level << 3) + 0]);
        graphics.fillRect(0, skyTop, renderer.backBufferWidth, roadTop + roadMarker.frameHeight - skyTop);

        // scrollPos has ten fractional bits; the tiles start at or left of x = 0 and repeat across
        // the buffer.
        int tileX = -(scrollPos >> 10);
        do
        {
            roadMarker.drawClipped(tileX, roadTop, 0);
            tileX += roadMarker.frameWidth;
        }
        while (tileX < renderer.backBufferWidth);

        super.setClipToScreen();
        // The ground fill starts below the strip or at the top slice, whichever is higher, so no
        // gap shows between them.
        graphics.setColor(palette[(level << 3) + 1]);
        int groundTop = roadTop + roadMarker.frameHeight;
        if (this.drawY < groundTop)
        {
            groundTop = this.drawY;
        }
        graphics.fillRect(0, groundTop, renderer.backBufferWidth, renderer.backBufferHeight - groundTop);

        super.setClipToScreen();
        // hudPhase parts: 0 and 1 are the countdown digits, 2 the distance gauge, 3 the damage
        // bar, 4 the speed hundreds and tens, and 5 the units; 6 draws nothing, and a negative
        // value draws them all.
        if (hudPhase <= 1 || hudPhase < 0)
        {
            graphics.setColor(palette[(level << 3) + 0]);
            int digitX = (renderer.screenWidth >> 1) - lightBar.frameWidth;
            int digitY = (gearSprite.frameHeight >> 1) + speedY;
            if (hudPhase == 0 || hudPhase < 0)
            {
                // A single part is first erased with the sky colour; a full redraw has already
                // filled the sky.
                if (hudPhase >= 0)
                {
                    graphics.fillRect(digitX, digitY, lightBar.frameWidth, lightBar.frameHeight);
                }
                lightBar.drawClipped(digitX, digitY, countdownA);
            }
            int secondX = digitX + lightBar.frameWidth;
            if (hudPhase == 1 || hudPhase < 0)
            {
                if (hudPhase >= 0)
                {
                    graphics.fillRect(secondX, digitY, lightBar.frameWidth, lightBar.frameHeight);
                }
                lightBar.drawClipped(secondX, digitY, countdownB);
            }
        }

        super.setClipToScreen();
        if (hudPhase == 2 || hudPhase < 0)
        {
            int halfStripe = stripeSprite.frameWidth >> 1;
            // gap is half of (bar width - distance / 2), so the two markers close in as the target
            // nears: a width of 64 and a distance of 40 give 22, with the markers at 22 and 42.
            int gap = backdrop.getWidth() - (target.distance >> 1) >> 1;
            if (gap <= 0)
            {
                gap = 0;
            }
            if (hudPhase >= 0)
            {
                graphics.setColor(palette[(level << 3) + 0]);
                graphics.fillRect(leftX - halfStripe + gap - 1, bottomGauge,
                        backdrop.getWidth() + stripeSprite.frameWidth + 1, stripeSprite.frameHeight);
            }
            // Within 4 steps a single marker blinks with tickCounter.
            if (target.distance < 4)
            {
                stripeSprite.drawClipped(leftX - halfStripe + gap, bottomGauge, tickCounter & 1);
            }
            else
            {
                stripeSprite.drawClipped(leftX - halfStripe + gap, bottomGauge, 0);
                int otherX = backdrop.getWidth() - gap;
                stripeSprite.drawClipped(leftX - halfStripe + otherX, bottomGauge, 1);
            }
        }

        if (hudPhase == 3 || hudPhase < 0)
        {
            // Each 2 points of damage add a bar, so the bar is full at 16.
            int bars = target.damage >> 1;
            if (bars > 8)
            {
                bars = 8;
            }
            if (hudPhase < 0)
            {
                super.setClipToScreen();
                graphics.drawImage(backdropAlt, leftX, bottomGauge + stripeSprite.frameHeight, 20);
            }
            // Clipping the full bar image to pixelStep * bars shows only the filled part.
            graphics.setClip(leftX, bottomGauge + stripeSprite.frameHeight, pixelStep * bars, 8);
            graphics.drawImage(backdrop, leftX, bottomGauge + stripeSprite.frameHeight, 20);
        }

        if (hudPhase < 0)
        {
            gearSprite.drawClipped(gearX, speedY, 0);
        }

        if (hudPhase >= 4 || hudPhase < 0)
        {
            // The shown speed is speed / 128, so the 16128 cap shows 126, and 13824 shows 1, 0, 8.
            int shownSpeed = speed >> 7;
            int hundreds = shownSpeed / 100;
            int rest = shownSpeed - hundreds * 100;
            int hundredsX = gearX + speedReadout.frameWidth;
            if (hudPhase == 4 || hudPhase < 0)
            {
                speedReadout.drawClipped(hundredsX, 6 + speedY, hundreds);
            }
            int tens = rest / 10;
            int units = rest - tens * 10;
            int tensX = hundredsX + speedReadout.frameWidth;
            if (hudPhase == 4 || hudPhase < 0)
            {
                speedReadout.drawClipped(tensX, 6 + speedY, tens);
            }
            int unitsX = tensX + speedReadout.frameWidth;
            if (hudPhase == 5 || hudPhase < 0)
            {
                speedReadout.drawClipped(unitsX, 6 + speedY, units);
            }
        }

        // Advances one part per frame and wraps after 6; a negative value counts up to 0, so -2
        // gives two full redraws.
        if (hudPhase++ >= 6)
        {
            hudPhase = 0;
        }

        // Slices are drawn from the farthest down, with rowY growing by each height.
        int rowY = this.drawY;
        super.setClipToScreen();

        // Road slices from the horizon down
        for (int index = sliceCount - 1; index >= 0; index--)
        {
            graphics.setClip(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
            int height = slices[index].height;
            int roadHalf = slices[index].halfWidth;
            int roadWidth = roadHalf << 1;
            int sliceX = slices[index].offsetX;
            int type = slices[index].type;
            int lanes = slices[index].lanes;
            int roadX = sliceX + centerX - roadHalf;
            int depth = slices[index].depth;
            // The upper bits of type select a palette block of 8: type 0x10 gives base 8.
            int colorBase = (type & ~0xf) >> 1;

            if (height > 0)
            {
                // The low bits pick the style; the step-parity bit swaps 0 with 1, 2 with 3 and 4
                // with 5 on alternate steps.
                switch (type & 0xf)
                {
                    case 0:
                    {
                        int lineWidth = sliceWidths[index];
                        graphics.setColor(palette[colorBase + 3]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        // Level 2 overlays a beam on the 16 slices from beamRow, shifted by the
                        // lean row of roadsideOffsets.
                        if (level == 2 && index < beamRow + 16 && index >= beamRow)
                        {
                            byte beamOffset = roadsideOffsets[lean >> 1][index - beamRow];
                            graphics.setColor(5263440);
                            graphics.fillRect(centerLine - beamOffset, rowY, sideWidths[index - beamRow], height);
                        }
                        graphics.setColor(palette[colorBase + 5]);
                        // Lane lines are stepped in 8.8 fixed point so that rounding does not
                        // build up across lanes.
                        if (lineWidth != 0)
                        {
                            roadX <<= 8;
                            for (int lane = 0; lane < lanes; lane++)
                            {
                                graphics.fillRect(roadX >> 8, rowY, lineWidth, height);
                                roadX += sliceSteps[index];
                            }
                        }
                        break;
                    }

                    case 1:
                        graphics.setColor(palette[(level << 3) + 2]);
                        graphics.fillRect(0, rowY, renderer.backBufferWidth, height);
                        graphics.setColor(palette[colorBase + 4]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        if (level == 2 && index < beamRow + 16 && index >= beamRow)
                        {
                            byte beamOffset = roadsideOffsets[lean >> 1][index - beamRow];
                            graphics.setColor(6447984);
                            graphics.fillRect(centerLine - beamOffset, rowY, sideWidths[index - beamRow], height);
                        }
                        break;

                    case 2:
                    {
                        int borderWidth = sliceWidths[index] << 1;
                        graphics.setColor(palette[colorBase + 3]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        if (borderWidth != 0)
                        {
                            graphics.setColor(palette[(level << 3) + 2]);
                            graphics.fillRect(roadX, rowY, borderWidth, height);
                            graphics.fillRect(roadX + (roadWidth - borderWidth), rowY, borderWidth, height);
                        }
                        break;
                    }

                    case 3:
                    {
                        int borderWidth = sliceWidths[index] << 1;
                        graphics.setColor(palette[(level << 3) + 2]);
                        graphics.fillRect(0, rowY, renderer.backBufferWidth, height);
                        graphics.setColor(palette[colorBase + 4]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        if (borderWidth != 0)
                        {
                            graphics.setColor(palette[(level << 3) + 1]);
                            graphics.fillRect(roadX, rowY, borderWidth, height);
                            graphics.fillRect(roadX + (roadWidth - borderWidth), rowY, borderWidth, height);
                        }
                        break;
                    }

                    case 4:
                    {
                        // This style indexes sliceWidths by depth instead of by slice.
                        int lineWidth = sliceWidths[depth];
                        graphics.setColor(palette[colorBase + 3]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        graphics.setColor(palette[colorBase + 5]);
                        // The centre line sits left of the middle by its own width.
                        roadX += (roadWidth >> 1) - lineWidth;
                        graphics.fillRect(roadX, rowY, lineWidth, height);
                        break;
                    }

                    case 5:
                        graphics.setColor(palette[(level << 3) + 2]);
                        graphics.fillRect(0, rowY, renderer.backBufferWidth, height);
                        graphics.setColor(palette[colorBase + 4]);
                        graphics.fillRect(roadX, rowY, roadWidth, height);
                        break;

                    default:
                        break;
                }
            }

            // Roadside objects stand just outside the road edges, 4 - depth pixels away, drawn
            // with the depth frame.
            if (slices[index].leftSprite != null)
            {
                slices[index].leftSprite.setCurrentFrame(0);
                int frame = slices[index].depth;
                int spriteX = roadX - slices[index].leftSprite.frameWidth - (4 - frame);
                int spriteY = rowY - slices[index].leftSprite.frameHeight;
                slices[index].leftSprite.drawClipped(spriteX, spriteY, frame);
            }

            if (slices[index].rightSprite != null)
            {
                slices[index].rightSprite.setCurrentFrame(1);
                int frame = slices[index].depth;
                int spriteX = roadX + roadWidth + (4 - frame);
                int spriteY = rowY - slices[index].rightSprite.frameHeight;
                slices[index].rightSprite.drawClipped(spriteX, spriteY, frame);
            }

            // The target is drawn here once and its sliceIndex reset, so a frame without a match
            // draws nothing.
            if (target.sliceIndex == index)
            {
                int carX = bufferCenterX + target.screenX;
                int carY = rowY - carSprite.frameHeight;
                target.sliceIndex = -1;
                carSprite.setCurrentFrame(target.frame);
                carSprite.drawClipped(carX - (carSprite.frameWidth >> 1), carY, slices[index].depth);
                nameplate.drawClipped(carX - (nameplate.frameWidth >> 1), carY - 18, 0);
                if (this.markerFrame >= 0)
                {
                    // The damage marker is placed by slice scale: at 256 its bottom sits at half
                    // the car height.
                    int smokeY = carY + (carSprite.frameHeight - (carSprite.frameHeight * slices[index].scale >> 9)
                            - tachometer.frameHeight);
                    tachometer.drawClipped(carX - (tachometer.frameWidth >> 1), smokeY, this.markerFrame);
                    // Message 4 appears while the damage is exactly 12 and no other message shows.
                    if (target.damage == 12 && msgIndex < 0 && !finished)
                    {
                        showMessage(4, 60);
                    }
                }
            }

            if (traffic.sliceIndex == index)
            {
                int carX = bufferCenterX + traffic.screenX;
                int carY = rowY - playerMarker.frameHeight;
                traffic.sliceIndex = -1;
                playerMarker.setCurrentFrame(traffic.frame);
                playerMarker.drawClipped(carX - (playerMarker.frameWidth >> 1), carY, slices[index].depth);
            }

            rowY += height;
        }

        // A knock shows sparks for its first twelve frames, four frames per spark image, offset to
        // the side of the impulse.
        if (steer == 0)
        {
            shakeTimer = 0;
        }
        else
        {
            effectActive = true;
            shakeTimer++;
            if (shakeTimer <= 12)
            {
                int sparkX = centerLine - (sparkSprite.frameWidth >> 1);
                if (steer < 0)
                {
                    sparkX -= 4;
                }
                else
                {
                    sparkX += 4;
                }
                sparkSprite.drawClipped(sparkX, hudY - sparkSprite.frameHeight + 2, shakeTimer >> 2);
            }
        }

        dashboard.drawClipped(centerLine - (dashboard.frameWidth >> 1), hudY, lean);

        // While effectActive is set, blinkTimer cycles 1 to 4; once it clears, it runs on through
        // 5, 6 and 7 to 0 and stops.
        if (!effectActive && blinkTimer <= 0)
        {
            blinkTimer = 0;
        }
        else
        {
            flagDisplay.drawClipped(centerLine - flagDisplay.frameWidth - (dashboard.frameWidth >> 1),
                    hudY + dashboard.frameHeight - flagDisplay.frameHeight, blinkTimer << 1);
            flagDisplay.drawClipped(centerLine + (dashboard.frameWidth >> 1),
                    hudY + dashboard.frameHeight - flagDisplay.frameHeight, 1 | blinkTimer << 1);
            blinkTimer = blinkTimer + 1 & 7;
            if (effectActive && blinkTimer > 4)
            {
                blinkTimer = 1;
            }
        }

        // Message box
        if (msgIndex >= 0)
        {
            // In the last frames the box height collapses to msgTimer * 4: an icon height of 16
            // gives 24, which starts collapsing once msgTimer is below 6.
            int boxHeight = timerDisplay.frameHeight + 8;
            if (msgTimer < boxHeight >> 2)
            {
                boxHeight = msgTimer << 2;
            }
            graphics.setClip(0, msgY, renderer.backBufferWidth, boxHeight);
            graphics.setColor(4210752);
            // The top and bottom edge lines grow from opposite sides as msgSlide falls to 0.
            graphics.fillRect(0, msgY, renderer.screenWidth - msgSlide, 2);
            graphics.setColor(8421504);
            graphics.fillRect(msgSlide, msgY + boxHeight - 2, renderer.screenWidth - msgSlide, 2);
            // The body and the text appear only after the slide completes.
            if (msgSlide <= 0)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, msgY + 2, renderer.screenWidth, boxHeight - 4);
                graphics.setColor(0);
                // The text is clipped to the right of the icon.
                graphics.setClip(timerDisplay.frameWidth + 4, msgY, renderer.screenWidth - 26, boxHeight);
                graphics.drawString(messages[msgIndex], msgX,
                        msgY + 5 + (timerDisplay.frameHeight - font.getHeight() >> 1), 20);
                // The icon is repainted over the text's left end while the box is tall enough.
                if (boxHeight >= timerDisplay.frameHeight + 4)
                {
                    super.setClipToScreen();
                    graphics.setColor(16777215);
                    graphics.fillRect(0, msgY + 2, timerDisplay.frameWidth + 4, timerDisplay.frameHeight + 4);
                    timerDisplay.drawClipped(2, msgY + 4, 0);
                }
            }
        }

        if (!debugMode)
        {
            drawTime = System.currentTimeMillis() - drawStart;
        }
    }

    /** Clears the input bits of a released key; also checks the last four keys for the skip code. */
    public final void onKeyReleased(int keyCode)
    {
        // The test reads fixed slots of the ring, so the sequence counts only when its first key
        // lands in slot 0.
        cheatKeys[cheatIndex] = keyCode;
        cheatIndex++;
        if (cheatIndex >= 4)
        {
            cheatIndex = 0;
        }
        if (cheatKeys[0] == Canvas.KEY_NUM6 && cheatKeys[1] == Canvas.KEY_NUM3 && cheatKeys[2] == Canvas.KEY_NUM9 && cheatKeys[3] == Canvas.KEY_NUM8)
        {
            // Ends the race at once with result 2.
            result = 2;
            state = 255;
        }
        // Only prefs[0] to prefs[3] map to input bits.
        for (int key = 0; key < 4; key++)
        {
            if (keyCode == ChaseMIDlet.prefs[key])
            {
                if (ChaseMIDlet.prefs[8] == 1)
                {
                    // With prefs[8] at 1 the throttle and brake bits (4 and 8) stay set after
                    // release; only the steering bits clear.
                    inputBits &= ~(keyBits[key] & ~0xc);
                }
                else
                {
                    inputBits &= ~keyBits[key];
                }
                return;
            }
        }
    }

    /** Key handling in the pause menu. */
    public final void handlePauseKey(int keyCode)
    {
        int action;
        // The pause key acts as fire.
        if (keyCode == ChaseMIDlet.prefs[4])
        {
            action = Canvas.FIRE;
        }
        else
        {
            action = renderer.getGameAction(keyCode);
        }

        switch (action)
        {
            // Up and down both toggle between messages 6 and 7; confirming on 7 quits and on 6
            // resumes.
            case Canvas.UP:
                if (msgIndex == 7)
                {
                    msgIndex = 6;
                    break;
                }
                msgIndex = 7;
                break;
            case Canvas.DOWN:
                if (msgIndex == 7)
                {
                    msgIndex = 6;
                    break;
                }
                msgIndex = 7;
                break;
            default:
                break;
        }

        // Any key keeps the pause armed unless it confirms.
        msgTimer = 65535;
        state = 250;
        // FIRE and GAME_A to GAME_D, or the pause key, confirm: message 7 leaves the race through
        // state 255, otherwise racing resumes at state 0 and the message clears.
        if (action >= Canvas.FIRE && action <= Canvas.GAME_D || keyCode == ChaseMIDlet.prefs[4])
        {
            msgTimer = 0;
            paused = false;
            if (msgIndex == 7)
            {
                state = 255;
            }
            else
            {
                state = 0;
            }
        }
    }

    /** Sets the input bits of a pressed key, or opens the pause menu. */
    public final void onKeyPressed(int keyCode)
    {
        // While paused, every key goes to the pause menu.
        if (state == 250)
        {
            handlePauseKey(keyCode);
            return;
        }
        for (int key = 0; key < 4; key++)
        {
            if (keyCode == ChaseMIDlet.prefs[key])
            {
                // Sets the key's bit and clears the opposing one: the first key sets throttle bit
                // 4 and clears brake bit 8, and the third sets steering bit 1 and clears bit 2.
                inputBits = inputBits & ~keyMasks[key] | keyBits[key];
                return;
            }
        }
        // The pause key opens the pause menu with a held message 6, except while finishing or in
        // the demo.
        if (keyCode == ChaseMIDlet.prefs[4] && !finished)
        {
            showMessage(6, 65535);
            state = 250;
        }
    }

    /**
     * Plays only when prefs[6] is 1.
     */
    public final void playSoundIfEnabled(int soundId, int loopCount, int priority)
    {
        // Used for the chase sounds soundStart and soundBump.
        if (ChaseMIDlet.prefs[6] == 1)
        {
            super.startSound(soundId, loopCount, priority);
        }
    }

    /**
     * Plays only when prefs[10] is 1.
     */
    public final void playSoundEffect(int soundId, int loopCount, int priority)
    {
        // Used for every other gameplay sound.
        if (ChaseMIDlet.prefs[10] == 1)
        {
            super.startSound(soundId, loopCount, priority);
        }
    }
}
