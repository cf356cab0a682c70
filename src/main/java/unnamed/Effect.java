package unnamed;

/**
 * A number floating up in battle: damage (type 0) or MP (type 1).
 */
public final class Effect {
    public int goodsId;// the value shown
    public int x;
    public int y;
    public byte type;
    public int timer = 0;
    public int duration;// frames before it shows
    public int frame = 0;

    public Effect(int value, int x, int y, byte type, byte delay) {
        this.goodsId = value;
        this.x = x;
        this.y = y;
        this.type = type;
        this.duration = delay;
    }
}
