package unnamed;

final class GameEntry {
	public int[] params;
	public int kind;
	public int id;
	public int tick;
	public Sprite sprite;

	/**
	 * The id -1 means no picture; stopEffect(-1) still removes the entry.
	 */
	public GameEntry(Game game) {
		this.params = new int[10];
		this.kind = 0;
		this.id = -1;
		this.tick = 0;
		this.sprite = null;
	}
}
