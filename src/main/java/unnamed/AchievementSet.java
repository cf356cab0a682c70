package unnamed;

import java.io.DataInputStream;

public final class AchievementSet {
    public String[] names;
    public byte[] states;
    public int[] progress;
    public int[] thresholds;
    private short[] itemIds;
    private byte[] itemCounts;
    private short[] reputation;
    private short[] expRewards;
    public String[] descriptions;
    public String[] extraNames;
    public byte[][] groupIndexes;
    private byte[][] styles;
    public static boolean anyUnlocked;
    public static boolean loaded = false;
    public Config game;

    public AchievementSet(){
        loaded = false;
        try {
            byte count;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/suc.bin"));
            count = stream.readByte();
            names = new String[count];
            states = new byte[count];
            progress = new int[count];
            thresholds = new int[count];
            itemIds = new short[count];
            itemCounts = new byte[count];
            reputation = new short[count];
            expRewards = new short[count];
            descriptions = new String[count];
            extraNames = new String[count];
            groupIndexes = new byte[5][];
            styles = new byte[2][];
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                states[i] = 0;
                progress[i] = 0;
                thresholds[i] = stream.readInt();
                itemIds[i] = stream.readShort();
                itemCounts[i] = stream.readByte();
                reputation[i] = stream.readShort();
                expRewards[i] = stream.readShort();
                descriptions[i] = stream.readUTF();
                extraNames[i] = stream.readUTF();
            }
            for (byte gi = 0; gi < 5; gi++) {
                byte len = stream.readByte();
                groupIndexes[gi] = new byte[len];
                for (byte j = 0; j < len; j++) {
                    groupIndexes[gi][j] = stream.readByte();
                }
            }
            for (byte s = 0; s < 2; s++) {
                byte len = stream.readByte();
                styles[s] = new byte[len];
                for (byte j = 0; j < len; j++) {
                    styles[s][j] = stream.readByte();
                    System.out.println(new StringBuffer().append("style[").append(s).append("][").append(j).append("]=").append(styles[s][j]).toString());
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
        if (states[index] == 1) {
            return;
        }
        states[index] = (byte) newState;
        if (progress[index] < newProgress) {
            progress[index] = newProgress;
        }
        if (states[index] == 1) {
            anyUnlocked = true;
            ((GameMain) game).scriptScreen.fame += reputation[index];
            ((GameMain) game).scriptScreen.money += expRewards[index];
            if (((GameMain) game).scriptScreen.money > 9999999) {
                ((GameMain) game).scriptScreen.money = 9999999;
            }
            if (itemCounts[index] > 0) {
                GameData.addGoods(itemIds[index], (byte) itemCounts[index]);
            }
            progress[index] = thresholds[index];
            if (expRewards[index] > 0) {
                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97").append(expRewards[index]).append("\u4e24").toString()}, true);
            }
            if (itemCounts[index] > 0) {
                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97").append(itemCounts[index]).append("\u4e2a").append(GameData.getItem(itemIds[index]).name).toString()}, true);
            }
            ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97\u58f0\u671b").append(reputation[index]).toString()}, true);
            ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", new StringBuffer().append("\u83b7\u5f97\u6210\u5c31:").append(names[index]).toString()}, true);
        }
    }

    public final void checkGroup(int groupIndex, int value) {
        for (int i = 0; i < styles[groupIndex].length; i++) {
            if (states[styles[groupIndex][i]] == 0) {
                updateAchievement((int) styles[groupIndex][i], (byte) (value >= thresholds[styles[groupIndex][i]] ? 1 : 0), value);
            }
        }
        anyUnlocked = false;
    }
}
