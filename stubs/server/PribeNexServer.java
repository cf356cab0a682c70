/*
 * Stand-in for the PribeNex community server (the QQ community the game's online arena talks
 * to), which no run or test here may reach. A small HTTP server on the loopback address that
 * answers each request of the PribeNex client (src/main/java/PribeNex) in the XML the client
 * reads, computed from what was sent: players log in with a QQ number and password (an unknown
 * number makes a new account), upload their scores and game records, challenge each other, and
 * see profiles, player lists and the ranking. Everything is kept in memory while it runs.
 *
 * Start: java -cp <classes> server.PribeNexServer <port>
 * The game finds it through the /asjad settings PribeNex-Server and PribeNex-Gateway
 * (both http://127.0.0.1:<port>).
 *
 * Requests (GET query or POST form, UTF-8, URL-encoded; every one carries _uid, the session the
 * login gave, and gameid, cpid, channel):
 *   /page?id=10|12|16|17|20  home, ranking, my info, login, players online (pages to show)
 *   /login      _uin, _pwd                          log in; answers _uid and the home page
 *   /logout                                         clears _uid; answers the home page
 *   /profile    nick, sex, age, city                saves my info; answers page 16
 *   /load       type=1 (me, notify 2) | 2 (the opponent of my challenge, notify 3)
 *   /search     type=1..4, size, page               players (notify 4): 1 near my level,
 *                                                   2 fought with me, 3 by score, 4 latest uploads
 *   /challenge  act=join|giveup, oppid, dataKey, mark   (notify 1)
 *   /upload     score, oppid, oppscore, win, dataKey, dataValue, ach   (notify 1)
 * Answers: <tml><head>...</head><body>...</body></tml>; each element inside head/body is one
 * item: text (va, href), txtinput/pwdinput (nm, va, pro, ct, inp, sz, len, bi), button (va, bi,
 * href), var (nm, va), br, line, title (va), data (nm=UserInfo|OppUserInfo|FeedInfo and the
 * fields), result (va=0 or -1, msg, notify). Records come before the result.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PribeNexServer implements HttpHandler {

    /** A player counts as online this long after his last request. */
    private static final long ONLINE_MILLIS = 10 * 60 * 1000L;

    private static final String[] SEXES = {"未知", "女", "男"};

    private final HttpServer http;

    /** Players by uid, in the order they first logged in. */
    private final Map<String, User> users = new LinkedHashMap<String, User>();

    private static final class User {
        String uid;
        String uin;
        String password;
        String nick;
        int sex;
        int age;
        String city = "未知";
        int score;
        int status;
        int win;
        int lost;
        int honor;
        int level;
        String dataKey = "";
        String dataValue = "";
        int uploadTime;
        long lastSeen;
        String opponent;
        Set<String> titles = new LinkedHashSet<String>();
        Set<String> fought = new LinkedHashSet<String>();
    }

    private PribeNexServer(int port) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", this);
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static PribeNexServer start(int port) throws IOException {
        PribeNexServer server = new PribeNexServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return this.http.getAddress().getPort();
    }

    public void stop() {
        this.http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        PribeNexServer server = start(port);
        System.out.println("PribeNex stand-in server on http://127.0.0.1:" + server.port());
    }

    // ---- HTTP ----

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            readParams(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                readParams(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            }
            String path = exchange.getRequestURI().getPath();
            Xml answer;
            synchronized (this) {
                answer = answer(path, params);
            }
            if (answer == null) {
                byte[] body = ("no such page: " + path).getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
            } else {
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void readParams(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private Xml answer(String path, Map<String, String> params) {
        User user = this.users.get(param(params, "_uid"));
        long now = System.currentTimeMillis();
        if (user != null) {
            user.lastSeen = now;
        }
        if (path.equals("/page")) {
            Xml xml = new Xml();
            page(xml, toInt(param(params, "id"), 10), user, "");
            return xml;
        } else if (path.equals("/login")) {
            return login(param(params, "_uin").trim(), param(params, "_pwd"), now);
        } else if (path.equals("/logout")) {
            Xml xml = new Xml();
            xml.var("_uid", "");
            page(xml, 10, null, "");
            xml.result(0, "已退出登录", 0);
            return xml;
        } else if (path.equals("/profile")) {
            return profile(user, params);
        } else if (path.equals("/load")) {
            return load(user, toInt(param(params, "type"), 1));
        } else if (path.equals("/search")) {
            return search(user, toInt(param(params, "type"), 4), toInt(param(params, "size"), 20),
                    toInt(param(params, "page"), 1));
        } else if (path.equals("/challenge")) {
            return challenge(user, param(params, "act"), param(params, "oppid"));
        } else if (path.equals("/upload")) {
            return upload(user, params, now);
        }
        return null;
    }

    // ---- pages ----

    private void page(Xml xml, int id, User user, String message) {
        switch (id) {
            case 12:
                ranking(xml, user);
                break;
            case 16:
                if (user == null) {
                    loginPage(xml, "请先登录QQ社区");
                } else {
                    myInfo(xml, user, message);
                }
                break;
            case 17:
                loginPage(xml, message);
                break;
            case 20:
                online(xml);
                break;
            default:
                home(xml, user, message);
                break;
        }
    }

    private void home(Xml xml, User user, String message) {
        xml.title("QQ社区");
        if (message.length() > 0) {
            xml.text(message, null).br();
        }
        if (user == null) {
            xml.text("欢迎来到QQ社区！登录后可以上传成绩、参加联网挑战。", null).br();
            loginForm(xml);
        } else {
            xml.text("你好，" + user.nick + "！", null).br();
            xml.text("最高分：" + user.score + "  排名：" + rankText(user), null).br();
            xml.text("胜" + user.win + "场  负" + user.lost + "场  荣誉点" + user.honor, null).br();
            xml.line();
            xml.text("我的资料", "/page?id=16").br();
        }
        xml.text("积分排行", "/page?id=12").br();
        xml.text("在线玩家（" + onlineUsers().size() + "）", "/page?id=20").br();
        if (user != null) {
            xml.text("退出登录", "/logout").br();
        }
        xml.line();
        xml.text("共有" + this.users.size() + "位玩家，" + scoredUsers().size() + "位上传了成绩。", null);
    }

    private void loginForm(Xml xml) {
        xml.text("QQ号：", null).input("_uin", "", "QQ号码", 2, 0, 12, 120, 1).br();
        xml.text("密码：", null).password("_pwd", "密码", 16, 120, 1).br();
        xml.button("登录", 1, "/login").br();
        xml.line();
    }

    private void loginPage(Xml xml, String message) {
        xml.title("登录QQ社区");
        if (message.length() > 0) {
            xml.text(message, null).br();
        }
        xml.text("新的QQ号登录时即注册。", null).br();
        loginForm(xml);
        xml.text("返回首页", "/page?id=10");
    }

    private void myInfo(Xml xml, User user, String message) {
        xml.title("我的资料");
        if (message.length() > 0) {
            xml.text(message, null).br();
        }
        xml.text("QQ号：" + user.uin, null).br();
        xml.text("最高分：" + user.score + "  等级：" + user.level, null).br();
        xml.text("挑战状态：" + (user.status == 1 ? "挑战中" : "未挑战"), null).br();
        xml.text("胜" + user.win + "场  负" + user.lost + "场  荣誉点" + user.honor, null).br();
        if (!user.titles.isEmpty()) {
            xml.text("成就：" + join(user.titles, "、"), null).br();
        }
        xml.line();
        xml.text("昵称：", null).input("nick", user.nick, "昵称", 0, 1, 12, 120, 2).br();
        xml.text("性别：", null).input("sex", String.valueOf(user.sex), "0未知1女2男", 2, 0, 1, 120, 2).br();
        xml.text("年龄：", null).input("age", String.valueOf(user.age), "年龄", 2, 0, 3, 120, 2).br();
        xml.text("城市：", null).input("city", user.city, "城市", 0, 1, 12, 120, 2).br();
        xml.button("保存资料", 2, "/profile").br();
        xml.line();
        xml.text("返回首页", "/page?id=10");
    }

    private void ranking(Xml xml, User user) {
        xml.title("积分排行");
        List<User> ranked = scoredUsers();
        if (ranked.isEmpty()) {
            xml.text("还没有玩家上传成绩。", null).br();
        }
        for (int i = 0; i < ranked.size() && i < 20; i++) {
            User u = ranked.get(i);
            xml.text((i + 1) + ". " + u.nick + "  " + u.score + "分  " + u.level + "级", null).br();
        }
        if (user != null) {
            xml.line();
            xml.text("我的排名：" + rankText(user), null).br();
        }
        xml.text("返回首页", "/page?id=10");
    }

    private void online(Xml xml) {
        xml.title("在线玩家");
        List<User> online = onlineUsers();
        if (online.isEmpty()) {
            xml.text("现在没有玩家在线。", null).br();
        }
        for (User u : online) {
            xml.text(u.nick + "  " + SEXES[u.sex] + "  " + u.level + "级  " + u.score + "分", null).br();
        }
        xml.text("返回首页", "/page?id=10");
    }

    // ---- actions ----

    private Xml login(String uin, String password, long now) {
        Xml xml = new Xml();
        String error = null;
        if (!uin.matches("[0-9]{5,12}")) {
            error = "请输入5到12位数字的QQ号";
        } else if (password.length() == 0) {
            error = "请输入密码";
        }
        User user = this.users.get("u" + uin);
        if (error == null && user != null && !user.password.equals(password)) {
            error = "密码错误";
        }
        if (error != null) {
            loginPage(xml, error);
            xml.result(-1, error, 0);
            return xml;
        }
        boolean created = user == null;
        if (created) {
            user = new User();
            user.uid = "u" + uin;
            user.uin = uin;
            user.password = password;
            user.nick = "玩家" + uin.substring(uin.length() - 4);
            this.users.put(user.uid, user);
        }
        user.lastSeen = now;
        xml.var("_uid", user.uid);
        xml.var("_uin", uin);
        String message = created ? "注册成功，欢迎加入QQ社区" : "登录成功";
        home(xml, user, message);
        xml.result(0, message, 0);
        return xml;
    }

    private Xml profile(User user, Map<String, String> params) {
        Xml xml = new Xml();
        if (user == null) {
            loginPage(xml, "请先登录QQ社区");
            xml.result(-1, "请先登录QQ社区", 0);
            return xml;
        }
        String nick = param(params, "nick").trim();
        int sex = toInt(param(params, "sex"), -1);
        int age = toInt(param(params, "age"), -1);
        String city = param(params, "city").trim();
        String error = null;
        if (nick.length() == 0 || nick.length() > 12) {
            error = "昵称应为1到12个字";
        } else if (sex < 0 || sex > 2) {
            error = "性别填0（未知）、1（女）或2（男）";
        } else if (age < 0 || age > 150) {
            error = "年龄填0到150";
        } else if (city.length() > 12) {
            error = "城市最多12个字";
        }
        if (error == null) {
            user.nick = nick;
            user.sex = sex;
            user.age = age;
            user.city = city.length() == 0 ? "未知" : city;
        }
        myInfo(xml, user, error == null ? "资料已保存" : error);
        xml.result(error == null ? 0 : -1, error == null ? "资料已保存" : error, 0);
        return xml;
    }

    private Xml load(User user, int type) {
        Xml xml = new Xml();
        int notify = type == 2 ? 3 : 2;
        if (user == null) {
            xml.result(-1, "请先登录QQ社区", notify);
        } else if (type == 2) {
            User opponent = this.users.get(user.opponent);
            if (opponent == null) {
                xml.result(-1, "没有进行中的挑战", notify);
            } else {
                xml.data("OppUserInfo", "uid", opponent.uid, "nickName", opponent.nick, "sex", opponent.sex,
                        "age", opponent.age, "score", opponent.score, "level", opponent.level,
                        "dataKey", opponent.dataKey, "dataValue", opponent.dataValue);
                xml.result(0, "", notify);
            }
        } else {
            xml.data("UserInfo", "uid", user.uid, "nickName", user.nick, "sex", user.sex, "age", user.age,
                    "score", user.score, "status", user.status, "win", user.win, "lost", user.lost,
                    "honor", user.honor, "level", user.level, "dataKey", user.dataKey,
                    "dataValue", user.dataValue);
            xml.result(0, "", notify);
        }
        return xml;
    }

    private Xml search(final User user, int type, int size, int page) {
        Xml xml = new Xml();
        if ((type == 1 || type == 2) && user == null) {
            xml.result(-1, "请先登录QQ社区", 4);
            return xml;
        }
        List<User> found = new ArrayList<User>();
        for (User u : this.users.values()) {
            if (u != user && u.dataValue.length() > 0 && (type != 2 || user.fought.contains(u.uid))
                    && (type != 1 || Math.abs(u.level - user.level) <= 5)) {
                found.add(u);
            }
        }
        Comparator<User> order;
        if (type == 1) {
            order = new Comparator<User>() {
                public int compare(User a, User b) {
                    return Math.abs(a.level - user.level) - Math.abs(b.level - user.level);
                }
            };
        } else if (type == 3) {
            order = new Comparator<User>() {
                public int compare(User a, User b) {
                    return b.score - a.score;
                }
            };
        } else {
            order = new Comparator<User>() {
                public int compare(User a, User b) {
                    return b.uploadTime - a.uploadTime;
                }
            };
        }
        Collections.sort(found, order);
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < found.size() && i < from + size; i++) {
            User u = found.get(i);
            xml.data("FeedInfo", "uid", u.uid, "nickName", u.nick, "age", u.age, "sex", u.sex, "city", u.city,
                    "score", u.score, "time", u.uploadTime, "type", type, "dataKey", u.dataKey,
                    "dataValue", u.dataValue);
        }
        xml.result(0, "", 4);
        return xml;
    }

    private Xml challenge(User user, String act, String oppId) {
        Xml xml = new Xml();
        if (user == null) {
            xml.result(-1, "请先登录QQ社区", 1);
        } else if (act.equals("join")) {
            User opponent = this.users.get(oppId);
            if (opponent == null || opponent == user) {
                xml.result(-1, "没有这个对手", 1);
            } else {
                user.status = 1;
                user.opponent = opponent.uid;
                xml.result(0, "向" + opponent.nick + "发起了挑战", 1);
            }
        } else if (act.equals("giveup")) {
            user.status = 0;
            user.opponent = null;
            xml.result(0, "已放弃挑战", 1);
        } else {
            xml.result(-1, "未知的挑战操作", 1);
        }
        return xml;
    }

    /**
     * Keeps the best score and the latest game record; a fight won (win=1 against oppid) counts
     * a win for the player and a loss for the opponent and ends the challenge. Each new
     * achievement title gives 10 honor points, each win 5.
     */
    private Xml upload(User user, Map<String, String> params, long now) {
        Xml xml = new Xml();
        if (user == null) {
            xml.result(-1, "请先登录QQ社区后再上传成绩", 1);
            return xml;
        }
        int score = toInt(param(params, "score"), -1);
        String dataValue = param(params, "dataValue");
        String[] fields = dataValue.split(",");
        int level = fields.length >= 5 ? toInt(fields[3], -1) : -1;
        if (score < 0 || level < 0) {
            xml.result(-1, "成绩数据有误", 1);
            return xml;
        }
        user.score = Math.max(user.score, score);
        user.level = level;
        user.dataKey = param(params, "dataKey");
        user.dataValue = dataValue;
        user.uploadTime = (int) (now / 1000);
        for (String entry : param(params, "ach").split("\\|")) {
            int colon = entry.indexOf(':');
            String title = entry.substring(colon + 1).trim();
            if (title.length() > 0 && user.titles.add(title)) {
                user.honor += 10;
            }
        }
        User opponent = this.users.get(param(params, "oppid"));
        if (toInt(param(params, "win"), 0) == 1 && opponent != null && opponent != user) {
            user.win++;
            opponent.lost++;
            user.honor += 5;
            user.fought.add(opponent.uid);
            opponent.fought.add(user.uid);
            user.status = 0;
            user.opponent = null;
        }
        // the client keeps the UserInfo it was last sent: send it the one just changed
        xml.data("UserInfo", "uid", user.uid, "nickName", user.nick, "sex", user.sex, "age", user.age,
                "score", user.score, "status", user.status, "win", user.win, "lost", user.lost,
                "honor", user.honor, "level", user.level, "dataKey", user.dataKey,
                "dataValue", user.dataValue);
        xml.result(0, "上传成功！最高分" + user.score + "，排名第" + rankText(user), 1);
        return xml;
    }

    // ---- helpers ----

    private List<User> scoredUsers() {
        List<User> list = new ArrayList<User>();
        for (User u : this.users.values()) {
            if (u.dataValue.length() > 0) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                return b.score - a.score;
            }
        });
        return list;
    }

    private List<User> onlineUsers() {
        List<User> list = new ArrayList<User>();
        long now = System.currentTimeMillis();
        for (User u : this.users.values()) {
            if (now - u.lastSeen < ONLINE_MILLIS) {
                list.add(u);
            }
        }
        return list;
    }

    private String rankText(User user) {
        int rank = scoredUsers().indexOf(user);
        return rank < 0 ? "无" : String.valueOf(rank + 1);
    }

    private static String join(Set<String> items, String separator) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(item);
        }
        return out.toString();
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    private static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** An answer in the client's XML: the head (title, variables) and the body items. */
    private static final class Xml {
        private final StringBuilder head = new StringBuilder();
        private final StringBuilder body = new StringBuilder();

        Xml title(String title) {
            element(this.head, "title", "va", title);
            return this;
        }

        Xml var(String name, String value) {
            element(this.head, "var", "nm", name, "va", value);
            return this;
        }

        Xml text(String text, String href) {
            if (href == null) {
                element(this.body, "text", "va", text);
            } else {
                element(this.body, "text", "va", text, "href", href);
            }
            return this;
        }

        Xml br() {
            element(this.body, "br");
            return this;
        }

        Xml line() {
            element(this.body, "line", "va", "", "height", 8);
            element(this.body, "br");
            return this;
        }

        /** A text input: ct 2 digits, 0 any text; inp 1 typed in the phone's editor. */
        Xml input(String name, String value, String prompt, int ct, int inp, int size, int width, int group) {
            element(this.body, "txtinput", "nm", name, "va", value, "pro", prompt, "ct", ct, "inp", inp, "sz", size,
                    "len", width, "bi", group);
            return this;
        }

        Xml password(String name, String prompt, int size, int width, int group) {
            element(this.body, "pwdinput", "nm", name, "va", "", "pro", prompt, "ct", 65536, "inp", 0, "sz", size,
                    "len", width, "bi", group);
            return this;
        }

        Xml button(String label, int group, String href) {
            element(this.body, "button", "va", label, "bi", group, "href", href);
            return this;
        }

        Xml data(String kind, Object... fields) {
            Object[] all = new Object[fields.length + 2];
            all[0] = "nm";
            all[1] = kind;
            System.arraycopy(fields, 0, all, 2, fields.length);
            element(this.body, "data", all);
            return this;
        }

        /** The result the client hands its listener as message notify (code 0 success, -1 failure). */
        Xml result(int code, String message, int notify) {
            element(this.body, "result", "va", code, "msg", message, "notify", notify);
            return this;
        }

        private static void element(StringBuilder out, String tag, Object... attributes) {
            out.append('<').append(tag);
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                out.append(' ').append(attributes[i]).append("=\"").append(escape(String.valueOf(attributes[i + 1])))
                        .append('"');
            }
            out.append("/>\n");
        }

        private static String escape(String text) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '&':
                        out.append("&amp;");
                        break;
                    case '<':
                        out.append("&lt;");
                        break;
                    case '>':
                        out.append("&gt;");
                        break;
                    case '"':
                        out.append("&quot;");
                        break;
                    case '\n':
                        out.append("&#10;");
                        break;
                    default:
                        out.append(c);
                }
            }
            return out.toString();
        }

        public String toString() {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml>\n<head>\n" + this.head + "</head>\n<body>\n"
                    + this.body + "</body>\n</tml>\n";
        }
    }
}
