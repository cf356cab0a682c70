package PribeNex;

/**
 * The logged-in player as the server last sent it.
 * dataValue is the game's record: "attack,defense,hp,level,fame,equip0,equip1,equip2,equip3,title,".
 */
public final class UserInfo {

    public String uid;

    public String nickName;

    /** 0 unknown, 1 female, 2 male. */
    public int sex;

    public int age;

    /** Best score uploaded. */
    public int score;

    /** 0 not challenging, 1 in a challenge. */
    public int status;

    public int win;

    public int lost;

    public int honor;

    public int level;

    /**
     * dataValue holds the comma list above, trailing comma included.
     */
    public String dataKey;

    public String dataValue;
}
