package unnamed;

/**
 * "manual": the player's control. The arrow keys walk the actor one tile at a time, FIRE talks to
 * the actor it faces. The keys are read only while no script runs and the input is not locked.
 */
public final class ManualBehavior extends BaseBehavior {
    public ManualBehavior(GameScriptScreen screen) {
        super(screen);
    }

    public final void runScript(Actor actor) {
        Scene scene = ((GameMain) this.screen.game).scene;
        // Keys are read only with the scene active, no pending work and an empty script stack;
        // otherwise the actor falls to the idle code below.
        if (scene.active && !this.screen.hasPendingWork && this.screen.scriptQueue.stack.size == 0) {
            if (KeyState.consumeKey(4, true)) {
                // The tile faced is one step in lastDirection from the actor's own tile.
                int x = actor.tileX + Actor.STEP_X[actor.lastDirection];
                int y = actor.tileY + Actor.STEP_Y[actor.lastDirection];
                for (int i = 0; i < scene.actors.size(); ++i) {
                    Actor other = (Actor) scene.actors.elementAt(i);
                    if (other != actor && other.visible && other.tileX == x && other.tileY == y) {
                        // Only the first visible actor on that tile is triggered.
                        other.behavior.handleTrigger(other);
                        break;
                    }
                }
            } else {
                // Key codes 0-3 double as the direction index.
                for (int d = 0; d < 4; ++d) {
                    if (KeyState.consumeKey(d, true)) {
                        if (!actor.moveLocked && actor.lastDirection != d) {
                            actor.setFrameOffset((byte) d);
                        }
                        if (actor.animation.baseAction != GameUtil.walkFrame + actor.facing) {
                            actor.setAnimBase((byte) (GameUtil.walkFrame + actor.facing));
                        }
                        actor.direction = (byte) d;
                        // Starts a one-tile step. The return skips the idle reset below.
                        actor.stepCount = 1;
                        actor.moving = true;
                        return;
                    }
                }
            }
        }
        // Direction 4 means no movement this frame.
        actor.direction = 4;
        if (actor.animation.baseAction != actor.facing) {
            actor.setAnimBase(actor.facing);
        }
    }
}
