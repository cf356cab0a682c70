package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map (screen 4): two tile layers and a collision layer, the actors on it and the step triggers.
 * The camera follows focusActor, or pans to targetX/targetY for "pcenter". GameScriptScreen loads
 * the scene (enterScene) and edits it through the script.
 */
public final class Scene extends BaseScreen {
	public int sceneId;
	public int sceneTag;
	public int width; // In tiles.
	public int height;
	public byte[] layer0; // Ground tiles, drawn first (0 = none).
	public byte[] layer1; // Tiles drawn over the ground.
	public byte[] collision; // 0 = free; actors add id + 7 to the tile they stand on.
	public byte[] attributes; // Read by nothing yet.
	public boolean saveAllowed;
	public Vector actors = new Vector();
	public Vector triggers; // ScriptTriggers, fired when the player steps on one of their tiles.
	public Object[] mapData; // Commands run when the scene is entered.
	public short[] spawnPoints; // Tiles (x, y pairs) of the actors the scene file places.
	public String mapImageName; // Tile set, 24x24 tiles.
	public Vector loadedImages = new Vector();
	public Hashtable spriteCache = new Hashtable(); // The map image the tiles are drawn into.
	public Graphics[] tileImages; // Graphics of that image.
	public int frameIndex;
	public boolean dirty = true; // The tile image must be drawn again.
	public int offsetX; // Screen position of the map's top left corner.
	public int offsetY;
	public Actor focusActor; // Actor the camera follows.
	public boolean targetSet; // The camera pans to targetX/targetY.
	public int targetX;
	public int targetY;
	public int panSpeed; // Pixels per frame.
	public boolean dimmed; // Covered by the colour of GameUtil.colorTone.
	public boolean active = true; // The player may walk and the actors act (false while the input is locked).
	public int[] fightShop; // "setfightshop": the gold the battle shop sells, then the goods it offers.
	public boolean maskOn; // The mask image is drawn around the player, black beyond it.
	public int maskKind; // Only saved and restored.
	public Sprite maskImage;
	private int cacheX; // First tile column and row in the tile image.
	private int cacheY;

	/**
	 * Reads the map: int width, int height, a byte, then width*height bytes each of layer0, layer1
	 * and collision.
	 */
	public final void loadMapData(DataInputStream in) throws Exception {
		this.width = in.readInt();
		this.height = in.readInt();
		// The byte between the height and the layers is skipped; the three layers must follow it
		// in this order.
		in.readByte();
		// Each layer holds one byte per tile, row by row, so tile (x, y) is at y * width + x.
		this.layer0 = new byte[this.width * this.height];
		this.layer1 = new byte[this.width * this.height];
		this.collision = new byte[this.width * this.height];
		in.readFully(this.layer0);
		in.readFully(this.layer1);
		in.readFully(this.collision);
		// The stream is closed here, so the caller must not read from it afterwards.
		in.close();
	}

	/**
	 * Makes the image the visible tiles are drawn into.
	 */
	public final void rebuildCache() {
		// 264 x 360 is 11 x 15 tiles of 24. That is enough to cover the 240 x 320 screen when the
		// offset falls inside a tile.
		Image image = Image.createImage(264, 360);
		// Key 0 matches frameIndex 0, which is the key render looks the image up with.
		this.spriteCache.put(new Integer(0), image);
		this.tileImages = new Graphics[] { image.getGraphics() };
		this.frameIndex = 0;
		this.dirty = true;
	}

