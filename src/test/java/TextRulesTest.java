/*
 * Checks MainScreen's text rules by drawing into a RecordingGraphics and comparing its notes.
 * start runs the game to the menu once and builds one shared screen on the game's canvas with font
 * 64, 0, 0. type resets the character index and pen position before every call, because drawText
 * carries them from one call to the next. Expected positions come from the font's own
 * measurements, not fixed pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** drawText's typing and wrapping, the credits' line breaking and selectFont's choice. */
public class TextRulesTest {

    public static MainScreen screen;
    public static Font font;

    @BeforeClass
    public static void start() {
        GameDriver.startToMenu();
        screen = new MainScreen(0);
        screen.renderer = ChaseMIDlet.canvas;
        font = Font.getFont(64, 0, 0);
    }

    public static String type(String text, int width) {
        RecordingGraphics graphics = new RecordingGraphics();
        screen.charIndex = 0;
        screen.textX = 0;
        screen.textY = 0;
        // The image's width is the wrap width, and a count of 9999 lets the whole text through in
        // one call, unlike the count of 1 below.
        screen.drawText(Image.createImage(width, 100), graphics, text, 9999, font);
        return graphics.drawn.toString();
    }

    @Test
    public void drawTextTypesBreaksLinesAndWrapsWords() {
        // The spacing the test expects between lines: font height plus 2 pixels.
        int line = font.getHeight() + 2;
        int a = font.charWidth('a');
        // A line break, and the last character left unshown.
        assertEquals("[a@0,0, b@0," + line + "]", type("a\nbc", 100));
        // A word that does not fit starts the next line, without its leading space.
        String wrapped = type("aa bbbbbbbb ", 8 * font.charWidth('b') + 2 * a);
        // The line has room for eight b's and two a's but not also the space after "aa", so the b
        // word has to start the second line at x 0.
        assertTrue(wrapped, wrapped.contains("b@0," + line));
        // One character a call.
        RecordingGraphics graphics = new RecordingGraphics();
        screen.charIndex = 0;
        screen.drawText(Image.createImage(100, 100), graphics, "abc ", 1, font);
        assertEquals(1, graphics.drawn.size());
        assertEquals(1, screen.charIndex);
    }

    @Test
    public void theCreditsBreakIntoWholeWordsThatFit() throws Exception {
        RecordingGraphics graphics = new RecordingGraphics();
        MainScreen credits = new MainScreen(0);
        credits.renderer = ChaseMIDlet.canvas;
        credits.graphics = graphics;
        // showScrollingText loops until a key, so it runs on its own thread while this one sets
        // the key and joins.
        Thread scroll = new Thread(credits::showScrollingText);
        scroll.start();
        // A key ends the credits once they have scrolled a few frames.
        GameDriver.waitFor("the credits to scroll", 5000, () -> credits.frameCounter > 3);
        credits.dirty = true;
        scroll.join(5000);
        // Entry 5 is rebuilt from the drawn lines joined by single spaces, each line checked to
        // fit the screen width less 10, so lines may break only at spaces or newlines.
        String text = credits.readStringArray(37255676)[5];
        StringBuilder joined = new StringBuilder();
        int width = ChaseMIDlet.canvas.screenWidth - 10;
        for (String drawn : graphics.drawn) {
            String line = drawn.substring(0, drawn.lastIndexOf('@'));
            // Draws after the whole text has been matched, such as later scroll frames, are not
            // checked.
            if (joined.length() >= text.length()) {
                break;
            }
            assertTrue(line, graphics.font.stringWidth(line) <= width);
            joined.append(joined.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(text.replace('\n', ' '), joined.toString());
    }

    @Test
    public void selectFontTakesTheClosestHeightAndTheTallerOnATie() {
        int[] heights = new int[3];
        int[] sizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
        for (int i = 0; i < 3; i++) {
            heights[i] = Font.getFont(64, 0, sizes[i]).getHeight();
        }
        int screenHeight = ChaseMIDlet.canvas.screenHeight;
        // For each reference, the expected font has the height nearest screenHeight / reference;
        // the strict < keeps the earlier, larger size on a tie.
        for (int reference = 2; reference < 40; reference++) {
            int target = screenHeight / reference;
            int best = 0;
            for (int i = 1; i < 3; i++) {
                if (Math.abs(heights[i] - target) < Math.abs(heights[best] - target)) {
                    best = i;
                }
            }
            assertEquals("reference " + reference, heights[best], screen.selectFont(64, 0, reference).getHeight());
        }
    }
}
