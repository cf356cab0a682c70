package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectUtils;

/**
 * Static helpers and shared settings of the game: random numbers, parsing, reading the data files,
 * loading images, drawing panels and digit strips, the sound setting, the SMS service state, the UI
 * colours and texts.
 */
public final class GameUtil {
    private static final Random rng = new Random();

    // ---- Settings read by the screens ----
    public static int volumeLevel = 5;          // sound volume 0..9
    public static int savedVolume = 5;          // volume to restore when the volume screen is cancelled
    public static boolean extendedMode = true;  // main menu with the QQ hall and "more games" entries
    public static int equipSlotCount = 4;       // equipment slots of a hero
    public static int escapeChance = 50;        // percent chance to flee a battle
    public static int overrideX = 0;            // main menu cursor position (0: the menu's own)
    public static int overrideY = 0;
    public static int defaultX = 0;             // position of the fixed text box, also of the menu cursor
    public static int defaultY = 0;
    public static int cursorStep = 20;          // row step of the menu cursor sprite
    public static int defaultSpeed = 30;        // frames a self-closing message stays
    public static int defaultRows = 3;          // rows of the fixed text box
    public static int[] textAnchor = {8, 4};    // talker name offset in the dialog box
    public static int[] layoutMargins = {8, 8, 24, 6}; // dialog text margins: left, right, top, bottom
    public static int textAreaWidth = 80;       // height of the dialog box (the system_25 picture)
    public static int frameSize = 24;           // width of the player sprite
    public static byte walkFrame = 4;           // animation action of walking, added to the facing
    public static int loadingFrame = 4;         // frames of the loading animation (< 0: without text)
    public static int extraCount = 0;           // frames of the extra bar picture, 0 for none
    public static boolean useAltEffect = false; // scene change effect 6 instead of 0

    // ---- State shared with the script ----
    public static int cameraX;
    public static int cameraY;
    public static int gameTick;
    public static int mode;
    public static int subMode;
    public static boolean skipFlag;
    public static byte curTheme;
    public static int[] colorTone = new int[3];
    public static DataInputStream mapStream;    // the file loadFile / loadIndexedFile opened last
    public static Sprite loadingBar;
    public static Sprite extraBar;
    public static Sprite pageButton;            // system_10: the 14x14 icons
    public static Sprite cpIdImage;

    // ---- Levelling ----
    public static int maxLevel = 100;
    /**
     * statTable has maxLevel+1 rows (levels 0..100); levelTable has four entries per level for
     * levels 0..99.
     */
    public static int[][] statTable = new int[maxLevel + 1][];  // per level: max HP gain, max MP gain
    public static int[] levelTable = new int[maxLevel << 2];    // per level: gains of stats 6..9
    public static Vector triggerList = new Vector();            // level rewards: int[]{goods id, 0 skill / 1 item, level, hero id}

    // ---- Colours ----
    public static int textColor = 0xFFFFFF;
    public static int accentColor = 0xFFFFFF;
    public static int panelColor = 0xA0102040;  // ARGB, for drawPanel
    public static int shadeColor = 0xC0000000;  // ARGB, darkens the screen
    public static int[] palette = {0xFFFFFF, 0x183060, 0x90A0C0}; // window border, fill, inner border (script "setcolor")
    public static int[] frameColors = {0xFFFFFF, 0x4060A0, 0x102040};

    // ---- SMS services ----
    public static boolean smsEnabled = true;
    public static byte[] serviceFlags = new byte[64]; // 1 for each service bought for good
    public static int smsMax = -1;                    // most services to buy, -1 for no limit
    public static int smsSent = 0;                    // services bought
    public static boolean needSetup = false;          // show the "limit reached" box
    public static String overrideMessage = null;      // text of that box instead of the smsMax property
    public static int tipIndex = -1;
    public static String cpIdValue = "0";             // number part of the property setCpId read
    public static String payTitle = "";               // text part of it: the name of the service

