package unnamed;

/**
 * A character or object on the map. It stands on a tile (tileX, tileY) and walks to the next one in
 * steps of 24 pixels; its behaviour decides the steps. While on the map it marks its tile in the
 * collision layer by adding id + 7 (none of this when blocked, i.e. freed by "sfree").
 */
public final class Actor {
	// Tile offsets per direction: 0 up, 1 right, 2 down, 3 left.
	static final int[] STEP_X = { 0, 1, 0, -1 };
	static final int[] STEP_Y = { -1, 0, 1, 0 };

	public int id;
	public String name; // Shown as the talker of its dialogs.
	public String groupKey; // Animation key; actors with the same key share its images.
	public SpriteAnimation animation;
	public BaseBehavior behavior;
	public ScriptCursor cursor; // Movement script run by the "serial" behaviour.
	public boolean finished; // The movement script has ended.
	public Object[] route; // Commands run when the player talks to (or a monster touches) the actor.
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public short startX;
	public short startY;
	public int homeX; // Centre of the area it wanders in.
	public int homeY;
	public int range; // How far from home it wanders.
	public byte direction; // Current step: 0-3 walk that way, 4 wait.
	public byte lastDirection; // Direction it faces.
	public byte facing; // First action of its animation set (the standing action).
	public byte idleState = 4; // Step taken when its movement script ends.
	public int stepCount; // Steps left.
	public int moveDelay; // Pixels per frame.
	public boolean moving;
	public boolean handled;
	public boolean linked; // Leads the player ("follow").
	public boolean sticky = true; // Turns to the way it walks.
	public boolean hidden; // Walks through everything.
	public boolean blocked; // Does not mark its tile.
	public boolean moveLocked; // Walks without turning.
	public boolean visible = true;
	public byte moveType = -1; // Not -1: turns to the player when it waits.
	public byte moveArg;
	public int pendingDir = -1;
	public int scrollDx; // Pixels moved in the last frame.
	public int scrollDy;
	public byte[] tiles; // Collision layer of the map.
	public int mapWidth;
	private boolean onGrid;
	private int waitTicks;

	public Actor(int id, String name, int tileX, int tileY, byte direction, byte facing, byte speed, String anim,
			BaseBehavior behavior, ScriptCursor cursor, byte range, Object[] route, int height, int width) {
		this.id = id;
		this.name = name;
		this.tileX = tileX;
		this.tileY = tileY;
		// It starts at rest exactly on its tile: tile (3, 5) is pixel (72, 120).
		this.pixelX = tileX * 24;
		this.pixelY = tileY * 24;
		this.homeX = tileX;
		this.homeY = tileY;
		this.direction = direction;
		this.facing = facing;
		this.moveDelay = GameConstants.durations[speed];
		this.behavior = behavior;
		this.cursor = cursor;
		this.range = range;
		this.route = route;
		this.setName(anim);
		this.setAnimBase(facing);
		this.setFrameOffset(direction < 4 ? direction : 2);
	}

	/**
	 * Gives the actor the collision layer of the map and marks its tile.
	 */
	public final void initTiles(int width, int height, byte[] collision) {
		this.tiles = collision;
		this.mapWidth = width;
		this.occupy(true);
	}

	final void occupy(boolean on) {
		// It does nothing when already in the wanted state, so repeated calls add or remove id + 7
		// only once and the layer never drifts.
		if (this.tiles == null || this.onGrid == on) {
			return;
		}
		this.onGrid = on;
		int i = this.tileY * this.mapWidth + this.tileX;
		// onGrid changes even when nothing is written, so a blocked or off-map actor still counts
		// as placed.
		if (!this.blocked && i >= 0 && i < this.tiles.length) {
			// The player, id 0, marks 7; tryStep reads any value of 7 or more as an actor id plus
			// 7.
			this.tiles[i] += (byte) (on ? this.id + 7 : -(this.id + 7));
		}
	}

	/**
	 * Sets the animation: /ani/sprite_<anim>.sp2 with its images /ani/sprite_<anim>.plt and _data.
	 */
	public final void setName(String anim) {
		// The new animation takes over the base action and direction, so the actor keeps its pose;
		// the old one is released only after they are copied.
		SpriteAnimation old = this.animation;
		this.groupKey = anim;
		this.animation = new SpriteAnimation("/ani/sprite_" + anim + ".sp2", "/ani/sprite_" + anim, true);
		if (old != null) {
			this.animation.setBaseAction(old.baseAction);
			this.animation.setActionOffset(old.actionOffset);
			old.release();
		}
	}

	/**
	 * Chooses the action set: the action shown is base + direction.
	 */
	public final void setAnimBase(byte base) {
		this.animation.setBaseAction(base);
	}

	/**
	 * Turns the actor.
	 */
	public final void setFrameOffset(byte dir) {
		this.lastDirection = dir;
		this.animation.setActionOffset(dir);
	}

	public final void setBehavior(BaseBehavior behavior) {
		this.behavior = behavior;
		// With no steps left, the next update asks the new behaviour at once.
		this.stepCount = 0;
	}

