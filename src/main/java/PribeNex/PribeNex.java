/*
 * Entry point that a game builds to set up PageController, the colour theme, gradients, background
 * image and game identifiers, with every other method passing through to static PageController,
 * Config or HttpCommunicator state. PageController is created only while it is not yet
 * initialized, but the colours, gradients and identifiers are reassigned each time an instance is
 * built.
 */
package PribeNex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PribeNex {

    /**
     * Static and set only when the constructor creates PageController; enterPage and getRankData
     * do nothing while it is null.
     */
    protected static PageController game = null;

    /**
     * Layer indices passed to setCustomImage and releaseCustomImage; the constructor places the
     * background on CI_BACKGROUND.
     */
    public static final int CI_BACKGROUND = 0;
    public static final int CI_UP_TICK = 1;
    public static final int CI_DOWN_TICK = 2;
    public static final int CI_TOTAL = 3;
    public static final int PAGE_INDEX = 10;
    public static final int PAGE_SHOWSCORES = 12;
    public static final int PAGE_USERINFO = 16;
    public static final int PAGE_ONLINE_LIST = 20;
    public static final int PAGE_LOGIN_INPUT = 17;

    public PribeNex(MIDlet midlet, Display display, Displayable nextDisplayable, int leftSoftKey, int rightSoftKey, int width, int height, int gameId, int cpId, String channel) {
        if (PageController.initialized == false) {
            game = new PageController(midlet, display, nextDisplayable, leftSoftKey, rightSoftKey, width, height);
        }

        PageController.pageTextColor = 0x86B9E6;
        PageController.linkColor = 0x387EB9;
        PageController.selectedLinkColor = 0xFFFFFF;
        PageController.borderColor = 0xC1E1FD;
        PageController.titleColor = 0x155183;
        PageController.menuColor = 0x1E629D;
        PageController.menuDarkColor = 0x0B2942;
        PageController.menuLightColor = 0x86B8E6;
        PageController.menuTextColor = 0xFFFFFF;
        PageController.hintColor = 0x86B9E6;
        PageController.buttonColor = 0x48A4FF;
        PageController.buttonLightColor = 0x8DD4FF;
        PageController.buttonTextColor = 0xFFFFFF;
        PageController.frameColor = 0x1B3242;
        PageController.listColor = 0x0D3558;
        PageController.listMarkColor = 0xF7640A;
        PageController.listLightColor = 0xB2D1ED;
        PageController.listSelectColor = 0x78D1FF;
        PageController.listBorderColor = 0x155183;
        PageController.listShadowColor = 0x155183;

        // The proxy is switched off during construction; call setHttpProxy(true) afterwards to
        // turn it on.
        this.setHttpProxy(false);
        // A row is the small font height plus 2. The link gradient uses two fewer steps, capped at
        // 16: a 14-pixel font gives 16 and 14 steps, and a 20-pixel font gives 22 and 16 steps.
        int elementHeight = Util.smallFont.getHeight() + 2;
        PageController.xPositions = Util.gradientColors(12, 0x304860, 0x193042);
        // One colour per four pixels of width, so a width of 240 gives 60 entries.
        PageController.yPositions = Util.gradientColors(PageController.width / 4, 0x234560, 0x75A4CE);
        Util.gradientColors(30, 0x0A2D4A, 0x165185);
        PageController.selectedLinkGradient = Util.gradientColors(elementHeight > 18 ? 16 : elementHeight - 2, 0x2C7BBF, 0x134B7B);
        PageController.selectedButtonGradient = Util.gradientColors(elementHeight, 0x32A2FF, 0x114D7F);
        PageController.buttonGradient = Util.gradientColors(elementHeight, 0xA5FC, 0x0167B7);
        PageController.barGradient = Util.gradientColors(elementHeight + 4, 0x126FB1, 0x0B2B46);

        Image img = null;
        try {
            // The background fills the area between the title bar and the menu bar; if the image
            // fails to load, no background is set and construction continues.
            img = Image.createImage("/PribeNex/background.png");
            this.setCustomImage(img, 0, this.getTitleHeight(), PageController.width, PageController.height - this.getMenuBarHeight() - this.getTitleHeight(), CI_BACKGROUND);
        } catch (Exception ex) {
        }

        // Set after setup so that a later construction does not create a second PageController.
        PageController.initialized = true;
        PageController.gameId = gameId;
        PageController.cpId = cpId;
        PageController.channel = channel;
    }

    public boolean isLogin() {
        // Counts as logged in only when responseMap holds a non-empty "_uid" value.
        if (PageController.responseMap.get("_uid") != null && PageController.responseMap.get("_uid").toString().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 使用联调服务器
     */
    public void useTestServer() {
        Config.testServer = true;
    }

    public UserInfo getUserInfo() {
        return PageController.getUserInfo();
    }

    public OppUserInfo getOppUserInfo() {
        return PageController.getOppUserInfo();
    }

    public PlayerInfo[] getPlayersInfo() {
        return PageController.getPlayersInfo();
    }

    public void getUserInfoRemote(InfoListener listener) {
        PageController.startLoad(1, listener);
    }

    public void getOppUserInfoRemote(InfoListener listener) {
        PageController.startLoad(2, listener);
    }

    public void getPlayersInfoRemote(int type, int pageSize, int page, InfoListener listener) {
        PageController.startSearch(type, pageSize, page, listener);
    }

    public void enterPage(int mark) {
        if (game != null) {
            PageController.startTask(mark);
        }
    }

    public void getRankData(int mark, InfoListener listener) {
        if (game != null) {
            PageController.startTaskWithListener(mark, listener);
        }
    }

    public boolean isInForumBBS() {
        if (Config.inForumBBS) {
            return true;
        } else {
            return false;
        }
    }

    public void joinChallenge(String oppId, String dataKey, int mark, InfoListener listener) {
        PageController.startSubmit(oppId, dataKey, mark, listener);
    }

    public void giveUpChallenge(String oppId, InfoListener listener) {
        PageController.startRequestByString(oppId, listener);
    }

    public String[] getServerRespone() {
        return PageController.getRespCodeAndMsg();
    }

    /**
     * Exceptions from startLogin are printed and not passed on to the caller.
     */
    public void payByQb(String payData, String payMethod, InfoListener listener) {
        try {
            PageController.startLogin(payData, payMethod, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is whatever startSend reports; this method adds no checks of its own.
     */
    public boolean uploadUserData(int score, String oppId, int oppScore, int win, String dataKey, String dataValue, String achievements, InfoListener listener) {
        return PageController.startSend(score, oppId, oppScore, win, dataKey, dataValue, achievements, listener);
    }

    /**
     * layer picks the slot the image occupies, so releaseCustomImage needs the same index.
     */
    public void setCustomImage(Image image, int x, int y, int width, int height, int layer) {
        PageController.setTiledImage(image, x, y, width, height, layer);
    }

    public void releaseCustomImage(int layer) {
        PageController.clearTiledImage(layer);
    }

    public void setHttpProxy(boolean yes) {
        HttpCommunicator.useProxy = yes;
    }

    public int getTitleHeight() {
        return Config.titleHeight;
    }

    public int getMenuBarHeight() {
        return Config.menuBarHeight;
    }
}