    // ---- Texts ----
    public static String[] messages = {
        "游戏载入中，请稍候……", "存档成功！", "无法存档！", "读取成功！", "读取失败！",
        "金钱不足！", "物品已满！", "无法使用！", "法力值不足！", "无效目标！",
        "无法行动！", "等级不足，无法装备", "职业错误，无法装备", "确认退出吗？", "此处无法存档！",
        "获得金钱", "获得物品", "队伍已满！", "短信功能尚未开启", "发送成功！",
        "发送失败！", "网络超时请稍后重试", "请进入游戏创建人物", "已到达等级上限！", "技能已修炼至最高等级！",
        "此存档为空，无法读取！"
    };
    public static String[] strings = {
        "新游戏", "继续游戏", "帮助", "关于", "设置", "退出", "状态", "装备", "物品",
        "技能", "成就", "系统", "购买", "出售", "确定", "取消", "物品已满！"
    };
    public static String[] messageTemplates = {
        "等级提升！", "获得经验：", "获得金钱：", "获得物品：", "领悟了新武功：", "得到了奖赏："
    };

    private static final int[] polyX = new int[4];
    private static final int[] polyY = new int[4];

    static {
        for (int level = 0; level <= maxLevel; level++) {
            // For example, level 40 gains 40 max HP and 16 max MP.
            statTable[level] = new int[] {20 + level / 2, 6 + level / 4};
        }
        for (int level = 0; level < maxLevel; level++) {
            // For example, level 40 gains 7, 6, 3 and 3 in stats 6..9.
            levelTable[level << 2] = 3 + level / 10;
            levelTable[(level << 2) + 1] = 2 + level / 10;
            levelTable[(level << 2) + 2] = 1 + level / 20;
            levelTable[(level << 2) + 3] = 1 + level / 20;
        }
    }

    // ---- Random numbers ----

    /** 0 <= result < n. */
    public static int randomInt(int n) {
        // n must be positive, or nextInt throws.
        return rng.nextInt(n);
    }

    /** lo <= result < hi. */
    public static int random(int lo, int hi) {
        // hi must be greater than lo.
        return lo + rng.nextInt(hi - lo);
    }

    /** -n < result < n. */
    public static int randomSigned(int n) {
        // Java's % keeps the sign of the dividend, so the result lies in -(n-1)..n-1. n must not
        // be 0.
        return rng.nextInt() % n;
    }

    /** A small offset for shaking the screen: -2..2. */
    public static int nextRandom() {
        return rng.nextInt() % 3;
    }

    // ---- Parsing ----

    public static int toInt(String s) {
        // This throws NumberFormatException on text that is not a number.
        return Integer.parseInt(s);
    }

    public static int parseIntRange(String s, int start, int end) {
        // end is exclusive.
        return Integer.parseInt(s.substring(start, end));
    }

    /** Splits text into the String[] groups a script line holds: commands at outer, words at inner. */
    public static Object[] splitArray(String text, char outer, char inner) {
        return PayUtil.split(text, outer, inner);
    }

    public static StringBuffer textBuffer(String text) {
        return new StringBuffer(text);
    }

    /** The number after "$$" at start (a '-' then digits, or digits), "" when there is none. */
    public static String readVarName(String text, int start) {
        int end = start;
        // Only one leading '-' is taken. A '-' with no digits after it gives "". For example,
        // "-12x" read from the '-' gives "-12".
        if (end < text.length() && text.charAt(end) == '-') {
            end++;
        }
        int digits = end;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > digits ? text.substring(start, end) : "";
    }

    /** The animation key of a skill animation id. */
    public static String formatKey(String id) {
        return id;
    }

    /**
     * Adds to triggers the step triggers written in text: entries separated by '|', each
     * "n;x1;y1;...;xn;yn;commands" with the commands as in a script line ('/' and ',').
     */
    public static void addToVector(String text, Vector triggers) {
        Object[] entries = splitArray(text, '|', ';');
        for (int i = 0; i < entries.length; i++) {
            String[] parts = (String[]) entries[i];
            // Word 0 is the count, words 1..2n are the coordinate pairs and the commands follow at
            // 1+2n. For example, "2;5;7;6;7;cmds" gives the pairs (5,7) and (6,7), with the
            // commands in parts[5].
            int count = toInt(parts[0]);
            Object[] pairs = new Object[count];
            for (int j = 0; j < count; j++) {
                short[] pair = new short[2];
                // Values outside the short range wrap.
                pair[0] = (short) toInt(parts[1 + (j << 1)]);
                pair[1] = (short) toInt(parts[2 + (j << 1)]);
                pairs[j] = pair;
            }
            triggers.addElement(new ScriptTrigger(pairs, splitArray(parts[1 + (count << 1)], '/', ',')));
        }
    }

