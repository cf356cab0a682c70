package unnamed;

/**
 * A number floating up in battle: damage (type 0) or MP (type 1).
 */
public final class Effect {
    public int value;// the number shown
    public int x;
    public int y;
    public byte type;
    public int timer = 0;
    public int delay;// frames before it shows
    public int frame = 0;

    /**
     * The delay comes as a byte, so an effect waits at most 127 frames.
     */
    public Effect(int value, int x, int y, byte type, byte delay) {
        this.value = value;
        this.x = x;
        this.y = y;
        this.type = type;
        this.delay = delay;
    }
}
