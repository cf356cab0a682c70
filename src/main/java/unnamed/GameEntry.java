package unnamed;

final class GameEntry {
	public int[] params;
	public int kind;
	public int id;
	public int tick;
	public Sprite sprite;

	public GameEntry(Game game) {
		int[] initial = new int[10];
		this.params = initial;
		int i;
		for(i = 0; i < this.params.length; ++i) {
			this.params[i] = 0;
		}

		this.kind = 0;
		this.id = -1;
		this.tick = 0;
		this.sprite = null;
	}
}
