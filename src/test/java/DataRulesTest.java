/*
 * Checks the game's data readers against 0.res directly: slices, int and string arrays, the byte
 * table from beam.bin, PNG building with its CRC, Sprite frame grids and tables, and the int
 * record store. Every test reads through the one MainScreen, reader, and compares with bytes that
 * file() copies straight from ScreenBase.resourceBuffer. Readers move the shared
 * ScreenBase.resourceOffset, so any assertion on it holds only right after the read in question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers of 0.res and beam.bin, Sprite grids and frame tables, and the record store. */
public class DataRulesTest {

    /**
     * A MainScreen of the tests' own, never shown, used only for its reading methods.
     */
    public static MainScreen reader;

    @BeforeClass
    public static void start() {
        // The game waits in the menu, which reads nothing more from 0.res.
        GameDriver.startToMenu();
        reader = new MainScreen(0);
        reader.renderer = ChaseMIDlet.canvas;
        reader.graphics = ChaseMIDlet.canvas.backGraphics;
    }

    /**
     * Copies length bytes, starting at from, out of the loaded resource file as the reference that
     * a reader's output must match.
     */
    public static byte[] file(int from, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(ScreenBase.resourceBuffer, from, bytes, 0, length);
        return bytes;
    }

    @Test
    public void slicesTakeWordOffsetsAndByteLengths() {
        // Story pages: 649 bytes from byte 61806.
        byte[] slice = reader.readSlice(42563767);
        assertArrayEquals(file(61806, 649), slice);
        // The shared offset is left just past the slice: 61806 + 649 = 62455.
        assertEquals(61806 + 649, ScreenBase.resourceOffset);
        // readBytes(4, 0x10008): bytes 8 to 16, nine of them.
        assertArrayEquals(file(8, 9), reader.readBytes(4, 0x10008));
        assertEquals(17, ScreenBase.resourceOffset);
    }

    @Test
    public void intArraysStringArraysAndTheByteTable() {
        int[] goals = reader.readIntArray(1473719);
        assertEquals(5, goals.length);
        byte[] raw = file(63854, 22);
        // The argument asks for 22 bytes from byte 63854: two header bytes, then five big-endian
        // 32-bit values, 2 + 5 × 4 = 22, the first taken from bytes 2 to 5.
        assertEquals((raw[2] & 255) << 24 | (raw[3] & 255) << 16 | (raw[4] & 255) << 8 | raw[5] & 255, goals[0]);
        // 16-bit values: after the two header bytes, four bytes hold two values.
        byte[] resources = ScreenBase.resourceBuffer;
        // Six bytes replace the resource buffer and 6 << 16 reads all of them; finally restores
        // the real file even if the assertion fails.
        ScreenBase.resourceBuffer = new byte[] { 0, 16, 0x12, 0x34, 0x56, 0x78 };
        try {
            assertArrayEquals(new int[] { 0x1234, 0x5678 }, reader.readIntArray(6 << 16));
        } finally {
            ScreenBase.resourceBuffer = resources;
        }
        String[] messages = reader.readStringArray(27622372);
        assertEquals(15, messages.length);
        for (int i = 0; i < messages.length; i++) {
            assertNotNull(messages[i]);
        }
        byte[][] beam = reader.loadByteTable("beam.bin");
        assertEquals(5, beam.length);
        assertEquals(16, beam[4].length);
        assertNull(reader.loadByteTable("missing.bin"));
    }

    @Test
    public void imagesAreBuiltIntoPngsWithPngsCrc() {
        Random random = new Random(7);
        byte[] bytes = new byte[300];
        random.nextBytes(bytes);
        CRC32 crc = new CRC32();
        crc.update(bytes, 5, 290);
        // With -1 as the starting register, crc32 over bytes 5 to 294 matches java.util.zip.CRC32,
        // the CRC that PNG chunks carry.
        assertEquals((int) crc.getValue(), ScreenBase.crc32(bytes, 5, 290, -1));
        // The splash record: 120 wide, 90 high, as its header says.
        Image splash = reader.readImage(33425798);
        // 33425798 is 510 << 16 plus 2438 words, which is byte 4876, so these nine bytes are the
        // record's head, with the width in bytes 5 and 6 and the height in bytes 7 and 8.
        byte[] header = file(4876, 9);
        assertEquals((header[5] & 255) << 8 | header[6] & 255, splash.getWidth());
        assertEquals((header[7] & 255) << 8 | header[8] & 255, splash.getHeight());
        // A tRNS value makes buildPng add the transparency chunk; the PNG still decodes.
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[4]);
        deflater.finish();
        byte[] idat = new byte[64];
        // Four bytes are the raw data of a 1 by 2 image, each row a filter byte and one pixel
        // byte; copyOf trims the 64-byte buffer to the compressed length.
        idat = Arrays.copyOf(idat, deflater.deflate(idat));
        Image clear = ScreenBase.buildPng(1, 2, 1, 0, idat, new byte[] { 1, 2, 3 });
        assertEquals(2, clear.getHeight());
        int[] pixel = new int[1];
        clear.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Alpha 0 in the pixel read back shows that the transparency chunk took effect.
        assertEquals(0, pixel[0] >>> 24);
    }

    @Test
    public void spriteGridsAndFrameTables() throws Exception {
        // The dashboard: a 9 by 1 grid, so frame 5 starts five frame widths in.
        Sprite dashboard = new Sprite(9, 1, 63726717, reader, 2);
        assertEquals(9, dashboard.frameCount);
        assertEquals(dashboard.image.getWidth() / 9, dashboard.frameWidth);
        // For example, a 270-pixel-wide image gives frames 30 wide, and frame 5 starts at x 150.
        assertEquals(5 * dashboard.frameWidth, dashboard.frameOffsetX[5]);
        // The chased car's record carries its own grid and a table of 3 rows by 8 frames, which
        // overrides the 1 by 1 grid passed in.
        Sprite car = new Sprite(123357363, reader, 2);
        assertEquals(3, car.frameIndexTable.length);
        RecordingGraphics graphics = new RecordingGraphics();
        car.graphics = graphics;
        car.drawClipped(100, 50, 3);
        car.setCurrentFrame(2);
        // The first draw lands at frame 3's offsets; after setCurrentFrame(2) the same call draws
        // frame frameIndexTable[2][3], which takes the row from the current frame and the column
        // from the last argument.
        car.drawClipped(100, 50, 3);
        int frame = car.frameIndexTable[2][3];
        assertEquals("image@" + (100 - car.frameOffsetX[3]) + "," + (50 - car.frameOffsetY[3]), graphics.drawn.get(0));
        assertEquals("image@" + (100 - car.frameOffsetX[frame]) + "," + (50 - car.frameOffsetY[frame]), graphics.drawn.get(1));
        // A second Sprite of the same record takes the cached image.
        assertSame(car.image, new Sprite(123357363, reader, 2).image);
    }

    @Test
    public void recordStoreRoundTrip() {
        int[] values = { 3, 1, 4, 1, 5 };
        reader.writeIntsToStore("RulesTest", values);
        int[] back = new int[5];
        reader.readIntsFromStore("RulesTest", back);
        assertArrayEquals(values, back);
        values[2] = 9;
        reader.writeIntsToStore("RulesTest", values);
        reader.readIntsFromStore("RulesTest", back);
        assertEquals(9, back[2]);
        // A store never written leaves the array as it was.
        int[] untouched = { 7, 7 };
        reader.readIntsFromStore("Empty", untouched);
        assertArrayEquals(new int[] { 7, 7 }, untouched);
    }
}
