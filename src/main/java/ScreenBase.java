/*
 * Base for game screens: reads packed game data out of numbered resource files, rebuilds PNG
 * images from stripped image records, paces the frame loop and saves int arrays in a record store.
 * loadResourceChunk picks a file and loads it. After that, seekResource, readBytes, readBlock and
 * readUnsignedByte all move through it using the static resourceOffset, so every screen shares one
 * resource and one position. readImage and Sprite.load parse an image header and pass the pieces
 * to buildPng, which needs the CRC table that the constructor builds. sleepFrame waits for each
 * frame and calls the renderer's onTick, and hasElapsed tests and resets the overrun it measured.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public abstract class ScreenBase {
	public Image buffer;
	/**
	 * Sprite.load copies this into each sprite as its drawing surface; it starts null, so it must
	 * be set before sprites are loaded.
	 */
	public Graphics graphics = null;
	public MainCanvas renderer = null;
	/**
	 * Index of the .res file currently loaded, or -1 before any load; it is static, so all screens
	 * share it along with the offset, stream and buffer below.
	 */
	public static int cachedResourceId = -1;
	/**
	 * Byte position in the current resource; word offsets from callers are doubled before they are
	 * stored here.
	 */
	public static int resourceOffset = 0;
	public static InputStream resourceStream = null;
	/**
	 * When non-null, reads copy from this array instead of the stream; loadResourceChunk fills it
	 * with the whole file.
	 */
	public static byte[] resourceBuffer;
    public int pendingCode = 0;
    /**
     * getPendingCode and consumeDirty both clear this when they read it.
     */
    public boolean dirty = false;
    public long lastTime = -1L;
    /**
     * -1 means no deadline is set, so the next sleepFrame starts a new schedule without waiting.
     */
    public long deadline = -1L;
    /**
     * How many milliseconds the last wait ran past its deadline; hasElapsed compares it and clears
     * it.
     */
    public long elapsed = 0L;
    /**
     * Start of every built image; buildPng patches width, height and bit depth into bytes 18, 19,
     * 22, 23 and 24, and writes the CRC of bytes 12 onward right after it.
     */
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0};
    public static final byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Lookup table for crc32, rebuilt by every constructor call.
     */
    public static int[] crcTable;

    public ScreenBase() {
        ScreenBase.initCrcTable();
    }

    public void onKeyReleased(int key) {
    }

    public void onKeyPressed(int key) {
    }

    /**
     * Returns the code and clears dirty as a side effect, so a later consumeDirty reports false.
     */
    public final int getPendingCode() {
        this.dirty = false;
        return this.pendingCode;
    }

    public final boolean consumeDirty() {
        boolean wasDirty = this.dirty;
        this.dirty = false;
        return wasDirty;
    }

    /**
     * Resets the clip first so the black fill covers the whole back buffer even if an earlier draw
     * narrowed the clip.
     */
    public final void clearScreen() {
        this.renderer.backGraphics.setClip(0, 0, this.renderer.screenWidth, this.renderer.screenHeight);
        this.renderer.backGraphics.setColor(0, 0, 0);
        this.renderer.backGraphics.fillRect(0, 0, this.renderer.screenWidth, this.renderer.screenHeight);
    }

    public final void setClipToScreen() {
        this.renderer.backGraphics.setClip(0, 0, this.renderer.screenWidth, this.renderer.screenHeight);
    }

    /**
     * Returns the size whose height is nearest to screenHeight / referenceSize; referenceSize must
     * not be zero.
     */
    public final Font selectFont(int face, int style, int referenceSize) {
        Font font = null;
        Font tallEnoughFont = null;
        int height = 0;
        int tallEnoughHeight = 0;
        int i = 0;
        // Tried from largest down.
        int[] sizes ={Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        int targetHeight = this.renderer.screenHeight / referenceSize;
        // Walks the sizes until one falls below the target, remembering the last size that was
        // still at least as tall; font ends as the last size tried.
        while (true) {
            if (i < sizes.length) {
                font = Font.getFont(face, style, sizes[i]);
                height = font.getHeight();
                if (height >= targetHeight) {
                    tallEnoughFont = font;
                    tallEnoughHeight = height;
                    i++;
                    continue;
                }
            }
            break;
        }
        int diff = targetHeight - height;
        if (diff < 0) {
            diff = 0 - diff;
        }
        // If even the largest size is too short, it is returned as is. Otherwise the first short
        // size competes with the last tall one, and the tall one wins ties; if no size was short,
        // both are the smallest. Example with heights 22, 18, 14 and target 16: 14 is short by 2
        // and 18 is over by 2, so 18 is returned.
        if (tallEnoughFont == null) {
            return font;
        } else {
            int diff2 = targetHeight - tallEnoughHeight;
            if (diff2 < 0) {
                diff2 = 0 - diff2;
            }
            return (diff < diff2) ? font : tallEnoughFont;
        }
    }

    /**
     * True once the overrun measured by sleepFrame reaches duration; it then clears elapsed and
     * deadline, so the next sleepFrame starts a fresh schedule.
     */
    public final boolean hasElapsed(long duration) {
        if (this.elapsed >= duration) {
            this.elapsed = 0;
            this.deadline = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Yields until the deadline, then sets the next deadline interval after the wake-up time.
     * Example: interval 50 set at 1000 gives deadline 1050; woken at 1052, elapsed is 2 and the
     * next deadline is 1102.
     */
    public final void sleepFrame(long interval) {
        try {
            if (this.deadline >= 0) {

                while (true) {
                    this.lastTime = System.currentTimeMillis();
                    if (this.lastTime >= this.deadline) {
                        this.elapsed = this.lastTime - this.deadline;
                        this.deadline = this.lastTime + interval;
                        break;
                    }
                    Thread.yield();
                }
            } else {
                // On the first call, or after hasElapsed, there is no wait and only a deadline is
                // set.
                this.lastTime = System.currentTimeMillis();
                this.deadline = this.lastTime + interval;
            }
        } catch (Exception exception) {
        }

        // Runs after every call, whether or not it waited or the timing threw.
        this.renderer.onTick();
    }

    /**
     * The table's first byte gives the row count, the second the row length, and the rows follow
     * in order. Returns null when the resource is absent or a read fails before the array exists.
     */
    public final byte[][] loadByteTable(String resourcePath) {
        byte[][] dataArray = null;

        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            int width = inputStream.read();
            int height = inputStream.read();
            dataArray = new byte[width][height];

            for (int i = 0; i < width; ++i) {
                inputStream.read(dataArray[i], 0, height);
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return dataArray;
    }

    /**
     * Expects record 1 to hold an int count followed by that many big-endian ints, as
     * writeIntsToStore writes them. result must have room for count values, and on any failure it
     * keeps what was read so far.
     */
    public final void readIntsFromStore(String recordName, int[] result) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
            int intCount = dataInputStream.readInt();

            for (int i = 0; i < intCount; ++i) {
                result[i] = dataInputStream.readInt();
            }
        } catch (Exception exception) {
            ;
        } finally {
            try {
                // Also runs when the open failed and recordStore is null; the resulting exception
                // is swallowed.
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stores the array length and then each int in record 1, creating the store if needed.
     */
    public final void writeIntsToStore(String recordName, int[] data) {
        int dataLength = data.length;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
            dataOutputStream.writeInt(dataLength);

            for (int i = 0; i < dataLength; ++i) {
                dataOutputStream.writeInt(data[i]);
            }

            byte[] recordData = arrayOutputStream.toByteArray();

            try {
                // Overwrites record 1; if the store has no record 1 yet, a new record is added
                // instead.
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } catch (InvalidRecordIDException recordIdException) {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
        } catch (Exception exception) {
            ;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    // Low 4 bits select the "<n>.res" file, the remaining bits give its size.
    public final int loadResourceChunk(int resourceId, int flags) {
        // Negative ids load nothing. Every path returns 0, so the result carries no information.
        if (resourceId < 0) {
            return 0;
        } else {
            // Example: id 12801 is 0x3201, giving file 1.res and a buffer of 800 bytes.
            int index = resourceId & 15;
            int size = resourceId >> 4;
            String resourcePath = new StringBuffer().append(index).append(".res").toString();

            System.gc();

            try {
                // Bit 0 of flags forces a reload even when the same file is already loaded.
                if (cachedResourceId == index && (flags & 1) == 0) {
                    return 0;
                } else {
                    // Closes any stream left from an earlier load and resets the offset to 0
                    // before the new file is opened.
                    closeResource();
                    resourceStream = getClass().getResourceAsStream(resourcePath);
                    cachedResourceId = index;
                    resourceOffset = 0;
                    // The whole file goes into this array, so later reads take the in-memory path.
                    resourceBuffer = new byte[size];

                    int readSize = 0;
                    int lastReadSize = 0;
                    do {
                        // Stops once the buffer is full or a read reported end of stream; a file
                        // shorter than size leaves the tail of the buffer zero.
                        if (readSize == resourceBuffer.length || lastReadSize == -1) {
                            resourceStream.close();
                            resourceStream = null;
                            return 0;
                        }

                        lastReadSize = resourceStream.read(resourceBuffer, readSize, resourceBuffer.length - readSize);
                        readSize += lastReadSize;
                    } while (true);
                }
            } catch (Exception exception) {
                // Also covers a missing file or a negative size; cachedResourceId already names
                // the new file by then.
                return 0;
            }
        }
    }

    /**
     * Closes the stream and rewinds the offset but leaves resourceBuffer and cachedResourceId as
     * they are.
     */
    public final void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception exception) {
        }

        resourceOffset = 0;
        System.gc();
    }

    // Offsets are given in 16-bit words in the low half of the argument.
    public final void seekResource(int offset) {
        // Example: offset 5 becomes byte 10; the high 16 bits are ignored here.
        int targetOffset = (offset & 0xffff) << 1;
        if (resourceBuffer != null) {
            resourceOffset = targetOffset;
        } else {
            try {
                // A stream cannot move back, so a backward target reloads the file from its start
                // (flag 1) and then skips the full offset; a forward target skips only the gap.
                if (targetOffset < resourceOffset) {
                    loadResourceChunk(cachedResourceId, 1);
                } else {
                    targetOffset -= resourceOffset;
                }

                resourceStream.skip(targetOffset);
                resourceOffset += targetOffset;
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Low 16 bits of start and end are word offsets, and end's high 16 bits add a byte count; the
     * bytes run from start's position to that end. Example: readBytes(5, 0x00400005) reads 64
     * bytes from byte 10.
     */
    public final byte[] readBytes(int start, int end) {
        int startOffset = (start & 0xffff) << 1;
        int length = ((end & 0xffff) << 1) + (end >> 16) - startOffset;
        // When end is negative the length can be negative, and the allocation throws here, outside
        // any try.
        byte[] data = new byte[length];
        if (resourceBuffer != null) {
            System.arraycopy(resourceBuffer, startOffset, data, 0, length);
            // Leaves the position just past the copied bytes.
            resourceOffset = startOffset + length;
            return data;
        } else {
            seekResource(start);

            int index;
            int readSize;
            try {
                // Repeats reads because one call may return fewer bytes than asked, and stops
                // early at end of stream.
                for (index = readSize = 0; index != data.length && readSize != -1; index += readSize) {
                    readSize = resourceStream.read(data, index, data.length - index);
                }
                // Advances by the requested length even if the stream ended early.
                resourceOffset += length;
            } catch (Exception exception) {
            }
        }
        return data;
    }

    /**
     * Reads length bytes from the current position, continuing where the last read stopped.
     */
    public final byte[] readBlock(int length) {
        byte[] data = new byte[length];

        if (resourceBuffer != null) {
            System.arraycopy(resourceBuffer, resourceOffset, data, 0, length);
            resourceOffset += length;
        } else {

            int index = 0;
            int readSize = 0;
            try {
                while (index != data.length && readSize != -1) {
                    readSize = resourceStream.read(data, index, data.length - index);
                    index += readSize;
                }

                resourceOffset = resourceOffset + length;
            } catch (Exception exception) {

            }
        }
        return data;
    }

    public final int readUnsignedByte() {
        int value = 0;
        if (resourceBuffer != null) {
            value = resourceBuffer[resourceOffset++];
        } else {

            try {
                value = resourceStream.read();
                resourceOffset++;
            } catch (Exception exception) {

            }
        }
        // Masks to 0..255; a -1 end-of-stream result from the stream path becomes 255.
        return value & 255;

    }

    /**
     * Passing one value as both start and end makes the length its high 16 bits: 0x00400005 gives
     * 64 bytes from byte 10.
     */
    public final byte[] readSlice(int offset) {
        return this.readBytes(offset, offset);
    }

    /**
     * An image record starts with a 2-byte header size, a 2-byte data length, a 1-byte palette
     * entry count, 2-byte width, 2-byte height and two single format bytes, all big-endian,
     * followed by the image data and then the palette.
     */
    public final Image readImage(int imageId) {
        this.seekResource(imageId);

        try {
            int headerSize = this.readUnsignedByte() << 8 | this.readUnsignedByte();
            int dataLength = this.readUnsignedByte() << 8 | this.readUnsignedByte();

            int paletteLength = this.readUnsignedByte();
            int width = this.readUnsignedByte() << 8 | this.readUnsignedByte();
            int height = this.readUnsignedByte() << 8 | this.readUnsignedByte();
            int bitDepth = this.readUnsignedByte();
            int colorType = this.readUnsignedByte();

            // Skips headerSize - 12 further header bytes, or none when headerSize is 12 or less.
            for (int i = 12; i < headerSize; ++i) {
                this.readUnsignedByte();
            }

            byte[] pixelData = this.readBlock(dataLength);
            // Three bytes per palette entry.
            byte[] paletteData = this.readBlock(paletteLength * 3);
            return buildPng(width, height, bitDepth, colorType, pixelData, paletteData);
        } catch (Exception exception) {
            return null;
        }
    }

    public final int[] readIntArray(int offset) {
        return this.readPackedInts(offset, false);
    }

    /**
     * The slice's byte 0 is skipped and byte 1 gives the bits per value; the values follow, most
     * significant byte first unless littleEndian. Example: 16 bits and a 10-byte slice give (10 -
     * 2) >> 1 = 4 values of 2 bytes each.
     */
    public final int[] readPackedInts(int offset, boolean littleEndian) {
        int index = 1;
        byte[] data = this.readSlice(offset);

        int bits = data[index++] & 255;
        // bits >> 4 turns 8, 16 or 32 into a shift of 0, 1 or 2, dividing the payload length by 1,
        // 2 or 4.
        int[] result = new int[data.length - 2 >> (bits >> 4)];

        for (int i = 0; i < result.length; ++i) {
            if (!littleEndian) {
                // Starts at the top byte, so 16 bits use shifts 8 then 0.
                for (int shift = bits - 8; shift >= 0; shift -= 8) {
                    result[i] |= (data[index++] & 255) << shift;
                }
            } else {
                for (int shift = 0; shift < bits; shift += 8) {
                    result[i] |= (data[index++] & 255) << shift;
                }
            }
        }

        System.gc();
        return result;
    }

    /**
     * The slice holds an int count followed by that many strings in DataInputStream's UTF format.
     * A failed read leaves the rest of the array null, or gives null when the count could not be
     * read or was negative.
     */
    public final String[] readStringArray(int offset) {
        String[] result = null;
        ByteArrayInputStream arrayInputStream = null;
        DataInputStream dataInputStream = null;
        arrayInputStream = new ByteArrayInputStream(this.readSlice(offset));
        dataInputStream = new DataInputStream(arrayInputStream);

        try {
            int stringCount = dataInputStream.readInt();
            result = new String[stringCount];

            for (int i = 0; i < stringCount; ++i) {
                result[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            arrayInputStream.close();
        } catch (Exception exception) {
        }

        arrayInputStream = null;
        dataInputStream = null;
        System.gc();
        return result;
    }

    // Assembles a PNG file from IHDR fields, PLTE, optional tRNS and IDAT data.
    public static Image buildPng(int width, int height, int bitDepth, int colorType, byte[] data, byte[] palette) {
        byte[] png = null;
        Image image = null;
        int pos = 0;
        int length = 0;

        try {
            // Room for the header, palette, data and footer plus the length, type and CRC words
            // around them.
            int totalLength = pngHeader.length + data.length + palette.length + pngFooter.length + 30;

            // 255 means no extra chunk; any other colorType adds one of 13 bytes: a 4-byte length,
            // 4 type bytes, one data byte and a 4-byte CRC.
            if (colorType != 255) {
                totalLength += 13;
            }

            png = new byte[totalLength];
            System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);

            // Width and height are written as 16-bit big-endian values into the low halves of
            // their header fields.
            png[19] = (byte) (width & 255);
            png[18] = (byte) (width >> 8);
            png[23] = (byte) (height & 255);
            png[22] = (byte) (height >> 8);
            png[24] = (byte) bitDepth;

            pos = pngHeader.length;
            // CRC over the 17 header bytes from index 12, stored right after the header; each
            // group of four assignments writes one int, most significant byte first.
            length = crc32(png, 12, pngHeader.length - 12, -1);
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            length = palette.length;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            // Four type bytes for the palette chunk; the CRC below covers them together with the
            // palette.
            length = 1347179589;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            System.arraycopy(palette, 0, png, pos, palette.length);

            // pos - 4 reaches back to the type bytes, so the CRC spans the type plus the palette.
            length = crc32(png, pos - 4, palette.length + 4, -1);
            pos = pos + palette.length;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            if (colorType != 255) {
                png[pos++] = 0;
                png[pos++] = 0;
                png[pos++] = 0;
                png[pos++] = 1;

                length = 1951551059;
                png[pos++] = (byte) ((length & -16777216) >> 24);
                png[pos++] = (byte) ((length & 16711680) >> 16);
                png[pos++] = (byte) ((length & 0xff00) >> 8);
                png[pos++] = (byte) (length & 255);

                // colorType becomes the single data byte of this chunk, and the CRC below covers
                // its type bytes and that byte.
                png[pos] = (byte) colorType;

                length = crc32(png, pos - 4, 5, -1);
                ++pos;
                png[pos++] = (byte) ((length & -16777216) >> 24);
                png[pos++] = (byte) ((length & 16711680) >> 16);
                png[pos++] = (byte) ((length & 0xff00) >> 8);
                png[pos++] = (byte) (length & 255);
            }
            length = data.length;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            length = 1229209940;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            System.arraycopy(data, 0, png, pos, data.length);

            // CRC over the type bytes and the image data, as for the palette.
            length = crc32(png, pos - 4, data.length + 4, -1);
            pos = pos + data.length;
            png[pos++] = (byte) ((length & -16777216) >> 24);
            png[pos++] = (byte) ((length & 16711680) >> 16);
            png[pos++] = (byte) ((length & 0xff00) >> 8);
            png[pos++] = (byte) (length & 255);

            System.arraycopy(pngFooter, 0, png, pos, pngFooter.length);

        } catch (Exception exception) {
            // Any failure while assembling, such as a null data or palette array, returns null
            // without creating an Image.
            return null;
        }

        // This call is outside the try, so an exception from createImage reaches the caller.
        image = Image.createImage(png, 0, png.length);
        return image;
    }

    /**
     * Fills the 256-entry table that crc32 indexes: each byte value is shifted right eight times,
     * XORing in the fixed constant whenever the bit shifted out was 1.
     */
    public static void initCrcTable() {
        crcTable = new int[256];

        for (int i = 0; i <= 255; ++i) {
            int value = i;

            for (int j = 0; j < 8; ++j) {
                if ((value & 1) == 1) {
                    value = -306674912 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[i] = value;
        }

    }

    /**
     * Table-driven CRC, one byte per step, starting from crc and returning the complement; every
     * caller here passes -1.
     */
    public static int crc32(byte[] data, int offset, int length, int crc) {
        int value = crc;

        for (int i = 0; i < length; ++i) {
            value = crcTable[(value ^ data[i + offset]) & 255] ^ value >>> 8;
        }

        return ~value;

    }

    /**
     * These sound and image-cache calls forward to the renderer unchanged.
     */
    public final int loadSound(int soundId) {
        return this.renderer.loadSound(soundId);
    }

    public final void startSound(int soundId, int loopCount, int priority) {
        this.renderer.playSound(soundId, loopCount, priority);
    }

    public final void stopSound(int soundId) {
        this.renderer.stopSound(soundId);
    }

    public final Image getCachedImage(int index) {
        return this.renderer.getCachedImage(index);
    }

    /**
     * Sprite.load stores each built image here under its combined resource key.
     */
    public final void cacheImage(int index, Image image) {
        this.renderer.cacheImage(index, image);
    }

    public final Image getOrCreateImage(int imageId, int width, int height) {
        return this.renderer.getOrCreateImage(imageId, width, height);
    }
}
