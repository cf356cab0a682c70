/*
 * Holds the shared static state of a page-based MIDlet UI: display handles, screen size, color
 * settings, the player's and opponent's profiles, and a small feed cache. The constructor stores
 * the handles, creates the NetworkManager and loads a settings table into responseMap, falling
 * back to empty tables. Each start method registers an InfoListener with NetworkManager and issues
 * one request, and several of them also reset pageState. The update methods copy fields from
 * response Hashtables into UserInfo and OppUserInfo, while the drawing helpers paint a tiled image
 * for each of three screen layers and draw rows of color bars.
 */
package PribeNex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PageController {

	protected static Display display;

	protected static NetworkManager networkManager;

	protected static PageState pageState;

	protected static int width;

	protected static int height;

	protected static MIDlet midlet;

	protected static Displayable currentDisplayable = null;

	protected static boolean initialized = false;

	protected static int gameId = 0;

	protected static int cpId = 0;

	protected static String channel = "";

	protected static int leftSoftKey;

	protected static int rightSoftKey;

	protected static boolean busy = false;

	protected static int pageTextColor = 0;

	protected static int linkColor = 0xff;

	protected static int selectedLinkColor = 0xffffff;

	protected static int borderColor = 0xff;

	protected static int highlightColor = 0xff;

	protected static int shadowColor = 0xff;

	protected static int backgroundColor = 0xffffff;

	protected static int textAlpha = 0xff;

	protected static int bgAlpha = 0x00;

	protected static int resultPending;

	protected static int titleColor = 0xffffff;

	protected static int alphaLevel = 0xff;

	protected static int mode = 0;

	protected static int frameColor = 0xffffff;

	protected static int panelColor = 0xffffff;

	protected static int xPositions[];

	protected static int yPositions[];

	protected static int barGradient[];

	protected static int selectedLinkGradient[];

	protected static int buttonGradient[];

	protected static int selectedButtonGradient[];

	/**
	 * One tiling image per layer: 0 is the content area between the bars, 1 is the top bar and 2
	 * is the bottom bar; a null entry means that layer draws nothing.
	 */
	private static Image tileImages[] = new Image[3];

	/**
	 * Per layer, the number of tile columns and rows that setTiledImage computed to cover the
	 * clipped area.
	 */
	private static int tileCounts[][] = new int[3][2];

	/**
	 * Per layer, the clipped x, y, width and height; drawTiles uses this as the clip and as the
	 * origin of the grid.
	 */
	private static int tileBounds[][] = new int[3][4];

	protected static int buttonColor = 0xffffff;

	protected static int disabledColor = 0xcccccc;

	protected static int transparent = 0x000000;

	protected static int dimColor = 0x888888;

	protected static int textColor = 0xffffff;

	protected static int hintColor = 0xffffff;

	protected static int scrollFrameColor = 0x194c83;

	protected static int scrollTrackColor = 0x07172e;

	protected static int scrollThumbColor = 0x18386b;

	protected static int menuColor = 0x1e629d;

	protected static int menuDarkColor = 0x0b2942;

	protected static int menuLightColor = 0x86b8e6;

	protected static int menuTextColor = 0xffffff;

	protected static int buttonLightColor = 0x8dd4ff;

	protected static int buttonTextColor = 0xffffff;

	protected static int listColor = 0x0d3558;

	protected static int listMarkColor = 0xf7640a;

	protected static int listLightColor = 0xb2d1ed;

	protected static int listSelectColor = 0x78d1ff;

	protected static int listBorderColor = 0x155183;

	protected static int listShadowColor = 0x155183;

	/**
	 * Starts as the table returned by Util.loadSettings, and getRespCodeAndMsg reads its respCode
	 * and msg keys.
	 */
	protected static Hashtable responseMap;

	protected static UserInfo userInfo = null;

	protected static OppUserInfo oppUserInfo = null;

	/**
	 * Feed entries in arrival order; saveFeedInfo is the only adder and drops the oldest entry
	 * once there are 10, so it never holds more than 10.
	 */
	private static Vector feedInfoCache;

	private static Hashtable extraCache;

	public PageController(MIDlet midlet, Display disp, Displayable displayable,
			int leftKey, int rightKey, int canvasW, int canvasH) {
		// Everything sits in one try, so an exception partway through leaves the later fields
		// unset and the object is still constructed.
		try {
			PageController.midlet = midlet;
			display = disp;
			currentDisplayable = displayable;
			leftSoftKey = leftKey;
			rightSoftKey = rightKey;
			width = canvasW;
			height = canvasH;
			networkManager = new NetworkManager(canvasW, canvasH, disp);
			try {
				responseMap = Util.loadSettings();
			} catch (Exception localException) {
				localException.printStackTrace();
			}
			// This is null when loadSettings threw or returned null; the empty table keeps later
			// get calls from failing.
			if (responseMap == null) {
				responseMap = new Hashtable();
			}
			if (extraCache == null) {
				extraCache = new Hashtable();
			}
			if (feedInfoCache == null) {
				feedInfoCache = new Vector();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	protected static UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * The profile is created on first use, and only the keys present in data overwrite fields, so
	 * a partial response keeps the values stored by earlier calls; data must not be null.
	 */
	protected static void updateUserInfo(Hashtable data) {
		if (userInfo == null) {
			userInfo = new UserInfo();
		}
		if (data.get("uid") != null) {
			userInfo.uid = HashtableReader.getString(data, "uid");
		}
		if (data.get("nickName") != null) {
			userInfo.nickName = HashtableReader.getString(data, "nickName");
		}
		if (data.get("sex") != null) {
			userInfo.sex = HashtableReader.getInt(data, "sex", 0);
		}
		if (data.get("age") != null) {
			userInfo.age = HashtableReader.getInt(data, "age", 0);
		}
		if (data.get("score") != null) {
			userInfo.score = HashtableReader.getInt(data, "score", 0);
		}
		if (data.get("status") != null) {
			userInfo.status = HashtableReader.getInt(data, "status", 0);
		}
		if (data.get("win") != null) {
			userInfo.win = HashtableReader.getInt(data, "win", 0);
		}
		if (data.get("lost") != null) {
			userInfo.lost = HashtableReader.getInt(data, "lost", 0);
		}
		if (data.get("honor") != null) {
			userInfo.honor = HashtableReader.getInt(data, "honor", 0);
		}
		if (data.get("level") != null) {
			userInfo.level = HashtableReader.getInt(data, "level", 0);
		}
		if (data.get("dataKey") != null) {
			userInfo.dataKey = HashtableReader.getString(data, "dataKey");
		}
		if (data.get("dataValue") != null) {
			userInfo.dataValue = HashtableReader.getString(data, "dataValue");
		}
	}

	/**
	 * Works like updateUserInfo but copies fewer fields: status, win, lost and honor are not read
	 * for the opponent.
	 */
	protected static void updateOppUserInfo(Hashtable data) {
		if (oppUserInfo == null) {
			oppUserInfo = new OppUserInfo();
		}
		if (data.get("uid") != null) {
			oppUserInfo.uid = HashtableReader.getString(data, "uid");
		}
		if (data.get("nickName") != null) {
			oppUserInfo.nickName = HashtableReader.getString(data, "nickName");
		}
		if (data.get("sex") != null) {
			oppUserInfo.sex = HashtableReader.getInt(data, "sex", 0);
		}
		if (data.get("age") != null) {
			oppUserInfo.age = HashtableReader.getInt(data, "age", 0);
		}
		if (data.get("score") != null) {
			oppUserInfo.score = HashtableReader.getInt(data, "score", 0);
		}
		if (data.get("level") != null) {
			oppUserInfo.level = HashtableReader.getInt(data, "level", 0);
		}
		if (data.get("dataKey") != null) {
			oppUserInfo.dataKey = HashtableReader.getString(data, "dataKey");
		}
		if (data.get("dataValue") != null) {
			oppUserInfo.dataValue = HashtableReader.getString(data, "dataValue");
		}
	}

	protected static OppUserInfo getOppUserInfo() {
		return oppUserInfo;
	}

	/**
	 * Needs the constructor to have run, because feedInfoCache is created there. When 10 entries
	 * are held, the oldest is removed before the new one is appended, so the cache stays at 10
	 * with the newest last. Missing keys fall back to the HashtableReader defaults, with 0 for the
	 * int fields.
	 */
	protected static void saveFeedInfo(Hashtable hashtable) {
		Util.logDebug("dev", "saveFeedInfoData11");
		Util.logDebug("dev", "feedInfoCache.size()" + feedInfoCache.size());
		if (feedInfoCache.size() == 10) {
			feedInfoCache.removeElementAt(0);
		}
		PlayerInfo baseplayer = new PlayerInfo();
		baseplayer.uid = HashtableReader.getString(hashtable, "uid");
		baseplayer.nickName = HashtableReader.getString(hashtable, "nickName");
		baseplayer.age = HashtableReader.getInt(hashtable, "age", 0);
		baseplayer.sex = HashtableReader.getInt(hashtable, "sex", 0);
		baseplayer.city = HashtableReader.getString(hashtable, "city");
		baseplayer.score = HashtableReader.getInt(hashtable, "score", 0);
		baseplayer.time = HashtableReader.getInt(hashtable, "time", 0);
		baseplayer.type = HashtableReader.getInt(hashtable, "type", 0);
		baseplayer.dataKey = HashtableReader.getString(hashtable, "dataKey");
		baseplayer.dataValue = HashtableReader.getString(hashtable, "dataValue");
		feedInfoCache.addElement(baseplayer);
		Util.logDebug("dev", "feedInfoCache.size()" + feedInfoCache.size());
		Util.logDebug("dev", "saveFeedInfoData22");
	}

	/**
	 * Returns the cached entries with duplicate uids removed, keeping the first occurrence and the
	 * original order; for cached uids A, B, A the result is [A, B].
	 */
	protected static PlayerInfo[] getPlayersInfo() {
		Vector tmp = new Vector();
		PlayerInfo baseplayer = null;
		Util.logDebug("dev", "getPlayersInfoData.feedInfoCache.size()"
				+ feedInfoCache.size());
		for (int i = 0; feedInfoCache != null && i < feedInfoCache.size(); i++) {
			baseplayer = (PlayerInfo) feedInfoCache.elementAt(i);
			int j = 0;
			// Checks the new entry against every entry kept so far; when the loop finishes without
			// a break, j equals tmp.size(), meaning no match was found.
			for (j = 0; j < tmp.size(); j++) {
				PlayerInfo t_player = (PlayerInfo) tmp.elementAt(j);
				if (baseplayer.uid.equals(t_player.uid)) {
					break;
				}
			}
			if (j == tmp.size()) {
				tmp.addElement(baseplayer);
			}
		}
		Util.logDebug("dev", "getPlayersInfoData.tmp.size()" + tmp.size());
		PlayerInfo[] feed = new PlayerInfo[tmp.size()];
		tmp.copyInto(feed);
		Util.logDebug("dev", "feed.length" + feed.length);
		return feed;
	}

	/**
	 * The pending flag is raised before the request goes out, and a fresh PageState replaces any
	 * earlier one for the page that follows.
	 */
	protected static void startTask(int taskId) {
		NetworkManager.requestPending = true;
		networkManager.requestTask(taskId);
		busy = false;
		pageState = null;
		pageState = new PageState();
	}

	/**
	 * Unlike startTask, this leaves pageState null instead of creating a new one.
	 */
	protected static void startTaskWithListener(int taskId,
			InfoListener infoListener) {

		NetworkManager.setInfoListener(infoListener);
		NetworkManager.requestPending = true;
		networkManager.requestListenedTask(taskId);
		busy = false;
		pageState = null;
	}

	/**
	 * The map's respCode wins. Failing that, a failed request gives two empty strings and clears
	 * requestFailed, so the failure is reported only once. Otherwise both elements are null. When
	 * respCode is present, msg must also be present, because its toString is called without a null
	 * check.
	 */
	protected static String[] getRespCodeAndMsg() {
		String resp[] = new String[2];
		if (responseMap != null && responseMap.get("respCode") != null) {
			resp[0] = responseMap.get("respCode").toString();
			resp[1] = responseMap.get("msg").toString();
		} else if (networkManager.requestFailed) {
			resp[0] = new String("");
			resp[1] = new String("");
			networkManager.requestFailed = false;
		}
		return resp;
	}

	/**
	 * Exceptions from requestLogin are printed and swallowed, so the state below is reset even
	 * when the login request could not be sent.
	 */
	protected static void startLogin(String qqid, String s1,
			InfoListener infoListener) {
		NetworkManager.setInfoListener(infoListener);
		try {
			networkManager.requestLogin(qqid, s1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		busy = false;
		pageState = null;
		pageState = new PageState();
	}

	/**
	 * Only registers the listener and sends the request; busy and pageState are left as they are.
	 */
	protected static void startLoad(int field, InfoListener infoListener) {
		NetworkManager.setInfoListener(infoListener);
		networkManager.requestLoad(field);
	}

	protected static void startSearch(int type, int pageSize, int pageStart,
			InfoListener infoListener) {
		// Clears the feed cache before a new search, so entries saved from earlier results are not
		// mixed with the new ones.
		if (feedInfoCache != null) {
			feedInfoCache.removeAllElements();
		}
		NetworkManager.setInfoListener(infoListener);
		networkManager.requestSearch(type, pageSize, pageStart);
	}

	protected static void startRequestByString(String oppId,
			InfoListener infoListener) {
		NetworkManager.setInfoListener(infoListener);
		networkManager.requestByString(oppId);
		pageState = null;
		pageState = new PageState();
	}

	protected static void startSubmit(String oppId, String dataKey,
			int mark, InfoListener infoListener) {
		NetworkManager.setInfoListener(infoListener);
		networkManager.requestSubmit(oppId, dataKey, mark);
		pageState = null;
		pageState = new PageState();
	}

	/**
	 * Always returns true; the result of the send arrives later through the listener.
	 */
	protected static boolean startSend(int score, String oppId,
			int oppScore, int win, String dataKey, String dataValue, String achievements, InfoListener infoListener) {

		NetworkManager.setInfoListener(infoListener);
		networkManager.requestSend(score, oppId, oppScore, win, dataKey, dataValue, achievements);
		busy = false;
		pageState = null;
		pageState = new PageState();
		return true;

	}

	/**
	 * Draws the grid from the top-left corner of the stored bounds, and the clip trims the last
	 * partial row and column. The clip is then reset to the full screen, so any clip the caller
	 * had set is lost.
	 */
	protected static void drawTiles(Graphics g, int layer) {
		if (layer < 0 || layer >= 3)
			return;
		if (tileImages[layer] != null) {
			g.setClip(tileBounds[layer][0], tileBounds[layer][1],
					tileBounds[layer][2], tileBounds[layer][3]);
			for (int i = 0; i < tileCounts[layer][0]; i++) {
				for (int j = 0; j < tileCounts[layer][1]; j++) {
					g.drawImage(tileImages[layer], tileBounds[layer][0] + i
							* tileImages[layer].getWidth(), tileBounds[layer][1]
							+ j * tileImages[layer].getHeight(), Graphics.LEFT
							| Graphics.TOP);
				}
			}
			g.setClip(0, 0, width, height);
		}
	}

	/**
	 * Draws one horizontal line per row. Rows beyond the color array reuse its last color: with h
	 * = 5 and three colors, rows 0 to 2 use colors 0 to 2 and rows 3 and 4 use color 2. When h is
	 * smaller than the array, only the first h colors are used.
	 */
	protected static void drawColorBars(Graphics g, int x, int y, int w, int h,
			int colors[]) {
		int maxLines = colors.length > h ? h : colors.length;
		int i;
		for (i = 0; i < maxLines; i++) {
			g.setColor(colors[i]);
			g.drawLine(x, y + i, x + w, y + i);
		}
		if (h > maxLines) {
			i = maxLines;
			maxLines = colors.length;
			for (; i < h; i++) {
				g.setColor(colors[maxLines - 1]);
				g.drawLine(x, y + i, x + w, y + i);
			}
		}
	}

	/**
	 * Clips the requested rectangle to its layer's region, then stores the image, bounds and tile
	 * counts that drawTiles reads.
	 */
	protected static void setTiledImage(Image image, int x, int y, int w, int h,
			int layer) {
		if (layer >= 3)
			return;
		if (image == null)
			return;
		if (w == 0 || h == 0)
			return;
		int canvasX = 0;
		int canvasY = 0;
		int canvasW = 0;
		int canvasH = 0;
		// The regions are built from NetworkManager's bar heights, so these must be set before
		// calling for the bounds to be correct.
		switch (layer) {
			case 0 :
				canvasX = 0;
				canvasY = NetworkManager.topBarHeight;
				canvasW = width;
				canvasH = height - NetworkManager.topBarHeight - NetworkManager.bottomBarHeight;
				break;
			case 1 :
				canvasX = 0;
				canvasY = 0;
				canvasW = width;
				canvasH = NetworkManager.topBarHeight;
				break;
			case 2 :
				canvasX = 0;
				canvasY = height - NetworkManager.bottomBarHeight;
				canvasW = width;
				canvasH = NetworkManager.bottomBarHeight;
				break;
		}
		// Rejects a rectangle lying wholly outside the layer region, leaving the layer's earlier
		// image and bounds unchanged.
		if (x + w < 0 || x > canvasX + canvasW)
			return;
		if (y + h < canvasY || y > canvasY + canvasH)
			return;
		// Clamps the left edge to 0, which is where every region starts, and shrinks the width by
		// the part that was cut off.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > canvasX + canvasW)
			w = canvasX + canvasW - x;
		// Moves the top edge down to the region start and shrinks the height by the same amount.
		if (y < canvasY) {
			h -= canvasY - y;
			y = canvasY;
		}
		if (y + h > canvasY + canvasH)
			h = canvasY + canvasH - y;
		if (tileImages[layer] != null) {
			tileImages[layer] = null;
		}
		tileImages[layer] = image;
		tileBounds[layer][0] = x;
		tileBounds[layer][1] = y;
		tileBounds[layer][2] = w;
		tileBounds[layer][3] = h;
		// Rounds up so that partial tiles are covered: w = 100 with a 30-pixel image gives 3 full
		// tiles plus 1, so 4 columns.
		tileCounts[layer][0] = w / image.getWidth()
				+ (w % image.getWidth() == 0 ? 0 : 1);
		tileCounts[layer][1] = h / image.getHeight()
				+ (h % image.getHeight() == 0 ? 0 : 1);
	}

	/**
	 * Only the image is dropped; the bounds and counts stay as they were, and drawTiles skips any
	 * layer whose image is null.
	 */
	protected static void clearTiledImage(int layer) {
		if (layer < 0 || layer > 3)
			return;
		// layer 3 clears all three layers
		if (layer == 3) {
			for (int i = 0; i < layer; i++) {
				tileImages[i] = null;
			}
			return;
		}
		tileImages[layer] = null;
	}

}
