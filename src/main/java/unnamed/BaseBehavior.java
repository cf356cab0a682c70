package unnamed;

/**
 * How an actor on the map moves and reacts. One instance is shared by all the actors that use it
 * (GameData keeps them by name: "still", "still2", "manual", "auto", "serial", "fight").
 */
public abstract class BaseBehavior {
    public GameScriptScreen screen;

    public BaseBehavior(GameScriptScreen screen) {
        this.screen = screen;
    }

    /**
     * Called when the actor has no steps left: sets up its next steps (stepCount, direction).
     */
    public void runScript(Actor actor) {
    }

    /**
     * The player pressed FIRE facing the actor: the actor turns to the player and runs its route.
     *
     * @return true when the actor has a route to run
     */
    public boolean handleTrigger(Actor actor) {
        if (actor.route == null || actor.route.length == 0) {
            return false;
        }
        Actor player = ((GameMain) this.screen.game).scene.getActor(0);
        // Adding 2 turns the player's direction round, so the actor faces the player: a player
        // facing right (1) makes it face left (3).
        this.screen.startRoute(actor.id, player == null ? actor.lastDirection : (player.lastDirection + 2) % 4);
        return true;
    }

    /**
     * Places the actor on the tile under its pixel position, as its new home.
     */
    public void attach(Actor actor) {
        // It leaves the old tile before the coordinates change, or the mark would stay behind.
        actor.occupy(false);
        // The division snaps down to the tile: pixel 50 is tile 2, then pixel 48.
        actor.tileX = actor.pixelX / 24;
        actor.tileY = actor.pixelY / 24;
        actor.pixelX = actor.tileX * 24;
        actor.pixelY = actor.tileY * 24;
        actor.homeX = actor.tileX;
        actor.homeY = actor.tileY;
        actor.occupy(true);
        actor.stepCount = 0;
        actor.direction = 4;
        actor.setAnimBase(actor.facing);
    }

    /**
     * The actor met another actor (id) or a wall (-1): it was blocked by it, or it was walked into.
     *
     * @return true when a blocked actor waits for the way to clear, false when it gives up its steps
     */
    public boolean checkArgument(Actor actor, int otherId) {
        // By default it gives up its steps when it meets anything.
        return false;
    }
}
