package unnamed;

/**
 * "still": the actor stands where it is and turns to the player who talks to it.
 */
public final class ObjectBehavior extends BaseBehavior {
    /**
     * Overrides nothing, so all its behaviour comes from BaseBehavior.
     */
    public ObjectBehavior(GameScriptScreen screen) {
        super(screen);
    }
}
