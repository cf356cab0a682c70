/*
 * Runs one turn-based fight on a 240x320 screen. init loads the shared art and music and must run
 * before loadBattle, because it creates the vectors that loadBattle fills. loadBattle builds the
 * backdrop and the fighters list: party members sit at indexes 0..playerCount-1 and enemies after
 * them. Each frame, update advances animations, runs the enemy side and settles hits, and
 * handleKey drives the player's menus. render draws everything and also notices when an action
 * animation has ended and hands the turn to the other side. battlePhase, enemyTurn, actionLocked
 * and cursorAnimation's action index together hold the turn state, and queued messages are run one
 * per update by processMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that owns one battle from loading to exit; the host calls init, loadBattle, then
 * update, render and handleKey each frame, and release when the script switches away.
 */
public final class BattleScreen extends BaseScreen {
   /**
    * Row n-1 holds x,y pairs for a party of n members, read as [count-1][i<<1] and
    * [count-1][(i<<1)+1]; for a party of two, member 1 stands at (190,220). Only rows for 1 to 3
    * members exist, so playerCount must stay in 1..3.
    */
   private short[][] playerSlots = new short[][]{{160, 230}, {135, 230, 190, 220}, {105, 230, 160, 235, 205, 200}};
   /**
    * Enemy slot table laid out like playerSlots; with three enemies the third enemy stands at
    * (40,150). enemyCount must stay in 1..3 for every lookup in this class.
    */
   private short[][] enemySlots = new short[][]{{100, 115}, {135, 105, 65, 130}, {170, 100, 100, 115, 40, 150}};
   /**
    * Per-frame x,y step of a floating number in drawEffects. With 11 rows a number lives 11 drawn
    * frames, drifting 2 pixels right and 13 pixels up in total before it is removed.
    */
   private static final byte[][] directionOffsets = new byte[][]{{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0}, {0, 0}, {0, 0}};
   /**
    * menuX and menuY are added to every hit point and transform box of cursorAnimation, so the
    * whole panel is placed relative to the screen centre (120,160).
    */
   private int menuX = 120;
   private int menuY = 160;
   /**
    * Maps a ChangeGS argument to a phase; the table is the identity 0..9, so an argument outside
    * 0..9 throws in processMessage.
    */
   private static final byte[] indexSequence = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   /**
    * -1 means no screen flash; otherwise the row of effectTable being played by render, set in
    * update from a skill frame's tertiary part count minus one, or to 2 directly after a phase 9
    * purchase.
    */
   private byte effectState = -1;
   /**
    * Position inside the current effectTable row; render resets it to 0 when a flash ends.
    */
   private byte effectStep = 0;
   /**
    * Each entry is one frame of a flash: 0 fills the screen white, 1 red, 2 black, and -1 shows
    * the map. render stops when the step reaches length-1, so 11 of the 12 entries are shown.
    */
   private static final byte[][] effectTable = new byte[][]{{0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2}, {1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2}, {1, 1, -1, -1, 1, 1, -1, -1, 1, 1, -1, -1}, {0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1}};
   /**
    * The five command labels, indexed by menuCursor and drawn in layout 1 at hit point 5 in place
    * of the prompt.
    */
   private static final String[] menuLabels = new String[]{"攻击", "技能", "行囊", "商店", "一键必杀"};
   /**
    * One list reused for the skill, item and shop menus; it holds Goods, and the party's
    * selectedSkill and selectedItem are indexes into it.
    */
   private Vector itemList = null;
   /**
    * All combatants: party Heroes first, then enemy Heroes; every loop over one side uses
    * playerCount as the split.
    */
   private Vector fighters = null;
   /**
    * Floating damage and restore numbers waiting in drawEffects.
    */
   private Vector effects = null;
   /**
    * Queue of String[] commands whose first element names the command; processMessage takes one
    * from the front per update.
    */
   private Vector messages = null;
   /**
    * The one animation for the skill or item being used; created on confirm, advanced in update,
    * and released by render when drawPartsAndCheckEnd reports its end.
    */
   private SpriteAnimation skillAnimation = null;
   /**
    * Its action index picks the panel layout that both render and update follow (0 hero pick, 1
    * commands, 2 skills, 3 items, 4 shop, 5 whole party), and its hit points and transform boxes
    * position every panel part.
    */
   private SpriteAnimation cursorAnimation = null;
   /**
    * Marker drawn over selectable fighters and the chosen command.
    */
   private SpriteAnimation targetAnimation = null;
   /**
    * Highlight drawn over the chosen list row and over the chosen option in the buy dialog.
    */
   private SpriteAnimation selectAnimation = null;
   /**
    * Panel portraits of the party members, created in loadBattle; three entries match the
    * three-member limit of playerSlots.
    */
   private SpriteAnimation[] fighterAnimations = new SpriteAnimation[3];
   private String hpDigitsKey = "system_6";// red digits of damage and HP
   private String mpDigitsKey = "system_7";// blue digits of MP
   /**
    * Last short notice; the same text is queued as an info message wherever it is set.
    */
   private String statusText = "";
   /**
    * Hint line chosen at the end of update from the layout and phase, and drawn at hit point 5 (15
    * in layout 5).
    */
   private String promptText = "";
   private Graphics mapGraphics = null;
   private DataInputStream mapStream = null;
   /**
    * Current step of the battle: 0 pick hero or enemy waiting, 1 command, 2 attack target, 3
    * skill, 4 item, 5 shop, 6 escape roll, 7 victory, 8 party down, 9 waiting on the call from the
    * last command.
    */
   private byte battlePhase = 0;
   private byte[] mapTiles = null;
   /**
    * Index into fighters of the hero shown in the panel, or, while enemies act, the full index of
    * the acting enemy.
    */
   private int activeFighter = 0;
   /**
    * Its meaning depends on who acts: an enemy-relative index for party attacks and
    * enemy-targeting party skills, a party index for enemy attacks and friendly party actions, and
    * a full fighters index for enemy skills of types 20 and 22.
    */
   private int targetIndex = 0;
   private int enemyCount = 0;
   private int playerCount = 0;
   private int lastHitFrame = -1;// animation frame whose hit was applied
   private int lastFlashFrame = -1;// animation frame whose screen flash was started
   /**
    * Row of the highlight inside the visible window; the chosen entry is listPage + listScroll.
    */
   private int listScroll = 0;
   /**
    * Index of the first visible list row.
    */
   private int listPage = 0;
   /**
    * Command menu position 0..4, matching menuLabels.
    */
   private int menuCursor = 0;
   /**
    * -1 while none is chosen; for the party an index into itemList, for an enemy a skill id taken
    * from its skillSlots and looked up with GameData.getItem.
    */
   private int selectedSkill = -1;
   /**
    * -1 while none is chosen, else an index into itemList during the item and shop menus.
    */
   private int selectedItem = -1;
   /**
    * Buy dialog option 0..2, buying 1, 3 or 10 of the chosen goods.
    */
   private int priceIndex = 0;
   private Image hpBarFull = null;
   private Image mpBarFull = null;
   private Image barFrame = null;
   private Image mapBackground = null;
   private Image mapImage = null;
   private Image scrollUpImage = null;
   private Image scrollDownImage = null;
   private Image shadowImage = null;
   private Image itemBarImage = null;
   /**
    * Set when parts[2] is 1 in loadBattle; it gates the offer in phase 8 and the fifth command.
    */
   private boolean canFlee = false;
   /**
    * True while an attack, skill or item animation plays; handleKey ignores every key while it is
    * set.
    */
   private boolean actionLocked = false;
   /**
    * True from item confirm until render sees the item animation end.
    */
   private boolean itemInUse = false;
   /**
    * True from skill confirm until render sees the skill animation end.
    */
   private boolean skillInUse = false;
   /**
    * True while enemies act; the flag also chooses which side render draws on top.
    */
   private boolean enemyTurn = false;
   /**
    * True while the 1/3/10 quantity dialog is open in the shop.
    */
   private boolean buyDialogOpen = false;
   /**
    * Set after a successful escape so phase 6 does not roll again while the exit message waits.
    */
   private boolean escaped = false;
   /**
    * Marks a server call whose result must still be read; phases 5, 8 and 9 read it once
    * scriptScreen is idle and no payment is pending, then clear it.
    */
   private boolean pendingAction = false;
   /**
    * Code to send on the next update, or -1 for none; update sends it and ends that frame.
    */
   private int pendingServerCall = -1;
   /**
    * Lets the phase 7 reward run only once even though phase 7 is handled every frame.
    */
   private boolean firstVictory = true;
   /**
    * Blocks all keys while a shop purchase call is pending; phase 5 handling clears it.
    */
   private boolean awaitingReply = false;
   /**
    * Vertical pixel offset of the description text; -20 starts it one line below the box so a new
    * description scrolls in.
    */
   private int textScroll = 0;
   private int savedTrack = 0;// music playing before the fight, played again after it
   private int savedLoop = 0;

