package unnamed;

/**
 * The game object: holds the script screen, the screens it drives and the achievement set.
 */
public final class GameMain extends Config {
	public GameScriptScreen scriptScreen;
	// The screens GameScriptScreen.init builds (screen ids 0-5).
	public MenuScreen menuScreen;
	public GameMenuScreen gameMenu;
	public ShopScreen shop;
	public BattleScreen battle;
	public Scene scene;
	public ArenaScreen arena;
	public AchievementSet statusPanel;
	// Text pages of the movie command, the help and the about page.
	public PageScreen pageScreen;
	// Enemy ids a random encounter picks from (fight with enemy count -1).
	public short[] heroIds;
	// 0 until the main menu has been shown once (the sound prompt comes first).
	public int startState;

	public GameMain(GameScreen canvas) {
		this.canvas = canvas;
		this.statusPanel = new AchievementSet();
		this.scriptScreen = new GameScriptScreen();
		// Both screens get their back-reference in the constructor, before the background load
		// starts.
		this.scriptScreen.game = this;
		this.pageScreen = new PageScreen();
		this.pageScreen.game = this;
		GameScriptScreen.startBackgroundLoad();
	}

	/**
	 * Stops the music and ends the MIDlet.
	 */
	public final void shutdown() {
		this.scriptScreen.shutdown();
	}

	/**
	 * Leaves the arena entered from the main menu: back to the main menu.
	 */
	public final void exitArena() {
		// This goes through the script queue as the command "stage 0 0", like a script line,
		// instead of switching screens directly.
		this.scriptScreen.queueCommands(new String[] { "stage", "0", "0" }, false);
	}

	/**
	 * Shows /help.txt or /about.txt on the page screen, through the script's movie command.
	 */
	public final void showHelp(boolean help) {
		// The same path as the script's movie command, so the page screen is shown the way a
		// script would show it.
		this.scriptScreen.queueCommands(new String[] { "movie", help ? "help" : "about" }, false);
	}
}