    // ---- Reading the data files ----

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /** short count, then count shorts. */
    public static short[] readShortArray(DataInputStream in) throws IOException {
        // A negative count throws NegativeArraySizeException.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * A list of script commands: short count (0: null), then per command a byte word count and
     * the words (readString).
     */
    public static Object[] readObjects(DataInputStream in) throws IOException {
        int count = in.readShort();
        // A count of 0 or less gives null, not an empty array.
        if (count <= 0) {
            return null;
        }
        Object[] commands = new Object[count];
        for (int i = 0; i < count; i++) {
            // readByte is signed, so a word count above 127 is negative and the allocation throws.
            String[] words = new String[in.readByte()];
            for (int j = 0; j < words.length; j++) {
                words[j] = readString(in);
            }
            commands[i] = words;
        }
        return commands;
    }

    /** A command list (readObjects) as a cursor, null when empty. */
    public static ScriptCursor readCursor(DataInputStream in) throws IOException {
        Object[] commands = readObjects(in);
        return commands == null ? null : new ScriptCursor(commands);
    }

    /** short count, then count bytes. */
    public static byte[] readAttributes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        // readFully throws EOFException when the stream holds fewer bytes than the count.
        in.readFully(values);
        return values;
    }

    // ---- Files and images ----

    /** Opens a resource as mapStream (null when it is missing) and returns it. */
    public static DataInputStream loadFile(String path) {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        if (in == null) {
            logError("loadFile: no " + path);
        }
        // A missing file sets mapStream to null instead of leaving the previous stream.
        mapStream = in == null ? null : new DataInputStream(in);
        return mapStream;
    }

    /** Opens /dir/n.map as mapStream. */
    public static DataInputStream loadIndexedFile(String dir, int n) {
        // The leading slash is added only when missing. For example, "maps" with 3 gives
        // "/maps/3.map".
        return loadFile((dir.charAt(0) == '/' ? dir : "/" + dir) + "/" + n + ".map");
    }

    /** The PNG bytes of an image key: "system_18" is /system/18.png, a key without '_' is /key.png. */
    public static byte[] loadFrameBytes(String key, int index) {
        int p = key.indexOf('_');
        // The text after '_' is never read; the file number comes from index. So "system_18" with
        // index 5 opens /system/5.png. Keys without '_' ignore index.
        String path = p < 0 ? "/" + key + ".png" : "/" + key.substring(0, p) + "/" + index + ".png";
        try {
            return readResource(path);
        } catch (Exception e) {
            logError("loadFrameBytes:" + path + " " + e);
            return null;
        }
    }

