/**
 * One road slice, filled by GameScreen.updateSlices and drawn by renderFrame. lanes starts at 5,
 * and every other field starts at zero or null.
 */
public class AnimationState {

    public int scale = 0;
    public Sprite leftSprite = null;
    public Sprite rightSprite = null;
    public int offsetX = 0;
    public int height = 0;
    public int depth = 0;
    public int lanes = 5;
    public int type = 0;
    public int halfWidth = 0;
}
