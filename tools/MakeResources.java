/*
 * Builds the whole 0.res image in one buffer by placing each record at the slot its id encodes,
 * then writes it, followed by a small beam.bin table. put accepts records only in ascending order,
 * each starting where the previous slot ends rounded up to an even byte, so reordering or resizing
 * any record throws. The image, ints, strings, wav and track helpers encode each kind of record,
 * and palette and scale make the flat colours and their darker shades.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Writes the game's data files, 0.res and beam.bin, into the folder named by the first argument.
 * It is no part of the MIDlet. Every record sits where its id says: the low 16 bits a word
 * offset, the high 16 bits a length in bytes. Art is flat colour and sound is silence.
 */
public class MakeResources {

    /**
     * The byte size of 0.res; the last slot has to end exactly here.
     */
    public static final int SIZE = 98140;
    /**
     * Padding inside each slot and between slots stays zero.
     */
    public static byte[] res = new byte[SIZE];
    /**
     * End of the last record written, so that each record is checked to start where the one
     * before it ends (rounded up to a word).
     */
    public static int end = 0;

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : "src/main/resources";
        // Story pictures panned through the 90x55 window, the loading bar and the logo.
        put(84869120, image(180, 55, 1, 0x3060A0, null));
        // Id 125829768 splits into length 1920 and word 648, so bytes 1296 to 3215; the record
        // before (offset 0, length 1295) ends at 1295, which rounds up to 1296.
        put(125829768, image(180, 55, 1, 0x604080, null));
        put(11929160, image(90, 6, 1, 0xF0C000, null));
        put(96798371, image(90, 55, 1, 0x203050, null));
        put(33425798, image(120, 90, 1, 0xC02020, null));
        put(689965701, image(176, 220, 1, 0x102040, null));
        // Roadside object: a post, frame table 2 x 8 (left and right, by depth).
        int postId = put(15914, 1308, image(64, 48, 1, 0xE0E0E0, table(8, 2, 8, 2)));
        put(9118115, image(4, 32, 1, 0xFFFF00, null));
        put(119153129, image(180, 55, 1, 0x406030, null));
        put(101459318, image(180, 55, 1, 0x502020, null));
        // Horizon tiles of levels 0 to 4, also the menu screens' band tops.
        int[] horizon = { 0x206020, 0x805030, 0x101830, 0xC0A070, 0x607050 };
        // The ids are in level order, which is also ascending offset order, as put requires.
        for (int level = 0; level < 5; level++) {
            put(new int[] { 157100156, 176500011, 211235438, 179583162, 167263764 }[level],
                    image(88, 40, 1, horizon[level], null));
        }
        put(18498320, image(96, 24, 1, 0xE08040, null));
        put(5981085, image(64, 8, 1, 0xE02020, null));
        put(3687371, image(64, 8, 1, 0x404040, null));
        // 57 frame/delay pairs over frames 0 to 3.
        byte[] animation = new byte[114];
        for (int i = 0; i < 57; i++) {
            animation[i << 1] = (byte) (i & 3);
            animation[(i << 1) + 1] = 3;
        }
        put(7488487, animation);
        // Roadside object: a sign.
        int signId = put(34880, 92, image(64, 32, 1, 0x2080FF, table(8, 2, 8, 2)));
        // Traffic: facing 0 to 2 by depth 0 to 7; bit depth 4 holds the 14 colours of level 2.
        put(124535886, image(256, 60, 4, 0x2040C0, table(8, 3, 8, 3)));
        // With 14 entries, entry 7 gets factor 128 and halves the colour to 0x185070.
        put(2770948, palette(14, 0x30A0E0));
        put(20138009, image(256, 60, 1, 0x808080, table(8, 3, 8, 3)));
        // The chased car of each level.
        int[] chased = { 123357363, 132598880, 136204372, 136729699, 96884854 };
        int[] chasedColours = { 0xD02020, 0xE08000, 0xC0C0C0, 0x20A020, 0x8020C0 };
        for (int level = 0; level < 5; level++) {
            put(chased[level], image(256, 72, 1, chasedColours[level], table(8, 3, 8, 3)));
        }
        // Roadside object: a tree.
        int treeId = put(46770, 3152, image(128, 64, 1, 0x106010, table(8, 2, 8, 2)));
        put(100163969, image(256, 32, 1, 0x505050, table(16, 4, 16, 4)));
        put(63726717, image(360, 32, 1, 0x303040, null));
        put(38823523, image(80, 12, 1, 0xFFFFFF, null));
        put(57370507, image(160, 32, 1, 0xFFD040, null));
        put(25717057, image(80, 12, 1, 0xFFFFFF, null));
        put(32598533, image(80, 12, 1, 0xC0FFC0, null));
        put(3173118, palette(16, 0xFFFF80));
        put(18967318, image(24, 16, 4, 0xFFFFFF, null));
        put(18312103, image(16, 16, 1, 0x2040FF, null));
        put(10513459, image(24, 8, 1, 0xFFFF00, null));
        put(33385603, image(16, 64, 1, 0xFF8000, null));
        put(43740546, image(16, 32, 1, 0xFFFF80, null));
        put(5336784, image(8, 8, 1, 0x8C98A1, null));
        put(5271289, image(8, 8, 1, 0xA0A0A0, null));
        put(20803361, image(32, 16, 1, 0x626979, null));
        // waveTable: a plain ramp, -32 to 32.
        byte[] wave = new byte[65];
        for (int i = 0; i < 65; i++) {
            wave[i] = (byte) (i - 32);
        }
        put(4288448, wave);
        int[] trackIds = { 25980897, 28340391, 36598143, 33059478, 30700434 };
        for (int level = 0; level < 5; level++) {
            // The record count comes from the slot length: id 25980897 gives 396 bytes, so level 0
            // has 44 records of 9 bytes that fill the slot exactly.
            put(trackIds[level], track(level, (trackIds[level] >>> 16) / 9));
        }
        put(3372156, image(24, 52, 1, 0x223244, null));
        put(49902742, image(160, 24, 1, 0x223244, null));
        put(10057235, image(16, 140, 1, 0x9F9F9F, null));
        put(17790560, image(16, 8, 1, 0xE0153A, null));
        put(4159208, image(8, 4, 1, 0x626979, null));
        put(15169288, image(40, 28, 1, 0xE5E5E5, null));
        // Sky, ground, verge, road, second road, marking and two spare colours a level.
        put(10647420, ints(new int[] {
            0x527BFF, 0x008C00, 0xFFFFFF, 0x606060, 0x686868, 0xFFFFFF, 0, 0,
            0x80A0FF, 0x007000, 0xE0E0E0, 0x585858, 0x606060, 0xFFFFFF, 0, 0,
            0x000029, 0x001810, 0x404040, 0x202020, 0x282828, 0xC0C000, 0, 0,
            0x80B5FB, 0xAC8F6A, 0xE0D0B0, 0x807060, 0x887868, 0xFFFFFF, 0, 0,
            0x9CC9F2, 0x69711C, 0xC0C080, 0x505040, 0x585848, 0xFFFF00, 0, 0 }));
        // Level 1's seven stages, from day to dusk.
        int[] stages = new int[56];
        for (int stage = 0; stage < 7; stage++) {
            // At stage 6 dim is 112, which turns the marking 0xFFFFFF into 0x6F6F6F.
            int dim = 256 - stage * 24;
            int[] day = { 0x80A0FF, 0x007000, 0xE0E0E0, 0x585858, 0x606060, 0xFFFFFF, 0, 0 };
            for (int i = 0; i < 8; i++) {
                stages[(stage << 3) + i] = scale(day[i], dim);
            }
        }
        put(14841805, ints(stages));
        // Twenty-four labels in groups of six, seven, four and seven, each group ending in Exit or
        // Back.
        put(15824958, strings(new String[] {
            "New game", "Preferences", "Controls", "Demo", "Hiscores", "Exit",
            "Sticky throttle", "Throttle", "Brake", "Steer left", "Steer right", "Pause", "Back",
            "Music", "Sound", "Vibration", "Back",
            "Continue", "New game", "Preferences", "Controls", "Demo", "Hiscores", "Exit" }));
        put(42563767, strings(new String[] {
            "Level 1, the city. The first thief races through the streets. Catch him! ",
            "Level 2, the coast. The sun goes down over the coast road. ",
            "Level 3, the night. The third car drives without lights. ",
            "Level 4, the desert. A thief runs for the border. Stop him! ",
            "Level 5, the hills. The gang leader waits in the hills. Wreck his car! ",
            "Game over. The thief got away this time. ",
            "Well done. " }));
        put(37255676, strings(new String[] {
            "The city streets are safe again. ",
            "The coast road is quiet now. ",
            "The night belongs to you. ",
            "The desert border is closed. ",
            "The whole gang is behind bars. ",
            "Thanks for playing this game\nThe chase team\nProgramming, art and sound by the chase team\nThe end" }));
        put(26704664, strings(new String[] {
            "A gang of car thieves is loose. You are the best driver on the force. ",
            "Each night they race a stolen car through another part of the land. ",
            "Catch the car and ram it until it is wrecked before the time runs out. ",
            "Get ready. The chase starts now! " }));
        put(27622372, strings(new String[] {
            "Time up!", "The car is close. Ram it!", "Go! Catch that car!", "Hurry up!",
            "It is nearly wrecked!", "Wrecked! Well done!", "Continue", "Quit",
            "%0 speeds up", "%1 brakes", "%2 steer", "Stay on the road",
            "The car is ahead", "Ram it until it is wrecked", "%3 pauses" }));
        // Id 1473719 is 22 bytes (2 header bytes plus 5 ints) at word 31927, and the next record,
        // 3046594, starts at word 31938, right after it.
        put(1473719, ints(new int[] { 16, 20, 24, 28, 32 }));
        // Keys: throttle, brake, left, right, pause; 5 unused; music; progress; sticky throttle;
        // vibration; sound.
        put(3046594, ints(new int[] { -1, -2, -3, -4, -5, 0, 1, 0, 0, 1, 1 }));
        // These lists hold the ids returned by the three-argument put, so moving the tree, post or
        // sign records changes the values stored here.
        put(1473753, ints(new int[] { treeId, postId, treeId, signId, postId }));
        put(1473764, ints(new int[] { signId, treeId, postId, treeId, -1 }));
        put(1473775, ints(new int[] { postId, signId, -1, postId, treeId }));
        int[] sounds = { 610565370, 59281196, 415731952, 236494164, 56534112, 192062991, 626174920, 41598577 };
        for (int i = 0; i < sounds.length; i++) {
            // Each WAV is sized from its own id's length, so the silence fills the slot whatever
            // its size.
            put(sounds[i], wav(sounds[i] >>> 16));
        }
        // Catches a last record that stops short of the buffer's end; any other mismatch has
        // already thrown in put.
        if (end != SIZE) {
            throw new IllegalStateException("records end at " + end);
        }
        write(folder + "/0.res", res);
        // beam.bin: 5 leans by 16 slices, each the beam's left edge left of centre.
        int[] widths = { 22, 24, 24, 26, 28, 28, 30, 30, 30, 32, 32, 32, 32, 32, 30, 26 };
        byte[] beam = new byte[2 + 5 * 16];
        // The two header bytes give the lean and slice counts; the 80 values follow lean by lean.
        beam[0] = 5;
        beam[1] = 16;
        for (int lean = 0; lean < 5; lean++) {
            for (int row = 0; row < 16; row++) {
                // Half the slice width, shifted by 4 per lean step from the middle: row 0 (width
                // 22) gives 19 for lean 0, 11 for lean 2 and 3 for lean 4.
                beam[2 + (lean << 4) + row] = (byte) ((widths[row] >> 1) + (2 - lean) * 4);
            }
        }
        write(folder + "/beam.bin", beam);
    }

    public static int put(int id, byte[] data) {
        // The unsigned shift keeps a length with bit 15 set positive, and doubling the low half
        // turns words into bytes.
        return put((id & 0xffff) << 1, id >>> 16, data);
    }

    /**
     * Copies a record to a byte offset, padded to its length, and returns its id.
     */
    public static int put(int offset, int length, byte[] data) {
        // offset must equal the previous end rounded up to even (end 1295 allows only 1296), and
        // the data may not exceed its slot; shorter data leaves zeros up to the slot's end.
        if (offset != ((end + 1) & ~1) || data.length > length) {
            throw new IllegalStateException("record at " + offset + " does not fit");
        }
        System.arraycopy(data, 0, res, offset, data.length);
        end = offset + length;
        // offset >> 1 loses nothing, because the check above allows only even offsets; the result
        // is the same id form that the two-argument put decodes.
        return length << 16 | offset >> 1;
    }

    /**
     * An image record: header size, data length, palette entries, width, height, bit depth and
     * tRNS value (255: none), then an optional grid and frame table, the IDAT payload and the
     * palette. Every pixel is palette entry 0.
     */
    public static byte[] image(int width, int height, int bitDepth, int colour, byte[] table) throws IOException {
        // One filter byte per row plus the row's pixels packed at bitDepth bits, all zero, so
        // every row has filter none and every pixel is palette entry 0; a 180 x 55 one-bit image
        // gives 55 x 24 = 1320 bytes.
        byte[] rows = new byte[height * (1 + (width * bitDepth + 7) / 8)];
        // Deflater's default output has a zlib header and checksum, the form PNG IDAT data takes.
        Deflater deflater = new Deflater(9);
        deflater.setInput(rows);
        deflater.finish();
        byte[] packed = new byte[rows.length + 64];
        int packedLength = deflater.deflate(packed);
        int extra = table == null ? 0 : table.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first field counts the extra bytes too: the 21-byte table from table(8, 2, 8, 2)
        // makes it 33.
        out.writeShort(12 + extra);
        out.writeShort(packedLength);
        out.writeByte(1);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(bitDepth);
        out.writeByte(255);
        if (table != null) {
            out.write(table);
        }
        out.write(packed, 0, packedLength);
        // palette(1, c) scales entry 0 by 256, so the single entry is the colour itself.
        out.write(palette(1, colour));
        return bytes.toByteArray();
    }

    /**
     * Grid size, then rows of frame numbers: row r lists frames r * count to r * count + count - 1.
     */
    public static byte[] table(int gridWidth, int gridHeight, int count, int rowCount) {
        // table(8, 2, 8, 2) is 21 bytes, with row 1 listing frames 8 to 15.
        byte[] table = new byte[3 + rowCount * (1 + count)];
        table[0] = (byte) gridWidth;
        table[1] = (byte) gridHeight;
        table[2] = (byte) rowCount;
        for (int row = 0; row < rowCount; row++) {
            table[3 + row * (1 + count)] = (byte) count;
            for (int i = 0; i < count; i++) {
                table[4 + row * (1 + count) + i] = (byte) (row * count + i);
            }
        }
        return table;
    }

    /**
     * RGB entries shading from the colour to black.
     */
    public static byte[] palette(int count, int colour) {
        byte[] palette = new byte[count * 3];
        for (int i = 0; i < count; i++) {
            // Entry i gets factor 256 - 256i/count, so entry 0 is the colour itself and the last
            // stays above black: with 14 entries its factor is 19.
            int rgb = scale(colour, 256 - i * 256 / count);
            palette[i * 3] = (byte) (rgb >> 16);
            palette[i * 3 + 1] = (byte) (rgb >> 8);
            palette[i * 3 + 2] = (byte) rgb;
        }
        return palette;
    }

    public static int scale(int rgb, int factor) {
        // Each channel is multiplied by factor and divided by 256, truncating; 256 leaves the
        // colour unchanged and 128 halves it.
        return ((rgb >> 16 & 255) * factor >> 8) << 16 | ((rgb >> 8 & 255) * factor >> 8) << 8 | (rgb & 255) * factor >> 8;
    }

    /**
     * Byte 0 unused, byte 1 the value width in bits (32), then the values big-endian.
     */
    public static byte[] ints(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(32);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        return bytes.toByteArray();
    }

    public static byte[] strings(String[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a 2-byte length and then modified UTF-8, so no string may exceed 65535
        // encoded bytes.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeUTF(values[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Byte 0 unused, byte 1 the type (1: WAV), then a WAV file of 8-bit silence that fills the
     * slice.
     */
    public static byte[] wav(int length) throws IOException {
        // The 2 prefix bytes and the 44 WAV header bytes come first, so the slot must hold at
        // least 46 bytes.
        int samples = length - 2 - 44;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1);
        // DataOutputStream writes big-endian, so every WAV number is byte-reversed into the
        // little-endian order RIFF uses.
        out.writeBytes("RIFF");
        // The RIFF size leaves out its own 8 bytes: 36 more header bytes plus the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format 1, one channel, 8000 samples and 8000 bytes a second, 1-byte blocks, 8 bits a
        // sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned, so 128 is silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    /**
     * Records of 9 bytes in pairs: the second of a pair undoes the first's climb and curve, so
     * both sum to zero around the loop. Byte 1 type (level << 4 | pattern), 2 steps, 3 lanes,
     * 4 climb, 5-6 curve delta (little-endian), 7 and 8 the roadside slots.
     */
    public static byte[] track(int level, int count) {
        byte[] track = new byte[count * 9];
        int[] curves = { 0, 512, -768, 384, 0, -512, 768, -384 };
        int[] climbs = { 0, 1, 2, 0, -1, 1, -2, 0 };
        for (int i = 0; i < count; i++) {
            // Records 2k and 2k+1 share pair k + level and take opposite signs, so their climbs
            // and curves cancel; byte 0 of each record stays zero. For level 0, record 3 is pair 1
            // with sign -1: type 2, 8 steps, 3 lanes, climb -1, curve -512 stored as 0x00 and
            // 0xFE, slots 1 and 3.
            int pair = (i >> 1) + level;
            int sign = (i & 1) == 0 ? 1 : -1;
            int curve = curves[pair & 7] * sign;
            int record = i * 9;
            track[record + 1] = (byte) (level << 4 | ((pair % 3) << 1));
            track[record + 2] = (byte) (6 + (pair & 3) * 2);
            track[record + 3] = (byte) (3 + (pair >> 2 & 1));
            track[record + 4] = (byte) (climbs[pair & 7] * sign);
            // curve >> 8 keeps the sign, so a negative delta's high byte comes out right.
            track[record + 5] = (byte) curve;
            track[record + 6] = (byte) (curve >> 8);
            track[record + 7] = (byte) (pair & 3);
            track[record + 8] = (byte) ((pair + 2) & 3);
        }
        return track;
    }

    public static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        out.write(data);
        out.close();
    }
}