   /**
    * Builds the fight from parsed command parts: parts[2] is the flee flag, parts[3] the map
    * (negative for a ready picture), parts[4] the enemy count or -1 for random, and parts[5]
    * onward the enemy ids. battleId supplies the tile sheet letter. Any exception ends loading
    * silently with whatever was built so far.
    */
   public final void loadBattle(String[] parts, String battleId) {
      try {
         Integer.parseInt(parts[1]);
         canFlee = Integer.parseInt(parts[2]) == 1;
         // Takes the single character after the first underscore, so "x_3_y" gives "3"; without an
         // underscore indexOf is -1 and the first character is taken.
         String mapLetter = battleId.substring(battleId.indexOf("_") + 1, battleId.indexOf("_") + 2);
         // A negative map value names a whole picture, e.g. -5 loads /mappic/5.png; zero or more
         // names a tile map file.
         if (Integer.parseInt(parts[3]) < 0) {
            mapImage = Image.createImage(new StringBuffer().append("/mappic/").append(-Integer.parseInt(parts[3])).append(".png").toString());
         } else {
            mapBackground = Image.createImage(new StringBuffer().append("/mappic/").append(mapLetter).append(".png").toString());
            // The map is drawn once into this mutable 240x320 image so render only blits it.
            mapImage = Image.createImage(240, 320);
            mapGraphics = mapImage.getGraphics();
            // The map file holds width and height as ints, one byte that is skipped, then
            // width*height tile bytes in row-major order.
            mapStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/mapdata/").append(parts[3]).append(".map").toString()));
            int mapWidth = mapStream.readInt();
            int mapHeight = mapStream.readInt();
            mapStream.readByte();
            mapTiles = new byte[mapWidth * mapHeight];
            mapStream.read(mapTiles, 0, mapWidth * mapHeight);

            // Only the top-left 14 rows by 11 columns of 24-pixel tiles are drawn (264x336
            // pixels), which covers the screen; the map must be at least 11 wide and 14 tall.
            for (int row = 0; row < 14; row++) {
               for (int col = 0; col < 11; col++) {
                  int tile;
                  // Bytes are signed in Java, so adding 256 restores the range 0..255; a stored
                  // -56 becomes tile 200.
                  if ((tile = mapTiles[row * mapWidth + col]) < 0) {
                     tile += 256;
                  }

                  // Tile 0 is not drawn and leaves the new image's blank pixels.
                  if (tile > 0) {
                     // The sheet holds width/24 tiles per row; on a sheet 240 wide, tile 23 sits
                     // at column 3 row 2, so the sheet is shifted by -72,-48 and the clip shows
                     // just that cell.
                     int offX = -(tile % (mapBackground.getWidth() / 24)) * 24;
                     int offY = -(tile / (mapBackground.getWidth() / 24)) * 24;
                     // Clipping to one cell is what keeps the rest of the shifted sheet off the
                     // map.
                     mapGraphics.setClip(col * 24, row * 24, 24, 24);
                     mapGraphics.drawImage(mapBackground, col * 24 + offX, row * 24 + offY, 20);
                  }
               }
            }

            // The sheet is only needed while composing, so it is dropped once the map image is
            // done.
            mapStream.close();
            mapBackground = null;
         }

         // The party Hero objects from scriptScreen are added by reference, so HP, MP, death and
         // experience changes made here stay on them after the fight.
         playerCount = ((GameMain)game).scriptScreen.activeActors.size();

         for (int i = 0; i < playerCount; i++) {
            fighters.addElement((Hero)((GameMain)game).scriptScreen.activeActors.elementAt(i));
            ((Hero)fighters.elementAt(i)).setPosition(playerSlots[playerCount - 1][i << 1], playerSlots[playerCount - 1][(i << 1) + 1]);
            ((Hero)fighters.elementAt(i)).state = 0;
            // Dead members start inactive in state 4, so turn loops and target pickers skip them.
            if (!((Hero)fighters.elementAt(i)).dead) {
               ((Hero)fighters.elementAt(i)).active = true;
               ((Hero)fighters.elementAt(i)).setState(0);
            } else {
               ((Hero)fighters.elementAt(i)).active = false;
               ((Hero)fighters.elementAt(i)).setState(4);
            }

            String spriteName = ((Hero)fighters.elementAt(i)).spriteName;
            // Panel portrait loaded from /system/ani/3_<spriteName>.sp2 with its image key beside
            // it.
            fighterAnimations[i] = new SpriteAnimation(new StringBuffer().append("/system/ani/3_").append(spriteName).append(".sp2").toString(), new StringBuffer().append("/system/ani/3_").append(spriteName).toString(), true);
            fighterAnimations[i].setActionIndex(0);
         }

         // The count indexes enemySlots[enemyCount - 1], so it must come out as 1..3.
         enemyCount = GameUtil.toInt(parts[4]);
         if (enemyCount == -1) {
            // A random fight draws its count from GameUtil.random(1, 4) and each enemy type from
            // heroIds.
            enemyCount = GameUtil.random(1, 4);

            for (int i = 0; i < enemyCount; i++) {
               fighters.addElement(new Hero(((GameMain)game).heroIds[GameUtil.random(0, ((GameMain)game).heroIds.length)], true));
               ((Hero)fighters.elementAt(playerCount + i)).setPosition(enemySlots[enemyCount - 1][i << 1], enemySlots[enemyCount - 1][(i << 1) + 1]);
               ((Hero)fighters.elementAt(playerCount + i)).state = 0;
               ((Hero)fighters.elementAt(playerCount + i)).active = true;
            }
         } else {
            for (int i = 0; i < enemyCount; i++) {
               // Enemy ids start at parts[5], one per enemy.
               fighters.addElement(new Hero(GameUtil.toInt(parts[i + 5]), true));
               ((Hero)fighters.elementAt(playerCount + i)).setPosition(enemySlots[enemyCount - 1][i << 1], enemySlots[enemyCount - 1][(i << 1) + 1]);
               ((Hero)fighters.elementAt(playerCount + i)).state = 0;
               ((Hero)fighters.elementAt(playerCount + i)).active = true;
            }
         }

         // The first living member becomes the panel's hero; if none lives the loop ends and
         // activeFighter keeps its value.
         for (int i = 0; i < playerCount; i++) {
            if (!((Hero)fighters.elementAt(i)).dead) {
               activeFighter = i;
               return;
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Loads the digit strips, the three UI animations and the panel images, creates the four
    * vectors, clears every turn flag and starts battle music after saving the current track; any
    * failure stops the rest silently.
    */
   public final void init() {
      try {
         // Both digit strips are loaded as 12 frames, used by drawEffects to draw numbers.
         GameData.loadImageWithFrames(hpDigitsKey, 12);
         GameData.loadImageWithFrames(mpDigitsKey, 12);
         cursorAnimation = new SpriteAnimation("/system/ani/0.sp2", "/system/ani/0", true);
         targetAnimation = new SpriteAnimation("/system/ani/9.sp2", "/system/ani/9", true);
         selectAnimation = new SpriteAnimation("/system/ani/2.sp2", "/system/ani/2", true);
         cursorAnimation.setActionIndex(0);
         targetAnimation.setActionIndex(0);
         shadowImage = Image.createImage("/system/99.png");
         hpBarFull = Image.createImage("/system/100.png");
         mpBarFull = Image.createImage("/system/101.png");
         barFrame = Image.createImage("/system/102.png");
         scrollUpImage = Image.createImage("/system/103.png");
         scrollDownImage = Image.createImage("/system/104.png");
         itemBarImage = Image.createImage("/system/105.png");
         Image.createImage("/system/10.png");
         fighters = new Vector();
         effects = new Vector();
         itemList = new Vector();
         messages = new Vector();
         menuCursor = 0;
         escaped = false;
         actionLocked = false;
         itemInUse = false;
         skillInUse = false;
         enemyTurn = false;
         buyDialogOpen = false;
         pendingAction = false;
         firstVictory = true;
         awaitingReply = false;
         // The current music is kept so release can play it again when the fight ends.
         savedTrack = game.audio.currentTrack;
         savedLoop = game.audio.currentLoop;
         game.audio.play(1, -1);
         game.audio.start();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Frees the shared art and the party portraits and plays the saved music again; it leaves
    * cursorAnimation null, which update checks to stop working.
    */
   public final void release() {
      GameData.removeImage(hpDigitsKey);
      GameData.removeImage(mpDigitsKey);
      cursorAnimation.release();
      cursorAnimation = null;
      targetAnimation.release();
      targetAnimation = null;
      selectAnimation.release();
      selectAnimation = null;

      // Only the first playerCount portraits exist, so only those are released.
      for (int i = 0; i < playerCount; i++) {
         fighterAnimations[i].release();
         fighterAnimations[i] = null;
      }

      mapImage = null;
      mapGraphics = null;
      mapBackground = null;
      itemBarImage = null;
      fighters = null;
      effects = null;
      hpBarFull = null;
      mpBarFull = null;
      barFrame = null;
      itemList = null;
      battlePhase = 0;
      game.audio.play(savedTrack, savedLoop);
   }

   /**
    * Draws one frame in order: map or flash, fighters, phase markers or running skill and item
    * animations, the panel chosen by cursorAnimation's action index, then floating numbers. It
    * also finishes actions: when an attack, skill or item animation ends here, the turn passes and
    * the phase is recomputed.
    */
   public final void render(Graphics g) {
      // With no flash the composed map is the whole background.
      if (effectState == -1) {
         g.drawImage(mapImage, 0, 0, 20);
      } else {
         // A flash frame replaces the map with a full-screen colour; fighters and the panel are
         // still drawn over it.
         if (effectTable[effectState][effectStep] == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
         } else if (effectTable[effectState][effectStep] == 1) {
            g.setColor(16711680);
            g.fillRect(0, 0, 240, 320);
         } else if (effectTable[effectState][effectStep] == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
         } else if (effectTable[effectState][effectStep] == -1) {
            g.drawImage(mapImage, 0, 0, 20);
         }

         // The step advances after drawing and the flash ends when it reaches length-1; row 2
         // shows red, red, map, map and so on for 11 frames, and its last entry is never drawn.
         effectState = (byte)(++effectStep == effectTable[effectState].length - 1 ? -1 : effectState);
         if (effectState == -1) {
            effectStep = 0;
         }
      }

      int i = 0;
      int j = 0;
      // the side whose turn it is gets drawn last, on top of the other one
      int[][] playerOrder = new int[][]{{0}, {1, 0}, {2, 1, 0}};
      // enemyOrder holds full fighters indexes; playerOrder lists the party from the highest index
      // down, so member 0 is drawn last within its side.
      int[][] enemyOrder = new int[][]{{playerCount}, {playerCount, playerCount + 1}, {playerCount, playerCount + 1, playerCount + 2}};

      // Walks both order lists once: while enemies act the party goes first and enemies end on
      // top, otherwise enemies go first; the loop ends when both lists are used up.
      while (true) {
         int fighterIndex;
         if (enemyTurn) {
            if (i < playerOrder[playerCount - 1].length) {
               fighterIndex = playerOrder[playerCount - 1][i];
               i++;
            } else {
               if (j >= enemyOrder[enemyCount - 1].length) {
                  break;
               }

               fighterIndex = enemyOrder[enemyCount - 1][j];
               j++;
            }
         } else if (j < enemyOrder[enemyCount - 1].length) {
            fighterIndex = enemyOrder[enemyCount - 1][j];
            j++;
         } else {
            if (i >= playerOrder[playerCount - 1].length) {
               break;
            }

            fighterIndex = playerOrder[playerCount - 1][i];
            i++;
         }

         Hero hero;
         // States: 0 idle, 1 attacking, 2 casting, 3 hit reaction, 4 dead.
         switch ((hero = (Hero)fighters.elementAt(fighterIndex)).state) {
            case 0:
               hero.paint(g);
               break;
            case 1:
               // updateAndPaint returns true once the attack animation has played out, and that is
               // the moment the attack turn ends.
               if (hero.updateAndPaint(g)) {
                  if (hero.isEnemy) {
                     // The enemy walks back to its own slot; activeFighter - playerCount turns its
                     // full index into its enemy slot.
                     hero.setPosition(enemySlots[enemyCount - 1][activeFighter - playerCount << 1], enemySlots[enemyCount - 1][(activeFighter - playerCount << 1) + 1]);
                     hero.setState(0);
                     enemyTurn = false;
                     actionLocked = false;
                     // Phase 8 is assumed and replaced by 0 if any member still lives.
                     battlePhase = 8;

                     for (int k = 0; k < playerCount; k++) {
                        if (!((Hero)fighters.elementAt(k)).dead) {
                           battlePhase = 0;
                        }
                     }

                     // enemyTurn stays true only while some enemy is still active and alive; once
                     // none is, the party's turn starts and every living member becomes able to
                     // act again.
                     for (int f = playerCount; f < enemyCount + playerCount; f++) {
                        Hero target;
                        if ((target = (Hero)fighters.elementAt(f)).active && !target.dead && battlePhase != 8) {
                           enemyTurn = true;
                           break;
                        }
                     }

                     if (!enemyTurn) {
                        for (int k = 0; k < playerCount; k++) {
                           Hero target;
                           if (!(target = (Hero)fighters.elementAt(k)).dead) {
                              target.active = true;
                           }
                        }
                     }
                  } else {
                     // The member walks back to its own slot; activeFighter is a party index here.
                     hero.setPosition(playerSlots[playerCount - 1][activeFighter << 1], playerSlots[playerCount - 1][(activeFighter << 1) + 1]);
                     hero.setState(0);
                     battlePhase = 0;
                     actionLocked = false;
                     // enemyTurn stays false while any member has not yet acted.
                     enemyTurn = true;

                     for (int k = 0; k < playerCount; k++) {
                        Hero target;
                        if ((target = (Hero)fighters.elementAt(k)).active && !target.dead && battlePhase != 8) {
                           enemyTurn = false;
                           break;
                        }
                     }

                     // Phase 7 is assumed and replaced by 0 if any enemy still lives, so the last
                     // kill leads to victory.
                     battlePhase = 7;

                     for (int f = playerCount; f < enemyCount + playerCount; f++) {
                        if (!((Hero)fighters.elementAt(f)).dead) {
                           battlePhase = 0;
                        }
                     }

                     // When no member can act, every living enemy is made able to act for the
                     // enemy turn.
                     if (enemyTurn) {
                        for (int f = playerCount; f < enemyCount + playerCount; f++) {
                           Hero target;
                           if (!(target = (Hero)fighters.elementAt(f)).dead) {
                              target.active = true;
                           }
                        }
                     }
                  }

                  // The first member still able to act becomes the panel's hero; if none can, the
                  // previous choice stays.
                  for (int k = 0; k < playerCount; k++) {
                     Hero target;
                     if ((target = (Hero)fighters.elementAt(k)).active && !target.dead) {
                        activeFighter = k;
                        break;
                     }
                  }

                  // The target resets so the next choice starts from the first entry.
                  targetIndex = 0;
                  // If the party can still choose, the hero-pick layout with idle portraits
                  // returns; otherwise layout 5 shows the whole party and portraits switch to
                  // action 1.
                  if (!enemyTurn && battlePhase != 8 && battlePhase != 7) {
                     cursorAnimation.setActionIndex(0);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(0);
                     }
                  } else {
                     cursorAnimation.setActionIndex(5);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(1);
                     }
                  }
               }
               break;
            case 2:
               hero.paint(g);
               break;
            case 3:
               // The hit reaction plays once and the fighter returns to idle.
               if (hero.updateAndPaint(g)) {
                  hero.setState(0);
               }
               break;
            case 4:
               hero.paint(g);
               break;
            default:
               break;
         }
      }

      switch (battlePhase) {
         case 0:
            if (!enemyTurn) {
               // Phase 0 marks the chosen member's slot while the party chooses.
               targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][activeFighter << 1], playerSlots[playerCount - 1][(activeFighter << 1) + 1]);
            }
            break;
         case 2:
            if (!actionLocked && !enemyTurn) {
               // Marks the chosen enemy and draws a 34-pixel HP bar under it: width is
               // hp*100/maxHp*34/100, so 45 of 90 HP gives 50 percent and 17 pixels.
               targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]);
               Hero target;
               int hp = (target = (Hero)fighters.elementAt(targetIndex + playerCount)).getStat(3, 0);
               int maxHp = target.getStat(2, 3);
               targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]);
               // Black frame drawn one pixel around the green fill below.
               g.setColor(0);
               g.drawRect(enemySlots[enemyCount - 1][targetIndex << 1] - 17 - 1, enemySlots[enemyCount - 1][(targetIndex << 1) + 1] + 35, 35, 3);
               g.setColor(65280);
               g.fillRect(enemySlots[enemyCount - 1][targetIndex << 1] - 17, enemySlots[enemyCount - 1][(targetIndex << 1) + 1] + 36, hp * 100 / maxHp * 34 / 100, 2);
            }
            break;
         case 3:
            // Before the skill starts, the markers show its reach: types 20 and 22 one member, 21,
            // 23 and 26 all living members, 24 one enemy with its HP bar, and 25 and 27 all living
            // enemies with bars.
            if (selectedSkill != -1 && !enemyTurn && !skillInUse) {
               switch (((Goods)itemList.elementAt(selectedSkill)).type) {
                  case 20:
                     targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]);
                     break;
                  case 21:
                  case 26:
                     for (int f = 0; f < playerCount; f++) {
                        if (!((Hero)fighters.elementAt(f)).dead) {
                           targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][f << 1], playerSlots[playerCount - 1][(f << 1) + 1]);
                        }
                     }
                     break;
                  case 22:
                     targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]);
                     break;
                  case 23:
                     for (int f = 0; f < playerCount; f++) {
                        if (!((Hero)fighters.elementAt(f)).dead) {
                           targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][f << 1], playerSlots[playerCount - 1][(f << 1) + 1]);
                        }
                     }
                     break;
                  case 24: {
                     Hero target;
                     int hp = (target = (Hero)fighters.elementAt(targetIndex + playerCount)).getStat(3, 0);
                     int maxHp = target.getStat(2, 3);
                     targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]);
                     g.setColor(0);
                     g.drawRect(enemySlots[enemyCount - 1][targetIndex << 1] - 17 - 1, enemySlots[enemyCount - 1][(targetIndex << 1) + 1] + 35, 35, 3);
                     g.setColor(65280);
                     g.fillRect(enemySlots[enemyCount - 1][targetIndex << 1] - 17, enemySlots[enemyCount - 1][(targetIndex << 1) + 1] + 36, hp * 100 / maxHp * 34 / 100, 2);
                     break;
                  }
                  case 25:
                  case 27:
                     for (int f = 0; f < enemyCount; f++) {
                        Hero target;
                        if (!(target = (Hero)fighters.elementAt(f + playerCount)).dead) {
                           int hp = target.getStat(3, 0);
                           int maxHp = target.getStat(2, 3);
                           targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][f << 1], enemySlots[enemyCount - 1][(f << 1) + 1]);
                           g.setColor(0);
                           g.drawRect(enemySlots[enemyCount - 1][f << 1] - 17 - 1, enemySlots[enemyCount - 1][(f << 1) + 1] + 35, 35, 3);
                           g.setColor(65280);
                           g.fillRect(enemySlots[enemyCount - 1][f << 1] - 17, enemySlots[enemyCount - 1][(f << 1) + 1] + 36, hp * 100 / maxHp * 34 / 100, 2);
                        }
                     }
                     break;
                  default:
                     break;
               }
               // The break sits inside the if, so the cast block below runs only after the skill
               // has started.
               break;
            }

            // While a skill plays, its animation is drawn at the spot its type needs, and
            // drawPartsAndCheckEnd reports the end that finishes the turn.
            if (selectedSkill != -1 && skillInUse && skillAnimation != null) {
               boolean finished = false;
               Hero caster;
               // For an enemy caster the skill comes from GameData by id, and the sides are
               // mirrored: types 20 and 22 land on an enemy (targetIndex is a full index, so
               // playerCount is subtracted), 24 on a member, 26 on every enemy slot and 27 on
               // every party slot.
               if ((caster = (Hero)fighters.elementAt(activeFighter)).isEnemy) {
                  switch (GameData.getItem(selectedSkill).type) {
                     case 20:
                     case 22:
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{enemySlots[enemyCount - 1][targetIndex - playerCount << 1], enemySlots[enemyCount - 1][(targetIndex - playerCount << 1) + 1]})) {
                           finished = true;
                        }
                        break;
                     case 21:
                     case 23:
                     case 25:
                        // Types 21, 23 and 25 play at the screen centre rather than over fighters.
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{120, 160})) {
                           finished = true;
                        }
                        break;
                     case 24:
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]})) {
                           finished = true;
                        }
                        break;
                     case 26: {
                        // Builds x,y pairs for every enemy slot; with two enemies this is
                        // {135,105,65,130}.
                        int[] coords = new int[enemyCount << 1];

                        for (int k = 0; k < coords.length; k += 2) {
                           coords[k] = enemySlots[enemyCount - 1][k];
                           coords[k + 1] = enemySlots[enemyCount - 1][k + 1];
                        }

                        if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                           finished = true;
                        }
                        break;
                     }
                     case 27: {
                        int[] coords = new int[playerCount << 1];

                        for (int k = 0; k < coords.length; k += 2) {
                           coords[k] = playerSlots[playerCount - 1][k];
                           coords[k + 1] = playerSlots[playerCount - 1][k + 1];
                        }

                        if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                           finished = true;
                        }
                        break;
                     }
                     default:
                        break;
                  }

                  // The enemy cast ends with the same hand-over as an enemy attack ending in state
                  // 1.
                  if (finished) {
                     caster.setState(0);
                     battlePhase = 0;
                     selectedSkill = -1;
                     skillInUse = false;
                     actionLocked = false;
                     enemyTurn = false;
                     // Phase 8 overrides the 0 set above and is cleared again if any member lives.
                     battlePhase = 8;

                     for (int f = 0; f < playerCount; f++) {
                        if (!((Hero)fighters.elementAt(f)).dead) {
                           battlePhase = 0;
                        }
                     }

                     for (int f = playerCount; f < enemyCount + playerCount; f++) {
                        Hero target;
                        if ((target = (Hero)fighters.elementAt(f)).active && !target.dead && battlePhase != 8) {
                           enemyTurn = true;
                           break;
                        }
                     }

                     if (!enemyTurn) {
                        for (int f = 0; f < playerCount; f++) {
                           Hero target;
                           if (!(target = (Hero)fighters.elementAt(f)).dead) {
                              target.active = true;
                           }
                        }
                     }
                  }
               } else {
                  // For a party caster the skill is the chosen itemList entry, and types map to
                  // the party's view: 20 and 22 on a member, 24 on an enemy, 26 on every member
                  // slot and 27 on every enemy slot.
                  switch (((Goods)itemList.elementAt(selectedSkill)).type) {
                     case 20:
                     case 22:
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]})) {
                           finished = true;
                        }
                        break;
                     case 21:
                     case 23:
                     case 25:
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{120, 160})) {
                           finished = true;
                        }
                        break;
                     case 24:
                        if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]})) {
                           finished = true;
                        }
                        break;
                     case 26: {
                        int[] coords = new int[playerCount << 1];

                        for (int k = 0; k < coords.length; k += 2) {
                           coords[k] = playerSlots[playerCount - 1][k];
                           coords[k + 1] = playerSlots[playerCount - 1][k + 1];
                        }

                        if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                           finished = true;
                        }
                        break;
                     }
                     case 27: {
                        int[] coords = new int[enemyCount << 1];

                        for (int k = 0; k < coords.length; k += 2) {
                           coords[k] = enemySlots[enemyCount - 1][k];
                           coords[k + 1] = enemySlots[enemyCount - 1][k + 1];
                        }

                        if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                           finished = true;
                        }
                        break;
                     }
                     default:
                        break;
                  }

                  // The party cast ends like a party attack: the enemies' turn starts only when no
                  // member can still act, and phase 7 follows if no enemy lives.
                  if (finished) {
                     caster.setState(0);
                     battlePhase = 0;
                     selectedSkill = -1;
                     skillInUse = false;
                     actionLocked = false;
                     enemyTurn = true;

                     for (int f = 0; f < playerCount; f++) {
                        Hero target;
                        if ((target = (Hero)fighters.elementAt(f)).active && !target.dead && battlePhase != 8) {
                           enemyTurn = false;
                           break;
                        }
                     }

                     battlePhase = 7;

                     for (int f = playerCount; f < enemyCount + playerCount; f++) {
                        if (!((Hero)fighters.elementAt(f)).dead) {
                           battlePhase = 0;
                        }
                     }

                     if (enemyTurn) {
                        for (int f = playerCount; f < enemyCount + playerCount; f++) {
                           Hero target;
                           if (!(target = (Hero)fighters.elementAt(f)).dead) {
                              target.active = true;
                           }
                        }
                     }
                  }
               }

               // After any cast ends the panel hero, target and layout are reset and the skill
               // animation is released so the next action loads its own.
               if (finished) {
                  for (int k = 0; k < playerCount; k++) {
                     Hero target;
                     if ((target = (Hero)fighters.elementAt(k)).active && !target.dead) {
                        activeFighter = k;
                        break;
                     }
                  }

                  targetIndex = 0;
                  if (!enemyTurn && battlePhase != 8 && battlePhase != 7) {
                     cursorAnimation.setActionIndex(0);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(0);
                     }
                  } else {
                     cursorAnimation.setActionIndex(5);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(1);
                     }
                  }

                  skillAnimation.release();
                  skillAnimation = null;
               }
            }
            break;
         case 4:
            // Before the item is used, markers show its reach: types 0 and 2 one member, 1, 3 and
            // 6 all members, 4 one enemy, and 5 and 7 all enemies.
            if (selectedItem != -1 && !enemyTurn && !itemInUse) {
               switch (((Goods)itemList.elementAt(selectedItem)).type) {
                  case 0:
                     targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]);
                     break;
                  case 1:
                  case 6:
                     for (int f = 0; f < playerCount; f++) {
                        targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][f << 1], playerSlots[playerCount - 1][(f << 1) + 1]);
                     }
                     break;
                  case 2:
                     targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]);
                     break;
                  case 3:
                     for (int f = 0; f < playerCount; f++) {
                        targetAnimation.drawCurrentFrame(g, playerSlots[playerCount - 1][f << 1], playerSlots[playerCount - 1][(f << 1) + 1]);
                     }
                     break;
                  case 4:
                     targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]);
                     break;
                  case 5:
                  case 7:
                     for (int f = 0; f < enemyCount; f++) {
                        targetAnimation.drawCurrentFrame(g, enemySlots[enemyCount - 1][f << 1], enemySlots[enemyCount - 1][(f << 1) + 1]);
                     }
                     break;
                  default:
                     break;
               }
               break;
            }

            // While an item plays, its animation is drawn at the spot its type needs; types 1, 3
            // and 5 play at the screen centre.
            if (selectedItem != -1 && !enemyTurn && itemInUse && skillAnimation != null) {
               Goods goods = (Goods)itemList.elementAt(selectedItem);
               boolean finished = false;
               switch (goods.type) {
                  case 0:
                     if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]})) {
                        finished = true;
                     }
                     break;
                  case 1:
                  case 3:
                  case 5:
                     if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{120, 160})) {
                        finished = true;
                     }
                     break;
                  case 2:
                     if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{playerSlots[playerCount - 1][targetIndex << 1], playerSlots[playerCount - 1][(targetIndex << 1) + 1]})) {
                        finished = true;
                     }
                     break;
                  case 4:
                     if (skillAnimation.drawPartsAndCheckEnd(g, new int[]{enemySlots[enemyCount - 1][targetIndex << 1], enemySlots[enemyCount - 1][(targetIndex << 1) + 1]})) {
                        finished = true;
                     }
                     break;
                  case 6: {
                     // x,y pairs for every party slot, so the animation plays on each member.
                     int[] coords = new int[playerCount << 1];

                     for (int k = 0; k < coords.length; k += 2) {
                        coords[k] = playerSlots[playerCount - 1][k];
                        coords[k + 1] = playerSlots[playerCount - 1][k + 1];
                     }

                     if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                        finished = true;
                     }
                     break;
                  }
                  case 7: {
                     int[] coords = new int[enemyCount << 1];

                     for (int k = 0; k < coords.length; k += 2) {
                        coords[k] = enemySlots[enemyCount - 1][k];
                        coords[k + 1] = enemySlots[enemyCount - 1][k + 1];
                     }

                     if (skillAnimation.drawPartsAndCheckEnd(g, coords)) {
                        finished = true;
                     }
                     break;
                  }
                  default:
                     break;
               }

               // When the item animation ends the enemies' turn starts only if no member is still
               // active, the first active member becomes the panel hero, and the item animation is
               // released.
               if (finished) {
                  battlePhase = 0;
                  selectedItem = -1;
                  itemInUse = false;
                  actionLocked = false;
                  enemyTurn = true;

                  for (int k = 0; k < playerCount; k++) {
                     Hero target;
                     if ((target = (Hero)fighters.elementAt(k)).active && !target.dead && battlePhase != 8) {
                        enemyTurn = false;
                        break;
                     }
                  }

                  if (enemyTurn) {
                     for (int f = playerCount; f < enemyCount + playerCount; f++) {
                        Hero target;
                        if (!(target = (Hero)fighters.elementAt(f)).dead) {
                           target.active = true;
                        }
                     }
                  }

                  for (int k = 0; k < playerCount; k++) {
                     Hero target;
                     if ((target = (Hero)fighters.elementAt(k)).active && !target.dead) {
                        activeFighter = k;
                        break;
                     }
                  }

                  targetIndex = 0;
                  // Enemy turn shows the whole-party layout; otherwise the hero-pick layout
                  // returns.
                  if (enemyTurn) {
                     cursorAnimation.setActionIndex(5);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(1);
                     }
                  } else {
                     cursorAnimation.setActionIndex(0);

                     for (int k = 0; k < playerCount; k++) {
                        fighterAnimations[k].setActionIndex(0);
                     }
                  }

                  skillAnimation.release();
                  skillAnimation = null;
               }
            }
            break;
         case 8:
            // all heroes down: offer the revive purchase if allowed, otherwise leave the fight
            if (canFlee) {
               if (!pendingAction) {
                  pendingServerCall = 20;
                  pendingAction = true;
               }
               break;
            }

            ((GameMain)game).scriptScreen.branchResult = 0;
            // Without the offer, result 0 is handed to the script and an exit from the fight is
            // queued.
            messages.addElement(new String[]{"ExitFight"});
            break;
         default:
            break;
      }

      // The panel background is the current cursorAnimation frame at the menu origin; every panel
      // part below is placed at this frame's hit points.
      cursorAnimation.drawCurrentFrame(g, menuX, menuY);
      int maxHp = 0;
      int hp = 0;
      int maxMp = 0;
      int mp = 0;
      int hpWidth = 0;
      int mpWidth = 0;
      // Each layout draws the same header: portrait at hit point 0, shadowed HP and MP bars at 1
      // and 2, numeric bars at 3 and 4, and text at 5.
      switch (cursorAnimation.getActionIndex()) {
         case 0: {
            Hero hero = (Hero)fighters.elementAt(activeFighter);
            // During the enemy turn the values stay 0, so both bars are drawn empty.
            if (!enemyTurn) {
               maxHp = hero.getStat(2, 3);
               hp = hero.getStat(3, 0);
               maxMp = hero.getStat(4, 3);
               mp = hero.getStat(5, 0);
               // Bar width in pixels is a percentage of the image width; 30 of 120 HP is 25
               // percent, so a 60-pixel bar shows 15 pixels.
               hpWidth = hp * 100 / maxHp * hpBarFull.getWidth() / 100;
               mpWidth = mp * 100 / maxMp * mpBarFull.getWidth() / 100;
            }

            fighterAnimations[activeFighter].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 0), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 0));
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            // Clipping the full bar image to the computed width shows only the filled part over
            // its shadow.
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), hpWidth, hpBarFull.getHeight());
            g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), mpWidth, mpBarFull.getHeight());
            g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            // The numbers are drawn with barFrame cut into 13 equal cells.
            GameUtil.drawBar(g, barFrame, hp, maxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 3), barFrame.getWidth() / 13, barFrame.getHeight());
            GameUtil.drawBar(g, barFrame, mp, maxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 4), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 4), barFrame.getWidth() / 13, barFrame.getHeight());
            // The clip is reset to the full screen before text, or text would be cut to the last
            // bar.
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            // Anchor 17 is TOP|HCENTER, so the prompt is centred on hit point 5 and raised by half
            // a line.
            g.drawString(promptText, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 5), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 5) - Config.lineHeight / 2, 17);
            break;
         }
         // The command layout adds a marker at hit point 6 + menuCursor, one point per command,
         // and shows the command's label instead of the prompt.
         case 1: {
            Hero hero = (Hero)fighters.elementAt(activeFighter);
            if (!enemyTurn) {
               maxHp = hero.getStat(2, 3);
               hp = hero.getStat(3, 0);
               maxMp = hero.getStat(4, 3);
               mp = hero.getStat(5, 0);
               hpWidth = hp * 100 / maxHp * hpBarFull.getWidth() / 100;
               mpWidth = mp * 100 / maxMp * mpBarFull.getWidth() / 100;
            }

            fighterAnimations[activeFighter].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 0), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 0));
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), hpWidth, hpBarFull.getHeight());
            g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), mpWidth, mpBarFull.getHeight());
            g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            GameUtil.drawBar(g, barFrame, hp, maxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 3), barFrame.getWidth() / 13, barFrame.getHeight());
            GameUtil.drawBar(g, barFrame, mp, maxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 4), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 4), barFrame.getWidth() / 13, barFrame.getHeight());
            targetAnimation.drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 6 + menuCursor), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 6 + menuCursor));
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(menuLabels[menuCursor], menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 5), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 5) - Config.lineHeight / 2, 17);
            break;
         }
         // Skill list: transform box 0 is the list (A,B offset, C width, D height, 20 pixels per
         // row) and box 1 the description; the right column shows requirements[2], the value
         // handleKey compares with the hero's MP.
         case 2: {
            Hero hero = (Hero)fighters.elementAt(activeFighter);
            if (!enemyTurn) {
               maxHp = hero.getStat(2, 3);
               hp = hero.getStat(3, 0);
               maxMp = hero.getStat(4, 3);
               mp = hero.getStat(5, 0);
               hpWidth = hp * 100 / maxHp * hpBarFull.getWidth() / 100;
               mpWidth = mp * 100 / maxMp * mpBarFull.getWidth() / 100;
            }

            fighterAnimations[activeFighter].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 0), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 0));
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), hpWidth, hpBarFull.getHeight());
            g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), mpWidth, mpBarFull.getHeight());
            g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            GameUtil.drawBar(g, barFrame, hp, maxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 3), barFrame.getWidth() / 13, barFrame.getHeight());
            GameUtil.drawBar(g, barFrame, mp, maxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 4), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 4), barFrame.getWidth() / 13, barFrame.getHeight());
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(promptText, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 5), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 5) - Config.lineHeight / 2, 17);
            if (itemList.size() != 0) {
               g.setClip(0, 0, 240, 320);
               // Anchor 3 centres the arrows; the up arrow shows when rows are hidden above.
               if (listPage > 0) {
                  g.drawImage(scrollUpImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 6), 3);
               }

               // The down arrow needs both an entry below the highlight and more entries than the
               // window holds.
               if (listPage + listScroll < itemList.size() - 1 && itemList.size() > cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20) {
                  g.drawImage(scrollDownImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 7), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 7), 3);
               }

               int listX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 0);
               int listY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
               int listWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 0);
               int listHeight;
               int rows = (listHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0)) / 20;
               g.setColor(16777215);
               g.setClip(listX, listY, listWidth, listHeight);

               // Rows are drawn from listPage for at most the window's row count and stop at the
               // end of the list.
               for (int row = listPage; row < rows + listPage && row < itemList.size(); row++) {
                  g.setClip(0, 0, 240, 320);
                  GameUtil.drawText(g, ((Goods)itemList.elementAt(row)).name, listX, listY);
                  // Anchor 24 is TOP|RIGHT, so the number sits flush with the list's right edge.
                  g.drawString(String.valueOf(((Goods)itemList.elementAt(row)).requirements[2]), listX + listWidth, listY, 24);
                  listY += 20;
               }

               int cursorY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
               // The highlight sits listScroll rows below the top of the list box.
               selectAnimation.drawCurrentFrame(g, listX, cursorY + listScroll * 20);
               int textX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 1);
               int textY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 1);
               int textWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 1);
               int textHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 1);
               // Characters per line is the box width over the fixed character width; 50
               // characters at 12 per line need 5 lines, since the count rounds up.
               int charsPerLine = textWidth / Config.charWidth;
               String text;
               if ((text = ((Goods)itemList.elementAt(listPage + listScroll)).description) != null) {
                  int lines;
                  // When the text is taller than the box, textScroll grows one pixel per frame
                  // until it passes lines*20 - height + 20 and then restarts at -20; with 5 lines
                  // and a 60-pixel box it resets after 61. Shorter text stays still at 0.
                  if ((lines = text.length() % charsPerLine == 0 ? text.length() / charsPerLine : text.length() / charsPerLine + 1) > textHeight / 20) {
                     if (textScroll++ > lines * 20 - textHeight + 20) {
                        textScroll = -20;
                     }
                  } else {
                     textScroll = 0;
                  }

                  g.setColor(16777215);
                  g.setClip(textX, textY, textWidth, textHeight);

                  for (int k = 0; k < text.length(); k++) {
                     // Character k goes to column k % charsPerLine and row k / charsPerLine,
                     // shifted up by textScroll inside the box clip.
                     g.drawChar(text.charAt(k), textX + k % charsPerLine * Config.charWidth, textY + k / charsPerLine * Config.lineHeight - textScroll, 20);
                  }
               }
            }
            break;
         }
         // Item list, laid out like the skill list but showing each entry's count and with the
         // arrows drawn after the rows.
         case 3: {
            Hero hero = (Hero)fighters.elementAt(activeFighter);
            if (!enemyTurn) {
               maxHp = hero.getStat(2, 3);
               hp = hero.getStat(3, 0);
               maxMp = hero.getStat(4, 3);
               mp = hero.getStat(5, 0);
               hpWidth = hp * 100 / maxHp * hpBarFull.getWidth() / 100;
               mpWidth = mp * 100 / maxMp * mpBarFull.getWidth() / 100;
            }

            fighterAnimations[activeFighter].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 0), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 0));
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), hpWidth, hpBarFull.getHeight());
            g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), mpWidth, mpBarFull.getHeight());
            g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            GameUtil.drawBar(g, barFrame, hp, maxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 3), barFrame.getWidth() / 13, barFrame.getHeight());
            GameUtil.drawBar(g, barFrame, mp, maxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 4), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 4), barFrame.getWidth() / 13, barFrame.getHeight());
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(promptText, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 5), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 5) - Config.lineHeight / 2, 17);
            if (itemList.size() != 0) {
               int listX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 0);
               int listY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
               int listWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 0);
               int listHeight;
               int rows = (listHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0)) / 20;
               g.setColor(16777215);
               g.setClip(listX, listY, listWidth, listHeight);

               for (int row = listPage; row < rows + listPage && row < itemList.size(); row++) {
                  g.setClip(0, 0, 240, 320);
                  GameUtil.drawText(g, ((Goods)itemList.elementAt(row)).name, listX, listY);
                  g.drawString(String.valueOf(((Goods)itemList.elementAt(row)).count), listX + listWidth, listY, 24);
                  listY += 20;
               }

               int cursorY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
               selectAnimation.drawCurrentFrame(g, listX, cursorY + listScroll * 20);
               g.setClip(0, 0, 240, 320);
               if (listPage > 0) {
                  g.drawImage(scrollUpImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 6), 3);
               }

               if (listPage + listScroll < itemList.size() - 1 && itemList.size() > cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20) {
                  g.drawImage(scrollDownImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 7), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 7), 3);
               }

               int textX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 1);
               int textY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 1);
               int textWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 1);
               int textHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 1);
               int charsPerLine = textWidth / Config.charWidth;
               String text;
               if ((text = ((Goods)itemList.elementAt(listPage + listScroll)).description) != null) {
                  int lines;
                  if ((lines = text.length() % charsPerLine == 0 ? text.length() / charsPerLine : text.length() / charsPerLine + 1) > textHeight / 20) {
                     if (textScroll++ > lines * 20 - textHeight + 20) {
                        textScroll = -20;
                     }
                  } else {
                     textScroll = 0;
                  }

                  g.setColor(16777215);
                  g.setClip(textX, textY, textWidth, textHeight);

                  for (int k = 0; k < text.length(); k++) {
                     g.drawChar(text.charAt(k), textX + k % charsPerLine * Config.charWidth, textY + k / charsPerLine * Config.lineHeight - textScroll, 20);
                  }
               }
            }
            break;
         }
         // Shop list, showing prices; unlike layouts 2 and 3 it does not check for an empty list
         // before reading the highlighted entry.
         case 4: {
            Hero hero = (Hero)fighters.elementAt(activeFighter);
            if (!enemyTurn) {
               maxHp = hero.getStat(2, 3);
               hp = hero.getStat(3, 0);
               maxMp = hero.getStat(4, 3);
               mp = hero.getStat(5, 0);
               hpWidth = hp * 100 / maxHp * hpBarFull.getWidth() / 100;
               mpWidth = mp * 100 / maxMp * mpBarFull.getWidth() / 100;
            }

            fighterAnimations[activeFighter].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 0), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 0));
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), hpWidth, hpBarFull.getHeight());
            g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 1), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 1), 20);
            g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), mpWidth, mpBarFull.getHeight());
            g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 2), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 2), 20);
            GameUtil.drawBar(g, barFrame, hp, maxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 3), barFrame.getWidth() / 13, barFrame.getHeight());
            GameUtil.drawBar(g, barFrame, mp, maxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 4), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 4), barFrame.getWidth() / 13, barFrame.getHeight());
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(promptText, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 5), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 5) - Config.lineHeight / 2, 17);
            int listX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 0);
            int listY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
            int listWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 0);
            int listHeight;
            int rows = (listHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0)) / 20;
            g.setColor(16777215);
            g.setClip(listX, listY, listWidth, listHeight);

            for (int row = listPage; row < rows + listPage && row < itemList.size(); row++) {
               g.setClip(0, 0, 240, 320);
               GameUtil.drawText(g, ((Goods)itemList.elementAt(row)).name, listX, listY);
               g.drawString(String.valueOf(((Goods)itemList.elementAt(row)).price), listX + listWidth, listY, 24);
               listY += 20;
            }

            int cursorY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 0);
            selectAnimation.drawCurrentFrame(g, listX, cursorY + listScroll * 20);
            g.setClip(0, 0, 240, 320);
            if (listPage > 0) {
               g.drawImage(scrollUpImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 6), 3);
            }

            if (listPage + listScroll < itemList.size() - 1 && itemList.size() > cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20) {
               g.drawImage(scrollDownImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 7), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 7), 3);
            }

            // Money is drawn with itemBarImage cut into 10 digit cells, right-aligned at hit point
            // 8.
            GameUtil.drawNumber(g, itemBarImage, ((GameMain)game).scriptScreen.money, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 8), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 8), itemBarImage.getWidth() / 10, itemBarImage.getHeight(), 24);
            int textX = menuX + cursorAnimation.getTransformA(cursorAnimation.getCurrentFrameId(), 1);
            int textY = menuY + cursorAnimation.getTransformB(cursorAnimation.getCurrentFrameId(), 1);
            int textWidth = cursorAnimation.getTransformC(cursorAnimation.getCurrentFrameId(), 1);
            int textHeight = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 1);
            int charsPerLine = textWidth / Config.charWidth;
            String text;
            if ((text = ((Goods)itemList.elementAt(listPage + listScroll)).description) != null) {
               int lines;
               if ((lines = text.length() % charsPerLine == 0 ? text.length() / charsPerLine : text.length() / charsPerLine + 1) > textHeight / 20) {
                  if (textScroll++ > lines * 20 - textHeight + 20) {
                     textScroll = -20;
                  }
               } else {
                  textScroll = 0;
               }

               g.setColor(16777215);
               g.setClip(textX, textY, textWidth, textHeight);

               for (int k = 0; k < text.length(); k++) {
                  g.drawChar(text.charAt(k), textX + k % charsPerLine * Config.charWidth, textY + k / charsPerLine * Config.lineHeight - textScroll, 20);
               }
            }

            // The buy dialog offers 1, 3 or 10 at 1, 3 or 10 times the price; a price of 50 shows
            // 50, 150 and 500, and the highlight sits 20 pixels lower per option.
            if (buyDialogOpen) {
               g.setClip(0, 0, 240, 320);
               Goods goods = (Goods)itemList.elementAt(selectedItem);
               int[] priceOptions = new int[]{goods.price, goods.price * 3, goods.price * 10};
               GameUtil.drawPanel(g, 65, 110, 110, 100, GameUtil.panelColor);
               g.setColor(16777215);
               g.drawString("购买1个", 90, 115, 20);
               g.drawString("购买3个", 90, 135, 20);
               g.drawString("购买10个", 90, 155, 20);
               g.drawString(new StringBuffer().append("需要").append(priceOptions[priceIndex]).append("两").toString(), 70, 175, 20);
               selectAnimation.drawCurrentFrame(g, 90, 115 + priceIndex * 20);
            }
            break;
         }
         // Whole-party layout: member k uses hit point k for its portrait, k+3 and k+6 for bars,
         // k+9 and k+12 for numbers, and 15 for the prompt.
         case 5:
            for (int k = 0; k < playerCount; k++) {
               int memberMaxHp = ((Hero)fighters.elementAt(k)).getStat(2, 3);
               int memberHp = ((Hero)fighters.elementAt(k)).getStat(3, 0);
               int memberMaxMp = ((Hero)fighters.elementAt(k)).getStat(4, 3);
               int memberMp = ((Hero)fighters.elementAt(k)).getStat(5, 0);
               int memberHpWidth = memberHp * 100 / memberMaxHp * hpBarFull.getWidth() / 100;
               int memberMpWidth = memberMp * 100 / memberMaxMp * mpBarFull.getWidth() / 100;
               fighterAnimations[k].drawCurrentFrame(g, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k));
               g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 3), 20);
               g.drawImage(shadowImage, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 6), 20);
               g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 3), memberHpWidth, hpBarFull.getHeight());
               g.drawImage(hpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 3), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 3), 20);
               g.setClip(menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 6), memberMpWidth, mpBarFull.getHeight());
               g.drawImage(mpBarFull, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 6), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 6), 20);
               GameUtil.drawBar(g, barFrame, memberHp, memberMaxHp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 9), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 9), barFrame.getWidth() / 13, barFrame.getHeight());
               GameUtil.drawBar(g, barFrame, memberMp, memberMaxMp, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), k + 12), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), k + 12), barFrame.getWidth() / 13, barFrame.getHeight());
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(promptText, menuX + cursorAnimation.getHitX(cursorAnimation.getCurrentFrameId(), 15), menuY + cursorAnimation.getHitY(cursorAnimation.getCurrentFrameId(), 15) - Config.lineHeight / 2, 17);
            break;
         default:
            break;
      }

      // Floating numbers are drawn last so they stay above the panel and fighters.
      drawEffects(g);
   }

   /**
    * Runs one game step: a queued server call is sent and ends the step; otherwise one message is
    * processed, the UI animations move, the phase logic runs, every fighter's animation advances
    * and hits are settled on their key frames, and the prompt is chosen.
    */
   public final void update() {
      if (pendingServerCall != -1) {
         ((GameMain)game).scriptScreen.handleSmsCommand(new String[]{"sendmsg", new StringBuffer().append("").append(pendingServerCall).toString(), "1", "0", "1"});
         // The code is sent once; later frames see -1 and carry on.
         pendingServerCall = -1;
         return;
      }

      processMessage();
      // After release cursorAnimation is null, and nothing below may run.
      if (cursorAnimation == null) {
         return;
      }

      cursorAnimation.advance();
      // Only the animations the current layout shows are advanced.
      switch (cursorAnimation.getActionIndex()) {
         case 0:
            targetAnimation.advance();
            fighterAnimations[activeFighter].advance();
            break;
         case 1:
            targetAnimation.advance();
            fighterAnimations[activeFighter].advance();
            break;
         case 2:
            fighterAnimations[activeFighter].advance();
            selectAnimation.advance();
            break;
         case 3:
            fighterAnimations[activeFighter].advance();
            selectAnimation.advance();
            break;
         case 4:
            fighterAnimations[activeFighter].advance();
            selectAnimation.advance();
            break;
         case 5:
            for (int i = 0; i < playerCount; i++) {
               fighterAnimations[i].advance();
            }
            break;
         default:
            break;
      }

      // Both labels steer one line: break phaseHandled skips the phase 1 assignment at the end of
      // the block, while break phaseSwitch falls through to it.
      phaseHandled:
      {
         phaseSwitch:
         switch (battlePhase) {
            case 0:
               // On the enemy turn the first enemy that is still active and alive is found; if it
               // is idle it becomes the actor and phase 1 follows, and if it is still busy the
               // frame waits.
               if (enemyTurn) {
                  for (int f = playerCount; f < enemyCount + playerCount; f++) {
                     Hero hero;
                     if ((hero = (Hero)fighters.elementAt(f)).active && !hero.dead) {
                        if (hero.state == 0) {
                           activeFighter = f;
                           break phaseSwitch;
                        }
                        break;
                     }
                  }
               }
               break phaseHandled;
            case 1:
               // An enemy cycles through its skillSlots with actionStep wrapping at the end; slots
               // {0, 5} give attack, skill 5, attack, and so on.
               if (enemyTurn) {
                  Hero hero;
                  if ((hero = (Hero)fighters.elementAt(activeFighter)).actionStep >= hero.skillSlots.length) {
                     hero.actionStep = 0;
                  }

                  // 0 is a plain attack, anything else the id of a skill
                  if (hero.skillSlots[hero.actionStep] == 0) {
                     battlePhase = 2;
                  } else if (hero.skillSlots[hero.actionStep] != 0) {
                     battlePhase = 3;
                     selectedSkill = hero.skillSlots[hero.actionStep];
                  }

                  hero.actionStep++;
               }
               break phaseHandled;
            case 2:
               // The enemy picks random members until it finds a living one, then walks to 20
               // pixels left of and above that slot.
               if (enemyTurn && !actionLocked) {
                  boolean valid = false;

                  while (!valid) {
                     targetIndex = GameUtil.randomInt(playerCount);
                     if (!((Hero)fighters.elementAt(targetIndex)).dead) {
                        valid = true;
                     }
                  }

                  Hero hero;
                  (hero = (Hero)fighters.elementAt(activeFighter)).setPosition(playerSlots[playerCount - 1][targetIndex << 1] - 20, playerSlots[playerCount - 1][(targetIndex << 1) + 1] - 20);
                  hero.setState(1);
                  hero.active = false;
                  // Both frame markers reset so the new animation's first key frame counts.
                  lastHitFrame = -1;
                  lastFlashFrame = -1;
                  actionLocked = true;
               }
               break phaseHandled;
            case 3:
               // An enemy cast loads the skill animation from /ani/<requirements[1]>.sp2 and picks
               // a target by type: 20 a random enemy, 22 the first dead enemy else a random one,
               // 24 a random living member. Types 20 and 22 store full indexes.
               if (enemyTurn && !actionLocked) {
                  Hero hero;
                  (hero = (Hero)fighters.elementAt(activeFighter)).setState(2);
                  hero.active = false;
                  lastHitFrame = -1;
                  lastFlashFrame = -1;
                  actionLocked = true;
                  skillInUse = true;
                  Goods skill = GameData.getItem(selectedSkill);
                  skillAnimation = new SpriteAnimation(new StringBuffer().append("/ani/").append(skill.requirements[1]).append(".sp2").toString(), new StringBuffer().append("/ani/").append(GameUtil.formatKey(String.valueOf(skill.requirements[1]))).toString(), true);
                  if (skill.type == 20) {
                     targetIndex = GameUtil.randomInt(enemyCount) + playerCount;
                  } else if (skill.type == 22) {
                     for (int i = playerCount; i < enemyCount + playerCount; i++) {
                        if (((Hero)fighters.elementAt(i)).dead) {
                           targetIndex = i;
                           break;
                        }

                        if (i == enemyCount + playerCount - 1) {
                           targetIndex = GameUtil.randomInt(enemyCount) + playerCount;
                        }
                     }
                  } else if (skill.type == 24) {
                     boolean valid = false;

                     while (!valid) {
                        targetIndex = GameUtil.randomInt(playerCount);
                        if (!((Hero)fighters.elementAt(targetIndex)).dead) {
                           valid = true;
                        }
                     }
                  }
               }

               // While the party picks a skill target, only the marker animates.
               if (!enemyTurn && !actionLocked && !itemInUse) {
                  targetAnimation.advance();
               }
               break phaseHandled;
            case 4:
               if (!enemyTurn && !actionLocked && !itemInUse) {
                  targetAnimation.advance();
                  break phaseHandled;
               }

               // On each new frame of the item animation that has secondary parts, the item takes
               // effect once: applyGoods on the target or every member, plus floating numbers for
               // requirements[2] and requirements[3] when they are not 0.
               if (itemInUse && !enemyTurn && actionLocked && skillAnimation != null) {
                  if (skillAnimation.getSecondaryPartCount((byte)skillAnimation.getCurrentFrameId()) != 0 && lastHitFrame != skillAnimation.getFrameIndex()) {
                     lastHitFrame = skillAnimation.getFrameIndex();
                     Goods goods;
                     switch ((goods = (Goods)this.itemList.elementAt(selectedItem)).type) {
                        case 0:
                        case 2: {
                           Hero hero;
                           (hero = (Hero)fighters.elementAt(targetIndex)).applyGoods(goods);
                           if (goods.requirements[2] != 0) {
                              effects.addElement(new Effect(goods.requirements[2], hero.posX, hero.posY, (byte)0, (byte)0));
                           }

                           if (goods.requirements[3] != 0) {
                              effects.addElement(new Effect(goods.requirements[3], hero.posX, hero.posY, (byte)1, (byte)8));
                           }
                           break;
                        }
                        case 1:
                        case 3:
                        case 6:
                           for (int i = 0; i < playerCount; i++) {
                              Hero hero;
                              (hero = (Hero)fighters.elementAt(i)).applyGoods(goods);
                              if (goods.requirements[2] != 0) {
                                 effects.addElement(new Effect(goods.requirements[2], hero.posX, hero.posY, (byte)0, (byte)0));
                              }

                              if (goods.requirements[3] != 0) {
                                 effects.addElement(new Effect(goods.requirements[3], hero.posX, hero.posY, (byte)1, (byte)8));
                              }
                           }
                           break;
                        case 5:
                        case 7:
                           break;
                        default:
                           break;
                     }
                  }

                  // The item animation advances here, because the user is not put in state 2 and
                  // the fighter loop below will not advance it.
                  skillAnimation.advance();
               }
               break phaseHandled;
            case 5:
               // Phase 5 reads the purchase call's result once the script is idle and no payment
               // is pending: result 1 adds fightShop[0] money, otherwise the message depends on
               // scriptScreen.initState. Keys are released afterwards.
               if (((GameMain)game).scriptScreen.busyDepth <= 1 && pendingAction && !((GameMain)game).scriptScreen.payPending) {
                  pendingAction = false;
                  if (((GameMain)game).scriptScreen.branchResult == 1) {
                     ((GameMain)game).scriptScreen.money += ((GameMain)game).scene.fightShop[0];
                     ((GameMain)game).statusPanel.checkGroup(1, ((GameMain)game).scriptScreen.money);
                     messages.addElement(new String[]{"info", new StringBuffer().append("得到").append(((GameMain)game).scene.fightShop[0]).append("两！").toString()});
                  } else if (((GameMain)game).scriptScreen.initState == 0) {
                     messages.addElement(new String[]{"info", "短信功能尚未开启！"});
                  } else {
                     messages.addElement(new String[]{"info", "短信未发送！"});
                  }

                  awaitingReply = false;
               }
               break phaseHandled;
            case 6: {
               // After a successful escape update stops here each frame, while processMessage
               // above still runs the queued exit.
               if (escaped) {
                  return;
               }

               int roll = GameUtil.randomInt(100);
               // Escape succeeds when GameUtil.escapeChance exceeds the roll; success queues the
               // notice and the exit and hands result 0 to the script.
               if (GameUtil.escapeChance > roll) {
                  statusText = "逃跑成功！";
                  messages.addElement(new String[]{"info", statusText});
                  messages.addElement(new String[]{"ExitFight"});
                  ((GameMain)game).scriptScreen.branchResult = 0;
                  escaped = true;
                  break phaseHandled;
               }

               ((Hero)fighters.elementAt(activeFighter)).active = false;
               // A failed escape costs the chosen member's action; the enemies' turn starts only
               // if no member can still act.
               enemyTurn = true;

               for (int i = 0; i < playerCount; i++) {
                  Hero hero;
                  if ((hero = (Hero)fighters.elementAt(i)).active && !hero.dead) {
                     enemyTurn = false;
                     break;
                  }
               }

               if (enemyTurn) {
                  for (int i = playerCount; i < enemyCount + playerCount; i++) {
                     Hero hero;
                     if (!(hero = (Hero)fighters.elementAt(i)).dead) {
                        hero.active = true;
                     }
                  }

                  for (int i = 0; i < playerCount; i++) {
                     if (((Hero)fighters.elementAt(i)).active) {
                        activeFighter = i;
                        break;
                     }
                  }

                  targetIndex = 0;
                  battlePhase = 0;
                  cursorAnimation.setActionIndex(5);

                  for (int i = 0; i < playerCount; i++) {
                     fighterAnimations[i].setActionIndex(1);
                  }
               } else {
                  battlePhase = 0;
                  cursorAnimation.setActionIndex(0);
               }

               statusText = "逃跑失败！";
               messages.addElement(new String[]{"info", statusText});
               break phaseHandled;
            }
            // Victory: every enemy is forced dead in state 4 on each frame, and rewards wait until
            // any flash and floating numbers are gone and the script is idle.
            case 7: {
               for (int f = playerCount; f < playerCount + enemyCount; f++) {
                  Hero hero;
                  (hero = (Hero)fighters.elementAt(f)).dead = true;
                  hero.setState(4);
               }

               if (effectState == -1 && firstVictory && effects.size() == 0 && ((GameMain)game).scriptScreen.busyDepth <= 1) {
                  firstVictory = false;
                  int exp = 0;
                  int gold = 0;
                  int[] drops = new int[20];
                  int dropCount = 0;

                  // Experience (stat 1) and gold (stat 11) are summed over all enemies, and drops
                  // are rolled per enemy.
                  for (int f = playerCount; f < playerCount + enemyCount; f++) {
                     Hero enemy = (Hero)fighters.elementAt(f);
                     exp += enemy.getStat(1, 0);
                     gold += enemy.getStat(11, 0);
                     if (enemy.dropTable != null) {
                        // pairs of item id and drop chance in percent
                        for (int k = 0; k < enemy.dropTable.length / 2; k++) {
                           // A drop chance of 25 succeeds on rolls below 25; drops holds at most
                           // 20 entries.
                           if (GameUtil.randomInt(100) < enemy.dropTable[(k << 1) + 1]) {
                              drops[dropCount] = enemy.dropTable[k << 1];
                              dropCount++;
                           }
                        }
                     }
                  }

                  // The script's bonus switches multiply the totals by its factors before they are
                  // shared.
                  if (((GameMain)game).scriptScreen.expBonusOn) {
                     exp *= ((GameMain)game).scriptScreen.bonusFactors[1];
                  }

                  if (((GameMain)game).scriptScreen.goldBonusOn) {
                     gold *= ((GameMain)game).scriptScreen.bonusFactors[0];
                  }

                  for (int k = 0; k < playerCount; k++) {
                     Hero hero;
                     if (!(hero = (Hero)fighters.elementAt(k)).dead) {
                        boolean leveledUp = false;
                        boolean capped = false;
                        // Each living member gets the full exp only while below both the script's
                        // current level cap and GameUtil.maxLevel; otherwise it is marked capped,
                        // with a notice at the script cap.
                        if (hero.getStat(0, 0) < ((GameMain)game).scriptScreen.levelCaps[((GameMain)game).scriptScreen.levelCapIndex]) {
                           if (hero.getStat(0, 0) < GameUtil.maxLevel) {
                              hero.setStat(1, 0, exp, false);
                           } else {
                              capped = true;
                           }
                        } else {
                           capped = true;
                           messages.addElement(new String[]{"info", new StringBuffer().append(hero.name).append("\\n到达等级上限，请开启！").toString(), "30", "1"});
                        }

                        // Levels are gained while stat 1 reaches thresholds[level]; levelUp gets
                        // the surplus, so 130 exp against a threshold of 100 passes 30, and each
                        // gained level refills HP and MP to their maximum.
                        while (true) {
                           int level = hero.getStat(0, 0);
                           int needed = GameConstants.thresholds[level];
                           if (hero.getStat(1, 0) < needed) {
                              break;
                           }

                           if (!((GameMain)game).scriptScreen.levelUp(hero, hero.getStat(1, 0) - needed) && ((GameMain)game).scriptScreen.levelCaps.length - 1 > ((GameMain)game).scriptScreen.levelCapIndex) {
                              messages.addElement(new String[]{"info", new StringBuffer().append(hero.name).append("\\n到达等级上限，请开启！").toString(), "30", "1"});
                              capped = true;
                              continue;
                           }

                           hero.setStat(3, 0, hero.getStat(2, 3), true);
                           hero.setStat(5, 0, hero.getStat(4, 3), true);
                           leveledUp = true;
                        }

                        // The exp notice is shown unless the member was capped without gaining a
                        // level.
                        if (!capped || leveledUp) {
                           messages.addElement(new String[]{"info", new StringBuffer().append(hero.name).append("\\n获得经验：").append(exp).toString(), "30", "1"});
                        }

                        if (leveledUp) {
                           messages.addElement(new String[]{"info", new StringBuffer().append(hero.name).append("\\n等级提升到：").append(hero.getStat(0, 0)).toString(), "30", "1"});
                        }
                     }
                  }

                  messages.addElement(new String[]{"info", new StringBuffer().append("获得金钱：").append(gold).toString(), "30", "1"});
                  ((GameMain)game).scriptScreen.money += gold;
                  ((GameMain)game).statusPanel.checkGroup(1, ((GameMain)game).scriptScreen.money);

                  // Id 0 marks an unused drop slot; each real drop is announced and added one at a
                  // time.
                  for (int k = 0; k < drops.length; k++) {
                     if (drops[k] != 0) {
                        messages.addElement(new String[]{"info", new StringBuffer().append("获得物品：").append(GameData.getItem(drops[k]).name).toString(), "30", "1"});
                        GameData.addGoods(drops[k], 1);
                     }
                  }

                  ((GameMain)game).scriptScreen.branchResult = 1;
                  // Result 1 goes to the script before the exit is queued.
                  messages.addElement(new String[]{"ExitFight"});
               }
               break phaseHandled;
            }
            case 8:
               // Phase 8 waits for call 20's result once the script is idle: result 1 restores the
               // party through setPartyHpMp(-1, -1), revives and reactivates every member and
               // returns to phase 0; any other result shows a notice and shuts the game down.
               if (pendingAction && canFlee && ((GameMain)game).scriptScreen.busyDepth <= 1 && !((GameMain)game).scriptScreen.payPending) {
                  pendingAction = false;
                  if (((GameMain)game).scriptScreen.branchResult == 1) {
                     ((GameMain)game).scriptScreen.setPartyHpMp(-1, -1);

                     for (int i = 0; i < playerCount; i++) {
                        Hero hero;
                        (hero = (Hero)fighters.elementAt(i)).setState(0);
                        hero.active = true;
                        hero.dead = false;
                        fighterAnimations[i].setActionIndex(0);
                     }

                     cursorAnimation.setActionIndex(0);
                     activeFighter = 0;
                     battlePhase = 0;
                     messages.addElement(new String[]{"info", "短信发送成功！", "30", "1"});
                  } else {
                     messages.addElement(new String[]{"info", "短信未发送\\n游戏即将退出", "30", "1"});
                     game.audio.stop();
                     ((GameMain)game).shutdown();
                  }
               }
               break phaseHandled;
            case 9:
               // Phase 9 waits for call 22's result: result 1 queues ChangeGS 7, adds 10000 money
               // and starts flash row 2; any other result breaks to the phase 1 line below.
               if (((GameMain)game).scriptScreen.busyDepth <= 1 && pendingAction && !((GameMain)game).scriptScreen.payPending) {
                  pendingAction = false;
                  if (((GameMain)game).scriptScreen.branchResult != 1) {
                     break phaseSwitch;
                  }

                  messages.addElement(new String[]{"ChangeGS", "7"});
                  ((GameMain)game).scriptScreen.money += 10000;
                  ((GameMain)game).statusPanel.checkGroup(1, ((GameMain)game).scriptScreen.money);
                  messages.addElement(new String[]{"info", "得到10000两！", "30", "1"});
                  effectState = 2;
                  cursorAnimation.setActionIndex(0);
               }
               break phaseHandled;
            default:
               break phaseHandled;
         }

         // an enemy is ready to act, or the purchase got no reply: go on with the command phase
         battlePhase = 1;
      }

      // Every fighter's animation advances once per step according to its state, and hits are
      // applied here rather than in render.
      for (int i = 0; i < fighters.size(); i++) {
         Hero hero;
         switch ((hero = (Hero)fighters.elementAt(i)).state) {
            case 0:
               hero.animation.advance();
               break;
            case 1:
               // A hit lands on each new frame of the attack animation that has secondary parts,
               // once per frame index, so a two-hit animation deals two hits.
               if (hero.animation.getSecondaryPartCount((byte)hero.animation.getCurrentFrameId()) != 0 && lastHitFrame != hero.animation.getFrameIndex()) {
                  lastHitFrame = hero.animation.getFrameIndex();
                  Hero target;
                  // An enemy's targetIndex is a party index, while the party's is enemy-relative
                  // and needs playerCount added.
                  if (hero.isEnemy) {
                     target = (Hero)fighters.elementAt(targetIndex);
                  } else {
                     target = (Hero)fighters.elementAt(playerCount + targetIndex);
                  }

                  // takeAttack returns the damage shown; at HP of zero or less the target dies,
                  // otherwise it plays its hit reaction.
                  int damage = target.takeAttack(hero);
                  if (target.getStat(3, 0) <= 0) {
                     target.dead = true;
                     target.setState(4);
                  } else {
                     target.setState(3);
                  }

                  short sx;
                  short sy;
                  if (target.isEnemy) {
                     sx = enemySlots[enemyCount - 1][targetIndex << 1];
                     sy = enemySlots[enemyCount - 1][(targetIndex << 1) + 1];
                  } else {
                     sx = playerSlots[playerCount - 1][targetIndex << 1];
                     sy = playerSlots[playerCount - 1][(targetIndex << 1) + 1];
                  }

                  // The number appears over the target's slot.
                  effects.addElement(new Effect(damage, sx, sy, (byte)0, (byte)0));
               }

               hero.animation.advance();
               break;
            case 2:
               if (skillInUse && actionLocked && skillAnimation != null) {
                  // A frame with tertiary parts starts a flash whose row is the part count minus
                  // one, so a count of 3 plays row 2, once per frame index.
                  if (lastFlashFrame != skillAnimation.getFrameIndex() && skillAnimation.getTertiaryPartCount((byte)skillAnimation.getCurrentFrameId()) != 0) {
                     lastFlashFrame = skillAnimation.getFrameIndex();
                     effectState = (byte)(skillAnimation.getTertiaryPartCount((byte)skillAnimation.getCurrentFrameId()) - 1);
                  }

                  // The skill takes effect once on each new frame with secondary parts, and
                  // takeSkill returns the number shown.
                  if (skillAnimation.getSecondaryPartCount((byte)skillAnimation.getCurrentFrameId()) != 0 && lastHitFrame != skillAnimation.getFrameIndex()) {
                     lastHitFrame = skillAnimation.getFrameIndex();
                     // Enemy skills use the mirrored sides: 20 and 22 hit the fighter at the full
                     // targetIndex, 21, 23 and 26 every living enemy, 24 one member, and 25 and 27
                     // every living member.
                     if (hero.isEnemy) {
                        Goods skill;
                        switch ((skill = GameData.getItem(selectedSkill)).type) {
                           case 20:
                           case 22: {
                              Hero target;
                              int amount = (target = (Hero)fighters.elementAt(targetIndex)).takeSkill(hero, skill);
                              effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                              break;
                           }
                           case 21:
                           case 23:
                           case 26:
                              for (int k = playerCount; k < playerCount + enemyCount; k++) {
                                 Hero target;
                                 if (!(target = (Hero)fighters.elementAt(k)).dead) {
                                    int amount = target.takeSkill(hero, skill);
                                    effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                                 }
                              }
                              break;
                           case 24: {
                              Hero target;
                              int amount = (target = (Hero)fighters.elementAt(targetIndex)).takeSkill(hero, skill);
                              effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                              break;
                           }
                           case 25:
                           case 27:
                              for (int k = 0; k < playerCount; k++) {
                                 Hero target;
                                 if (!(target = (Hero)fighters.elementAt(k)).dead) {
                                    int amount = target.takeSkill(hero, skill);
                                    effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     } else {
                        // Party skills: 20 and 22 affect the member at targetIndex, 21, 23 and 26
                        // every living member, 24 the enemy at playerCount + targetIndex, and 25
                        // and 27 every living enemy.
                        Goods skill;
                        switch ((skill = (Goods)this.itemList.elementAt(selectedSkill)).type) {
                           case 20:
                           case 22: {
                              Hero target;
                              int amount = (target = (Hero)fighters.elementAt(targetIndex)).takeSkill(hero, skill);
                              effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                              break;
                           }
                           case 21:
                           case 23:
                           case 26:
                              for (int k = 0; k < playerCount; k++) {
                                 Hero target;
                                 if (!(target = (Hero)fighters.elementAt(k)).dead) {
                                    int amount = target.takeSkill(hero, skill);
                                    effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                                 }
                              }
                              break;
                           case 24: {
                              Hero target;
                              int amount = (target = (Hero)fighters.elementAt(playerCount + targetIndex)).takeSkill(hero, skill);
                              effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                              break;
                           }
                           case 25:
                           case 27:
                              for (int k = 0; k < enemyCount; k++) {
                                 Hero target;
                                 if (!(target = (Hero)fighters.elementAt(playerCount + k)).dead) {
                                    int amount = target.takeSkill(hero, skill);
                                    effects.addElement(new Effect(amount, target.posX, target.posY, (byte)0, (byte)8));
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }
               }

               // The skill animation advances inside the caster's state 2 branch, so it moves one
               // frame per step while a fighter casts.
               if (skillAnimation != null) {
                  skillAnimation.advance();
               }

               hero.animation.advance();
               break;
            case 3:
               hero.animation.advance();
               break;
            case 4:
               hero.animation.advance();
               break;
            default:
               break;
         }
      }

      // The first matching pair of layout and phase picks the prompt; when nothing matches, the
      // previous prompt stays.
      if (cursorAnimation.getActionIndex() == 0 && battlePhase == 0) {
         promptText = "请选择行动主角";
      } else if (cursorAnimation.getActionIndex() == 1 && battlePhase == 1) {
         promptText = "请选择行动命令";
      } else if (cursorAnimation.getActionIndex() == 0 && battlePhase == 2) {
         promptText = "请选择攻击对象";
      } else if (cursorAnimation.getActionIndex() == 2 && battlePhase == 3 && selectedSkill == -1 && !skillInUse) {
         promptText = "请选择使用技能";
      } else if (cursorAnimation.getActionIndex() == 5 && battlePhase == 3 && selectedSkill != -1 && !skillInUse) {
         promptText = "请选择使用对象";
      } else if (cursorAnimation.getActionIndex() == 5 && battlePhase == 3 && selectedSkill != -1 && skillInUse) {
         promptText = "技能施展中";
      } else if (cursorAnimation.getActionIndex() == 3 && battlePhase == 4 && selectedItem == -1 && !itemInUse) {
         promptText = "请选择使用物品";
      } else if (cursorAnimation.getActionIndex() == 5 && battlePhase == 4 && selectedItem != -1 && !itemInUse) {
         promptText = "请选择使用对象";
      } else if (cursorAnimation.getActionIndex() == 5 && battlePhase == 4 && selectedItem != -1 && itemInUse) {
         promptText = "物品使用中";
      } else if (cursorAnimation.getActionIndex() == 4 && battlePhase == 5) {
         promptText = "购买商品";
      } else if (battlePhase == 7) {
         promptText = "战斗胜利";
      } else if (cursorAnimation.getActionIndex() == 5 && enemyTurn) {
         promptText = "敌人行动中";
      }
   }

   /**
    * Routes a key through the current phase; keys are ignored while an action plays, during the
    * enemy turn, while the script is busy or while a purchase reply is awaited. Confirm is -6 or
    * FIRE (8), back is -7, and the Canvas game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5 move.
    */
   public final void handleKey(int code) {
      if (!actionLocked && !enemyTurn && ((GameMain)game).scriptScreen.busyDepth <= 1 && !awaitingReply) {
         int action = toGameKey(code);
         switch (battlePhase) {
            case 0:
               switch (action) {
                  case -6:
                  case 8: {
                     Hero hero;
                     // Only an active, living member can open the command menu; otherwise a notice
                     // is queued.
                     if ((hero = (Hero)fighters.elementAt(activeFighter)).active && !hero.dead) {
                        battlePhase = 1;
                        menuCursor = 0;
                        cursorAnimation.setActionIndex(1);
                        break;
                     }

                     statusText = "无法行动！";
                     messages.addElement(new String[]{"info", statusText});
                     return;
                  }
                  case 2:
                     // LEFT and RIGHT cycle members with wrap-around; with three members, LEFT
                     // from 0 goes to 2.
                     if (--activeFighter < 0) {
                        activeFighter = playerCount - 1;
                        return;
                     }
                     break;
                  case 5:
                     if (++activeFighter > playerCount - 1) {
                        activeFighter = 0;
                        return;
                     }
                     break;
                  default:
                     break;
               }
               return;
            case 1:
               // the five commands sit on a cross around the attack entry
               if (menuCursor == 0) {
                  switch (action) {
                     case 1:
                        menuCursor = 4;
                        break;
                     case 2:
                        menuCursor = 3;
                        break;
                     case 5:
                        menuCursor = 1;
                        break;
                     case 6:
                        menuCursor = 2;
                        break;
                     default:
                        break;
                  }
               } else if (menuCursor == 1) {
                  switch (action) {
                     case 1:
                        menuCursor = 4;
                        break;
                     case 2:
                        menuCursor = 0;
                        break;
                     case 6:
                        menuCursor = 2;
                        break;
                     default:
                        break;
                  }
               } else if (menuCursor == 2) {
                  switch (action) {
                     case 1:
                        menuCursor = 0;
                        break;
                     case 2:
                        menuCursor = 3;
                        break;
                     case 5:
                        menuCursor = 1;
                        break;
                     default:
                        break;
                  }
               } else if (menuCursor == 3) {
                  switch (action) {
                     case 1:
                        menuCursor = 4;
                        break;
                     case 5:
                        menuCursor = 0;
                        break;
                     case 6:
                        menuCursor = 2;
                        break;
                     default:
                        break;
                  }
               } else if (menuCursor == 4) {
                  switch (action) {
                     case 2:
                        menuCursor = 3;
                        break;
                     case 5:
                        menuCursor = 1;
                        break;
                     case 6:
                        menuCursor = 0;
                        break;
                     default:
                        break;
                  }
               }

               switch (action) {
                  // Back returns to choosing a member.
                  case -7:
                     battlePhase = 0;
                     cursorAnimation.setActionIndex(0);
                     break;
                  case -6:
                  case 8:
                     if (menuCursor == 0) {
                        // Attack starts on the first living enemy, stored as an enemy-relative
                        // index.
                        for (int f = playerCount; f < enemyCount + playerCount; f++) {
                           if (!((Hero)fighters.elementAt(f)).dead) {
                              targetIndex = f - playerCount;
                              break;
                           }
                        }

                        battlePhase = 2;
                        cursorAnimation.setActionIndex(0);
                        return;
                     }

                     if (menuCursor == 1) {
                        battlePhase = 3;
                        selectedSkill = -1;
                        cursorAnimation.setActionIndex(2);
                        // The skill list is filled from the member's skillSlots and starts at the
                        // top.
                        GameData.fillItemsByIds(((Hero)fighters.elementAt(activeFighter)).skillSlots, itemList, 0);
                        listPage = 0;
                        listScroll = 0;
                        return;
                     }

                     if (menuCursor == 2) {
                        battlePhase = 4;
                        cursorAnimation.setActionIndex(3);
                        // The item list holds goods of types 0 to 7.
                        GameData.collectGoodsByType(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
                        listPage = 0;
                        listScroll = 0;
                        selectedItem = -1;
                        return;
                     }

                     if (menuCursor == 3) {
                        battlePhase = 5;
                        cursorAnimation.setActionIndex(4);
                        itemList.removeAllElements();

                        // Shop entries come from fightShop starting at index 1; phase 5 uses
                        // fightShop[0] as the money amount granted.
                        for (int i = 1; i < ((GameMain)game).scene.fightShop.length; i++) {
                           itemList.addElement(GameData.getItem(((GameMain)game).scene.fightShop[i]));
                        }

                        listPage = 0;
                        listScroll = 0;
                        selectedItem = -1;
                        buyDialogOpen = false;
                        return;
                     }

                     // The last command works only with canFlee set; it queues call 22 and waits
                     // in phase 9.
                     if (menuCursor == 4 && canFlee) {
                        battlePhase = 9;
                        pendingAction = true;
                        pendingServerCall = 22;
                        return;
                     }
                     break;
                  default:
                     break;
               }
               return;
            case 2:
               switch (action) {
                  case -7:
                     battlePhase = 1;
                     cursorAnimation.setActionIndex(1);
                     return;
                  case -6:
                  case 8: {
                     // A dead enemy is refused as the attack target.
                     if (((Hero)fighters.elementAt(targetIndex + playerCount)).dead) {
                        statusText = "无效目标！";
                        messages.addElement(new String[]{"info", statusText});
                        return;
                     }

                     Hero hero;
                     // The attack starts only from idle; the member walks to 20 pixels right of
                     // and below the enemy's slot.
                     if ((hero = (Hero)fighters.elementAt(activeFighter)).state == 0) {
                        hero.setPosition(enemySlots[enemyCount - 1][targetIndex << 1] + 20, enemySlots[enemyCount - 1][(targetIndex << 1) + 1] + 20);
                        hero.setState(1);
                        hero.active = false;
                        lastHitFrame = -1;
                        lastFlashFrame = -1;
                        actionLocked = true;
                     }
                     break;
                  }
                  case 2:
                     // LEFT steps to the next enemy and RIGHT to the previous, both with
                     // wrap-around.
                     if (++targetIndex > enemyCount - 1) {
                        targetIndex = 0;
                        return;
                     }
                     break;
                  case 5:
                     if (--targetIndex < 0) {
                        targetIndex = enemyCount - 1;
                        return;
                     }
                     break;
                  default:
                     break;
               }
               return;
            case 3:
               // Browsing the skill list: with an empty list only back works.
               if (selectedSkill == -1 && !skillInUse) {
                  if (itemList.size() == 0) {
                     switch (action) {
                        case -7:
                           cursorAnimation.setActionIndex(1);
                           battlePhase = 1;
                           break;
                        default:
                           break;
                     }
                     return;
                  }

                  switch (action) {
                     case -7:
                        cursorAnimation.setActionIndex(1);
                        battlePhase = 1;
                        return;
                     case -6:
                     case 8: {
                        Goods goods = (Goods)itemList.elementAt(listScroll + listPage);
                        Hero hero = (Hero)fighters.elementAt(activeFighter);
                        // requirements[2] is the cost compared with current MP (stat 5).
                        if (goods.requirements[2] > hero.getStat(5, 0)) {
                           statusText = "法力值不足！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        selectedSkill = listScroll + listPage;
                        cursorAnimation.setActionIndex(5);

                        for (int i = 0; i < playerCount; i++) {
                           fighterAnimations[i].setActionIndex(1);
                        }

                        Goods skill;
                        // Types 20 and 22 start on the first active, living member, type 24 on the
                        // first living enemy, and other types need no target.
                        if ((skill = (Goods)itemList.elementAt(selectedSkill)).type != 20 && skill.type != 22) {
                           if (skill.type == 24) {
                              for (int f = playerCount; f < enemyCount + playerCount; f++) {
                                 if (!((Hero)fighters.elementAt(f)).dead) {
                                    targetIndex = f - playerCount;
                                    return;
                                 }
                              }
                           }
                           break;
                        }

                        for (int i = 0; i < playerCount; i++) {
                           Hero member;
                           if ((member = (Hero)fighters.elementAt(i)).active && !member.dead) {
                              targetIndex = i;
                              return;
                           }
                        }
                        break;
                     }
                     case 1:
                        // UP pages back when the highlight is at the top and rows are hidden
                        // above, otherwise it moves the highlight, never below 0; textScroll -20
                        // restarts the new description.
                        if (listScroll == 0 && listPage > 0) {
                           listPage--;
                        } else {
                           listScroll = --listScroll < 0 ? 0 : listScroll;
                        }

                        textScroll = -20;
                        return;
                     case 6: {
                        // lastIdx is the last visible row; a 80-pixel box gives 4 rows and lastIdx
                        // 3. DOWN at that row with more below pages forward, otherwise the
                        // highlight moves, clamped to the window or to the end of a short list.
                        int lastIdx = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20 - 1;
                        if (listScroll == lastIdx && listPage + listScroll < itemList.size() - 1) {
                           listPage++;
                        } else if (itemList.size() > lastIdx) {
                           listScroll = ++listScroll > lastIdx ? lastIdx : listScroll;
                        } else {
                           listScroll = ++listScroll > itemList.size() - 1 ? itemList.size() - 1 : listScroll;
                        }

                        textScroll = -20;
                        return;
                     }
                     default:
                        break;
                  }
                  return;
               }

               if (selectedSkill != -1 && !skillInUse) {
                  Goods goods;
                  // A skill is chosen; types other than 20 and 22 need an enemy target (24) or
                  // none.
                  if ((goods = (Goods)itemList.elementAt(selectedSkill)).type != 20 && goods.type != 22) {
                     if (goods.type == 24) {
                        switch (action) {
                           case 2:
                              // For type 24, LEFT and RIGHT cycle enemies with wrap-around.
                              if (++targetIndex > enemyCount - 1) {
                                 targetIndex = 0;
                              }
                              break;
                           case 5:
                              if (--targetIndex < 0) {
                                 targetIndex = enemyCount - 1;
                              }
                              break;
                           default:
                              break;
                        }

                        switch (action) {
                           case -7:
                              selectedSkill = -1;
                              cursorAnimation.setActionIndex(2);

                              for (int i = 0; i < playerCount; i++) {
                                 fighterAnimations[i].setActionIndex(0);
                              }
                              break;
                           case -6:
                           case 8: {
                              // A dead enemy is refused; on confirm the cost is passed negated to
                              // setStat on MP, the caster enters state 2 and the animation loads
                              // from requirements[1].
                              if (((Hero)fighters.elementAt(targetIndex + playerCount)).dead) {
                                 statusText = "无效目标！";
                                 messages.addElement(new String[]{"info", statusText});
                                 return;
                              }

                              Hero hero;
                              (hero = (Hero)fighters.elementAt(activeFighter)).setStat(5, 0, -goods.requirements[2], false);
                              hero.setState(2);
                              hero.active = false;
                              lastHitFrame = -1;
                              lastFlashFrame = -1;
                              actionLocked = true;
                              skillAnimation = new SpriteAnimation(new StringBuffer().append("/ani/").append(goods.requirements[1]).append(".sp2").toString(), new StringBuffer().append("/ani/").append(GameUtil.formatKey(String.valueOf(goods.requirements[1]))).toString(), true);
                              skillInUse = true;
                              break;
                           }
                           default:
                              break;
                        }
                        return;
                     }

                     // Types that need no target cast straight away on confirm.
                     switch (action) {
                        case -7:
                           selectedSkill = -1;
                           cursorAnimation.setActionIndex(2);

                           for (int i = 0; i < playerCount; i++) {
                              fighterAnimations[i].setActionIndex(0);
                           }
                           break;
                        case -6:
                        case 8: {
                           Hero hero;
                           (hero = (Hero)fighters.elementAt(activeFighter)).setStat(5, 0, -goods.requirements[2], false);
                           hero.setState(2);
                           hero.active = false;
                           lastHitFrame = -1;
                           lastFlashFrame = -1;
                           actionLocked = true;
                           skillAnimation = new SpriteAnimation(new StringBuffer().append("/ani/").append(goods.requirements[1]).append(".sp2").toString(), new StringBuffer().append("/ani/").append(GameUtil.formatKey(String.valueOf(goods.requirements[1]))).toString(), true);
                           skillInUse = true;
                           break;
                        }
                        default:
                           break;
                     }
                     return;
                  }

                  // Types 20 and 22 cycle through members with wrap-around before casting.
                  switch (action) {
                     case 2:
                        if (++targetIndex > playerCount - 1) {
                           targetIndex = 0;
                        }
                        break;
                     case 5:
                        if (--targetIndex < 0) {
                           targetIndex = playerCount - 1;
                        }
                        break;
                     default:
                        break;
                  }

                  switch (action) {
                     case -7:
                        selectedSkill = -1;
                        cursorAnimation.setActionIndex(2);

                        for (int i = 0; i < playerCount; i++) {
                           fighterAnimations[i].setActionIndex(0);
                        }
                        break;
                     case -6:
                     case 8: {
                        Hero hero;
                        (hero = (Hero)fighters.elementAt(activeFighter)).setStat(5, 0, -goods.requirements[2], false);
                        hero.setState(2);
                        hero.active = false;
                        lastHitFrame = -1;
                        lastFlashFrame = -1;
                        actionLocked = true;
                        skillAnimation = new SpriteAnimation(new StringBuffer().append("/ani/").append(goods.requirements[1]).append(".sp2").toString(), new StringBuffer().append("/ani/").append(GameUtil.formatKey(String.valueOf(goods.requirements[1]))).toString(), true);
                        skillInUse = true;
                        break;
                     }
                     default:
                        break;
                  }
                  return;
               }
               break;
            case 4:
               // Browsing the item list works like the skill list; confirm picks the entry, starts
               // types 0 and 2 on the first active, living member and switches to the whole-party
               // layout.
               if (selectedItem == -1 && !itemInUse) {
                  if (itemList.size() == 0) {
                     switch (action) {
                        case -7:
                           cursorAnimation.setActionIndex(1);
                           battlePhase = 1;
                           break;
                        default:
                           break;
                     }
                     return;
                  }

                  switch (action) {
                     case -7:
                        cursorAnimation.setActionIndex(1);
                        battlePhase = 1;
                        return;
                     case -6:
                     case 8: {
                        selectedItem = listPage + listScroll;
                        Goods goods;
                        if ((goods = (Goods)itemList.elementAt(selectedItem)).type == 0 || goods.type == 2) {
                           for (int i = 0; i < playerCount; i++) {
                              Hero hero;
                              if ((hero = (Hero)fighters.elementAt(i)).active && !hero.dead) {
                                 targetIndex = i;
                                 break;
                              }
                           }
                        }

                        cursorAnimation.setActionIndex(5);

                        for (int i = 0; i < playerCount; i++) {
                           fighterAnimations[i].setActionIndex(1);
                        }
                        break;
                     }
                     case 1:
                        if (listScroll == 0 && listPage > 0) {
                           listPage--;
                        } else {
                           listScroll = --listScroll < 0 ? 0 : listScroll;
                        }

                        textScroll = -20;
                        return;
                     case 6: {
                        int lastIdx = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20 - 1;
                        if (itemList.size() > lastIdx) {
                           if (listScroll == lastIdx && listPage + listScroll < itemList.size() - 1) {
                              listPage++;
                           } else {
                              listScroll = ++listScroll > lastIdx ? lastIdx : listScroll;
                           }
                        } else {
                           listScroll = ++listScroll > itemList.size() - 1 ? itemList.size() - 1 : listScroll;
                        }

                        textScroll = -20;
                        return;
                     }
                     default:
                        break;
                  }
                  return;
               }

               if (selectedItem != -1 && !itemInUse) {
                  Goods goods;
                  // Types 0 and 2 cycle members (LEFT steps back here) and type 4 cycles enemies.
                  if ((goods = (Goods)itemList.elementAt(selectedItem)).type == 2 || goods.type == 0) {
                     switch (action) {
                        case 2:
                           if (--targetIndex < 0) {
                              targetIndex = playerCount - 1;
                           }
                           break;
                        case 5:
                           if (++targetIndex > playerCount - 1) {
                              targetIndex = 0;
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  if (goods.type == 4) {
                     switch (action) {
                        case 2:
                           if (++targetIndex > enemyCount - 1) {
                              targetIndex = 0;
                           }
                           break;
                        case 5:
                           if (--targetIndex < 0) {
                              targetIndex = enemyCount - 1;
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  switch (action) {
                     case -7:
                        selectedItem = -1;
                        cursorAnimation.setActionIndex(3);

                        for (int i = 0; i < playerCount; i++) {
                           fighterAnimations[i].setActionIndex(0);
                        }

                        // Back returns to the item list from its top.
                        listPage = 0;
                        listScroll = 0;
                        break;
                     case -6:
                     case 8: {
                        // Type 4 targets an enemy, so playerCount is added; every other type uses
                        // a party index.
                        Hero target = (Hero)fighters.elementAt(((Goods)itemList.elementAt(selectedItem)).type == 4 ? playerCount + targetIndex : targetIndex);
                        Goods itemCheck;
                        // Type 2 works only on a dead member and every other type only on a living
                        // target.
                        if ((itemCheck = (Goods)itemList.elementAt(selectedItem)).type == 2 && !target.dead) {
                           statusText = "无效目标！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        if (target.dead && itemCheck.type != 2) {
                           statusText = "无效目标！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        // A type 0 item is refused when it restores only what is already full:
                        // HP-only at full HP, MP-only at full MP, or both when both are full.
                        if (target.getStat(3, 0) >= target.getStat(2, 3) && itemCheck.requirements[2] != 0 && itemCheck.requirements[3] == 0 && itemCheck.type == 0) {
                           statusText = "无法使用！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        if (target.getStat(5, 0) >= target.getStat(4, 3) && itemCheck.requirements[2] == 0 && itemCheck.requirements[3] != 0 && itemCheck.type == 0) {
                           statusText = "无法使用！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        if (target.getStat(5, 0) >= target.getStat(4, 3) && target.getStat(3, 0) >= target.getStat(2, 3) && itemCheck.requirements[2] != 0 && itemCheck.requirements[3] != 0 && itemCheck.type == 0) {
                           statusText = "无法使用！";
                           messages.addElement(new String[]{"info", statusText});
                           return;
                        }

                        // On use the item starts its animation and one unit is removed from stock
                        // at once.
                        itemInUse = true;
                        lastHitFrame = -1;
                        lastFlashFrame = -1;
                        actionLocked = true;
                        skillAnimation = new SpriteAnimation(new StringBuffer().append("/ani/").append(itemCheck.requirements[1]).append(".sp2").toString(), new StringBuffer().append("/ani/").append(GameUtil.formatKey(String.valueOf(itemCheck.requirements[1]))).toString(), true);
                        GameData.addGoods(itemCheck.id, -1);
                        return;
                     }
                     default:
                        break;
                  }
                  return;
               }

               if (selectedItem != -1 && itemInUse) {
                  return;
               }
               break;
            case 5:
               // Shop browsing; confirm on the first entry queues call 21 instead of opening the
               // dialog.
               if (!buyDialogOpen) {
                  switch (action) {
                     case -7:
                        cursorAnimation.setActionIndex(1);
                        battlePhase = 1;
                        return;
                     case -6:
                     case 8:
                        selectedItem = listPage + listScroll;
                        // the first shop entry is bought through the server call
                        if (selectedItem == 0) {
                           pendingServerCall = 21;
                           pendingAction = true;
                           awaitingReply = true;
                           return;
                        }

                        buyDialogOpen = true;
                        priceIndex = 0;
                        break;
                     case 1:
                        if (listScroll == 0 && listPage > 0) {
                           listPage--;
                           return;
                        }

                        listScroll = --listScroll < 0 ? 0 : listScroll;
                        return;
                     case 6: {
                        // Same paging as the other lists, with lastIdx the last visible row.
                        int lastIdx = cursorAnimation.getTransformD(cursorAnimation.getCurrentFrameId(), 0) / 20 - 1;
                        if (listScroll == lastIdx && listPage + listScroll < itemList.size() - 1) {
                           listPage++;
                           return;
                        }

                        if (itemList.size() > lastIdx) {
                           listScroll = ++listScroll > lastIdx ? lastIdx : listScroll;
                           return;
                        }

                        listScroll = ++listScroll > itemList.size() - 1 ? itemList.size() - 1 : listScroll;
                        return;
                     }
                     default:
                        break;
                  }
                  return;
               }

               switch (action) {
                  case -7:
                     buyDialogOpen = false;
                     return;
                  case -6:
                  case 8: {
                     Goods goods = (Goods)itemList.elementAt(selectedItem);
                     // Options match the dialog: 1, 3 or 10 units at price, 3x or 10x price.
                     int[] priceOptions = new int[]{goods.price, goods.price * 3, goods.price * 10};
                     int[] qtyOptions = new int[]{1, 3, 10};
                     // When money does not cover the option, call 21 is queued instead and keys
                     // wait for the reply.
                     if (((GameMain)game).scriptScreen.money < priceOptions[priceIndex]) {
                        pendingServerCall = 21;
                        pendingAction = true;
                        awaitingReply = true;
                        return;
                     }

                     // When GameData.hasGoods(goods.id, 99) holds, the purchase is refused with a
                     // notice.
                     if (GameData.hasGoods(goods.id, 99)) {
                        messages.addElement(new String[]{"info", "物品已满！", "30", "1"});
                        return;
                     }

                     ((GameMain)game).scriptScreen.money -= priceOptions[priceIndex];
                     // Money is paid first, then the chosen quantity is added and the dialog
                     // closes.
                     GameData.addGoods(goods.id, qtyOptions[priceIndex]);
                     buyDialogOpen = false;
                     return;
                  }
                  case 1:
                     // UP and DOWN move between the three options, clamped to 0..2.
                     priceIndex = --priceIndex < 0 ? 0 : priceIndex;
                     return;
                  case 6:
                     priceIndex = ++priceIndex > 2 ? 2 : priceIndex;
                     return;
                  default:
                     return;
               }
            default:
               break;
         }
         return;
      }
   }

   public final void onKeyReleased(int code) {
   }

   /**
    * Touch in the bottom strip acts as the soft keys: the left 48 pixels confirm and the right 48
    * pixels go back.
    */
   public final void onPointerPressed(int x, int y) {
      if (x > 0 && x < 48 && 300 < y && y < 320) {
         handleKey(-6);
         return;
      }

      if (192 < x && x < 240 && 300 < y && y < 320) {
         handleKey(-7);
      }
   }

   public final void onPointerReleased(int x, int y) {
   }

   /**
    * Each floating number waits until its timer reaches its delay, then is drawn and moved by one
    * row of directionOffsets per frame, and removed after the last row.
    */
   private void drawEffects(Graphics g) {
      for (int i = 0; i < effects.size(); i++) {
         Effect effect = (Effect)effects.elementAt(i);
         if (++effect.timer >= effect.delay) {
            if (effect.type == 0) {
               // Type 0 numbers use the red digit strip and type 1 the blue one, drawn 20 pixels
               // left of the effect's x.
               GameUtil.drawImageFrame(g, hpDigitsKey, effect.x - 20, effect.y, effect.value, true, true);
            } else if (effect.type == 1) {
               GameUtil.drawImageFrame(g, mpDigitsKey, effect.x - 20, effect.y, effect.value, true, true);
            }

            effect.x += directionOffsets[effect.frame][0];
            effect.y += directionOffsets[effect.frame][1];
            effect.frame++;
            if (effect.frame >= directionOffsets.length) {
               effects.removeElementAt(i);
               // Stepping back after a removal keeps the next effect from being skipped.
               i--;
            }
         }
      }
   }

   /**
    * Runs at most one queued message per update, and none while the script is busy, so notices
    * appear one after another. Command names are matched by hashCode; an unknown name is dropped.
    */
   private void processMessage() {
      int commandId = -1;
      if (((GameMain)game).scriptScreen.busyDepth > 1) {
         return;
      }

      if (messages.size() > 0) {
         String[] parts = (String[])messages.elementAt(0);
         messages.removeElementAt(0);
         int[][] commandTable = new int[][]{{"info".hashCode(), 0}, {"ChangeGS".hashCode(), 1}, {"ExitFight".hashCode(), 2}, {"ptext".hashCode(), 3}};

         for (int i = 0; i < commandTable.length; i++) {
            if (parts[0].hashCode() == commandTable[i][0]) {
               commandId = commandTable[i][1];
               break;
            }
         }

         switch (commandId) {
            case 0:
               // An info message with only text uses say mode -1; with a third part it uses mode
               // -2 and passes that part as a number; with a fourth part, 1 picks mode -1 and
               // anything else -2.
               if (parts.length <= 2) {
                  ((GameMain)game).scriptScreen.say(-1, parts[1], null, true);
                  return;
               }

               if (parts.length <= 3) {
                  ((GameMain)game).scriptScreen.say(-2, parts[1], null, true, GameUtil.toInt(parts[2]));
                  return;
               }

               if (parts.length <= 4) {
                  ((GameMain)game).scriptScreen.say(GameUtil.toInt(parts[3]) == 1 ? -1 : -2, parts[1], null, true, GameUtil.toInt(parts[2]));
                  return;
               }
               break;
            case 1:
               // ChangeGS sets the phase directly through indexSequence; phase 9 uses it to move
               // to victory.
               battlePhase = indexSequence[Integer.parseInt(parts[1])];
               return;
            // ExitFight lowers the script's busy depth and switches to screen 4, which ends this
            // fight.
            case 2:
               ((GameMain)game).scriptScreen.busyDepth--;
               ((GameMain)game).scriptScreen.switchScreen(4);
               return;
            case 3:
               ((GameMain)game).scriptScreen.confirmBranch();
               break;
            default:
               break;
         }
      }
   }
}
