package unnamed;

/**
 * Commands run when the player steps on one of a set of map tiles ("aplace").
 */
public final class ScriptTrigger {
	// Tile positions, each a short[] {x, y}.
	public Object[] pairs;
	// Commands queued when the player steps on one of them.
	public Object[] results;

	/**
	 * Both arrays are kept as given, not copied.
	 */
	public ScriptTrigger(Object[] pairs, Object[] results) {
		this.pairs = pairs;
		this.results = results;
	}
}
