package PribeNex;

/**
 * The opponent of the player's current challenge as the server last sent it.
 */
public final class OppUserInfo {

    public String uid;

    public String nickName;

    public int sex;

    public int age;

    public int score;

    public int level;

    /**
     * The key and value of the game's own data for this opponent.
     */
    public String dataKey;

    public String dataValue;
}
