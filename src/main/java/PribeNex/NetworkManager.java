package PribeNex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Runs the community client: sends the requests to the server, reads the XML it answers
 * into the PageLayout, shows the pages on a GameCanvas until the player goes back to the
 * game, and gives the game's InfoListener the data records and results it waits for.
 *
 * Requests (all carry _uid, gameid, cpid and channel; the server address is Config.serverUrl):
 * GET /page?id=N (a page), POST /login (_uin, _pwd), GET /load?type=1|2 (the user's or the
 * opponent's info), GET /search?type=T&amp;size=S&amp;page=P (a player list), POST /challenge
 * (act=join|giveup, oppid, dataKey, mark), POST /upload (score, oppid, oppscore, win, dataKey,
 * dataValue, ach); a button POSTs its inputs to its href, a link GETs its href.
 */
final class NetworkManager implements CommandListener {

    /** Set by the game's page requests: show the answer on the page canvas. */
    static boolean requestPending = false;

    /** Cleared by Util when an answer has no text element (a data-only answer). */
    static boolean hasText = true;

    /** Title of the page shown. */
    static String title = "";

    /** Visit address the last page named. */
    static String vstUrl = "";

    static String userAgent;

    static String screenInfo;

    static String bigCharSize;

    static String midCharSize;

    static String smallCharSize;

    /** 0 a page is loading, 1 a page is shown, 2 loading failed. */
    static int pendingState = 1;

    /** The element whose page was asked for last. */
    static ElementData pendingElement;

    /**
     * The page area starts below the title bar and ends above the soft key bar; both margins equal
     * the bar heights.
     */
    static int topMargin;

    static int bottomMargin;

    static int topBarHeight;

    static int bottomBarHeight;

    static int screenWidth;

    static int screenHeight;

    /** The edit boxes of QQ number, password and other inputs. */
    static EditBox uinBox;

    static EditBox pwdBox;

    static EditBox txtBox;

    /**
     * One line of the small font; it spaces the lines of the error screen and the notice box.
     */
    int minLineHeight;

    /** Set when a request failed; PageController.getRespCodeAndMsg clears it. */
    boolean requestFailed = false;

    private Display display;

    private HttpCommunicator communicator;

    private PageLayout layout;

    private GameCanvas canvas;

    private InputItem focusedInput;

    /** Message of the last result, shown for a while. */
    private String notice;

    /**
     * Frame the notice appeared in; update drops it 30 frames later.
     */
    private int noticeFrame;

    private boolean showNotice;

    private TextBox editor;

    /**
     * OK and Cancel of the phone's editor opened by edit; commandAction tells them apart by
     * identity.
     */
    private Command okCommand = new Command("确定", Command.OK, 1);

    private Command cancelCommand = new Command("取消", Command.CANCEL, 2);

    /** The last page asked for, to ask again after a failure. */
    private String lastPath;

    private String lastParams;

    private boolean lastPost;

    /**
     * Writes the screen and bar sizes into statics here and in Config, and makes new edit boxes,
     * so a second instance replaces what the first set.
     */
    NetworkManager(int width, int height, Display display) {
        this.display = display;
        screenWidth = width;
        screenHeight = height;
        Config.screenWidth = width;
        Config.screenHeight = height;
        Font small = Util.smallFont;
        this.minLineHeight = small.getHeight();
        topBarHeight = small.getHeight() + 6;
        // Each bar is one small-font line plus 6 px, so a 14 px font gives 20 px bars.
        bottomBarHeight = small.getHeight() + 6;
        topMargin = topBarHeight;
        bottomMargin = bottomBarHeight;
        Config.titleHeight = topBarHeight;
        Config.menuBarHeight = bottomBarHeight;
        String platform = System.getProperty("microedition.platform");
        userAgent = "PribeNex/1.0 " + (platform == null ? "J2ME" : platform);
        // For example "176*208".
        screenInfo = width + "*" + height;
        bigCharSize = charSize(Font.SIZE_LARGE);
        midCharSize = charSize(Font.SIZE_MEDIUM);
        smallCharSize = charSize(Font.SIZE_SMALL);
        uinBox = new EditBox();
        pwdBox = new EditBox();
        txtBox = new EditBox();
        this.communicator = new HttpCommunicator(20);
        this.layout = new PageLayout(this);
    }

    private static String charSize(int size) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // Width of one full-width character and the line height of the system font at that size,
        // for example "12*16".
        return font.charWidth('\u56fd') + "*" + font.getHeight();
    }

    static void setInfoListener(InfoListener listener) {
        PageLayout.infoListener = listener;
    }

    // ---- requests ----

    /** Asks for page mark (10 home, 12 ranking, 16 user info, 17 login, 20 players online). */
    void requestTask(int mark) {
        send("/page?id=" + mark, "", false, -1, true);
    }

    /** Asks for page mark while the game listens for the result it holds. */
    void requestListenedTask(int mark) {
        // Sends the same request as requestTask; a failure notifies no one.
        send("/page?id=" + mark, "", false, -1, true);
    }

    void requestLogin(String uin, String password) {
        // _uin is stored before the answer comes, so it is in responseMap and in the saved record
        // whether or not the login succeeds.
        PageController.responseMap.put("_uin", uin);
        StringBuffer params = new StringBuffer();
        appendParam(params, "_uin", uin);
        appendParam(params, "_pwd", password);
        send("/login", params.toString(), true, 1, false);
    }

    /** Asks for the user's info (field 1, answered as notify 2) or the opponent's (field 2, notify 3). */
    void requestLoad(int field) {
        // Any field other than 1 is treated as the opponent's and answered as notify 3.
        send("/load?type=" + field, "", false, field == 1 ? 2 : 3, false);
    }

    /** Asks for a list of players of kind type (answered as notify 4). */
    void requestSearch(int type, int pageSize, int pageStart) {
        send("/search?type=" + type + "&size=" + pageSize + "&page=" + pageStart, "", false, 4, false);
    }

    /** Gives up the challenge of the player uid. */
    void requestByString(String uid) {
        StringBuffer params = new StringBuffer();
        appendParam(params, "act", "giveup");
        appendParam(params, "oppid", uid);
        send("/challenge", params.toString(), true, 1, false);
    }

    /** Challenges the player uid. */
    void requestSubmit(String uid, String dataKey, int mark) {
        StringBuffer params = new StringBuffer();
        appendParam(params, "act", "join");
        appendParam(params, "oppid", uid);
        appendParam(params, "dataKey", dataKey);
        appendParam(params, "mark", String.valueOf(mark));
        send("/challenge", params.toString(), true, 1, false);
    }

    /**
     * Uploads the player's score and game record; oppId, oppScore and win tell the fight
     * won against another player (win 1), achievements the titles won ("1:title|1:title").
     */
    void requestSend(int score, String oppId, int oppScore, int win, String dataKey, String dataValue,
            String achievements) {
        StringBuffer params = new StringBuffer();
        appendParam(params, "score", String.valueOf(score));
        appendParam(params, "oppid", oppId);
        appendParam(params, "oppscore", String.valueOf(oppScore));
        appendParam(params, "win", String.valueOf(win));
        appendParam(params, "dataKey", dataKey);
        appendParam(params, "dataValue", dataValue);
        appendParam(params, "ach", achievements);
        send("/upload", params.toString(), true, 1, false);
    }

    /**
     * Sends a request to path (on the server, or a whole address); params is a query of
     * "&amp;name=value" parts. notify is the message a failure gives the listener (-1 none);
     * page tells that the answer is a page to show.
     */
    private void send(String path, String params, boolean post, int notify, boolean page) {
        StringBuffer query = new StringBuffer();
        // _uid, gameid, cpid and channel lead every query. A missing _uid is sent as "_uid=" with
        // no value.
        appendParam(query, "_uid", (String) PageController.responseMap.get("_uid"));
        appendParam(query, "gameid", String.valueOf(PageController.gameId));
        appendParam(query, "cpid", String.valueOf(PageController.cpId));
        appendParam(query, "channel", PageController.channel);
        query.append(params);
        String url = path;
        // A path holding "://" or starting with "sms" is used as given; any other path is joined
        // to Config.serverUrl.
        if (path.indexOf("://") < 0 && !path.startsWith("sms")) {
            url = Config.serverUrl + path;
        }
        // Drops the '&' before _uid. The query always has at least the four fixed fields, for
        // example "_uid=42&gameid=7&cpid=3&channel=x".
        String fields = query.toString().substring(1);
        HttpRequest request;
        Reply reply = new Reply(this, notify, page);
        if (post) {
            request = new HttpRequest(url, Util.toUtf8(fields), reply);
        } else {
            // The fields follow '?', or '&' when the path already has a query, as
            // "/page?id=10&_uid=...".
            request = new HttpRequest(url + (url.indexOf('?') < 0 ? '?' : '&') + fields, null, reply);
        }
        // Only page requests set the loading state and are remembered for the retry; data requests
        // leave the page shown.
        if (page) {
            pendingState = 0;
            this.lastPath = path;
            this.lastParams = params;
            this.lastPost = post;
        }
        this.communicator.enqueue(request);
    }

    private static void appendParam(StringBuffer query, String name, String value) {
        // "&name=" is appended even for a null value, so the server still gets the field, empty.
        query.append('&').append(name).append('=');
        if (value == null) {
            return;
        }
        byte[] bytes = Util.toUtf8(value);
        for (int i = 0; i < bytes.length; i++) {
            // & 0xff turns the signed byte into 0 to 255, so b >> 4 gives the right hex digit:
            // byte -61 is 195 and becomes "%C3". Letters, digits and "-_.~" pass unchanged, and a
            // space becomes "%20".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '~') {
                query.append((char) b);
            } else {
                query.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    // ---- answers (on the request thread) ----

    private void received(Reply reply, byte[] data) {
        // Reset before parsing; Util clears it when the answer has no text element, and the check
        // below reads it.
        hasText = true;
        Hashtable[] items = Util.parseItems(data);
        // a result's message is shown with a page, or over the page shown
        this.notice = null;
        // A result's msg is shown only with a page or while the pages are on screen; refresh reads
        // this.
        this.showNotice = reply.page || Config.inForumBBS;
        synchronized (this.layout) {
            // a page with text replaces the page shown; other answers only bring their data
            if (!Config.inForumBBS || (reply.page && hasText)) {
                this.layout.reset();
            }
            if (reply.page) {
                pendingState = 1;
            }
            this.layout.explainData(items);
        }
        // Saves responseMap after every answer, including the _uin kept by requestLogin and
        // select.
        Util.writeRecord(Util.encodeSettings(PageController.responseMap));
        if (reply.page) {
            // Focus is set only after the layout is filled, so it follows the new page's
            // selection.
            focus();
            // Only a page the game asked for switches the display. A retry or link finds the pages
            // already on screen.
            if (requestPending) {
                requestPending = false;
                show();
            }
        }
    }

    private void failed(Reply reply, HttpRequest request) {
        System.out.println("PribeNex: " + request.getDebugInfo());
        this.requestFailed = true;
        // Drops the last respCode and msg, so the game cannot read an older result as this
        // request's.
        PageController.responseMap.remove("respCode");
        PageController.responseMap.remove("msg");
        // A page failure shows the error screen. A data failure still tells the listener, so the
        // game stops waiting.
        if (reply.page) {
            pendingState = 2;
            if (requestPending) {
                requestPending = false;
                show();
            }
        } else if (reply.notify >= 0 && PageLayout.infoListener != null) {
            PageLayout.infoListener.notifyInfo(reply.notify);
        }
    }

    /** A result came: shows its message over the page for a while. */
    void refresh() {
        Object msg = PageController.responseMap.get("msg");
        // Shown only when received allowed it and msg is not empty; update hides it after 30
        // frames.
        if (this.showNotice && msg != null && msg.toString().length() > 0) {
            this.notice = msg.toString();
            this.noticeFrame = Config.frameCount;
        }
    }

    /** Follows the element's link: a page of the server, or an address the phone opens. */
    void showElement(ElementData element) {
        pendingElement = element;
        // href wins over url. With neither, the element is only kept as pendingElement and nothing
        // is sent.
        if (element.href != null && element.href.length() > 0) {
            send(element.href, "", false, -1, true);
        } else if (element.url != null && element.url.length() > 0) {
            // No server answer follows here, so loading ends at once.
            pendingState = 1;
            Util.openPlatformUrl(element.url);
        }
    }

    // ---- showing the pages ----

    private void show() {
        Config.inForumBBS = true;
        // Builds a new canvas unless one is kept and PageController.busy is set; then the kept one
        // is made current again.
        if (this.canvas == null || !PageController.busy) {
            this.canvas = new GameCanvas();
        } else {
            this.display.setCurrent(this.canvas);
        }
    }

    /** Goes back to the game. */
    private void leave() {
        // Clearing requestPending stops an answer still on its way from bringing the pages back.
        Config.inForumBBS = false;
        requestPending = false;
        PageController.busy = false;
        this.canvas = null;
        this.notice = null;
        this.display.setCurrent(PageController.currentDisplayable);
    }

    /** Gives the focused input the edit box of its kind. */
    private synchronized void focus() {
        ElementData element;
        InputItem input = null;
        synchronized (this.layout) {
            element = this.layout.selectedElement();
        }
        if (element != null && element.item instanceof InputItem) {
            input = (InputItem) element.item;
        }
        // Acts only when the focused input changes, so the keypad mode chosen stays while the
        // focus stays.
        if (input != this.focusedInput) {
            if (this.focusedInput != null) {
                this.focusedInput.selected = false;
            }
            this.focusedInput = input;
            if (input != null) {
                input.selected = true;
                boxOf(input).setInput(input);
                // The mode is static and shared by all boxes, so each new focus sets it again:
                // digits for a password, small letters otherwise.
                if (input.getInputType() == TextField.PASSWORD) {
                    resetKeypadPassword();
                } else {
                    resetKeypadNormal();
                }
            }
        }
    }

    /**
     * All inputs of one kind share one box; setInput drops the tap state when the input changes.
     */
    private static EditBox boxOf(InputItem input) {
        if (input.getInputType() == TextField.NUMERIC) {
            return uinBox;
        }
        if (input.getInputType() == TextField.PASSWORD) {
            return pwdBox;
        }
        return txtBox;
    }

    /** A password is typed in digits first. */
    static void resetKeypadPassword() {
        EditBox.mode = 0;
    }

    /** Other text is typed in letters first. */
    static void resetKeypadNormal() {
        EditBox.mode = 1;
    }

    void handleKey(int keyCode) {
        InputItem input = this.focusedInput;
        // Typing in place works only while a page is shown; during loading and on the error screen
        // keys do not type.
        boolean typing = input != null && input.state == 0 && pendingState == 1;
        // The right soft key is handled before the loading check, so it leaves the pages even
        // while a page loads.
        if (keyCode == PageController.rightSoftKey) {
            // right soft key: delete, else back to the game
            if (!typing || !boxOf(input).deleteChar()) {
                leave();
            }
            return;
        }
        if (pendingState == 0) {
            return;
        }
        if (pendingState == 2) {
            // Resends the last page request with its params; a failure of the retry notifies no
            // one.
            if (keyCode == PageController.leftSoftKey && this.lastPath != null) {
                send(this.lastPath, this.lastParams, this.lastPost, -1, true); // try again
            }
            return;
        }
        // Typing keys go to the edit box first; only keys it refuses move or select.
        if (typing && boxOf(input).keyPressed(keyCode)) {
            return;
        }
        int action = 0;
        if (keyCode == PageController.leftSoftKey) {
            action = Canvas.FIRE;
        } else {
            // getGameAction throws for some keys, and a missing canvas throws too; action then
            // stays 0 and the key does nothing.
            try {
                action = this.canvas.getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        ElementData element = null;
        synchronized (this.layout) {
            switch (action) {
                case Canvas.UP:
                    this.layout.scrollUp(0);
                    break;
                case Canvas.DOWN:
                    this.layout.scrollDown(1);
                    break;
                case Canvas.LEFT:
                    this.layout.scrollUp(2);
                    break;
                case Canvas.RIGHT:
                    this.layout.scrollDown(3);
                    break;
                case Canvas.FIRE:
                    element = this.layout.selectedElement();
                    break;
            }
        }
        // Called after every key, outside the layout lock it takes itself, so the focused input
        // follows a scroll.
        focus();
        if (element != null) {
            select(element);
        }
    }

    /** Does what the focused element does: a button sends its inputs, a link leads on. */
    private void select(ElementData element) {
        // A button sends every input of its group by name, empty ones too. It posts to href, or to
        // url when href is empty.
        if (element.type == 2 && element.item instanceof MenuItem) {
            StringBuffer params = new StringBuffer();
            Vector inputs = ((MenuItem) element.item).children;
            for (int i = 0; inputs != null && i < inputs.size(); i++) {
                InputItem input = (InputItem) inputs.elementAt(i);
                appendParam(params, input.name, input.value);
                // A number typed into a _uin input is kept just as requestLogin keeps it.
                if (input.name.equals("_uin")) {
                    PageController.responseMap.put("_uin", input.value);
                }
            }
            pendingElement = element;
            send(element.href.length() > 0 ? element.href : element.url, params.toString(), true, -1, true);
        } else if (element.type == 1 && element.item instanceof InputItem) {
            InputItem input = (InputItem) element.item;
            // In-place inputs are typed through the edit boxes, so selecting them does nothing.
            if (input.state != 0) {
                edit(input);
            }
        } else if (element.hasLink) {
            showElement(element);
        }
    }

    /** Opens the phone's editor for the input. */
    private void edit(InputItem input) {
        // A size of 0 or less becomes 100. TextBox throws when the value is longer than the size
        // or the constraints do not fit; then the editor opens empty with ANY.
        try {
            this.editor = new TextBox(input.prompt, input.value, input.size > 0 ? input.size : 100,
                    input.getInputType());
        } catch (Exception e) {
            this.editor = new TextBox(input.prompt, "", input.size > 0 ? input.size : 100, TextField.ANY);
        }
        this.editor.addCommand(this.okCommand);
        this.editor.addCommand(this.cancelCommand);
        this.editor.setCommandListener(this);
        this.display.setCurrent(this.editor);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only OK copies the text, so Cancel keeps the old value. Either way the pages come back
        // if the canvas still exists.
        if (command == this.okCommand && this.focusedInput != null) {
            this.focusedInput.setValue(this.editor.getString());
        }
        this.editor = null;
        if (this.canvas != null) {
            this.display.setCurrent(this.canvas);
        }
    }

    void update() {
        if (this.focusedInput != null) {
            boxOf(this.focusedInput).update();
        }
        // The notice lasts 30 frames, which is 3 seconds.
        if (this.notice != null && Config.frameCount - this.noticeFrame > 30) {
            this.notice = null;
        }
    }

    void render() {
        if (this.canvas != null) {
            this.canvas.repaint();
            // serviceRepaints waits for the pending paint, so the frame is drawn before render
            // returns.
            this.canvas.serviceRepaints();
        }
    }

    /** Fills the bar at x, y with the bar colours. */
    static void showBackground(Graphics g, int x, int y, int width, int height) {
        if (PageController.barGradient != null) {
            PageController.drawColorBars(g, x, y, width, height, PageController.barGradient);
        } else {
            g.setColor(PageController.menuColor);
            g.fillRect(x, y, width, height);
        }
    }

    void paint(Graphics g) {
        // Top of the soft key bar.
        int barY = screenHeight - bottomBarHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Util.smallFont);
        g.setColor(PageController.frameColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        PageController.drawTiles(g, 0);
        // The clip is set again after drawTiles, so the bar draws in full whatever clip was left.
        g.setClip(0, 0, screenWidth, screenHeight);
        showBackground(g, 0, barY, screenWidth, bottomBarHeight);
        PageController.drawTiles(g, 2);
        g.setColor(PageController.menuLightColor);
        g.drawLine(0, barY, screenWidth, barY);
        g.setColor(PageController.menuTextColor);
        g.drawString("确定", 3, barY + 3, Graphics.TOP | Graphics.LEFT);
        // The right label switches to delete exactly when handleKey would delete with the right
        // soft key.
        boolean canDelete = this.focusedInput != null && this.focusedInput.state == 0
                && this.focusedInput.value.length() > 0 && pendingState == 1;
        g.drawString(canDelete ? "删除" : "返回", screenWidth - 3, barY + 3, Graphics.TOP | Graphics.RIGHT);
        if (pendingState == 2) {
            showBackground(g, 0, 0, screenWidth, topMargin);
            g.setColor(PageController.buttonColor);
            g.drawString("QQ社区", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
            int y = topMargin + 20;
            if (PageLayout.errorImage != null) {
                g.drawImage(PageLayout.errorImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += PageLayout.errorImage.getHeight() + 10;
            }
            g.setColor(PageController.pageTextColor);
            g.drawString("网络连接失败", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            g.drawString("按确定键重试，返回键回到游戏", screenWidth / 2, y + this.minLineHeight + 4,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            // The layout is filled on the request thread, so painting holds its lock.
            synchronized (this.layout) {
                this.layout.paint(g);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // While a page loads, the wait message replaces any notice.
        String message = pendingState == 0 ? "正在连接，请稍候..." : this.notice;
        if (message != null) {
            g.setFont(Util.smallFont);
            // The box is the text plus 8 px on each side, at most the screen width less 8; a 100
            // px text gives a 116 px box.
            int w = Util.smallFont.stringWidth(message) + 16;
            if (w > screenWidth - 8) {
                w = screenWidth - 8;
            }
            int h = this.minLineHeight + 12;
            int x = (screenWidth - w) / 2;
            int y = (screenHeight - h) / 2;
            g.setColor(PageController.menuColor);
            g.fillRect(x, y, w, h);
            g.setColor(PageController.menuDarkColor);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(PageController.menuTextColor);
            g.drawString(message, screenWidth / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Takes the end of one request to the NetworkManager with what the request was. */
    private static final class Reply implements ResponseHandler {

        private NetworkManager manager;

        /** The message a failure gives the listener, -1 for none. */
        int notify;

        /** True when the answer is a page to show. */
        boolean page;

        Reply(NetworkManager manager, int notify, boolean page) {
            this.manager = manager;
            this.notify = notify;
            this.page = page;
        }

        public void onSuccess(HttpRequest request) {
            this.manager.received(this, request.getData());
        }

        public void onError(HttpRequest request) {
            this.manager.failed(this, request);
        }
    }
}
