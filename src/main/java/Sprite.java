/*
 * Loads an image record through a ScreenBase and cuts it into a grid of equal frames, either
 * reusing a cached Image or building one with ScreenBase.buildPng and caching it. A frame is drawn
 * by placing the whole image so that the chosen cell lands at the target point, optionally clipped
 * to that cell. When currentFrame is set, frame numbers are first looked up in the frameIndexTable
 * row read from the record header.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;
    /**
     * Copied from the loader's graphics field at load time; every draw targets it.
     */
    public Graphics graphics;
    /**
     * Number of grid cells, the grid width times the grid height.
     */
    public int frameCount;
    /**
     * Left and top of each cell in the image, in row-major order.
     */
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    /**
     * Holds the image size while loading, then the size of one cell after the grid division.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Passed to buildPng in its bit-depth position.
     */
    public int transparency;
    public int colorMode;
    /**
     * -1 draws frame numbers as given; any other value selects the frameIndexTable row that maps
     * them.
     */
    public int currentFrame = -1;
    /**
     * One row per entry read from the header; each entry is a grid cell number stored as a byte.
     */
    public byte[][] frameIndexTable;
    /**
     * Holds the raw record only until buildPng has used it.
     */
    public byte[] pixelData;
    public byte[] paletteData;

    /**
     * With no separate palette resource, an uncached image uses the palette stored after its own
     * data.
     */
    public Sprite(int gridWidth, int gridHeight, int resourceId, ScreenBase resourceLoader, int paletteOffset) throws IOException {
        this.load(gridWidth, gridHeight, resourceId, -1, resourceLoader, paletteOffset);
    }

    public Sprite(int gridWidth, int gridHeight, int resourceId, int paletteResourceId, ScreenBase resourceLoader, int paletteOffset) throws IOException {
        this.load(gridWidth, gridHeight, resourceId, paletteResourceId, resourceLoader, paletteOffset);
    }

    /**
     * Single frame unless the header supplies its own grid.
     */
    public Sprite(int resourceId, ScreenBase resourceLoader, int paletteOffset) throws IOException {
        this.load(1, 1, resourceId, -1, resourceLoader, paletteOffset);
    }

    public Sprite(int resourceId, ScreenBase resourceLoader, int paletteResourceId, int paletteOffset) throws IOException {
        this.load(1, 1, resourceId, paletteResourceId, resourceLoader, paletteOffset);
    }

    public final void release() {
        this.image = null;
        this.graphics = null;
    }

    /**
     * Reads an image record in the layout ScreenBase.readImage uses. A header longer than 12 bytes
     * replaces the grid arguments with its own width and height in cells and adds a frame table.
     */
    public final void load(int gridWidth, int gridHeight, int resourceId, int paletteResourceId, ScreenBase resourceLoader, int paletteOffset) throws IOException {

        byte[] paletteData = null;

        // Read before seeking to the image, because readSlice moves the shared resource position.
        if (paletteResourceId >= 0) {
            paletteData = resourceLoader.readSlice(paletteResourceId);
        }

        this.graphics = resourceLoader.graphics;

        resourceLoader.seekResource(resourceId);
        int gridWidthFinal = gridWidth;
        int gridHeightFinal = gridHeight;
        try {
            int headerSize = resourceLoader.readUnsignedByte() << 8 | resourceLoader.readUnsignedByte();
            int dataLength = resourceLoader.readUnsignedByte() << 8 | resourceLoader.readUnsignedByte();
            int paletteLength = resourceLoader.readUnsignedByte();
            this.frameWidth = resourceLoader.readUnsignedByte() << 8 | resourceLoader.readUnsignedByte();
            this.frameHeight = resourceLoader.readUnsignedByte() << 8 | resourceLoader.readUnsignedByte();
            this.transparency = resourceLoader.readUnsignedByte();
            this.colorMode = resourceLoader.readUnsignedByte();


            // After the grid bytes and the frame count, each table row comes with its own 1-byte
            // length.
            if (headerSize > 12) {
                gridWidthFinal = resourceLoader.readUnsignedByte();
                gridHeightFinal = resourceLoader.readUnsignedByte();
                int frameCount = resourceLoader.readUnsignedByte();
                this.frameIndexTable = new byte[frameCount][];

                for (int i = 0; i < frameCount; ++i) {
                    int entrySize = resourceLoader.readUnsignedByte();
                    this.frameIndexTable[i] = resourceLoader.readBlock(entrySize);
                }
            }

            // cache key combines the image and palette resource ids
            int cacheKey = resourceId & 0xffff | (paletteResourceId & 0xffff) << 16;
            this.image = resourceLoader.getCachedImage(cacheKey);

            // On a cache hit the data and palette bytes are left unread, and the shared position
            // stays just after the header.
            if (this.image == null) {

                this.pixelData = resourceLoader.readBlock(dataLength);

                if (paletteData != null) {
                    this.paletteData = paletteData;
                } else {
                    this.paletteData = resourceLoader.readBlock(paletteLength * 3);
                }

                this.image = ScreenBase.buildPng(this.frameWidth, this.frameHeight, this.transparency, this.colorMode, this.pixelData, this.paletteData);


                // Only the cached Image is kept; later sprites with the same key reuse it without
                // reading the pixels.
                this.pixelData = null;
                this.paletteData = null;
                resourceLoader.cacheImage(cacheKey, this.image);


            }
        } catch (Exception exception) {
        }

        // A grid dimension of zero, from the arguments or the header, makes the divisions below
        // throw outside the try.
        this.frameCount = gridWidthFinal * gridHeightFinal;
        this.frameOffsetX = new int[this.frameCount];
        this.frameOffsetY = new int[this.frameCount];
        this.frameWidth /= gridWidthFinal;
        this.frameHeight /= gridHeightFinal;
        int frameIndex = 0;

        // Row-major offsets. Example: a 64 by 32 image in a 4 by 2 grid has 16 by 16 cells, and
        // frame 5 sits at 16, 16.
        for (int y = 0; y < gridHeightFinal; ++y) {
            for (int x = 0; x < gridWidthFinal; ++x) {
                this.frameOffsetX[frameIndex] = x * this.frameWidth;
                this.frameOffsetY[frameIndex++] = y * this.frameHeight;
            }
        }


    }

    /**
     * Draws one cell at x, y by clipping to the cell and placing the image so that cell's corner
     * lands on x, y. A clip that starts left of or above zero is trimmed to start at 0: x = -4
     * with 16-wide cells gives a clip from 0 that is 12 wide.
     */
    public final void drawClipped(int x, int y, int frameIndex) {
        int clipX = x;
        int clipY = y;
        int clipWidth = this.frameWidth;
        int clipHeight = this.frameHeight;

        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }

        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }

        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // The lookup comes after the clip, which depends only on the cell size and so is the same
        // for any frame.
        if (this.currentFrame >= 0) {
            frameIndex = this.frameIndexTable[this.currentFrame][frameIndex];
        }

        this.graphics.drawImage(this.image, x - this.frameOffsetX[frameIndex], y - this.frameOffsetY[frameIndex], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same placement without setting a clip, so the clip already on the Graphics decides how much
     * of the image shows.
     */
    public final void drawFrame(int x, int y, int frameIndex) {
        if (this.currentFrame >= 0) {
            frameIndex = this.frameIndexTable[this.currentFrame][frameIndex];
        }

        this.graphics.drawImage(this.image, x - this.frameOffsetX[frameIndex], y - this.frameOffsetY[frameIndex], Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Pass -1 to stop mapping frame numbers through frameIndexTable.
     */
    public final void setCurrentFrame(int frame) {
        this.currentFrame = frame;
    }
}
