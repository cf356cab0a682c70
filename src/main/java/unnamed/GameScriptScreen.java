/*
 * Runs a string-command event script and hosts six sub screens, passing update, render, key and
 * pointer calls to whichever one is active. Each frame, update() polls any SMS payment. Then, only
 * when busyDepth is zero and waitFrames has counted down, it calls runScript(), which pops
 * String[] commands from scriptQueue, maps the hash of the first token to an opcode and executes
 * commands until one must wait. Blocking work raises busyDepth and inputLockDepth; the say box,
 * the payment reply, finished effects and the page screen's return lower them again. Game state is
 * written to and read back from RMS records in one fixed field order.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Core game screen that runs the event script and hosts the sub screens
 * (menu, game menu, shop, battle, map scene and arena). It also saves and loads the game.
 */
public final class GameScriptScreen extends BaseScreen {
	private Image[] overlayImages; // Images of the SMS limit panel
	private PagedTextView messageBox; // Paged text shown when the SMS limit is reached
	private ScrollText textPanel; // Scrolling text shown on the map screen
	private String textKey; // Source text of the scrolling panel
	private String payLeftLabel; // Label for SMS payment dialog
	private String payRightLabel; // Label for exit SMS payment
	private String cpId; // SMS CP identifier
	// True when an SMS payment sequence is in progress.
	public boolean payPending = false;
	// Whether a successful payment marks the service as bought.
	private boolean smsChargeFlag = false;
	// Index of the pending SMS payment
	private int pendingPayIndex = -1;
	// SMS payment UI panel
	private PaySmsScreen payPanel;

	// Frame counter of the render pause.
	private int pauseFrames = 0;
	// Number of frames the render pause lasts.
	private int pauseLimit = 4;
	// Frame counter of the loading animation.
	private int renderTick = 0;

	/**
	 * Set by opcode 82 and written into every save record.
	 */
	int dialogMode = -1;
	/**
	 * Opcode 81 sets channel 0, 1 or 2 to true. loadGame and loadSharedData restore all three from
	 * the save.
	 */
	boolean goldBonusOn = false;
	boolean expBonusOn = false;
	boolean thirdBonusOn = false;
	/**
	 * Multiplier per bonus channel, indexed like the three flags above; opcode 81 may replace one.
	 * Factors are saved with writeByte, so a factor above 127 comes back negative after a load,
	 * e.g. 200 reads back as -56.
	 */
	int[] bonusFactors = new int[]{2, 2, 2};
	/**
	 * Intro picture state. update moves 1 to 2 (loading the picture) and 2 to 3, and render draws
	 * the picture from 2 on. At 3, update returns early each frame and the next key press clears
	 * the picture and releases one busyDepth level. While the value is 2 or more, keys and
	 * releases are not passed to the sub screen.
	 */
	private int introPhase = 0;
	private Image introImage = null;
	// Level caps, levelCapIndex selects the active one.
	public int[] levelCaps = null;
	/**
	 * levelUp refuses to go past levelCaps[levelCapIndex]. Opcode 83 resets this to 0 and opcode
	 * 84 sets it directly from the script.
	 */
	public int levelCapIndex = 0;
	/**
	 * Six script-set values. Opcode 80 writes one only when its index is below 6, and each is
	 * saved as a short, so values outside -32768..32767 wrap.
	 */
	public int[] slotValues = new int[] {-1, -1, -1, -1, -1, -1};

	/**
	 * Number parsed by opcode 77 from a 'mem[n]' token, e.g. 'mem[12]' gives 12. It is saved and
	 * loaded, and keeps 99 until a script or a load changes it.
	 */
	private int memoryCell = 99;
	public static Vector exitAdverts = null;
	/**
	 * Raised by startBackgroundLoad before the loader thread starts.
	 */
	public static boolean backgroundLoadRunning = false;

	// True while switching between screens.
	private boolean transitioning = false;
	/**
	 * When false, queueCommands puts a transition effect in front of each queued 'scene' command.
	 * enterScene queues the map's own commands and only then clears this flag. Because loadGame
	 * sets it just before entering the saved scene, commands queued during a load get no effect,
	 * while later 'scene' commands do.
	 */
	private boolean sceneLoaded = true;

	// Cached per-actor data.
	private Object[] cachedObjects;

	// True when script execution is blocked by dialog or other operations.
	public boolean hasPendingWork;
	/**
	 * Set by opcode 48. runScript then returns at once each frame while a script-driven say box is
	 * unfinished, and spends one more frame clearing the flag before it reads commands again.
	 */
	private boolean pendingTextWait = false;

	/**
	 * Opcode 63 sets both and raises busyDepth. While followEnabled is true, update looks up actor
	 * followIndex each frame.
	 */
	private boolean followEnabled = false;
	private int followIndex = 0;
	/**
	 * Opcode 93 sets this flag and the three color components in hiddenMapColor from its tokens.
	 */
	public boolean mapHidden = false;
	public int[] hiddenMapColor = new int[3];

	// Nesting counter while an operation blocks the script (e.g. say()).
	public int busyDepth;

	// Frame counter used for script wait timing.
	public int waitFrames;
	// UI lock depth
	public int inputLockDepth;

	/**
	 * update calls scene.setFrozen(false) once when inputLockDepth rises above zero and
	 * setFrozen(true) once when it returns to zero. This flag records which side the last call was
	 * on, so each call happens only on the transition.
	 */
	private boolean scenePaused;

	/**
	 * Party heroes as Hero objects. Element 0 supplies the name of the player actor built by
	 * enterScene, so the list must hold a hero whenever a scene is entered. A hero may sit in both
	 * lists at once, because opcode 25 copies without removing.
	 */
	public Vector activeActors = new Vector();
	/**
	 * Reserve heroes. Opcodes 23 and 27 move or drop entries, and learnSkill updates a hero here
	 * as well as in activeActors.
	 */
	private Vector inactiveActors = new Vector();

	private String spriteKey; // Key of the sprite to use for new actors.
	/**
	 * enterScene passes this to the player Actor in the same argument position as the spawn speed
	 * bytes. Opcode 99 sets it to the durations index it uses, and saves keep it.
	 */
	public byte currentMapId = 3;
	/**
	 * Label handed to the player Actor by enterScene. Opcode 10 on actor 0 replaces it, and saves
	 * store it with writeUTF.
	 */
	private String talkerName = "1";
	public int money; // Player money.

	public int points; // Player points.
	public int fame; // Achievements raise it; the arena rates the player by it.
	public int cheatIndex; // Row of the cheat the game menu picked (event 200 + row).

	public int branchResult; // Result value from certain dialog commands.

	public boolean busyGuard; // Guard flag to prevent reentrancy while path movement is active.

	/**
	 * Thirty-two script slots holding parsed command arrays (opcode 5) or ScriptCursor objects
	 * (opcode 15). Opcode 4 queues slot -id for a negative id, and addSprite reads a cursor and an
	 * extra array from here. An index outside 0..31 throws, which ends the current runScript call.
	 */
	public Object[] variables = new Object[32];

	/**
	 * Pending commands for runScript. Other objects add to it through queueCommands, and update
	 * reads its stack size to decide whether the script runs.
	 */
	public ScriptCursor scriptQueue = new ScriptCursor(5);

	private ScriptCursor deferredQueue = new ScriptCursor(5);

	/**
	 * Ids of the 'say_head<id>' images loaded by opcode 24, kept so that removeSayHead(-1) can
	 * free them all.
	 */
	private IntStack speakerHeads = new IntStack(50);

	/**
	 * Script memory array. Opcode 79 replaces it with a new zeroed array of the given size (at
	 * least 1), and saves write its length first so a load can resize it.
	 */
	public int[] memoryCells = new int[100];

	public String[] nameTable = new String[100];
	// True once the script has run a command.
	private boolean scriptRunning;

	private Object[] singleArgBuffer = new Object[1]; // Reusable buffer for queueCommands.

	int pendingScene = -1; // Screen requested by the last switch.
	public int currentScene = -1; // Screen currently displayed.
	/**
	 * One save-time stamp for each of slots 1 to 3, stored together in RMS store 'RmsDateInfo'.
	 * The initial entries stay until a save or loadDateStamps overwrites them.
	 */
	public String[] dateStamps = new String[]{"无", "无", "无"};

