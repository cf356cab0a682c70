package PribeNex;

/**
 * Screen facts and settings of the community client.
 */
public final class Config {

    /** Set when the game asks for the test server (PribeNex.useTestServer). */
    protected static boolean testServer = false;

    /** True while the community pages are shown instead of the game. */
    protected static boolean inForumBBS = false;

    protected static boolean touchSupported = false;

    protected static boolean screen4x3 = false;

    /** Height of the title bar above a page. */
    protected static int titleHeight;

    /** Height of the soft key bar below a page. */
    protected static int menuBarHeight;

    /**
     * Screen size in pixels, copied here by the NetworkManager constructor along with the two bar
     * heights.
     */
    protected static int screenWidth;

    protected static int screenHeight;

    /** Frames run by the page canvas (one each 100 ms). */
    protected static int frameCount = 0;

    /** Address of the community server, "http://host:port"; the game sets it from its settings. */
    public static String serverUrl = null;

    /**
     * Address of the operator's HTTP gateway, "http://host:port"; a request that fails directly is
     * tried once more through it. The game sets it from its settings.
     */
    public static String gatewayUrl = null;
}
