/**
 * Plain holder. duration starts at 5, and every other field starts at zero or null.
 */
public class AnimationState {

    public int index = 0;
    public Sprite primarySprite = null;
    public Sprite secondarySprite = null;
    public int offsetX = 0;
    public int offsetY = 0;
    public int speed = 0;
    public int duration = 5;
    public int timer = 0;
    public int repeatCount = 0;
}
