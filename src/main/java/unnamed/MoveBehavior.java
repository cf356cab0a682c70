/*
 * Drives a wandering actor. Each script run switches it between standing and a short random walk
 * kept within range of its home tile. Any run in which the player, actor 0, stands on one of the
 * four orthogonally adjacent tiles starts route 0 for this actor.
 */
package unnamed;

public final class MoveBehavior extends BaseBehavior {

    public MoveBehavior(GameScriptScreen scriptScreen) {
        super(scriptScreen);
    }

    public final void runScript(Actor actor) {
        Actor player = ((GameMain) screen.game).scene.getActor(0);
        // Direction 4 plays the base pose instead of a walk, so runs alternate between standing
        // and walking 1 to 4 steps in a random direction from 0 to 3.
        actor.direction = (byte) (actor.direction == 4 ? GameUtil.randomInt(4) : 4);
        actor.moving = true;
        actor.stepCount = (byte) (GameUtil.randomInt(4) + 1);
        if (actor.direction == 4) {
            actor.setAnimBase((byte) (0 + actor.facing));
        } else {
            actor.setFrameOffset(actor.direction);
            int offset;
            if (actor.direction == 1 || actor.direction == 3) {
                offset = actor.direction == 1 ? 1 : -1;
                offset = actor.range - Math.abs(actor.tileX + offset * actor.stepCount - actor.homeX);
            } else {
                offset = actor.direction == 0 ? -1 : 1;
                offset = actor.range - Math.abs(actor.tileY + offset * actor.stepCount - actor.homeY);
            }
            // Shortens the walk by its overshoot. With range 3, home 3 and tile 5, four steps
            // right reach 9, a distance of 6, so the offset is -3 and one step is left. An actor
            // already at or past the edge ends with zero or fewer steps.
            if (offset < 0) {
                actor.stepCount += offset;
            }
            actor.setAnimBase((byte) (GameUtil.walkFrame + actor.facing));
        }
        if ((actor.tileX == player.tileX && actor.tileY - 1 == player.tileY)
                || (actor.tileX + 1 == player.tileX && actor.tileY == player.tileY)
                || (actor.tileX == player.tileX && actor.tileY + 1 == player.tileY)
                || (actor.tileX - 1 == player.tileX && actor.tileY == player.tileY)) {
            screen.startRoute(actor.id, 0);
        }
    }

    /**
     * Always returns false. It stops the actor in its standing pose and checks adjacency only when
     * the argument is 0.
     */
    public final boolean checkArgument(Actor actor, int playerActorId) {
        actor.handled = true;
        actor.setAnimBase((byte) (0 + actor.facing));
        if (playerActorId == 0) {
            Actor player = ((GameMain) screen.game).scene.getActor(playerActorId);
            if ((actor.tileX == player.tileX && actor.tileY - 1 == player.tileY)
                    || (actor.tileX + 1 == player.tileX && actor.tileY == player.tileY)
                    || (actor.tileX == player.tileX && actor.tileY + 1 == player.tileY)
                    || (actor.tileX - 1 == player.tileX && actor.tileY == player.tileY)) {
                screen.startRoute(actor.id, 0);
            }
        }
        return false;
    }
}