	public final Actor getActor(int id) {
		for (int i = 0; i < this.actors.size(); ++i) {
			Actor actor = (Actor) this.actors.elementAt(i);
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Removes an actor ("dsprite"); its animation is freed unless another actor shows it too.
	 */
	public final void setDirection(int id) {
		Actor actor = this.getActor(id);
		if (actor == null) {
			return;
		}
		actor.stop();
		boolean shared = false;
		for (int i = 0; i < this.actors.size(); ++i) {
			Actor other = (Actor) this.actors.elementAt(i);
			// Sharing is decided by equal groupKey, not by the same animation object. groupKey
			// must not be null.
			if (other != actor && actor.groupKey.equals(other.groupKey)) {
				shared = true;
			}
		}
		if (!shared) {
			actor.resetPosition();
		}
		this.actors.removeElement(actor);
	}

	public final Hero findHero(int id) {
		// Looks in the script screen's party, not in the actors on the map.
		Vector party = ((GameMain) this.game).scriptScreen.activeActors;
		for (int i = 0; i < party.size(); ++i) {
			if (((Hero) party.elementAt(i)).id == id) {
				return (Hero) party.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Called with false while the input is locked and with true when it is free again.
	 */
	public final void setFrozen(boolean active) {
		this.active = active;
	}

	/**
	 * Places the camera at once and draws the tiles again.
	 */
	public final void redraw() {
		// While a pan runs, the camera stays with the pan instead of the actor.
		if (this.focusActor != null && !this.targetSet) {
			// +12 aims at the middle of the 24-pixel tile at the actor's pixel position.
			this.moveCamera(this.focusActor.pixelX + 12, this.focusActor.pixelY + 12, 0);
		}
		this.dirty = true;
	}

	public final void init() {
		this.redraw();
	}

	/**
	 * Moves the camera toward the given map point (screen centre); speed 0 jumps there.
	 *
	 * @return true when the camera is there
	 */
	private boolean moveCamera(int centerX, int centerY, int speed) {
		// Top left corner of the view in map pixels: the centre minus half of the 240 x 320
		// screen.
		int x = this.clampCamera(centerX - 120, this.width * 24, 240);
		int y = this.clampCamera(centerY - 160, this.height * 24, 320);
		// offsetX is the negative of the view's left edge, so dx is the distance still to go.
		// Example: view at 48 and offsetX -20 give dx 28, and offsetX ends at -48.
		int dx = x + this.offsetX;
		int dy = y + this.offsetY;
		if (speed > 0) {
			// Limits each axis to speed pixels per call. With speed 0 the whole distance is taken
			// at once.
			dx = dx > speed ? speed : dx < -speed ? -speed : dx;
			dy = dy > speed ? speed : dy < -speed ? -speed : dy;
		}
		this.offsetX -= dx;
		this.offsetY -= dy;
		// Done only when both axes have reached the target view.
		return this.offsetX == -x && this.offsetY == -y;
	}

	private int clampCamera(int pos, int mapSize, int screenSize) {
		// A map no larger than the screen is centred. Example: a 192-pixel map on 240 gives -24,
		// so offsetX becomes 24.
		if (mapSize <= screenSize) {
			return (mapSize - screenSize) / 2;
		}
		if (pos < 0) {
			return 0;
		}
		// Otherwise the view stays within 0 .. mapSize - screenSize, so no space beyond the map
		// edge shows.
		return pos > mapSize - screenSize ? mapSize - screenSize : pos;
	}

	public final void update() {
		// With no map loaded, neither the actors nor the camera move.
		if (this.layer0 == null) {
			return;
		}
		for (int i = 0; i < this.actors.size(); ++i) {
			Actor actor = (Actor) this.actors.elementAt(i);
			// While the script holds the input only the player and the movement scripts ("serial") move.
			if ((this.active || actor.id == 0 || actor.behavior instanceof ScriptRunner) && actor.update()
					&& actor.id == 0 && actor.behavior instanceof ManualBehavior) {
				((GameMain) this.game).scriptScreen.triggerEvent(actor.tileX, actor.tileY);
			}
			// Animations advance even for actors that may not move now.
			if (actor.animation != null) {
				actor.animation.advance();
			}
		}
		if (this.targetSet) {
			// The pan centres on targetX + 24 and targetY + 12 + frameSize / 2. Without a panSpeed
			// it moves 4 pixels per frame.
			if (this.moveCamera(this.targetX + 24, this.targetY + 12 + GameUtil.frameSize / 2,
					this.panSpeed > 0 ? this.panSpeed : 4)) {
				// Ending the pan takes one level off the script screen's busyDepth, which lets the
				// waiting script go on.
				this.targetSet = false;
				((GameMain) this.game).scriptScreen.busyDepth--;
			}
		} else if (this.focusActor != null) {
			this.moveCamera(this.focusActor.pixelX + 12, this.focusActor.pixelY + 12, 0);
		}
	}

	/**
	 * The left soft key opens the game menu when no script runs. A key pressed while the player stands
	 * still takes effect at once, so that a short press is not lost.
	 */
	public final void handleKey(int keyCode) {
		GameScriptScreen script = ((GameMain) this.game).scriptScreen;
		if (this.toGameKey(keyCode) == -6 && this.active && !script.hasPendingWork
				&& script.scriptQueue.stack.size == 0) {
			// Reached only while the scene is active, the script has no pending work and its queue
			// is empty.
			script.queueCommands(new String[] { "stage", "1", "0" }, false);
			return;
		}
		// A key acts at once only for the player (id 0) under manual control, standing exactly on
		// its tile with no step under way.
		Actor hero = this.getActor(0);
		if (hero != null && hero.behavior instanceof ManualBehavior && hero.stepCount == 0
				&& hero.pixelX == hero.tileX * 24 && hero.pixelY == hero.tileY * 24) {
			hero.behavior.runScript(hero);
		}
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Dimming replaces everything, the actors and the mask included.
		if (this.dimmed) {
			g.setColor(GameUtil.colorTone[0], GameUtil.colorTone[1], GameUtil.colorTone[2]);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		// With no map or no tile image the screen is black and no actors are drawn.
		if (this.layer0 == null || this.tileImages == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		GameScriptScreen script = ((GameMain) this.game).scriptScreen;
		if (script.mapHidden) { // "hidemap": a plain colour instead of the tiles.
			g.setColor(script.hiddenMapColor[0], script.hiddenMapColor[1], script.hiddenMapColor[2]);
			g.fillRect(0, 0, 240, 320);
		} else {
			// First visible tile column. A negative offset gives -offsetX / 24 (-50 gives 2). A
			// positive one rounds away from zero (30 gives -2), so the image starts left of the
			// screen edge at -18.
			int firstX = this.offsetX > 0 ? -((this.offsetX + 23) / 24) : -this.offsetX / 24;
			int firstY = this.offsetY > 0 ? -((this.offsetY + 23) / 24) : -this.offsetY / 24;
			// The tiles are drawn again only when marked dirty or when the first column or row
			// changes. Otherwise the same image is just moved.
			if (this.dirty || firstX != this.cacheX || firstY != this.cacheY) {
				this.cacheX = firstX;
				this.cacheY = firstY;
				this.drawTiles(this.tileImages[this.frameIndex]);
				this.dirty = false;
			}
			// 20 is TOP | LEFT.
			g.drawImage((Image) this.spriteCache.get(new Integer(this.frameIndex)), this.offsetX + firstX * 24,
					this.offsetY + firstY * 24, 20);
		}
		// Actors, the lower ones in front.
		Actor[] sorted = new Actor[this.actors.size()];
		this.actors.copyInto(sorted);
		// Insertion sort by pixelY that moves an actor only past strictly lower ones. Actors on
		// the same row keep their list order, and the later ones are drawn on top.
		for (int i = 1; i < sorted.length; ++i) {
			Actor actor = sorted[i];
			int j = i - 1;
			while (j >= 0 && sorted[j].pixelY > actor.pixelY) {
				sorted[j + 1] = sorted[j];
				--j;
			}
			sorted[j + 1] = actor;
		}
		for (int i = 0; i < sorted.length; ++i) {
			if (sorted[i].visible && sorted[i].animation != null) {
				// The point passed is the bottom centre of the actor's tile.
				sorted[i].animation.drawCurrentFrame(g, this.offsetX + sorted[i].pixelX + 12,
						this.offsetY + sorted[i].pixelY + 24);
			}
		}
		g.setClip(0, 0, 240, 320);
		Actor hero;
		// The mask needs the player actor (id 0); without it no mask is drawn.
		if (this.maskOn && this.maskImage != null && (hero = this.getActor(0)) != null) {
			// Mask: the image centred on the player, black around it.
			int w = this.maskImage.getWidth();
			int h = this.maskImage.getHeight();
			int x = this.offsetX + hero.pixelX + 12 - w / 2;
			int y = this.offsetY + hero.pixelY + 12 - h / 2;
			this.maskImage.draw(g, x, y);
			g.setColor(0);
			// Four black rectangles cover what lies above, below, left and right of the mask
			// image.
			g.fillRect(0, 0, 240, y);
			g.fillRect(0, y + h, 240, 320 - y - h);
			g.fillRect(0, y, x, h);
			g.fillRect(x + w, y, 240 - x - w, h);
		}
	}

	/**
	 * Draws the tiles from column cacheX and row cacheY on into the tile image.
	 */
	private void drawTiles(Graphics g) {
		g.setClip(0, 0, 264, 360);
		g.setColor(0);
		// Cleared to black first, so cells outside the map and empty tiles show black.
		g.fillRect(0, 0, 264, 360);
		Sprite tileSet = GameData.getImage(this.mapImageName);
		// Without the tile set the image stays plain black.
		if (tileSet == null) {
			return;
		}
		for (int row = 0; row < 15; ++row) {
			int y = this.cacheY + row;
			for (int col = 0; col < 11; ++col) {
				int x = this.cacheX + col;
				if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
					continue;
				}
				// & 0xFF reads the byte as 0..255. 0 means no tile, so frame 0 of the tile set is
				// never drawn.
				int tile = this.layer0[y * this.width + x] & 0xFF;
				if (tile > 0) {
					tileSet.drawFrame(g, tile, col * 24, row * 24);
				}
				// layer1 is drawn over layer0 in the same cell.
				tile = this.layer1[y * this.width + x] & 0xFF;
				if (tile > 0) {
					tileSet.drawFrame(g, tile, col * 24, row * 24);
				}
			}
		}
	}
}