    /** The whole content of a resource of the game. */
    public static byte[] readResource(String path) throws IOException {
        // For a missing path getResourceAsStream returns null, so the read throws
        // NullPointerException, which loadFrameBytes catches like any other Exception.
        InputStream in = GameUtil.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            logError("loadImage:" + path + " " + e);
            return null;
        }
    }

    public static void logError(String message) {
        System.out.println(message);
    }

    // ---- Drawing ----

    public static int measureText(String text) {
        return BaseScreen.measureText(text);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        BaseScreen.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fills a rectangle with an ARGB colour (translucent below alpha 0xFF). */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int argb) {
        // The corner arrays are shared statics, overwritten on every call.
        polyX[0] = x;
        polyY[0] = y;
        polyX[1] = x + w;
        polyY[1] = y;
        polyX[2] = x + w;
        polyY[2] = y + h;
        polyX[3] = x;
        polyY[3] = y + h;
        // DirectGraphics.fillPolygon takes an ARGB colour and honours its alpha, which
        // Graphics.fillRect would ignore.
        DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, argb);
    }

    /** A window in the colours of a palette: translucent fill colors[1], border colors[0], inner border colors[2]. */
    public static void drawWindow(Graphics g, int x, int y, int w, int h, int[] colors) {
        // Palette entries are RGB, so the OR gives alpha 0xC0. For example, 0x183060 becomes
        // 0xC0183060.
        drawPanel(g, x, y, w, h, colors[1] | 0xC0000000);
        g.setColor(colors[0]);
        // w-1 and h-1 keep the outline within w by h pixels; the inner border is inset by one
        // pixel on each side.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Draws text with the glyphs of a digit strip: glyph i is the character '0' + i
     * ("0123456789:;<", ':' the fraction bar).
     */
    public static void drawNumberText(Graphics g, Image strip, String text, int x, int y, int cw, int ch, int anchor) {
        // Every glyph takes cw pixels. For example, "123" with cw 6 is 18 wide, and a RIGHT anchor
        // moves x left by 18.
        int width = text.length() * cw;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - '0';
            // A character below '0' or past the strip's end is skipped but still takes its cell. A
            // '-' (glyph -3) leaves a blank cell.
            if (glyph >= 0 && glyph * cw < strip.getWidth()) {
                g.setClip(x + i * cw, y, cw, ch);
                // The strip is shifted left by glyph*cw so that the clip shows only that glyph.
                g.drawImage(strip, x + i * cw - glyph * cw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The callers (the game menu's cards, the battle panels) draw on after it without setting a clip
        g.setClip(0, 0, 240, 320);
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int cw, int ch, int anchor) {
        drawNumberText(g, strip, String.valueOf(value), x, y, cw, ch, anchor);
    }

    /** "value/max" in a digit strip, left edge at x. */
    public static void drawFractionText(Graphics g, Image strip, String value, String max, int x, int y, int cw, int ch) {
        // ':' is glyph 10, so the strip needs at least 11 cells.
        drawNumberText(g, strip, value + ":" + max, x, y, cw, ch, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawBar(Graphics g, Image strip, int value, int max, int x, int y, int cw, int ch) {
        drawFractionText(g, strip, String.valueOf(value), String.valueOf(max), x, y, cw, ch);
    }

    /**
     * Draws a number with the frames of a loaded digit sprite (frames 0-9 the digits, 10 the sign);
     * sign: put frame 10 first; leftAlign: x is the left edge, else the right edge.
     */
    public static void drawImageFrame(Graphics g, String key, int x, int y, int value, boolean sign, boolean leftAlign) {
        Sprite digits = GameData.getImage(key);
        if (digits == null) {
            return;
        }
        String text = String.valueOf(value);
        int w = digits.getWidth();
        if (!leftAlign) {
            // The sign takes one more digit width when right-aligned.
            x -= (text.length() + (sign ? 1 : 0)) * w;
        }
        if (sign) {
            digits.drawFrame(g, 10, x, y);
            x += w;
        }
        for (int i = 0; i < text.length(); i++) {
            digits.drawFrame(g, text.charAt(i) - '0', x + i * w, y);
        }
    }

    /** Draws the icon of the goods' type (pageButton frames) at the row start; returns its x, y, w, h. */
    public static int[] layoutItem(Graphics g, int x, int y, Goods goods) {
        int[] rect = {x, y, 0, 0};
        if (pageButton != null) {
            int type = goods.type;
            // Types 0-9 map to themselves, 10-19 to type-2, 20-29 to 13 and 30 or more to 14. For
            // example, 12 maps to 10, while 17 maps to 15 and is drawn as 14.
            int icon = type < 10 ? type : type < 20 ? type - 2 : type < 30 ? 13 : 14;
            rect[0] = x + 2;
            // The icon is centred vertically in a row GameConstants.paddedUnit high.
            rect[1] = y + (GameConstants.paddedUnit - pageButton.getHeight()) / 2;
            rect[2] = pageButton.getWidth();
            rect[3] = pageButton.getHeight();
            pageButton.drawFrame(g, icon > 14 ? 14 : icon, rect[0], rect[1]);
        }
        return rect;
    }

    /** The volume window: nine bars, lit up to volumeLevel. */
    public static void drawVolumeSetting(Graphics g, int x, int y) {
        int left = x + 30;
        int top = y + 124;
        g.setClip(0, 0, 240, 320);
        drawWindow(g, left, top, 180, 72, palette);
        g.setColor(textColor);
        BaseScreen.drawText(g, "音量", left + 90, top + 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 9; i++) {
            // Bar i is 8+3i high with all bottoms at top+64. For example, bar 8 is 32 high and
            // starts at top+32; the last bar ends at left+157, inside the 180-wide window.
            int barH = 8 + i * 3;
            int barX = left + 19 + i * 16;
            int barY = top + 64 - barH;
            // A volumeLevel of 0 outlines every bar; 9 or more fills all nine.
            if (i < volumeLevel) {
                g.fillRect(barX, barY, 10, barH);
            } else {
                // Both sizes are one less, so the outline covers the same pixels as a filled bar.
                g.drawRect(barX, barY, 9, barH - 1);
            }
        }
    }

    /** Fills a menu group with entries named labels (category: the group an entry opens). */
    public static void buildMenu(Vector entries, String[] labels, String[] descriptions, int[] groups) {
        entries.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            // The entry id is the index in labels. When descriptions or groups are given, they
            // must be at least as long as labels.
            Goods entry = new Goods(i, (byte) 0, labels[i], descriptions == null ? null : descriptions[i], (short) 0, null, null);
            if (groups != null) {
                entry.category = (byte) groups[i];
            }
            entries.addElement(entry);
        }
    }

    // ---- Touch ----

    /** The right soft key corner. */
    public static boolean isInRegion(int x, int y) {
        // The layout is fixed at 240x320: the right 48 pixels of the bottom 20 rows.
        return x >= 192 && y >= 300;
    }

    /** The left soft key corner. */
    public static boolean hitTestExit(int x, int y) {
        return x < 48 && y >= 300;
    }

    /** The virtual keys of a 3x3 grid: 0 left, 1 right, 2 up, 3 down, 4 centre; -1 in a corner. */
    public static int buttonAt(int x, int y) {
        // Integer division maps 0..239 to columns 0..2 and 0..319 to rows 0..2. For example, x=160
        // falls in column 2.
        int col = x * 3 / 240;
        int row = y * 3 / 320;
        if (row == 1) {
            return col == 0 ? 0 : col == 2 ? 1 : 4;
        }
        if (col == 1) {
            return row == 0 ? 2 : 3;
        }
        // The four corner cells, where row and column are both 0 or 2.
        return -1;
    }

    // ---- Sound setting ----

    /** save: stores the sound switch and volumeLevel; else reads volumeLevel back (RMS "SetInfo8"). */
    public static void applySoundSetting(boolean save, Config game, int soundOn) {
        try {
            RecordStore store = RecordStore.openRecordStore("SetInfo8", true);
            if (save) {
                // The record holds byte 0 for the sound switch and byte 1 for volumeLevel. Record
                // id 1 is the first record added to a new store.
                byte[] data = {(byte) soundOn, (byte) volumeLevel};
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // Only the volume is read back here; byte 0 is not.
                volumeLevel = data[1];
                savedVolume = volumeLevel;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logError("applySoundSetting:" + e);
        }
    }

    // ---- SMS services ----

    /** Reads a property value "number" or "number,name" into cpIdValue and payTitle. */
    public static void setCpId(String value) {
        int comma = value.indexOf(',');
        // For example, "12345, Name" gives "12345" and "Name".
        cpIdValue = (comma < 0 ? value : value.substring(0, comma)).trim();
        payTitle = comma < 0 ? "" : value.substring(comma + 1).trim();
    }

    /** save: writes data as record 1 of the record store; else reads that record back into data. */
    public static void syncRecord(String name, byte[] data, boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (save) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] stored = store.getRecord(1);
                // A shorter stored record leaves the rest of data unchanged; a longer one is cut
                // to data's length.
                System.arraycopy(stored, 0, data, 0, Math.min(stored.length, data.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logError("syncRecord " + name + ":" + e);
        }
    }

    /** save: writes serviceFlags to RMS "SmsInfo8"; else reads them back. Counts the bought ones into smsSent. */
    public static void syncServiceFlags(boolean save) {
        syncRecord("SmsInfo8", serviceFlags, save);
        // The count is rebuilt after both saving and loading.
        smsSent = 0;
        for (int i = 0; i < serviceFlags.length; i++) {
            if (serviceFlags[i] != 0) {
                smsSent++;
            }
        }
    }

    /** Reloads the bought services; show: asks for the limit box when smsMax is reached. */
    public static void refreshSms(boolean show) {
        syncServiceFlags(false);
        // smsMax -1 means no limit, so the box is never asked for.
        if (show && smsMax != -1 && smsSent >= smsMax) {
            needSetup = true;
        }
    }

    /** Script "savevar": sets the flag of service index, kept in RMS when persist. */
    public static void setBgm(boolean persist, int index, int value) {
        // index must be 0..63, and the value is cut to a byte. Without persist, a later refreshSms
        // reload of an existing record overwrites the flag.
        serviceFlags[index] = (byte) value;
        if (persist) {
            syncServiceFlags(true);
        }
    }
}