	/**
	 * Starts a movement script.
	 */
	public final void push(ScriptCursor cursor) {
		this.cursor = cursor;
		if (cursor != null) {
			// The script always restarts at its first command.
			cursor.index = 0;
		}
		this.finished = false;
		this.stepCount = 0;
	}

	/**
	 * Ends the steps and takes the actor off its tile.
	 */
	public final void stop() {
		this.stepCount = 0;
		this.waitTicks = 0;
		this.moving = false;
		this.direction = 4;
		// It leaves the layer before the pixel position snaps back; a stopped actor does not block
		// its tile until occupy(true).
		this.occupy(false);
		this.pixelX = this.tileX * 24;
		this.pixelY = this.tileY * 24;
	}

	/**
	 * Frees the animation.
	 */
	public final void resetPosition() {
		if (this.animation != null) {
			this.animation.release();
			this.animation = null;
		}
	}

	/**
	 * Stops, turns to dir (0-3) and runs the route.
	 */
	public final void startRoute(byte dir) {
		this.stepCount = 0;
		this.direction = 4;
		this.setAnimBase(this.facing);
		if (dir >= 0 && dir < 4) {
			this.setFrameOffset(dir);
		}
		this.behavior.screen.queueCommands(this.route, false);
	}

	/**
	 * Moves the actor for one frame; asks the behaviour for new steps when none are left.
	 *
	 * @return true when it has just reached a tile
	 */
	public final boolean update() {
		this.scrollDx = 0;
		this.scrollDy = 0;
		// Steps are planned only while it stands exactly on a tile; between tiles it keeps
		// sliding.
		if (this.pixelX == this.tileX * 24 && this.pixelY == this.tileY * 24) {
			// A wait uses up one step when its ticks run out, like a walk.
			if (this.waitTicks > 0) {
				if (--this.waitTicks > 0) {
					return false;
				}
				this.stepCount--;
			}
			if (this.stepCount <= 0) {
				this.stepCount = 0;
				this.moving = false;
				if (this.moveType != -1) {
					this.faceActor(((GameMain) this.behavior.screen.game).scene.getActor(0));
				}
				this.behavior.runScript(this);
				// The behaviour gave no steps, so it stays put this frame.
				if (this.stepCount <= 0) {
					return false;
				}
			}
			if (this.direction > 3) {
				// A wait lasts as long as a walk over one tile: moveDelay 4 gives 6 frames.
				// moveDelay must not be 0.
				this.waitTicks = 24 / this.moveDelay;
				return false;
			}
			// When blocked it stays on its tile and tries again next frame if steps are left.
			if (!this.tryStep()) {
				return false;
			}
		}
		int dx = this.tileX * 24 - this.pixelX;
		int dy = this.tileY * 24 - this.pixelY;
		// It moves at most moveDelay pixels and never overshoots: with moveDelay 5 a step moves 5,
		// 5, 5, 5, 4.
		this.scrollDx = dx > this.moveDelay ? this.moveDelay : dx < -this.moveDelay ? -this.moveDelay : dx;
		this.scrollDy = dy > this.moveDelay ? this.moveDelay : dy < -this.moveDelay ? -this.moveDelay : dy;
		this.pixelX += this.scrollDx;
		this.pixelY += this.scrollDy;
		// Reaching the tile ends one step.
		if (this.pixelX == this.tileX * 24 && this.pixelY == this.tileY * 24) {
			this.stepCount--;
			return true;
		}
		return false;
	}

	private void faceActor(Actor other) {
		if (other == null || other == this) {
			return;
		}
		int dx = other.tileX - this.tileX;
		int dy = other.tileY - this.tileY;
		// The longer axis wins and a tie turns it vertically: dx 2, dy -2 faces up (0).
		byte dir = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
		// It turns only when needed, so the animation is not reset every frame.
		if (dir != this.lastDirection) {
			this.setFrameOffset(dir);
		}
	}

	/**
	 * Takes the tile in the current direction if it is free. Otherwise the behaviours of both actors
	 * (or of this one and -1 for a wall) learn who met whom.
	 */
	private boolean tryStep() {
		int x = this.tileX + STEP_X[this.direction];
		int y = this.tileY + STEP_Y[this.direction];
		int other = -1;
		// The map height is the layer length over mapWidth; off the map counts as a wall (-1).
		if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.tiles.length / this.mapWidth) {
			int v = this.tiles[y * this.mapWidth + x];
			// It leaves the old tile before the coordinates change, so the mark is removed where
			// it was added.
			if (v == 0 || this.hidden) {
				this.occupy(false);
				this.tileX = x;
				this.tileY = y;
				this.occupy(true);
				return true;
			}
			// Values 1 to 6 block without naming an actor and are reported like a wall.
			if (v >= 7) {
				other = v - 7;
			}
		}
		// True keeps the steps, so it retries this step next frame.
		if (!this.behavior.checkArgument(this, other)) {
			this.stepCount = 0;
			this.moving = false;
		}
		Actor actor;
		// The actor walked into also learns of it; its answer does not change this actor's steps.
		if (other >= 0 && (actor = ((GameMain) this.behavior.screen.game).scene.getActor(other)) != null
				&& actor != this) {
			actor.behavior.checkArgument(actor, this.id);
		}
		return false;
	}
}