	public SayBox sayBox; // Text box displayed by say() command.
	private Image cachedBackground; // Background of the say box.
	public EffectLayer effectLayer; // Layer used for scripted visual effects.
	private Game extraEffects; // Additional effect renderer for EX commands.
	private ConditionEvaluator conditionEvaluator; // Engine for evaluating script conditions.
	private Vector sceneList; // List of BaseScreen instances for each screen.
	private BaseScreen activeScene = null; // Currently active screen instance.
	private int shakeX = 0; // Current screen shake offset (x).
	private int shakeY = 0; // Current screen shake offset (y).
	private boolean shaking = false; // Whether screen shake is active.
	private boolean visibleFlag = true;
	private boolean restoring = false; // True while the page screen is shown over this one.
	public String[] textTable = new String[100]; // Tips shown while loading.
	public static Image titleImage;
	/**
	 * Persisted on its own in store 'InitInfo8'. Opcode 103 sets and writes it, init and loadGame
	 * read it back, and handleSmsCommand refuses payments while it is 0 in screens 1 and 3.
	 */
	public int initState = 0;
	// Index of the tip shown while loading.
	public int textIndex = 0;
	// Opcode hash lookup table used by runScript.
	private static final int[][] opcodeTable = { {113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
            {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {-5706639, 10}, {3242771, 11}, {104079552, 12},
            {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18},
            {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24},
            {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30},
            {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36},
            {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42},
            {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48},
            {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {1428457786, 54},
            {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-840570887, 58}, {3322014, 59}, {336650525, 60},
            {2067300262, 61}, {-603792937, 62}, {-323968908, 63}, {-934610812, 64}, {-899749135, 65}, {-1411191482, 66},
            {109356383, 67}, {116519, 68}, {1972590532, 69}, {-120288704, 70}, {550689101, 71}, {3344108, 72},
            {1236617178, 73}, {1910066442, 74}, {1985702912, 75}, {1985623669, 76}, {1431111278, 77}, {949392214, 79},
            {-905777475, 80}, {1952717316, 81}, {1318976733, 82}, {-1279159789, 83}, {-1357815551, 84}, {106991005, 85},
            {1872836746, 86}, {-1081119371, 87}, {3560248, 88}, {3139271, 89}, {104087344, 90},
            {"setfightshop".hashCode(), 91}, {"sloadtips".hashCode(), 92}, {"hidemap".hashCode(), 93},
            {"setani".hashCode(), 95}, {"openload".hashCode(), 96}, {"setproperty".hashCode(), 97},
            {"getproperty".hashCode(), 98}, {"cspeed".hashCode(), 99}, {"success".hashCode(), 100},
            {"pkroom".hashCode(), 101}, {"achievement".hashCode(), 102}, {"activesms".hashCode(), 103},
            {"prestige".hashCode(), 104}, {"killall".hashCode(), 105}};

	public GameScriptScreen() {
		this.restoring = false;
		this.fame = 0;
	}

	/**
	 * Frees the sub screens and the script helpers.
	 */
	public final void release() {
		// Opcode 90 sets restoring before handing the display to the page screen. Returning here
		// keeps the sub screens and helpers alive, so init can resume without rebuilding them.
		if (this.restoring) {
			return;
		}
		// Dropping these references lets them be collected. init recreates every one of them, so
		// release and init must stay paired.
		this.conditionEvaluator = null;
		this.effectLayer = null;
		this.extraEffects = null;
		this.sayBox = null;
		this.sceneList = null;
		this.cachedObjects = null;
		((GameMain) this.game).gameMenu = null;
		((GameMain) this.game).battle = null;
		((GameMain) this.game).shop = null;
		((GameMain) this.game).scene = null;
		((GameMain) this.game).menuScreen = null;
	}

	/**
	 * Initializes the screen and loads resources. Called when the screen becomes active.
	 */
	public final void init() {
		try {
			if (this.restoring) { // Coming back from the page screen, only undo its locks.
				this.restoring = false;
				this.busyDepth--;
				this.inputLockDepth--;
				return;
			}
			// Collect garbage before the large batch of allocations below.
			System.gc();
			Thread.yield();
			// The game is marked busy while helpers and sub screens are built, and cleared again
			// at the end of the try block.
			this.game.setBusy(true);
			this.conditionEvaluator = new ConditionEvaluator(this.game);
			this.effectLayer = new EffectLayer(this.game);
			this.extraEffects = new Game(this.game);
			this.sayBox = new SayBox(this);
			this.sceneList = new Vector();
			// Forty slots hold two entries per actor index (opcode 73 uses index*2 and index*2+1),
			// so actor indexes 0 to 19 fit. enterScene empties all of them.
			this.cachedObjects = new Object[40];
			((GameMain) this.game).gameMenu = new GameMenuScreen();
			((GameMain) this.game).battle = new BattleScreen();
			((GameMain) this.game).shop = new ShopScreen();
			((GameMain) this.game).scene = new Scene();
			((GameMain) this.game).menuScreen = new MenuScreen();
			((GameMain) this.game).arena = new ArenaScreen(Midlet.instance);

			((GameMain) this.game).gameMenu.game = this.game; // Assign host to all screens so they can call back.
			((GameMain) this.game).battle.game = this.game;
			((GameMain) this.game).shop.game = this.game;
			((GameMain) this.game).scene.game = this.game;
			((GameMain) this.game).menuScreen.game = this.game;
			((GameMain) this.game).statusPanel.game = this.game;
			((GameMain) this.game).arena.game = this.game;
			this.sceneList.addElement(((GameMain) this.game).menuScreen); // Screen ids are the positions in this list.
			this.sceneList.addElement(((GameMain) this.game).gameMenu);
			this.sceneList.addElement(((GameMain) this.game).shop);
			this.sceneList.addElement(((GameMain) this.game).battle);
			this.sceneList.addElement(((GameMain) this.game).scene);
			this.sceneList.addElement(((GameMain) this.game).arena);
			// Positions in sceneList are the screen ids used by switchScreen: 0 menu, 1 game menu,
			// 2 shop, 3 battle, 4 map scene, 5 arena. Clearing activeScene here means the first
			// switch has no screen to release.
			this.activeScene = null;
			GameUtil.refreshSms(false);
			// initState is restored before any script runs, because handleSmsCommand checks it.
			this.loadInitInfo();
			this.payLeftLabel = Midlet.readProperty("PayLeft");
			// A missing or empty property falls back to the built-in label; the right label below
			// works the same way.
			if (this.payLeftLabel == null || this.payLeftLabel.equals("")) {
				this.payLeftLabel = "点播"; // Default left label.
			}
			this.payRightLabel = Midlet.readProperty("PayRight");
			if (this.payRightLabel == null || this.payRightLabel.equals("")) {
				this.payRightLabel = "返回"; // Default right label.
			}
			String cpString;
			// The cpid property goes through setCpId, and the processed value is read back from
			// GameUtil.cpIdValue.
			if ((cpString = Midlet.readProperty("bw_cpid")) != null) {
				GameUtil.setCpId(cpString);
				this.cpId = GameUtil.cpIdValue;
			} else {
				this.cpId = "0000"; // Default CP ID.
			}
			// The panel is sized by the number of service flags, one per payable service index
			// used by handleSmsCommand.
			this.payPanel = new PaySmsScreen(this.cpId, GameUtil.serviceFlags.length,
					Midlet.instance, Config.payFont);
			int[] colors = { 0x404040, 0xffffff, 0xffffff, 0xffffff };
			this.payPanel.setColors(colors);
			// Both queues start empty so a re-init never runs leftovers. The single 'init' command
			// pushed next is what the first runScript pops.
			this.scriptQueue.clear();
			this.deferredQueue.clear();
			this.scriptQueue.push(new String[]{"init"}); // Push initial command into the script queue.
			GameUtil.applySoundSetting(false, this.game, -1);
			this.game.audio.setVolume(GameUtil.volumeLevel * 10);
			// Image loading failures here are ignored so init still completes.
			try {
				if ((GameScriptScreen.titleImage = Image.createImage("/tok.png")) != null) {
					GameScriptScreen.titleImage.getHeight();
				}
				Image.createImage("/tce.png");
			} catch (Exception ex2) {
			}
			this.game.setBusy(false);
		} catch (Exception ex) {
			// Any failure above ends init quietly, leaving whatever was built so far.
			return;
		}
	}

	/**
	 * Audio is stopped before the midlet is shut down.
	 */
	public final void shutdown() {
		this.game.audio.stop();
		Midlet.shutdown();
	}

	/**
	 * Starts the background loading thread.
	 */
	public static void startBackgroundLoad() {
		// The flag is raised before the thread starts, so a check right after this call already
		// sees it.
		GameScriptScreen.backgroundLoadRunning = true;
		new BackgroundLoader().start();
	}

	/**
	 * Enqueue commands into the script queue.
	 *
	 * @param commands The list of commands, or a single command.
	 * @param keepExisting Whether the queued commands run after the new ones.
	 */
	public final boolean queueCommands(Object[] commands, boolean keepExisting) {
		// Null or empty input queues nothing and returns false.
		if (commands != null && commands.length >= 1) {
			// A single command is itself a String[], which is also an Object[]. It is wrapped in
			// the shared one-element buffer so the loop below sees a list of one command, e.g.
			// {'say','-1','hi'} becomes {{'say','-1','hi'}}. The same buffer is reused on every
			// call.
			if (commands instanceof String[]) {
				this.singleArgBuffer[0] = commands;
				commands = this.singleArgBuffer;
			}
			Object[] saved = null;
			// To place the new commands ahead of the pending ones, every pending entry is first
			// popped into saved.
			if (keepExisting && this.scriptQueue.stack.size > 0) {
				saved = new Object[this.scriptQueue.stack.size];
				for (int i = 0; i < saved.length; ++i) {
					saved[i] = this.scriptQueue.pop();
				}
			}
			try {
				for (int j = 0; j < commands.length; ++j) {
					String[] cmd;
					// A 'scene' command gets a transition effect pushed before it unless
					// sceneLoaded is set; the effect is 6 or 0 depending on useAltEffect. A
					// 'fight' command always gets effect 10.
					if ((cmd = (String[]) commands[j])[0].equals("scene")) {
						if (!this.sceneLoaded) {
							if (GameUtil.useAltEffect) {
								this.scriptQueue.push(new String[] { "effect", String.valueOf(6) });
							} else {
								this.scriptQueue.push(new String[] { "effect", String.valueOf(0) });
							}
						}
					} else if (cmd[0].equals("fight")) {
						this.scriptQueue.push(new String[] { "effect", String.valueOf(10) });
					}
					this.scriptQueue.push(cmd);
				}
				// Saved entries go back through the raw stack in the order they were popped, which
				// puts them after the new commands.
				if (saved != null) {
					for (int i = 0; i < saved.length; ++i) {
						this.scriptQueue.stack.push(saved[i]);
					}
				}
			} catch (Exception ex) {
			}
			// Returns true for any non-empty input, even if a bad element stopped the loop part
			// way.
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the current command is an 'if' statement with a false condition and skips its block if necessary.
	 *
	 * @param cmd Command tokens.
	 * @param nested True if the 'if' is still in the queue.
	 */
	private boolean skipFalseIf(String[] cmd, boolean nested) {
		// Returns true when the caller must not execute cmd: either a false 'if' whose block was
		// consumed, or a bare 'end'. A true 'if' and every other command return false.
		if (cmd[0].equals("if")) {
			int depth = 1;
			// With nested set, the 'if' is still at the head of the queue. The loop pops it too,
			// and its own increment brings depth to 1.
			if (nested) {
				depth = 0;
			}
			// Commands are popped while nested 'if' and 'end' are counted, until depth reaches 0.
			// E.g. after a false if followed by say, if, say, end, end, depth goes 1, 1, 2, 2, 1,
			// 0, so both ends and everything between are dropped. An unbalanced block stops when
			// the queue is empty.
			if (!this.conditionEvaluator.evaluate(cmd[1])) { // If condition is false, skip all commands until matching 'end'.
				String[] skipped;
				while ((skipped = (String[]) this.scriptQueue.pop()) != null) {
					if (skipped[0].equals("if")) {
						++depth;
					}
					if (skipped[0].equals("end")) {
						--depth;
					}
					if (depth == 0) {
						break;
					}
				}
				return true;
			}
		}
		// Each 'end' reached in normal flow closes a true block and is skipped.
		if (cmd[0].equals("end")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads commands from the script queue and executes them until one of them blocks.
	 */
	public final void runScript() {
		try {
			// Opcode 48 leaves this flag set. The run is held until a script-driven box is done,
			// and the clearing call itself also returns without running commands.
			if (this.pendingTextWait) {
				if (this.sayBox.scriptDriven && !this.sayBox.isDone()) {
					return;
				}
				this.pendingTextWait = false;
				return;
			}
			while (true) {
				// An empty queue ends the run and hides the say box.
				if (this.scriptQueue.stack.size < 1) {
					this.sayBox.visible = false;
					return;
				}
				// Commands are removed before they run, so a command that throws is lost rather
				// than retried.
				String[] cmd = (String[]) this.scriptQueue.pop();
				if (!this.skipFalseIf(cmd, false)) {
					String[] next;
					// A visible say box closes unless the next command is another say or info,
					// which keeps the box up across consecutive lines.
					if (this.sayBox.visible && (next = (String[]) this.scriptQueue.peek()) != null
							&& !next[0].equals("say") && !next[0].equals("info")) {
						this.sayBox.visible = false;
					}
					this.scriptRunning = true;
					int opcode = -1;
					// Only hashCode values are compared. opcodeTable rows are {hash of command
					// name, opcode} and are scanned in order, so the first matching row wins. A
					// hash found in no row leaves opcode at -1, and the command is skipped without
					// effect. A new command needs both a table row and a case below.
					int hashCode = cmd[0].hashCode();
					for (int l = 0; l < GameScriptScreen.opcodeTable.length; ++l) {
						if (hashCode == GameScriptScreen.opcodeTable[l][0]) {
							opcode = GameScriptScreen.opcodeTable[l][1];
							break;
						}
					}
					if (opcode != -1) {
						// true: continue with the next command, false: stop until the next update
						boolean keepRunning;
						dispatch: {
							commands: switch (opcode) {
								// Opcode 0: say with a talker id and text, without choices.
								case 0:
									this.say(GameUtil.toInt(cmd[1]), cmd[2], null, false);
									break;
								// Opcode 1: say with choices in cmd[3]. With a fifth token, the
								// text is replaced by property 'GameInfo-Text<n>' when that
								// property exists.
								case 1: {
									String readProperty;
									if (cmd.length >= 5 && (readProperty = Midlet
											.readProperty("GameInfo-Text" + GameUtil.toInt(cmd[4]))) != null) {
										cmd[2] = readProperty;
									}
									this.say(GameUtil.toInt(cmd[1]), cmd[2], cmd[3], false);
									break;
								}
								// Opcode 2: self-closing message. Two tokens use id -1; three
								// tokens add a speed; four tokens pick id -1 when cmd[3] is 1 and
								// -2 otherwise. Longer commands show nothing but still stop the
								// run.
								case 2:
									if (cmd.length <= 2) {
										this.say(-1, cmd[1], null, true);
										break;
									}
									if (cmd.length <= 3) {
										this.say(-2, cmd[1], null, true, GameUtil.toInt(cmd[2]));
										break;
									}
									if (cmd.length <= 4) {
										this.say(GameUtil.toInt(cmd[3]) == 1 ? -1 : -2, cmd[1], null, true,
												GameUtil.toInt(cmd[2]));
									}
									break;
								// Opcode 3: enter battle screen 3 with the current map image as
								// background. The busyDepth increment keeps the script halted
								// until something lowers it.
								case 3: {
									this.busyDepth++;
									this.switchScreen(3);
									((GameMain) this.game).battle.loadBattle(cmd,
											((GameMain) this.game).scene.mapImageName);
									String[] effectArgs = { "", "", "3" };
									this.effectLayer.show(8, 0, 0, effectArgs);
									break;
								}
								// Opcode 4: a negative id queues the array held in variables[-id],
								// e.g. -3 uses slot 3; otherwise the event table supplies the
								// commands, and event 0 first empties both hero lists. The new
								// commands run ahead of what was already queued.
								case 4: {
									int eventId;
									if ((eventId = GameUtil.toInt(cmd[1])) < 0) {
										this.queueCommands((Object[]) this.variables[Math.abs(eventId)], true);
									} else {
										if (eventId == 0) {
											this.activeActors.removeAllElements();
											this.inactiveActors.removeAllElements();
										}
										this.queueCommands(GameData.toggleEvent(eventId), true);
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 5: parse cmd[2] into nested arrays split at '/' and ','
								// and keep them in a variable slot.
								case 5:
									this.variables[GameUtil.toInt(cmd[1])] = GameUtil.splitArray(cmd[2], '/', ',');
									keepRunning = true;
									break dispatch;
								// Opcode 6: drop every pending command.
								case 6:
									this.scriptQueue.clear();
									break;
								// Opcode 7: set the camera and redraw the scene.
								case 7:
									GameUtil.cameraX = GameUtil.toInt(cmd[1]);
									GameUtil.cameraY = GameUtil.toInt(cmd[2]);
									((GameMain) this.game).scene.redraw();
									keepRunning = true;
									break dispatch;
								// Opcode 10: rename an actor. Renaming actor 0 also updates
								// talkerName, so the next scene keeps the name.
								case 10: {
									int actorId = GameUtil.toInt(cmd[1]);
									String name = cmd[2];
									if (actorId == 0) {
										this.talkerName = name;
									}
									((GameMain) this.game).scene.getActor(actorId).setName(name);
									keepRunning = true;
									break dispatch;
								}
								case 11:
									GameData.addGoods(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]));
									keepRunning = true;
									break dispatch;
								// Opcode 12: add money. update later clamps the total to
								// 0..9999999, and the status panel checks group 1 against the new
								// total.
								case 12:
									this.money += GameUtil.toInt(cmd[1]);
									((GameMain) this.game).statusPanel.checkGroup(1, this.money);
									keepRunning = true;
									break dispatch;
								// Opcode 13: lock an actor's movement and redraw; this stops the
								// run for the frame.
								case 13:
									((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1])).moveLocked = true;
									((GameMain) this.game).scene.redraw();
									break;
								// Opcode 14: write one map cell. For layer 0 a positive tile is
								// also drawn straight onto the current tile buffer at
								// ((tileX+1)*24, (tileY+1)*24) plus the scene offset; layer 1
								// writes the second layer; any other layer writes collision. The
								// cell index is tileY*width+tileX, e.g. width 20 and tile (3,2)
								// give 43; an index out of range throws and ends the run.
								case 14: {
									Scene scene = ((GameMain) this.game).scene;
									int layer = GameUtil.toInt(cmd[1]);
									int tileX = GameUtil.toInt(cmd[2]);
									int tileY = GameUtil.toInt(cmd[3]);
									int tile = GameUtil.toInt(cmd[4]);
									byte[] tiles;
									switch (layer) {
										case 0:
											tiles = scene.layer0;
											if (tile > 0) {
												int x = scene.offsetX + (tileX + 1) * 24;
												int y = scene.offsetY + (tileY + 1) * 24;
												GameData.getImage(scene.mapImageName)
														.drawFrame(scene.tileImages[scene.frameIndex], tile, x, y);
											}
											break;
										case 1:
											tiles = scene.layer1;
											break;
										default:
											tiles = scene.collision;
											break;
									}
									tiles[tileY * scene.width + tileX] = (byte) tile;
									scene.dirty = true;
									keepRunning = true;
									break dispatch;
								}
								// Opcode 15: like opcode 5, but wraps the parsed commands in a
								// ScriptCursor, the form that opcode 16 and addSprite expect.
								case 15:
									this.variables[GameUtil.toInt(cmd[1])] = new ScriptCursor(
											GameUtil.splitArray(cmd[2], '/', ','));
									keepRunning = true;
									break dispatch;
								// Opcode 16: hand a stored cursor to an actor. The cast fails if
								// the slot holds a plain array from opcode 5.
								case 16:
									((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1]))
											.push((ScriptCursor) this.variables[GameUtil.toInt(cmd[2])]);
									break;
								// Opcode 17: make the camera follow an actor.
								case 17:
									((GameMain) this.game).scene.focusActor = ((GameMain) this.game).scene
											.getActor(GameUtil.toInt(cmd[1]));
									keepRunning = true;
									break dispatch;
								// Opcode 18: pan the camera. Four tokens give a target tile and a
								// speed; otherwise cmd[1] is an actor whose home tile becomes the
								// target and cmd[2] is the speed. The pixel target is
								// (tileX*24-12, tileY*24-frameSize/2), e.g. tile (10,5) with
								// frameSize 48 gives (228,96). A pan already under way is left
								// alone; a new one drops camera focus and raises busyDepth,
								// halting the script.
								case 18: {
									int actorId = 0;
									int tileX;
									int tileY;
									int dir;
									if (cmd.length == 4) {
										tileX = GameUtil.toInt(cmd[1]);
										tileY = GameUtil.toInt(cmd[2]);
										dir = GameUtil.toInt(cmd[3]);
									} else {
										actorId = GameUtil.toInt(cmd[1]);
										tileX = -1;
										tileY = -1;
										dir = GameUtil.toInt(cmd[2]);
									}
									if (tileX == -1) {
										tileX = ((GameMain) this.game).scene.getActor(actorId).homeX;
									}
									if (tileY == -1) {
										tileY = ((GameMain) this.game).scene.getActor(actorId).homeY;
									}
									Scene scene = ((GameMain) this.game).scene;
									int targetY = tileY * 24 - GameUtil.frameSize / 2;
									int targetX = tileX * 24 - 12;
									if (!scene.targetSet) {
										scene.targetX = targetX;
										scene.targetY = targetY;
										scene.panSpeed = dir;
										scene.focusActor = null;
										scene.targetSet = true;
										((GameMain) scene.game).scriptScreen.busyDepth++;
									}
									break;
								}
								// Opcode 19: add an actor. The run continues only when the actor
								// has no script cursor.
								case 19:
									if (this.addSprite(cmd)) {
										keepRunning = true;
										break dispatch;
									}
									break;
								// Opcode 20: set the scene direction and continue.
								case 20:
									((GameMain) this.game).scene.setDirection(GameUtil.toInt(cmd[1]));
									keepRunning = true;
									break dispatch;
								// Opcode 21: swap an actor's behavior; a missing actor is ignored.
								case 21: {
									Actor actor;
									if ((actor = ((GameMain) this.game).scene
											.getActor(GameUtil.toInt(cmd[1]))) != null) {
										actor.setBehavior(GameData.getBehavior(cmd[2]));
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 22: stop an actor, put it on tile (col,row) in 24-pixel
								// units, reattach its behavior and face it in direction cmd[4].
								case 22: {
									int actorId = GameUtil.toInt(cmd[1]);
									int col = GameUtil.toInt(cmd[2]);
									int row = GameUtil.toInt(cmd[3]);
									byte dir = (byte) GameUtil.toInt(cmd[4]);
									Actor actor = ((GameMain) this.game).scene.getActor(actorId);
									actor.stop();
									actor.pixelX = col * 24;
									actor.pixelY = row * 24;
									actor.behavior.attach(actor);
									actor.direction = dir;
									actor.animation.setActionOffset(actor.direction);
									actor.lastDirection = dir;
									keepRunning = true;
									break dispatch;
								}
								// Opcode 23: bring a hero into the party. A reserve entry with
								// that id is reused and removed from the reserve; otherwise a new
								// Hero is created.
								case 23: {
									boolean found = false;
									int heroId = GameUtil.toInt(cmd[1]);
									for (int j = 0; j < this.inactiveActors.size(); ++j) {
										if (((Hero) this.inactiveActors.elementAt(j)).id == heroId) {
											this.activeActors.addElement(this.inactiveActors.elementAt(j));
											this.inactiveActors.removeElementAt(j);
											found = true;
											break;
										}
									}
									if (!found) {
										this.activeActors.addElement(new Hero(heroId, false));
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 24: load a speaker portrait as image 'say_head<id>',
								// taking the file number from cmd[2] when present. Any earlier
								// portrait with that id is freed first.
								case 24: {
									int headId = GameUtil.toInt(cmd[1]);
									this.removeSayHead(headId);
									String path;
									if (cmd.length > 2) {
										path = "/system/4_" + cmd[2] + ".png";
									} else {
										path = "/system/4_" + cmd[1] + ".png";
									}
									GameData.putImage(GameUtil.loadImage(path), "say_head" + headId);
									this.speakerHeads.add(headId);
									keepRunning = true;
									break dispatch;
								}
								// Opcode 25: copy a party hero into the reserve without removing
								// it from the party, so the same object is in both lists.
								case 25: {
									int heroId = GameUtil.toInt(cmd[1]);
									for (int j = 0; j < this.activeActors.size(); ++j) {
										if (((Hero) this.activeActors.elementAt(j)).id == heroId) {
											this.inactiveActors.addElement(this.activeActors.elementAt(j));
											break;
										}
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 26: take a hero out of the party. Each nonzero equipment
								// slot is first passed to equip(item, false). The animation is
								// released only when the reserve does not also hold this hero,
								// because a shared object still needs it.
								case 26: {
									int heroId = GameUtil.toInt(cmd[1]);
									for (int j = 0; j < this.activeActors.size(); ++j) {
										if (((Hero) this.activeActors.elementAt(j)).id == heroId) {
											for (int k = 0; k < ((Hero) this.activeActors.elementAt(j)).equipment.length; ++k) {
												if (((Hero) this.activeActors.elementAt(j)).equipment[k] != 0) {
													((Hero) this.activeActors.elementAt(j)).equip(
															GameData.getItem(((Hero) this.activeActors.elementAt(j)).equipment[k]),
															false);
												}
											}
											boolean kept = false;
											for (int k = 0; k < this.inactiveActors.size(); ++k) {
												if (((Hero) this.inactiveActors.elementAt(k)).id == heroId) {
													kept = true;
													break;
												}
											}
											Hero hero;
											if (!kept && (hero = (Hero) this.activeActors.elementAt(j)).animation != null) {
												hero.animation.release();
												hero.animation = null;
											}
											this.activeActors.removeElementAt(j);
											break;
										}
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 27: drop a hero from the reserve.
								case 27: {
									int heroId = GameUtil.toInt(cmd[1]);
									for (int j = 0; j < this.inactiveActors.size(); ++j) {
										if (((Hero) this.inactiveActors.elementAt(j)).id == heroId) {
											this.inactiveActors.removeElementAt(j);
											break;
										}
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 28: choose the sprite image that enterScene keeps loaded
								// for new actors.
								case 28:
									this.spriteKey = "sprite_" + cmd[1];
									keepRunning = true;
									break dispatch;
								// Opcode 29: set party HP and MP; see setPartyHpMp for -1 and
								// other negative values.
								case 29:
									this.setPartyHpMp(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]));
									keepRunning = true;
									break dispatch;
								// Opcode 30: one-time setup. The level cap list becomes the single
								// value maxLevel, and named behaviors are registered for later
								// lookup by name. The event, item and property tables are then
								// read in that order through GameUtil.mapStream, shared images are
								// cached, and menu screen 0 is shown. A failure is logged and
								// stops the run.
								case 30: {
									this.game.setBusy(true);
									try {
										this.levelCaps = null;
										this.levelCaps = new int[1];
										this.levelCaps[0] = GameUtil.maxLevel;
										GameData.putBehavior("still", new ObjectBehavior(this));
										GameData.putBehavior("still2", new StillBehavior(this));
										GameData.putBehavior("manual", new ManualBehavior(this));
										GameData.putBehavior("auto", new RandomWalkBehavior(this));
										GameData.putBehavior("serial", new ScriptRunner(this));
										GameData.putBehavior("fight", new MoveBehavior(this));
										// A negative loadingFrame means the same frame count with
										// the loading text hidden (see drawLoading), so the count
										// is made positive here.
										if (GameUtil.loadingFrame != 0) {
											int frames;
											if ((frames = GameUtil.loadingFrame) < 0) {
												frames = -frames;
											}
											GameData.loadImageWithFrames("system_18", frames);
											GameUtil.loadingBar = GameData.getImage("system_18");
										}
										if (GameUtil.extraCount > 0) {
											GameData.loadImageWithFrames("system_19", GameUtil.extraCount);
											GameUtil.extraBar = GameData.getImage("system_19");
										}
										String maxCount;
										if ((maxCount = Midlet.readProperty("SMS-MaxCount")) != null) {
											GameUtil.setCpId(maxCount);
											GameUtil.smsMax = GameUtil.toInt(GameUtil.cpIdValue);
										}
										GameUtil.loadFile("/event.bin");
										GameData.loadEventTable(GameUtil.mapStream);
										GameUtil.loadFile("/item.bin");
										GameData.loadItems(GameUtil.mapStream);
										GameUtil.loadFile("/property.bin");
										GameData.loadProperties(GameUtil.mapStream);
										GameUtil.mapStream = null;
										System.gc();
										GameData.loadFramedImage("system_10", 14, 14);
										GameData.loadFramedImage("system_11", 7, 11);
										GameData.preloadImage("system_9");
										GameUtil.pageButton = GameData.getImage("system_10");
										GameData.preloadImage("system_25");
										GameData.preloadImage("system_26");
										GameUtil.cpIdImage = GameData.getImage("system_26");
										GameUtil.textAreaWidth = GameData.getImage("system_25").getHeight();
										if (this.cachedBackground == null) {
											this.cachedBackground = GameData.getImage("system_25").image;
										}
										this.game.setBusy(false);
										this.switchScreen(0);
										break;
									} catch (Exception ex3) {
										GameUtil.logError("cmdInitialize " + ex3);
										break;
									}
								}
								// Opcode 31: switch to a sub screen by id and continue.
								case 31: {
									int screenId = GameUtil.toInt(cmd[1]);
									GameUtil.toInt(cmd[2]);
									this.switchScreen(screenId);
									keepRunning = true;
									break dispatch;
								}
								// Opcode 32: stop the music and enter a scene. The same tokens
								// supply both the tile position and the saved start position.
								case 32:
									this.game.audio.stop();
									this.enterScene(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]),
											GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]), GameUtil.toInt(cmd[4]));
									keepRunning = true;
									break dispatch;
								case 33:
									this.playEffect(GameUtil.toInt(cmd[1]), cmd);
									break;
								// Opcodes 34 and 35: save or load a slot, slot 4 when no slot is
								// given. branchResult becomes 1 on success and 0 on failure.
								case 34: {
									int slot = 4;
									if (cmd.length >= 2) {
										slot = GameUtil.toInt(cmd[1]);
									}
									this.branchResult = this.saveGame(slot, true) ? 1 : 0;
									keepRunning = true;
									break dispatch;
								}
								case 35: {
									int slot = 4;
									if (cmd.length >= 2) {
										slot = GameUtil.toInt(cmd[1]);
									}
									this.branchResult = this.loadGame(slot) ? 1 : 0;
									keepRunning = true;
									break dispatch;
								}
								// Opcode 36: stop audio and shut the game down.
								case 36:
									this.game.audio.stop();
									((GameMain) this.game).shutdown();
									break;
								case 37:
									this.openShop(cmd);
									break;
								case 38:
									this.learnSkill(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]));
									keepRunning = true;
									break dispatch;
								// Opcode 39: give one of an item and equip it on a party hero.
								// Nothing happens if that hero is not in the party.
								case 39: {
									Hero target = null;
									int heroId = GameUtil.toInt(cmd[2]);
									for (int j = 0; j < this.activeActors.size(); ++j) {
										if (((Hero) this.activeActors.elementAt(j)).id == heroId) {
											target = (Hero) this.activeActors.elementAt(j);
											break;
										}
									}
									if (target != null) {
										GameData.addGoods(GameUtil.toInt(cmd[1]), 1);
										target.equip(GameData.getItem(GameUtil.toInt(cmd[1])), true);
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcodes 40 and 41: play music with two parameters, or stop it.
								case 40:
									this.game.audio.play(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]));
									keepRunning = true;
									break dispatch;
								case 41:
									this.game.audio.stop();
									keepRunning = true;
									break dispatch;
								// Opcode 42: show effect 5 with cmd[1] as its value.
								case 42:
									if (cmd[1] != null) {
										this.effectLayer.show(5, GameUtil.toInt(cmd[1]), 0, null);
									}
									break;
								// Opcode 43: color tone. With RGB tokens, level 255 sets
								// GameUtil.mode to 255 and dims the scene at once, while any other
								// level shows effect 7 with an optional repeat count. Without RGB
								// tokens only level 0 does anything, undimming the scene.
								case 43: {
									int repeat = 1;
									int level = GameUtil.toInt(cmd[1]);
									if (cmd.length >= 3) {
										GameUtil.colorTone[0] = GameUtil.toInt(cmd[2]);
										GameUtil.colorTone[1] = GameUtil.toInt(cmd[3]);
										GameUtil.colorTone[2] = GameUtil.toInt(cmd[4]);
										if (cmd.length >= 6) {
											repeat = GameUtil.toInt(cmd[5]);
										}
										if (level == 255) {
											GameUtil.mode = 255;
											((GameMain) this.game).scene.dimmed = true;
											break;
										}
										this.effectLayer.show(7, level, repeat, null);
										break;
									}
									if (level == 0) {
										((GameMain) this.game).scene.dimmed = false;
									}
									break;
								}
								// Opcode 44: show or hide an actor; 0 hides it.
								case 44: {
									Scene scene = ((GameMain) this.game).scene;
									int actorId = GameUtil.toInt(cmd[1]);
									boolean visible = GameUtil.toInt(cmd[2]) != 0;
									scene.getActor(actorId).visible = visible;
									keepRunning = true;
									break dispatch;
								}
								// Opcode 45: set a palette entry from three components packed as
								// r<<16 | g<<8 | b, e.g. 255,128,0 gives 0xFF8000. Components
								// above 255 spill into the neighbouring byte.
								case 45:
									GameUtil.palette[GameUtil.toInt(cmd[1])] = GameUtil.toInt(cmd[2]) << 16
											| GameUtil.toInt(cmd[3]) << 8 | GameUtil.toInt(cmd[4]);
									keepRunning = true;
									break dispatch;
								// Opcode 46: set an actor's move type and optional argument. Actor
								// -1 sets type -1 on every actor in the scene.
								case 46: {
									if (GameUtil.toInt(cmd[1]) == -1) {
										for (int j = 0; j < ((GameMain) this.game).scene.actors.size(); ++j) {
											((Actor) ((GameMain) this.game).scene.actors.elementAt(j)).moveType = -1;
										}
										keepRunning = true;
										break dispatch;
									}
									Actor actor;
									if ((actor = ((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1]))) != null) {
										actor.moveType = (byte) GameUtil.toInt(cmd[2]);
										if (cmd.length >= 4) {
											actor.moveArg = (byte) GameUtil.toInt(cmd[3]);
										}
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 47: screen shake on or off. While it is on, update draws
								// random offsets every frame.
								case 47:
									this.shaking = GameUtil.toInt(cmd[1]) != 0;
									keepRunning = true;
									break dispatch;
								// Opcode 48: halt until a script-driven say box finishes (see
								// pendingTextWait).
								case 48:
									this.pendingTextWait = true;
									break;
								// Opcodes 49 to 52 set overrides for the fixed say-box layout. In
								// say(), values of 0 or less for x, y and columns fall back to
								// defaults.
								case 49:
									this.sayBox.xOverride = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								case 50:
									this.sayBox.yOverride = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								case 51:
									this.sayBox.columnOverride = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								case 52:
									this.sayBox.wrapWidth = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								// Opcode 53: the fixed layout flag plus optional skip and
								// script-driven flags. Script-driven mode gives the player the
								// 'still' behavior, and say() then skips its busyDepth lock. With
								// fewer than three tokens, both extra flags are reset.
								case 53:
									this.sayBox.fixedLayout = GameUtil.toInt(cmd[1]) != 0;
									if (cmd.length >= 3 && cmd[2] != null) {
										GameUtil.skipFlag = GameUtil.toInt(cmd[2]) != 0;
									}
									if (cmd.length >= 4 && cmd[3] != null) {
										this.sayBox.scriptDriven = GameUtil.toInt(cmd[3]) != 0;
										if (this.sayBox.scriptDriven) {
											((GameMain) this.game).scene.getActor(0)
													.setBehavior(GameData.getBehavior("still"));
										}
									}
									if (cmd.length < 3) {
										GameUtil.skipFlag = false;
										this.sayBox.scriptDriven = false;
									}
									break;
								case 54:
									GameUtil.curTheme = (byte) GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								// Opcode 55: queue the 'SMS-Intro<n>' message ahead of pending
								// commands. It does nothing when SMS is off, or when cmd[2] is 1
								// and service n is already bought.
								case 55: {
									if (!GameUtil.smsEnabled) {
										keepRunning = true;
										break dispatch;
									}
									int index = GameUtil.toInt(cmd[1]);
									if (cmd.length > 2 && GameUtil.toInt(cmd[2]) == 1 && GameUtil.serviceFlags[index] == 1) {
										keepRunning = true;
										break dispatch;
									}
									String readProperty;
									if ((readProperty = Midlet.readProperty("SMS-Intro" + index)) != null) {
										this.queueCommands((Object[]) new String[] { "say", "-1", readProperty }, true);
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 56: payment. handleSmsCommand decides whether the run
								// continues.
								case 56:
									keepRunning = this.handleSmsCommand(cmd);
									break dispatch;
								// Opcode 57: pause the script for this many updates. update counts
								// waitFrames down and runs nothing until it reaches 0.
								case 57:
									this.waitFrames = GameUtil.toInt(cmd[1]);
									break;
								case 58:
									this.removeSayHead(GameUtil.toInt(cmd[1]));
									keepRunning = true;
									break dispatch;
								// Opcode 58: free one speaker portrait, or all of them for -1.
								case 59:
									this.effectLayer.show(20, 0, 0, cmd);
									break;
								// Opcodes 60 and 62 load or free image '/s<n>.png', which is
								// stored under that same path as its key.
								case 60:
									GameData.putImage(Config.loadImage("/s" + GameUtil.toInt(cmd[1]) + ".png"),
											"/s" + GameUtil.toInt(cmd[1]) + ".png");
									keepRunning = true;
									break dispatch;
								// Opcode 61: two tokens stop effect cmd[1]; three to five tokens
								// start a type 1 effect; six or more start a type 2 effect. Both
								// effect types take cmd[2], cmd[3] and cmd[1] as their numeric
								// arguments.
								case 61:
									if (cmd.length <= 2) {
										this.extraEffects.stopEffect(GameUtil.toInt(cmd[1]));
										break;
									}
									if (cmd.length <= 5) {
										this.extraEffects.addEffect(1, GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]),
												GameUtil.toInt(cmd[1]), cmd);
										break;
									}
									this.extraEffects.addEffect(2, GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]),
											GameUtil.toInt(cmd[1]), cmd);
									break;
								case 62:
									GameData.removeImage("/s" + GameUtil.toInt(cmd[1]) + ".png");
									keepRunning = true;
									break dispatch;
								// Opcode 63: turn on follow mode for actor cmd[1]. The busyDepth
								// increment halts the script.
								case 63:
									this.followEnabled = true;
									this.followIndex = GameUtil.toInt(cmd[1]);
									this.busyDepth++;
									break;
								// Opcode 64: with two tokens, item cmd[1] is unequipped from every
								// party hero wearing it and then addGoods is called with a count
								// of 0. With three tokens, hero cmd[1] forgets skill cmd[2].
								case 64:
									if (cmd.length == 2) {
										for (int j = 0; j < ((GameMain) this.game).scriptScreen.activeActors.size(); ++j) {
											Hero hero = (Hero) ((GameMain) this.game).scriptScreen.activeActors.elementAt(j);
											for (int k = 0; k < hero.equipment.length; ++k) {
												if (hero.equipment[k] == GameUtil.toInt(cmd[1])) {
													hero.equip(GameData.getItem(GameUtil.toInt(cmd[1])), false);
												}
											}
										}
										GameData.addGoods(GameUtil.toInt(cmd[1]), 0);
									} else if (cmd.length == 3) {
										this.forgetSkill(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]));
									}
									keepRunning = true;
									break dispatch;
								// Opcode 65: raise a hero to level cmd[2], or by one level when
								// cmd[2] is omitted; see setLevel.
								case 65: {
									Hero hero = ((GameMain) this.game).scene.findHero(GameUtil.toInt(cmd[1]));
									if (cmd.length >= 3) {
										this.setLevel(hero, GameUtil.toInt(cmd[2]));
									} else {
										this.setLevel(hero, -1);
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 66: register a trigger. cmd[1] is the number of tiles,
								// followed by x,y pairs and then the command text; e.g. cmd[1]=2
								// reads tiles from cmd[2..5] and commands from cmd[6].
								// triggerEvent queues the commands when one of the listed tiles is
								// checked.
								case 66: {
									int index = 0;
									int count;
									Object[] positions = new Object[(count = GameUtil.toInt(cmd[1]) << 1) / 2];
									for (int n6 = 0; n6 < count; n6 += 2) {
										short[] position;
										(position = new short[2])[0] = (short) GameUtil.toInt(cmd[n6 + 2]);
										position[1] = (short) GameUtil.toInt(cmd[n6 + 3]);
										positions[index++] = position;
									}
									Object[] triggerCommands = GameUtil.splitArray(cmd[count + 2], '/', ',');
									((GameMain) this.game).scene.triggers
											.addElement(new ScriptTrigger(positions, triggerCommands));
									keepRunning = true;
									break dispatch;
								}
								// Opcode 67: toggle whether an actor blocks its tile. The
								// collision byte under the actor is lowered by id+7 when blocking
								// starts and raised by the same amount when it ends, so each
								// toggle is undone exactly. Repeating the current state changes
								// nothing.
								case 67: {
									Actor actor = ((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1]));
									boolean blocked = GameUtil.toInt(cmd[2]) != 0;
									System.out.println("" + actor.id + "  " + blocked);
									if (actor.blocked != blocked) {
										actor.blocked = blocked;
										if (blocked) {
											actor.tiles[actor.tileY * actor.mapWidth + actor.tileX] -= (byte) (actor.id + 7);
										} else {
											actor.tiles[actor.tileY * actor.mapWidth + actor.tileX] += (byte) (actor.id + 7);
										}
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 68: run an action string through the condition evaluator.
								case 68:
									this.conditionEvaluator.runAction(cmd[1]);
									keepRunning = true;
									break dispatch;
								// Opcode 69: cmd[1] selects the sub-command. -1 stops all extra
								// effects; 1 starts a type 3 effect with cmd[2] and a duration of
								// cmd[3], or 70 when cmd[3] is omitted; 2 starts a type 4 effect
								// with cmd[2] and cmd[3].
								case 69:
									switch (GameUtil.toInt(cmd[1])) {
										case -1:
											this.extraEffects.stopEffect(-1);
											break;
										case 0:
											GameUtil.toInt(cmd[2]);
											break;
										case 1: {
											int duration = 70;
											if (cmd.length >= 4) {
												duration = GameUtil.toInt(cmd[3]);
											}
											this.extraEffects.addEffect(3, 2147483646, GameUtil.toInt(cmd[2]), duration, null);
											break;
										}
										case 2:
											this.extraEffects.addEffect(4, GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]), 0,
													null);
											break;
										default:
											break;
									}
									break;
								// Opcode 70: set visibleFlag, which is saved, and redraw.
								case 70:
									this.visibleFlag = GameUtil.toInt(cmd[1]) == 1;
									((GameMain) this.game).scene.redraw();
									break;
								// Opcode 71: allow or forbid saveGame without force in this scene.
								case 71:
									((GameMain) this.game).scene.saveAllowed = GameUtil.toInt(cmd[1]) != 0;
									keepRunning = true;
									break dispatch;
								// Opcode 72: turn the player mask on or off; the kind defaults to
								// 0.
								case 72: {
									int kind = 0;
									if (cmd.length > 2) {
										kind = GameUtil.toInt(cmd[2]);
									}
									this.setPlayerMask(GameUtil.toInt(cmd[1]) == 1, kind);
									break;
								}
								// Opcode 73: per-actor cache. The pair at index*2 and index*2+1 is
								// cleared first. A full command then stores four bounds from
								// cmd[2..5] and the remaining tokens from cmd[6] on. An index
								// above 19 falls outside the 40 slots and throws.
								case 73: {
									int actorIndex = GameUtil.toInt(cmd[1]);
									this.cachedObjects[actorIndex << 1] = null;
									this.cachedObjects[(actorIndex << 1) + 1] = null;
									if (cmd.length >= 4) {
										short[] bounds;
										(bounds = new short[4])[0] = (short) GameUtil.toInt(cmd[2]);
										bounds[1] = (short) GameUtil.toInt(cmd[3]);
										bounds[2] = (short) GameUtil.toInt(cmd[4]);
										bounds[3] = (short) GameUtil.toInt(cmd[5]);
										short[] values = new short[cmd.length - 6];
										for (int n10 = 0; n10 < cmd.length - 6; ++n10) {
											values[n10] = (short) GameUtil.toInt(cmd[n10 + 6]);
										}
										this.cachedObjects[actorIndex << 1] = bounds;
										this.cachedObjects[(actorIndex << 1) + 1] = values;
									}
									break;
								}
								// Opcodes 74 and 89 only stop the run for this frame.
								case 74:
								case 89:
									break;
								// Opcode 75: 'reset' restores the list box to 0, 7 and then -1 in
								// every other slot. Otherwise slots from 2 on take the numeric
								// tokens, and slot 1 becomes slot 5 (cmd[4]) divided by
								// paddedUnit, e.g. 60 with paddedUnit 20 gives 3.
								case 75:
									if (cmd[1].equals("reset")) {
										EffectLayer.listBox[0] = 0;
										EffectLayer.listBox[1] = 7;
										for (int j = 2; j < EffectLayer.listBox.length; ++j) {
											EffectLayer.listBox[j] = -1;
										}
										break;
									}
									EffectLayer.listBox[0] = 1;
									for (int j = 2; j < EffectLayer.listBox.length; ++j) {
										EffectLayer.listBox[j] = GameUtil.toInt(cmd[j - 1]);
									}
									EffectLayer.listBox[1] = EffectLayer.listBox[5] / GameConstants.paddedUnit;
									break;
								// Opcode 76: edit an item field: 0 category, 1 price, 2
								// requirement list, 3 trigger list. Both lists are taken from
								// cmd[3] on.
								case 76: {
									Goods goods = GameData.getItem(GameUtil.toInt(cmd[1]));
									switch (GameUtil.toInt(cmd[2])) {
										case 0:
											goods.category = (byte) GameUtil.toInt(cmd[3]);
											break;
										case 1:
											goods.price = GameUtil.toInt(cmd[3]);
											break;
										case 2:
											goods.requirements = null;
											goods.requirements = new short[cmd.length - 3];
											for (int j = 0; j < cmd.length - 3; ++j) {
												goods.requirements[j] = (short) GameUtil.toInt(cmd[j + 3]);
											}
											break;
										case 3:
											goods.triggers = null;
											goods.triggers = new short[cmd.length - 3];
											for (int j = 0; j < cmd.length - 3; ++j) {
												goods.triggers[j] = (short) GameUtil.toInt(cmd[j + 3]);
											}
											break;
										default:
											break;
									}
									break;
								}
								// Opcode 77: take the number between 'mem[' and the next ']' in
								// cmd[1], e.g. 'mem[12]>3' sets memoryCell to 12. Text without
								// 'mem[' leaves memoryCell unchanged.
								case 77: {
									int end = 0;
									int start;
									if ((start = cmd[1].indexOf("mem[")) != -1) {
										start += 4;
										for (int j = start; j < cmd[1].length(); ++j) {
											if (cmd[1].charAt(j) == ']') {
												end = j;
												break;
											}
										}
										this.memoryCell = Integer.parseInt(cmd[1].substring(start, end));
									}
									break;
								}
								case 78:
									keepRunning = true;
									break dispatch;
								// Opcode 79: replace memoryCells with a zeroed array of the given
								// size, using 1 when the size is 0 or less. The old contents are
								// lost.
								case 79: {
									int size;
									if ((size = GameUtil.toInt(cmd[1])) <= 0) {
										size = 1;
									}
									this.memoryCells = null;
									this.memoryCells = new int[size];
									break;
								}
								// Opcode 80: store a slot value. Indexes of 6 and above are
								// ignored, and a negative index throws.
								case 80: {
									int slot;
									if ((slot = GameUtil.toInt(cmd[1])) < this.slotValues.length) {
										this.slotValues[slot] = GameUtil.toInt(cmd[2]);
									}
									break;
								}
								// Opcode 81: enable bonus channel cmd[1] and optionally set its
								// factor.
								case 81: {
									int channel;
									if ((channel = GameUtil.toInt(cmd[1])) == 0) {
										this.goldBonusOn = true;
									}
									if (channel == 1) {
										this.expBonusOn = true;
									}
									if (channel == 2) {
										this.thirdBonusOn = true;
									}
									if (cmd.length > 2) {
										this.bonusFactors[channel] = GameUtil.toInt(cmd[2]);
									}
									keepRunning = true;
									break dispatch;
								}
								// Opcode 82: set the dialog mode and continue.
								case 82:
									this.dialogMode = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								// Opcode 83: replace the level cap list with all remaining tokens
								// and select the first cap.
								case 83: {
									int count = cmd.length - 1;
									this.levelCaps = null;
									this.levelCaps = new int[count];
									for (int j = 0; j < count; ++j) {
										this.levelCaps[j] = GameUtil.toInt(cmd[j + 1]);
									}
									this.levelCapIndex = 0;
									keepRunning = true;
									break dispatch;
								}
								// Opcode 84: select a cap; levelUp reads levelCaps at this index.
								case 84:
									this.levelCapIndex = GameUtil.toInt(cmd[1]);
									keepRunning = true;
									break dispatch;
								// Opcode 85: set branchResult to 1 and stop the run for this
								// frame.
								case 85:
									this.branchResult = 1;
									break;
								// Opcode 86: pass the background music settings to GameUtil.
								case 86:
									GameUtil.setBgm(GameUtil.toInt(cmd[1]) == 1, GameUtil.toInt(cmd[2]), GameUtil.toInt(cmd[3]));
									keepRunning = true;
									break dispatch;
								// Opcode 87: set the SMS limit and an optional limit message, then
								// refresh the SMS state.
								case 87:
									GameUtil.smsMax = GameUtil.toInt(cmd[1]);
									if (cmd.length > 2) {
										GameUtil.overrideMessage = cmd[2];
									}
									GameUtil.refreshSms(true);
									break;
								// Opcode 88: scrolling text panel, cleared first in every mode. 0
								// leaves it cleared, 1 shows cmd[2], 2 rebuilds the last text, and
								// 3 shows 'SMS-Intro<n>'. Modes 4 and 5 do the same as 1 and 3 and
								// set tipIndex, unless findTipText supplies a tip because the SMS
								// limit is reached.
								case 88:
									this.textPanel = null;
									switch (GameUtil.toInt(cmd[1])) {
										case 0:
											this.textKey = null;
											break;
										case 1: {
											String text = GameUtil.textBuffer(cmd[2]).toString();
											this.textKey = cmd[2];
											this.textPanel = new ScrollText(text);
											break;
										}
										case 2:
											if (this.textKey != null) {
												String text = GameUtil.textBuffer(this.textKey).toString();
												this.textPanel = new ScrollText(text);
											}
											break;
										case 3: {
											int index = GameUtil.toInt(cmd[2]);
											this.textKey = Midlet.readProperty("SMS-Intro" + index);
											String text = GameUtil.textBuffer(this.textKey).toString();
											this.textPanel = new ScrollText(text);
											break;
										}
										case 4: {
											String text;
											if ((text = this.findTipText()) == null) {
												this.textKey = cmd[2];
												text = GameUtil.textBuffer(this.textKey).toString();
												GameUtil.tipIndex = GameUtil.toInt(cmd[3]);
											}
											this.textPanel = new ScrollText(text);
											break;
										}
										case 5: {
											String text;
											if ((text = this.findTipText()) == null) {
												int index = GameUtil.toInt(cmd[2]);
												this.textKey = Midlet.readProperty("SMS-Intro" + index);
												text = GameUtil.textBuffer(this.textKey).toString();
												GameUtil.tipIndex = GameUtil.toInt(cmd[3]);
											}
											this.textPanel = new ScrollText(text);
											break;
										}
										default:
											break;
									}
									break;
								// Opcode 90: show the page screen with text cmd[1]. restoring
								// makes release skip teardown and makes the next init only undo
								// these two locks.
								case 90:
									this.restoring = true;
									this.busyDepth++;
									this.inputLockDepth++;
									((GameMain) this.game).pageScreen.loadText(cmd[1]);
									this.game.setScreen(((GameMain) this.game).pageScreen);
									break;
								// Opcode 91: fight shop item ids, parsed with Integer.parseInt, so
								// a non-numeric token throws and ends the run.
								case 91:
									((GameMain) this.game).scene.fightShop = null;
									((GameMain) this.game).scene.fightShop = new int[cmd.length - 1];
									for (int j = 0; j < ((GameMain) this.game).scene.fightShop.length; ++j) {
										((GameMain) this.game).scene.fightShop[j] = Integer.parseInt(cmd[j + 1]);
									}
									break;
								// Opcode 92: store a loading tip at an index below 100.
								case 92: {
									int index = Integer.parseInt(cmd[1]);
									this.textTable[index] = cmd[2];
									break;
								}
								// Opcode 93 takes four tokens: the hide flag and three color
								// components.
								case 93:
									this.mapHidden = Integer.parseInt(cmd[1]) == 1;
									this.hiddenMapColor[0] = Integer.parseInt(cmd[2]);
									this.hiddenMapColor[1] = Integer.parseInt(cmd[3]);
									this.hiddenMapColor[2] = Integer.parseInt(cmd[4]);
									break;
								// Opcode 95: set an actor's frame. Frame f selects column f%4 and
								// base row (f/4)*4, e.g. 6 gives column 2 and base 4. Frame -1
								// bases the animation on the facing given in cmd[3].
								case 95: {
									Actor actor = ((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1]));
									int frame = GameUtil.toInt(cmd[2]);
									actor.facing = (byte) GameUtil.toInt(cmd[3]);
									if (frame != -1) {
										int column = frame % 4;
										int row = frame / 4 << 2;
										actor.setFrameOffset((byte) column);
										actor.setAnimBase((byte) row);
										break;
									}
									actor.setAnimBase(actor.facing);
									break;
								}
								// Opcode 96: clear the busy flag and show effect 8.
								case 96:
									GameUtil.toInt(cmd[1]);
									this.game.setBusy(false);
									this.effectLayer.show(8, 0, 0, null);
									break;
								// Opcode 97: set stat cmd[2] of a party hero from cmd[3]. Stat 0
								// levels up cmd[3] times, refilling HP and MP each time, and stops
								// with a queued notice once a cap blocks it while further caps
								// remain. Stat 1 sets experience and then levels up while the
								// experience reaches the threshold for the current level. Stats 2
								// and 4 go through column 3, the rest through column 0.
								case 97: {
									int heroId = GameUtil.toInt(cmd[1]);
									int stat = GameUtil.toInt(cmd[2]);
									int value = GameUtil.toInt(cmd[3]);
									int j = 0;
									while (true) {
										if (j >= this.activeActors.size()) {
											break;
										}
										Hero hero;
										if ((hero = (Hero) this.activeActors.elementAt(j)).id == heroId) {
											switch (stat) {
												case 0: {
													int step = 0;
													while (true) {
														if (step >= value) {
															break;
														}
														if (!this.levelUp(hero, 0) && ((GameMain) this.game).scriptScreen.levelCaps.length - 1
																> ((GameMain) this.game).scriptScreen.levelCapIndex) {
															this.queueCommands((Object[]) new String[] { "info",
																	hero.name + "\\n到达等级上限，请开启！", "30", "1" }, false);
															break;
														}
														hero.setStat(3, 0, hero.getStat(2, 3), true);
														hero.setStat(5, 0, hero.getStat(4, 3), true);
														step++;
													}
													break;
												}
												case 1:
													hero.setStat(stat, 0, value, false);
													// Level up as long as the experience reaches the next threshold.
													while (true) {
														// Each pass hands the surplus to levelUp, e.g.
														// experience 150 against a threshold of 100 gives
														// levelUp(hero, 50). When levelUp refuses, it zeroes
														// experience, so the next check leaves the loop, and
														// break commands then ends the run for this frame.
														int level = hero.getStat(0, 0);
														int required = GameConstants.thresholds[level];
														if (hero.getStat(1, 0) < required) {
															break commands;
														}
														if (!((GameMain) this.game).scriptScreen.levelUp(hero, hero.getStat(1, 0) - required)
																&& ((GameMain) this.game).scriptScreen.levelCaps.length - 1
																> ((GameMain) this.game).scriptScreen.levelCapIndex) {
															this.queueCommands((Object[]) new String[] { "info",
																	hero.name + "\\n到达等级上限，请开启！", "30", "1" }, false);
															continue;
														}
														hero.setStat(3, 0, hero.getStat(2, 3), true);
														hero.setStat(5, 0, hero.getStat(4, 3), true);
													}
												case 2:
													hero.setStat(2, 3, value, false);
													break;
												case 3:
												case 5:
												case 6:
												case 7:
												case 8:
												case 9:
													hero.setStat(stat, 0, value, false);
													break;
												case 4:
													hero.setStat(4, 3, value, false);
													break;
												default:
													break;
											}
											break;
										}
										j++;
									}
									break;
								}
								// Opcode 98: copy a party hero's stat into branchResult, reading
								// column 3 for stats 2 and 4. A missing hero leaves branchResult
								// unchanged.
								case 98: {
									int heroId = GameUtil.toInt(cmd[1]);
									int stat = GameUtil.toInt(cmd[2]);
									int j = 0;
									while (true) {
										if (j >= this.activeActors.size()) {
											break;
										}
										Hero hero;
										if ((hero = (Hero) this.activeActors.elementAt(j)).id == heroId) {
											switch (stat) {
												case 0:
												case 1:
												case 3:
												case 5:
												case 6:
												case 7:
												case 8:
												case 9:
													this.branchResult = hero.getStat(stat, 0);
													break;
												case 2:
												case 4:
													this.branchResult = hero.getStat(stat, 3);
													break;
												default:
													break;
											}
											break;
										}
										j++;
									}
									break;
								}
								// Opcode 99: set an actor's move delay from
								// GameConstants.durations[cmd[2]] and store that index in
								// currentMapId.
								case 99:
									((GameMain) this.game).scene.getActor(GameUtil.toInt(cmd[1])).moveDelay = GameConstants.durations[GameUtil
											.toInt(cmd[2])];
									this.currentMapId = (byte) GameUtil.toInt(cmd[2]);
									break;
								// Opcode 100: update achievement progress. When AchievementSet
								// reports any unlocked, the money group is checked again.
								case 100:
									((GameMain) this.game).statusPanel.updateAchievement(GameUtil.toInt(cmd[1]), GameUtil.toInt(cmd[2]),
											GameUtil.toInt(cmd[3]));
									if (AchievementSet.anyUnlocked) {
										((GameMain) this.game).statusPanel.checkGroup(1, this.money);
									}
									break;
								// Opcodes 101 and 102: open arena screen 5, then set its state to
								// 1 or 7 after its init has run.
								case 101:
									this.switchScreen(5);
									((GameMain) this.game).arena.state = 1;
									break;
								case 102:
									this.switchScreen(5);
									((GameMain) this.game).arena.state = 7;
									break;
								// Opcode 103: set initState and persist it at once.
								case 103:
									this.initState = GameUtil.toInt(cmd[1]);
									this.saveInitInfo();
									break;
								// Opcode 104: add points; the run stops for this frame.
								case 104:
									this.points += GameUtil.toInt(cmd[1]);
									break;
								// Opcode 105: remove every scene actor that uses the named
								// behavior. An actor whose groupKey matches another actor only has
								// its animation reference cleared; otherwise resetPosition is
								// called. Stepping j back after a removal keeps the next actor
								// from being skipped.
								case 105: {
									String behaviorName = cmd[1];
									for (int j = 0; j < ((GameMain) this.game).scene.actors.size(); ++j) {
										Actor actor = (Actor) ((GameMain) this.game).scene.actors.elementAt(j);
										boolean shared = false;
										if (actor.behavior == GameData.getBehavior(behaviorName)) {
											for (int k = 0; k < ((GameMain) this.game).scene.actors.size(); ++k) {
												Actor other = (Actor) ((GameMain) this.game).scene.actors.elementAt(k);
												if (actor.id != other.id && actor.groupKey.equals(other.groupKey)) {
													shared = true;
													break;
												}
											}
											if (actor != null) {
												actor.stop();
												if (!shared) {
													actor.resetPosition();
												} else {
													actor.animation = null;
												}
												((GameMain) this.game).scene.actors
														.removeElementAt(((GameMain) this.game).scene.actors.indexOf(actor));
												--j;
											}
										}
									}
									break;
								}
								// Opcodes present in opcodeTable without a case here do nothing,
								// and the run continues.
								default:
									keepRunning = true;
									break dispatch;
							}
							// Reached only by a plain break out of the switch.
							keepRunning = false;
						}
						if (!keepRunning) {
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends this run. The failed command was already popped, so the next
			// update starts with the command after it.
			return;
		}
	}

	/**
	 * Adds skillId to the first empty (0) slot of the hero with that id, unless the hero already
	 * has it; a full slot list stays unchanged. Both lists are searched because one Hero object
	 * can be in both, in which case the second pass finds the skill already present.
	 */
	private void learnSkill(int heroId, int skillId) {
		for (int i = 0; i < activeActors.size(); i++) {
			Hero hero;
			if ((hero = (Hero) this.activeActors.elementAt(i)).id == heroId) {
				for (int l = 0; l < hero.skillSlots.length; l++) {
					if (hero.skillSlots[l] == (short) skillId) {
						break;
					}
					if (hero.skillSlots[l] == 0) {
						hero.skillSlots[l] = (short) skillId;
						break;
					}
				}
				break;
			}
		}
		for (int i = 0; i < inactiveActors.size(); i++) {
			Hero hero;
			if ((hero = (Hero) this.inactiveActors.elementAt(i)).id == heroId) {
				for (int l = 0; l < hero.skillSlots.length; l++) {
					if (hero.skillSlots[l] == (short) skillId) {
						break;
					}
					if (hero.skillSlots[l] == 0) {
						hero.skillSlots[l] = (short) skillId;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the first slot holding skillId, for party heroes only; a hero held only in the
	 * reserve keeps the skill.
	 */
	private void forgetSkill(int heroId, int skillId) {
		for (int i = 0; i < activeActors.size(); i++) {
			Hero hero;
			if ((hero = (Hero) this.activeActors.elementAt(i)).id == heroId) {
				for (int l = 0; l < hero.skillSlots.length; l++) {
					if (hero.skillSlots[l] == skillId) {
						hero.skillSlots[l] = 0;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Mode 0 opens the shop in buy mode and lists items cmd[2] onward. Each listed item's shared
	 * Goods object gets category 2, which remains after the shop closes. Any other mode opens sell
	 * mode with the current list. The shop is screen 2.
	 */
	private void openShop(String[] cmd) {
		if (GameUtil.toInt(cmd[1]) == 0) {
			ShopScreen.buyMode = true;
			((GameMain) this.game).shop.goodsList.removeAllElements();
			for (int i = 2; i < cmd.length; ++i) {
				Goods item;
				(item = GameData.getItem(GameUtil.toInt(cmd[i]))).category = 2;
				((GameMain) this.game).shop.goodsList.addElement(item);
			}
		} else {
			ShopScreen.buyMode = false;
		}
		this.switchScreen(2);
	}

	/**
	 * An hp or mp of 0 or more sets that value for every party hero, and hp 0 also marks the hero
	 * dead. -1 refills from the maximum (column 3 of stats 2 and 4), and for hp also revives. Any
	 * other negative value leaves that stat alone.
	 */
	public final void setPartyHpMp(int hp, int mp) {
		for (int i = 0; i < this.activeActors.size(); ++i) {
			Hero hero = (Hero) this.activeActors.elementAt(i);
			if (hp >= 0) {
				hero.setStat(3, 0, hp, true);
				if (hp > 0) {
					hero.dead = false;
				} else {
					hero.dead = true;
				}
			}
			if (hp == -1) {
				hero.setStat(3, 0, hero.getStat(2, 3), true);
				hero.dead = false;
			}
			if (mp >= 0) {
				hero.setStat(5, 0, mp, true);
			}
			if (mp == -1) {
				hero.setStat(5, 0, hero.getStat(4, 3), true);
			}
		}
	}

	/**
	 * Shows an effect of the effect layer.
	 *
	 * @param showType Effect type
	 * @param array    Command parameters
	 */
	private void playEffect(int showType, String[] array) {
		// Types 0 and 1 are placed on the centre of the player's tile: scene offset plus tile*24
		// plus 12, e.g. offsetX -48 and tileX 5 give 84. Nothing is shown when there is no scene
		// or no player. Types not handled here show nothing.
		if (showType == 0 || showType == 1) {
			Actor actor = null;
			if (((GameMain) this.game).scene != null) {
				actor = ((GameMain) this.game).scene.getActor(0);
			}
			if (actor != null) {
				this.effectLayer.show(showType,
						((GameMain) this.game).scene.offsetX + actor.tileX * 24 + 12,
						((GameMain) this.game).scene.offsetY + actor.tileY * 24 + 12, null);
			}
		}
		if (showType == 2 || showType == 3) {
			this.effectLayer.show(showType, 0, 0, null);
		}
		if (showType == 4) {
			this.effectLayer.show(showType, 60, 0, null);
		}
		if (showType == 10) {
			this.effectLayer.show(showType, 0, 0, null);
		}
		if (showType == 6) {
			this.effectLayer.show(showType, 1, 0, array);
		}
		if (showType == 8) {
			this.effectLayer.show(showType, 0, 0, array);
		}
	}

	/**
	 * Loads a scene and places the player in it.
	 *
	 * @param sceneId The scene ID to load.
	 * @param tileX   Player tile x position
	 * @param tileY   Player tile y position
	 * @param startX  Player start x
	 * @param startY  Player start y
	 * @param dir     Player initial facing direction
	 */
	private void enterScene(int sceneId, int tileX, int tileY, int startX, int startY, int dir) {
		// Reads the scene file field by field through GameUtil.mapStream, so the read order below
		// must match the scene data format.
		try {
			this.game.setBusy(true);
			// busyDepth is raised for the load and lowered near the end, so the script stays
			// halted for the whole load, even if the inner load fails.
			this.busyDepth++;
			((GameMain) this.game).scene.dimmed = false;
			GameUtil.subMode = 0;
			GameUtil.mode = 0;
			GameUtil.loadIndexedFile("scene", sceneId);
			Scene s1 = ((GameMain) this.game).scene;
			DataInputStream mapIn = GameUtil.mapStream;
			Actor startActor;
			byte startDir;
			// The old player's facing is read before the actors are cleared, so the new player
			// keeps it; it is 0 when there was no player.
			if ((startActor = ((GameMain) s1.game).scene.getActor(0)) == null) {
				startDir = 0;
			} else {
				startDir = startActor.facing;
			}
			try {
				((GameMain) s1.game).scriptScreen.extraEffects.stopEffect(-1);
				// Everything from the previous scene is dropped before the new one is read,
				// including all 40 cached actor slots.
				if (s1.actors != null) {
					s1.actors.removeAllElements();
				}
				if (s1.spriteCache != null) {
					s1.spriteCache.clear();
				}
				if (s1.triggers != null) {
					s1.triggers.removeAllElements();
					s1.triggers = null;
					s1.mapData = null;
				}
				s1.collision = null;
				s1.layer1 = null;
				s1.layer0 = null;
				s1.attributes = null;
				for (int i = 0; i < 40; ++i) {
					((GameMain) s1.game).scriptScreen.cachedObjects[i] = null;
				}
				System.gc();
				s1.sceneId = sceneId;
				// Every image the new scene uses is named here. Images loaded earlier but not
				// named are freed below.
				Vector names = new Vector(); // Images the new scene needs.
				// Scene header: map picture number, map data file number (loaded from its own
				// file), attributes, the save-allowed flag, the trigger text and the scene's own
				// command list.
				int mapNum = mapIn.readUnsignedShort();
				s1.mapImageName = "mappic_" + mapNum;
				names.addElement(s1.mapImageName);
				GameUtil.loadIndexedFile("/mapdata", mapIn.readUnsignedShort());
				s1.loadMapData(GameUtil.mapStream);
				GameUtil.mapStream = null;
				s1.attributes = GameUtil.readAttributes(mapIn);
				s1.saveAllowed = mapIn.readBoolean();
				if (s1.triggers != null) {
					s1.triggers.removeAllElements();
					s1.triggers = null;
				}
				s1.triggers = new Vector();
				Vector triggerList = s1.triggers;
				GameUtil.addToVector(GameUtil.readString(mapIn), triggerList);
				s1.mapData = GameUtil.readObjects(mapIn);
				// Each spawn entry holds: kind, name, tile x and y (also stored in spawnPoints as
				// x,y pairs), three speed bytes, one skipped byte, label, sprite number, behavior
				// name, script cursor, flags and extra objects.
				int spawnCount = mapIn.readInt();
				s1.spawnPoints = null;
				if (spawnCount > 0) {
					s1.spawnPoints = new short[spawnCount << 1];
				}
				for (int i = 0; i < spawnCount; ++i) {
					byte kind = mapIn.readByte();
					String nameA = GameUtil.readString(mapIn);
					short px = mapIn.readShort();
					s1.spawnPoints[i << 1] = px;
					short py = mapIn.readShort();
					s1.spawnPoints[(i << 1) + 1] = py;
					byte speedA = mapIn.readByte();
					byte speedB = mapIn.readByte();
					byte speedC = mapIn.readByte();
					mapIn.readByte();
					String nameB = GameUtil.readString(mapIn);
					names.addElement("sprite_" + GameUtil.readString(mapIn));
					BaseBehavior behaviorA = GameData.getBehavior(GameUtil.readString(mapIn));
					ScriptCursor cursorA = GameUtil.readCursor(mapIn);
					byte flags = mapIn.readByte();
					Object[] extra = GameUtil.readObjects(mapIn);
					Actor loaded;
					(loaded = new Actor(kind, nameA, px, py, speedA, speedB, speedC, nameB, behaviorA, cursorA,
							flags, extra, 24, 0)).initTiles(s1.width, s1.height, s1.collision);
					s1.actors.addElement(loaded);
				}
				if (((GameMain) s1.game).scriptScreen.spriteKey != null) {
					names.addElement(((GameMain) s1.game).scriptScreen.spriteKey);
				}
				// The player is built last, from the first party hero's name, the requested tile,
				// direction dir, the old facing, currentMapId and talkerName, and then becomes the
				// camera focus.
				Actor hero = new Actor(0,
						((Hero) ((GameMain) s1.game).scriptScreen.activeActors.elementAt(0)).name, tileX, tileY,
						(byte) dir, (byte) startDir, ((GameMain) s1.game).scriptScreen.currentMapId,
						((GameMain) s1.game).scriptScreen.talkerName, GameData.getBehavior("manual"), null, (byte) 0,
						null, 24, GameUtil.frameSize);
				hero.initTiles(s1.width, s1.height, s1.collision);
				hero.startX = (short) startX;
				hero.startY = (short) startY;
				hero.facing = (byte) startDir;
				s1.actors.addElement(hero);
				s1.focusActor = hero;
				s1.rebuildCache();
				mapIn.close();
				// Free images the new scene does not use.
				for (int i = 0; i < s1.loadedImages.size(); ++i) {
					// After each removal i is stepped back, so the entry that moved into this
					// position is still checked.
					if (names.indexOf(s1.loadedImages.elementAt(i)) == -1) {
						GameData.removeImage((String) s1.loadedImages.elementAt(i));
						Vector loadedList = s1.loadedImages;
						int idx = i;
						i = idx - 1;
						loadedList.removeElementAt(idx);
					}
				}
				System.gc();
				// Map pictures are loaded as 24x24 frames. Every named image is recorded in
				// loadedImages so the next scene change can free it.
				for (int i = 0; i < names.size(); ++i) {
					String imageName;
					if ((imageName = (String) names.elementAt(i)).indexOf("mappic") > -1) {
						GameData.loadFramedImage(imageName, 24, 24);
					}
					if (s1.loadedImages.indexOf(imageName) == -1) {
						s1.loadedImages.addElement(imageName);
					}
				}
				names.removeAllElements();
				s1.redraw();
				s1.dirty = true;
				s1.frameIndex = 0;
				// Clip the first tile buffer to the 240x320 screen.
				if (s1.tileImages != null) {
					s1.tileImages[s1.frameIndex].setClip(0, 0, 240, 320);
				}
			} catch (Exception ex) {
				GameUtil.logError("loadScene:" + ex);
			}
			// The scene's command list is queued ahead of pending commands, under whatever
			// sceneLoaded value was set before this call.
			if (((GameMain) this.game).scene.mapData != null) {
				this.queueCommands(((GameMain) this.game).scene.mapData, true);
			}
			this.sceneLoaded = false;
			--this.busyDepth;
			this.scenePaused = false;
			GameUtil.mapStream = null;
			// Start the default 4-frame render pause unless a pause is already counting, such as
			// the 30-frame pause set by loadGame.
			if (this.pauseFrames == 0) {
				this.pauseFor(-1);
			}
			// Keys are cleared so a key held during the load does not act in the new scene.
			KeyState.reset();
			System.gc();
			Thread.yield();
		} catch (Exception ex2) {
			GameUtil.logError("cmdSetScene:" + ex2);
		}
	}

	/**
	 * Switches to another sub screen.
	 *
	 * @param newSceneId Target screen index
	 */
	public final void switchScreen(int newSceneId) {
		// While transitioning is set, update, render and input skip the sub screen.
		this.transitioning = true;
		KeyState.reset();
		try {
			this.pendingScene = newSceneId;
			// Switches to or from the shop skip the busy flag and the 30 ms sleep.
			if (this.pendingScene != 2 && this.currentScene != 2) {
				this.game.setBusy(true);
				Thread.sleep(30L);
			}
			// The old screen is released before the new one is initialised.
			if (this.currentScene != -1 && this.activeScene != null) {
				this.activeScene.release();
			}
			this.currentScene = newSceneId;
			this.activeScene = (BaseScreen) this.sceneList.elementAt(newSceneId);
			if (this.activeScene != null) {
				this.activeScene.init();
			}
			if (this.currentScene == 4 && newSceneId == 3) {
				this.playEffect(10, null);
			}
		} catch (Exception ex) {
		} finally {
			// The finally block always clears the transition state and the busy flag, even when
			// init throws.
			this.transitioning = false;
			KeyState.reset();
			this.game.setBusy(false);
		}
	}

	/**
	 * Add a new sprite to the current scene.
	 *
	 * @param cmd Command tokens
	 * @return true when the sprite has no script attached
	 */
	private boolean addSprite(String[] cmd) {
		// Tokens: 1 id, 2 sprite name, 3-4 position, 5-7 byte fields, 9 label, 11 behavior name,
		// 12 cursor slot, 13 flags, 14 extra-object slot. A slot of -1 or an empty slot counts as
		// none. Both sizes default to 24; 16 tokens replace the last size argument with cmd[15],
		// and 17 tokens set both from cmd[15] and cmd[16].
		try {
			int id = GameUtil.toInt(cmd[1]);
			String spriteName = cmd[2];
			int x = GameUtil.toInt(cmd[3]);
			int y = GameUtil.toInt(cmd[4]);
			byte kind = (byte) GameUtil.toInt(cmd[5]);
			byte flagA = (byte) GameUtil.toInt(cmd[6]);
			byte flagB = (byte) GameUtil.toInt(cmd[7]);
			GameUtil.toInt(cmd[8]);
			String label = cmd[9];
			new StringBuffer().append("sprite_").append(GameUtil.toInt(cmd[10]));
			BaseBehavior behavior = GameData.getBehavior(cmd[11]);
			ScriptCursor cursor;
			if (GameUtil.toInt(cmd[12]) != -1 && this.variables[GameUtil.toInt(cmd[12])] != null) {
				cursor = (ScriptCursor) this.variables[GameUtil.toInt(cmd[12])];
			} else {
				cursor = null;
			}
			byte flagC = (byte) GameUtil.toInt(cmd[13]);
			Object[] extra;
			if (GameUtil.toInt(cmd[14]) != -1 && this.variables[GameUtil.toInt(cmd[14])] != null) {
				extra = (Object[]) this.variables[GameUtil.toInt(cmd[14])];
			} else {
				extra = null;
			}
			int w = 24;
			int h = 24;
			if (cmd.length == 16 && cmd[15] != null) {
				w = GameUtil.toInt(cmd[15]);
			}
			if (cmd.length == 17 && cmd[16] != null) {
				h = GameUtil.toInt(cmd[15]);
				w = GameUtil.toInt(cmd[16]);
			}
			Actor actor;
			(actor = new Actor(id, spriteName, x, y, kind, flagA, flagB, label, behavior, cursor, flagC, extra, h, w))
					.initTiles(((GameMain) this.game).scene.width, ((GameMain) this.game).scene.height,
							((GameMain) this.game).scene.collision);
			Scene scene;
			// The actor is added only when indexOf finds no equal actor already in the scene.
			if ((scene = ((GameMain) this.game).scene).actors.indexOf(actor) < 0) {
				scene.actors.addElement(actor);
			}
			if (cursor == null) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			// A malformed command counts as having no script, so the run continues.
			return true;
		}
	}

	/**
	 * Display a message in the dialog box with the default display speed.
	 *
	 * @param id  Talker ID (-2 for none)
	 * @param text Dialog text
	 * @param options Choice options string
	 * @param scriptControl Whether the box closes by itself after a time
	 */
	public final void say(int id, String text, String options, boolean scriptControl) {
		// Uses GameUtil.defaultSpeed as the display speed.
		say(id, text, options, scriptControl, GameUtil.defaultSpeed);
	}

	/**
	 * Display a message in the dialog box. If speed is zero the default display speed is used.
	 *
	 * @param id  Talker ID (-2 for none)
	 * @param text Dialog text
	 * @param options Choice options string
	 * @param scriptControl Whether the box closes by itself after a time
	 * @param speed Display speed
	 */
	public final void say(int id, String text, String options, boolean scriptControl, int speed) {
		Actor actor;
		// A talker name comes only from an existing actor with an id of 0 or above; ids -1 and -2
		// give no name.
		String talker = (actor = ((GameMain) this.game).scene.getActor(id)) != null && id >= 0 ? actor.name : null;
		SayBox sb = this.sayBox;
		boolean hasTitle = id != -2;
		// If a box is already open, the call only sets hasPendingWork.
		if (!sb.active) {
			// Each open raises inputLockDepth, and also busyDepth unless the box is script-driven.
			// update lowers the same ones when the box closes, so the two must stay matched.
			if (!sb.scriptDriven) {
				sb.owner.busyDepth++;
			}
			sb.owner.inputLockDepth++;
			// Id -1 keeps the previous portrait name.
			if (id != -1) {
				sb.headName = "say_head" + id;
			}
			sb.hasTitle = hasTitle;
			sb.talker = talker;
			sb.text = text;
			sb.choices = options;
			sb.multiLine = scriptControl;
			sb.lineCount = 1;
			sb.cursorPos = 0;
			sb.anchor[0] = GameUtil.textAnchor[0];
			sb.anchor[1] = GameUtil.textAnchor[1];
			int i = 0;
			// Replace $$n by the description of property n, or the name of actor -n.
			StringBuffer textBuffer = GameUtil.textBuffer(sb.text);
			while (true) {
				sb.text = textBuffer.toString();
				// Each '$$name' is cut out and replaced, and the search resumes at the same index.
				// A name that parses to a positive number uses that property's description; 0 or a
				// negative number uses the name of actor -n, e.g. '$$-2' gives actor 2's name and
				// '$$0' the player's. A '$$' with no name after it is stepped over.
				if ((i = sb.text.indexOf("$$", i)) == -1) {
					break;
				}
				String varName;
				if ((varName = GameUtil.readVarName(sb.text, i + 2)).length() > 0) {
					textBuffer.delete(i, i + (varName.length() + 2));
					int value;
					String replacement;
					if ((value = GameUtil.toInt(varName)) > 0) {
						replacement = GameData.getProperty(value).description;
					} else {
						replacement = ((GameMain) sb.owner.game).scene.getActor(-value).name;
					}
					textBuffer.insert(i, replacement);
				} else {
					i += 2;
				}
			}
			// For auto-closing boxes, the first backslash-n sequence splits the text into two
			// lines. textWidth becomes the second line's width when that line is narrower,
			// otherwise the first line's width negated.
			if (sb.multiLine) {
				int n2;
				for (n2 = 0; n2 < sb.text.length(); ++n2) {
					if (sb.text.charAt(n2) == '\\' && sb.text.charAt(n2 + 1) == 'n') {
						++sb.lineCount;
						break;
					}
				}
				if (sb.lineCount > 1) {
					int secondWidth = GameUtil.measureText(sb.text.substring(n2 + 2, sb.text.length()));
					sb.textWidth = GameUtil.measureText(sb.text.substring(0, n2));
					sb.textWidth = secondWidth < sb.textWidth ? secondWidth : -sb.textWidth;
				} else {
					sb.textWidth = GameUtil.measureText(sb.text);
				}
			}
			// A speed of 0 falls back to the default.
			sb.displayTicks = speed == 0 ? GameUtil.defaultSpeed : speed;
			sb.started = true;
			sb.active = true;
			sb.timer = 0;
			sb.charIndex = 0;
			sb.textLength = sb.text.length();
			// Auto-closing boxes are centred on the 240x320 screen, sized to the text plus 16
			// pixels, with paddedUnit of height per line.
			if (sb.multiLine) {
				sb.visible = false;
				sb.boxWidth = GameUtil.measureText(sb.text) + 16;
				sb.boxHeight = GameConstants.paddedUnit * sb.lineCount + 16;
				sb.boxX = (240 - sb.boxWidth) / 2;
				sb.boxY = (320 - sb.boxHeight) / 2;
				sb.textLength = sb.text.length();
				if (sb.owner.currentScene == 3) {
				}
			} else if (!sb.fixedLayout) {
				// Normal boxes span the bottom of the screen inside the margins, with the area
				// height taken from textAreaWidth. The row count (the columns field) is area
				// height / (charHeight+2), plus one more when the remainder still fits a
				// character; e.g. area 50 and charHeight 14 give 3 rows with 2 left over, so no
				// extra row.
				sb.boxWidth = 240 - GameUtil.layoutMargins[0] - GameUtil.layoutMargins[1];
				int areaHeight = GameUtil.textAreaWidth - GameUtil.layoutMargins[2] - GameUtil.layoutMargins[3];
				sb.columns = (byte) (areaHeight / (Config.charHeight + 2));
				if (areaHeight - sb.columns * (Config.charHeight + 2) >= Config.charHeight) {
					sb.columns++;
				}
				sb.visible = true;
				sb.boxHeight = GameUtil.textAreaWidth;
				sb.boxX = 0;
				sb.boxY = 320 - sb.boxHeight;
				sb.pageIndex = -1;
			} else {
				// Fixed layout uses the positive overrides from opcodes 49-51, and defaults
				// otherwise.
				sb.visible = false;
				sb.boxWidth = 236;
				sb.columns = (byte) (sb.columnOverride > 0 ? sb.columnOverride : GameUtil.defaultRows);
				sb.boxHeight = GameConstants.paddedUnit * sb.columns + 10;
				sb.boxX = sb.xOverride > 0 ? sb.xOverride : GameUtil.defaultX;
				sb.boxY = sb.yOverride > 0 ? sb.yOverride : GameUtil.defaultY;
			}
			if (sb.choices != null) { // Split the choices at '|' into at most 10 lines.
				sb.lines = new StringBuffer[10];
				for (int i2 = 0; i2 < 10; ++i2) {
					sb.lines[i2] = new StringBuffer();
				}
				sb.rowCount = 1;
				sb.choiceIndex = 0;
				int j = 0;
				sb.maxLineLength = 0;
				byte row = 0;
				// Characters go to the current row, and each '|' starts a new row and ends the old
				// row's length count. maxLineLength is the longest row in characters, e.g.
				// 'Yes|No' gives 2 rows and 3. Splitting stops once rowCount passes 10.
				for (int n6 = 0; n6 < sb.choices.length(); ++n6) {
					if (sb.choices.charAt(n6) != '|') {
						sb.lines[row].append(sb.choices.charAt(n6));
					} else {
						++row;
					}
					if (n6 >= sb.choices.length() - 1 && sb.maxLineLength < j + 1) {
						sb.maxLineLength = j + 1;
					}
					if (sb.choices.charAt(n6) == '|') {
						sb.rowCount++;
						if (sb.maxLineLength < j) {
							sb.maxLineLength = j;
						}
						j = 0;
						if (sb.rowCount > 10) {
							break;
						}
					} else {
						++j;
					}
				}
				// The choice panel is centred on (120,160), sized from its row count and longest
				// row.
				sb.panelX = 120 - sb.maxLineLength * Config.charWidth / 2;
				sb.panelY = 160 - sb.rowCount * Config.charHeight / 2;
				sb.panelWidth = sb.maxLineLength * Config.charWidth + 10 + 20;
				sb.panelHeight = sb.rowCount * Config.charHeight + 10;
			}
		}
		// Set on every call; update overwrites it from busyDepth on its next pass.
		this.hasPendingWork = true;
	}

	/**
	 * Saves the game into a record of "record8" and stores the save date.
	 *
	 * @param n Save slot (record index)
	 * @param b Save even when the scene does not allow saving
	 */
	public final boolean saveGame(int slot, boolean force) {
		// Returns false without writing when the scene forbids saving and force is false.
		// Otherwise the date store is updated first, then the full state is written to record slot
		// of 'record8'. Any exception in that second part returns false.
		Actor actor = ((GameMain) this.game).scene.getActor(0);
		if (!((GameMain) this.game).scene.saveAllowed && !force) {
			return false;
		}
		int tileX = actor.tileX;
		int tileY = actor.tileY;
		// A player standing on a spawn point is saved on a free neighbour tile.
		if (((GameMain) this.game).scene.spawnPoints != null) {
			for (int i = 0; i < ((GameMain) this.game).scene.spawnPoints.length / 2; ++i) {
				if (actor.tileX == ((GameMain) this.game).scene.spawnPoints[i << 1]
						&& actor.tileY == ((GameMain) this.game).scene.spawnPoints[(i << 1) + 1]) {
					// Neighbours are tried in the order up, right, down, left, and the first tile
					// inside the map with collision 0 is used. If none is free, the spawn tile
					// itself is saved.
					if (actor.tileY - 1 >= 0 && ((GameMain) this.game).scene.collision[actor.tileX
							+ (actor.tileY - 1) * ((GameMain) this.game).scene.width] == 0) {
						tileY--;
						break;
					}
					if (actor.tileX + 1 <= ((GameMain) this.game).scene.width - 1
							&& ((GameMain) this.game).scene.collision[actor.tileX + 1
									+ actor.tileY * ((GameMain) this.game).scene.width] == 0) {
						tileX++;
						break;
					}
					if (actor.tileY + 1 <= ((GameMain) this.game).scene.height - 1
							&& ((GameMain) this.game).scene.collision[actor.tileX
									+ (actor.tileY + 1) * ((GameMain) this.game).scene.width] == 0) {
						tileY++;
						break;
					}
					if (actor.tileX - 1 >= 0 && ((GameMain) this.game).scene.collision[actor.tileX - 1
							+ actor.tileY * ((GameMain) this.game).scene.width] == 0) {
						tileX--;
						break;
					}
				}
			}
		}
		// initState is persisted with every save.
		this.saveInitInfo();
		try {
			Calendar calendar;
			// Calendar fields used: 1 year, 2 zero-based month (hence +1), 5 day of month, 11 hour
			// of day, 12 minute. Minutes below 10 get a leading zero, e.g. 7 becomes '07'.
			int year = (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"))).get(1);
			int month = calendar.get(2) + 1;
			int day = calendar.get(5);
			int hour = calendar.get(11);
			int minute;
			String minuteStr = (minute = calendar.get(12)) >= 10 ? ("" + minute) : ("0" + minute);
			String stamp = "" + year + "/" + month + "/" + day + "  " + hour + ":" + minuteStr;
			// Slot n writes stamp index n-1. An exception anywhere in this block only skips the
			// date record, and the state below is still saved.
			dateStamps[slot - 1] = stamp;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int n8 = 0; n8 < dateStamps.length; ++n8) {
				out.writeUTF(dateStamps[n8]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore open;
			// A new store gets record 1 added, and record 1 is then overwritten either way.
			if ((open = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() < 1) {
				open.addRecord(data, 0, data.length);
			}
			open.setRecord(1, data, 0, data.length);
			open.closeRecordStore();
			out.close();
			bytes.close();
		} catch (Exception ex) {
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The field order below is the save format. loadGame and loadSharedData read it back
			// in exactly this order, so any change must be made in all three.
			RecordStore open = RecordStore.openRecordStore("record8", true);
			for (int i = 0; i < GameUtil.palette.length; i++) {
				out.writeInt(GameUtil.palette[i]);
			}
			GameData.saveEvents(out);
			GameData.saveGoods(out);
			out.writeInt(money);
			out.writeInt(points);
			out.writeInt(fame);

			for (int i = 0; i < ((GameMain) game).statusPanel.states.length; i++) {
				out.writeByte(((GameMain) game).statusPanel.states[i]);
				out.writeInt(((GameMain) game).statusPanel.progress[i]);
			}

			// Each hero list is written as a count followed by the id and Hero data of each entry.
			out.writeInt(activeActors.size());
			for (int i = 0; i < activeActors.size(); i++) {
				Hero hero = (Hero) activeActors.elementAt(i);
				out.writeInt(hero.id);
				hero.writeTo(out);
			}

			out.writeInt(inactiveActors.size());
			for (int i = 0; i < inactiveActors.size(); i++) {
				Hero hero = (Hero) inactiveActors.elementAt(i);
				out.writeInt(hero.id);
				hero.writeTo(out);
			}

			// The position written is tileX and tileY, possibly shifted off a spawn point above.
			out.writeByte(currentMapId);
			out.writeInt(((GameMain) game).scene.sceneId);
			out.writeInt(tileX);
			out.writeInt(tileY);
			out.writeInt(actor.startX);
			out.writeInt(actor.startY);
			out.writeInt(actor.direction);
			out.writeByte(actor.facing);
			out.writeUTF(talkerName);
			out.writeInt(((GameMain) game).scene.sceneTag);
			out.writeInt(GameUtil.gameTick);
			// Camera values are written as bytes, so they must stay within -128..127 to survive a
			// load.
			out.writeByte(GameUtil.cameraX);
			out.writeByte(GameUtil.cameraY);

			out.writeInt(this.memoryCells.length);
			for (int i = 0; i < this.memoryCells.length; i++) {
				out.writeInt(this.memoryCells[i]);
			}

			((GameMain) game).scriptScreen.extraEffects.saveState(out);
			out.writeBoolean(((GameMain) game).scene.maskOn);
			out.writeByte(((GameMain) game).scene.maskKind);

			out.writeInt(this.memoryCell);
			out.writeBoolean(this.goldBonusOn);
			out.writeBoolean(this.expBonusOn);
			out.writeBoolean(this.thirdBonusOn);

			out.writeInt(this.levelCaps.length);
			for (int i = 0; i < this.levelCaps.length; i++) {
				out.writeInt(this.levelCaps[i]);
			}
			out.writeInt(this.levelCapIndex);
			out.writeInt(this.dialogMode);
			out.writeBoolean(this.visibleFlag);

			for (int i = 0; i < this.bonusFactors.length; i++) {
				out.writeByte(this.bonusFactors[i]);
			}

			for (int i = 0; i < this.slotValues.length; i++) {
				out.writeShort(this.slotValues[i]);
			}
			byte[] saveBytes = bytes.toByteArray();
			// With more than two records, the slot is overwritten. Otherwise five records are
			// added: the chosen slot gets the data and the rest get four zero bytes, which
			// loadGame treats as empty (4 bytes or fewer).
			if (open.getNumRecords() > 2) {
				open.setRecord(slot, saveBytes, 0, saveBytes.length);
			} else {
				// First save: create all five slots.
				for (int i = 1; i < 6; i++) {
					if (i == slot) {
						open.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
					} else {
						open.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
					}
				}
			}
			bytes.close();
			open.closeRecordStore();
		} catch (Exception ex6) {
			return false;
		}
		return true;
	}

	/**
	 * Stores initState as a single int in record 1 of 'InitInfo8', creating the record on first
	 * use; failures are ignored.
	 */
	private void saveInitInfo() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeInt(this.initState);
			byte[] data = bytes.toByteArray();
			RecordStore open;
			if ((open = RecordStore.openRecordStore("InitInfo8", true)).getNumRecords() < 1) {
				open.addRecord(data, 0, data.length);
			}
			open.setRecord(1, data, 0, data.length);
			open.closeRecordStore();
			out.close();
			bytes.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads initState back. An empty or unreadable store leaves the current value.
	 */
	private void loadInitInfo() {
		try {
			RecordStore open;
			if ((open = RecordStore.openRecordStore("InitInfo8", true)).getNumRecords() == 0) {
				open.closeRecordStore();
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(open.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			initState = in.readInt();
			in.close();
			bytes.close();
			open.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Restores a slot written by saveGame, reading every field in the same order, then rebuilds
	 * the scene. A record of 4 bytes or less returns false. Any exception resets sceneTag to 0 and
	 * returns false, possibly after some fields were already overwritten.
	 */
	public final boolean loadGame(int slot) {
		GameUtil.syncServiceFlags(false);
		try {
			this.loadInitInfo();
			this.loadDateStamps();
			RecordStore open = RecordStore.openRecordStore("record8", false);
			ByteArrayInputStream bytes;
			if ((bytes = new ByteArrayInputStream(open.getRecord(slot))).available() <= 4) {
				open.closeRecordStore();
				return false;
			}

			DataInputStream in = new DataInputStream(bytes);
			for (int i = 0; i < GameUtil.palette.length; i++) {
				GameUtil.palette[i] = in.readInt();
			}

			GameData.loadEventStates(in);
			GameData.loadGoods(in);

			money = in.readInt();
			points = in.readInt();
			fame = in.readInt();

			for (int i = 0; i < ((GameMain) game).statusPanel.states.length; i++) {
				((GameMain) game).statusPanel.states[i] = in.readByte();
				((GameMain) game).statusPanel.progress[i] = in.readInt();
			}

			int activeCount;
			// A saved party of zero keeps the current party, whereas the reserve is always emptied
			// first.
			if ((activeCount = in.readInt()) > 0) {
				activeActors.removeAllElements();
				for (int i = 0; i < activeCount; i++) {
					Hero hero;
					(hero = new Hero(in.readInt(), false)).readFrom(in);
					activeActors.addElement(hero);
				}
			}

			int inactiveCount;
			inactiveActors.removeAllElements(); // a save without a reserve leaves none
			if ((inactiveCount = in.readInt()) > 0) {
				inactiveActors.removeAllElements();
				for (int i = 0; i < inactiveCount; i++) {
					Hero hero;
					(hero = new Hero(in.readInt(), false)).readFrom(in);
					inactiveActors.addElement(hero);
				}
			}

			// Read map state and player position.
			currentMapId = in.readByte();
			int sceneId = in.readInt();
			int tileX = in.readInt();
			int tileY = in.readInt();
			int startX = in.readInt();
			int startY = in.readInt();
			int direction = in.readInt();
			byte facing = in.readByte();
			talkerName = in.readUTF();
			int sceneTag = in.readInt();

			GameUtil.gameTick = in.readInt();
			GameUtil.cameraX = in.readByte();
			GameUtil.cameraY = in.readByte();

			int cellCount = in.readInt();
			// memoryCells is resized to the saved length before reading.
			if (memoryCells.length != cellCount) {
				memoryCells = null;
				memoryCells = new int[cellCount];
			}
			for (int i = 0; i < cellCount; i++) {
				memoryCells[i] = in.readInt();
			}

			// The returned effect state, if any, is used after the scene is entered to restart the
			// type 3 effect.
			int[] effectState = extraEffects.loadState(in);

			setPlayerMask(in.readBoolean(), in.readByte());

			memoryCell = in.readInt();

			goldBonusOn = in.readBoolean();
			expBonusOn = in.readBoolean();
			thirdBonusOn = in.readBoolean();

			int capCount = in.readInt();
			levelCaps = null;
			levelCaps = new int[capCount];
			for (int i = 0; i < capCount; i++) {
				levelCaps[i] = in.readInt();
			}
			levelCapIndex = in.readInt();
			dialogMode = in.readInt();

			visibleFlag = in.readBoolean();

			for (int i = 0; i < bonusFactors.length; i++) {
				bonusFactors[i] = in.readByte();
			}

			for (int i = 0; i < slotValues.length; i++) {
				slotValues[i] = in.readShort();
			}

			bytes.close();
			open.closeRecordStore();

			// Setting sceneLoaded keeps queueCommands from adding a transition effect to the scene
			// commands queued inside enterScene, which clears it again. The 30-frame pause hides
			// the rebuild.
			this.sceneLoaded = true;
			this.pauseFor(30);
			this.enterScene(sceneId, tileX, tileY, startX, startY, direction);
			((GameMain) game).scene.getActor(0).facing = facing;
			// Screen 4 is the map scene. The saved facing was applied just before, because
			// enterScene gives the new player the previous player's facing.
			switchScreen(4);
			((GameMain) game).scene.sceneTag = sceneTag;

			// Restarts the type 3 effect with fields 2 and 4 of the loaded effect state.
			if (effectState != null) {
				extraEffects.addEffect(3, 2147483646, effectState[2], effectState[4], null);
			}
			return true;
		} catch (Exception ex2) {
			((GameMain) this.game).scene.sceneTag = 0;
			GameUtil.logError("load game=" + ex2.toString());
			return false;
		}
	}

	/**
	 * Loads the shared state of the first record without entering its scene.
	 */
	public final boolean loadSharedData(int n) {
		// Reads record 1 whatever n is, restoring party, items, events and the other shared
		// fields; no scene is entered.
		GameUtil.syncServiceFlags(false);
		try {
			this.loadDateStamps();
			RecordStore open = RecordStore.openRecordStore("record8", false);
			ByteArrayInputStream bytes;
			if ((bytes = new ByteArrayInputStream(open.getRecord(1))).available() <= 4) {
				open.closeRecordStore();
				return false;
			}

			DataInputStream in = new DataInputStream(bytes);
			for (int i = 0; i < GameUtil.palette.length; i++) {
				GameUtil.palette[i] = in.readInt();
			}

			GameData.loadEventStates(in);
			GameData.loadGoods(in);

			money = in.readInt();
			points = in.readInt();
			fame = in.readInt();

			for (int i = 0; i < ((GameMain) game).statusPanel.states.length; i++) {
				((GameMain) game).statusPanel.states[i] = in.readByte();
				((GameMain) game).statusPanel.progress[i] = in.readInt();
			}

			int activeCount;
			if ((activeCount = in.readInt()) > 0) {
				activeActors.removeAllElements();
				for (int i = 0; i < activeCount; i++) {
					Hero hero;
					(hero = new Hero(in.readInt(), false)).readFrom(in);
					activeActors.addElement(hero);
				}
			}

			int inactiveCount;
			inactiveActors.removeAllElements(); // a save without a reserve leaves none
			if ((inactiveCount = in.readInt()) > 0) {
				inactiveActors.removeAllElements();
				for (int i = 0; i < inactiveCount; i++) {
					Hero hero;
					(hero = new Hero(in.readInt(), false)).readFrom(in);
					inactiveActors.addElement(hero);
				}
			}

			// Skip the map state and player position.
			currentMapId = in.readByte();
			// The skipped reads keep the widths used by saveGame: six ints and a byte, then the
			// UTF label (kept in talkerName) and one more int, so the stream stays aligned.
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readByte();
			talkerName = in.readUTF();
			in.readInt();

			GameUtil.gameTick = in.readInt();
			GameUtil.cameraX = in.readByte();
			GameUtil.cameraY = in.readByte();

			int cellCount = in.readInt();
			if (memoryCells.length != cellCount) {
				memoryCells = null;
				memoryCells = new int[cellCount];
			}
			for (int i = 0; i < cellCount; i++) {
				memoryCells[i] = in.readInt();
			}

			extraEffects.loadState(in);

			setPlayerMask(in.readBoolean(), in.readByte());

			memoryCell = in.readInt();

			goldBonusOn = in.readBoolean();
			expBonusOn = in.readBoolean();
			thirdBonusOn = in.readBoolean();

			int capCount = in.readInt();
			levelCaps = null;
			levelCaps = new int[capCount];
			for (int i = 0; i < capCount; i++) {
				levelCaps[i] = in.readInt();
			}
			levelCapIndex = in.readInt();
			dialogMode = in.readInt();

			visibleFlag = in.readBoolean();

			for (int i = 0; i < bonusFactors.length; i++) {
				bonusFactors[i] = in.readByte();
			}

			for (int i = 0; i < slotValues.length; i++) {
				slotValues[i] = in.readShort();
			}
			bytes.close();
			open.closeRecordStore();
			return true;
		} catch (Exception ex2) {
			GameUtil.logError("load game=" + ex2);
			return false;
		}
	}

	/**
	 * Starts the route of an actor unless one is already running.
	 *
	 * @param actorId Actor ID
	 * @param dir     Direction (0-3) it turns to first
	 */
	public final void startRoute(int actorId, int dir) {
		// busyGuard stays set while the route runs and is cleared by update before each runScript
		// call, so at most one route starts per update. An actor without a route clears it at
		// once.
		if (!this.busyGuard) {
			this.busyGuard = true;
			Actor actor;
			if ((actor = ((GameMain) this.game).scene.getActor(actorId)) != null && actor.route != null
					&& actor.route.length > 0) {
				actor.startRoute((byte) dir);
				return;
			}
			this.busyGuard = false;
		}
	}

	public final void redrawScene() {
		((GameMain) this.game).scene.redraw();
	}

	/**
	 * Runs the trigger registered for the given position, if any.
	 *
	 * @return true when commands were queued and their condition holds
	 */
	public final boolean triggerEvent(int tileX, int tileY) {
		// Finds the first trigger, in registration order, that lists a tile pair equal to (tileX,
		// tileY), and queues its commands with keepExisting false.
		Scene s1 = ((GameMain) this.game).scene;
		Object[] found;
		search: {
			if (s1.triggers != null) {
				for (int i = 0; i < s1.triggers.size(); ++i) {
					ScriptTrigger trigger = (ScriptTrigger) s1.triggers.elementAt(i);
					int j = 0;
					Object[] match;
					while (true) {
						if (j >= trigger.pairs.length) {
							match = null;
							break;
						}
						short[] pair;
						if ((pair = (short[]) trigger.pairs[j])[0] == tileX && pair[1] == tileY) {
							match = trigger.results;
							break;
						}
						++j;
					}
					if (match != null) {
						found = match;
						break search;
					}
				}
			}
			found = null;
		}
		if (found != null) {
			this.queueCommands(found, false);
			String[] next;
			if ((next = (String[]) this.scriptQueue.peek()) != null) {
				// If the first queued command is an 'if' whose condition fails, its block is
				// consumed and false is returned. Otherwise keys are cleared and true is returned.
				// No matching trigger, or an empty queue after queuing, also gives false.
				if (next[0].equals("if") && this.skipFalseIf(next, true)) {
					return false;
				}
				KeyState.reset();
				return true;
			}
		}
		return false;
	}

	/**
	 * Each frame runs, in order: the payment poll, the SMS limit box, the money clamp, the intro
	 * picture, the script, the freeze toggle, the shake, the sub screen, the extra effects, the
	 * effect layer and the say box. Most early stages return when they apply.
	 */
	public final void update() {
		try {
			// While a payment is pending, only the reply is checked. Status 2 (paid) and 3
			// (cancelled or failed) release the two locks taken by handleSmsCommand and set
			// branchResult to 1 or 0. A paid service is marked bought when smsChargeFlag is set.
			// Other statuses keep waiting.
			if (this.payPending) {
				String[] reply;
				if ((reply = this.payPanel.getStatus()) != null && reply[0] != null) {
					int status;
					switch (status = GameUtil.toInt(reply[0])) {
						case 2:
						case 3:
							this.payPending = false;
							this.busyDepth--;
							this.inputLockDepth--;
							if (status == 2) { // Successfully paid.
								this.branchResult = 1;
								if (this.smsChargeFlag) {
									GameUtil.serviceFlags[this.pendingPayIndex] = 1;
									GameUtil.syncServiceFlags(true);
								}
							} else { // Payment canceled or failed.
								this.branchResult = 0;
							}
							this.game.setWaiting(false);
							return;
						default:
							return;
					}
				}
				return;
			}
			// needSetup builds the message box once and skips the rest of this update.
			if (GameUtil.needSetup) { // Show the SMS limit message box.
				GameUtil.needSetup = false;
				this.overlayImages = new Image[2];
				this.overlayImages[0] = null;
				this.overlayImages[1] = GameUtil.loadImage("/nce.png");
				this.messageBox = new PagedTextView();
				String boxText;
				if (GameUtil.overrideMessage != null) {
					boxText = GameUtil.overrideMessage;
				} else if ((boxText = Midlet.readProperty("smsMax")) == null) {
					boxText = "缺少提示信息";
				}
				this.messageBox.setText(boxText, 2, 4, 235, 320 - this.overlayImages[1].getHeight() - 4 - 4,
						GameUtil.accentColor, 20);
				return;
			}
			// Money is clamped to 0..9999999 on each update.
			if (this.money > 9999999) {
				this.money = 9999999;
			}
			if (this.money < 0) {
				this.money = 0;
			}
			// At introPhase 3 or more the update stops here until a key clears the picture.
			if (this.introPhase >= 3) {
				return;
			}
			if (this.introPhase == 2) {
				this.introPhase = 3;
			}
			if (this.introPhase == 1) {
				this.introImage = GameUtil.loadImage("/system/30.png");
				this.introPhase = 2;
			}
			if (this.followEnabled) {
				((GameMain) this.game).scene.getActor(this.followIndex);
			}
			// hasPendingWork mirrors busyDepth. The script runs only when nothing holds busyDepth
			// and waitFrames has counted down to 0.
			this.hasPendingWork = this.busyDepth > 0;
			if (this.waitFrames > 0) {
				--this.waitFrames;
			}
			if (!this.hasPendingWork && this.waitFrames == 0) { // Process the script queue when nothing blocks it.
				if (this.scriptQueue.stack.size > 0) {
					// busyGuard is cleared before each run, so startRoute can start one route per
					// update.
					this.busyGuard = false;
					this.runScript();
				}
				// Once the script has run at least once, a finished say box is hidden when the
				// queue is empty.
				if (this.scriptRunning && this.sayBox.visible && this.scriptQueue.stack.size <= 0
						&& this.sayBox.isDone()) {
					this.sayBox.visible = false;
				}
			}
			// The scene freeze call is made only when inputLockDepth changes between zero and
			// non-zero, with scenePaused tracking which side it is on.
			if (this.inputLockDepth > 0 && !this.scenePaused) {
				((GameMain) this.game).scene.setFrozen(false);
				this.scenePaused = true;
			}
			if (this.inputLockDepth == 0 && this.scenePaused) {
				((GameMain) this.game).scene.setFrozen(true);
				this.scenePaused = false;
			}
			// Shake offsets are redrawn from nextRandom on every update, and render applies them.
			if (this.shaking) {
				this.shakeX = GameUtil.nextRandom();
				this.shakeY = GameUtil.nextRandom();
			}
			if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
				this.activeScene.update();
			}
			Game game;
			// Extra effects run unless paused. A type 2 effect slides params[5] by params[8] every
			// params[6]+1 updates in mode params[2]: modes 0 and 2 grow until the limit, and modes
			// 1 and 3 shrink to 0. At the end the mode becomes 255 and one busyDepth and
			// inputLockDepth level is released. E.g. shrinking from 20 with step 8 gives 12, 4,
			// then 0 and done.
			if (!(game = this.extraEffects).paused) {
				for (int i = 0; i < game.entries.size(); ++i) {
					game.current = (GameEntry) game.entries.elementAt(i);
					switch (game.current.kind) {
						case 2:
							if (game.current.tick++ >= game.current.params[6]) {
								Game g1 = game;
								game.current.tick = 0;
								if (g1.current.params[2] != 255) {
									switch (g1.current.params[2]) {
										case 0:
										case 2: {
											int limit;
											if (g1.current.params[2] == 0) {
												limit = g1.current.params[4];
											} else {
												limit = g1.current.params[3];
											}
											if (g1.current.params[5] + g1.current.params[8] + limit <= g1.current.params[7]) {
												g1.current.params[5] += g1.current.params[8];
												break;
											}
											g1.current.params[5] = g1.current.params[7] - g1.current.params[3];
											g1.current.params[2] = 255;
											break;
										}
										case 1:
										case 3:
											if (g1.current.params[5] - g1.current.params[8] > 0) {
												g1.current.params[5] -= g1.current.params[8];
												break;
											}
											g1.current.params[5] = 0;
											g1.current.params[2] = 255;
											break;
										default:
											break;
									}
									if (g1.current.params[2] == 255) { // Finished, release the script.
										((GameMain) g1.host).scriptScreen.busyDepth--;
										((GameMain) g1.host).scriptScreen.inputLockDepth--;
									}
								}
							}
							break;
						case 4: // Spawn new particles.
							// On each update a particle is added with a chance of params[1] in
							// 1000 while the list holds no more than params[0], so up to
							// params[0]+1 can exist.
							if (GameUtil.randomInt(1000) < game.current.params[1]
									&& game.particles.size() <= game.current.params[0]) {
								game.particles.addElement(new Particle(GameUtil.randomInt(240),
										GameUtil.random(1, 4), GameUtil.randomInt(3)));
							}
							break;
						default:
							break;
					}
				}
			}
			this.effectLayer.update();
			SayBox sayBox;
			// While started is set, the timer is held at 0. Once it is cleared, an auto-closing
			// box closes after displayTicks updates. A normal box waits for KeyState keys 4 or 5:
			// the first press shows the whole text, and a later press closes the box once all text
			// is shown. Keys 0 and 2 move the choice with wrap-around.
			if ((sayBox = this.sayBox).active) {
				if (!sayBox.started) {
					boolean b = false;
					if (sayBox.multiLine) {
						if (++sayBox.timer > sayBox.displayTicks) {
							b = true;
						}
					} else {
						if (KeyState.consumeKey(4, false) || KeyState.consumeKey(5, false)) {
							sayBox.started = true;
							if (sayBox.pageIndex < sayBox.textLength) {
								sayBox.pageIndex = sayBox.textLength;
							} else {
								sayBox.charIndex = sayBox.textLength;
								sayBox.pageIndex = 0;
								if (sayBox.textLength >= sayBox.text.length()) {
									b = true;
								}
							}
						}
						if (sayBox.choices != null) { // Move between choices with wrap-around.
							if (KeyState.consumeKey(0, true) && --sayBox.choiceIndex < 0) {
								sayBox.choiceIndex = sayBox.rowCount - 1;
							}
							if (KeyState.consumeKey(2, true) && ++sayBox.choiceIndex >= sayBox.rowCount) {
								sayBox.choiceIndex = 0;
							}
						}
						KeyState.reset();
					}
					// Closing copies the chosen row into branchResult and lowers the same locks
					// that say() raised.
					if (b) { // Close the box and release the script.
						if (sayBox.choices != null) {
							sayBox.owner.branchResult = sayBox.choiceIndex;
							sayBox.lines = null;
						}
						sayBox.active = false;
						sayBox.headName = null;
						if (!sayBox.scriptDriven) {
							sayBox.owner.busyDepth--;
						}
						sayBox.owner.inputLockDepth--;
						return;
					}
				} else {
					sayBox.timer = 0;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Key handling order: payment panel, render pause, message box, extra-effect skip, intro
	 * picture, then the active sub screen. Each stage that applies returns before the later ones,
	 * except the effect skip.
	 */
	public final void handleKey(int n) {
		if (this.payPending) {
			this.payPanel.keyPressed(toGameKey(n));
			KeyState.reset();
			return;
		}
		if (this.pauseFrames >= 1) {
			return;
		}
		if (this.messageBox != null) {
			int code;
			// In the message box, game codes 1 and 6 scroll, and raw key -7 closes it and frees
			// its images.
			if ((code = toGameKey(n)) == 1) {
				this.messageBox.scroll(true);
			} else if (code == 6) {
				this.messageBox.scroll(false);
			} else if (n == -7) {
				this.messageBox = null;
				this.overlayImages = null;
			}
			KeyState.reset();
			return;
		}
		int code;
		// Codes -6 and 8 stop all extra effects while the current one is type 1.
		if (this.extraEffects.current != null && this.extraEffects.current.kind == 1
				&& ((code = toGameKey(n)) == -6 || code == 8)) {
			this.extraEffects.stopEffect(-1);
		}
		// At introPhase 3 or more, any key removes the picture and releases its busyDepth level.
		if (this.introPhase >= 3) {
			this.introPhase = 0;
			this.introImage = null;
			this.busyDepth--;
			return;
		}
		if (this.introPhase >= 2) {
			return;
		}
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			// KeyState is reset and then given only this key before the sub screen sees it.
			KeyState.reset();
			KeyState.setKey(true, toGameKey(n), n);
			this.activeScene.handleKey(n);
		}
	}

	/**
	 * Releases are dropped during a render pause, while the message box is open, or while the
	 * intro picture is up.
	 */
	public final void onKeyReleased(int n) {
		if (this.pauseFrames >= 1) {
			return;
		}
		if (this.messageBox != null) {
			return;
		}
		if (this.introPhase >= 2) {
			return;
		}
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			KeyState.reset();
			KeyState.setKey(false, toGameKey(n), n);
			this.activeScene.onKeyReleased(n);
		}
	}

	public final void onPointerPressed(int n, int n2) {
		if (this.pauseFrames >= 1) {
			return;
		}
		// Touch regions map to soft keys -7 and -6. On-screen buttons 0-4 map to the key codes of
		// digits 4, 6, 2, 8 and 0 (52, 54, 50, 56, 48).
		if (GameUtil.isInRegion(n, n2)) {
			KeyState.setKey(true, -7, -7);
			this.handleKey(-7);
			return;
		}
		if (GameUtil.hitTestExit(n, n2)) {
			KeyState.setKey(true, -6, -6);
			this.handleKey(-6);
			return;
		}
		int b;
		if ((b = GameUtil.buttonAt(n, n2)) != -1) {
			if (b == 0) {
				this.handleKey(52);
				return;
			}
			if (b == 1) {
				this.handleKey(54);
				return;
			}
			if (b == 2) {
				this.handleKey(50);
				return;
			}
			if (b == 3) {
				this.handleKey(56);
				return;
			}
			if (b == 4) {
				this.handleKey(48);
				return;
			}
		}
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.onPointerPressed(n, n2);
		}
	}

	public final void onPointerReleased(int n, int n2) {
		if (this.pauseFrames >= 1) {
			return;
		}
		KeyState.reset();
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.onPointerReleased(n, n2);
		}
	}

	/**
	 * Clears keys, ends the waiting state and repaints the canvas.
	 */
	public final void restoreDisplay() {
		KeyState.reset();
		this.game.setWaiting(false);
		this.game.canvas.repaint();
	}

	/**
	 * Mark the scene as dirty to force a repaint of the map.
	 */
	public final void refresh() {
		if (((GameMain) this.game).scene != null) {
			((GameMain) this.game).scene.dirty = true;
		}
		KeyState.reset();
	}

	/**
	 * During a render pause nothing is drawn. pauseFrames counts up from 1 and resets at
	 * pauseLimit, e.g. a limit of 4 skips three frames; input is ignored for the same time.
	 */
	public final void render(Graphics graphics) {
		if (this.pauseFrames >= 1) {
			this.pauseFrames++;
			if (this.pauseFrames >= this.pauseLimit) {
				this.pauseFrames = 0;
			}
			return;
		}
		if (this.messageBox != null) {
			graphics.setClip(0, 0, 240, 320);
			GameUtil.drawPanel(graphics, 0, 0, 238, 318, GameUtil.palette[1] | 0xFF000000);
			this.messageBox.paint(graphics);
			int n8 = 320 - Config.charHeight - 4;
			GameUtil.drawWindow(graphics, 240 - (Config.charWidth << 1) - 4, n8, (Config.charWidth << 1) + 4,
					Config.charHeight + 4, GameUtil.palette);
			graphics.setColor(GameUtil.accentColor);
			BaseScreen.drawText(graphics, "返回", 240 - (Config.charWidth << 1) - 2, n8 + 2, 20);
			graphics.drawImage(this.overlayImages[1], 240 - this.overlayImages[1].getWidth() - 1,
					320 - this.overlayImages[1].getHeight() - 1, 20);
		} else {
			graphics.setClip(0, 0, 240, 320);
			// Shake translates drawing for screens other than 1 and 3, and the translation is
			// undone afterwards by subtracting the current offset.
			if (this.shaking && this.currentScene != 1 && this.currentScene != 3) {
				graphics.translate(this.shakeX, this.shakeY);
			}
			if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
				this.activeScene.render(graphics);
			}
			if (this.shaking) {
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			}
			// Extra effects are drawn only over the map scene.
			if (this.activeScene == ((GameMain) this.game).scene) {
				graphics.setClip(0, 0, 240, 320);
				Game g1 = this.extraEffects;
				if (!g1.paused) {
					try {
						for (int i = 0; i < g1.entries.size(); ++i) {
							g1.current = (GameEntry) g1.entries.elementAt(i);
							switch (g1.current.kind) {
								case 1:
									if (g1.current.sprite != null) {
										g1.current.sprite.draw(graphics, g1.current.params[0], g1.current.params[1]);
										if (g1.current.params[2] != -1) { // Wave distortion of a part of the sprite.
											SineTable bf1 = g1.sine;
											Image image = g1.current.sprite.image;
											int i12 = g1.current.params[2];
											int i11 = g1.current.params[3];
											int i10 = g1.current.params[4];
											int i9 = g1.current.params[5];
											int i8 = g1.current.params[6];
											int i7 = g1.current.params[7];
											// The source rectangle (x, y, width and height from
											// params 2-5) must lie inside the image, or
											// IllegalArgumentException is thrown and logged by the
											// catch below. Each row of it is drawn through a
											// one-pixel-high clip at params 6 and 7, shifted
											// vertically by a sine offset kept within the
											// rectangle.
											if (i12 >= 0 && i11 >= 0 && i10 >= 0 && i9 >= 0
													&& i12 + i10 <= image.getWidth() && i11 + i9 <= image.getHeight()) {
												int band = i9 >> 3;
												bf1.ticks += 1L;
												for (int row = 0; row < i9; row++) {
													int rowBase = band * (row + 20);
													long angle = band * (i9 - row) / (row + 1) + bf1.ticks << 6;
													int idx;
													// angle % 360 / 9 maps non-negative angles to 0..39.
													// The four ranges of ten read the quarter-wave table
													// forward, backward, negated forward and negated
													// backward to form a full wave.
													if ((idx = (int) (angle % 360L / 9L)) < 0) {
														idx += 39;
													}
													int offset = rowBase * (idx < 10 ? bf1.values[idx]
															: idx < 20 ? bf1.values[19 - idx]
															: idx < 30 ? -bf1.values[idx - 20] : -bf1.values[39 - idx]) / i9 * 3
															>> 13;
													if (row + offset < 0) {
														offset = -row;
													} else if (row + offset >= i9) {
														offset = i9 - row - 1;
													}
													graphics.setClip(i8, i7 + row, i10, 1);
													graphics.drawImage(image, i8 - i12, i7 - i11 - offset, 20);
												}
												break;
											}
											throw new IllegalArgumentException();
										}
									}
									break;
								// Type 2 draws a clipped window of its image. Modes 0 and 1 pass
								// params[5] as the second offset, and other modes pass it as the
								// first.
								case 2:
									if (g1.current.sprite != null) {
										int i2 = 0;
										int i3 = 0;
										if (g1.current.params[2] != 0 && g1.current.params[2] != 1) {
											i2 = g1.current.params[5];
										} else {
											i3 = g1.current.params[5];
										}
										DrawUtil.drawClipWindowAt(graphics, g1.current.sprite.image, g1.current.params[0],
												g1.current.params[1], i2, i3, g1.current.params[3], g1.current.params[4], 0);
									}
									break;
								// Type 3: when params[4] is nonzero, a five-step flash runs once
								// tick reaches params[0], filling an overlay on steps 0, 3 and 4,
								// and then a new random delay is chosen. Every frame also draws
								// params[2] short white lines at random spots.
								case 3:
									if (g1.current.params[4] != 0) {
										if (g1.current.tick >= g1.current.params[0] && g1.current.params[1] < 5) {
											graphics.setColor(255, 255, 255);
											if (g1.current.params[1] >= 0 && g1.current.params[1] < 1
													|| g1.current.params[1] >= 3 && g1.current.params[1] <= 4) {
												graphics.setClip(0, 0, 240, 320);
												DrawUtil.fillOverlay(graphics, 0, 12);
											}
											g1.current.params[1]++;
										}
										g1.current.tick++;
										if (g1.current.params[1] >= 5) { // Reset blink effect parameters.
											g1.current.tick = 0;
											g1.current.params[1] = 0;
											g1.current.params[0] = GameUtil.randomSigned(g1.current.params[4]) + 20;
										}
									}
									graphics.setClip(0, 0, 240, 320);
									graphics.setColor(255, 255, 255);
									for (int i2 = 0; i2 < g1.current.params[2]; i2++) {
										int px = GameUtil.randomSigned(240);
										int py = GameUtil.randomSigned(320);
										graphics.drawLine(px, py, px - 5, py + 15);
									}
									break;
								case 4: { // Falling particles that scroll with the map.
									graphics.setColor(16777215);
									Actor hero = ((GameMain) g1.host.instance).scene.getActor(0);
									for (int i2 = 0; i2 < g1.particles.size(); ++i2) {
										// While the map can still scroll on an axis, particles
										// move against the player's scroll so they stay fixed to
										// the map. About 1 in 10 drifts sideways each frame, and
										// any particle past y 320 is removed, with the index
										// stepped back.
										if (((GameMain) g1.host.instance).scene.offsetX > 0
												&& ((GameMain) g1.host.instance).scene.offsetX < ((GameMain) g1.host.instance).scene.width
														* 24 - 240) {
											((Particle) g1.particles.elementAt(i2)).x -= hero.scrollDx;
										}
										if (((GameMain) g1.host.instance).scene.offsetY > 0
												&& ((GameMain) g1.host.instance).scene.offsetY < ((GameMain) g1.host.instance).scene.height
														* 24 - 320) {
											((Particle) g1.particles.elementAt(i2)).y -= hero.scrollDy;
										}
										((Particle) g1.particles.elementAt(i2)).y += ((Particle) g1.particles.elementAt(i2)).speedY;
										if (GameUtil.randomInt(100) < 10) {
											((Particle) g1.particles.elementAt(i2)).x += GameUtil.randomSigned(3);
										}
										graphics.setClip(((Particle) g1.particles.elementAt(i2)).x,
												((Particle) g1.particles.elementAt(i2)).y, 8, 8);
										graphics.drawImage(g1.particleImage,
												((Particle) g1.particles.elementAt(i2)).x
														- (((Particle) g1.particles.elementAt(i2)).flake << 3),
												((Particle) g1.particles.elementAt(i2)).y, 20);
										if (((Particle) g1.particles.elementAt(i2)).y > 320) { // Remove particle if it goes offscreen.
											g1.particles.removeElementAt(i2);
											--i2;
										}
									}
									graphics.setClip(0, 0, 240, 320);
									break;
								}
								default:
									break;
							}
						}
					} catch (Exception ex11) {
						GameUtil.logError("Extends:" + ex11);
					}
				}
			}
			// The effect layer, say-box background, say box and intro picture are drawn over the
			// sub screen in that order.
			this.effectLayer.paint(graphics);
			if (this.sayBox.visible) {
				graphics.drawImage(this.cachedBackground, this.sayBox.boxX, this.sayBox.boxY, 20);
			}
			this.sayBox.paint(graphics);
			if (this.introPhase >= 2) {
				graphics.drawImage(this.introImage, (240 - this.introImage.getWidth()) / 2,
						(320 - this.introImage.getHeight()) / 2, 20);
			}
		}
		// The scrolling text panel shows only on the map scene while no message box is open. The
		// payment panel is drawn last, above everything else.
		if (this.textPanel != null && this.currentScene == 4 && this.messageBox == null) {
			graphics.setClip(0, 0, 240, 320);
			this.textPanel.paint(graphics);
		}
		if (this.payPending) {
			this.payPanel.paint(graphics);
		}
	}

	/**
	 * Draw the loading screen (text, tip and animation) during background loading.
	 *
	 * @param graphics Graphics context
	 * @return true when the loading screen was drawn
	 */
	public final boolean drawLoading(Graphics graphics) {
		// Draws only when loadingFrame is nonzero and the loading bar image exists; otherwise it
		// returns false and draws nothing. A positive frame count shows the loading text, while a
		// negative one hides it and uses its absolute value. The tip textTable[textIndex] is drawn
		// from y 160 and wraps before the right edge. The bar frame is renderTick modulo the frame
		// count, and renderTick wraps after 127.
		graphics.setClip(0, 0, 240, 320);
		if (GameUtil.loadingFrame != 0 && GameUtil.loadingBar != null) {
			int frame = GameUtil.loadingFrame;
			int textX = (240 - GameUtil.measureText("读取中")) / 2;
			int textY = (320 - GameConstants.baseSize) / 2;
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(255, 255, 255);
			if (frame > 0) {
				graphics.drawString("读取中", textX + 4, textY + 4, 20);
			} else {
				GameUtil.loadingBar.getWidth();
				frame = -frame;
			}
			if (this.textTable[this.textIndex] != null) {
				graphics.setColor(16777215);
				int cx = 0;
				int cy = 160;
				short charW = Config.charWidth;
				short charH = Config.charHeight;
				for (int i = 0; i < this.textTable[this.textIndex].length(); i++) { // Draw the tip, wrapping at the screen edge.
					graphics.drawChar(this.textTable[this.textIndex].charAt(i), cx + 2, cy + 2, 0);
					if ((cx += charW) > 240 - charW) {
						cx = 0;
						cy += charH;
					}
				}
			}
			GameUtil.loadingBar.drawFrame(graphics, this.renderTick % frame, 240 - GameUtil.loadingBar.getWidth(),
					320 - GameUtil.loadingBar.getHeight());
			this.renderTick++;
			if (this.renderTick > 127) {
				this.renderTick = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Level -1 means one above the current level, and a target below the current level does
	 * nothing. A dead hero is revived, levelUp is called once per missing level with the same
	 * experience value, and HP and MP are refilled to their maximums. Caps may stop the levels
	 * early.
	 */
	private void setLevel(Hero hero, int level) {
		if (level == -1) {
			level = hero.getStat(0, 0) + 1;
		}
		if (level < hero.getStat(0, 0)) {
			return;
		}
		int exp = hero.getStat(1, 0);
		int n2 = level - hero.getStat(0, 0);
		if (hero.dead) {
			hero.dead = false;
		}

		for (int i = 0; i < n2; i++) {
			levelUp(hero, exp);
		}
		hero.setStat(3, 0, hero.getStat(2, 3), true);
		hero.setStat(5, 0, hero.getStat(4, 3), true);
	}

	/**
	 * Raises the level of a hero by one unless a level cap is reached.
	 *
	 * @param hero Hero to level up
	 * @param i    Experience left after the level up
	 * @return false when a level cap stopped the level up
	 */
	public final boolean levelUp(Hero hero, int i) {
		// Two caps apply: the global maxLevel and levelCaps[levelCapIndex]. At either cap,
		// experience is set to 0 and false is returned.
		if (hero.getStat(0, 0) >= GameUtil.maxLevel) {
			hero.setStat(1, 0, 0, true);
			return false;
		}
		if (hero.getStat(0, 0) >= levelCaps[levelCapIndex]) {
			hero.setStat(1, 0, 0, true);
			return false;
		}
		// Otherwise the level rises, experience becomes the absolute value of i, and max HP, max
		// MP and four other stats grow by the job's table entries. levelTable holds four entries
		// per job starting at (job-1)*4, e.g. job 2 uses entries 4 to 7.
		hero.setStat(0, 0, 1, false);
		hero.setStat(1, 0, Math.abs(i), true);
		hero.setStat(2, 3, GameUtil.statTable[hero.job][0], false);
		hero.setStat(4, 3, GameUtil.statTable[hero.job][1], false);
		hero.setStat(6, 0, GameUtil.levelTable[hero.job - 1 << 2], false);
		hero.setStat(7, 0, GameUtil.levelTable[(hero.job - 1 << 2) + 1], false);
		hero.setStat(8, 0, GameUtil.levelTable[(hero.job - 1 << 2) + 2], false);
		hero.setStat(9, 0, GameUtil.levelTable[(hero.job - 1 << 2) + 3], false);
		// Rewards for reaching a level: {item, kind, level, hero}
		int[] triggers;
		// Each reward entry {item, kind, level, hero id} that matches the new level and this hero
		// queues an info message. Kind 0 also teaches the skill, and kind 1 also adds the item.
		for (int index = 0; index < GameUtil.triggerList.size(); index++) {
			if ((triggers = (int[]) GameUtil.triggerList.elementAt(index)) != null
					&& hero.getStat(0, 0) == triggers[2] && hero.id == triggers[3]) {
				String material = GameData.getItem(triggers[0]).name;
				switch (triggers[1]) {
					case 0:
						this.queueCommands((Object[]) new String[] { "info",
								new StringBuffer().append(hero.name).append(GameUtil.messageTemplates[4]).append("\\n")
										.append(material).toString() }, true);
						this.learnSkill(hero.id, triggers[0]);
						break;
					case 1:
						this.queueCommands((Object[]) new String[] { "info",
								new StringBuffer().append(hero.name).append(GameUtil.messageTemplates[5]).append("\\n")
										.append(material).toString() }, true);
						GameData.addGoods(triggers[0], 1);
						break;
					default:
						break;
				}
			}
		}
		// Hero id 1's new level is checked against status group 0.
		if (hero.id == 1) {
			((GameMain) this.game).statusPanel.checkGroup(0, hero.getStat(0, 0));
		}
		return true;
	}

	/**
	 * Starts a render pause of the given number of frames, -1 for the default.
	 */
	public final void pauseFor(int p) {
		// -1 selects the default of 4. render counts pauseFrames up from 1 to pauseLimit, and
		// input is ignored meanwhile.
		if (p == -1) {
			this.pauseLimit = 4;
		} else {
			this.pauseLimit = p;
		}
		this.pauseFrames = 1;
	}

	/**
	 * Turning the mask on loads 'system_28' and stores the kind. Turning it off frees that image
	 * but keeps the old kind.
	 */
	private void setPlayerMask(boolean on, int kind) {
		((GameMain) this.game).scene.maskOn = on;
		if (on) {
			((GameMain) this.game).scene.maskKind = kind;
			GameData.preloadImage("system_28");
			((GameMain) this.game).scene.maskImage = GameData.getImage("system_28");
			return;
		}
		GameData.removeImage("system_28");
	}

	/**
	 * Works only once smsSent reaches smsMax. It returns the text of 'SMS-Intro<tipIndex>', or of
	 * 'SMS-Tips' when tipIndex is -1, and records that key in textKey. Below the limit, or when
	 * the property is missing, it returns null.
	 */
	private String findTipText() {
		if (GameUtil.smsSent >= GameUtil.smsMax) {
			if (GameUtil.tipIndex != -1) {
				this.textKey = Midlet.readProperty("SMS-Intro" + GameUtil.tipIndex);
			} else {
				this.textKey = Midlet.readProperty("SMS-Tips");
			}
			if (this.textKey == null) {
				return null;
			}
			return GameUtil.textBuffer(this.textKey).toString();
		}
		return null;
	}

	/**
	 * A specific id frees that portrait image and removes the first matching entry from
	 * speakerHeads. -1 frees every recorded portrait and empties the list.
	 */
	private void removeSayHead(int id) {
		if (id != -1) {
			GameData.removeImage("say_head" + id);
			for (int i = 0; i < this.speakerHeads.size; ++i) {
				if (this.speakerHeads.items[i] == id) {
					this.speakerHeads.removeAt(i);
					return;
				}
			}
		} else {
			for (int i = 0; i < this.speakerHeads.size; ++i) {
				GameData.removeImage("say_head" + this.speakerHeads.items[i]);
			}
			this.speakerHeads.clear();
		}
	}

	public final void confirmBranch() {
		this.branchResult = 1;
	}

	/**
	 * Starts an SMS payment for a service unless it was already bought.
	 *
	 * @return true when the script can continue right away
	 */
	public final boolean handleSmsCommand(String[] array) {
		// branchResult is 0 when nothing can be bought, and 3 while a purchase is possible or the
		// service is already bought. update later sets it to 1 or 0 when the payment reply
		// arrives. With SMS disabled this returns at once with 0.
		this.branchResult = 0;
		if (!GameUtil.smsEnabled) {
			return true;
		}
		// While initState is 0, payments are refused in the game menu, with a queued notice, and
		// in battle.
		if (this.initState == 0 && (this.currentScene == 1 || this.currentScene == 1)) {
			((GameMain) this.game).scriptScreen.queueCommands((Object[]) new String[]{"info", "短信功能尚未开启", "40", "1"},
					true);
			return false;
		}
		if (this.initState == 0 && this.currentScene == 3) {
			return false;
		}
		this.branchResult = 3;
		int n = GameUtil.toInt(array[1]);
		// An unbought service needs property 'SMS-Billing-Code<n>'. Without it a notice is queued
		// and the script continues with branchResult 0.
		if (GameUtil.serviceFlags[n] == 0) {
			String serialNumber;
			if ((serialNumber = Midlet.readProperty("SMS-Billing-Code" + n)) == null) {
				this.branchResult = 0;
				this.queueCommands((Object[]) new String[] { "say", "-1", "缺少短信字段：" + n + "号。" }, true);
				return true;
			}
			GameUtil.setCpId(serialNumber);
			// update releases both locks when the payment panel reports status 2 or 3.
			++this.busyDepth;
			++this.inputLockDepth;
			this.payPending = true;
			this.game.setWaiting(true);
			this.pendingPayIndex = n;
			// smsChargeFlag keeps its previous value unless a fourth token is given.
			if (array.length >= 4) {
				if (GameUtil.toInt(array[3]) == 1) {
					this.smsChargeFlag = true;
				} else {
					this.smsChargeFlag = false;
				}
			}
			boolean autoSend = false;
			if (array.length >= 5) {
				autoSend = Integer.parseInt(array[4]) == 1;
			}
			// The panel receives the processed billing code, the service index, the title, the
			// auto-send flag and whether the SMS limit is already reached; an smsMax of -1 means
			// no limit.
			this.payPanel.start(GameUtil.toInt(GameUtil.cpIdValue), n, GameUtil.payTitle, autoSend,
					GameUtil.smsMax != -1 && GameUtil.smsSent >= GameUtil.smsMax);
			return false;
		}
		if (this.branchResult == 0 && GameUtil.toInt(array[2]) == 0) {
			this.queueCommands((Object[]) new String[] { "reset" }, true);
			String readProperty;
			if ((readProperty = Midlet.readProperty("SMS-Faile")) == null) {
				this.queueCommands((Object[]) new String[] { "say", "-1", "发送短信失败,无法继续游戏，游戏将退出。" }, true);
			} else {
				this.queueCommands((Object[]) new String[] { "say", "-1", readProperty }, true);
			}
		}
		// An already bought service lets the script continue with branchResult 3.
		return true;
	}

	/**
	 * Reads the save dates from RMS.
	 */
	public final void loadDateStamps() {
		// Reads the three stamps from record 1 of 'RmsDateInfo'. An empty store or a read error
		// leaves the current stamps.
		try {
			RecordStore open;
			if ((open = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() == 0) {
				open.closeRecordStore();
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(open.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			for (int i = 0; i < dateStamps.length; i++) {
				dateStamps[i] = in.readUTF();
			}
			in.close();
			bytes.close();
			open.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
