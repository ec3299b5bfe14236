/*
 * Records every character, string and image draw as a "text@x,y" string in drawn, ignoring the
 * anchor, so tests can compare what was drawn and where. Colour, clip and rectangle calls do
 * nothing.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Notes what the game draws, as "text@x,y", instead of drawing it. */
public class RecordingGraphics extends Graphics {

    public final List<String> drawn = new ArrayList<String>();
    /**
     * Holds the last font set, so the code under test measures with it and TextRulesTest can check
     * line widths.
     */
    public Font font = Font.getDefaultFont();

    public void drawChar(char c, int x, int y, int anchor) {
        drawn.add(c + "@" + x + "," + y);
    }

    public void drawString(String text, int x, int y, int anchor) {
        drawn.add(text + "@" + x + "," + y);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        drawn.add("image@" + x + "," + y);
    }

    public void setColor(int rgb) {
    }

    public void setColor(int red, int green, int blue) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }
}
