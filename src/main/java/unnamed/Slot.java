package unnamed;

final class Slot {
	public int[] values;
	public int size;
	public int selected;
	public int timer;
	public Sprite image;

	public Slot(Game game) {
		int[] initial = new int[10];
		this.values = initial;
		int i;
		for(i = 0; i < this.values.length; ++i) {
			this.values[i] = 0;
		}

		this.size = 0;
		this.selected = -1;
		this.timer = 0;
		this.image = null;
	}
}
