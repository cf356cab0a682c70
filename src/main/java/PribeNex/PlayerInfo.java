package PribeNex;

/**
 * One player of a list the server sent (a FeedInfo record).
 */
public final class PlayerInfo {

    public String uid;

    public String nickName;

    public int age;

    public int sex;

    public String city;

    public int score;

    /** When the player last uploaded, in seconds since 1970. */
    public int time;

    /** The kind of list the record came in. */
    public int type;

    /**
     * The key and value of the game's own data stored with this player.
     */
    public String dataKey;

    public String dataValue;
}
