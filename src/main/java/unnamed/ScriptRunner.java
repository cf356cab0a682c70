/*
 * Interprets an actor's command list. Each command is a String array whose first element's hash is
 * looked up in opcodeTable to get an opcode for executeCommand. Commands run in a loop until one
 * returns false, which yields until the next call, usually after setting a step count to walk.
 * Opcode 2 links actor 0 as target and swaps its behavior, and opcode 17 restores it and finishes
 * the actor. Opcodes 14 and 15 raise and lower the screen's busyDepth, tracked by holdingScript so
 * handleTrigger can undo an open hold.
 */
package unnamed;

public final class ScriptRunner extends BaseBehavior {
	private Actor target;
	private boolean waiting;
	private boolean holdingScript;
	private BaseBehavior savedBehavior;

	private static final int[][] opcodeTable = {
		{ 3641717, 1 },
		{ -1268958287, 2 },
		{ 114180169, 3 },
		{ -1942003580, 4 },
		{ 115103690, 5 },
		{ -1054499899, 6 },
		{ -1059891784, 7 },
		{ -1351039548, 8 },
		{ -1408297850, 9 },
		{ 3571837, 10 },
		{ 109757585, 11 },
		{ 3005871, 12 },
		{ 3151468, 13 },
		{ 106440182, 14 },
		{ -567202649, 15 },
		{ -1422950858, 16 },
		{ 3423444, 17 }
	};

	public ScriptRunner(GameScriptScreen screen) {
		super(screen);

		try {
			this.target = null;
			this.savedBehavior = null;
			this.waiting = false;
			this.holdingScript = false;
		} catch (Exception e) {
		}
	}

	public final void runScript(Actor actor) {
		while (actor.cursor != null && !actor.finished) {
			ScriptCursor cursor;
			ScriptCode code = (cursor = actor.cursor).stack;
			int position = cursor.index;
			Object command = code.commands[position];
			int next = actor.cursor.index + 1;
			// The cursor wraps, so the list repeats: with size 5, index 4 moves to 0.
			cursor.index = next % actor.cursor.stack.size;
			if (cursor.index > actor.cursor.stack.size - 1) {
				actor.cursor.index = 0;
			}

			String[] args = (String[])command;
			int hash = args[0].hashCode();
			int index = -1;
			for (int i = 0; i < opcodeTable.length; i++) {
				if (hash == opcodeTable[i][0]) {
					index = i;
					break;
				}
			}

			// Commands with an unknown hash are skipped, and the loop goes on.
			if (index != -1 && !this.executeCommand(opcodeTable[index][1], args, actor)) {
				break;
			}
		}

		// After a move opcode, the linked target copies the actor's walk frame and step count, so
		// it walks along.
		if (this.waiting && this.target != null) {
			this.waiting = false;
			this.target.setAnimBase(((byte)(GameUtil.walkFrame + actor.facing)));
			this.target.stepCount = actor.stepCount;
		}
	}

	public final boolean handleTrigger(Actor actor) {
		boolean handled = super.handleTrigger(actor);
		// Only a linked actor other than the target, when the base class did not handle the
		// trigger, stops both, releases any hold and ends the script.
		if (this.target != null && (this.target != actor && (actor.linked && !handled))) {
			actor.stepCount = 0;
			this.target.stepCount = 0;
			if (this.holdingScript) {
				super.screen.busyDepth--;
				this.holdingScript = false;
			}

			this.executeCommand(17, null, actor);
		}

		return handled;
	}

	public final boolean checkArgument(Actor actor, int value) {
		if(value < 0) {
			return false;
		} else {
			return true;
		}
	}

	private boolean executeCommand(int opcode, String[] args, Actor actor) {
		switch(opcode) {
			case 1:
				int steps = GameUtil.toInt(args[1]);
				// Zero steps still sets direction 4; returning false makes the loop wait for the
				// steps.
				actor.direction = 4;
				if(actor.sticky) {
					actor.setAnimBase(((byte)(0 + actor.facing)));
				}
				actor.stepCount = (byte)steps;
				return false;
			case 2:
				this.target = ((GameMain)super.screen.game).scene.getActor(0);
				this.savedBehavior = this.target.behavior;
				this.target.setBehavior(GameData.getBehavior("serial"));
				actor.linked = true;
				return true;
			case 3:
			case 4:
				this.waiting = true;
				int value = GameUtil.toInt(args[1]);
				if(opcode == 4) {
					// Opcode 4 turns an absolute tile X into a distance: target 7 from tileX 10
					// gives -3, so direction 3 and 3 steps.
					value -= actor.tileX;
				}

				actor.direction = ((byte)(value > 0 ? 1 : 3));
				actor.setAnimBase(((byte)(GameUtil.walkFrame + actor.facing)));
				if(actor.sticky) {
					actor.setFrameOffset(actor.direction);
				}

				actor.stepCount = ((byte)Math.abs(value));
				return false;
			case 5:
			case 6:
				this.waiting = true;
				value = GameUtil.toInt(args[1]);
				if(opcode == 6) {
					value -= actor.tileY;
				}

				// Positive distances give direction 2, zero or negative give 0; as with X, the
				// absolute value becomes the step count.
				actor.direction = (byte)(value > 0 ? 2 : 0);
				actor.setAnimBase(((byte)(GameUtil.walkFrame + actor.facing)));
				if(actor.sticky) {
					actor.setFrameOffset(actor.direction);
				}

				actor.stepCount = (byte)Math.abs(value);
				return false;
			case 7:
				// A negative argument picks a stored command list in screen.variables by its
				// absolute value; otherwise a list comes from GameData.toggleEvent.
				if((value = GameUtil.toInt(args[1])) < 0) {
					super.screen.queueCommands(((Object[])super.screen.variables[Math.abs(value)]), false);
				} else {
					super.screen.queueCommands(GameData.toggleEvent(GameUtil.toInt(args[1])), false);
				}
				return true;
			case 8:
				value = GameUtil.toInt(args[1]);
				super.screen.currentMapId = (byte)value;
				// The same argument indexes GameConstants.durations, so it must be within that
				// table.
				actor.moveDelay = GameConstants.durations[value];
				return true;
			case 9:
				GameUtil.toInt(args[1]);
				return true;
			case 10:
				actor.setFrameOffset((byte)GameUtil.toInt(args[1]));
				return true;
			case 11:
				actor.setAnimBase((byte)GameUtil.toInt(args[1]));
				return true;
			case 12:
				actor.sticky = ((byte)GameUtil.toInt(args[1]) == 1);
				return true;
			case 13:
				actor.hidden = (GameUtil.toInt(args[1]) != 0);
				return true;
			case 14:
				super.screen.busyDepth++;
				this.holdingScript = true;
				return true;
			case 15:
				super.screen.busyDepth--;
				this.holdingScript = false;
				return true;
			case 16:
				// Only a command with an argument pauses the screen; the frame offset is reset
				// either way.
				if(args.length >= 2) {
					super.screen.pauseFor(-1);
				}

				actor.setFrameOffset(actor.direction);
				return true;
			case 17:
				break;
			default:
				return false;
		}

		// Opcode 17: release the linked actor and end the script
		if(this.target != null) {
			this.target.setBehavior(this.savedBehavior);
			this.target = null;
			actor.linked = false;
		}

		if(actor.pendingDir != -1) {
			actor.pendingDir = -1;
		}
		
		actor.setAnimBase((byte)(0 + actor.facing));
		actor.direction = actor.idleState;
		actor.finished = true;
		return true;
	}
}
