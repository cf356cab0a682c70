/*
 * Runs the title menu. It first asks whether to turn sound on, then offers entries that start a
 * game, load a save, open help or volume settings, enter an arena mode, open a web page or exit,
 * and may end with a paged exit advert that has an optional download link. The field state selects
 * what handleKey, update and render do. handleKey moves the state and cursor, update acts on
 * confirmed choices, and render draws the current state plus a footer. init must run before the
 * others because it loads the images and builds the TitleScreen renderer, which paints through
 * this Host.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends BaseScreen implements Host {
    /**
     * primaryItems is filled from the menu codes in the constructor; secondaryItems gets the three
     * save date stamps in init.
     */
    private Vector primaryItems = new Vector();
    private Vector secondaryItems = new Vector();
    private PagedTextView textPager;
    private String downloadUrl = null;
    private Image popupImage = null;
    private int textAreaWidth = 0;
    private int textAreaHeight = 0;
    private int textAreaX = 0;
    private int textAreaY = 0;
    private String downloadLabel = null;
    private Image menuBackground;
    private Image logoImage;
    /**
     * Starts at 251, the sound prompt; init moves straight to 1 when the game's startState already
     * equals 1.
     */
    private int state = 251;
    private int menuX = 0;
    private int menuY = 0;
    private int itemHeight;
    private boolean customPosition = false;
    /**
     * Points at defaultCodes or extendedCodes; update compares its entries with == against the
     * same literals, which matches because string literals are interned.
     */
    private String[] menuCodes;
    /**
     * primaryItems sits at position 1 and secondaryItems at position 2 of this array, the same
     * numbers update and paintCursor compare with menuCursor.group.
     */
    private ItemList menuCursor = new ItemList(new Vector[]{null, primaryItems, secondaryItems, null, null});
    // 菜单项代码（标准模式）
    private static final String[] defaultCodes = {"1", "2", "3", "4", "5", "6"};
    // 菜单项代码（扩展模式）
    private static final String[] extendedCodes = {"1", "2", "11", "3", "4", "5", "7", "6"};
    // 菜单项参数
    private static final int[] itemGroups = {0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * init divides the menu image height by this to get one item's strip height, so it must equal
     * the number of codes.
     */
    private int itemCount = 0;
    private TitleScreen renderer;

    public MenuScreen() {
        // 构造函数：初始化菜单系统
        // 作用：设置菜单项和菜单代码
        this.primaryItems.removeAllElements();
        this.secondaryItems.removeAllElements();
        // extendedMode picks the longer list, which adds codes "11" and "7"; both lists keep "1"
        // and "2" at positions 0 and 1, which update relies on for new game and load.
        if (!GameUtil.extendedMode) {
            GameUtil.buildMenu(this.primaryItems, defaultCodes, null, itemGroups);
            this.menuCodes = defaultCodes;
            this.itemCount = defaultCodes.length;
        } else {
            GameUtil.buildMenu(this.primaryItems, extendedCodes, null, itemGroups);
            this.menuCodes = extendedCodes;
            this.itemCount = extendedCodes.length;
        }
    }

    public final void init() {
        // 进入显示
        try {
            ((GameMain) this.game).scriptScreen.loadDateStamps();
            // The date stamps must be loaded first; their first three entries become the three
            // secondary entries, one per save slot.
            GameUtil.buildMenu(this.secondaryItems, new String[]{((GameMain) this.game).scriptScreen.dateStamps[0],
                    ((GameMain) this.game).scriptScreen.dateStamps[1], ((GameMain) this.game).scriptScreen.dateStamps[2]}, null, null);
            // A startState of 1 skips the sound prompt; setting it to 1 afterwards makes later
            // calls of init skip it too, unless something resets startState.
            if (((GameMain) this.game).startState == 1) {
                this.state = 1;
            }
            ((GameMain) this.game).startState = 1;
            this.logoImage = GameUtil.loadImage("/logoback.png");
            this.menuBackground = GameUtil.loadImage("/menu.png");
            // Music starts here only when nothing is playing and the prompt is already past; while
            // the prompt is up, its answer decides whether music plays.
            if (this.game.audio.isPlaying() || this.state == 251) {
            } else {
                this.game.audio.play(0, -1);
            }
            // The menu image is a vertical strip with one equal slice per item. For example, a
            // 240-pixel-high image with 6 codes gives itemHeight 40 and menuY 270, and a
            // 200-pixel-wide image gives menuX 20.
            this.itemHeight = this.menuBackground.getHeight() / this.itemCount;
            this.menuX = (240 - this.menuBackground.getWidth()) / 2;
            this.menuY = (320 - this.itemHeight) - 10;
            // The custom position needs both override coordinates to be non-zero; only then is the
            // system_9 cursor image preloaded for paintCursor.
            if (GameUtil.overrideX != 0 && GameUtil.overrideY != 0) {
                this.customPosition = true;
                GameData.preloadImage("system_9");
            }
            // The renderer is given this screen as its Host, which supplies paintCursor and
            // paintItem.
            this.renderer = new TitleScreen(this);
            this.renderer.setup(this.logoImage, this.menuBackground, this.menuCursor, this.customPosition);
            this.renderer.setOverlayPosition(this.menuX, this.menuY);
        } catch (Exception e) {
            // A failure during setup is only logged, so initialisation stops at the failing step.
            GameUtil.logError(new StringBuffer().append("setEnable:").append(e).toString());
        }
    }

    public final void handleKey(int keyCode) {
        // 按键事件
        int key = toGameKey(keyCode);
        // States 100 and 101 consume every key and return; 251 falls through to the checks below
        // with the state it has just set.
        switch (this.state) {
            case 100:
                switch (key) {
                    // In state 100, key -7 returns to the menu, and -6 or 8 moves on to state 101.
                    case -7:
                        this.state = 1;
                        return;
                    case -6:
                    case 8:
                        this.state = 101;
                        return;
                    default:
                        return;
                }
            case 101:
                switch (key) {
                    case -7:
                        ((GameMain) this.game).scriptScreen.shutdown();
                        return;
                    case -6:
                    case 8:
                        // The finally block shuts down whether platformRequest succeeds or throws,
                        // so both return paths leave the game.
                        String url = Midlet.readProperty("WAPURL");
                        try {
                            ((MIDlet) Midlet.instance).platformRequest(url);
                            return;
                        } catch (Exception e) {
                            return;
                        } finally {
                            ((GameMain) this.game).scriptScreen.shutdown();
                        }
                    default:
                        return;
                }
            case 251:
                switch (key) {
                    // Declining sound mutes audio, sets the volume level to 0 and stores setting 0
                    // before the menu is shown.
                    case -7:
                        this.game.audio.setMuted(true);
                        GameUtil.volumeLevel = 0;
                        GameUtil.applySoundSetting(true, this.game, 0);
                        this.state = 1;
                        KeyState.reset();
                        break;
                    case -6:
                        this.game.audio.setMuted(false);
                        // Accepting sound unmutes and raises a zero level to 1, so the stored
                        // level is at least 1 whenever sound is on.
                        if (GameUtil.volumeLevel == 0) {
                            GameUtil.volumeLevel = 1;
                        }
                        this.game.audio.play(0, -1);
                        this.state = 1;
                        KeyState.reset();
                        GameUtil.applySoundSetting(true, this.game, 1);
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        // This is also reached after state 251 switched to 1 on the same key; keys -7 and -6 then
        // hit the menu branch's default return, so the cursor does not move.
        if (this.state == 252) {
            switch (key) {
                case -6:
                case 8:
                    // Without a download label, key -6 or 8 does nothing; with one, the URL
                    // request is tried and the game shuts down even if the request throws.
                    if (this.downloadLabel != null) {
                        try {
                            ((MIDlet) Midlet.instance).platformRequest(this.downloadUrl);
                        } catch (Exception e2) {
                        }
                        ((GameMain) this.game).scriptScreen.shutdown();
                        return;
                    }
                    return;
                case -7:
                    ((GameMain) this.game).scriptScreen.shutdown();
                    return;
                case 1:
                case 6:
                    // Keys 1 and 6 scroll the advert text by one line.
                    this.textPager.onKey(key);
                    return;
                default:
                    return;
            }
        } else if (this.state == 1) {
            switch (key) {
                // Keys 2 and 5 move the cursor by one entry; confirmation is read separately in
                // update through handleKeys.
                case 2:
                    this.menuCursor.move(-1);
                    return;
                case 5:
                    this.menuCursor.move(1);
                    return;
                default:
                    return;
            }
        } else if (this.state == 255) {
            switch (key) {
                // Key -7 cancels: the level saved on entry is restored, and muting is brought in
                // line with it.
                case -7:
                    GameUtil.volumeLevel = GameUtil.savedVolume;
                    this.game.audio.setVolume(GameUtil.savedVolume * 10);
                    if (this.game.audio.isMuted() && GameUtil.savedVolume > 0) {
                        this.game.audio.setMuted(false);
                        this.game.audio.play(0, -1);
                    } else if (GameUtil.volumeLevel <= 0) {
                        this.game.audio.setMuted(true);
                        this.game.audio.stop();
                    }
                    KeyState.reset();
                    this.state = 1;
                    return;
                case 2:
                    // Each press changes the level by one within 0 to 9, and the audio volume is
                    // set to ten times the level, so from 0 to 90.
                    if (GameUtil.volumeLevel > 0) {
                        GameUtil.volumeLevel--;
                        this.game.audio.setVolume(GameUtil.volumeLevel * 10);
                    }
                    if (GameUtil.volumeLevel <= 0 && !this.game.audio.isMuted()) {
                        this.game.audio.setMuted(true);
                        this.game.audio.stop();
                        return;
                    }
                    return;
                case 5:
                    // Raising the level unmutes and restarts the music even when the level was
                    // already 9.
                    if (GameUtil.volumeLevel < 9) {
                        GameUtil.volumeLevel++;
                        this.game.audio.setVolume(GameUtil.volumeLevel * 10);
                    }
                    if (this.game.audio.isMuted()) {
                        this.game.audio.setMuted(false);
                        this.game.audio.play(0, -1);
                        return;
                    }
                    return;
                case -6:
                case 8:
                    // Confirming stores setting 0 for a zero level and 1 otherwise, then returns
                    // to the menu.
                    if (GameUtil.volumeLevel == 0) {
                        GameUtil.applySoundSetting(true, this.game, 0);
                    } else {
                        GameUtil.applySoundSetting(true, this.game, 1);
                    }
                    KeyState.reset();
                    this.state = 1;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Drops both images and the renderer before System.gc so their memory can be reclaimed, then
     * stops audio; init must run again before state 1 is rendered.
     */
    public final void release() {
        // 退出处理
        this.logoImage = null;
        this.menuBackground = null;
        this.renderer = null;
        System.gc();
        this.game.audio.stop();
        KeyState.reset();
    }

    public final void update() {
        // 逻辑步进
        switch (this.state) {
            case 1:
                // 主菜单处理：处理菜单项选择
                // 作用：根据菜单项类型执行相应操作
                if (((GameMain) game).scriptScreen.sayBox.isDone() && menuCursor.handleKeys() == 2) {
                    final int group = menuCursor.group;
                    final int idx = menuCursor.index;
                    // Group 1 is the main list: positions 0 and 1 are fixed to new game and load,
                    // and every other position is resolved through menuCodes.
                    if (group == 1) {
                        switch (idx) {
                            case 0:
                                // 新游戏：触发开始脚本
                                game.setSound(true);
                                ((GameMain) game).scriptScreen.queueCommands(new String[]{"trigger", "0"}, false);
                                break;
                            case 1:
                                // 载入游戏：加载存档
                                if (!((GameMain) game).scriptScreen.loadGame(1)) {
                                    ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "无效存档！", "30", "1"}, false);
                                } else {
                                    ((GameMain) game).scriptScreen.queueCommands(new String[]{"trigger", "100"}, false);
                                }
                                // pendingAction and pendingValue are set after a load attempt
                                // whether or not the save was valid.
                                menuCursor.pendingAction = 1;
                                menuCursor.pendingValue = 0;
                                break;
                            default:
                                // Codes "3" and "4" only open help and then fall through to the
                                // "6" check, which does nothing for them.
                                if (menuCodes[idx] == "3") {
                                    game.showHelp(true);
                                }
                                if (menuCodes[idx] == "4") {
                                    game.showHelp(false);
                                }
                                if (menuCodes[idx] == "5") {
                                    // Entering the volume screen saves the current level so key -7
                                    // there can restore it.
                                    state = 255;
                                    GameUtil.savedVolume = GameUtil.volumeLevel;
                                    break;
                                } else if (menuCodes[idx] == "11") {
                                    // Arena entry needs shared data from slot 1; without it, an
                                    // info message is queued instead and the arena flags are left
                                    // alone.
                                    if (!((GameMain) game).scriptScreen.loadSharedData(1)) {
                                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"info", "请进入游戏创建人物", "30", "1"}, false);
                                    } else {
                                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"say", "-1", "只有从游戏中进入对战大厅才能获得金钱和物品奖励！从此处进入对战将不会得到或花费任何物品和金钱。"}, false);
                                        ((GameMain) game).scriptScreen.queueCommands(new String[]{"stage", "5", "0"}, false);
                                        ((GameMain) game).arena.state = 1;
                                        ((GameMain) game).arena.freeMode = true;
                                    }
                                    menuCursor.pendingAction = 1;
                                    menuCursor.pendingValue = 0;
                                    break;
                                } else if (GameUtil.extendedMode && menuCodes[idx] == "7") {
                                    try {
                                        String url = Midlet.readProperty("GameCenterUrl");
                                        ((MIDlet) Midlet.instance).platformRequest(url);
                                        break;
                                    } catch (Exception e) {
                                        break;
                                    }
                                }
                                if (menuCodes[idx] == "6") {
                                    // Exit goes through advert state 253 when adverts exist;
                                    // otherwise the game shuts down at once.
                                    if (GameScriptScreen.exitAdverts != null) {
                                        state = 253;
                                        break;
                                    } else {
                                        ((GameMain) game).scriptScreen.shutdown();
                                        break;
                                    }
                                } else {
                                    break;
                                }
                        }
                    }
                    // Group 2 is the save-slot list: position n loads slot n+1, and a failed load
                    // shows message 25 instead of starting the game.
                    if (menuCursor.group == 2) {
                        if (!((GameMain) game).scriptScreen.loadGame(menuCursor.index + 1)) {
                            ((GameMain) game).scriptScreen.say(-1, GameUtil.messages[25], null, true);
                        } else {
                            ((GameMain) game).scriptScreen.queueCommands(new String[]{"trigger", "100"}, false);
                            menuCursor.pendingAction = 1;
                        }
                    }
                }
                break;
            case 253:
                // 广告处理：显示广告信息
                // 作用：展示随机广告内容
                int popupTextColor = GameUtil.textColor;
                textPager = new PagedTextView();
                textAreaWidth = 238;
                // The text box holds four font lines plus 4 pixels and sits above the footer; with
                // fontSize 12 it is 52 high at y 244.
                textAreaHeight = (Config.fontSize << 2) + 4;
                textAreaX = 2;
                textAreaY = (320 - textAreaHeight) - 2 - Config.fontSize - 10;
                // exitAdverts is read as consecutive triples of text, download URL and image name,
                // and index selects one triple.
                int index = GameUtil.randomInt(GameScriptScreen.exitAdverts.size() / 3);
                try {
                    String imageName = (String) GameScriptScreen.exitAdverts.elementAt((index * 3) + 2);
                    // With a non-empty image name, render clears the screen to black, so the text
                    // is set to white; if createImage throws, the colour stays GameUtil.textColor
                    // and popupImage is left unchanged.
                    if (imageName.length() > 0) {
                        this.popupImage = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
                        popupTextColor = 16777215;
                    } else {
                        this.popupImage = null;
                        popupTextColor = GameUtil.textColor;
                    }
                } catch (Exception e2) {
                }
                // A null or empty URL leaves downloadLabel null, which hides the download panel
                // and makes key -6 or 8 do nothing.
                this.downloadUrl = (String) GameScriptScreen.exitAdverts.elementAt((index * 3) + 1);
                if (this.downloadUrl != null) {
                    this.downloadLabel = "下载";
                } else {
                    this.downloadLabel = null;
                }
                if (this.downloadUrl != null && this.downloadUrl.length() <= 0) {
                    this.downloadLabel = null;
                }
                String text = (String) GameScriptScreen.exitAdverts.elementAt(index * 3);
                // Alignment 20 makes the pager start each line at textAreaX with no centring.
                this.textPager.setText(text, this.textAreaX, this.textAreaY, this.textAreaWidth, this.textAreaHeight, popupTextColor, 20);
                this.state = 252;
                break;
            case 254:
                break;
        }
    }

    public final void render(Graphics g) {
        // 绘制处理
        g.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 1:
                // 主菜单绘制：绘制菜单背景和菜单项
                // 作用：显示主菜单界面
                renderer.paint(g);
                break;
            case 100:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("确认退出？", 120, 160 - (Config.fontSize / 2), 17);
                break;
            case 101:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("更多精彩游戏", 120, 160 - Config.fontSize, 17);
                g.drawString("尽在游戏频道", 120, 160, 17);
                break;
            case 251:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                String prompt = "是否开启声音？";
                // States 251 and 252 draw their own footer and return early, skipping the shared
                // footer at the end.
                drawText(g, prompt, (240 - measureText(prompt)) / 2, (320 - Config.fontSize) / 2, 20);
                int footerY = (320 - Config.fontSize) - 4;
                GameUtil.drawWindow(g, 0, footerY, (Config.margin << 1) + 4, Config.fontSize + 4, GameUtil.palette);
                GameUtil.drawWindow(g, (240 - (Config.margin << 1)) - 4, footerY, (Config.margin << 1) + 4, Config.fontSize + 4, GameUtil.palette);
                g.setColor(GameUtil.textColor);
                drawText(g, "开启", 2, footerY + 2, 20);
                drawText(g, "关闭", (240 - (Config.margin << 1)) - 2, footerY + 2, 20);
                return;
            case 252:
                g.setClip(0, 0, 240, 320);
                if (this.popupImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // The image is centred in the space above the text box; with textAreaY 244 and
                    // a 100-pixel-high image it is drawn at y 72.
                    g.drawImage(this.popupImage, (240 - this.popupImage.getWidth()) / 2, (320 - (320 - this.textAreaY) - this.popupImage.getHeight()) / 2, 20);
                } else {
                    // Without an image, the menu stays visible behind a filled, outlined box drawn
                    // just around the text.
                    renderer.paint(g);
                    g.setColor(GameUtil.frameColors[2]);
                    g.fillRect(0, this.textAreaY - 2, 239, this.textAreaHeight + 2);
                    g.setColor(16777215);
                    g.drawRect(0, this.textAreaY - 2, 239, this.textAreaHeight + 2);
                }
                try {
                    this.textPager.paint(g);
                    g.setClip(0, 0, 240, 320);
                    if (this.downloadLabel != null) {
                        // The colour forces the top byte of palette[1] to 0xFF; the left panel
                        // appears only when there is a download link.
                        GameUtil.drawPanel(g, 0, (320 - Config.fontSize) - 5, (Config.margin << 1) + 4, Config.fontSize + 5, GameUtil.palette[1] | -16777216);
                    }
                    GameUtil.drawPanel(g, (240 - (Config.margin << 1)) - 4, (320 - Config.fontSize) - 5, (Config.margin << 1) + 4, Config.fontSize + 5, GameUtil.palette[1] | -16777216);
                    g.setColor(GameUtil.textColor);
                    if (this.downloadLabel != null) {
                        GameUtil.drawText(g, this.downloadLabel, 2, (320 - Config.fontSize) - 3);
                    }
                    GameUtil.drawText(g, "退出", (240 - (Config.margin << 1)) - 2, (320 - Config.fontSize) - 3);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 255:
                GameUtil.drawVolumeSetting(g, 0, 0);
                break;
            default:
                break;
        }
        // This shared footer serves every other state: the left window is always drawn, the right
        // one only outside the main list or in states 255 and 101.
        int footerY2 = (320 - Config.fontSize) - 4;
        GameUtil.drawWindow(g, 0, footerY2, (Config.margin << 1) + 4, Config.fontSize + 4, GameUtil.palette);
        if (this.menuCursor.group != 1 || this.state == 255 || this.state == 101) {
            GameUtil.drawWindow(g, (240 - (Config.margin << 1)) - 4, footerY2, (Config.margin << 1) + 4, Config.fontSize + 4, GameUtil.palette);
        }
        g.setColor(GameUtil.textColor);
        drawText(g, "确定", 2, footerY2 + 2, 20);
        if (this.menuCursor.group != 1 || this.state == 255 || this.state == 101) {
            drawText(g, "取消", (240 - (Config.margin << 1)) - 2, footerY2 + 2, 20);
        }
    }

    /**
     * Positions the highlight at the custom override coordinates when customPosition is set,
     * otherwise at defaultX and defaultY where they are non-zero, and otherwise at the centred
     * menu position computed in init.
     */
    public final boolean paintCursor(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int baseX = this.menuX;
        int baseY = this.menuY;
        int index = this.menuCursor.index;
        if (this.customPosition) {
            if (GameUtil.overrideX != 0) {
                baseX = GameUtil.overrideX;
            }
            if (GameUtil.overrideY != 0) {
                baseY = GameUtil.overrideY;
            }
        } else {
            if (GameUtil.defaultX != 0) {
                baseX = GameUtil.defaultX;
            }
            if (GameUtil.defaultY != 0) {
                baseY = GameUtil.defaultY;
            }
        }
        switch (this.menuCursor.group) {
            case 1:
                if (!this.customPosition) {
                    // Copies the selected item's slice of the menu strip; for example, index 2
                    // with itemHeight 40 reads rows 80 to 119.
                    DrawUtil.drawClipWindow(g, this.menuBackground, baseX, baseY, 0, index * this.itemHeight, this.menuBackground.getWidth(), this.itemHeight);
                } else {
                    // In custom mode the system_9 image is drawn instead, moved down by cursorStep
                    // for each index.
                    GameData.getImage("system_9").draw(g, baseX, baseY + (GameUtil.cursorStep * index));
                }
                return true;
            case 2:
                // Returns false only for group 2; every other group returns true.
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false without drawing anything.
     */
    public final boolean paintItem(Graphics g, Object item, int x, int y) {
        return false;
    }
}
