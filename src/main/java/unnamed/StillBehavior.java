package unnamed;

/**
 * "still2": the actor stands where it is and keeps its direction when the player talks to it.
 */
public final class StillBehavior extends BaseBehavior {
    public StillBehavior(GameScriptScreen screen) {
        super(screen);
    }

    public final boolean handleTrigger(Actor actor) {
        // With no route the talk is not handled here.
        if (actor.route == null || actor.route.length == 0) {
            return false;
        }
        // Passes lastDirection, so the actor keeps facing as before.
        this.screen.startRoute(actor.id, actor.lastDirection);
        return true;
    }
}
