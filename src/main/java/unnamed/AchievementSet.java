/*
 * Loads an achievement table from the bundled resource into parallel arrays indexed by achievement
 * number, then tracks each one's unlock state and progress. Callers report one achievement through
 * updateAchievement, or pass a measured value to checkGroup, which compares it with each listed
 * achievement's threshold and forwards it to updateAchievement. Unlocking pays fame, money and
 * items through the game's script screen and queues info messages, so game must already hold a
 * GameMain before any unlock.
 */
package unnamed;

import java.io.DataInputStream;

public final class AchievementSet {
    public String[] names;
    /**
     * 0 means still open and 1 means unlocked; updateAchievement never overwrites a 1.
     */
    public byte[] states;
    public int[] progress;
    public int[] thresholds;
    private short[] itemIds;
    private byte[] itemCounts;
    private short[] reputation;
    private short[] moneyRewards;
    public String[] descriptions;
    public String[] hints;
    public byte[][] tabIndexes;
    /**
     * Two lists of achievement indexes; checkGroup scans the list its group argument picks, so
     * that argument must be 0 or 1.
     */
    private byte[][] checkedGroups;
    /**
     * Set when an achievement unlocks, and cleared again at the end of the constructor and of each
     * checkGroup call.
     */
    public static boolean anyUnlocked;
    public static boolean loaded = false;
    public Config game;

    public AchievementSet(){
        loaded = false;
        try {
            byte count;
            // Each record is a UTF name, int threshold, short item id, byte item count, short
            // reputation, short money, UTF description and UTF hint, followed by five
            // length-prefixed byte lists and then two more. A read error, or a count above 127
            // (negative as a byte), lands in the empty catch and leaves loaded false.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/suc.bin"));
            count = stream.readByte();
            names = new String[count];
            states = new byte[count];
            progress = new int[count];
            thresholds = new int[count];
            itemIds = new short[count];
            itemCounts = new byte[count];
            reputation = new short[count];
            moneyRewards = new short[count];
            descriptions = new String[count];
            hints = new String[count];
            tabIndexes = new byte[5][];
            checkedGroups = new byte[2][];
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                states[i] = 0;
                progress[i] = 0;
                thresholds[i] = stream.readInt();
                itemIds[i] = stream.readShort();
                itemCounts[i] = stream.readByte();
                reputation[i] = stream.readShort();
                moneyRewards[i] = stream.readShort();
                descriptions[i] = stream.readUTF();
                hints[i] = stream.readUTF();
            }
            for (byte gi = 0; gi < 5; gi++) {
                byte len = stream.readByte();
                tabIndexes[gi] = new byte[len];
                for (byte j = 0; j < len; j++) {
                    tabIndexes[gi][j] = stream.readByte();
                }
            }
            for (byte s = 0; s < 2; s++) {
                byte len = stream.readByte();
                checkedGroups[s] = new byte[len];
                for (byte j = 0; j < len; j++) {
                    checkedGroups[s][j] = stream.readByte();
                    System.out.println(new StringBuffer().append("style[").append(s).append("][").append(j).append("]=").append(checkedGroups[s][j]).toString());
                }
            }
            stream.close();
            loaded = true;
        } catch (Exception e) {
        }
        anyUnlocked = false;
    }

    public final void resetAll() {
        for (byte i = 0; i < states.length; i++) {
            states[i] = 0;
            progress[i] = 0;
        }
    }

    public final void updateAchievement(int index, int newState, int newProgress) {
        // An unlocked achievement stays frozen, so repeated reports cannot pay its rewards twice.
        if (states[index] == 1) {
            return;
        }
        states[index] = (byte) newState;
        // Progress only rises: a report of 30 after 50 keeps 50.
        if (progress[index] < newProgress) {
            progress[index] = newProgress;
        }
        if (states[index] == 1) {
            anyUnlocked = true;
            ((GameMain) game).scriptScreen.fame += reputation[index];
            ((GameMain) game).scriptScreen.money += moneyRewards[index];
            // Money is capped: 9999000 plus a 2000 reward gives 9999999.
            if (((GameMain) game).scriptScreen.money > 9999999) {
                ((GameMain) game).scriptScreen.money = 9999999;
            }
            if (itemCounts[index] > 0) {
                GameData.addGoods(itemIds[index], (byte) itemCounts[index]);
            }
            // Progress becomes exactly the threshold, whether the reported value was lower or
            // higher.
            progress[index] = thresholds[index];
            // The money and item messages are queued only for a non-zero reward; the reputation
            // and name messages are always queued.
            if (moneyRewards[index] > 0) {
                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97").append(moneyRewards[index]).append("\u4e24").toString()}, true);
            }
            if (itemCounts[index] > 0) {
                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97").append(itemCounts[index]).append("\u4e2a").append(GameData.getItem(itemIds[index]).name).toString()}, true);
            }
            ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97\u58f0\u671b").append(reputation[index]).toString()}, true);
            ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97\u6210\u5c31:").append(names[index]).toString()}, true);
        }
    }

    public final void checkGroup(int groupIndex, int value) {
        // An achievement still at state 0 unlocks once value reaches its threshold: with threshold
        // 100, a value of 120 passes 1, and 50 passes 0 and only raises progress.
        for (int i = 0; i < checkedGroups[groupIndex].length; i++) {
            if (states[checkedGroups[groupIndex][i]] == 0) {
                updateAchievement((int) checkedGroups[groupIndex][i], (byte) (value >= thresholds[checkedGroups[groupIndex][i]] ? 1 : 0), value);
            }
        }
        anyUnlocked = false;
    }
}
