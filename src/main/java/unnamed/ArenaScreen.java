/*
 * Runs an online arena as a state machine on `state`: 0 waits for a server reply, 1 is a
 * five-entry menu, 2 shows the player's uploaded profile, 3 browses opponents with `subState`
 * choosing list or detail, 5 plays battle text, 6 shows the result and 7 the fame title. Key
 * releases start forum-client requests and move to state 0 with a `returnState`. notifyInfo later
 * raises `responseReady` and refreshes `players` or `userInfo`, and update then returns to
 * `returnState` or times out. Fights are decided locally from both sides' comma-separated stats,
 * with money and fame taken from the game's script screen and hero.
 */
package unnamed;

import Engine.Midlet;

import PribeNex.InfoListener;
import PribeNex.PlayerInfo;
import PribeNex.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ArenaScreen extends BaseScreen implements InfoListener {

    // ── Connection & display ──
    private PribeNex.PribeNex forum = null;
    /**
     * Filled by the constructor from the "cpid ", "gameid " and "channel " entries of
     * /olconfig.bin, and otherwise left empty. init hands cpId and gameId to Integer.parseInt when
     * it builds the forum client, so both must hold digits by then or init throws
     * NumberFormatException. channel is passed on as text.
     */
    private String cpId = "";
    private String gameId = "";
    private String channel = "";
    /**
     * Names shown on the battle intro banner. Both are set while battleLines is built for a new
     * fight: the own nickname comes from the client's profile and the opponent's from players.
     * Each falls back to a fixed word when the nickname is empty or its lookup throws.
     */
    private String selfName = "";
    private String oppName = "";

    // ── Animations ──
    private SpriteAnimation battleAnim = null;
    /**
     * Menu and list cursor. update advances it in the waiting state, the menu and the list view of
     * state 3, and render draws its current frame beside the selected entry. battleAnim, above, is
     * advanced only while a fight plays in state 5.
     */
    private SpriteAnimation cursorAnim = null;

    // ── State ──
    public int state = 0;
    /**
     * State that the waiting state 0 moves to once a reply is in or the wait times out. Every
     * request sets it together with state = 0. notifyInfo also reads it, with subState and
     * opponentIndex, to decide whether a reply is the one the screen is waiting for.
     */
    private int returnState = 0;
    /**
     * Selected entry of the state 1 menu, 0 to 4, wrapping at both ends. Its values run the same
     * actions as the ids of onMenuSelect, so the two must stay in step.
     */
    private int menuIndex = 0;
    /**
     * How many battle lines are revealed. It starts at 1 so the first line shows as soon as the
     * intro ends. update adds one every 76 ticks, and the fight is over when the value reaches the
     * line count plus one.
     */
    private int textPage = 1;
    /**
     * Ticks since the last line reveal in state 5. It is reset to 0 at each reveal and when a
     * fight starts.
     */
    private int frameCounter = 0;
    /**
     * Raised by update when the last battle line has had its time. The next tick clears it, moves
     * to state 6 and rolls the reward.
     */
    private boolean textDone = false;
    /**
     * Signal from notifyInfo to update. Each request clears it before the screen enters a wait.
     * notifyInfo raises it only for the reply that the current combination of returnState,
     * subState and opponentIndex expects, and update then leaves the wait or changes the state 3
     * panel.
     */
    private boolean responseReady = false;
    /**
     * Holds the value uploadUserData returned for a menu upload. When a success reply later
     * arrives while the menu is shown, a true value makes notifyInfo store the titles in the
     * record store and then clears the flag, so one upload saves once.
     */
    private boolean uploadPending = false;
    /**
     * Outcome of the last fight, drawn by render and read by the result keys. Only a win offers
     * upload and collection; a loss offers just the way back to the list.
     */
    private boolean battleWon = false;
    /**
     * Set when the challenge entry is chosen while logged in but with no profile loaded. The
     * profile reply (message 2) clears it and starts the player-list request, so one menu choice
     * makes two requests in sequence.
     */
    private boolean fetchingProfile = false;
    // True while the key held was pressed when the script was busy (e.g. to close its message):
    // its release is the script's, not the arena's.
    private boolean keyForScript = false;
    /**
     * When true, challenges neither check nor take money, and the result screen shows a bare win
     * message without payout. The menu back key then clears this flag and calls exitArena on the
     * game instead of queueing a stage command.
     */
    public boolean freeMode = false;
    /**
     * Row of battleTexts used by the current fight. Wins draw it with GameUtil.random(0, 5) and
     * losses with GameUtil.random(6, 10), so the file's lines are split between win and loss
     * scripts by their position.
     */
    private int textIndex = 0;
    /**
     * First battle line drawn. It starts at 0 for each fight. render moves it to the line that
     * overflowed the text panel, so the panel restarts from that line and earlier lines scroll
     * away.
     */
    private int textStart = 0;
    /**
     * Update ticks spent in the waiting state. It is reset whenever the wait ends, by reply or by
     * timeout.
     */
    private int timeoutCounter = 0;
    /**
     * Cursor row in the visible part of the opponent list, 0 to 3. The player it points at is
     * players[selectedRow + pageOffset].
     */
    private int selectedRow = 0;
    /**
     * Index into players of the opponent being viewed or fought, or -1 for none. notifyInfo treats
     * a state 3 reply as opponent-related only while it is not -1, and every return to the list
     * resets it.
     */
    private int opponentIndex = -1;
    /**
     * Index of the first player shown in the four-row list. It changes only when the cursor is
     * pushed past the top or bottom row.
     */
    private int pageOffset = 0;
    /**
     * Panel inside state 3: 0 is the player list, 1 the opponent detail view, 2 a word-wrapped
     * text panel with two labels, and 3 draws only the background.
     */
    private int subState = 0;
    /**
     * Stake for the chosen opponent, set from its level when its detail view opens, as the larger
     * of 100 and level * level / 5. The fight deducts it unless freeMode is set, and a collected
     * win adds back twice as much.
     */
    private int betCost = 0;
    /**
     * Render frames since the fight started. render itself counts it, so the name banner lasts 49
     * paints, however fast they come, before the text panel replaces it.
     */
    private int introTicks = 0;
    /**
     * Scroll step of the profile and opponent detail views, kept between 0 and maxScroll by the
     * key handlers. Each step moves the rows 25 px up.
     */
    private int infoScroll = 0;
    /**
     * Shared by all instances and set back to 10 by each constructor. Ten steps of 25 px lift the
     * last profile row from y 405 to y 155, inside the 30 to 310 clip band.
     */
    private static int maxScroll = 10;

    // ── Data ──
    private String[] battleLines = null;
    /**
     * Last player list taken from the forum client. Each list reply (message 4) replaces it. The
     * list and detail views and the fight read it by index, so opponentIndex means something only
     * for the list it was chosen from.
     */
    private PlayerInfo[] players = null;
    /**
     * Own profile shown in state 2. It is taken from the client when cached, refreshed by a
     * successful profile reply and set to null by a failed one, which makes state 2 show the
     * not-logged-in message.
     */
    private UserInfo userInfo = null;
    /**
     * Static, so the last constructed screen's midlet is the one init passes to the forum client
     * and to Display.getDisplay.
     */
    private static Midlet midlet;
    /**
     * Arena images loaded by init and dropped by release. render draws them without null checks,
     * except for groundImage, so it needs init to have run and the images to have loaded.
     */
    private Image mapImage = null;
    private Image frameImage = null;
    private Image barImage = null;
    private Image footerImage = null;
    private Image groundImage = null;
    private Image arrowImage = null;
    /**
     * Battle scripts from /pkTalk.bin, one per line of the file. Each is an array of text lines
     * that may hold the #A and #B name markers. Ten slots fix the number of scripts, and unread
     * slots stay null.
     */
    private String[][] battleTexts = new String[10][];
    /**
     * Rows of /award.bin. Column 0 of each row is a threshold compared with a roll of 1 or more,
     * and the other columns are item ids; one of them is drawn at random from the chosen row.
     */
    private int[][] rewardTable = null;
    /**
     * Items won by the last fight, read up to the first -1. update resets all ten slots to -1 and
     * fills only slot 0. The result screen, the back key and the upload reply all stop at the
     * first -1.
     */
    private int[] rewardItems = new int[10];
    /**
     * Seven title slots, each holding the placeholder until earned. Only slot 0 is ever written:
     * from fame, and also by the opponent detail view, which puts the opponent's title there.
     * Every upload path recomputes slot 0 from fame before building its payload, so that borrowed
     * value is not sent.
     */
    private String[] achievements = {"？？？", "？？？", "？？？", "？？？", "？？？", "？？？", "？？？"};

    /**
     * Reads the online settings and both data tables. Images, animations and the network client
     * wait for init.
     */
    public ArenaScreen(Midlet midlet) {
        // maxScroll is static, so each new screen resets it for every instance.
        maxScroll = 10;
        String configPath = "/olconfig.bin";
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(configPath);
            // One read into a 4096-byte buffer. A longer file is cut off. The bytes the read
            // leaves untouched stay zero and are decoded as well, after the real text, where the
            // key searches below do not reach.
            byte[] buf = new byte[4096];
            try {
                is.read(buf);
                is.close();
                StringBuffer sbuf = new StringBuffer();
                sbuf.append((new String(buf, "UTF-8")));
                // Removes every CRLF pair, so an entry may be split or surrounded by line breaks.
                // A lone CR or LF would remain inside a value.
                while (sbuf.toString().indexOf("\r\n") != -1) {
                    int idx = sbuf.toString().indexOf("\r\n");
                    sbuf.delete(idx, idx + 2);
                }
                // Each value runs from the end of its key to the next ';' after it. Example: the
                // text "cpid 12;gameid 34;channel ab;" gives cpId "12", gameId "34" and channel
                // "ab".
                cpId = sbuf.toString().substring(sbuf.toString().indexOf("cpid ") + "cpid ".length(), sbuf.toString().indexOf(";", sbuf.toString().indexOf("cpid ") + "cpid ".length()));
                gameId = sbuf.toString().substring(sbuf.toString().indexOf("gameid ") + "gameid ".length(), sbuf.toString().indexOf(";", sbuf.toString().indexOf("gameid ") + "gameid ".length()));
                channel = sbuf.toString().substring(sbuf.toString().indexOf("channel ") + "channel ".length(), sbuf.toString().indexOf(";", sbuf.toString().indexOf("channel ") + "channel ".length()));
            } catch (Exception e) {
                System.err.println("readUTF Error:" + e.toString());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            System.err.println("help:" + e.toString());
        }
        // The tables load even when the config read fails, because these calls sit outside its
        // try.
        loadBattleTexts("/pkTalk.bin");
        loadRewardTable("/award.bin");
        // Assigns the static field through this, so all screens share the most recent midlet.
        this.midlet = midlet;
    }

    /**
     * Prepares the screen for display. It loads images and animations, resets the menu and battle
     * counters, builds a fresh forum client with the ids read by the constructor, and turns the
     * game's online mode on; release undoes each of these.
     */
    public final void init() {
        // A failed image load is swallowed and leaves that field and every field after it null.
        // Only groundImage is checked before drawing.
        try {
            mapImage = Image.createImage("/mappic/1000.png");
            frameImage = Image.createImage("/system/31.png");
            barImage = Image.createImage("/system/32.png");
            footerImage = Image.createImage("/system/33.png");
            arrowImage = Image.createImage("/system/13.png");
            groundImage = Image.createImage("/system/4_10.png");
        } catch (Exception e) {
        }
        // Resetting here means a re-entered arena starts on menu entry 0, with the battle text at
        // its first line and no stale reply flag.
        textPage = 1;
        frameCounter = 0;
        menuIndex = 0;
        textDone = false;
        responseReady = false;
        // a key still held when the script opens the arena (the one that closed its message) is not the arena's
        keyForScript = true;
        // Animation files are loaded on each init and released in release, so every init must be
        // paired with a release.
        battleAnim = new SpriteAnimation("/ani/505.sp2", "/ani/505", true);
        cursorAnim = new SpriteAnimation("/system/ani/2.sp2", "/system/ani/2", true);
        // Server and gateway addresses come from the application's properties. They are placed in
        // the client's static config before the client is constructed.
        PribeNex.Config.serverUrl = Midlet.readProperty("PribeNex-Server");
        PribeNex.Config.gatewayUrl = Midlet.readProperty("PribeNex-Gateway");
        // The client gets the midlet, its display and current displayable, the soft-key codes -6
        // and -7 (the values this screen treats as confirm and back), a 240 x 320 screen, the
        // parsed gameId and cpId, and channel. Empty or non-digit ids throw NumberFormatException
        // here.
        forum = new PribeNex.PribeNex(midlet, Display.getDisplay(midlet), Display.getDisplay(midlet).getCurrent(), -6, -7, 240, 320, Integer.parseInt(gameId), Integer.parseInt(cpId), channel);
        // Online mode stays on until release turns it off.
        game.setOnlineMode(true);

    }

    /**
     * Releases both animations, clears the images and the client, and turns online mode off. It
     * needs init to have run, since it calls release on the animations without null checks.
     */
    public final void release() {
        footerImage = null;
        mapImage = null;
        battleAnim.release();
        arrowImage = null;
        groundImage = null;
        battleAnim = null;
        barImage = null;
        frameImage = null;
        cursorAnim.release();
        cursorAnim = null;
        game.setOnlineMode(false);
        forum = null;

    }

    /**
     * Draws the screen for the current state, all at fixed 240 x 320 coordinates. Drawing also
     * writes data: states 2 and 7 set achievements[0] from fame, the detail view copies the
     * opponent's title into it, and the battle view counts introTicks and moves textStart.
     */
    public final void render(Graphics g) {
        switch (state) {
            // Waiting screen: background, top and bottom bars and a centred please-wait line,
            // shown until update leaves state 0.
            case 0:
                drawTiled(g, frameImage);
                drawTiledRow(g, barImage, 0, 0);
                drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                g.setColor(GameUtil.textColor);
                g.drawString("联网中，请稍候。。。", 120, 160 - Config.fontHeight / 2, 17);
                break;
            case 1:
                drawTiled(g, frameImage);
                drawTiledRow(g, barImage, 0, 0);
                drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                // A header sits under the top bar, then five 30 px entries at y 100, 130, 160, 190
                // and 220. Their order matches menuIndex 0 to 4 and the cursor's 30 px step.
                GameUtil.drawPanel(g, 0, barImage.getHeight(), 240, 30, GameUtil.panelColor);
                GameUtil.drawPanel(g, 45, 100, 150, 30, GameUtil.panelColor);
                GameUtil.drawPanel(g, 45, 130, 150, 30, GameUtil.panelColor);
                GameUtil.drawPanel(g, 45, 160, 150, 30, GameUtil.panelColor);
                GameUtil.drawPanel(g, 45, 190, 150, 30, GameUtil.panelColor);
                GameUtil.drawPanel(g, 45, 220, 150, 30, GameUtil.panelColor);

                g.setColor(GameUtil.textColor);
                g.drawString("QQ对战大厅", 120, barImage.getHeight() + 15 - Config.fontHeight / 2, 17);
                g.drawString("QQ社区", 120, 100 + 15 - Config.fontHeight / 2, 17);
                g.drawString("成就菜单", 120, 130 + 15 - Config.fontHeight / 2, 17);
                g.drawString("联网挑战", 120, 160 + 15 - Config.fontHeight / 2, 17);
                g.drawString("积分排行", 120, 190 + 15 - Config.fontHeight / 2, 17);
                g.drawString("上传成绩", 120, 220 + 15 - Config.fontHeight / 2, 17);
                // The cursor sits 25 px into the entry panels and 5 px below the entry's top. For
                // menuIndex 2 it is at x 70, y 165.
                cursorAnim.drawCurrentFrame(g, 45 + 20 + 5, 100 + 5 + (menuIndex * 30));
                g.setClip(0, 0, 240, 320);
                // Soft-key panels are (5 + charWidth) * 2 wide, room for a two-character label
                // with margins, placed bottom-left and bottom-right just above the screen edge.
                GameUtil.drawPanel(g, 0, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                g.setColor(GameUtil.textColor);
                g.drawString("确定", 5, 320 - Config.fontHeight - 10 + 5, 20);
                g.drawString("离开", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                break;
            case 2:
                drawTiled(g, frameImage);
                drawTiledRow(g, barImage, 0, 0);
                drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                g.setColor(GameUtil.textColor);

                // userInfo is null when no profile was cached or the last profile reply failed.
                // The panel then offers only the back label.
                if (userInfo == null) {
                    g.drawString("您尚未登录QQ社区", 120, 160 - Config.fontHeight / 2 - 25, 17);
                    g.drawString("请登录后重新尝试", 120, 160 - Config.fontHeight / 2, 17);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0, 240, 320);
                    GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("返回", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                } else {
                    // The player's hero is the active actor whose id is 1. Every actor before it
                    // is cast to Hero. If none matches, hero stays null, the first equipment check
                    // throws, and the catch draws the fallback.
                    Hero hero = null;
                    try {
                        for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                            if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                break;
                            }
                        }

                        // dataValue holds comma-terminated fields in upload order: attack,
                        // defense, hp, level, fame, four equipment ids, title. Example:
                        // "120,80,900,15,230,3,0,7,0,T," gives attack 120, defense 80, level 15
                        // and repute 230. The hp field is parsed only to step past it.
                        int temp = 0;
                        String str = userInfo.dataValue;
                        int attack = Integer.parseInt(str.substring(0, (str.indexOf(",", temp))));
                        temp = str.indexOf(",", temp) + ",".length();
                        int defense = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                        temp = str.indexOf(",", temp) + ",".length();
                        Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                        temp = str.indexOf(",", temp) + ",".length();
                        int level = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                        temp = str.indexOf(",", temp) + ",".length();
                        int repute = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));

                        // Picks one of ten titles from the local fame in bands of 100: above 900,
                        // 800, 700, 600, 500, 400, 300, 200 or 100, and 100 or less. Example: fame
                        // 650 is above 500, not above 800, above 600 and not above 700, so it gets
                        // the 601-700 title. The same ladder appears in state 7 and before each
                        // upload.
                        if (((GameMain) game).scriptScreen.fame > 500) {
                            if (((GameMain) game).scriptScreen.fame > 800) {
                                if (((GameMain) game).scriptScreen.fame > 900) {
                                    achievements[0] = "天人合一";
                                } else {
                                    achievements[0] = "超凡入圣";
                                }
                            } else {
                                if (((GameMain) game).scriptScreen.fame > 600) {
                                    if (((GameMain) game).scriptScreen.fame > 700) {
                                        achievements[0] = "威镇寰宇";
                                    } else {
                                        achievements[0] = "震古铄今";
                                    }
                                } else {
                                    achievements[0] = "举世无双";
                                }
                            }
                        } else {
                            if (((GameMain) game).scriptScreen.fame > 300) {
                                if (((GameMain) game).scriptScreen.fame > 400) {
                                    achievements[0] = "神功盖世";
                                } else {
                                    achievements[0] = "登峰造极";
                                }
                            } else {
                                if (((GameMain) game).scriptScreen.fame > 100) {
                                    if (((GameMain) game).scriptScreen.fame > 200) {
                                        achievements[0] = "一代宗师";
                                    } else {
                                        achievements[0] = "江湖侠少";
                                    }
                                } else {
                                    achievements[0] = "江湖虾米";
                                }
                            }

                        }

                        // The clip keeps scrolled rows between the two bars. Rows are 25 px apart
                        // from y 30, and all of them shift up by 25 * infoScroll. The equipment
                        // and title rows start below the screen and come into view as the player
                        // scrolls.
                        g.setClip(0, 30, 240, 280);
                        // sex and status index these arrays directly. A sex outside 0 to 2 or a
                        // status outside 0 to 1 throws, and the fallback is drawn instead.
                        String[] sexs = {"未知", "女", "男"};
                        String[] challengeStates = {"未挑战", "挑战中"};

                        g.drawString("昵称：" + userInfo.nickName, 5, 30 - 25 * infoScroll, 20);
                        g.drawString("性别：" + sexs[userInfo.sex], 5, 55 - 25 * infoScroll, 20);
                        g.drawString("年龄：" + userInfo.age, 125, 55 - 25 * infoScroll, 20);
                        g.drawString("最高分：" + userInfo.score, 5, 80 - 25 * infoScroll, 20);
                        g.drawString("挑战状态：" + challengeStates[userInfo.status], 5, 105 - 25 * infoScroll, 20);
                        g.drawString("胜场：" + userInfo.win, 5, 130 - 25 * infoScroll, 20);
                        g.drawString("负场：" + userInfo.lost, 105, 130 - 25 * infoScroll, 20);
                        g.drawString("荣誉点：" + userInfo.honor, 5, 155 - 25 * infoScroll, 20);
                        g.drawString("用户等级：" + level, 5, 180 - 25 * infoScroll, 20);
                        g.drawString("攻击力/防御力：" + attack + "/" + defense, 5, 205 - 25 * infoScroll, 20);
                        g.drawString("声望：" + repute, 5, 230 - 25 * infoScroll, 20);
                        g.drawString("用户装备：", 5, 255 - 25 * infoScroll, 20);

                        // An equipment id above 0 is shown by its item name from GameData, drawn
                        // through GameUtil.drawText, and the text colour is set again for the rows
                        // after it. An id of 0 or below shows a placeholder.
                        if (hero.equipment[0] > 0) {
                            GameUtil.drawText(g, GameData.getItem(hero.equipment[0]).name, 5, 280 - 25 * infoScroll);
                            g.setColor(GameUtil.textColor);
                        } else {
                            g.drawString("？？？？", 5, 280 - 25 * infoScroll, 20);
                        }
                        if (hero.equipment[1] > 0) {
                            GameUtil.drawText(g, GameData.getItem(hero.equipment[1]).name, 5, 305 - 25 * infoScroll);
                            g.setColor(GameUtil.textColor);
                        } else {
                            g.drawString("？？？？", 5, 305 - 25 * infoScroll, 20);
                        }
                        if (hero.equipment[2] > 0) {
                            GameUtil.drawText(g, GameData.getItem(hero.equipment[2]).name, 5, 330 - 25 * infoScroll);
                            g.setColor(GameUtil.textColor);
                        } else {
                            g.drawString("？？？？", 5, 330 - 25 * infoScroll, 20);
                        }
                        if (hero.equipment[3] > 0) {
                            GameUtil.drawText(g, GameData.getItem(hero.equipment[3]).name, 5, 355 - 25 * infoScroll);
                            g.setColor(GameUtil.textColor);
                        } else {
                            g.drawString("？？？？", 5, 355 - 25 * infoScroll, 20);
                        }
                        g.drawString("用户成就：", 5, 380 - 25 * infoScroll, 20);
                        g.drawString(achievements[0], 5, 405 - 25 * infoScroll, 20);

                        // Scroll arrows: the up arrow shows once the view is scrolled, and the
                        // down arrow until maxScroll. Each is clipped to a square one arrowImage
                        // height wide. The up arrow exposes the image's first height-wide part.
                        // The down arrow is drawn 1.5 heights left of its clip, so it exposes the
                        // image from one height to two heights in.
                        if (infoScroll > 0) {
                            g.setClip(230 - arrowImage.getHeight() / 2, 40 - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                            g.drawImage(arrowImage, 230 - arrowImage.getHeight() / 2, 40, 36);
                        }
                        if (infoScroll < maxScroll) {
                            g.setClip(230 - arrowImage.getHeight() / 2, 280, arrowImage.getHeight(), arrowImage.getHeight());
                            g.drawImage(arrowImage, 230 - arrowImage.getHeight() / 2 * 3, 280, 20);
                        }

                    } catch (Exception e) {
                        // Any failure in the block above (missing hero, malformed dataValue, index
                        // out of range) repaints the background over whatever was drawn. It then
                        // shows a message asking for an upload first. The back label below is
                        // drawn either way.
                        drawTiled(g, frameImage);
                        drawTiledRow(g, barImage, 0, 0);
                        drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                        g.setColor(GameUtil.textColor);
                        g.drawString("未找到用户信息", 120, 160 - Config.fontHeight / 2 - 25, 17);
                        g.drawString("请上传成绩后重试", 120, 160 - Config.fontHeight / 2, 17);
                    }
                    g.setClip(0, 0, 240, 320);
                    GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("返回", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                }
                break;
            case 3:
                drawTiled(g, frameImage);
                drawTiledRow(g, barImage, 0, 0);
                drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                if (subState == 0) {
                    GameUtil.drawPanel(g, 0, barImage.getHeight(), 240, 30, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 0, barImage.getHeight() + 30, 240, 30, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 20, 80, 200, 50, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 20, 130, 200, 50, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 20, 180, 200, 50, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 20, 230, 200, 50, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("联网挑战", 120, 25 - Config.fontHeight / 2, 17);
                    // The score line reads the client's cached profile directly rather than
                    // userInfo.
                    if (forum.getUserInfo() != null) {
                        g.drawString("我的分数：" + forum.getUserInfo().score, 5, 55 - Config.fontHeight / 2, 20);
                    } else {
                        g.drawString("我的分数： 您未登录QQ社区。", 5, 55 - Config.fontHeight / 2, 20);
                    }

                    // The list draws only when players has entries. Rows are 50 px panels from y
                    // 80, and the cursor sits at y 90 + 50 * selectedRow.
                    if (players != null && players.length != 0) {
                        cursorAnim.drawCurrentFrame(g, 50, 90 + (selectedRow * 50));

                        // Shows at most four players, starting at pageOffset. An index past the
                        // end throws inside the try, and that row shows the no-player placeholder
                        // instead. Example: 6 players with pageOffset 2 show indices 2 to 5.
                        for (int i = 0; i < players.length && i < 4; i++) {
                            int level = 0;
                            // Only the fourth field, level, is kept for the row's summary; the
                            // first three are parsed to step past them. A bad field, or a null
                            // player reaching the nickName lookup, sends the row to the
                            // placeholder.
                            try {
                                PlayerInfo player = players[i + pageOffset];
                                if (player != null) {
                                    int temp = 0;
                                    String str = player.dataValue;
                                    Integer.parseInt(str.substring(0, (str.indexOf(",", temp))));
                                    temp = str.indexOf(",", temp) + ",".length();
                                    Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                    temp = str.indexOf(",", temp) + ",".length();
                                    Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                    temp = str.indexOf(",", temp) + ",".length();
                                    level = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                }

                                g.drawString(players[i + pageOffset].nickName, 60, 95 + (i * 50) - Config.fontHeight / 2, 20);

                                String[] sexs = {"未知", "女", "男"};
                                g.drawString(sexs[players[i + pageOffset].sex] + " " + level + "级 " + players[i + pageOffset].score + "分", 60, 95 + (i * 50) + 20 - Config.fontHeight / 2, 20);
                            } catch (Exception e) {
                                g.drawString("无玩家上传", 60, 95 + (i * 50) - Config.fontHeight / 2, 20);
                            }
                        }
                    }
                    // Footer image anchored at its bottom centre (anchor 33) on the screen's
                    // bottom edge.
                    g.drawImage(footerImage, 120, 320, 33);
                    g.setClip(0, 0, 240, 320);
                    GameUtil.drawPanel(g, 0, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    // The left label opens the selected player's details and the right label goes
                    // back to the menu, matching keys -6/8 and -7 in the list.
                    g.drawString("详情", 5, 320 - Config.fontHeight - 10 + 5, 20);
                    g.drawString("返回", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                } else if (subState == 1) {
                    drawTiled(g, frameImage);
                    drawTiledRow(g, barImage, 0, 0);
                    drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                    g.setColor(GameUtil.textColor);
                    try {
                        // Parses all ten fields of the opponent's dataValue. The title field lands
                        // in achievements[0], so while this view is shown that slot holds the
                        // opponent's title.
                        PlayerInfo opponent = players[opponentIndex];
                        if (opponent != null) {
                            int temp = 0;
                            String str = opponent.dataValue;
                            int attack = Integer.parseInt(str.substring(0, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int defense = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int hp = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int level = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int fame = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int item1 = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int item2 = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int item3 = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            int item4 = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                            temp = str.indexOf(",", temp) + ",".length();
                            achievements[0] = str.substring(temp, (str.indexOf(",", temp)));
                            // A shorter clip than the profile view's leaves room under the rows
                            // for the stake line at y 260.
                            g.setClip(0, 30, 240, 230);
                            String[] sexs = {"未知", "女", "男"};
                            g.drawString("昵称：" + players[opponentIndex].nickName, 5, 30 - 25 * infoScroll, 20);
                            g.drawString("年龄：" + players[opponentIndex].age, 5, 55 - 25 * infoScroll, 20);
                            g.drawString("性别：" + sexs[players[opponentIndex].sex], 125, 55 - 25 * infoScroll, 20);
                            g.drawString("最高分：" + players[opponentIndex].score, 5, 80 - 25 * infoScroll, 20);
                            g.drawString("所属地：" + players[opponentIndex].city, 5, 105 - 25 * infoScroll, 20);
                            g.drawString("攻击/防御：" + attack + "/" + defense, 5, 130 - 25 * infoScroll, 20);
                            g.drawString("生命：" + hp, 5, 155 - 25 * infoScroll, 20);
                            g.drawString("角色等级：" + level, 5, 180 - 25 * infoScroll, 20);
                            g.drawString("声望：" + fame, 5, 205 - 25 * infoScroll, 20);
                            g.drawString("用户装备：", 5, 230 - 25 * infoScroll, 20);
                            if (item1 > 0) {
                                GameUtil.drawText(g, GameData.getItem(item1).name, 5, 255 - 25 * infoScroll);
                                g.setColor(GameUtil.textColor);
                            } else {
                                g.drawString("？？？？", 5, 255 - 25 * infoScroll, 20);
                            }
                            if (item2 > 0) {
                                GameUtil.drawText(g, GameData.getItem(item2).name, 5, 280 - 25 * infoScroll);
                                g.setColor(GameUtil.textColor);
                            } else {
                                g.drawString("？？？？", 5, 280 - 25 * infoScroll, 20);
                            }
                            if (item3 > 0) {
                                GameUtil.drawText(g, GameData.getItem(item3).name, 5, 305 - 25 * infoScroll);
                                g.setColor(GameUtil.textColor);
                            } else {
                                g.drawString("？？？？", 5, 305 - 25 * infoScroll, 20);
                            }
                            if (item4 > 0) {
                                GameUtil.drawText(g, GameData.getItem(item4).name, 5, 330 - 25 * infoScroll);
                                g.setColor(GameUtil.textColor);
                            } else {
                                g.drawString("？？？？", 5, 330 - 25 * infoScroll, 20);
                            }
                            g.drawString("角色成就：", 5, 355 - 25 * infoScroll, 20);
                            g.drawString(achievements[0], 5, 380 - 25 * infoScroll, 20);

                        }

                        g.setClip(0, 0, 240, 320);
                        // The stake line appears only when the fight will cost money; in freeMode
                        // the fight is free.
                        if (!freeMode) {
                            g.drawString("需要花费挑战费" + betCost + "两", 120, 260, 17);
                        }
                        // Same arrow logic and clips as the profile view.
                        if (infoScroll > 0) {
                            g.setClip(230 - arrowImage.getHeight() / 2, 40 - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                            g.drawImage(arrowImage, 230 - arrowImage.getHeight() / 2, 40, 36);
                        }
                        if (infoScroll < maxScroll) {
                            g.setClip(230 - arrowImage.getHeight() / 2, 280, arrowImage.getHeight(), arrowImage.getHeight());
                            g.drawImage(arrowImage, 230 - arrowImage.getHeight() / 2 * 3, 280, 20);
                        }
                    } catch (Exception e) {
                    }

                    // The left label starts the fight and the right label returns to the list,
                    // handled by -6/8 and -7 in the detail view.
                    GameUtil.drawPanel(g, 0, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("挑战", 5, 320 - Config.fontHeight - 10 + 5, 20);
                    g.drawString("返回", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                } else if (subState == 2) {
                    drawTiled(g, frameImage);
                    drawTiledRow(g, barImage, 0, 0);
                    drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());

                    // Word-wraps a fixed message one character at a time from (5, 10). A backslash
                    // followed by 'n' starts a new line, and both characters are skipped.
                    // Otherwise, after a character is drawn, the line wraps once the next
                    // character would start past x 230.
                    int currentX = 5;
                    int currentY = 10;
                    int boundsWidth = 240 - 2 * 5;
                    g.setColor(GameUtil.textColor);
                    String msg = "上古剑魂附体，立刻功力大增，本次决斗中增加1000血500攻300防，越级挑战胜率大增！只需资费2元,需发送1条短信,2元/条(不含通信费)";
                    for (int index = 0; index < msg.length(); index++) {
                        g.drawChar(msg.charAt(index), currentX, currentY, 20);
                        if (index < msg.length() - 2 && msg.charAt(index + 1) == '\\' && msg.charAt(index + 2) == 'n') {
                            currentX = 5;
                            currentY += Config.fontHeight;
                            index += 2;
                        } else if (currentX + Config.charWidth > boundsWidth) {
                            currentX = 5;
                            currentY += Config.fontHeight;
                        } else {
                            currentX += Config.charWidth;
                        }
                    }

                    // These two panels are narrower than the soft-key panels on the other screens:
                    // charWidth * 2 + 4 wide and fontHeight + 4 tall.
                    GameUtil.drawPanel(g, 0, 320 - Config.fontHeight - 4, Config.charWidth * 2 + 4, Config.fontHeight + 4, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 240 - Config.charWidth * 2 - 4, 320 - Config.fontHeight - 4, Config.charWidth * 2 + 4, Config.fontHeight + 4, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("购买", 2, 320 - Config.fontHeight - 4 + 5, 20);
                    g.drawString("挑战", 240 - Config.charWidth * 2 - 2, 320 - Config.fontHeight - 4 + 5, 20);
                } else if (subState == 3) {
                }
                break;
            // Battle view: the map, the battle animation at the screen centre and a text panel in
            // the lower half.
            case 5:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(mapImage, 0, 0, 20);
                battleAnim.drawCurrentFrame(g, 120, 160);
                GameUtil.drawPanel(g, 0, 160, 240, 160, GameUtil.panelColor);
                // introTicks counts paints. The first 49 paints show a banner with both names, and
                // after that the battle lines appear.
                introTicks++;
                if (introTicks < 50) {
                    // Red names flank the centred versus word. The own name is anchored top-right
                    // (24) 30 px left of centre, and the opponent's top-left (20) 30 px right of
                    // centre. The second setColor is white.
                    g.setColor(255 << 16);
                    g.drawString(selfName, 120 - 30, 180, 24);
                    g.drawString(oppName, 120 + 30, 180, 20);
                    g.setColor(255 << 16 | 255 << 8 | 255);
                    g.drawString("对战", 120, 180, 17);
                    g.drawString("比武开始", 120, 230, 17);
                } else {
                    if (groundImage != null) {
                        g.drawImage(groundImage, 0, 160, 36);
                    }
                    // From here, drawing is clipped to the lower half, y 160 to 320, so text that
                    // runs past it is cut.
                    g.setClip(0, 160, 240, 160);

                    int currentX = 5;
                    int currentY = 0;
                    // Characters per text row are 230 / charWidth. With charWidth 12 that is 19,
                    // so the 25th visible character of a line (index 24) lands in row 1, column 5.
                    int boundsWidth = 230 / Config.charWidth;
                    int boundsHeight = 160;
                    int startY = 160 + 5;
                    // Draws lines textStart up to textPage - 1, so each reveal in update adds one
                    // line below the ones already shown.
                    for (int page = textStart; page < battleTexts[textIndex].length; page++) {
                        if (page >= textPage) {
                            break;
                        }

                        // skipChars counts the marker characters consumed so far. index therefore
                        // counts only visible characters, and the grid position ignores markers.
                        // The markers come from the name substitution: backslash-c before a name
                        // and backslash-b after it.
                        int skipChars = 0;
                        for (int index = 0; index < battleLines[page].length() - skipChars; index++) {
                            // "\b" switches to the normal colour, "\c" to red
                            if (battleLines[page].charAt(index + skipChars) == '\\') {
                                // The two marker characters are consumed, and the character after
                                // them is drawn in this same iteration, in the newly set colour.
                                int markerPos = index + skipChars;
                                skipChars += 2;
                                if (battleLines[page].charAt(markerPos + 1) == 'b') {
                                    g.setColor(GameUtil.textColor);
                                } else if (battleLines[page].charAt(markerPos + 1) == 'c') {
                                    g.setColor(255 << 16);
                                }
                            }
                            g.drawChar(battleLines[page].charAt(index + skipChars), currentX + (index % boundsWidth) * Config.charWidth, startY + (index / boundsWidth) * Config.fontHeight + currentY, 20);

                            // After a line's last character, currentY moves down by the rows that
                            // line used. A 25-character line at 19 per row adds two font heights.
                            if (index + skipChars == battleLines[page].length() - 1) {
                                currentY += (index / boundsWidth + 1) * Config.fontHeight;
                            }

                            // When the stacked lines pass 150 px, the next line starts at the
                            // panel's top again and textStart becomes this line. The next paint
                            // then begins from it, and the earlier lines are gone.
                            if (currentY > boundsHeight - 10) {
                                currentY = 0;
                                textStart = page;
                            }
                        }
                    }
                }
                break;
            case 6:
                // Win screen. Outside freeMode it lists the payout and the drawn items and offers
                // upload (left) or a return to the arena list (right).
                if (battleWon) {
                    drawTiled(g, frameImage);
                    drawTiledRow(g, barImage, 0, 0);
                    drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                    if (!freeMode) {
                        GameUtil.drawPanel(g, 0, 70, 240, 30, GameUtil.panelColor);
                        GameUtil.drawPanel(g, 0, 110, 240, 100, GameUtil.panelColor);
                        g.setColor(GameUtil.textColor);
                        g.drawString("挑战" + oppName + "成功", 120, 85 - Config.fontHeight / 2, 17);
                        g.drawString("金钱：", 60, 120, 20);
                        // The payout shown is twice the stake, the amount later added on
                        // collecting; a 180 stake shows 360.
                        g.drawString(betCost * 2 + "两", 90, 140, 20);
                        g.drawString("物品：", 60, 160, 20);
                        // Items are listed 25 px apart until the first -1 slot. With only slot 0
                        // filled, that is one line.
                        for (int i = 0; i < rewardItems.length && rewardItems[i] != -1; i++) {
                            GameUtil.drawText(g, GameData.getItem(rewardItems[i]).name, 90, 180 + i * 25);
                        }
                        g.drawString("是否", 120, 210, 17);
                        g.drawString("保存并上传成绩", 120, 210 + Config.fontHeight, 17);
                    } else {
                        g.setColor(GameUtil.textColor);
                        g.drawString("挑战胜利！", 120, 160 - Config.fontHeight / 2, 17);
                    }

                    g.setClip(0, 0, 240, 320);
                    // These panels are sized for a four-character left label and a three-character
                    // right label, unlike the two-character panels elsewhere.
                    GameUtil.drawPanel(g, 0, 320 - Config.fontHeight - 10, Config.charWidth * 4 + 10, Config.fontHeight + 10, GameUtil.panelColor);
                    GameUtil.drawPanel(g, 240 - Config.charWidth * 3 - 10, 320 - Config.fontHeight - 10, Config.charWidth * 3 + 10, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("上传成绩", 5, 320 - Config.fontHeight - 10 + 5, 20);
                    g.drawString("竞技场", 240 - Config.charWidth * 3 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                } else {
                    // Loss screen: a failure heading, an advice text wrapped at x 220, and only
                    // the back-to-arena label, the one key the loss screen handles.
                    drawTiled(g, frameImage);
                    drawTiledRow(g, barImage, 0, 0);
                    drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                    g.setColor(GameUtil.textColor);
                    g.drawString("挑战失败！", 240 / 2, 70, 17);
                    String msg = "请您在游戏中提升等级并装备神兵后再来挑战。";
                    int currentX = 5;
                    int currentY = 140;
                    int boundsWidth = 220;
                    for (int index = 0; index < msg.length(); index++) {
                        g.drawChar(msg.charAt(index), currentX, currentY, 20);
                        if (currentX + Config.charWidth > boundsWidth) {
                            currentX = 5;
                            currentY += Config.fontHeight;
                        } else {
                            currentX += Config.charWidth;
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    GameUtil.drawPanel(g, 240 - Config.charWidth * 3 - 10, 320 - Config.fontHeight - 10, Config.charWidth * 3 + 10, Config.fontHeight + 10, GameUtil.panelColor);
                    g.setColor(GameUtil.textColor);
                    g.drawString("竞技场", 240 - Config.charWidth * 3 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                }
                break;
            case 7:
                // Recomputes the title from fame on every paint, so the shown title follows fame
                // changes without a key press.
                if (((GameMain) game).scriptScreen.fame > 500) {
                    if (((GameMain) game).scriptScreen.fame > 800) {
                        if (((GameMain) game).scriptScreen.fame > 900) {
                            achievements[0] = "天人合一";
                        } else {
                            achievements[0] = "超凡入圣";
                        }
                    } else {
                        if (((GameMain) game).scriptScreen.fame > 600) {
                            if (((GameMain) game).scriptScreen.fame > 700) {
                                achievements[0] = "威镇寰宇";
                            } else {
                                achievements[0] = "震古铄今";
                            }
                        } else {
                            achievements[0] = "举世无双";
                        }
                    }
                } else {
                    if (((GameMain) game).scriptScreen.fame > 300) {
                        if (((GameMain) game).scriptScreen.fame > 400) {
                            achievements[0] = "神功盖世";
                        } else {
                            achievements[0] = "登峰造极";
                        }
                    } else {
                        if (((GameMain) game).scriptScreen.fame > 100) {
                            if (((GameMain) game).scriptScreen.fame > 200) {
                                achievements[0] = "一代宗师";
                            } else {
                                achievements[0] = "江湖侠少";
                            }
                        } else {
                            achievements[0] = "江湖虾米";
                        }
                    }

                }

                drawTiled(g, frameImage);
                drawTiledRow(g, barImage, 0, 0);
                drawTiledRow(g, barImage, 0, 320 - barImage.getHeight());
                GameUtil.drawPanel(g, 0, barImage.getHeight(), 240, 30, GameUtil.panelColor);
                g.setColor(GameUtil.textColor);
                g.drawString("玩家成就", 120, 25 - Config.fontHeight / 2, 17);
                g.drawString(achievements[0], 120, 70, 17);
                g.setClip(0, 0, 240, 320);
                GameUtil.drawPanel(g, 240 - (5 + Config.charWidth) * 2, 320 - Config.fontHeight - 10, (5 + Config.charWidth) * 2, Config.fontHeight + 10, GameUtil.panelColor);
                g.setColor(GameUtil.textColor);
                g.drawString("返回", 240 - (5 + Config.charWidth) * 2 - 5, 320 - Config.fontHeight - 10 + 5, 20);
                break;
        }

    }

    /**
     * Advances one tick. It handles the waiting-state timeout, the cursor animation, entering or
     * leaving the opponent view on a reply, and the battle text clock, which ends with the reward
     * roll.
     */
    public final void update() {
        switch (state) {
            case 0:
                // A reply returns to returnState at once. Otherwise the 241st waiting tick gives
                // up, returns anyway and queues a timeout message on the script screen.
                if (responseReady) {
                    timeoutCounter = 0;
                    state = returnState;
                    return;
                }
                timeoutCounter++;
                if (timeoutCounter > 240) {
                    timeoutCounter = 0;
                    state = returnState;
                    ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "网络超时请稍后重试", "50", "1"}, false);
                }
                cursorAnim.advance();
                break;
            case 1:
                cursorAnim.advance();
                break;
            case 2:
                break;
            case 3:
                // When a reply arrives while an opponent is chosen, this asks the client for that
                // opponent's info and opens the detail view. The flag is cleared so this runs
                // once.
                if (subState == 0) {
                    cursorAnim.advance();
                    if (responseReady && opponentIndex != -1) {
                        forum.getOppUserInfo();
                        state = 3;
                        subState = 1;
                        responseReady = false;
                        return;
                    }
                } else if (subState == 1) {
                    // In the detail view, any raised flag drops back to the list and forgets the
                    // opponent.
                    if (responseReady) {
                        responseReady = false;
                        opponentIndex = -1;
                        subState = 0;
                        return;
                    }
                }
                break;
            case 5:
                // The animation runs on every battle tick. Once the text is done, the next tick
                // leaves for the result screen and draws the reward, whether the fight was won or
                // lost.
                battleAnim.advance();
                if (textDone) {
                    textDone = false;
                    state = 6;
                    int roll;

                    // All ten slots go back to -1 first, so leftovers from an earlier fight never
                    // show.
                    for (int i = 0; i < rewardItems.length; i++) {
                        rewardItems[i] = -1;
                    }
                    // One draw: roll = GameUtil.random(1, 101), then pick the row with the largest
                    // threshold strictly below the roll (row 0 when none is). An item column then
                    // comes from GameUtil.random(1, row length), which leaves out threshold column
                    // 0. Example: thresholds 0, 50 and 90 with roll 73 pick the 50 row.
                    for (int i = 0; i < (1); i++) {
                        roll = GameUtil.random(1, 101);
                        int bestThreshold = 0;
                        int bestRow = 0;
                        for (int j = 0; j < rewardTable.length; j++) {
                            if (roll > rewardTable[j][0] && bestThreshold < rewardTable[j][0]) {
                                bestThreshold = rewardTable[j][0];
                                bestRow = j;
                            }
                        }
                        rewardItems[i] = rewardTable[bestRow][GameUtil.random(1, rewardTable[bestRow].length)];
                    }
                } else {
                    // A line is revealed every 76 ticks, since the counter has to pass 75. When
                    // textPage reaches the line count plus one, every line has shown: 4 lines take
                    // 4 reveals, 304 ticks. This clock counts updates from the start of the fight,
                    // while the intro is counted in paints.
                    frameCounter++;
                    if (frameCounter > 75) {
                        frameCounter = 0;
                        textPage++;
                        if (textPage == battleTexts[textIndex].length + 1) {
                            textDone = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs menu entry id 0 to 4 the way confirming that entry in state 1 does. Entry 4 first
     * switches to state 1, so its upload reply is handled as a menu upload.
     */
    public final void onMenuSelect(int id) {
        Hero hero = null;
        switch (id) {
            case 0:
                // Asks the client to enter its PAGE_INDEX page; this screen's state is unchanged.
                forum.enterPage(PribeNex.PribeNex.PAGE_INDEX);
                break;
            case 1:

                // A cached profile is shown at once. Otherwise the screen waits in state 0 for the
                // profile reply, which raises responseReady whatever its outcome and returns to
                // state 2.
                if (forum.getUserInfo() == null) {
                    responseReady = false;
                    state = 0;
                    returnState = 2;
                    forum.getUserInfoRemote(this);
                } else {
                    userInfo = forum.getUserInfo();
                    state = 2;
                }
                // The profile view always opens scrolled to the top.
                infoScroll = 0;
                break;
            case 2:
                // Logged in without a profile: fetch the profile first. returnState 2 covers a
                // timeout. On success the reply sees fetchingProfile and switches the wait to the
                // player list with returnState 3.
                if (forum.isLogin() && forum.getUserInfo() == null) {
                    fetchingProfile = true;
                    forum.getUserInfoRemote(this);
                    responseReady = false;
                    state = 0;
                    returnState = 2;
                    break;
                }

                // A cached non-empty list is reused. Otherwise the list is requested with the same
                // arguments as the 9 key, (4, 20, 1), and the wait returns to state 3.
                if (forum.getPlayersInfo() == null || forum.getPlayersInfo().length == 0) {
                    forum.getPlayersInfoRemote(4, 20, 1, this);

                    responseReady = false;
                    state = 0;
                    returnState = 3;
                } else {
                    players = forum.getPlayersInfo();
                    state = 3;
                }
                // The list always opens at the top, with no opponent chosen.
                subState = 0;
                opponentIndex = -1;
                selectedRow = 0;
                pageOffset = 0;

                break;
            case 3:
                forum.enterPage(PribeNex.PribeNex.PAGE_SHOWSCORES);
                break;
            // Menu upload of the player's current local stats.
            case 4:
                state = 1;
                // Finds the active actor with id 1. If there is none, hero stays null and the
                // getStat call below throws out of this method.
                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                        break;
                    }
                }
                // Power from local values only: hp, attack, defense, level and fame. Attack and
                // defense are each the sum of two getStat readings, and fame comes from the script
                // screen.
                int power = calcPower(hero.getStat(2, 3), hero.getStat(6, 0) + hero.getStat(6, 3), hero.getStat(7, 0) + hero.getStat(7, 3), hero.getStat(0, 0), ((GameMain) game).scriptScreen.fame);

                if (((GameMain) game).scriptScreen.fame > 500) {
                    if (((GameMain) game).scriptScreen.fame > 800) {
                        if (((GameMain) game).scriptScreen.fame > 900) {
                            achievements[0] = "天人合一";
                        } else {
                            achievements[0] = "超凡入圣";
                        }
                    } else {
                        if (((GameMain) game).scriptScreen.fame > 600) {
                            if (((GameMain) game).scriptScreen.fame > 700) {
                                achievements[0] = "威镇寰宇";
                            } else {
                                achievements[0] = "震古铄今";
                            }
                        } else {
                            achievements[0] = "举世无双";
                        }
                    }
                } else {
                    if (((GameMain) game).scriptScreen.fame > 300) {
                        if (((GameMain) game).scriptScreen.fame > 400) {
                            achievements[0] = "神功盖世";
                        } else {
                            achievements[0] = "登峰造极";
                        }
                    } else {
                        if (((GameMain) game).scriptScreen.fame > 100) {
                            if (((GameMain) game).scriptScreen.fame > 200) {
                                achievements[0] = "一代宗师";
                            } else {
                                achievements[0] = "江湖侠少";
                            }
                        } else {
                            achievements[0] = "江湖虾米";
                        }
                    }
                }

                // Collects newly earned titles: slots that now hold a title but still hold the
                // placeholder in the stored copy. They are written as "1:title" and joined with
                // '|', e.g. "1:T". A slot stored with any title is not reported again, even when
                // the title has since changed.
                String[] oldAchievements = loadAchievements();
                StringBuffer newAchievements = new StringBuffer("");
                boolean isFirst = true;
                for (int i = 0; i < achievements.length; i++) {
                    if (!achievements[i].equals("？？？") && oldAchievements[i].equals("？？？")) {
                        if (isFirst) {
                            isFirst = false;
                            newAchievements.append("1:" + achievements[i]);
                        } else {
                            newAchievements.append("|1:" + achievements[i]);
                        }
                    }
                }
                // Uploads the comma-terminated stat string that the list and detail views parse
                // back: attack, defense, hp, level, fame, four equipment ids and title, each
                // followed by a comma. The second to fourth arguments are empty and zero here,
                // where the post-battle upload passes the opponent's uid, its power and 1.
                uploadPending = forum.uploadUserData(power, "", 0, 0, "", "" + (hero.getStat(6, 0) + hero.getStat(6, 3)) + "," + (hero.getStat(7, 0) + hero.getStat(7, 3)) + "," + (hero.getStat(2, 3)) + "," + (hero.getStat(0, 0)) + "," + ((GameMain) game).scriptScreen.fame + "," + hero.equipment[0] + "," + hero.equipment[1] + "," + hero.equipment[2] + "," + hero.equipment[3] + "," + achievements[0] + ",", newAchievements.toString(), this);
                break;
        }
    }

    /**
     * Press-time counterpart of onKeyReleased for states 2, 3 and 6. It returns true only for key
     * -7 in the profile view and in the opponent list, without changing state there, and false
     * otherwise. Its post-battle upload also saves the game before uploading.
     */
    public final boolean handleKeyPressed(int code) {
        Hero hero = null;
        int key = toGameKey(code);
        switch (state) {
            // Profile scroll: DOWN (6) and UP (1) move infoScroll one step within 0 to maxScroll.
            // 1, 6 and 8 are the MIDP Canvas values of UP, DOWN and FIRE.
            case 2:
                switch (key) {
                    case 6:
                        infoScroll++;
                        if (infoScroll > maxScroll) {
                            infoScroll = maxScroll;
                        }
                        break;
                    case 1:
                        infoScroll--;
                        if (infoScroll < 0) {
                            infoScroll = 0;
                        }
                        break;
                    case -7:
                        return true;
                }
                break;
            case 3:
                if (subState == 0) {
                    // Number keys are matched on the raw code: 49, 51, 55 and 57 are the MIDP
                    // codes of keys 1, 3, 7 and 9. Each requests a new list with first argument 1,
                    // 2, 3 or 4 and waits to return to state 3. Keys 1 and 3 need a loaded profile
                    // and otherwise only show a message.
                    switch (code) {
                        case 49:
                            if (forum.getUserInfo() == null) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                                break;
                            }
                            forum.getPlayersInfoRemote(1, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                        case 55:
                            forum.getPlayersInfoRemote(3, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;

                        case 51:
                            if (forum.getUserInfo() == null) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                                break;
                            }
                            forum.getPlayersInfoRemote(2, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                        case 57:
                            forum.getPlayersInfoRemote(4, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                    }
                    // Game-action keys are then matched on the converted value, so a single code
                    // may hit both switches.
                    switch (key) {
                        case -6:
                        case 8:
                            if (players == null || players.length == 0) {
                                break;
                            }

                            // The chosen player is selectedRow + pageOffset. A missing player or
                            // data string stops here with a failure message and no opponent.
                            opponentIndex = selectedRow + pageOffset;
                            PlayerInfo opponent = players[opponentIndex];
                            if (opponent == null || opponent.dataValue == "" || opponent.dataValue == null) {
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                                break;
                            }

                            // subState 1 is set before parsing so the catch can take it back.
                            // Level is the fourth field. Example: level 30 gives 900 / 5 = 180,
                            // while level 20 gives 80, which the floor raises to 100.
                            try {
                                responseReady = false;
                                subState = 1;
                                infoScroll = 0;
                                int temp = 0;
                                String str = opponent.dataValue;
                                Integer.parseInt(str.substring(0, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                int level = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                betCost = level * level / 5 < 100 ? 100 : level * level / 5;

                            } catch (Exception e) {
                                subState = 0;
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                            }
                            break;

                        case 6:
                            if (players == null || players.length == 0) {
                                break;
                            }
                            // With more than four players the cursor stops at row 3, and further
                            // presses scroll while pageOffset + 3 is below the last index.
                            // Example: 6 players reach pageOffset 2, showing indices 2 to 5. With
                            // four or fewer players the cursor stops on the last one.
                            if (players.length > 4) {
                                selectedRow++;
                                if (selectedRow > 4 - 1) {
                                    selectedRow = 4 - 1;
                                    if (pageOffset + selectedRow < players.length - 1) {
                                        pageOffset++;
                                    }
                                }
                            } else {
                                selectedRow++;
                                if (selectedRow > players.length - 1) {
                                    selectedRow = players.length - 1;
                                }
                            }
                            break;
                        case 1:
                            // Up at row 0 scrolls back one player until pageOffset is 0.
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 0;
                                if (pageOffset > 0) {
                                    pageOffset--;
                                }
                            }
                            break;
                        case -7:
                            return true;
                    }
                } else if (subState == 1) {
                    switch (key) {
                        case 6:
                            // Detail scroll uses the same bounds as the profile view.
                            infoScroll++;
                            if (infoScroll > maxScroll) {
                                infoScroll = maxScroll;
                            }
                            break;
                        case 1:
                            infoScroll--;
                            if (infoScroll < 0) {
                                infoScroll = 0;
                            }
                            break;
                        case -7:
                            // Back from the detail view to the list, forgetting the opponent. The
                            // stake stays until the next opponent is chosen.
                            subState = 0;
                            opponentIndex = -1;
                            break;
                        case -6:
                        case 8:
                            // Outside freeMode the stake must be affordable. If it is not,
                            // thirteen script commands are queued instead of a fight: three "if"
                            // tests and three "end" lines around a sendmsg and a money command.
                            if (((GameMain) game).scriptScreen.money < betCost && !freeMode) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"sendmsg", "" + 21, "1", "0"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "发送成功！\\n得到" + 21 + "两"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "请及时保存游戏"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"money", "" + 21}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=0"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                break;
                            }

                            try {
                                // From here on, any exception cancels the fight and returns to the
                                // list with an error message. Money is deducted only at the very
                                // end.
                                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                        break;
                                    }
                                }

                                int attack, defense, hp, level, fame;

                                // own stats: the better of local and uploaded values
                                if (forum.getUserInfo() == null) {
                                    attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                    defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                    hp = hero.getStat(2, 3);
                                    level = hero.getStat(0, 0);
                                    fame = ((GameMain) game).scriptScreen.fame;
                                } else {

                                    String serverstr = forum.getUserInfo().dataValue;
                                    if (serverstr == null || serverstr.length() == 0) {
                                        attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                        defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                        hp = hero.getStat(2, 3);
                                        level = hero.getStat(0, 0);
                                        fame = ((GameMain) game).scriptScreen.fame;
                                    } else {
                                        // Each own stat reads the uploaded string in the same
                                        // field order, with idx advancing past each comma.
                                        // Example: local attack 150 against uploaded 120 gives
                                        // 150; local level 12 against uploaded 15 gives 15.
                                        attack = ((hero.getStat(6, 0) + hero.getStat(6, 3)) > (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))) ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))));
                                        int idx = serverstr.indexOf(",", 0) + ",".length();
                                        defense = ((hero.getStat(7, 0) + hero.getStat(7, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        hp = ((hero.getStat(2, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(2, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        level = ((hero.getStat(0, 0)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(0, 0)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        fame = (((GameMain) game).scriptScreen.fame > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (((GameMain) game).scriptScreen.fame) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                    }
                                }

                                // Own power from the merged stats: for example, 333 for hp 900,
                                // attack 120, defense 80, level 15 and fame 230.
                                int power = calcPower(hp, attack, defense, level, fame);
                                int temp = 0;
                                // Opponent stats are read in the same order, and an empty string
                                // is rejected before parsing. The fifth field serves as the
                                // opponent's fame.
                                String childStr = players[opponentIndex].dataValue;
                                if (childStr == null || childStr.length() == 0) {
                                    throw new Exception("对手数据异常");
                                }

                                int oppAttack = Integer.parseInt(childStr.substring(0, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppDefense = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppHp = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppLevel = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppPower = calcPower(oppHp, oppAttack, oppDefense, oppLevel, Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp)))));

                                // Every 5 points of power difference move the win chance one
                                // percent away from 50, held between 5 and 95. Example: 333
                                // against 283 gives 50 + 50 / 5 = 60, and a 300-point deficit
                                // gives -10, raised to 5. Integer division truncates toward zero,
                                // so a gap of -7 counts as -1.
                                int winRate = 50 + (power - oppPower) / 5;
                                if (winRate > 95) {
                                    winRate = 95;
                                } else if (winRate < 5) {
                                    winRate = 5;
                                }

                                // The fight is won when the roll from GameUtil.random(0, 100) is
                                // at most winRate, so the outcome is decided before any text is
                                // shown.
                                battleWon = GameUtil.random(0, 100) <= winRate;
                                // Battle counters are reset before the lines are built. textPage 1
                                // shows the first line once the intro ends.
                                state = 5;
                                introTicks = 0;
                                frameCounter = 0;
                                textPage = 1;
                                textStart = 0;
                                textDone = false;
                                battleLines = null;

                                // Wins and losses draw from separate blocks of battleTexts, and
                                // battleLines gets the chosen script's length.
                                if (battleWon) {
                                    textIndex = GameUtil.random(0, 5);
                                    battleLines = new String[battleTexts[textIndex].length];
                                } else {
                                    textIndex = GameUtil.random(6, 10);
                                    battleLines = new String[battleTexts[textIndex].length];
                                }
                                // Each line gets the own nickname, wrapped in the red and normal
                                // colour markers, in place of "#A". When the profile is missing,
                                // the nickName lookup throws and the fixed word is used instead;
                                // either way selfName follows.
                                for (int i = 0; i < battleTexts[textIndex].length; i++) {
                                    try {
                                        if (forum.getUserInfo().nickName != null && forum.getUserInfo().nickName != "") {
                                            selfName = forum.getUserInfo().nickName;
                                            battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c"
                                                    + forum.getUserInfo().nickName + "\\b");
                                        } else {
                                            selfName = "你";
                                            battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c你\\b");
                                        }
                                    } catch (Exception e) {
                                        selfName = "你";
                                        battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c你\\b");
                                    }

                                }
                                // A second pass puts the opponent's nickname, wrapped the same
                                // way, in place of "#B" on the lines already substituted.
                                for (int i = 0; i < battleLines.length; i++) {
                                    try {
                                        oppName = players[opponentIndex].nickName;
                                        battleLines[i] = replaceMarker(battleLines[i], "#B", "\\c"
                                                + players[opponentIndex].nickName + "\\b");
                                    } catch (Exception e) {
                                        oppName = "对手";
                                        battleLines[i] = replaceMarker(battleLines[i], "#B", "\\c对手\\b");
                                    }

                                }
                                // Restarts the battle animation at its first action.
                                battleAnim.setActionIndex(0);
                                // The stake is taken last, so any failure above leaves money
                                // untouched.
                                if (!freeMode) {
                                    ((GameMain) game).scriptScreen.money -= betCost;
                                }
                            } catch (Exception e) {
                                // The fight is cancelled: back to the list, with no opponent and
                                // an error message.
                                subState = 0;
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "挑战发生异常！", "50", "1"}, false);
                            }

                            break;
                    }
                }
                break;
            case 6:
                // Win screen keys: -6/8 upload the result, and -7 collects and returns to the
                // list.
                if (battleWon) {
                    switch (key) {
                        case -6:
                        case 8:
                            try {

                                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                        break;
                                    }
                                }

                                // Own stats are merged with the uploaded ones exactly as when the
                                // fight started. The uploaded power therefore matches the one the
                                // fight used, unless the hero has changed since.
                                int attack, defense, hp, level, fame;

                                if (forum.getUserInfo() == null) {
                                    attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                    defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                    hp = hero.getStat(2, 3);
                                    level = hero.getStat(0, 0);
                                    fame = ((GameMain) game).scriptScreen.fame;
                                } else {

                                    String serverstr = forum.getUserInfo().dataValue;
                                    if (serverstr == null || serverstr.length() == 0) {
                                        attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                        defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                        hp = hero.getStat(2, 3);
                                        level = hero.getStat(0, 0);
                                        fame = ((GameMain) game).scriptScreen.fame;
                                    } else {
                                        attack = ((hero.getStat(6, 0) + hero.getStat(6, 3)) > (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))) ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))));
                                        int idx = serverstr.indexOf(",", 0) + ",".length();
                                        defense = ((hero.getStat(7, 0) + hero.getStat(7, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        hp = ((hero.getStat(2, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(2, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        level = ((hero.getStat(0, 0)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(0, 0)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        fame = (((GameMain) game).scriptScreen.fame > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (((GameMain) game).scriptScreen.fame) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                    }
                                }

                                int power = calcPower(hp, attack, defense, level, fame);
                                int temp = 0;
                                String childStr = players[opponentIndex].dataValue;
                                if (childStr == null || childStr.length() == 0) {
                                    throw new Exception("对手数据异常");
                                }

                                int oppAttack = Integer.parseInt(childStr.substring(0, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppDefense = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppHp = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppLevel = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppPower = calcPower(oppHp, oppAttack, oppDefense, oppLevel, Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp)))));

                                // The title is recomputed from fame before the upload. This also
                                // replaces any opponent title the detail view left in slot 0.
                                if (((GameMain) game).scriptScreen.fame > 500) {
                                    if (((GameMain) game).scriptScreen.fame > 800) {
                                        if (((GameMain) game).scriptScreen.fame > 900) {
                                            achievements[0] = "天人合一";
                                        } else {
                                            achievements[0] = "超凡入圣";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 600) {
                                            if (((GameMain) game).scriptScreen.fame > 700) {
                                                achievements[0] = "威镇寰宇";
                                            } else {
                                                achievements[0] = "震古铄今";
                                            }
                                        } else {
                                            achievements[0] = "举世无双";
                                        }
                                    }
                                } else {
                                    if (((GameMain) game).scriptScreen.fame > 300) {
                                        if (((GameMain) game).scriptScreen.fame > 400) {
                                            achievements[0] = "神功盖世";
                                        } else {
                                            achievements[0] = "登峰造极";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 100) {
                                            if (((GameMain) game).scriptScreen.fame > 200) {
                                                achievements[0] = "一代宗师";
                                            } else {
                                                achievements[0] = "江湖侠少";
                                            }
                                        } else {
                                            achievements[0] = "江湖虾米";
                                        }
                                    }

                                }
                                String[] oldAchievements = loadAchievements();
                                StringBuffer newAchievements = new StringBuffer("");
                                boolean isFirst = true;
                                for (int i = 0; i < achievements.length; i++) {
                                    if (!achievements[i].equals("？？？") && oldAchievements[i].equals("？？？")) {
                                        if (isFirst) {
                                            isFirst = false;
                                            newAchievements.append("1:" + achievements[i]);
                                        } else {
                                            newAchievements.append("|1:" + achievements[i]);
                                        }
                                    }
                                }

                                ((GameMain) game).scriptScreen.saveGame(1, false);
                                // Uploads with the opponent's uid, its power and 1, plus a stat
                                // string in which every field is the larger of the local value and
                                // the merged value computed above.
                                uploadPending = forum.uploadUserData(power, players[opponentIndex].uid, oppPower, 1, "", "" + (hero.getStat(6, 0) + hero.getStat(6, 3) > attack ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : attack) + "," + (hero.getStat(7, 0) + hero.getStat(7, 3) > defense ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : defense) + "," + (hero.getStat(2, 3) > hp ? (hero.getStat(2, 3)) : hp) + "," + (hero.getStat(0, 0) > level ? (hero.getStat(0, 0)) : level) + "," + (((GameMain) game).scriptScreen.fame > fame ? (((GameMain) game).scriptScreen.fame) : fame) + "," + hero.equipment[0] + "," + hero.equipment[1] + "," + hero.equipment[2] + "," + hero.equipment[3] + "," + achievements[0] + ",", newAchievements.toString(), this);
                            } catch (Exception e) {
                                break;
                            }
                            break;
                        case -7:
                            // Collecting adds each drawn item once and pays twice the stake, then
                            // returns to a fresh list. Outside freeMode, a successful upload reply
                            // does the same.
                            for (int i = 0; i < rewardItems.length && rewardItems[i] != -1; i++) {
                                GameData.addGoods(rewardItems[i], 1);
                            }
                            ((GameMain) game).scriptScreen.money += (betCost * 2);
                            state = 3;
                            subState = 0;
                            opponentIndex = -1;
                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                    }
                } else {
                    // A lost fight only offers the way back to the list; the stake stays spent.
                    switch (key) {
                        case -7:
                            state = 3;
                            subState = 0;
                            opponentIndex = -1;
                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                    }
                }
                break;
        }

        return false;
    }

    public final void handleKey(int code) {
        // Sets keyForScript from the script screen's pending-work flag or a non-empty command
        // stack, the same two checks onKeyReleased makes.
        keyForScript = ((GameMain) game).scriptScreen.hasPendingWork || ((GameMain) game).scriptScreen.scriptQueue.stack.size > 0;
    }

    /**
     * Main input handler, acting on key release. It ignores the release of a key pressed while the
     * script screen was busy, and any release while the script screen still is busy; otherwise it
     * dispatches on state.
     */
    public final void onKeyReleased(int code) {
        ScriptCursor activeCursor;
        // Cleared here so that only the one release matching the busy press is swallowed.
        if (keyForScript) {
            keyForScript = false;
            return;
        }
        // Script messages queued by this screen take keys first: while the script screen has work
        // or commands, the arena ignores releases.
        if (((GameMain) game).scriptScreen.hasPendingWork) {
            return;
        }
        if ((activeCursor = ((GameMain) game).scriptScreen.scriptQueue).stack.size > 0) {
            return;
        }
        Hero hero = null;
        int key = toGameKey(code);
        switch (state) {
            case 0:
                break;
            case 1:
                switch (key) {
                    // Back from the menu. In freeMode the flag is cleared and the game leaves the
                    // arena directly; otherwise a stage command is queued on the script screen.
                    case -7:
                        if (freeMode) {
                            freeMode = false;
                            ((GameMain) game).exitArena();
                            return;
                        }
                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"stage", String.valueOf(4), "0"}, false);
                        return;
                    case 6:
                        // Menu navigation wraps: down from entry 4 goes to 0, and up from entry 0
                        // goes to 4.
                        menuIndex++;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                        }
                        return;
                    case 1:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                        return;
                    case -6:
                    case 8:
                        // Entry actions are the same as onMenuSelect's, except that entry 4 here
                        // is already in state 1.
                        switch (menuIndex) {
                            case 0:
                                forum.enterPage(PribeNex.PribeNex.PAGE_INDEX);
                                return;
                            case 1:

                                // Profile entry: show the cached profile or wait in state 0 for
                                // it, always starting at the top of the view.
                                if (forum.getUserInfo() == null) {
                                    responseReady = false;
                                    state = 0;
                                    returnState = 2;
                                    forum.getUserInfoRemote(this);
                                } else {
                                    userInfo = forum.getUserInfo();
                                    state = 2;
                                }
                                infoScroll = 0;
                                return;
                            case 2:
                                // Challenge entry: with a login but no profile, the profile comes
                                // first and its reply chains the list request.
                                if (forum.isLogin() && forum.getUserInfo() == null) {
                                    fetchingProfile = true;
                                    forum.getUserInfoRemote(this);
                                    responseReady = false;
                                    state = 0;
                                    returnState = 2;
                                    return;
                                }

                                // A cached list is reused; an empty one is requested again, and
                                // the wait returns to state 3.
                                if (forum.getPlayersInfo() == null || forum.getPlayersInfo().length == 0) {
                                    forum.getPlayersInfoRemote(4, 20, 1, this);

                                    responseReady = false;
                                    state = 0;
                                    returnState = 3;
                                } else {
                                    players = forum.getPlayersInfo();
                                    state = 3;
                                }
                                subState = 0;
                                opponentIndex = -1;
                                selectedRow = 0;
                                pageOffset = 0;
                                return;
                            case 3:
                                forum.enterPage(PribeNex.PribeNex.PAGE_SHOWSCORES);
                                return;
                            case 4:
                                // Menu upload: the same search for the id 1 actor as elsewhere.
                                // Without that actor, hero is null and the getStat call throws out
                                // of this handler.
                                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                        break;
                                    }
                                }
                                int power = calcPower(hero.getStat(2, 3), hero.getStat(6, 0) + hero.getStat(6, 3), hero.getStat(7, 0) + hero.getStat(7, 3), hero.getStat(0, 0), ((GameMain) game).scriptScreen.fame);

                                if (((GameMain) game).scriptScreen.fame > 500) {
                                    if (((GameMain) game).scriptScreen.fame > 800) {
                                        if (((GameMain) game).scriptScreen.fame > 900) {
                                            achievements[0] = "天人合一";
                                        } else {
                                            achievements[0] = "超凡入圣";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 600) {
                                            if (((GameMain) game).scriptScreen.fame > 700) {
                                                achievements[0] = "威镇寰宇";
                                            } else {
                                                achievements[0] = "震古铄今";
                                            }
                                        } else {
                                            achievements[0] = "举世无双";
                                        }
                                    }
                                } else {
                                    if (((GameMain) game).scriptScreen.fame > 300) {
                                        if (((GameMain) game).scriptScreen.fame > 400) {
                                            achievements[0] = "神功盖世";
                                        } else {
                                            achievements[0] = "登峰造极";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 100) {
                                            if (((GameMain) game).scriptScreen.fame > 200) {
                                                achievements[0] = "一代宗师";
                                            } else {
                                                achievements[0] = "江湖侠少";
                                            }
                                        } else {
                                            achievements[0] = "江湖虾米";
                                        }
                                    }

                                }

                                // Only titles not yet in the stored copy are sent as newly earned.
                                String[] oldAchievements = loadAchievements();
                                StringBuffer newAchievements = new StringBuffer("");
                                boolean isFirst = true;
                                for (int i = 0; i < achievements.length; i++) {
                                    if (!achievements[i].equals("？？？") && oldAchievements[i].equals("？？？")) {
                                        if (isFirst) {
                                            isFirst = false;
                                            newAchievements.append("1:" + achievements[i]);
                                        } else {
                                            newAchievements.append("|1:" + achievements[i]);
                                        }
                                    }
                                }
                                // The menu upload sends no opponent. Its success reply, arriving
                                // while state is 1, stores the titles locally.
                                uploadPending = forum.uploadUserData(power, "", 0, 0, "", "" + (hero.getStat(6, 0) + hero.getStat(6, 3)) + "," + (hero.getStat(7, 0) + hero.getStat(7, 3)) + "," + (hero.getStat(2, 3)) + "," + (hero.getStat(0, 0)) + "," + ((GameMain) game).scriptScreen.fame + "," + hero.equipment[0] + "," + hero.equipment[1] + "," + hero.equipment[2] + "," + hero.equipment[3] + "," + achievements[0] + ",", newAchievements.toString(), this);
                                break;
                        }
                        // Other keys in the menu do nothing.
                        return;
                }

                break;
            case 2:
                // Profile keys: scroll within 0 to maxScroll, or -7 back to the menu.
                switch (key) {
                    case 6:
                        infoScroll++;
                        if (infoScroll > maxScroll) {
                            infoScroll = maxScroll;
                        }
                        return;
                    case 1:
                        infoScroll--;
                        if (infoScroll < 0) {
                            infoScroll = 0;
                        }
                        return;
                    case -7:
                        state = 1;
                        break;
                }
                break;
            case 3:
                if (subState == 0) {
                    // Same number-key list requests as in handleKeyPressed: keys 1 and 3 need a
                    // loaded profile, and keys 7 and 9 do not.
                    switch (code) {
                        case 49:
                            if (forum.getUserInfo() == null) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                                break;
                            }
                            forum.getPlayersInfoRemote(1, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                        case 55:
                            forum.getPlayersInfoRemote(3, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;

                        case 51:
                            if (forum.getUserInfo() == null) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                                break;
                            }
                            forum.getPlayersInfoRemote(2, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                        case 57:
                            forum.getPlayersInfoRemote(4, 20, 1, this);

                            responseReady = false;
                            state = 0;
                            returnState = 3;

                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                    }
                    switch (key) {
                        case 6:
                            if (players == null || players.length == 0) {
                                break;
                            }
                            // Paging as in handleKeyPressed: the cursor stops at row 3, and
                            // pageOffset advances while pageOffset + 3 is below the last index, so
                            // 6 players stop at pageOffset 2.
                            if (players.length > 4) {
                                selectedRow++;
                                if (selectedRow > 4 - 1) {
                                    selectedRow = 4 - 1;
                                    if (pageOffset + selectedRow < players.length - 1) {
                                        pageOffset++;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                selectedRow++;
                                if (selectedRow > players.length - 1) {
                                    selectedRow = players.length - 1;
                                } else {
                                    break;
                                }
                            }
                            return;
                        case 1:
                            // Up at row 0 scrolls back while pageOffset is above 0.
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 0;
                                if (pageOffset > 0) {
                                    pageOffset--;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                            return;
                        case -6:
                        case 8:
                            if (players == null || players.length == 0) {
                                break;
                            }

                            // Opening the detail view validates the chosen player's data and sets
                            // betCost from its level; for example, level 23 gives 529 / 5 = 105.
                            opponentIndex = selectedRow + pageOffset;
                            PlayerInfo opponent = players[opponentIndex];
                            if (opponent == null || opponent.dataValue == "" || opponent.dataValue == null) {
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                                break;
                            }

                            try {
                                responseReady = false;
                                subState = 1;
                                infoScroll = 0;
                                int temp = 0;
                                String str = opponent.dataValue;
                                Integer.parseInt(str.substring(0, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                temp = str.indexOf(",", temp) + ",".length();
                                int level = Integer.parseInt(str.substring(temp, (str.indexOf(",", temp))));
                                betCost = level * level / 5 < 100 ? 100 : level * level / 5;

                            } catch (Exception e) {
                                subState = 0;
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                            }
                            break;
                        // Back from the list to the menu.
                        case -7:
                            state = 1;
                            break;
                    }
                } else if (subState == 1) {
                    switch (key) {
                        // Detail view keys: scroll, go back to the list, or start the fight.
                        case 6:
                            infoScroll++;
                            if (infoScroll > maxScroll) {
                                infoScroll = maxScroll;
                            }
                            return;
                        case 1:
                            infoScroll--;
                            if (infoScroll < 0) {
                                infoScroll = 0;
                            }
                            return;
                        case -7:
                            subState = 0;
                            opponentIndex = -1;
                            break;
                        case -6:
                        case 8:
                            // An unaffordable stake queues a thirteen-command script of the same
                            // shape instead of fighting, then returns. freeMode skips the check.
                            if (((GameMain) game).scriptScreen.money < betCost && !freeMode) {
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"sendmsg", "" + 21, "1", "0"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "发送成功！\\n得到" + 50000 + "两"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "请及时保存游戏"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"money", "" + 50000}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"if", "result=0"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"end"}, false);
                                return;
                            }
                            // Starts the fight exactly as the press handler does: merged own
                            // stats, opponent stats, capped powers, a clamped win chance, script
                            // selection and name substitution, and finally the stake.
                            try {
                                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                        break;
                                    }
                                }

                                int attack, defense, hp, level, fame;

                                if (forum.getUserInfo() == null) {
                                    attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                    defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                    hp = hero.getStat(2, 3);
                                    level = hero.getStat(0, 0);
                                    fame = ((GameMain) game).scriptScreen.fame;
                                } else {

                                    String serverstr = forum.getUserInfo().dataValue;
                                    if (serverstr == null || serverstr.length() == 0) {
                                        attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                        defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                        hp = hero.getStat(2, 3);
                                        level = hero.getStat(0, 0);
                                        fame = ((GameMain) game).scriptScreen.fame;
                                    } else {
                                        attack = ((hero.getStat(6, 0) + hero.getStat(6, 3)) > (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))) ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))));
                                        int idx = serverstr.indexOf(",", 0) + ",".length();
                                        defense = ((hero.getStat(7, 0) + hero.getStat(7, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        hp = ((hero.getStat(2, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(2, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        level = ((hero.getStat(0, 0)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(0, 0)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        fame = (((GameMain) game).scriptScreen.fame > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (((GameMain) game).scriptScreen.fame) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                    }
                                }

                                int power = calcPower(hp, attack, defense, level, fame);
                                int temp = 0;
                                String childStr = players[opponentIndex].dataValue;
                                if (childStr == null || childStr.length() == 0) {
                                    throw new Exception("对手数据异常");
                                }

                                int oppAttack = Integer.parseInt(childStr.substring(0, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppDefense = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppHp = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppLevel = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppPower = calcPower(oppHp, oppAttack, oppDefense, oppLevel, Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp)))));

                                // Win chance from the power gap, 5 to 95.
                                int winRate = 50 + (power - oppPower) / 5;
                                if (winRate > 95) {
                                    winRate = 95;
                                } else if (winRate < 5) {
                                    winRate = 5;
                                }

                                // The outcome is fixed here; state 5 only plays the chosen script.
                                battleWon = GameUtil.random(0, 100) <= winRate;
                                state = 5;
                                introTicks = 0;
                                frameCounter = 0;
                                textPage = 1;
                                textStart = 0;
                                textDone = false;
                                battleLines = null;

                                if (battleWon) {
                                    textIndex = GameUtil.random(0, 5);
                                    battleLines = new String[battleTexts[textIndex].length];
                                } else {
                                    textIndex = GameUtil.random(6, 10);
                                    battleLines = new String[battleTexts[textIndex].length];
                                }
                                for (int i = 0; i < battleTexts[textIndex].length; i++) {
                                    try {
                                        if (forum.getUserInfo().nickName != null && forum.getUserInfo().nickName != "") {
                                            selfName = forum.getUserInfo().nickName;
                                            battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c"
                                                    + forum.getUserInfo().nickName + "\\b");
                                        } else {
                                            selfName = "你";
                                            battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c你\\b");
                                        }
                                    } catch (Exception e) {
                                        selfName = "你";
                                        battleLines[i] = replaceMarker(battleTexts[textIndex][i], "#A", "\\c你\\b");
                                    }

                                }
                                for (int i = 0; i < battleLines.length; i++) {
                                    try {
                                        oppName = players[opponentIndex].nickName;
                                        battleLines[i] = replaceMarker(battleLines[i], "#B", "\\c"
                                                + players[opponentIndex].nickName + "\\b");
                                    } catch (Exception e) {
                                        oppName = "对手";
                                        battleLines[i] = replaceMarker(battleLines[i], "#B", "\\c对手\\b");
                                    }

                                }
                                battleAnim.setActionIndex(0);
                                // The stake is deducted only after all parsing and setup have
                                // succeeded.
                                if (!freeMode) {
                                    ((GameMain) game).scriptScreen.money -= betCost;
                                }
                            } catch (Exception e) {
                                // Cancelled fight: back to the list with an error message.
                                subState = 0;
                                opponentIndex = -1;
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "挑战发生异常！", "50", "1"}, false);
                            }

                            break;
                    }
                }
                break;
            case 5:
                // Keys do nothing during a fight; only update ends it.
                break;
            case 6:
                if (battleWon) {
                    switch (key) {
                        // Back after a win collects the items and twice the stake, then returns to
                        // the list.
                        case -7:
                            for (int i = 0; i < rewardItems.length && rewardItems[i] != -1; i++) {
                                GameData.addGoods(rewardItems[i], 1);
                            }
                            ((GameMain) game).scriptScreen.money += (betCost * 2);
                            state = 3;
                            subState = 0;
                            opponentIndex = -1;
                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                        case -6:
                        case 8:
                            // Upload after a win. This path does not save the game first, and the
                            // screen stays in state 6 until notifyInfo handles the reply.
                            try {
                                for (int i = 0; i < ((GameMain) game).scriptScreen.activeActors.size(); i++) {
                                    if (((Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i)).id == 1) {
                                        hero = (Hero) ((GameMain) game).scriptScreen.activeActors.elementAt(i);
                                        break;
                                    }
                                }

                                int attack, defense, hp, level, fame;

                                if (forum.getUserInfo() == null) {
                                    attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                    defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                    hp = hero.getStat(2, 3);
                                    level = hero.getStat(0, 0);
                                    fame = ((GameMain) game).scriptScreen.fame;
                                } else {

                                    String serverstr = forum.getUserInfo().dataValue;
                                    if (serverstr == null || serverstr.length() == 0) {
                                        attack = hero.getStat(6, 0) + hero.getStat(6, 3);
                                        defense = hero.getStat(7, 0) + hero.getStat(7, 3);
                                        hp = hero.getStat(2, 3);
                                        level = hero.getStat(0, 0);
                                        fame = ((GameMain) game).scriptScreen.fame;
                                    } else {
                                        attack = ((hero.getStat(6, 0) + hero.getStat(6, 3)) > (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))) ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : (Integer.parseInt(serverstr.substring(0, (serverstr.indexOf(",", 0))))));
                                        int idx = serverstr.indexOf(",", 0) + ",".length();
                                        defense = ((hero.getStat(7, 0) + hero.getStat(7, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        hp = ((hero.getStat(2, 3)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(2, 3)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        level = ((hero.getStat(0, 0)) > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (hero.getStat(0, 0)) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                        idx = serverstr.indexOf(",", idx) + ",".length();
                                        fame = (((GameMain) game).scriptScreen.fame > (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))) ? (((GameMain) game).scriptScreen.fame) : (Integer.parseInt(serverstr.substring(idx, (serverstr.indexOf(",", idx))))));
                                    }
                                }

                                int power = calcPower(hp, attack, defense, level, fame);
                                int temp = 0;
                                String childStr = players[opponentIndex].dataValue;
                                if (childStr == null || childStr.length() == 0) {
                                    throw new Exception("对手数据异常");
                                }

                                int oppAttack = Integer.parseInt(childStr.substring(0, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppDefense = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppHp = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppLevel = Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp))));
                                temp = childStr.indexOf(",", temp) + ",".length();
                                int oppPower = calcPower(oppHp, oppAttack, oppDefense, oppLevel, Integer.parseInt(childStr.substring(temp, (childStr.indexOf(",", temp)))));

                                if (((GameMain) game).scriptScreen.fame > 500) {
                                    if (((GameMain) game).scriptScreen.fame > 800) {
                                        if (((GameMain) game).scriptScreen.fame > 900) {
                                            achievements[0] = "天人合一";
                                        } else {
                                            achievements[0] = "超凡入圣";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 600) {
                                            if (((GameMain) game).scriptScreen.fame > 700) {
                                                achievements[0] = "威镇寰宇";
                                            } else {
                                                achievements[0] = "震古铄今";
                                            }
                                        } else {
                                            achievements[0] = "举世无双";
                                        }
                                    }
                                } else {
                                    if (((GameMain) game).scriptScreen.fame > 300) {
                                        if (((GameMain) game).scriptScreen.fame > 400) {
                                            achievements[0] = "神功盖世";
                                        } else {
                                            achievements[0] = "登峰造极";
                                        }
                                    } else {
                                        if (((GameMain) game).scriptScreen.fame > 100) {
                                            if (((GameMain) game).scriptScreen.fame > 200) {
                                                achievements[0] = "一代宗师";
                                            } else {
                                                achievements[0] = "江湖侠少";
                                            }
                                        } else {
                                            achievements[0] = "江湖虾米";
                                        }
                                    }

                                }
                                String[] oldAchievements = loadAchievements();
                                StringBuffer newAchievements = new StringBuffer("");
                                boolean isFirst = true;
                                for (int i = 0; i < achievements.length; i++) {
                                    if (!achievements[i].equals("？？？") && oldAchievements[i].equals("？？？")) {
                                        if (isFirst) {
                                            isFirst = false;
                                            newAchievements.append("1:" + achievements[i]);
                                        } else {
                                            newAchievements.append("|1:" + achievements[i]);
                                        }
                                    }
                                }
                                // Any exception while building the upload leaves the screen on the
                                // win screen with nothing sent.
                                uploadPending = forum.uploadUserData(power, players[opponentIndex].uid, oppPower, 1, "", "" + (hero.getStat(6, 0) + hero.getStat(6, 3) > attack ? (hero.getStat(6, 0) + hero.getStat(6, 3)) : attack) + "," + (hero.getStat(7, 0) + hero.getStat(7, 3) > defense ? (hero.getStat(7, 0) + hero.getStat(7, 3)) : defense) + "," + (hero.getStat(2, 3) > hp ? (hero.getStat(2, 3)) : hp) + "," + (hero.getStat(0, 0) > level ? (hero.getStat(0, 0)) : level) + "," + (((GameMain) game).scriptScreen.fame > fame ? (((GameMain) game).scriptScreen.fame) : fame) + "," + hero.equipment[0] + "," + hero.equipment[1] + "," + hero.equipment[2] + "," + hero.equipment[3] + "," + achievements[0] + ",", newAchievements.toString(), this);
                            } catch (Exception e) {
                            }
                            break;
                    }
                } else {
                    switch (key) {
                        case -7:
                            // Back after a loss returns to a fresh list.
                            state = 3;
                            subState = 0;
                            opponentIndex = -1;
                            selectedRow = 0;
                            pageOffset = 0;
                            break;
                    }
                }
                break;
            case 7:
                switch (key) {
                    // Back from the title view queues the same stage command as leaving the menu.
                    case -7:
                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"stage", String.valueOf(4), "0"}, false);

                        break;
                }
                break;
        }

    }

    /**
     * Pointer input is ignored; this screen acts on keys only.
     */
    public final void onPointerEvent(int type, int id) {
    }

    /**
     * Callback from the forum client, by message id: 1 follows uploads and challenge replies, 2 a
     * profile request, 3 triggers getOppUserInfo, and 4 brings a player list. Element 0 of
     * getServerRespone is the status, "0" or "-1", and element 1 an optional server text.
     */
    public final void notifyInfo(int messageID) {
        if (messageID == 1) {
            String[] responseArgs = forum.getServerRespone();
            if (responseArgs[0].equals("0")) {
                // A success counts as the awaited reply only for an opponent-bound wait on state
                // 3, or for a wait returning to state 1.
                if (returnState == 3 && subState == 0 && opponentIndex != -1) {
                    responseReady = true;
                }
                if (returnState == 3 && subState == 1 && opponentIndex != -1) {
                    responseReady = true;
                }
                if (returnState == 1) {
                    responseReady = true;
                }
                // In the menu, a success answers an upload. With uploadPending set, all seven
                // titles are written as UTF strings into record 1 of the "achievement" store. An
                // empty store first gets an empty record, which on a new store takes id 1, so that
                // setRecord has a record to replace. Storage errors are ignored.
                if (state == 1) {
                    if (uploadPending) {
                        uploadPending = false;
                        String[] data = achievements;
                        ByteArrayOutputStream b1 = new ByteArrayOutputStream();
                        DataOutputStream d1 = new DataOutputStream(b1);
                        try {
                            for (int i = 0; i < data.length; i++) {
                                d1.writeUTF(data[i]);
                            }

                            RecordStore prf = null;
                            prf = RecordStore.openRecordStore("achievement", true);
                            if (prf.getNumRecords() == 0) {
                                prf.addRecord(null, 0, 0);
                            }
                            prf.setRecord(1, b1.toByteArray(), 0, b1.toByteArray().length);
                            prf.closeRecordStore();
                            b1.close();

                        } catch (Exception e) {
                        }
                    }
                    // Shows the server's text through a say command when it sent one, or a default
                    // success message otherwise.
                    if (responseArgs[1] != null && responseArgs[1].length() != 0) {
                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"say", "-1", responseArgs[1]}, false);
                    } else {
                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "恭喜您上传成绩成功", "50", "1"}, false);
                    }
                }

                // A success on the result screen collects the win outside freeMode (items and
                // twice the stake) and returns to a fresh list, the same as the back key. In
                // freeMode only the message is shown.
                if (state == 6) {
                    if (!freeMode) {
                        if (responseArgs[1] != null && responseArgs[1].length() != 0) {
                            ((GameMain) game).scriptScreen.queueCommands(new String[]{"say", "-1", responseArgs[1]}, false);
                        } else {
                            ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "恭喜您上传成绩成功", "50", "1"}, false);
                        }
                        for (int i = 0; i < rewardItems.length && rewardItems[i] != -1; i++) {
                            GameData.addGoods(rewardItems[i], 1);
                        }
                        ((GameMain) game).scriptScreen.money += (betCost * 2);
                    } else {
                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "恭喜您上传成绩成功", "50", "1"}, false);
                    }
                    state = 3;
                    subState = 0;
                    opponentIndex = -1;
                    selectedRow = 0;
                    pageOffset = 0;
                }
            } else if (responseArgs[0].equals("-1")) {
                // Failure while an opponent is chosen from the list: queue a message, forget the
                // opponent and raise the flag.
                if (returnState == 3 && subState == 0 && opponentIndex != -1) {
                    ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "挑战失败！\\n请取消当前挑战"}, false);
                    opponentIndex = -1;
                    responseReady = true;
                }

                // A failed post-battle upload keeps the win screen, so the player can still
                // collect with the back key.
                if (state == 6) {
                    ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "很抱歉，上传失败。", "50", "1"}, false);
                }
            }
        } else if (messageID == 2) {
            String[] responseArgs = forum.getServerRespone();
            // responseReady rises for any status, so the wait ends even when the profile request
            // fails.
            responseReady = true;
            if (responseArgs[0].equals("0")) {
                // Success re-reads the profile from the client. When the challenge entry asked for
                // it, the list request follows at once and the wait continues with returnState 3.
                userInfo = null;
                userInfo = forum.getUserInfo();
                if (fetchingProfile) {
                    fetchingProfile = false;
                    forum.getPlayersInfoRemote(4, 20, 1, this);

                    responseReady = false;
                    state = 0;
                    returnState = 3;

                    subState = 0;
                    opponentIndex = -1;
                }
            } else if (responseArgs[0].equals("-1")) {
                // Failure forgets the profile, so state 2 shows the not-logged-in message.
                userInfo = null;
            }
        } else if (messageID == 3) {
            String[] responseArgs = forum.getServerRespone();
            if (responseArgs[0].equals("0")) {
                // Success calls getOppUserInfo and, when the list is waiting on a chosen opponent,
                // opens the detail view.
                forum.getOppUserInfo();

                if (returnState == 3 && subState == 0 && opponentIndex != -1) {
                    subState = 1;
                    responseReady = false;
                }
            }
        } else if (messageID == 4) {
            // A list reply always ends the wait and replaces players with the client's list,
            // whatever its content.
            responseReady = true;
            players = null;
            players = forum.getPlayersInfo();
        }
    }

    /**
     * Replaces every occurrence of a two-character target: the delete removes exactly 2
     * characters, so target must be that long. The search resumes after the inserted text, so a
     * replacement that contains the target is not expanded again. Example: "#A hits #B" with
     * target "#A" gives backslash-c, the name, backslash-b, then " hits #B".
     */
    private static String replaceMarker(String original, String target, String replacement) {
        StringBuffer sb = new StringBuffer(original);
        int from = 0;
        while (sb.toString().indexOf(target, from) != -1) {
            int idx = sb.toString().indexOf(target, from);
            sb.delete(idx, idx + 2);
            sb.insert(idx, replacement);
            from = idx + replacement.length();
        }
        return sb.toString();
    }

    /**
     * Splits the resource into CRLF-terminated lines, one script per line, and each line into
     * ';'-terminated entries. Text after a line's last ';' and after the file's last CRLF is
     * dropped, which also drops the zero bytes past the read. Example: "a;b;\r\nc;\r\n" gives
     * {"a", "b"} and {"c"}.
     */
    private void loadBattleTexts(String filePath) {

        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(filePath);
            // The same single 4096-byte read as the config, so a longer file loses its tail.
            byte[] buf = new byte[4096];
            try {
                is.read(buf);
                is.close();
                StringBuffer sbuf = new StringBuffer();
                sbuf.append(new String(buf, "UTF-8"));
                int startIdx = 0;
                int lineIdx = 0;
                while (sbuf.toString().indexOf("\r\n", startIdx) != -1) {
                    int endIdx = sbuf.toString().indexOf("\r\n", startIdx);
                    String line = sbuf.toString().substring(startIdx, endIdx);
                    startIdx += line.length() + "\r\n".length();
                    // The first pass counts the ';' terminators to size the row; the second pass
                    // copies the text between them.
                    int entryCount = 0;
                    int fieldCount = 0;
                    int pos = 0;
                    while (line.indexOf(";", pos) != -1) {
                        pos = line.indexOf(";", pos) + 1;
                        fieldCount++;
                    }
                    // Each file line fills the next slot. An eleventh line overflows battleTexts,
                    // and the catch ends loading while keeping the ten rows already read.
                    battleTexts[lineIdx] = new String[fieldCount];
                    pos = 0;
                    while (line.indexOf(";", pos) != -1) {
                        int sepIdx = line.indexOf(";", pos);
                        battleTexts[lineIdx][entryCount] = line.substring(pos, sepIdx);
                        pos = line.indexOf(";", pos) + ";".length();
                        entryCount++;
                    }
                    lineIdx++;
                }
            } catch (Exception e) {
                System.err.println("readUTF Error:" + e.toString());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            System.err.println("help:" + e.toString());
        }
    }

    /**
     * Parses the reward table. A first pass counts CRLF-terminated rows to size rewardTable, then
     * each row's ','-terminated fields become ints. Example: "0,11,12,\r\n50,21,\r\n" gives {{0,
     * 11, 12}, {50, 21}}. A non-numeric field stops parsing in the catch and leaves the remaining
     * rows null.
     */
    private void loadRewardTable(String filePath) {

        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(filePath);
            byte[] buf = new byte[4096];
            try {
                is.read(buf);
                is.close();
                StringBuffer sbuf = new StringBuffer();
                sbuf.append(new String(buf, "UTF-8"));
                int startIdx = 0;
                int rowCount = 0;
                while (sbuf.toString().indexOf("\r\n", startIdx) != -1) {
                    startIdx = sbuf.toString().indexOf("\r\n", startIdx) + "\r\n".length();
                    rowCount++;
                }
                // The row count covers only CRLF-terminated rows, so a last row without one is
                // left out, as are the zero bytes after it.
                rewardTable = new int[rowCount][];
                startIdx = 0;
                rowCount = 0;
                while (sbuf.toString().indexOf("\r\n", startIdx) != -1) {
                    int endIdx = sbuf.toString().indexOf("\r\n", startIdx);
                    String row = sbuf.toString().substring(startIdx, endIdx);
                    startIdx += row.length() + "\r\n".length();
                    int entryCount = 0;
                    int fieldCount = 0;
                    int pos = 0;
                    while (row.indexOf(",", pos) != -1) {
                        pos = row.indexOf(",", pos) + 1;
                        fieldCount++;
                    }
                    rewardTable[rowCount] = new int[fieldCount];
                    pos = 0;
                    while (row.indexOf(",", pos) != -1) {
                        int sepIdx = row.indexOf(",", pos);
                        rewardTable[rowCount][entryCount] = Integer.parseInt(row.substring(pos, sepIdx));
                        pos = row.indexOf(",", pos) + ",".length();
                        entryCount++;
                    }
                    rowCount++;
                }
            } catch (Exception e) {
                System.err.println("readUTF Error:" + e.toString());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            System.err.println("help:" + e.toString());
        }
    }

    /**
     * Weights each stat and adds fame: 5% of hp, 10% of attack, 20% of defense, twice the level
     * and all of fame, each part rounded down on its own, then capped at 3500. Example: hp 900,
     * attack 120, defense 80, level 15 and fame 230 give 45 + 12 + 16 + 30 + 230 = 333.
     */
    private static int calcPower(int hp, int atk, int def, int level, int fame) {
        int power = hp * 5 / 100 + atk * 10 / 100 + def * 20 / 100 + (level << 1) + fame;
        return power < 3500 ? power : 3500;
    }

    /**
     * Covers the whole 240 x 320 screen with copies of img, with one extra column and row so
     * partial tiles reach the edges; a 50 x 40 tile gives 5 columns and 9 rows. The clip is
     * widened first so earlier clips do not hide any tile.
     */
    private static void drawTiled(Graphics g, Image img) {
        g.setClip(0, 0, 240, 320);
        int w = img.getWidth();
        int h = img.getHeight();
        int cols = 240 / w + 1;
        int rows = 320 / h + 1;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                g.drawImage(img, x * w, y * h, 20);
            }
        }
    }

    /**
     * Tiles img across the full width at height y, with one more tile than fits so the right edge
     * is covered. The clip is widened first, as in drawTiled.
     */
    private static void drawTiledRow(Graphics g, Image img, int x, int y) {
        g.setClip(0, 0, 240, 320);
        int cols = 240 / img.getWidth() + 1;
        int w = img.getWidth();
        for (int i = 0; i < cols; i++) {
            g.drawImage(img, i * w, y, 20);
        }
    }

    /**
     * Reads the stored titles: seven UTF strings from record 1 of the "achievement" store, in the
     * order notifyInfo writes them. An empty store returns seven placeholders, and a failed read
     * keeps placeholders in the slots not yet read.
     */
    private static String[] loadAchievements() {
        String[] achievements = {"？？？", "？？？", "？？？", "？？？", "？？？", "？？？", "？？？"};
        RecordStore r;
        try {

            r = RecordStore.openRecordStore("achievement", true);
            // Opening with create set makes an empty store on first use, which counts as no titles
            // earned.
            if (r.getNumRecords() == 0) {
                r.closeRecordStore();
                return achievements;
            }
            {
                ByteArrayInputStream b1 = new ByteArrayInputStream(r.getRecord(1));
                DataInputStream d1 = new DataInputStream(b1);
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = d1.readUTF();
                }

                d1.close();
                r.closeRecordStore();
            }
            return achievements;
        } catch (Exception e) {

        }
        return achievements;
    }
}
