package PribeNex;

/**
 * Told by the community client when an answer the game waits for has come.
 * messageID: 1 a submit or upload result, 2 the user's info, 3 the opponent's info,
 * 4 a list of players.
 */
public interface InfoListener {

    /**
     * Called on the request thread, also when the request failed, so the data may not have come.
     */
    void notifyInfo(int messageID);
}
