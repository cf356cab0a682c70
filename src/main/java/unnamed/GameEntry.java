package unnamed;

/**
 * One running effect of Game: 1 picture, 2 scrolling picture window, 3 rain, 4 snow.
 */
final class GameEntry {
	public int kind;
	// Id given by "showimg", -1 for rain and snow.
	public int id;
	public int tick;
	public int[] params = new int[9];
	public Sprite sprite;

	public GameEntry(int kind, int id) {
		this.kind = kind;
		this.id = id;
	}
}
